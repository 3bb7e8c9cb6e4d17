package com.brameno.ad.sdk.view;

final class FireImpressionTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    FireImpressionTask(RhythmVideoAdInternal owner, String str) {
        this.owner = owner;
        this.url = str;
    }

    @Override
    public final void run() {
        // Calls access$4700 with the stored url; failures are reported with the onAdImpression tag
        // instead of propagating.
        try {
            RhythmVideoAdInternal.access$4700(this.owner, this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                Thread.currentThread();
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdImpression");
            }
        }
    }
}
