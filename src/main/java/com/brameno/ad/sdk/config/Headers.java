package com.brameno.ad.sdk.config;

import java.util.HashMap;

/**
 * Headers sent with the VAST tracking requests whose host matches the host pattern.
 */
public final class Headers {
    public String host;
    public HashMap<String, String> vastTrackingHeaders;
}
