package com.brameno.ad.sdk.view;

final class FireImpressionTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    FireImpressionTask(RhythmVideoAdInternal owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        // Calls fireImpression with the stored url; failures are reported with the onAdImpression
        // tag instead of propagating.
        try {
            this.owner.fireImpression(this.url);
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex, "&Function=onAdImpression");
            }
        }
    }
}
