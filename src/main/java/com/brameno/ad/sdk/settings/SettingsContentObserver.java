package com.brameno.ad.sdk.settings;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Observes the system settings; the ad view overrides onChange to pass the new volume to the ad.
 */
public class SettingsContentObserver extends ContentObserver {

    public SettingsContentObserver(Context context, Handler handler) {
        super(handler);
    }
}
