package com.brameno.ad.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Clears the process's HTTP proxy settings so that a request goes direct, and puts them back
 * afterwards. Used for the config retry and, when the config sets bypassProxy, at the end of an ad.
 */
public final class ProxySettings {
    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private static final HashMap<String, String> savedProxy = new HashMap<String, String>();

    public static synchronized void bypassProxy(Context context, BrameNoAd brameNoAd) {
        for (String key : PROXY_KEYS) {
            String value = System.getProperty(key);
            if (value != null) {
                savedProxy.put(key, value);
                System.clearProperty(key);
            }
        }
    }

    public static synchronized void restoreProxy(Context context, BrameNoAd brameNoAd) {
        for (Map.Entry<String, String> entry : savedProxy.entrySet()) {
            System.setProperty(entry.getKey(), entry.getValue());
        }
        savedProxy.clear();
    }
}
