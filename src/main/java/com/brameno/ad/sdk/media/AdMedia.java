/*
 * Extends Media with tables of tracking and click URLs, each keyed first by event name and then by
 * an inner key that maps to a URL list. getTrackingUrls flattens every list stored under one event
 * name into a single list. The constructor clears a four-slot array of fired flags.
 */
package com.brameno.ad.sdk.media;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AdMedia extends Media {
    public static String RHYTHM_COMPLETION="rhythmCompletion";
    public static String VIDEO_CLICK_THROUGH ="clickThrough";
    public static String VIDEO_CUSTOM_CLICK="cusomtClicks";
    /**
     * Outer key is the event name; inner lists are merged by getTrackingUrls.
     */
    public HashMap<String, HashMap<String,List<String>>> alltrackingUrlTable = new HashMap<>();
    public HashMap<String, HashMap<String,List<String>>> allVideoClicksTable = new HashMap<>();
    public HashMap<String, HashMap<String,String>> adDetails;
    private boolean custom_overlay = false;
    private boolean vcr_opt = true;
    private int landingPageBackgroundColor = Color.WHITE;
    /**
     * Four flags, all cleared by the constructor.
     */
    public boolean[] firedTrackingUrlsArray = new boolean[4];
    private boolean isStartAndAdAckFired = false;

    public AdMedia(String filePath, String fileName,
                   int duration) {
        super(filePath,fileName,duration);
        this.resetFiredTrackingUrlsArray();
    }

    private void resetFiredTrackingUrlsArray() {
        for (int index = 0; index < this.firedTrackingUrlsArray.length; index++) {
            this.firedTrackingUrlsArray[index] = false;
        }
    }

    /**
     * Returns an empty list, never null, when the event is unknown or all its lists are null or
     * empty. URLs from several inner keys are appended in HashMap iteration order, which is
     * unspecified, and duplicates are kept.
     */
    public Iterable<String> getTrackingUrls(String eventName) {
        List<String> trackingUrlsList = new ArrayList<>();
        HashMap<String,List<String>> hms = alltrackingUrlTable.get(eventName);
        if(hms != null){
            Iterator trackingUrlsTable = hms.entrySet().iterator();
            while (trackingUrlsTable.hasNext()) {
                Map.Entry pairs = (Map.Entry) trackingUrlsTable.next();
                if(pairs != null) {
                    List<String> urls = (List<String>)pairs.getValue();
                    if(urls != null && urls.size() != 0)
                        trackingUrlsList.addAll(urls);
                }
            }
        }
        return trackingUrlsList;
    }

}
