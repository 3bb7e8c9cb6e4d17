package com.kochava.android.tracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Kochava's tracker Feature, an outside SDK not served by any registry. Events are not
 * sent anywhere; each one is kept in memory, as "name" or "name data", for tests to read.
 */
public class Feature {
    public static final List<String> sentEvents = new ArrayList<String>();

    public Feature(Context context, String appId) {
    }

    public void event(String eventName, String eventData) {
        sentEvents.add(eventData == null ? eventName : eventName + " " + eventData);
    }
}
