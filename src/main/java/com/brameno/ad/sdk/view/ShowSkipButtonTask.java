package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.util.RLog;

final class ShowSkipButtonTask implements Runnable {
    final RhythmVideoAdInternal owner;

    ShowSkipButtonTask(RhythmVideoAdInternal owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            // Decides whether the skip bar stays visible. A display ad shows it only in
            // fullscreen. There, a timer duration defers to isSkippable and no timer forces it on.
            // A display ad outside fullscreen always hides it. Any other ad follows isSkippable.
            RLog.d(" ============== Ad is skippable to set delay " + this.owner.isSkippable);
            if (this.owner.skipBar != null) {
                Boolean showSkipFlag = Boolean.valueOf(false);
                if (this.owner.isDisplayAd) {
                    if (this.owner.isFullscreen) {
                        if (this.owner.adHasTimerDuration) {
                            showSkipFlag = Boolean.valueOf(this.owner.isSkippable);
                        } else {
                            showSkipFlag = Boolean.valueOf(true);
                        }
                        this.owner.isTimeToShowSkipButton = true;
                        this.owner.showSkip();
                    }
                } else {
                    showSkipFlag = Boolean.valueOf(this.owner.isSkippable);
                }
                if (!showSkipFlag.booleanValue()) {
                    this.owner.skipBar.setVisibility(8);
                }
            }
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=showSkipButton");
            }
        }
    }
}
