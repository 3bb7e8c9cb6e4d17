/*
 * Runnable that reports the playback midpoint. It fires "midpoint" on the owner, then dispatches
 * AdVideoMidpoint with the stored url to the publisher. Any exception is reported tagged
 * onAdVideoMidpoint rather than thrown.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class MidpointTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    MidpointTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.owner.fireEvent("midpoint");
            this.owner.dispatchEventToPublisher(RhythmEvent.AdVideoMidpoint, this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdVideoMidpoint");
            }
        }
    }
}
