package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.util.NoAdReason;

/**
 * Callbacks of an ad request and of the tracking calls.
 */
public interface RhythmAdServerInterface {
    void videoSessionLoaded(VideoAdSession videoAdSession);

    void logMessage(String message);

    /**
     * keyValues holds label and value in turn, e.g. {"Reason", "...", "URL", "..."}.
     */
    void dataNotLoaded(NoAdReason reason, String[] keyValues);
}
