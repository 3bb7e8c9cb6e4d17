package com.brameno.ad.sdk.view;

final class ResizeViewTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    ResizeViewTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            // Calls resizeView with the stored url. Failures are reported tagged
            // resizeDefaultView rather than thrown.
            this.owner.resizeView(this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=resizeDefaultView");
            }
        }
    }
}
