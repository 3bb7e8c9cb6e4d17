package com.tapdaq.sdk.ads;

import com.tapdaq.sdk.CreativeType;

import java.util.List;

/**
 * Stand-in for Tapdaq's TapdaqPlacement, an outside SDK not served by any registry: a placement tag
 * and the creative types it is set up for.
 */
public class TapdaqPlacement {
    public static TapdaqPlacement createPlacement(List<CreativeType> creativeTypes, String tag) {
        return new TapdaqPlacement();
    }
}
