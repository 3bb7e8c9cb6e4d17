package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

/**
 * Stand-in for Tapdaq's TMAdListener, an outside SDK not served by any registry.
 */
public class TMAdListener {
    public void didLoad() {
    }

    public void didFailToLoad(TMAdError error) {
    }
}
