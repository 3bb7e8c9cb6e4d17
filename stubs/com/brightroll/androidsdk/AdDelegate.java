package com.brightroll.androidsdk;

import android.app.Activity;

/**
 * Stand-in for Brightroll's AdDelegate, an outside SDK not served by any registry.
 */
public interface AdDelegate {
    void adFetched(Ad ad);

    void adFetchFailed(Ad ad);

    void adDidClick();

    void adDidImpression();

    void adDismissed(Ad ad);

    void adDidCompletion();

    void adDidFirstQuartile();

    void adDidMidpoint();

    void adDidThirdQuartile();

    Activity getAdActivity();
}
