/*
 * Runnable that reports playback completion. It fires "complete" on the owner, then dispatches
 * AdVideoComplete with the stored url to the publisher. Any exception is reported tagged
 * onAdVideoComplete rather than thrown.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class VideoCompleteTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    VideoCompleteTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.owner.fireEvent("complete");
            this.owner.dispatchEventToPublisher(RhythmEvent.AdVideoComplete, this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdVideoComplete");
            }
        }
    }
}
