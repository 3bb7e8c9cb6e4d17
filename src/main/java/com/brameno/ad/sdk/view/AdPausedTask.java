/*
 * Runnable that reports a pause. It fires the "pause" event on the owner, then dispatches AdPaused
 * with the stored url to the publisher. Any exception is reported tagged onAdPaused instead of
 * thrown.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class AdPausedTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    AdPausedTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.owner.fireEvent("pause");
            this.owner.dispatchEventToPublisher(RhythmEvent.AdPaused, this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdPaused");
            }
        }
    }
}
