package com.brameno.ad.sdk.remote;

/**
 * Source of the device position sent as lat/lon with the SDK settings. 0 means unknown.
 */
public interface RhythmLocationManager {
    double getLatitude();

    double getLongitude();
}
