package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for Tapdaq's TMNativeAd, an outside SDK not served by any registry. The stand-in
 * Tapdaq delivers none; impressions and clicks are not reported.
 */
public class TMNativeAd {
    private final String appName;
    private final Bitmap image;

    public TMNativeAd(String appName, Bitmap image) {
        this.appName = appName;
        this.image = image;
    }

    public String getAppName() {
        return appName;
    }

    public Bitmap getImage(Context context) {
        return image;
    }

    public void triggerDisplay(Context context) {
    }

    public void triggerClick(Context context) {
    }
}
