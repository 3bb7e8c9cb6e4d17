/*
 * Assigns each install to one of two cross-promo tray variants once, stores the choice in
 * Spider.settings under VARIANT_KEY, and answers whether the Tapdaq tray should be used. On first
 * run, initialize draws a variant from RandomSeeder, stores its ordinal and logs an analytics
 * event. Later runs reload the stored ordinal into userVariant, and the query methods fall back to
 * the stored setting when userVariant is unset.
 */
package com.cyreno.spider;

import android.util.Log;

import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.RandomSeeder;

public class ABTestCrossPromoTapdaq {

    private static final String VARIANT_KEY = "ABTest_CrossPromoTapdaq";
    private static final String EVENT_NAME_PREFIX = "CrossPromoTapdaq_AB_";
    private static final String EVENT_NAME_FAILED_SEED = EVENT_NAME_PREFIX + "FailedSeed_Default";

    private static final int RANDOM_SEEDER_INDEX = 0;

    /**
     * Stays null until initialize succeeds, and getUserVariantString returns an empty string until
     * then.
     */
    private static TapdaqVariant userVariant = null;

    public static void initialize() {
        try {
            int storedVariantIndex = Spider.settings.getInt(VARIANT_KEY, -1);

            Log.i("ABTestCrossPromoTapdaq", "Saved user variant = " + storedVariantIndex);

            // getInt returns -1 when no variant was ever stored, so a negative index starts a
            // first-time assignment.
            if (storedVariantIndex >= 0) {
                userVariant = TapdaqVariant.values()[storedVariantIndex];
            } else {
                userVariant = TapdaqVariant.getRandom();

                // The ordinal is stored so that later starts skip the draw and keep the same
                // group.
                Spider.settings.edit().putInt(VARIANT_KEY, userVariant.ordinal()).apply();

                String eventName = null;
                // An unseeded draw always yields V1, so it is logged under a separate event name
                // instead of the variant name.
                if (RandomSeeder.isSeeded()) {
                    eventName = EVENT_NAME_PREFIX + userVariant.toString();
                } else {
                    eventName = EVENT_NAME_FAILED_SEED;
                }

                Spider.logEvent(eventName, true);

                Log.i("ABTestCrossPromoTapdaq", "Flurry event name = " + eventName);
                Log.i("ABTestCrossPromoTapdaq", "New user variant = " + userVariant.toString());
            }
        } catch (Throwable t) {
            Log.e("ABTestCrossPromoTapdaq", "Exception", t);
        }
    }

    private static TapdaqVariant getBehavioralVariant() {
        TapdaqVariant tapdaqVariant = null;
        if (userVariant != null) {
            tapdaqVariant = userVariant;
        } else {
            // Falls back to V1 when nothing is stored.
            int storedVariantIndex = Spider.settings.getInt(VARIANT_KEY, TapdaqVariant.V1.ordinal());
            tapdaqVariant = TapdaqVariant.values()[storedVariantIndex];
        }
        return tapdaqVariant;
    }

    public static void swapVariant() {
    }

    public static boolean useTapdaqCrossPromo() {
        TapdaqVariant tapdaqVariant = getBehavioralVariant();

        // Only V2 turns the Tapdaq tray on.
        return tapdaqVariant == TapdaqVariant.V2;
    }

    public static String getUserVariantString() {
        if (userVariant != null) {
            return userVariant.toString();
        } else {
            return "";
        }
    }

    public static String currentCrossPromoTrayStatus() {
        String crossPromoTraySetting = getUserVariantString();
        // For example, V2 with live values gives "B_TapdaqTray_Online"; before initialize the
        // result is just "_Online" or "_Offline".
        return crossPromoTraySetting + (CrossPromo.instance().isUsingLiveCrossPromoValues() ? "_Online" : "_Offline");
    }

    private enum TapdaqVariant {
        V1,
        V2;

        private static String[] VARIANT_NAMES = {"A_OldTray", "B_TapdaqTray"};
        private static double[] VARIANT_PERCENTS = {0.50, 0.50};

        public static TapdaqVariant getRandom() {
            if (RandomSeeder.isSeeded()) {
                // Walks the cumulative percentages: a value of 0.7 fails 0.7 < 0.50, drops to 0.2,
                // then passes against V2's 0.50, so V2 is chosen. Values of 1.0 or more fall
                // through to the last variant.
                double randomDouble = Math.abs(RandomSeeder.getValue(RANDOM_SEEDER_INDEX));

                for (int i = 0; i < values().length; i++) {
                    if (randomDouble < VARIANT_PERCENTS[i]) {
                        return values()[i];
                    }

                    randomDouble -= VARIANT_PERCENTS[i];
                }

                return values()[values().length - 1];
            } else {
                return values()[RANDOM_SEEDER_INDEX];
            }
        }

        @Override
        public String toString() {
            return VARIANT_NAMES[this.ordinal()];
        }
    }
}
