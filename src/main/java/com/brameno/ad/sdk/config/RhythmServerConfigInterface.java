package com.brameno.ad.sdk.config;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;

/**
 * Callbacks of the config fetch (ServerConfigAPI).
 */
public interface RhythmServerConfigInterface {
    void configLogMessage(String url);

    /**
     * keyValues holds label and value in turn, e.g. {"Reason", "...", "Function", "..."}.
     */
    void configError(NoAdReason reason, String[] keyValues);

    void configLoaded(RhythmAdParameters rhythmAdParameters);
}
