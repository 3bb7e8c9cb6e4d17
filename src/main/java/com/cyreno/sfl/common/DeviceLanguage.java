package com.cyreno.sfl.common;

import java.util.Locale;

/**
 * The language the device is set to.
 */
public class DeviceLanguage {

    /**
     * True when the device's default locale is English, whatever its country.
     */
    public static boolean isEnglish() {
        return "en".equals(Locale.getDefault().getLanguage());
    }
}
