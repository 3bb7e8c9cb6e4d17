package com.brameno.ad.sdk.view;

final class ResizeViewTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    ResizeViewTask(RhythmVideoAdInternal owner, String str) {
        this.owner = owner;
        this.url = str;
    }

    @Override
    public final void run() {
        try {
            // Calls access$8000 with the stored url. Failures are reported tagged
            // resizeDefaultView rather than thrown.
            RhythmVideoAdInternal.access$8000(this.owner, this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                Thread.currentThread();
                this.owner.rhythmVideoAd.reportException(ex, "&Function=resizeDefaultView");
            }
        }
    }
}
