package com.cyreno.sfl.common;

import android.util.Log;

import java.util.Random;
import java.util.UUID;

/**
 * Random values for A/B tests that stay the same for one device, also after a reinstall: the
 * series is seeded from the device's advertising id. Without an advertising id there is no seed,
 * isSeeded() is false and getValue() returns 0. The id is asked for again on later calls until
 * one is found.
 */
public class RandomSeeder {

    private static Long seed = null;

    public static boolean isSeeded() {
        return getSeed() != null;
    }

    /**
     * The value at the given index (0, 1, ...) of this device's series, in [0, 1). Each test uses
     * its own index, so tests do not share a value.
     */
    public static double getValue(int index) {
        Long s = getSeed();
        if (s == null) {
            return 0;
        }
        Random random = new Random(s);
        double value = random.nextDouble();
        for (int i = 0; i < index; i++) {
            value = random.nextDouble();
        }
        return value;
    }

    private static synchronized Long getSeed() {
        if (seed == null) {
            try {
                String advertisingId = SFLApp.getAdvertisingId();
                if (advertisingId != null && advertisingId.length() > 0) {
                    // An MD5-based name UUID spreads similar ids over the whole long range
                    seed = UUID.nameUUIDFromBytes(advertisingId.getBytes("UTF-8")).getMostSignificantBits();
                }
            } catch (Throwable t) {
                Log.e("RandomSeeder", "no advertising id", t);
            }
        }
        return seed;
    }
}
