/*
 * Parses JSON text held in the shared config key-value map and writes the results into a
 * RhythmAdParameters instance: ad type, UI values, tracking URLs grouped by event, mediation
 * servers with headers, per-type defaults and per-host VAST tracking headers. Config values are
 * read mostly through getValue, so an absent key acts as an empty string and that step is skipped.
 * setAdMediation chains the steps: it resolves the ad type if still empty, then reads animation
 * display and defaults for that type, and only then reads the mediation list, so defaults written
 * into the shared map are visible to it. Some JSON errors are logged, reported through the ad
 * object and swallowed, while others propagate as JSONException.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * RhythmConfigObjectHelper- Helper class to parse the JSON configuration object and set config values into RhythmAdParameters
 *
 */
public final class RhythmConfigObjectHelper
{		
	/**< HashMap containing UI parameters provided through Json*/	
	HashMap<String, String> uiHashMap = new HashMap<String, String>();
	
	/**< RhythmAdParameters */
	RhythmAdParameters rhythmAdParameters = null;
	
	/**< RhythmConfig Service reference */
	RhythmConfigHelper rhythmConfigHelper = null;
	
	/**< HashMap containing Key-Value pairs passed using Json Object */
	private HashMap<String, Object> configKeyValuePairs;
	
	/**
	 * Keeps a reference to the parameters' own configKeyValuePairs map rather than a copy, so
	 * defaults written by setMediationTypeDefaults are seen by every other reader of that map; a
	 * null rhythmAdParameters fails here with a NullPointerException.
	 */
	public RhythmConfigObjectHelper(RhythmConfigHelper configHelper, RhythmAdParameters rhythmAdParameters)
	{
		this.rhythmAdParameters = rhythmAdParameters; 
		rhythmConfigHelper = configHelper;
		configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
	}	
	
	/**
	 * getValue
	 * parameters : key
	 * @desc : Returns the "value" corresponding to the "key" from the config key-value pairs as a String, or "" if absent
	 * @return : String
	 */
	
	final String getValue(String key){
		// Absent keys and keys mapped to null both give ""; any other value becomes text via
		// toString, so a stored JSONObject or number comes back in string form.
		Object valueObj = configKeyValuePairs.get(key);
		String value = "";
		if(valueObj != null){
			value = valueObj.toString();	
		}
		return value;
	}
	
	/**
	 * setAdType
	 * @desc : This method determines the Ad Type according to the config tags
	 * @throws JSONException 
	 */
	final void setAdType() throws JSONException
	{
		// Expects a JSON object whose keys are ad types, each mapping to an object with a
		// placement array, e.g. {"video":{"placement":["preroll","midroll"]}}; with config
		// placement "Preroll " the trimmed, case-insensitive match makes adType "video".
		String adMediationTypes = getValue("adMediationTypes");
		if (!Util.isNull(adMediationTypes))
		{
			JSONObject adMediationTypesObject = new JSONObject(adMediationTypes);
			Iterator<String> typeObjectKeys = adMediationTypesObject.keys();
			// Every type is checked, so when several list the same placement the last one visited
			// in key iteration order wins; if none match, adType keeps its previous value. A type
			// whose value is not a JSON object makes getJSONObject throw out of this method.
			while (typeObjectKeys.hasNext())
			{
				String adMediationType = typeObjectKeys.next();
				JSONObject jsonObject = adMediationTypesObject.getJSONObject(adMediationType);

				//placement
				if (Util.jsonHasArray(jsonObject, "placement"))
				{
					JSONArray adTypes = jsonObject.getJSONArray("placement");
					if (!Util.isNull(adMediationType) && adTypes != null && adTypes.length() > 0)
					{
						setAdType(adMediationType, adTypes);
					}
				}
			}
		}
		RLog.d("Ad Type : " + RhythmAdParameters.getValidString(rhythmAdParameters.adType));
	}

	
	/**
	 * setAdType
	 * @desc : helper method to set rhythmAdParameters.adType based on provided values of 'placement' in embed code 
	 * @throws JSONException 
	 */
	private void setAdType(String adType, JSONArray adTypes) throws JSONException {
		// Without a placement value nothing is compared and adType is unchanged; the loop does not
		// stop at the first hit, but every hit assigns the same adType.
		if(configKeyValuePairs.get("placement")!= null ){
		String appValue = configKeyValuePairs.get("placement").toString().trim();
		for(int count=0; count < adTypes.length(); count++){
			if (adTypes.getString(count).equalsIgnoreCase(appValue))
				rhythmAdParameters.adType = adType;
			}
		}
	}


