/*
 * Holds one event and its URL so that dispatchEventToPublisher can run later from whatever
 * executes this Runnable. Any exception is reported to rhythmVideoAd under the dispatchVpaidEvent
 * tag instead of escaping.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class DispatchEventTask implements Runnable {
    final RhythmEvent rhythmEvent;
    final String url;
    final RhythmVideoAdInternal owner;

    DispatchEventTask(RhythmVideoAdInternal owner, RhythmEvent event, String url)
    {
        this.owner = owner;
        this.rhythmEvent = event;
        this.url = url;
    }

    public final void run()
    {
        try {
            owner.dispatchEventToPublisher(rhythmEvent, url);
        }
        catch (Exception ex) {
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(ex, "&Function=dispatchVpaidEvent");
        }
    }
}
