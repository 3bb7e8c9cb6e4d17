package com.brameno.ad.sdk.view;

import android.webkit.ValueCallback;

final class RhythmVideoAdInternal$24 implements ValueCallback {
    final RhythmVideoAdInternal owner;

    RhythmVideoAdInternal$24(RhythmVideoAdInternal owner) {
        this.owner = owner;
    }

    /**
     * The result of the evaluated script is discarded.
     */
    @Override
    public final void onReceiveValue(Object value) {
    }
}
