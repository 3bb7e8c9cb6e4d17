package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' GooglePlayServicesNotAvailableException, an outside SDK not
 * served by any registry. Thrown by the AdvertisingIdClient stand-in when no advertising ID is
 * available, as on a device without Play Services.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
