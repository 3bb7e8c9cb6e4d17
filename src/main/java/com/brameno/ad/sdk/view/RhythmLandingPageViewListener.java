package com.brameno.ad.sdk.view;

/**
 * Told when the landing page closes; shouldResume says whether the ad resumes playing.
 */
public interface RhythmLandingPageViewListener {
    void didDismissLandingPageView(boolean shouldResume);
}
