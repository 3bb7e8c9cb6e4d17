/*
 * Runnable that handles the ad resuming. It resumes the owner's timer view when one exists. Only
 * when the state actually changes to playing does it fire "resume" and dispatch AdPlaying.
 * Exceptions are reported tagged onAdPlaying.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class AdPlayingTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    AdPlayingTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            if (this.owner.rhythmTimerView != null) {
                this.owner.rhythmTimerView.resumeTimer();
            }
            // The state check makes repeated playing notifications harmless: the timer resumes
            // every time, but resume and AdPlaying go out once per change into playing.
            if (this.owner.currentState != RhythmVideoAdInternal.State.playing) {
                this.owner.currentState = RhythmVideoAdInternal.State.playing;
                this.owner.fireEvent("resume");
                this.owner.dispatchEventToPublisher(RhythmEvent.AdPlaying, this.url);
            }
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdPlaying");
            }
        }
    }
}
