package com.tapdaq.sdk;

import android.content.Context;

import com.tapdaq.sdk.ads.TapdaqPlacement;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Tapdaq's TapdaqConfig, an outside SDK not served by any registry: the placements
 * that Tapdaq.initialize sets up.
 */
public class TapdaqConfig {
    private List<TapdaqPlacement> placements = Arrays.asList();

    public TapdaqConfig(Context context) {
    }

    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... placements) {
        this.placements = Arrays.asList(placements);
        return this;
    }

    boolean supports(CreativeType type, String tag) {
        for (TapdaqPlacement placement : placements) {
            if (placement.getTag().equals(tag) && placement.getCreativeTypes().contains(type)) {
                return true;
            }
        }
        return false;
    }
}
