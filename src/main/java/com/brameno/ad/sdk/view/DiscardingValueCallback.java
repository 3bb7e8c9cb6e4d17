/*
 * ValueCallback that accepts whatever value it is handed and ignores it, doing nothing in
 * onReceiveValue.
 */
package com.brameno.ad.sdk.view;

import android.webkit.ValueCallback;

final class DiscardingValueCallback implements ValueCallback {
    final RhythmVideoAdInternal owner;

    DiscardingValueCallback(RhythmVideoAdInternal owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceiveValue(Object value) {
    }
}
