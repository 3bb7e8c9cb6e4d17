package com.helpshift.support;

import android.app.Activity;

/**
 * Stand-in for Helpshift's Support entry point, an outside SDK not served by any registry. There is
 * no Helpshift FAQ screen to open; the request is kept so that tests can read what was asked for.
 */
public final class Support {
    /** The config of the last showFAQs call, or null. */
    public static ApiConfig lastFAQsConfig = null;

    private Support() {
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        lastFAQsConfig = config;
    }
}
