package com.brameno.ad.sdk.view;

import android.view.View;

import com.brameno.ad.sdk.util.RLog;

/**
 * Decides whether the owner's skip bar stays visible and hides it otherwise. For non-display ads
 * the bar stays only when isSkippable is true. Display ads are handled only in fullscreen: the bar
 * stays when there is no timer duration, and otherwise follows isSkippable. In that branch
 * isTimeToShowSkipButton is set and showSkip is called first.
 */
final class ShowSkipButtonTask implements Runnable {
    final RhythmVideoAdInternal owner;

    ShowSkipButtonTask(RhythmVideoAdInternal owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            RLog.d(" ============== Ad is skippable to set delay " + this.owner.isSkippable);
            if (this.owner.skipBar != null) {
                boolean showSkipFlag = false;
                // For a display ad that is not fullscreen, showSkipFlag stays false, so the bar is
                // hidden.
                if (this.owner.isDisplayAd) {
                    if (this.owner.isFullscreen) {
                        if (this.owner.adHasTimerDuration) {
                            showSkipFlag = this.owner.isSkippable;
                        } else {
                            showSkipFlag = true;
                        }
                        this.owner.isTimeToShowSkipButton = true;
                        this.owner.showSkip();
                    }
                } else {
                    showSkipFlag = this.owner.isSkippable;
                }
                // This runs after showSkip, so a timed, non-skippable fullscreen display ad ends
                // with the bar set to GONE.
                if (!showSkipFlag) {
                    this.owner.skipBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=showSkipButton");
            }
        }
    }
}
