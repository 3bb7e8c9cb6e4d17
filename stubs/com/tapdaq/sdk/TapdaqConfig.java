package com.tapdaq.sdk;

import android.content.Context;

import com.tapdaq.sdk.ads.TapdaqPlacement;


/**
 * Stand-in for Tapdaq's TapdaqConfig, an outside SDK not served by any registry: the placements
 * that Tapdaq.initialize sets up.
 */
public class TapdaqConfig {
    public TapdaqConfig(Context context) {
    }

    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... placements) {
        return this;
    }
}
