package com.flurry.android;

/**
 * Stand-in for Flurry's FlurryAgentListener, an outside SDK not served by any registry.
 */
public interface FlurryAgentListener {
    void onSessionStarted();
}
