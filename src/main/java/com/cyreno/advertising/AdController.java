package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;

/**
 * The ad controller of the ad control library (version 2.3.9): it runs the ad network adapters
 * (MWAdNetAdapter subclasses) and knows which networks served the last ads and when.
 *
 * Stand-in: the ad networks are outside ad services that are not part of this build, so no
 * adapter runs and no ad is ever shown: there is no last ad (time 0, no networks) and no internal
 * ad on screen, and the settings handed to it change nothing.
 */
public class AdController {

    private static final String TAG = "AdController";

    /** Store page (not known to this stand-in) and name of the app, handed to the networks that ask for them. */
    public String appURL;
    public String appName;

    public AdController(Activity activity) {
        appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /** Whether the app's own (internal) interstitial is on screen. */
    public boolean getInternalAdShowing() {
        return false;
    }

    /** SystemClock.uptimeMillis() of the last ad shown; 0 when none has been shown. */
    public long getLastAdTime() {
        return 0;
    }

    /** The networks that served the last ads, "" when none has. */
    public String getLastAdNets() {
        return "";
    }

    /** The player has agreed to ads based on demographics (outside the EU). */
    public void allowDemographicAds() {
    }

    /** An adapter found its network's settings unusable. */
    public void logConfigError(String message) {
        Log.e(TAG, "ad network config error: " + message);
    }

    /** The current network shows its ad in its own activity: ignore the app's stop/start callbacks. */
    public void setNoStartStop() {
    }
}
