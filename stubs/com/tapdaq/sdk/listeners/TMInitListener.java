package com.tapdaq.sdk.listeners;

/**
 * Stand-in for Tapdaq's TMInitListener, an outside SDK not served by any registry.
 */
public class TMInitListener {
    public void didInitialise() {
    }
}
