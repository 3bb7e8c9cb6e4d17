package com.brameno.ad.sdk.util;

import android.content.pm.ActivityInfo;

/**
 * MRAID orientations with the Activity orientation each one locks to; NONE is -1.
 */
public enum MraidOrientation {
    NONE(-1),
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    public final int mActivityInfoOrientation;

    MraidOrientation(int activityInfoOrientation) {
        mActivityInfoOrientation = activityInfoOrientation;
    }
}
