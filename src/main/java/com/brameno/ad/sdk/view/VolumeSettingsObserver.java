package com.brameno.ad.sdk.view;

import android.content.Context;
import android.os.Handler;

import com.brameno.ad.sdk.settings.SettingsContentObserver;

/**
 * Settings observer whose failures never escape: any exception from the base handling or from
 * setAdVolume is reported, or silently dropped when the owner has no rhythmVideoAd.
 */
final class VolumeSettingsObserver extends SettingsContentObserver {
    final RhythmVideoAdInternal owner;

    VolumeSettingsObserver(RhythmVideoAdInternal owner, Context context, Handler handler) {
        super(context, handler);
        this.owner = owner;
    }

    @Override
    public final void onChange(boolean selfChange) {
        // The base class handles the change first, then setAdVolume runs on the owner.
        try {
            super.onChange(selfChange);
            this.owner.setAdVolume();
        } catch (Exception ex) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex);
            }
        }
    }
}
