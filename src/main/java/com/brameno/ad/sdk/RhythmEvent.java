package com.brameno.ad.sdk;

/**
 * Events an ad reports to its listeners. The names double as the tracking event names.
 */
public enum RhythmEvent {
    AdLoaded, AdStarted, AdStopped, AdError, AdImpression, AdVideoStart, AdPlaying, AdPaused,
    AdVideoFirstQuartile, AdVideoMidpoint, AdVideoThirdQuartile, AdVideoComplete, AdClickThru,
    AdSkipped, AdSkippableStateChange, AdSkippableStateReturn, AdDurationChange,
    AdRemainingTimeChange, AdExpanded, AdUnExpanded, AdClosed, AdUserClose, AdOpenedLandingPage,
    AdClosedLandingPage, AdOpenedExternalApp, DeviceBackButtonPressed
}
