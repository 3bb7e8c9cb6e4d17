package com.cyreno.sfl.common;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds analytics events until the Flurry session has started, then hands them to FlurryAgent in
 * the order they were logged. Events logged while the session is active go out at once (after any
 * still queued).
 */
public class SFLFlurryEventQueue {

    private static final List<String> names = new ArrayList<String>();
    private static final List<Map<String, String>> parameters = new ArrayList<Map<String, String>>();

    /**
     * Queues the event, then sends the queue if the session is active. The parameters (may be
     * null) are copied, as callers reuse their maps.
     */
    public static synchronized void logEvent(String name, Map<String, String> params) {
        names.add(name);
        parameters.add(params == null ? new HashMap<String, String>() : new HashMap<String, String>(params));
        sendQueuedEvents();
    }

    /**
     * Sends every queued event once the Flurry session is active; before that it keeps them.
     */
    public static synchronized void sendQueuedEvents() {
        if (!FlurryAgent.isSessionActive()) {
            return;
        }
        for (int i = 0; i < names.size(); i++) {
            FlurryAgent.logEvent(names.get(i), parameters.get(i));
        }
        names.clear();
        parameters.clear();
    }
}
