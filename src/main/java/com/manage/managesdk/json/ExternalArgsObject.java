/*
 * Read-only accessors for an ad response's arguments: browser choice, VAST markup and media,
 * timing, skip and click flags, and tracking URLs.
 */
package com.manage.managesdk.json;

import org.json.JSONObject;

public interface ExternalArgsObject {

    boolean getExternalBrowser();

    String getVastHtml();

    String getVastCloseDelay();
    String getVastMediaFile();

    int getVastDuration();

    String getVastEndCardHtml();

    int getVastNoSkippable();

    String getVastTrackUrlEnd();

    int getVastMaxLatency();

    JSONObject getTrackUrls() throws ParseException;

    int getDeferAdClick();

}
