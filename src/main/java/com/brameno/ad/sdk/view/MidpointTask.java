package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class MidpointTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    MidpointTask(RhythmVideoAdInternal owner, String str) {
        this.owner = owner;
        this.url = str;
    }

    @Override
    public final void run() {
        try {
            // Fires "midpoint", then notifies the publisher. A throw in either is reported under
            // onAdVideoMidpoint and never rethrown.
            this.owner.fireEvent("midpoint");
            this.owner.dispatchEventToPublisher(RhythmEvent.AdVideoMidpoint, this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                Thread.currentThread();
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdVideoMidpoint");
            }
        }
    }
}
