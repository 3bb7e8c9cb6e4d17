package com.tapdaq.sdk.ads;

import com.tapdaq.sdk.CreativeType;

import java.util.List;

/**
 * Stand-in for Tapdaq's TapdaqPlacement, an outside SDK not served by any registry: a placement tag
 * and the creative types it is set up for.
 */
public class TapdaqPlacement {
    private final List<CreativeType> creativeTypes;
    private final String tag;

    private TapdaqPlacement(List<CreativeType> creativeTypes, String tag) {
        this.creativeTypes = creativeTypes;
        this.tag = tag;
    }

    public static TapdaqPlacement createPlacement(List<CreativeType> creativeTypes, String tag) {
        return new TapdaqPlacement(creativeTypes, tag);
    }

    public List<CreativeType> getCreativeTypes() {
        return creativeTypes;
    }

    public String getTag() {
        return tag;
    }
}
