package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/**
 * MWAdNetAdapter is the base of the ad network adapters. The ad controller fills in the fields
 * (netID, controller, activity) after creating an adapter, then calls adapterInit(), startNet(),
 * request() and display(). A subclass reports its network's callbacks back through
 * requestSuccess(), requestError() and adDismissed().
 */
public abstract class MWAdNetAdapter {

    private static final String TAG = "MWAdNetAdapter";

    /** The network's name, set by the subclass in adapterInit(). */
    protected String netName;
    /** The network's id for this app (placement/site id), from the ad config. */
    protected String netID;
    /** Set when the network's config can't be used; the adapter is then skipped. */
    protected boolean unusable;
    protected AdController controller;
    protected Activity activity;
    /** The network's message for a failed request, set before requestError() is called. */
    protected String requestErrorMsg;

    /** Whether the last request delivered an ad that has not been dismissed since. */
    private boolean adLoaded = false;

    /**
     * Provides advertising network-specific initialization.
     * @param configOptions - a JSON object containing custom config information for the ad network
     */
    public abstract void adapterInit(JSONObject configOptions);

    /** The network SDK's version, when the network doesn't report one. */
    public String getSDKVersion() {
        return "unknown";
    }

    /** Starts the network's SDK; returns whether it could be started. */
    public abstract boolean startNet();

    /** Asks the network for an ad; the answer comes through requestSuccess() or requestError(). */
    public abstract boolean request();

    /** Whether an ad has loaded and not been dismissed since. */
    public boolean isAdReady() {
        return adLoaded;
    }

    /** Shows the loaded ad; returns whether one was shown. */
    public abstract boolean display();

    /** The network has loaded an ad. */
    protected void requestSuccess() {
        adLoaded = true;
        Log.d(TAG, netName + ": ad loaded");
    }

    /** The network's request failed; requestErrorMsg holds its message, if it gave one. */
    protected void requestError() {
        adLoaded = false;
        Log.d(TAG, netName + ": request failed" + (requestErrorMsg != null ? ": " + requestErrorMsg : ""));
        requestErrorMsg = null;
    }

    /** The network's ad was closed. */
    protected void adDismissed() {
        adLoaded = false;
        Log.d(TAG, netName + ": ad dismissed");
    }
}
