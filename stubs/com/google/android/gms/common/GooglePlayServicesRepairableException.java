package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' GooglePlayServicesRepairableException, an outside SDK not
 * served by any registry. Only declared (callers catch it); the stand-ins never throw it.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
