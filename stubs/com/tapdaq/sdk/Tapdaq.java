package com.tapdaq.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tapdaq ad SDK, an outside SDK not served by any registry. Initialising always
 * succeeds, but no ad is ever delivered unless a test has put one in with setNativeAdvertForTests:
 * a load otherwise fails with "no fill". As in the SDK, listeners are called later on the main
 * thread.
 */
public class Tapdaq {
    private static final Tapdaq instance = new Tapdaq();

    private final Map<String, TMNativeAd> nativeAdsForTests = new HashMap<String, TMNativeAd>();
    private TapdaqConfig config = null;
    private boolean initialised = false;

    public static Tapdaq getInstance() {
        return instance;
    }

    public boolean IsInitialised() {
        return initialised;
    }

    public void initialize(Activity activity, String appId, String clientKey, TapdaqConfig config,
                           final TMInitListener listener) {
        this.config = config;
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
                if (getNativeAdvert(activity, type, placementTag, listener) != null) {
                    listener.didLoad();
                } else {
                    listener.didFailToLoad(new TMAdError(0, "No ad available for " + placementTag));
                }
            }
        });
    }

    /** The ad loaded for this placement and type, or null; only a placement set up in initialize has one. */
    public TMNativeAd getNativeAdvert(Activity activity, CreativeType type, String placementTag,
                                     TMAdListener listener) {
        if (!initialised || !config.supports(type, placementTag)) {
            return null;
        }
        return nativeAdsForTests.get(type + "/" + placementTag);
    }

    /** Called only by tests: the ad that this placement and type deliver from now on. */
    public void setNativeAdvertForTests(CreativeType type, String placementTag, TMNativeAd ad) {
        nativeAdsForTests.put(type + "/" + placementTag, ad);
    }
}
