package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Services' ResultCallback, an outside SDK not served by any registry.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
