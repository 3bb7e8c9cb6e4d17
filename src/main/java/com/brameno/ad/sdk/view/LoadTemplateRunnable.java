/*
 * Loads the countdown template page into a timer view's web view. It stores the URL and duration
 * on the view first, so the page-finished callback can recognise the page and build the timer. Any
 * failure is reported through the video ad when one is attached.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.util.Util;

final class LoadTemplateRunnable implements Runnable {
    final int totalVideoDuration;
    final RhythmTimerView timerView;
    final String countDownTimerUrl;
    
    LoadTemplateRunnable(RhythmTimerView timerView, String countDownTimerUrl, int totalVideoDuration) {
        this.timerView = timerView;
        this.countDownTimerUrl = countDownTimerUrl;
        this.totalVideoDuration = totalVideoDuration;
    }

    @Override
    public void run() {
        try {
            // Nothing happens when the view has no web view or the URL fails the isNull check, so
            // the view's earlier URL and duration stay in place.
            if (timerView.webView != null && !Util.isNull(countDownTimerUrl)) {
                // These two fields must be set before loadUrl, because onPageFinished compares the
                // finished URL with timerUrl and reads totalDuration.
                timerView.timerUrl = countDownTimerUrl;
                timerView.totalDuration = totalVideoDuration;
                timerView.webView.loadUrl(countDownTimerUrl);
            }

        } catch (Exception ex) {
            if (timerView.rhythmVideoAdInternal != null && timerView.rhythmVideoAdInternal.rhythmVideoAd != null) {
                timerView.rhythmVideoAdInternal.rhythmVideoAd.reportException(ex, "&Function=loadTemplate");
            }
        }            
    }
}
