package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for Tapdaq's TMNativeAd, an outside SDK not served by any registry. Only a test makes
 * one (see Tapdaq.setNativeAdvertForTests); impressions and clicks are counted, not reported.
 */
public class TMNativeAd {
    private final String appName;
    private final Bitmap image;
    private int displayCount = 0;
    private int clickCount = 0;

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
        displayCount++;
    }

    public void triggerClick(Context context) {
        clickCount++;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public int getClickCount() {
        return clickCount;
    }
}
