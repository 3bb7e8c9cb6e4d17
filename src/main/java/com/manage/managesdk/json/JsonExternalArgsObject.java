/*
 * Answers ExternalArgsObject by reading fixed keys from one JSONObject passed to the constructor
 * and kept as is. Each getter reads the object again when called, so later changes to it show up
 * in the results. Missing or unusable values fall back to org.json defaults: an empty string for
 * text, 0 for numbers and false for the boolean. The exceptions are the latency getter with its
 * own default and the close-delay getter, which tells an absent key apart from a present one.
 */
package com.manage.managesdk.json;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonExternalArgsObject implements ExternalArgsObject {
    private static final String APS_RESPONSE_EXTERNAL_BROWSER_KEY = "externalBrowser";
    /**
     * Milliseconds used by getVastMaxLatency when the response has no usable latency value.
     */
    private static final int APS_MAX_NETWORK_LATENCY = 500;
    private static final String APS_RESPONSE_VAST_HTML_KEY = "vast_html";
    private static final String APS_RESPONSE_VAST_DURATION_KEY = "vast_duration";
    private static final String APS_RESPONSE_VAST_NO_SKIPPABLE_KEY = "vastNoSkippable";
    private static final String APS_RESPONSE_VAST_CLOSE_DELAY_KEY = "vast_close_delay";
    private static final String APS_RESPONSE_VAST_MEDIA_FILE_KEY = "vast_media_file";
    private static final String APS_RESPONSE_DEFER_AD_CLICK_KEY = "deferAdClick";
    private static final String APS_RESPONSE_VAST_MAX_LATENCY_KEY = "vast_max_latency";
    private static final String APS_RESPONSE_TRACK_END_KEY = "vast_track_url_end";
    private static final String APS_RESPONSE_VAST_END_CARD_KEY = "end_card_html";
    /**
     * Prefix that getTrackUrls matches. "vast_track_url_end" does not start with it, so it is read
     * only through getVastTrackUrlEnd.
     */
    public static final String TRACK_KEY_PATTERN = "vast_track_url_videoStateTrack";

    private final JSONObject jsonObject;

    public JsonExternalArgsObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public String getVastMediaFile() {
        return jsonObject.optString(APS_RESPONSE_VAST_MEDIA_FILE_KEY);
    }

    @Override
    public int getVastDuration() {
        return jsonObject.optInt(APS_RESPONSE_VAST_DURATION_KEY);
    }

    @Override
    public int getVastNoSkippable() {
        return jsonObject.optInt(APS_RESPONSE_VAST_NO_SKIPPABLE_KEY);
    }

    @Override
    public int getDeferAdClick() {
        return jsonObject.optInt(APS_RESPONSE_DEFER_AD_CLICK_KEY);
    }

    @Override
    public int getVastMaxLatency() {
        // A missing or non-numeric value yields 500, not 0.
        return jsonObject.optInt(APS_RESPONSE_VAST_MAX_LATENCY_KEY, APS_MAX_NETWORK_LATENCY);
    }

    @Override
    public String getVastTrackUrlEnd() {
        return jsonObject.optString(APS_RESPONSE_TRACK_END_KEY);
    }

    @Override
    public JSONObject getTrackUrls() throws ParseException {
        // Every key is checked, and each one that starts with the prefix is copied with its value
        // into a new object. For example, "vast_track_url_videoStateTrack_start" is copied and
        // "vast_html" is skipped. With no matches the result is an empty JSONObject, not null.
        Iterator iterator = jsonObject.keys();
        JSONObject trackUrls = new JSONObject();
        String key;
        while (iterator.hasNext()) {
            key = (String)iterator.next();
            if(key.startsWith(TRACK_KEY_PATTERN)) {
                try {
                    trackUrls.put(key, jsonObject.get(key));
                } catch (JSONException exc) {
                    // Any JSONException from reading or storing a value is rethrown as this
                    // package's ParseException, so callers handle only one exception type.
                    throw new ParseException(exc);
                }
            }
        }
        return trackUrls;
    }

    @Override
    public String getVastEndCardHtml() {
        return jsonObject.optString(APS_RESPONSE_VAST_END_CARD_KEY);
    }

    @Override
    public boolean getExternalBrowser() {
        return jsonObject.optBoolean(APS_RESPONSE_EXTERNAL_BROWSER_KEY);
    }

    @Override
    public String getVastHtml() {
        return jsonObject.optString(APS_RESPONSE_VAST_HTML_KEY);
    }

    @Override
    public String getVastCloseDelay() {
        // An absent key gives "", while a present key gives its integer as text. For example, 5
        // gives "5", and a value optInt can't read gives "0".
        String closeDelay = "";
        if (jsonObject.has(APS_RESPONSE_VAST_CLOSE_DELAY_KEY)) {
            closeDelay = String.valueOf(jsonObject.optInt(APS_RESPONSE_VAST_CLOSE_DELAY_KEY, 0));
        }
        return closeDelay;
    }
}
