package com.kochava.android.tracker;

import android.content.Context;


/**
 * Stand-in for Kochava's tracker Feature, an outside SDK not served by any registry. Events are not
 * sent anywhere.
 */
public class Feature {

    public Feature(Context context, String appId) {
    }

    public void event(String eventName, String eventData) {
    }
}
