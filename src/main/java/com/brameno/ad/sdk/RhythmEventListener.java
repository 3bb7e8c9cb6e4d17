package com.brameno.ad.sdk;

import java.util.HashMap;

/**
 * Receives the events registered with BrameNoAd.addRhythmEventListener, with the event's query
 * parameters (errorCode for AdError).
 */
public interface RhythmEventListener {
    void onEvent(RhythmEvent event, HashMap<String, String> parameters);
}
