/*
 * Receives audio focus changes for the ad and ignores every one, so a focus loss triggers nothing
 * here.
 */
package com.brameno.ad.sdk.view;

import android.media.AudioManager;

final class NoOpAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final RhythmVideoAdInternal owner;

    NoOpAudioFocusListener(RhythmVideoAdInternal owner)
    {
        this.owner = owner;
    }

    public final void onAudioFocusChange(int focusChange)
    {
    }
}
