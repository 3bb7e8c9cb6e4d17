/*
 * Sends the initial MRAID properties to the ad's web content by formatting a
 * mraid.internal.setProperties call and injecting it through the owner.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.util.RLog;

final class InitMraidPropertiesTask implements Runnable {
    final RhythmVideoAdInternal owner;

    InitMraidPropertiesTask(RhythmVideoAdInternal owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        try {
            // The state must be set before formatting, because its lowercased name fills the state
            // field and gives state:'default'.
            owner.displayState = RhythmVideoAdInternal.DisplayState.DEFAULT;
            String mraidPropJsFormat = "mraid.internal.setProperties({ready:%s,viewable:%s,placementType:'%s',state:'%s',expandWidth: '%s',expandHeight: '%s',%s});";
            // Screen width and height go in as quoted strings. The last placeholder takes
            // getWebviewScreenSettings output unquoted, so that output must be valid object
            // members.
            String mraidPropJsScript = String.format(mraidPropJsFormat, new Object[] {
                    true, true, owner.getPlacementType(), owner.displayState.name().toLowerCase(), String.valueOf(owner.screenWidth), String.valueOf(owner.screenHeight), owner.getWebviewScreenSettings(owner.getProperties())
            });
            RLog.d("=================mraid properties ==" + mraidPropJsScript);
            owner.injectJavaScriptWrapper(mraidPropJsScript);
        }
        catch (Exception ex) {
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(ex, "&Function=initMraid");
        }
    }
}
