package com.brameno.ad.sdk.media;

import java.util.ArrayList;
import java.util.List;

/**
 * What the ad response parser builds: the creatives with their tracking urls, the summed duration
 * in milliseconds and the VAST XML as {"xmlResponseArray":[xml]} for the VPAID template.
 */
public final class VideoAdSession {
    public List<Media> mediaList = new ArrayList<Media>();
    public int duration;
    public boolean noAd;
    public boolean directRequest;
    public String vastMediaFileJsonString;

    /**
     * The creative being played, the first one, or null when there is none.
     */
    public Media getCurrentMedia() {
        return mediaList.isEmpty() ? null : mediaList.get(0);
    }
}
