package com.brameno.ad.sdk.util;

public final class RhythmConstants {
    /**
     * Query key of the ad duration in onAdLoaded.
     */
    public static final String AD_DURATION = "adDuration";
    /**
     * Config key: true puts back the HTTP proxy settings (see ProxySettings) when an ad ends.
     */
    public static final String BYPASS_PROXY = "bypassProxy";
    /**
     * Query key of the skippable state in the VPAID bridge calls.
     */
    public static final String SKIPPABLE_BRIDGE_KEY = "adSkippableState";
    /**
     * View tags of the ad, skip and timer WebViews.
     */
    public static final String UI_TAG_AD_WEBVIEW = "rhythmAdWebView";
    public static final String UI_TAG_SKIP_WEBVIEW = "rhythmSkipWebView";
    public static final String UI_TAG_TIMER_WEBVIEW = "rhythmTimerWebView";
}
