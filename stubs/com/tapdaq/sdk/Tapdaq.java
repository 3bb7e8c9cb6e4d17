package com.tapdaq.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;


/**
 * Stand-in for the Tapdaq ad SDK, an outside SDK not served by any registry. Initialising always
 * succeeds, but no ad is ever delivered: a load fails with "no fill". As in the SDK, listeners are
 * called later on the main thread.
 */
public class Tapdaq {
    private static final Tapdaq instance = new Tapdaq();

    private boolean initialised = false;

    public static Tapdaq getInstance() {
        return instance;
    }

    public boolean IsInitialised() {
        return initialised;
    }

    public void initialize(Activity activity, String appId, String clientKey, TapdaqConfig config,
                           final TMInitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialised = true;
                listener.didInitialise();
            }
        });
    }

    public void loadNativeAdvert(final Activity activity, final CreativeType type, final String placementTag,
                                 final TMAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.didFailToLoad(new TMAdError(0, "No ad available for " + placementTag));
            }
        });
    }

    /** The ad loaded for this placement and type: none is ever loaded. */
    public TMNativeAd getNativeAdvert(Activity activity, CreativeType type, String placementTag,
                                     TMAdListener listener) {
        return null;
    }
}