	/** 
	 * setUiHashMap
	 * parameters : key
	 * @desc: sets the key, value in a HashMap which has UI parameters as keys and their respective values 
	 * 
	 * @throws JSONException  
	 */
	final void setUiHashMap(String key) throws JSONException
	{
		// Only values passing the Util.isNull check are stored; an existing entry for the key is
		// overwritten, never removed.
		String value = getValue(key);
		if(!Util.isNull(value))
		uiHashMap.put(key, value);
	}
		
	/** 
	 * setTracking	
	 * parameters : key
	 * @desc: sets tracking, trackingEventHashMap
 	*/
	final void setTracking(String key)
	{
		// The key names both the config entry to read and the trackingLevel stamped on each
		// Tracking built from it; its value must be a JSON array of objects.
		String trackingString = getValue(key);
		if(!Util.isNull(trackingString))
		{
			JSONArray trackingArray;
			try {
				trackingArray = new JSONArray(trackingString);
				
				if(trackingArray.length() > 0){
					for(int count = 0; count < trackingArray.length(); count++ ){
						JSONObject trackingObj = trackingArray.getJSONObject(count);
						if(trackingObj != null){
							// A Tracking is registered only when it has a url passing Util.isNull
							// and an event array; name, post and post_data are still read into
							// objects that are otherwise dropped.
							Tracking tracking = new Tracking();
							String name,url,type,event ="";					
							
							if(trackingObj.has("name")){
								name = trackingObj.getString("name");
								tracking.name = name;
								RLog.d("Tracking name  : " + name);
							}
							if(trackingObj.has("url")){
								url = trackingObj.getString("url"); 
								String post, post_data;
								if(trackingObj.has("post")){
									post = trackingObj.getString("post");
									tracking.post = post;
								}
								if(trackingObj.has("post_data")){
									post_data = trackingObj.getString("post_data");
									tracking.post_data = post_data;
								}
								if(!Util.isNull(url)){
									if(trackingObj.has("type")){
										type = trackingObj.getString("type");
										tracking.type = type;
									}
									tracking.url = url;
									tracking.trackingLevel = key;
									if(trackingObj.has("timeIntervalSec"))
										tracking.timeInterval = trackingObj.getString("timeIntervalSec");
									if(trackingObj.has("headers")){
										JSONObject trackHeader = trackingObj.getJSONObject("headers");
										if(trackHeader != null)
											tracking.headers = getHeaders(trackHeader);
									}
									RLog.d("Tracking url : " + url);
									RLog.d("Tracking timeInterval  : " + tracking.timeInterval);
									RLog.d("Tracking headers  : " + tracking.headers);
									RLog.d("Tracking type  : " + tracking.type);
									RLog.d("Tracking level  : " + tracking.trackingLevel);
									if(Util.jsonHasArray(trackingObj, "event"))
									{
										JSONArray eventArray = trackingObj.getJSONArray("event");
										//more than one event can trigger the url
										for(int index = 0; index < eventArray.length(); index++){
											event = eventArray.getString(index);
											tracking.event = event;
											RLog.d("Tracking event  : " + event);
											//Add tracking info in trackingEventHashMap based on type of Event												
											HashMap<String, ArrayList<Tracking>> trackingHashMap = rhythmAdParameters.getTrackingHashMap();
											ArrayList<Tracking> trackingList = new ArrayList<Tracking>();
											// Appending to an existing list keeps earlier entries
											// for that event, so calling setTracking twice with
											// the same data registers each entry twice.
											if(trackingHashMap.containsKey(event))
												trackingList = trackingHashMap.get(event);		
											trackingList.add(tracking);
											
											RhythmAdParameters rhythmAdParameters2 = rhythmAdParameters;
											if (trackingList == null) {
												rhythmAdParameters2.trackingHashMap = new HashMap<String, ArrayList<Tracking>>();
											}
											rhythmAdParameters2.trackingHashMap.put(event, trackingList);
										}
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				// A JSON error stops the remaining entries, but entries already added to
				// trackingHashMap stay; the error is logged, reported through the ad object when
				// one is set, and not rethrown.
				RLog.d("setTracking json exception: " + e);
				if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
					BrameNoAd mBrameNoAd = rhythmAdParameters.mBrameNoAd;
					mBrameNoAd.reportException(e);
				}
			}
		}
	}

		
	/** 
	 * getHeaders
	 * parameters : headerJsonObject
	 * @desc: returns the key-value pairs of the given JSON object as a HashMap of headers
 	*/
	private static HashMap<String, String> getHeaders(JSONObject headerJsonObject) throws JSONException
	{
		// Each key becomes a header name with its getString value; an empty object gives an empty
		// map, and a JSONException from getString propagates to the caller.
		HashMap<String, String> headers = new HashMap<String, String>();
		Iterator<String> headerObjectKeys = headerJsonObject.keys();
		while (headerObjectKeys.hasNext())
		{
			String headerKey = headerObjectKeys.next();
			String macroValueToBeReplaced = headerJsonObject.getString(headerKey);
			headers.put(headerKey, macroValueToBeReplaced);
		}
		return headers;
	}	
	
	/**
	 * setAdMediation
	 * @desc : sets the Ad Mediation servers provided in the json for the current ad type
	 * @throws JSONException 
	 */
	final void setAdMediation() throws JSONException {
		RLog.d("adMediation ************************************** " );
		ArrayList<AdMediation> adMediationList = new ArrayList<AdMediation>();
		
		// The ad type is resolved here when still empty and captured once, so the mediation lookup
		// below uses the same type as the animation and defaults steps.
		if(Util.isNull(RhythmAdParameters.getValidString(rhythmAdParameters.adType)))
			setAdType();
				
		String adType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);		
		//set animation display
		try{	
		// animationDisplay becomes the type's animationDisplay entry, or "" when it has none; if a
		// JSON error is thrown before the assignment, the field keeps its earlier value.
		String animationDisplay = "";
		String validString = RhythmAdParameters.getValidString(rhythmAdParameters.adType);
		String value = getValue("adMediationTypes");
		if(!Util.isNull(value)){
		JSONObject object = new JSONObject(value);
		if(object.has(validString)){
			JSONObject jsonObject = object.getJSONObject(validString);
				if ((jsonObject != null) && jsonObject.has("animationDisplay"))
					animationDisplay = jsonObject.getString("animationDisplay");
			}
		}
		rhythmAdParameters.animationDisplay = animationDisplay;	
		} catch (JSONException e) {
			RLog.d("setAnimationDisplay json exception: " + e);
			if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
				BrameNoAd mBrameNoAd = rhythmAdParameters.mBrameNoAd;
				mBrameNoAd.reportException(e);
			}
		}
		
		//set defaults for other keys 
		setMediationTypeDefaults();
		
		//set adMediation url for specific ad type
		String adMediationString = getValue("adMediation");	
		// A malformed adMediation string throws JSONException out of this method; unlike the steps
		// above it is not caught here.
		if(!Util.isNull(adMediationString)){
		JSONObject adMediationObj = new JSONObject(adMediationString);
		if (!Util.isNull(adType)) {
			if (Util.jsonHasArray(adMediationObj, adType)){
				JSONArray adMediationArray = adMediationObj.getJSONArray(adType);
				// Each array element adds one AdMediation even with no name, url or headers, so
				// list size and order follow the JSON array; e.g. [{"name":"a","url":"u1"},{}]
				// gives two entries, the second with nothing read into it.
				for (int count = 0; count < adMediationArray.length(); count++){	
					AdMediation adMediation = new AdMediation();
					JSONObject adMediationObject = adMediationArray.getJSONObject(count);
					if (adMediationObject != null) {
						String url, name;
						if (adMediationObject.has("name")) {
							name = adMediationObject.getString("name");
							adMediation.name = name;
						}
						//add ad mediation url to the list
						if (adMediationObject.has("url")) {
							url = adMediationObject.getString("url");	
							adMediation.url = url;
							RLog.d("AdMediation url macro replaced: " + adMediation.url);
						}
						//add headers provided for ad mediation url
						if (adMediationObject.has("headers")) {
							JSONObject headersObj = adMediationObject.getJSONObject("headers");
							if (headersObj != null) {
								// The headers field is assigned while holding the shared
								// AdMediation.headersLock monitor.
								synchronized(AdMediation.headersLock)
								{
									adMediation.headers = getHeaders(headersObj);
									RLog.d("AdMediation headers: " + adMediation.headers);
								}
							}
						}
					}
					adMediationList.add(adMediation);
				}
			}
			// The list replaces adMediationUrls whenever adType is not empty, even when that type
			// has no array and the list is empty; with an empty adType the previous list is kept.
			rhythmAdParameters.adMediationUrls = adMediationList;
			}
		RLog.d("AdMediationUrls : " +rhythmAdParameters.getAdMediationUrls().toString());
		}
	}
	
	/**
	 * setMediationTypeDefaults
	 * @desc : sets config keys with default values
	 */
	private void setMediationTypeDefaults() {
		// set default value of config keys if provided
		try {
			// Each default passing Util.isNull is written into the shared config map unless the
			// app map already holds that key, so app values win while other existing config values
			// are overwritten; e.g. defaults {"fullscreen":"true","skip":"5"} with skip in the app
			// map writes only fullscreen.
			String adType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);
			String adMediationTypes = getValue("adMediationTypes");
			if (!Util.isNull(adMediationTypes)) {
				JSONObject adMediationTypesObject = new JSONObject(adMediationTypes);
				if (adMediationTypesObject.has(adType)) {
					JSONObject obj = adMediationTypesObject.getJSONObject(adType);
					if (obj != null && obj.has("defaults")) {
						JSONObject defaults = obj.getJSONObject("defaults");
						Iterator<String> defaultsIterator = defaults.keys();
						while (defaultsIterator.hasNext()) {
							String key = defaultsIterator.next();
							String value = defaults.getString(key);
							if (!Util.isNull(value) && !rhythmAdParameters.getAppHashMap().containsKey(key))
								configKeyValuePairs.put(key, value);
						}
					}
				}
			}
			// Checked after the defaults so a fullscreen default can set the flag; the raw string
			// is stored as is, and a JSON error anywhere above skips this step and is reported,
			// not rethrown.
			if (configKeyValuePairs.containsKey("fullscreen")) {
				String fullScreen = configKeyValuePairs.get("fullscreen").toString();
				rhythmAdParameters.isFullscreen = (fullScreen);
				RLog.d("fullscreen: " + rhythmAdParameters.isFullscreen());
			}
		} catch (JSONException e) {
			RLog.d("setMediationTypeDefaults json exception: " + e);
			if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
				BrameNoAd mBrameNoAd = rhythmAdParameters.mBrameNoAd;
				mBrameNoAd.reportException(e);
			}
		}
	}

	/**
	 * setVastTrackingHeaders
	 * @desc : sets headers to be added to the vastTracking Urls
	 * @throws JSONException 
	 */
	final void setVastTrackingHeaders() throws JSONException {
		// Expects an object keyed by tracking group, each holding an array of host and headers
		// entries where headers is JSON text of name-value pairs; a host h1 with headers {"X":"1"}
		// in group impression becomes impression, then h1, then a Headers holding X=1.
		HashMap<String, HashMap<String, Headers>> vastTrackingHeadersMap = new HashMap<String, HashMap<String, Headers>>();
		String vastTrackingHeadersString = getValue("vastTrackingHeaders");
		JSONObject vastHeadersObj = new JSONObject();

		if(!Util.isNull(vastTrackingHeadersString)){
		JSONObject vastTrackingHeadersObj = new JSONObject(vastTrackingHeadersString);
		// iterate on vastTrackingHeaders objects
			Iterator<String> vastTrackingHeadersIterator = vastTrackingHeadersObj.keys();
			while(vastTrackingHeadersIterator.hasNext()){
			String key = vastTrackingHeadersIterator.next();
			// Group keys whose value is not an array are skipped; entries without a host, or whose
			// headers are missing or fail Util.isNull, are left out of the map, and a repeated
			// host replaces the earlier one.
			if (Util.jsonHasArray(vastTrackingHeadersObj, key)) {
				HashMap<String, Headers> vastTrackingMap = new HashMap<String, Headers>();
				JSONArray vastTrackingHeaders = vastTrackingHeadersObj.getJSONArray(key);
				JSONArray vastTrackingHeaderArray = new JSONArray();
				for (int i = 0; i < vastTrackingHeaders.length(); i++) {
					JSONObject vastTrackingHeaderObj = new JSONObject();
					JSONObject vastTrackingHeader = vastTrackingHeaders.getJSONObject(i);
					if (vastTrackingHeader != null) {
						Headers header = new Headers();
						if (vastTrackingHeader.has("host")) {
							String host = vastTrackingHeader.getString("host");
							header.host = host;
							if (vastTrackingHeader.has("headers")) {
								String headerString = vastTrackingHeader.getString("headers");
								if (!Util.isNull(headerString)) {
									JSONObject headerObj = new JSONObject(headerString);
									HashMap<String, String> headers = getHeaders(headerObj);
									header.vastTrackingHeaders = (headers);
									vastTrackingMap.put(host, header);
								}
							}
							vastTrackingHeaderObj.put("host", host);
							vastTrackingHeaderObj.put("headers", header.vastTrackingHeaders);
							vastTrackingHeaderArray.put(vastTrackingHeaderObj);
						}
					}
				}
				vastTrackingHeadersMap.put(key, vastTrackingMap);
				vastHeadersObj.put(key, vastTrackingHeaderArray);
			}
		}
		// The whole map is replaced only when a vastTrackingHeaders value is present; malformed
		// JSON throws out of the method before this assignment.
		rhythmAdParameters.vastTrackingHeaders = vastTrackingHeadersMap;
		}
		RLog.d("vastTrackingHeaders Macro Replaced : " +  rhythmAdParameters.vastTrackingHeaders.toString());
	}

}
