package com.brameno.ad.sdk.view;

import android.media.AudioManager;

final class RhythmVideoAdInternal$33 implements AudioManager.OnAudioFocusChangeListener {
    final RhythmVideoAdInternal owner;

    RhythmVideoAdInternal$33(RhythmVideoAdInternal owner1)
    {
        owner = owner1;
    }

    /**
     * Audio focus changes are ignored, so losing focus neither pauses nor ducks the ad.
     */
    public final void onAudioFocusChange(int focusChange)
    {
    }
}
