package com.helpshift.support;

import android.app.Activity;

/**
 * Stand-in for Helpshift's Support entry point, an outside SDK not served by any registry. There is
 * no Helpshift FAQ screen to open, so showFAQs opens nothing.
 */
public final class Support {

    private Support() {
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
    }
}
