package com.brameno.ad.sdk;

public final class RhythmVersion {
    public static final String VERSION = "6.4";
    /**
     * True only in debug builds of the SDK: it lets Chrome inspect the ad WebViews.
     */
    public static boolean DEBUG = false;
}
