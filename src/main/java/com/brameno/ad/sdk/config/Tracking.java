package com.brameno.ad.sdk.config;

import java.util.HashMap;

/**
 * One tracker of the config's masterTracking or appTracking list.
 */
public final class Tracking {
    public String name;
    public String url;
    public String type;
    public String post;
    public String post_data;
    public String trackingLevel;
    public String timeInterval;
    public String event;
    public HashMap<String, String> headers;
}
