/*
 * Runnable that reports the third quartile of playback. It fires "thirdQuartile" on the owner,
 * then dispatches AdVideoThirdQuartile with the stored url to the publisher. Any exception is
 * reported tagged onAdVideoThirdQuartile rather than thrown.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class ThirdQuartileTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    ThirdQuartileTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.owner.fireEvent("thirdQuartile");
            this.owner.dispatchEventToPublisher(RhythmEvent.AdVideoThirdQuartile, this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdVideoThirdQuartile");
            }
        }
    }
}
