package com.brightroll.androidsdk;

import android.app.Activity;

/**
 * Stand-in for Brightroll's RTB settings, an outside SDK not served by any registry. init marks
 * the SDK started (Ad.fetch fails before it); the app details would only go into bid requests,
 * which this stand-in never sends, so the setters change nothing.
 */
public class RTB {
    private static boolean initialized = false;

    public static void init(Activity activity) {
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }

    public void setAppUrl(String appUrl) {
    }

    public void setAppName(String appName) {
    }

    public void setHasPrivacyPolicy(boolean hasPrivacyPolicy) {
    }

    public void setPaid(boolean paid) {
    }

    public void setAppCategories(String[] categories) {
    }
}
