package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flurry Analytics' FlurryAgent, an outside SDK not served by any registry. Nothing
 * is sent anywhere: init starts the session at once and tells the listener, and logged events are
 * kept in memory for tests to read.
 */
public final class FlurryAgent {
    /** Every event logged, in order: the name, followed by its parameters when there are any. */
    public static final List<String> loggedEvents = new ArrayList<String>();

    private static FlurryAgentListener listener = null;
    private static boolean sessionActive = false;

    private FlurryAgent() {
    }

    // This stand-in writes no log and reports no crashes, so these two settings change nothing.
    public static void setLogEnabled(boolean enabled) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setFlurryAgentListener(FlurryAgentListener agentListener) {
        listener = agentListener;
    }

    public static void init(Context context, String apiKey) {
        sessionActive = true;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        loggedEvents.add((parameters == null || parameters.isEmpty()) ? eventName : eventName + " " + parameters);
    }
}
