package com.manage.managesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Manage ad network's InterstitialAd, an outside ad service whose SDK part is not
 * in this tree. A load gets no ad (popoverDidFailToLoadWithError) unless a test has set
 * fillForTests. A presented ad has nothing to display, so it appears and disappears at once. As in
 * the SDK, the listener is called later on the main thread.
 */
public class InterstitialAd {
    /** Set only by tests: makes load() deliver an ad. */
    public static boolean fillForTests = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener = null;
    private boolean ready = false;

    // No ad request is sent, so the activity and the placement id are not used.
    public InterstitialAd(Activity activity, String netId) {
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fillForTests) {
                    ready = true;
                    listener.didCacheInterstitial();
                } else {
                    listener.popoverDidFailToLoadWithError(new Exception("no ad available"));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void presentAd() {
        ready = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.willAppear();
                listener.willDisappear(InterstitialAdListener.DisappearReason.CLOSED);
            }
        });
    }
}
