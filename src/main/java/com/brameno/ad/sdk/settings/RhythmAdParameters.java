/*
 * Holds shared, mutable ad configuration state filled from parsed config: raw JSON strings, URLs,
 * timeouts, flags and several maps. The map and list getters create empty collections on first
 * use, so callers receive a non-null container that stays stored on the object. The static
 * configLock guards reads of configKeyValuePairs in isFullscreen and the single-entry setter.
 * isFullscreen resolves an empty fullscreen flag lazily from the "adMediationTypes" entry of that
 * map.
 */
package com.brameno.ad.sdk.settings;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class RhythmAdParameters {

   /**
    * Static, so one lock object is shared by every instance.
    */
   public static Object configLock = new Object();
   public BrameNoAd mBrameNoAd = null;

   public HashMap<String, String> defaultsHashMap;
   public HashMap<String, HashMap<String, Headers>> vastTrackingHeaders;
   public HashMap<String, String> sdkHashMap;
   public double configVersion;
   public HashMap<String, ArrayList<Tracking>> trackingHashMap;
   public String appConfigJsonString;
   public String masterConfigJsonstring;
   public ArrayList<AdMediation> adMediationUrls;
   public String appConfigUrl;
   public String masterConfigUrl;
   public HashMap<String, String> appHashMap;
   public int tapExpireTime = 0;
   public String vpaidTemplateUrl;
   public String vastVpaidJs;
   public String customVpaidUrl;
   public HashMap<String, String> uiHashMap;
   public double adRequestTimeOut;
   public double nextConfigRequestTimeInterval;
   public String isFullscreen;
   public String iframeTrackingDelegateUrl;
   public String animationDisplay;
   public String trackingUrl;
   public String adTagsUrl;
   public String adType;
   public boolean isAdInProcess;
   public HashMap<String, Object> configKeyValuePairs;
   public int wrapperLevels;

   public RhythmAdParameters(BrameNoAd brameNoAd) {
      this.mBrameNoAd = brameNoAd;
   }

   /**
    * Creates the map on first call and stores it, so later calls return the same map.
    */
   public final HashMap<String, String> getAppHashMap() {
      if (this.appHashMap == null) {
         this.appHashMap = new HashMap<String, String>();
      }
      return appHashMap;
   }

   public final ArrayList<AdMediation> getAdMediationUrls() {
      if (this.adMediationUrls == null) {
         this.adMediationUrls = new ArrayList<AdMediation>();
      }
      return adMediationUrls;
   }

   public final HashMap<String, String> getUiHashMap() {
      if (this.uiHashMap == null) {
         this.uiHashMap = new HashMap<String, String>();
      }
      return uiHashMap;
   }

   public final HashMap<String, ArrayList<Tracking>> getTrackingHashMap() {
      if (this.trackingHashMap == null) {
         this.trackingHashMap = new HashMap<String, ArrayList<Tracking>>();
      }
      return trackingHashMap;
   }

   /**
    * Looks up the flag only when the stored value is an empty string; null skips the lookup. For
    * example, with adType "video" and an adMediationTypes value of
    * {"video":{"defaults":{"fullscreen":"true"}}}, the field becomes "true" and that string is
    * passed to Util.parseBooleanValue. If nothing matches, the field stays empty and the lookup
    * runs again on the next call.
    */
   public final boolean isFullscreen(){
      if (this.isFullscreen != null && this.isFullscreen.isEmpty()){
         synchronized (configLock){
            if (configKeyValuePairs != null && configKeyValuePairs.containsKey("adMediationTypes")){
               Object tmpObj = configKeyValuePairs.get("adMediationTypes");
               if (tmpObj != null){
                  try{
                     // toString lets the entry be stored either as a JSON string or as an object
                     // whose text form is JSON.
                     String amtString = tmpObj.toString();
                     if (!Util.isNull(amtString)){
                        JSONObject amtObj = new JSONObject(amtString);
                        // A null adType is replaced by getValidString's result before it is used
                        // as the key.
                        String maintainAdType = RhythmAdParameters.getValidString(this.adType);
                        if (amtObj.has(maintainAdType)) {
                           JSONObject amtTypeObj = amtObj.getJSONObject(maintainAdType);
                           if (amtTypeObj != null && amtTypeObj.has("defaults")) {
                              JSONObject defaultsObj = amtTypeObj.getJSONObject("defaults");
                              if (defaultsObj != null && defaultsObj.has("fullscreen")) {
                                 this.isFullscreen = defaultsObj.getString("fullscreen");
                              }
                           }
                        }
                     }
                  }catch (JSONException eJSON){
                     // Malformed JSON is only logged; the field keeps its previous value.
                     RLog.d("isFullscreen JSONException: " + eJSON);
                  }
               }
            }
         }
      }
      return Util.parseBooleanValue(this.isFullscreen);
   }

   /**
    * The map is created outside the lock, and only the put is done while holding configLock.
    */
   public final void setConfigKeyValuePairs(String key, Object value){
      if (configKeyValuePairs == null){
         configKeyValuePairs = new HashMap<String, Object>();
      }
      synchronized (configLock){
         this.configKeyValuePairs.put(key, value);
      }
   }

   /**
    * Replaces the whole map without taking configLock; a null argument installs a new empty map.
    */
   public final void setConfigKeyValuePairs(HashMap<String, Object> keyValuePairs){
      if (keyValuePairs == null){
         keyValuePairs = new HashMap<String, Object>();
      }
      this.configKeyValuePairs = keyValuePairs;
   }

   public static String getValidString(String str){
      return Util.isNull(str) ? "" : str;
   }

   /**
    * Returns the given map or a new empty one; the caller has to use the returned reference,
    * because a new map does not replace the caller's variable.
    */
   public static HashMap<String, String> initializeHashMap(HashMap<String, String> hashMap){
      if (hashMap == null){
         hashMap = new HashMap<String, String>();
      }
      return hashMap;
   }

}
