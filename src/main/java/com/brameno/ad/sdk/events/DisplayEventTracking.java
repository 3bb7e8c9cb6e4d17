/*
 * Parses a JSON array of display tracking entries into a map keyed by trimmed bridge authority,
 * keeping only entries whose bridge scheme is "mraid" or "vpaid". The instance running the parse
 * keeps the latest always flag, scheme and authority in its own fields across loop iterations, and
 * copies them into a fresh instance for each accepted entry. A JSON error stops the loop, is
 * logged and reported to the given ad if present, and the entries built so far are still returned.
 */
package com.brameno.ad.sdk.events;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DisplayEventTracking {

    /** Tracking Urls */
    public ArrayList<String> urls;

    /**
     * Starts false for every event this parser builds.
     */
    public boolean isFired;

    /** Value of the "always" flag */
    public boolean always;

    /** Bridge scheme like mraid,vpaid */
    private String mBridgeScheme;

    /** Bridge authority, used as the event key */
    private String bridgeAuthority;

    /**
     * An entry lacking "always", "bridgeScheme" or "bridgeAuthority" reuses the value left by an
     * earlier entry, because these are fields of this instance rather than loop locals.
     */
    public HashMap<String, DisplayEventTracking> getDisplayTracking(JSONArray jsonArray, BrameNoAd rhythmvideoAd) {

        HashMap<String, DisplayEventTracking> eventMap = new HashMap<>();
        try {
            for (int i=0; i<jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(jsonObject != null){
                    if (jsonObject.has("always")) {
                        // Only the exact lowercase string "true" sets the flag, so "TRUE" or "yes"
                        // give false.
                        always = jsonObject.getString("always").equals("true");
                    }
                    if (jsonObject.has("bridgeScheme")) {
                        mBridgeScheme = jsonObject.getString("bridgeScheme").trim();
                    }

                    // Entries with any other scheme are skipped and add nothing to the map.
                    if ("mraid".equals(mBridgeScheme) || "vpaid".equals(mBridgeScheme)) {
                        if (jsonObject.has("bridgeAuthority")) {
                            bridgeAuthority = jsonObject.getString("bridgeAuthority");
                        }
                        isFired = false;
                        // A new list for each event, so no two returned events share one URL list.
                        urls = new ArrayList<>();
                        if (Util.jsonHasArray(jsonObject,"url")) {
                            JSONArray urlJsonArray = jsonObject.getJSONArray("url");
                            for (int urlPosition = 0; urlPosition < urlJsonArray.length(); urlPosition++) {
                                String url = urlJsonArray.getString(urlPosition);
                                urls.add(url);
                            }
                        }
                        DisplayEventTracking event = new DisplayEventTracking();
                        event.urls = urls;
                        event.isFired = isFired;
                        event.always = always;
                        event.mBridgeScheme = mBridgeScheme;
                        event.bridgeAuthority = bridgeAuthority;
                        // An event is dropped while no authority has been seen yet; a second entry
                        // with the same trimmed authority replaces the first.
                        if (bridgeAuthority != null) {
                            eventMap.put(bridgeAuthority.trim(), event);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Earlier entries already put in the map are kept and returned below.
            RLog.d( "====== DisplayEventTracking parsing error ============ " + e);
            if(rhythmvideoAd != null)
                rhythmvideoAd.reportException(e);
        }
        RLog.d( "====== DisplayEventTracking data ============ " + eventMap);
        return eventMap;
    }

}
