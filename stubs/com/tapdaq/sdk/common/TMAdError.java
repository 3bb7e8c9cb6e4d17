package com.tapdaq.sdk.common;

/**
 * Stand-in for Tapdaq's TMAdError, an outside SDK not served by any registry.
 */
public class TMAdError {
    public TMAdError(int errorCode, String errorMessage) {
    }
}
