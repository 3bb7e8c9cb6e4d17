/*
 * Handles video start in a fixed order. It notifies onAdStarted, clears timeOut and dismisses the
 * template error timer armed by SetCustomWebViewTask, and marks the state playing. It then fires
 * "start", dispatches AdVideoStart, starts the countdown and sets the ad viewable. When a timer
 * view exists, its script timer is started once timerCreated is true, and its visibility is
 * updated.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.util.RLog;

final class VideoStartTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    VideoStartTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.owner.onAdStarted(this.url);
            this.owner.timeOut = false;
            this.owner.dismissErrorTimer();
            // Because the state is already playing, a later AdPlayingTask only resumes the timer
            // and sends no resume or AdPlaying until the state changes again.
            this.owner.currentState = RhythmVideoAdInternal.State.playing;
            this.owner.fireEvent("start");
            this.owner.dispatchEventToPublisher(RhythmEvent.AdVideoStart, this.url);
            this.owner.startAdCountDownTimer();
            this.owner.setViewableProperty(true);
            if (this.owner.rhythmTimerView != null) {
                if (this.owner.rhythmTimerView.timerCreated) {
                    RLog.d("=================start timer ==");
                    this.owner.rhythmTimerView.injectJavascriptWrapper("net.rnmd.startTimer()");
                }
                this.owner.setTimerVisibility();
            }
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdVideoStart");
            }
        }
    }
}
