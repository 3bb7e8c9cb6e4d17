package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Services' Scope, an outside SDK not served by any registry: an OAuth
 * scope URI that a GoogleApiClient asks for.
 */
public final class Scope {
    public Scope(String uri) {
    }
}
