package com.brameno.ad.sdk.config;

import java.util.HashMap;

/**
 * One ad server of the config's adMediation list for the current ad type.
 */
public final class AdMediation {
    /**
     * Guards headers, which is shared by every request to this server.
     */
    public static final Object headersLock = new Object();
    public String name;
    public String url;
    public HashMap<String, String> headers;
}
