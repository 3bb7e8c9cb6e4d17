package com.brightroll.androidsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Brightroll's interstitial Ad, an outside SDK not served by any registry. A fetch
 * gets no ad (adFetchFailed) unless RTB.init has run and a test has set fillForTests. A shown ad
 * has nothing to display, so it reports its impression and is dismissed at once. As in the SDK,
 * the delegate is called later on the main thread.
 */
public class Ad {
    /** Set only by tests: makes fetch() deliver an ad. */
    public static boolean fillForTests = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RTB rtb = new RTB();
    private AdDelegate delegate = null;

    public void setDelegate(AdDelegate delegate) {
        this.delegate = delegate;
    }

    // No bid request is sent, so the placement and user-id hashing settings change nothing.
    public void setSitePlacementId(int sitePlacementId) {
    }

    public void setHashesUserId(boolean hashesUserId) {
    }

    public RTB getRTB() {
        return rtb;
    }

    public String getVersion() {
        return "stand-in";
    }

    public void fetch() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RTB.isInitialized() && fillForTests) {
                    delegate.adFetched(Ad.this);
                } else {
                    delegate.adFetchFailed(Ad.this);
                }
            }
        });
    }

    public void show() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.adDidImpression();
                delegate.adDismissed(Ad.this);
            }
        });
    }
}
