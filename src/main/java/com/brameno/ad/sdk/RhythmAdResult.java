package com.brameno.ad.sdk;

/**
 * Outcome of BrameNoAdInterstitial.start and BrameNoAdEmbedded.start: "AdStopped" with an empty
 * extraInfo, or "AdError" with the error code (a NoAdReason name) as extraInfo.
 */
public interface RhythmAdResult {
    void onEvent(String eventName, String extraInfo);
}
