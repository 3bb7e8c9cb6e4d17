/*
 * Runnable that reports the first quartile of playback. It fires "firstQuartile" on the owner,
 * then dispatches AdVideoFirstQuartile with the stored url to the publisher. Any exception is
 * reported tagged onAdVideoFirstQuartile rather than thrown.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class FirstQuartileTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    FirstQuartileTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.owner.fireEvent("firstQuartile");
            this.owner.dispatchEventToPublisher(RhythmEvent.AdVideoFirstQuartile, this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdVideoFirstQuartile");
            }
        }
    }
}
