/*
 * Pushes a new ad duration to the timer view's script and tells the publisher the duration
 * changed. Both steps require the owner's timer view. The script update also requires
 * timerCreated, while AdDurationChange is dispatched whenever the view exists. Exceptions are
 * reported tagged updateTimerDuration.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.util.RLog;

final class UpdateTimerDurationTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String duration;
    final String url;

    UpdateTimerDurationTask(RhythmVideoAdInternal owner, String duration, String url) {
        this.owner = owner;
        this.duration = duration;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            if (this.owner.rhythmTimerView != null) {
                if (this.owner.rhythmTimerView.timerCreated) {
                    // The duration string is spliced in unchanged, so "30" produces
                    // net.rnmd.updateDuration(30).
                    String jsToUpdateDuration = "net.rnmd.updateDuration(" + this.duration + ")";
                    RLog.d("=================injectUpdateDuration  ==" + jsToUpdateDuration);
                    this.owner.rhythmTimerView.injectJavascriptWrapper(jsToUpdateDuration);
                }
                this.owner.dispatchEventToPublisher(RhythmEvent.AdDurationChange, this.url);
            }
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=updateTimerDuration");
            }
        }
    }
}
