/*
 * Loads a display ad into the ad's web view from the JSON string in owner.displayAdDataString.
 * When that string is present, it marks loading on the owner and replaces the current media's
 * tracking URLs for each listed event the JSON contains. It then stores the load and display
 * JavaScript snippets and the display tracking. Finally it loads either the ad URL or the inline
 * HTML. Any exception ends the task and is reported under the loadWebviewIfDisplayAd tag.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.events.DisplayEventTracking;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoadDisplayAdTask implements Runnable {
    final RhythmVideoAdInternal owner;

    LoadDisplayAdTask(RhythmVideoAdInternal owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        try {
            if (!Util.isNull(owner.displayAdDataString)) {
                // This task only ever sets the flag to true.
                owner.isDisplayAdDataLoading = true;
                JSONObject jsonObj = new JSONObject(owner.displayAdDataString);
                // Only these nine event keys are copied from the JSON; other arrays in the data
                // are ignored here.
                String events_names[] = {
                        "Impression", "ClickTracking", "Error", "start", "pause", "resume", "creativeView"
                        , "close", "skip"
                };
                HashMap<String, List<String>> trackingurl_Map;
                AdMedia adMedia = (AdMedia)owner.videoSession.getCurrentMedia();
                
                if (adMedia != null)
                {
                    for (int count = 0; count < events_names.length; count++)
                    {
                        String event_key = events_names[count];
                        // An event whose array is absent keeps its existing tracking URLs. A
                        // present array clears that event's map and puts a fresh list under the
                        // same key, so an empty array leaves the event with no URLs.
                        if (Util.jsonHasArray(jsonObj, event_key))
                        {
                            trackingurl_Map = adMedia.alltrackingUrlTable.get(event_key);
                            trackingurl_Map.clear();
                            JSONArray urlarray = jsonObj.getJSONArray(event_key);
                            if (urlarray != null)
                            {
                                trackingurl_Map.put(event_key, new ArrayList<String>());
                                int index = 0;
                                while (index < urlarray.length()) 
                                {
                                    // Each entry goes through toString and trim, so numbers become
                                    // their text and surrounding spaces are dropped.
                                    trackingurl_Map.get(event_key).add(urlarray.get(index).toString().trim());
                                    index++;
                                }
                            }
                            RLog.d("==============================tracking event and  url for display => " + event_key + ", " + trackingurl_Map);
                        }
                    }

                }
                
	         String displayAdUrl = "";
                if (jsonObj.has("url"))
                    displayAdUrl = jsonObj.getString("url");
                    
                String  displayHtml= "";
                if (jsonObj.has("html"))
                    displayHtml = jsonObj.getString("html");
               
                
                // A missing snippet key stores an empty string rather than null, replacing any
                // earlier value.
                owner.javascriptOnLoad = jsonObj.has("javascriptOnLoad") ? jsonObj.getString("javascriptOnLoad") : "";
                owner.javascriptOnDisplay = jsonObj.has("javascriptOnDisplay") ? jsonObj.getString("javascriptOnDisplay") : "";
                DisplayEventTracking displayAdTrackingObj = new DisplayEventTracking();
                // The owner's display tracking is replaced only when a trackingEvents array is
                // present; otherwise the previous object stays.
                if (Util.jsonHasArray(jsonObj, "trackingEvents"))
                    owner.displayEventTracking = displayAdTrackingObj.getDisplayTracking(jsonObj.getJSONArray("trackingEvents"), owner.rhythmVideoAd);
                // A non-empty url wins, and the html field is then ignored even if present.
                // Nothing loads when both are empty.
                if (!Util.isNull(displayAdUrl))
                {
                    RLog.d(" ============== loading display url " + displayAdUrl);
                    if (owner.rhythmVpaidAdView != null)
                        owner.rhythmVpaidAdView.loadUrl(displayAdUrl);
                }
                else
	         if (!Util.isNull(displayHtml))
                {
		         RLog.d(" ============== loading display html " + displayHtml);
                    String loadDisplayHtmlBaseUrl = "";
                    HashMap<String, Object> configKeyValuePairs = owner.rhythmAdParameters.configKeyValuePairs;
                    if (configKeyValuePairs != null)
                    {
                        // The shared config map is read under RhythmAdParameters.configLock, and a
                        // value found there serves only as a default.
                        synchronized(RhythmAdParameters.configLock)
                        {
                            if (configKeyValuePairs.containsKey("loadDisplayHtmlBaseUrl"))
                            {
                                Object baseUrlObj = configKeyValuePairs.get("loadDisplayHtmlBaseUrl");
                                if (baseUrlObj != null)
                                    loadDisplayHtmlBaseUrl = baseUrlObj.toString();
                            }
                        }
                    }
                    // A base URL in the ad JSON overrides the config value; with neither, an empty
                    // string is passed as the base.
                    if (jsonObj.has("loadDisplayHtmlBaseUrl"))
                        loadDisplayHtmlBaseUrl = jsonObj.getString("loadDisplayHtmlBaseUrl");
                    RLog.d(" ============== loadDisplayHtmlBaseUrl " + loadDisplayHtmlBaseUrl);
                    if (owner.rhythmVpaidAdView != null)
                        owner.rhythmVpaidAdView.loadDataWithBaseURL(loadDisplayHtmlBaseUrl, displayHtml, "text/html", "UTF-8", null);
                
                }
            }
        }
        catch (Exception ex) {
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(ex, "&Function=loadWebviewIfDisplayAd");
        }
    }
}
