package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Services' Api, an outside SDK not served by any registry: names an API
 * that a GoogleApiClient is built with.
 */
public final class Api {
    public Api(String name) {
    }
}
