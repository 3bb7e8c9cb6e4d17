/*
 * Asks whether the ad can be skipped. Display ads are answered at once by calling
 * skipButtonvisibilityCallWithValue with "true". Video ads get a getAdSkippableState call injected
 * into the VPAID creative, and the reply is not handled here. Errors are reported under the
 * injectGetAdSkippableSkip tag.
 */
package com.brameno.ad.sdk.view;

public final class QuerySkippableStateTask implements Runnable {
    final RhythmVideoAdInternal owner;

    public QuerySkippableStateTask(RhythmVideoAdInternal owner) {
            this.owner = owner;
    }

    public final void run() {
            try {
                    if (owner.isDisplayAd)
                    {
                            owner.skipButtonvisibilityCallWithValue("true");
                    }
                    else
                    {
                            owner.injectJavaScriptWrapper("net.rnmd.vpaid.getAdSkippableState();");
                    }

            } catch (Exception ex) {
                    if (owner.rhythmVideoAd != null)
                            owner.rhythmVideoAd.reportException(ex, "&Function=injectGetAdSkippableSkip");
            }
    }
}
