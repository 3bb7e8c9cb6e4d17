package com.brameno.ad.sdk.util;

import java.util.HashMap;
import java.util.UUID;

/**
 * Hands live objects (an ad view) to BrameNoAdActivity: the Intent carries only the key.
 */
public final class ActivityIPCHelper {
    private static final HashMap<String, Object[]> params = new HashMap<String, Object[]>();

    public static synchronized String putParams(Object... objects) {
        String key = UUID.randomUUID().toString();
        params.put(key, objects);
        return key;
    }

    /**
     * Returns the objects once and forgets them, or null for an unknown key.
     */
    public static synchronized Object[] getParams(String key) {
        return key == null ? null : params.remove(key);
    }
}
