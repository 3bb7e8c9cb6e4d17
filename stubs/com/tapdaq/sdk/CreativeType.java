package com.tapdaq.sdk;

/**
 * Stand-in for Tapdaq's CreativeType, an outside SDK not served by any registry.
 */
public enum CreativeType {
    SQUARE_SMALL,
    SQUARE_MEDIUM
}
