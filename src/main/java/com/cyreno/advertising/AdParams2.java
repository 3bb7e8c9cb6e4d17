package com.cyreno.advertising;

import org.json.JSONObject;

/**
 * The remote ad parameters: named settings (cross promo, tray contents, update prompt, ...) that
 * the ad server hands out, each asked for with the caller's default.
 *
 * Stand-in: no ad server is reachable from this build, so the app's AdParams2 is made empty
 * (status "Default") and every getter answers the default it is given. Parameters that did come
 * from the server are given as a JSON object (status "Web").
 */
public class AdParams2 {

    /** Where the values come from: "Web" for the ad server's, "Default" when there are none. */
    public String status;

    private final JSONObject params;

    public AdParams2() {
        params = null;
        status = "Default";
    }

    public AdParams2(JSONObject params) {
        this.params = params;
        status = "Web";
    }

    public boolean getBool(String key, boolean defaultValue) {
        return params == null ? defaultValue : params.optBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return (params == null || params.isNull(key)) ? defaultValue : params.optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return params == null ? defaultValue : params.optInt(key, defaultValue);
    }
}
