package com.brameno.ad.sdk.view;

final class ExpandViewTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    ExpandViewTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            // Calls expandView with the stored url. Failures are reported tagged
            // expandDefaultView rather than thrown.
            this.owner.expandView(this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=expandDefaultView");
            }
        }
    }
}
