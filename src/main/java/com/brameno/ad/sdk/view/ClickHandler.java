/*
 * Turns event URLs into SDK events: the host of a URL names a ClickEventType, and its query string
 * carries the event's parameters. getEventType and getHost read the host, getVpaidEventParams
 * reads the query into a map, and getConvertedVpaidEventQueryString writes such a map back into a
 * query string. All methods are static and keep no state. A URL that Util.isNull rejects gives
 * null, "" or an empty map rather than an exception.
 */
package com.brameno.ad.sdk.view;

import android.net.Uri;

import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.HashMap;
import java.util.Set;

public final class ClickHandler {
	/**
	 * Constant names must match the URL host exactly, because lookup goes through Enum.valueOf,
	 * which is case-sensitive; renaming a constant changes which URLs it matches.
	 */
	public enum ClickEventType {
		onAdLoaded, 
		onAdLog, 
		onAdPaused, 
		onAdPlaying, 
		onAdError,
		onAdMediaFile, 
		onAdUserAcceptInvitation,
		onAdUserClose, 
		onAdSkippableStateChange, 
		onAdExpandedChange,
		onAdSizeChange,
		onAdDurationChange, 
		onAdRemainingTimeChange, 
		onAdClickThru, 
		onAdVideoStart, 
		onAdVideoFirstQuartile, 
		onAdVideoMidpoint, 
		onAdVideoThirdQuartile, 
		onAdVideoComplete, 
		onAdStarted, 
		onAdStopped, 
		onAdSkipped, 
		onAdImpression, 
		onAdExtVibrate, 
		clickSkip, 
		createTimer, 
		onAdExtCountDownTimerVisible,
		onAdExtMapURLRequest, 
		onAdExtUnMapURLRequest,
		onDeviceBackButtonPressed,
		onAdExtTapToSMS,
		onAdExtFireTrackingUrl,
		
		// MRAID Tracking event types
		open, close, useCustomClose, expand, AdExpanded, AdUnExpanded,
		AdClosed, resize, playVideo, setOrientationProperties, available
	}

	/**
	 * Maps a command name to its event type.
	 * 
	 * @param cmd command name, usually the host of an event URL
	 * @return the matching event type, or null if there is none
	 */
	private static ClickEventType getCmdEvent(String cmd) {
		ClickEventType eventType = null;
		RLog.d("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ " + cmd);
		try {
			// An unknown name throws IllegalArgumentException and a null one throws
			// NullPointerException. Both are swallowed, so the method returns null: "resize" gives
			// resize, while "Resize" gives null.
			eventType = ClickEventType.valueOf(cmd);
		} catch (IllegalArgumentException | NullPointerException e) { }
		return eventType;
	}


	public static ClickEventType getEventType(String url) {
		ClickEventType clickEventType = null;
		if (Util.isNull(url) == false) {
			Uri uri = Uri.parse(url);
			if(uri == null) return clickEventType;

			String scheme = uri.getScheme();
			String host = uri.getHost();
			if(scheme == null || host == null) return clickEventType;
			clickEventType = getCmdEvent(host);
		}
		return clickEventType;
	}

	public static String getQueryParameters(String url, String key) {
		String value = "";
		if (Util.isNull(url) == false) {
			Uri uri = Uri.parse(url);
			if(uri == null) return value;
			// Gives the first decoded value for the key, or null when the key is absent, so
			// callers may receive either "" or null.
			value = uri.getQueryParameter(key);
		}
		return value;
	}

	public static String getConvertedVpaidEventQueryString(HashMap<String, String> vpaidParams) {
		StringBuilder eventQuery = new StringBuilder();
		Set<String> keyValuePairsSet = vpaidParams.keySet();
		int index = 0;
		// Order follows HashMap iteration, which is unspecified. "?" goes before the first pair
		// and "&" between pairs, so {a=1, b=2} gives "?a=1&b=2" or "?b=2&a=1", and an empty map
		// gives "". Keys and values are not encoded.
		for (String key : keyValuePairsSet) {
			if (index == 0) eventQuery.append("?");
			index++;
			String value = vpaidParams.get(key);
			eventQuery.append(key);
			eventQuery.append("=");
			eventQuery.append(value);
			if (index != vpaidParams.size()) eventQuery.append("&");
		}
		return eventQuery.toString();
	}

	public static String getUriScheme(String url) {
		String scheme = "";
		if (Util.isNull(url) == false) {
			Uri uri = Uri.parse(url);
			if(uri == null) return scheme;
			if (uri.getScheme() == null) return scheme;
			scheme = uri.getScheme();
		}
		return scheme;
	}

	public static String getHost(String url) {
		String host = "";
		if (Util.isNull(url) == false) {
			Uri uri = Uri.parse(url);
			if(uri == null) return host;
			if (uri.getHost() == null) return host;
			host = uri.getHost();
		}
		return host;
	}

	public static HashMap<String, String> getVpaidEventParams(String url) {
		HashMap<String, String> vpaidEventParamsMap = new HashMap<String, String>();
		if (Util.isNull(url) == false) {
			Uri uri = Uri.parse(url);
			if(uri == null) return vpaidEventParamsMap;
			Set<String> uriQueryParametersSet = uri.getQueryParameterNames();
			if(uriQueryParametersSet == null) return vpaidEventParamsMap;
			// Each name maps to its first decoded value, so a repeated name keeps only its first
			// value.
			for (String key : uriQueryParametersSet) {
				String value = uri.getQueryParameter(key);
				vpaidEventParamsMap.put(key, value);
			}
		}
		return vpaidEventParamsMap;
	}
}
