/*
 * Builds the final ad configuration by merging server config entries, SDK settings and app
 * developer settings into the shared configKeyValuePairs map, then resolving the bracketed [key]
 * macros inside its values. initValues binds this helper to the maps held by RhythmAdParameters
 * and has to run first. parseConfigSettings then layers SDK values, validated app values, defaults
 * and variable candidates, and rewrites macros in each entry, with per-mediation device and value
 * mappings for adMediation. It then copies typed results into RhythmAdParameters and notifies the
 * config listener. getMacroReplacedInTrackingUrl resolves macros in one tracking URL against a
 * copy of the map extended with mediation values. Most reads and writes of the shared maps happen
 * while holding RhythmAdParameters.configLock.
 */
package com.brameno.ad.sdk.parser;

import android.text.TextUtils;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps state between calls: initValues rebinds the config, app and SDK map fields,
 * getMacroReplacedInTrackingUrl swaps configKeyValuePairs for a private copy, and
 * doValueMappingForAdMediation switches useValueMappedHashMap on and off for each mediation.
 */
public final class RhythmConfigHelper {

	private HashMap<String, String> appHashMap = new HashMap<String, String>();
	/**
	 * Key sets come from HashMap.keySet(), which returns live views, so later puts into the same
	 * map show up when these sets are iterated.
	 */
	private Set<String> appHashMapKeySet;
	private HashMap<String, String> sdkHashMap = new HashMap<String, String>();
	private Set<String> sdkHashMapKeySet;

	// values resolved from the deviceType and valueMapping entries of the current mediation
	private HashMap<String, String> valueMappedUserAndSdKHashMap = new HashMap<String, String>();
	/**
	 * Central map from config key to a String, JSONObject or JSONArray. After initValues it is the
	 * same object as rhythmAdParameters.configKeyValuePairs, so puts here change the parameters
	 * directly.
	 */
	private HashMap<String, Object> configKeyValuePairs;
	/**
	 * Bound in initValues to the map present at that time; it is not rebound when
	 * getMacroReplacedInTrackingUrl replaces configKeyValuePairs with a clone.
	 */
	private Set<String> configKeyValuePairsSet;

	/**
	 * When true, getMacroReplaced substitutes values from valueMappedUserAndSdKHashMap before
	 * looking in configKeyValuePairs; it is only switched on inside doValueMappingForAdMediation.
	 */
	private boolean useValueMappedHashMap = false;

	private RhythmConfigObjectHelper rhythmConfigObjectHelper=null;

	/**
	 * Names whose macros getMacroReplaced leaves in place, and whose presence makes a variable
	 * candidate acceptable in isMacroReplaced; filled by parseConfigSettings.
	 */
	private ArrayList<String> vpaidEventMacros = new ArrayList<String>();

	RhythmAdParameters rhythmAdParameters=null;
	
	private ConfigParser configParser=null;

	/**
	 * Leaves configParser null.
	 */
	public RhythmConfigHelper(RhythmAdParameters rhythmAdParameters) {
		this.rhythmAdParameters=rhythmAdParameters;
	}
	
	public RhythmConfigHelper(RhythmAdParameters rhythmAdParameters,ConfigParser configParser) {
		this.rhythmAdParameters=rhythmAdParameters;
		this.configParser=configParser;
	}

	/**
	 * Rebinds this helper to the maps owned by rhythmAdParameters and builds a fresh
	 * RhythmConfigObjectHelper on them; does nothing when rhythmAdParameters is null, leaving
	 * earlier bindings in place.
	 */
	protected final void initValues(){
		
		synchronized (RhythmAdParameters.configLock) {
			if(rhythmAdParameters != null ){
				
			// initialize values in rhythm ad parameters object
			configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
			appHashMap = rhythmAdParameters.getAppHashMap();
			// create a hashmap comprising of sdk settings
			rhythmAdParameters.sdkHashMap = RhythmAdParameters.initializeHashMap(rhythmAdParameters.sdkHashMap);
			sdkHashMap = rhythmAdParameters.sdkHashMap;

			if ( configKeyValuePairs != null) {
				configKeyValuePairsSet = configKeyValuePairs.keySet();
			}

			if(appHashMap != null)
				appHashMapKeySet = appHashMap.keySet();

			if(sdkHashMap != null)
				sdkHashMapKeySet = sdkHashMap.keySet();
			
			rhythmConfigObjectHelper=new RhythmConfigObjectHelper(this,rhythmAdParameters);

			}
		}

	}

	
	/**
	 * Never returns null: it gives "" when the map is unbound, the key is flagged by Util.isNull,
	 * the key is absent or its value is null. Otherwise it returns toString(), so JSON values come
	 * back as their JSON text, ready for new JSONObject(...).
	 */
	private String getValue(final String key) {
		String value = "";
	
		synchronized (RhythmAdParameters.configLock) {
			// get the values from the main hashtable
			if (configKeyValuePairs != null && !Util.isNull(key) && configKeyValuePairs.containsKey(key)) {
				Object valueObj = configKeyValuePairs.get(key);

				if (valueObj != null) {
					value = valueObj.toString();
				}

			}
		}
		return value;
	}

	protected final void setAppConfigUrl() {

		// set up the object also containing variables
		String appConfigUrl = getValue("appConfigUrl");

		// need to replace the macro's with actual values
		// first check appValues , the sdk values and then get mapped values

		if (!Util.isNull(appConfigUrl)) {
			
			synchronized (RhythmAdParameters.configLock) {

				if(!Util.isNull(appConfigUrl)){

					if(appHashMapKeySet != null && appHashMap != null){
						// check for appValues like placementId , deviceInfo etc
						for (String key : appHashMapKeySet) {

							// convert key to macro format
							String macroKey = convertToMacroFormat(key);
							String value = appHashMap.get(key);

							if(value == null){
								value="";
							}

							if (appConfigUrl != null && appConfigUrl.contains(macroKey)) {
								String replaced = appConfigUrl.replace(macroKey, value);
								// The replacement is adopted only if Util.isNull does not flag the
								// result; otherwise the earlier text is kept.
								if (!Util.isNull(replaced)) {
									appConfigUrl = replaced;
								}
							}

						}

					}

					// SDK values run after app values, so when both maps define the same key the
					// app value has already consumed the macro and wins.
					if(sdkHashMapKeySet != null && sdkHashMap != null){
						// check for sdk values
						for (String key : sdkHashMapKeySet) {

							// convert key to macro format
							String macroKey = convertToMacroFormat(key);
							String value = sdkHashMap.get(key);

							if(value == null)
								value="";

							if (appConfigUrl != null && appConfigUrl.contains(macroKey)) {
								String replaced = appConfigUrl.replace(macroKey, value);
								if (!Util.isNull(replaced)) {
									appConfigUrl = replaced;
								}

							}
						}
					}
					
					// Remaining macros are resolved through variables and configKeyValuePairs,
					// without URL encoding.
					appConfigUrl = getMacroReplaced(appConfigUrl, false);

				}

				rhythmAdParameters.appConfigUrl = appConfigUrl;
			}

		}

	}

	/**
	 * Fills gaps from the defaultValues JSON object; a malformed object throws JSONException to
	 * parseConfigSettings.
	 */
	private void addDefaultValues() throws JSONException {

		String defaultValues= getValue("defaultValues");

		synchronized (RhythmAdParameters.configLock) {

			if (configKeyValuePairs != null && !Util.isNull(defaultValues)) {

				JSONObject defaultValuesObj = new JSONObject(defaultValues);

				Iterator<String> keys = defaultValuesObj.keys();

				if (keys != null) {

					while (keys.hasNext()) {

						String key = keys.next();
						// getString turns numbers and booleans into text, so defaults are always
						// stored as Strings.
						String value = defaultValuesObj.getString(key);

						// check for null in hash map
						String hashMapValue = "";

						// A key that is absent, mapped to null, or whose text Util.isNull flags is
						// treated as missing; for example, defaults {"skipButtonVisible":"yes"}
						// only take effect when neither SDK nor app supplied a value.
						if (configKeyValuePairs.get(key) != null) {
							hashMapValue = configKeyValuePairs.get(key)
									.toString();
						}

						// if value in the hashmap is null set it as the
						// default value
						if (Util.isNull(hashMapValue)) {
							configKeyValuePairs.put(key, value);
						}
					}
				}
			}
		}
	}

	/**
	 * For each variable, picks the first candidate string from its JSON array that isMacroReplaced
	 * accepts, then publishes the map back to the parameters.
	 */
	private void addVariables() throws JSONException {

		String variables=getValue("variables");
		
		// replace the macro values in the hashmap

		if (!Util.isNull(variables)) { // if atleast 1 variable exists

			JSONObject variablesObj = new JSONObject(variables);

			Iterator<String> keys = variablesObj.keys();

			if (keys != null) {

				while (keys.hasNext()) {

					// get the key
					String variableKey = keys.next();

					// retrieve the variable value if it really has a
					// value
					if (Util.jsonHasArray(variablesObj, variableKey)) {

						JSONArray variablesArray = variablesObj
								.getJSONArray(variableKey);

						if (variablesArray != null) {

							for (int i = 0; i < variablesArray.length(); i++) {
								String variableValue = variablesArray
										.getString(i);

								// The first accepted candidate wins; later candidates in the array
								// are not examined.
								if (isMacroReplaced(variableKey, variableValue)) {

									break;

								}

							}
						}
					}

				}
			}
		}

		// set variables in rhythmAdParameters.java
		synchronized (RhythmAdParameters.configLock) {
			// update the ads params locally
				if(rhythmAdParameters != null ){
				// The field is re-read afterwards so this helper keeps using whatever map the
				// parameters now hold.
				rhythmAdParameters.setConfigKeyValuePairs(configKeyValuePairs);
				// get the updated version
				configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
				}
		}

	}

	/**
	 * Decides whether candidate macro may stand for variableKey. Example: variables
	 * {"deviceId":["[advertisingId]","[androidId]"]} with advertisingId empty and androidId "abc"
	 * rejects the first candidate and stores "[androidId]" under deviceId. If no candidate passes,
	 * deviceId stays "".
	 */
	private boolean isMacroReplaced(final String variableKey,
			final String macro) {

		boolean macroReplaced = false;

		synchronized (RhythmAdParameters.configLock) {

			if (configKeyValuePairs != null && macro != null) {
				// Clearing first means a candidate that refers to its own key cannot qualify, and
				// a variable with no accepted candidate ends up as "".
				configKeyValuePairs.put(variableKey, "");
				for (String key : configKeyValuePairsSet) {
					Object valueObject =configKeyValuePairs.get(key);
					if (valueObject == null ) {
						RLog.d("configKeyValuePairs with key "+key+" had a null value");
						continue;
					}
					String hashMapValue= valueObject.toString();
					String macroFormatedHashMapkey = convertToMacroFormat(key);

					// Accepted if the candidate contains a VPAID event macro, or contains the
					// macro form of any key whose value is not empty.
					if (isPresentInVpaidEventTracking(macro)
							|| (macro.trim().contains(macroFormatedHashMapkey.trim()) && !Util
									.isNull(hashMapValue))) {
						macroReplaced = true;

					}
				}

				if (macroReplaced) {
					// Stores the candidate text with its macros still unresolved; getMacroReplaced
					// expands it later.
					configKeyValuePairs.put(variableKey, macro);
				}
			}

		}

		return macroReplaced;
	}

	/**
	 * True when the text contains the bracketed form of any registered event name, e.g.
	 * "...&e=[eventName]".
	 */
	private boolean isPresentInVpaidEventTracking(final String variableValue) {

		boolean isVpaidEventTrackingMacro = false;

		if (vpaidEventMacros != null && variableValue != null) {

			for (int i = 0; i < vpaidEventMacros.size(); i++) {

				String key = convertToMacroFormat(vpaidEventMacros.get(i));

				if (variableValue.contains(key)) {

					isVpaidEventTrackingMacro = true;
					return isVpaidEventTrackingMacro;

				}

			}
		}

		return isVpaidEventTrackingMacro;
	}

	/**
	 * For each key that exists in configKeyValuePairs, looks up its current value in the mapping
	 * object. Example: {"gender":{"m":"male"}} with gender "m" records gender → "male". A mapping
	 * entry that is not a JSON object throws JSONException.
	 */
	private void mapHashMapValues(final JSONObject valueMappings) throws JSONException {

		Iterator<String> valueMappingKeys = valueMappings.keys();

		synchronized (RhythmAdParameters.configLock) {

		if (configKeyValuePairs != null && valueMappingKeys != null) {

			while (valueMappingKeys.hasNext()) {

				String mappingKey = valueMappingKeys.next();

				if (configKeyValuePairs.containsKey(mappingKey)) {

					String topLevelValue= configKeyValuePairs.get(mappingKey).toString();

					JSONObject valueObj = valueMappings.getJSONObject(mappingKey);

					// Entries already recorded, such as those loaded from deviceType, are not
					// overwritten.
					if (valueObj != null && valueObj.has(topLevelValue) && !valueMappedUserAndSdKHashMap.containsKey(mappingKey)) {
						String mapValue = valueObj.getString(topLevelValue);
						valueMappedUserAndSdKHashMap.put(mappingKey, mapValue);
					}

				}

			}

		}

		}
	}

	/**
	 * Replaces the macros of a tracking url, using a copy of
	 * configKeyValuePairs to which the mediation values are added.
	 * 
	 * @param macroToBeReplaced
	 * @param requireUrlEncoding
	 * @param mediationHashMap
	 * @return the string with its macros replaced
	 */
	public final String getMacroReplacedInTrackingUrl(final String macroToBeReplaced, final boolean requireUrlEncoding, final HashMap<String, String> mediationHashMap) {

		// Rebinding first restarts from the parameters' own map, so mediation values added by an
		// earlier call do not carry over.
		initValues();

		synchronized (RhythmAdParameters.configLock) {
			if (configKeyValuePairs != null) {
				// HashMap.clone is shallow: nested JSON values are shared, but only top-level
				// entries are added to the copy.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> hashMapClone = (HashMap<String, Object>) configKeyValuePairs
						.clone();

				if (hashMapClone != null) {
					// From here on, this helper works on the clone, and the parameters' map does
					// not receive the mediation entries.
					configKeyValuePairs = hashMapClone;

					if (mediationHashMap != null) {
						for (String key : mediationHashMap.keySet()) {
							hashMapClone.put(key, mediationHashMap.get(key));
						}
					}

				}
			}
		}

		return getMacroReplaced(macroToBeReplaced, requireUrlEncoding);

	}

	/**
	 * Replaces macros in two passes and returns the result. Example: "id=[deviceId]" where
	 * deviceId holds "[androidId]" and androidId holds "abc" becomes "id=[androidId]" after the
	 * first pass and "id=abc" after the second.
	 */
	private String getMacroReplaced(final String macroToBeReplaced,
			final boolean requireUrlEncoding) {

		String macoRep = macroToBeReplaced;

		if (!Util.isNull(macroToBeReplaced)) {

			try {

			// get variables hashmap
				String variableKeys=getValue("variables");

			// first check hashmap if that contains any value

			synchronized (RhythmAdParameters.configLock) {

				if (configKeyValuePairs != null) {

					if (!Util.isNull(variableKeys)) {

						// First pass: each variable name present in the map is replaced by its
						// stored candidate text, without encoding.
						JSONObject variablesObj = new JSONObject(variableKeys);

						Iterator<String> variables = variablesObj.keys();

						// iterate through the variables
						if(variables != null){

							while (variables.hasNext()) {

								String variableKey = variables.next();

								String macroKey = convertToMacroFormat(variableKey);

								// retrieve values mapped to the hash key
								// within the hashmap
								// as these variables could also be present as
								// hash keys
								if (configKeyValuePairs
										.containsKey(variableKey)) {

									if (macoRep != null) {

										if (macoRep.contains(macroKey)) {

											String variablesValue = configKeyValuePairs.get(variableKey).toString();

											// Each occurrence of the macro is replaced, and the
											// inserted text may itself contain macros for the
											// second pass.
											macoRep = macoRep.replace(macroKey, variablesValue);
										}
									}

								}
							}

						}

					}

				}

			}

			String startString = "[";

			String endString = "]";

			if (macoRep != null) {

				if (macoRep.contains(startString)
						&& macoRep.contains(endString)) {

					// split on [ so that each part starts with a macro key
					// followed by ] , and replace every key found in
					// configKeyValuePairs with its actual value
					String[] macroArray = macoRep.split("\\[");
					// Example: "a=[x]&b=[y]" splits into "a=", "x]&b=" and "y]". The text before
					// the first "]" gives the keys "a=", "x" and "y", and the unmatched "a="
					// simply finds no entry.
					for (int i = 0; i < macroArray.length; i++) {
						String macroPart = macroArray[i];
						String key = "";
						String value = "";

						String[] endMacro = macroPart.split("\\]");

						if (endMacro.length > 0) {
							key = endMacro[0];
							// put escape string before and after the
							// word
							String macro = convertToMacroFormat(key);

							if (vpaidEventMacros != null ) {
								// Event names are left bracketed so they can be filled at tracking
								// time.
								if(!vpaidEventMacros.contains(key)){

									// check for mapped values only if boolean value is set by looking at user and sdk values

									if(!Util.isNull(key) && useValueMappedHashMap && valueMappedUserAndSdKHashMap != null && valueMappedUserAndSdKHashMap.containsKey(key)){
										value=valueMappedUserAndSdKHashMap.get(key);

										// if trackng url then use encoding
										if (requireUrlEncoding) {
											value = Util.urlEncode(value);
										}

										macoRep = macoRep.replace(macro, value);
										// Reset so the mapped value is not reused as the fallback
										// value inside checkConfigKeyValuePairs.
										value="";
									}

									// Substitutes the map value for this key, when the key exists.
									macoRep = checkConfigKeyValuePairs(macro, key, value, requireUrlEncoding,macoRep);

									/*
									 * if macroRep is appDeveloper's key , then
									 * check whether it is locked or not
									 */

									String lockedKeysValue = getValue("lockedKeys");

									// if locked , then replace the value with
									// empty string
									if(!Util.isNull(lockedKeysValue)){

										// lockedKeys is parsed again for every piece. Keys present
										// in configKeyValuePairs have already been substituted
										// above, so this removal only affects locked macros still
										// left in the text.
										JSONObject object = new JSONObject(lockedKeysValue);

										if (!Util.isNull(key) && object.has(key)) {

											if(vpaidEventMacros != null){
												if(!vpaidEventMacros.contains(key)){

													// replace macro with empty
													macoRep = macoRep.replace(macro, "");

												}
											}
										}
									}
								}

							}

						}

					}
				}
			}

			} catch (Exception ex) {

				// Any failure is reported, and the text is returned as far as it had been
				// replaced.
				if (rhythmAdParameters != null
						&& rhythmAdParameters.mBrameNoAd != null) {
					rhythmAdParameters.mBrameNoAd.reportException(ex);
				}

			}
		}

		return macoRep;

	}

	/**
	 * Returns macroToBeReplaced with every occurrence of macro replaced by the map value for key,
	 * falling back to value when that entry is null. Returns the input unchanged when the key is
	 * absent or flagged by Util.isNull.
	 */
	private String checkConfigKeyValuePairs(final String macro, final String key,
			final String value, final boolean requireUrlEncoding,
			final String macroToBeReplaced) {

		synchronized (RhythmAdParameters.configLock) {

			if (configKeyValuePairs != null && !Util.isNull(key) && configKeyValuePairs.containsKey(key)) {

				String value2 = value;

				Object valueObject =configKeyValuePairs.get(key);
				if ( valueObject == null) {
					RLog.d("configKeyValuePairs with key "+key+" had a null value");
				}else {
					value2 = valueObject.toString();
				}

				boolean encodeVal = requireUrlEncoding;
				// Event parameter values are never URL-encoded, whatever requireUrlEncoding says.
				if (key.equals("vpaidEventParameters")) {
					encodeVal = false;

				}
				else if (appHashMap != null && key.equals("adWidth") || key.equals("adHeight")) {

					try {
						JSONObject obj2=null;
						// Single-pass lookup of adMediationTypes[placement].defaults[key]. Each
						// break abandons it and keeps value2. Example: placement "p1" and
						// {"p1":{"defaults":{"adWidth":"320"}}} make [adWidth] become 320.
						while(true)
						{
							// check from app parameters first
							String id = appHashMap.get("placement");
							if (Util.isNull(id)) 
							{
								break;
							}
							
							// fetch from config values
							obj2 = (JSONObject) configKeyValuePairs.get("adMediationTypes");
							// validate if JSONObject is valid
							if (obj2 == null) 
							{
								break;
							}
							
							// Check if the current placement ID is present in the config array
							if (!obj2.has(id))
							{
								break;
							}
							
							// Get the current placement
							obj2 = obj2.getJSONObject(id);
							// Validate JSONObject holding the placement ID
							if (obj2 == null)
							{
								break;
							}
							
							// get the defaults JSON object
							if (!obj2.has("defaults"))
							{
								break;
							}
							
							obj2 = obj2.getJSONObject("defaults");
							// validate if JSONObject is valid
							if (obj2 == null){
								break;
							}
							
							// check if the size parameter is present
							if (!obj2.has(key)){
								break;
							}
							
							// fetch ad size
							String str = obj2.getString(key);
							
							// check if the ad size is valid
							if (Util.isNull(str) || !TextUtils.isDigitsOnly(str)){
								break;							
							}
							
							// Assign device specific size
							value2 = str;
							
							break;
						}
					} catch (Exception ex) {
						if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
							rhythmAdParameters.mBrameNoAd.reportException(ex);
						}
					}

				}

				return macroToBeReplaced.replace(macro, encodeVal ? Util.urlEncode(value2) : value2);

			}

		}
		
		return macroToBeReplaced;
	}

	/**
	 * Wraps the trimmed key in brackets unless it already contains "["; null is returned as null.
	 * Example: " placement " becomes "[placement]", while "[x]" stays as is.
	 */
	private static String convertToMacroFormat(final String key) {
		String macro = key;

		if (key != null) {
			if (!key.contains("[")) {
				macro = "[" + key.trim() + "]";
			}
		}

		return macro;
	}

	/**
	 * set up the configKeyValuePairs with sdk settings
	 */
	private void addSDKSettings() {

		// Copies every SDK entry into the config map, overwriting server values; it runs before
		// addAppSettings so app values can still override.
		if(sdkHashMapKeySet != null && sdkHashMap != null){
			synchronized (RhythmAdParameters.configLock) {
				// put all the sdk hashMap values in the hashtable
				for (String key : sdkHashMapKeySet) {
					String value = sdkHashMap.get(key);
					configKeyValuePairs.put(key, value);
				}
				
			}

		}
	}

	/**
	 * set up the configKeyValuePairs with app Settings
	 */
	private void addAppSettings() throws JSONException {

		// check if the application developer sent values
		String appValue = "";
		// Applies app developer values on top of the config map, after checking their format and
		// whether the server locked the key.
		String sdkLockedKeys=getValue("lockedKeys");

		JSONObject lockedKeysObj =null;
		
		if(!Util.isNull(sdkLockedKeys)){
			lockedKeysObj = new JSONObject(sdkLockedKeys);
		}
		
		synchronized (RhythmAdParameters.configLock) {
			if(appHashMapKeySet != null && appHashMap != null && configKeyValuePairs != null){
				// - An app can provide a value which has to take the highest
				// priority
				// - if the server sends locked keys , then we use values
				// from the master server
				for (String key : appHashMapKeySet) {

					appValue = appHashMap.get(key);

					String value = "";
					boolean isValid;
					
					switch (key){
					
						case "fullscreen":   // patterns are same
						case "closeDisplayButtonVisible":
						case "skipButtonVisible":
						case "countDownTimerVisible":
						case "allowDeviceBackButtonPress":
							// Pattern.matches needs the whole value to match, e.g. "10px", "50%",
							// "true" or "no"; anything else, including null, fails.
							isValid = doesMatch("(\\d+(%|px)|true|false|yes|no)",appValue);
							break;
						case "closeDisplayButtonPosition" : // patterns are same
						case "skipButtonPosition" :
						case "countDownTimerPosition" :
							// Valid positions are JSON objects keyed by right/top/left/bottom with
							// px or % values, e.g. {"right":"10px","top":"5%"}.
							isValid = isValidJson(appValue,"(\\d+(%|px))","(right|top|left|bottom)");
							break;
						case "closeDisplayButtonSize" :
						case "skipButtonSize" :
						case "countDownTimerSize" :
							// Valid sizes are JSON objects keyed by width/height with px values,
							// e.g. {"width":"40px"}.
							isValid = isValidJson(appValue,"(\\d+(px))","(width|height)");
							break;
						default:
							isValid = true;
							break;
					}
					
					RLog.d(" ===========app developer=====  " + key + " is valid " + isValid);

					// Invalid app values are dropped, and the config keeps its current value.
					if (!isValid) {
						continue;
					}

					boolean isLocked = false;
					
					// always retrieve the configKeyValuePair hash map value to
					// give the app the best priortity
					if (configKeyValuePairs.containsKey(key)) {
						value = configKeyValuePairs.get(key).toString();

					}

					/*
					 * checking if the server sends lockedkeys , if so we need to check
					 * if developer app sends the same key
					 */
					if ( lockedKeysObj != null) {

						if (lockedKeysObj.has(key)) {

							String string = lockedKeysObj.getString(key);

							// Only the exact string "yes" locks a key.
							isLocked = string.equals("yes");

						}
					}

					/*
					 * keep the configKeyValuePairs value when it is not empty
					 * and the app value is empty or the key is locked
					 */
					if ( !Util.isNull(value.trim()) && ( Util.isNull(value.trim()) || Util.isNull(appValue) || isLocked)) {
						continue;
					}

					String newValue;
					// Apply SDK Logic Here
					if ( ! key.equals("closeDisplayButtonVisible") && ! key.equals("skipButtonVisible") && ! key.equals("countDownTimerVisible") && ! key.equals("allowDeviceBackButtonPress"))
					{
						newValue = appValue;
					} else
					{
						newValue = "true";
						if (doesMatch("(\\d+(%|px)|false|no)",appValue) || doesMatch("(\\d+(%|px)|false|no)",value))
							newValue = "false";
						RLog.d(" =========== value priority================ (\\d+(%|px)|false|no) , " + appValue);
						RLog.d(" =========== value priority================ " + newValue);
					}
					
					// set app settings in the configKeyValuePairs
					configKeyValuePairs.put(key, newValue);

					}

				}
		}

	}

	/**
	 * Rewrites macros inside each config value, treating adMediation separately, then publishes
	 * the map to the parameters. Puts made here only replace values of keys that already exist, so
	 * iterating the live key set does not change the map's structure.
	 */
	private void replaceMacrosInConfigSettings() throws JSONException {

		// iterate through all the keys of configKeyValuePairs
		// import variables values into the hashmap

		for (String key : configKeyValuePairsSet) {

			// variables and lockedKeys stay raw because later code parses them again as JSON.
			if (!key.equals("variables") && !key.equals("lockedKeys")) {

				boolean hasVariable = false;
				String value=getValue("variables");
				if(!Util.isNull(value)){
					JSONObject object=new JSONObject(value);
					hasVariable = object.has(key);
				}

				// Keys named in variables keep their candidate macro text, which getMacroReplaced
				// expands wherever they are referenced.
				if (!hasVariable) {

					if(key.equals("adMediation")){
						doValueMappingForAdMediation(key);
					}else {

						synchronized (RhythmAdParameters.configLock) {
						if (configKeyValuePairs != null && configKeyValuePairs.containsKey(key)) {
							Object json = configKeyValuePairs.get(key);
							String topLevelValue = getTopLevelValue(key);
							replaceAllMacros(json, topLevelValue, key);
							}
						}
					}
				}
			}
		}

		synchronized (RhythmAdParameters.configLock) {
			// update the hashmap values
			rhythmAdParameters.setConfigKeyValuePairs(configKeyValuePairs);
		}
	}

	/**
	 * parse config settings
	 */

	protected final void parseConfigSettings() throws JSONException{
		
		// Order matters: SDK values go in first, then app values may override them, then defaults
		// fill only what is still blank, then variable candidates are tested against the filled
		// map, and macros are replaced last.
		initValues();

		RLog.d( "\nSDK hashmap : " + sdkHashMap.toString());
		RLog.d( "APP hashmap : " + appHashMap.toString());

		/*
		 * add values for sending tracking to the ad server
		 */
		vpaidEventMacros.add("eventName");
		vpaidEventMacros.add("vpaidEventParameters");
		vpaidEventMacros.add("mediationName");
		vpaidEventMacros.add("duration");

		synchronized (RhythmAdParameters.configLock) {
			// Seeds the event keys so they exist in the map; the first three hold their own names
			// and duration holds "".
			configKeyValuePairs.put("eventName", "eventName");
			configKeyValuePairs.put("vpaidEventParameters","vpaidEventParameters");
			configKeyValuePairs.put("mediationName", "mediationName");
			configKeyValuePairs.put("duration", "");
		}

		// add sdk settings
		addSDKSettings();
		// adding application developer settings
		addAppSettings();
		// add default values
		addDefaultValues();
		// add in variables
		addVariables();
		// replace macros
		replaceMacrosInConfigSettings();

		// copy the parsed config values into the ad parameters
		String configFormatVersion = rhythmConfigObjectHelper.getValue("configFormatVersion");
		if (!Util.isNull(configFormatVersion)) {
			// A value that fails to parse is reported, and version stays 1.0, which is still
			// assigned below.
			double version = 1.0;
			try {
				version = Double.parseDouble(configFormatVersion);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "version = " + configFormatVersion);
				}
			}
			rhythmConfigObjectHelper.rhythmAdParameters.configVersion = version;
		}
		RLog.d("\nconfigFormatVersion : " + rhythmConfigObjectHelper.rhythmAdParameters.configVersion);

		String masterConfigUrl = rhythmConfigObjectHelper.getValue("masterConfigUrl");
		if (!Util.isNull(masterConfigUrl)) {
			rhythmConfigObjectHelper.rhythmAdParameters.masterConfigUrl = masterConfigUrl;
		}
		String appConfigUrl = rhythmConfigObjectHelper.getValue("appConfigUrl");
		if (!Util.isNull(appConfigUrl)) {
			rhythmConfigObjectHelper.rhythmAdParameters.appConfigUrl = appConfigUrl;
		}
		RLog.d("masterConfigUrl : " + RhythmAdParameters.getValidString(rhythmConfigObjectHelper.rhythmAdParameters.masterConfigUrl));
		RLog.d("appConfigUrl : " + RhythmAdParameters.getValidString(rhythmConfigObjectHelper.rhythmAdParameters.appConfigUrl));

		String vpaidTemplateUrl = rhythmConfigObjectHelper.getValue("vpaidTemplateUrl");
		if (!Util.isNull(vpaidTemplateUrl)) {
			rhythmConfigObjectHelper.rhythmAdParameters.vpaidTemplateUrl = vpaidTemplateUrl;
		}
		String vastVpaidJs = rhythmConfigObjectHelper.getValue("vastVpaidJs");
		if (!Util.isNull(vastVpaidJs)) {
			rhythmConfigObjectHelper.rhythmAdParameters.vastVpaidJs = vastVpaidJs;
		}
		String trackingUrl = rhythmConfigObjectHelper.getValue("trackingUrl");
		if (!Util.isNull(trackingUrl)) {
			rhythmConfigObjectHelper.rhythmAdParameters.trackingUrl = trackingUrl;
		}
		String iframeTrackingDelegateUrl = rhythmConfigObjectHelper.getValue("iframeTrackingDelegateUrl");
		if (!Util.isNull(iframeTrackingDelegateUrl)) {
			rhythmConfigObjectHelper.rhythmAdParameters.iframeTrackingDelegateUrl = iframeTrackingDelegateUrl;
		}
		RLog.d("vpaidTemplateUrl : " + RhythmAdParameters.getValidString(rhythmConfigObjectHelper.rhythmAdParameters.vpaidTemplateUrl));
		RLog.d("vastVpaidJs : " + RhythmAdParameters.getValidString(rhythmConfigObjectHelper.rhythmAdParameters.vastVpaidJs));

		String configRequestTime = rhythmConfigObjectHelper.getValue("nextConfigRequestTimeIntervalSeconds");
		if (!Util.isNull(configRequestTime)) {
			// Stored in milliseconds: "30" gives 30000.0, and an unparsable value gives 60.0 *
			// 1000 = 60000.0.
			double seconds = 60.0;
			try {
				seconds = Double.parseDouble(configRequestTime);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_CONFIG_REQUEST_TIME = " + configRequestTime);
				}
			}
			rhythmConfigObjectHelper.rhythmAdParameters.nextConfigRequestTimeInterval = seconds * 1000.0;
		}

		String adRequestTimeout = rhythmConfigObjectHelper.getValue("adRequestTimeoutSeconds");
		if (!Util.isNull(adRequestTimeout)) {
			// Stored in milliseconds: "2.5" gives 2500.0, and an unparsable value gives 4000.0.
			double seconds = 4.0;
			try {
				seconds = Double.parseDouble(adRequestTimeout);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_AD_REQUEST_TIMEOUT = " + adRequestTimeout);
				}
			}
			rhythmConfigObjectHelper.rhythmAdParameters.adRequestTimeOut = seconds * 1000.0;
		}
		RLog.d("nextConfigRequestTimeIntervalSeconds : " + rhythmConfigObjectHelper.rhythmAdParameters.nextConfigRequestTimeInterval);
		RLog.d("adRequestTimeoutSeconds : " + rhythmConfigObjectHelper.rhythmAdParameters.adRequestTimeOut);

		String wrapperLevels = rhythmConfigObjectHelper.getValue("wrapperLevels");
		if (!Util.isNull(wrapperLevels)) {
			try {
				// Assigned only when parsing succeeds; otherwise the parameters keep their
				// previous value.
				rhythmConfigObjectHelper.rhythmAdParameters.wrapperLevels = Integer.parseInt(wrapperLevels);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "wrapperLevels = " + wrapperLevels);
				}
			}
		}
		RLog.d("wrapperLevels : " + rhythmConfigObjectHelper.rhythmAdParameters.wrapperLevels);

		String tapExpireTime = rhythmConfigObjectHelper.getValue("tapExpireTime");
		if (!Util.isNull(tapExpireTime)) {
			try {
				// Seconds become whole milliseconds by truncation: "1.5" gives 1500, and "0.0015"
				// gives 1.
				float milliseconds = Float.parseFloat(tapExpireTime) * 1000.0F;
				rhythmConfigObjectHelper.rhythmAdParameters.tapExpireTime = (int) milliseconds;
			} catch (NumberFormatException e) {
				RLog.d("setTapExpireTime NumberFormatException: " + e);
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_TAP_EXPIRE_TIME = " + tapExpireTime);
				}
			}
		}
		RLog.d("tapExpireTime : " + rhythmConfigObjectHelper.rhythmAdParameters.tapExpireTime);

		rhythmConfigObjectHelper.setAdType();

		// ui settings
		rhythmConfigObjectHelper.setUiHashMap("closeDisplayButtonVisible");
		rhythmConfigObjectHelper.setUiHashMap("closeDisplayButtonPosition");
		rhythmConfigObjectHelper.setUiHashMap("closeDisplayButtonSize");
		String closeDisplayButtonUrl = rhythmConfigObjectHelper.getValue("closeDisplayButtonUrl");
		if (!Util.isNull(closeDisplayButtonUrl)) {
			rhythmConfigObjectHelper.uiHashMap.put("closeDisplayButtonUrl", closeDisplayButtonUrl);
		}
		rhythmConfigObjectHelper.setUiHashMap("skipButtonVisible");
		rhythmConfigObjectHelper.setUiHashMap("skipButtonPosition");
		rhythmConfigObjectHelper.setUiHashMap("skipButtonSize");
		String skipButtonUrl = rhythmConfigObjectHelper.getValue("skipButtonUrl");
		if (!Util.isNull(skipButtonUrl)) {
			rhythmConfigObjectHelper.uiHashMap.put("skipButtonUrl", skipButtonUrl);
		}
		rhythmConfigObjectHelper.setUiHashMap("countDownTimerVisible");
		rhythmConfigObjectHelper.setUiHashMap("countDownTimerPosition");
		rhythmConfigObjectHelper.setUiHashMap("countDownTimerSize");
		String countDownTimerUrl = rhythmConfigObjectHelper.getValue("countDownTimerUrl");
		if (!Util.isNull(countDownTimerUrl)) {
			rhythmConfigObjectHelper.uiHashMap.put("countDownTimerUrl", countDownTimerUrl);
		}
		rhythmConfigObjectHelper.setUiHashMap("allowDeviceBackButtonPress");
		rhythmConfigObjectHelper.setUiHashMap("mapUrlRequests");

		// delays and timeouts, converted from seconds to milliseconds
		String skipButtonDelay = rhythmConfigObjectHelper.getValue("skipButtonDelaySeconds");
		// The fallbacks are integer strings such as "1000", while parsed values come from
		// String.valueOf(double), e.g. "2" becomes "2000.0".
		String skipButtonDelayMillis = "1000";
		if (!Util.isNull(skipButtonDelay)) {
			try {
				skipButtonDelayMillis = String.valueOf(Double.parseDouble(skipButtonDelay) * 1000.0);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_SKIP_BUTTON_DELAY = " + skipButtonDelay);
				}
			}
		}

		String closeDisplayButtonDelay = rhythmConfigObjectHelper.getValue("closeDisplayButtonDelaySeconds");
		String closeDisplayButtonDelayMillis = "1000";
		if (!Util.isNull(closeDisplayButtonDelay)) {
			try {
				closeDisplayButtonDelayMillis = String.valueOf(Double.parseDouble(closeDisplayButtonDelay) * 1000.0);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_CLOSE_DISPLAY_BUTTON_DELAY = " + closeDisplayButtonDelay);
				}
			}
		}

		String vpaidTimeout = rhythmConfigObjectHelper.getValue("vpaidTimeoutSeconds");
		String vpaidTimeoutMillis = "1000";
		if (!Util.isNull(vpaidTimeout)) {
			try {
				vpaidTimeoutMillis = String.valueOf(Double.parseDouble(vpaidTimeout) * 1000.0);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_VPAID_TIMEOUT = " + vpaidTimeout);
				}
			}
		}

		String adLoadedTimeout = rhythmConfigObjectHelper.getValue("adLoadedTimeoutSeconds");
		String adLoadedTimeoutMillis = "1000";
		if (!Util.isNull(adLoadedTimeout)) {
			try {
				adLoadedTimeoutMillis = String.valueOf(Double.parseDouble(adLoadedTimeout) * 1000.0);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_AD_LOADED_TIMEOUT = " + adLoadedTimeout);
				}
			}
		}

		String startAdTimeout = rhythmConfigObjectHelper.getValue("startAdTimeoutSeconds");
		String startAdTimeoutMillis = "1000";
		if (!Util.isNull(startAdTimeout)) {
			try {
				startAdTimeoutMillis = String.valueOf(Double.parseDouble(startAdTimeout) * 1000.0);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_START_AD_TIMEOUT = " + startAdTimeout);
				}
			}
		}

		String adPlayingTimeout = rhythmConfigObjectHelper.getValue("adPlayingTimeoutSeconds");
		String adPlayingTimeoutMillis = "2000";
		if (!Util.isNull(adPlayingTimeout)) {
			try {
				adPlayingTimeoutMillis = String.valueOf(Double.parseDouble(adPlayingTimeout) * 1000.0);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_AD_PLAYING_TIMEOUT = " + adPlayingTimeout);
				}
			}
		}

		String adResumeTimeout = rhythmConfigObjectHelper.getValue("adResumeTimeoutSeconds");
		String adResumeTimeoutMillis = "600000";
		if (!Util.isNull(adResumeTimeout)) {
			try {
				adResumeTimeoutMillis = String.valueOf(Double.parseDouble(adResumeTimeout) * 1000.0);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_AD_RESUME_TIMEOUT = " + adResumeTimeout);
				}
			}
		}

		String heartbeatTimeout = rhythmConfigObjectHelper.getValue("heartbeatTimeoutSeconds");
		String heartbeatTimeoutMillis = "3000";
		if (!Util.isNull(heartbeatTimeout)) {
			try {
				heartbeatTimeoutMillis = String.valueOf(Double.parseDouble(heartbeatTimeout) * 1000.0);
			} catch (NumberFormatException e) {
				if (rhythmConfigObjectHelper.rhythmAdParameters != null && rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd != null) {
					rhythmConfigObjectHelper.rhythmAdParameters.mBrameNoAd.reportException(e, "TAG_HEARTBEAT_TIMEOUT = " + heartbeatTimeout);
				}
			}
		}

		// Although the keys keep their "Seconds" names, the values stored under them are
		// milliseconds.
		rhythmConfigObjectHelper.uiHashMap.put("vpaidTimeoutSeconds", vpaidTimeoutMillis);
		rhythmConfigObjectHelper.uiHashMap.put("adLoadedTimeoutSeconds", adLoadedTimeoutMillis);
		rhythmConfigObjectHelper.uiHashMap.put("startAdTimeoutSeconds", startAdTimeoutMillis);
		rhythmConfigObjectHelper.uiHashMap.put("adPlayingTimeoutSeconds", adPlayingTimeoutMillis);
		rhythmConfigObjectHelper.uiHashMap.put("adResumeTimeoutSeconds", adResumeTimeoutMillis);
		rhythmConfigObjectHelper.uiHashMap.put("heartbeatTimeoutSeconds", heartbeatTimeoutMillis);
		rhythmConfigObjectHelper.uiHashMap.put("skipButtonDelaySeconds", skipButtonDelayMillis);
		rhythmConfigObjectHelper.uiHashMap.put("closeDisplayButtonDelaySeconds", closeDisplayButtonDelayMillis);
		rhythmConfigObjectHelper.rhythmAdParameters.uiHashMap = rhythmConfigObjectHelper.uiHashMap;
		RLog.d("UI Params : " + rhythmConfigObjectHelper.rhythmAdParameters.getUiHashMap());

		// tracking settings
		RLog.d("TRACKING ************************************** ");
		rhythmConfigObjectHelper.setTracking("masterTracking");
		rhythmConfigObjectHelper.setTracking("appTracking");
		RLog.d("TRACKING : " + rhythmConfigObjectHelper.rhythmAdParameters.getTrackingHashMap().toString());

		rhythmConfigObjectHelper.setAdMediation();
		rhythmConfigObjectHelper.setVastTrackingHeaders();

		// notify that the config has been loaded
		RhythmAdParameters loadedParameters = rhythmConfigObjectHelper.rhythmAdParameters;
		ConfigParser parser = rhythmConfigObjectHelper.rhythmConfigHelper.configParser;
		// The listener is told only when the parser has a serverConfigAPI.
		if (parser.serverConfigAPI != null) {
			parser.serverConfigAPI.rhythmServerConfigInterface.configLoaded(loadedParameters);
		}
		HashMap<String, Object> configKeyValuePairs = this.rhythmAdParameters.configKeyValuePairs;

	}

    /**
     * Full-string regex match; any exception, such as a null value, gives false.
     */
    private static boolean doesMatch (String regExp,String val)
    {
    	boolean result = false;
		try {
			result  = Pattern.matches(regExp, val);
		} catch (Exception e) {
			RLog.d( "doesMatch ex: " + e);
		}
		return result;
    }

	/**
	 * True only when json is a JSON object whose every key matches regularExpForKey and every
	 * value matches regexpForValue; it stops at the first mismatch. "{}" passes, while unparsable
	 * text is reported and gives false. Numeric values are read as text, so 10 fails a px pattern.
	 */
	private boolean isValidJson (String json,String regexpForValue,String regularExpForKey)
	{
	    boolean result = !Util.isNull(json);

	    if (result)
		{
		    try {
				JSONObject jsonObject =new JSONObject(json);
				
				Iterator<String> iterator = jsonObject.keys();
				
				if(iterator != null){
					while(iterator.hasNext()){
						String key = iterator.next();
				        String value = jsonObject.getString(key);

						result = result && doesMatch(regularExpForKey,key) ;
						if (!result) 
							{
												break;
							}

						result = result && doesMatch(regexpForValue,value) ;
						if (!result) 
							{
												break;
							}
					}
				 
				 }
			} catch (JSONException e) {
				result=false;
				if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
					rhythmAdParameters.mBrameNoAd.reportException(e);
				}
			}
		}
	    	
	    return result;
	}
	
	/**
	 * Replaces the macros of every string found in json, recursing into
	 * JSONArray and JSONObject values, and stores the result for key in
	 * configKeyValuePairs.
	 *
	 * @param json  value to parse
	 * @param orig  original top level value of key
	 * @param key   configKeyValuePairs key to update
	 */
	private void replaceAllMacros (Object json,final String orig,final String key) throws JSONException
	{
		// Nothing happens when orig or key is flagged by Util.isNull; orig is used only for this
		// check.
		if( ! (Util.isNull(orig) || Util.isNull(key)) )
		{
			 if (json instanceof JSONArray)
			 {
				if(json != null){
					String str=json.toString();

					if(!Util.isNull(str)){
						// Iterates a reparsed copy; the leaf strings are written back through
						// replaceTopLevelValue, not through this copy.
						JSONArray prop=new JSONArray(str);

						for (int i = 0 ;i < prop.length() ; i++) 
						{
							Object object = prop.get(i);

							if(object != null){
								replaceAllMacros(object, orig, key);
							}
						}
					}
				}

				
			 }
			 else if (json instanceof JSONObject)
			 {
				parseJsonObject(json, orig, key);
			 }
			 else if (json instanceof String) 
			 {
			     final String tmp = json.toString();

			     // url encode the replaced values of http and https urls
		         boolean encodeRequired = (tmp.startsWith("http:")) || (tmp.startsWith("https:"));

			     replaceTopLevelValue(key,getTopLevelValue(key).replace(tmp, getMacroReplaced(tmp,encodeRequired)));
			     
			 }
		}
	}
	
	/**
	 * Recurses into each member value of the object, using a reparsed copy.
	 */
	private void parseJsonObject(final Object json, final String orig, final String key) throws JSONException {

		if(json != null){
			String str=json.toString();

			if(!Util.isNull(str)){
				JSONObject prop=new JSONObject(str);

				Iterator<String> keys = prop.keys();

				if(keys != null){
					while(keys.hasNext()){

						String eventString = keys.next();
						Object object=prop.get(eventString);

						replaceAllMacros(object, orig, key);
					}
				}
			}


		}

	}


	/**
	 * Writes only when the key already holds a value, and keeps its type: JSON text is reparsed
	 * into a JSONArray or JSONObject (empty text is ignored), a String is stored as is, and any
	 * other type is left alone.
	 */
	private void replaceTopLevelValue(final String key, final String str)throws JSONException
	{
		synchronized (RhythmAdParameters.configLock) {

		if (configKeyValuePairs != null) {
			Object json = configKeyValuePairs.get(key);

			if (json != null) {
				if (json instanceof JSONArray) {
					if (!Util.isNull(str)) {
						configKeyValuePairs.put(key, new JSONArray(str));
					}
				} else if (json instanceof JSONObject) {
					if (!Util.isNull(str)) {
						configKeyValuePairs.put(key, new JSONObject(str));
					}
				} else if (json instanceof String) {
					configKeyValuePairs.put(key, str);
				}
			}

		}

	}
	}

	private String getTopLevelValue(final String key)
	{
		synchronized (RhythmAdParameters.configLock) {
			if(configKeyValuePairs != null && configKeyValuePairs.containsKey(key)){
				
				Object valueObject=configKeyValuePairs.get(key);

				if (valueObject != null) {
					String originalvalue = valueObject.toString();

					if (originalvalue != null) {
					return originalvalue.replace("\\/\\/", "//").replace("\\/","/");
					}
				}else {
					RLog.d("configKeyValuePairs had key "+key+" with a value of null");
				}

			}
			return null;
		}
	}

	/**
	 * Rebuilds adMediation as placement → array of mediation objects whose name, url and headers
	 * have their macros replaced. Each mediation first loads its own device-type and value
	 * mappings into valueMappedUserAndSdKHashMap.
	 */
	private void doValueMappingForAdMediation(final String key) throws JSONException {

		JSONObject adMediationJsonObject=new JSONObject();

		JSONArray adMediationsJsonArray=null;
		String originalValue=getTopLevelValue(key);

		if(!Util.isNull(originalValue)){
			JSONObject jsonObject=new JSONObject(originalValue);
	
			Iterator<String> placementKeys=jsonObject.keys();
	
			while(placementKeys.hasNext()){
	
				String placementKey=placementKeys.next();
	
				JSONArray mediations=null;
	
				// Placements whose value is not an array are left out of the rebuilt object.
				if (Util.jsonHasArray(jsonObject, placementKey)) {
					mediations = jsonObject.getJSONArray(placementKey);
				}
	
				if(mediations != null){
	
					adMediationsJsonArray=new JSONArray();
					
					for(int i=0; i < mediations.length(); i++){

						// a new json object per mediation holding its
						// macro replaced values
						JSONObject adMediationObj=new JSONObject();

						JSONObject mediation=null;

						try {
							mediation=mediations.getJSONObject(i);
						}
						catch ( JSONException jex ) {
							RLog.d("JSONException in mediations.getJSONObject: " + jex);
							if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
								// A non-object array entry is reported and skipped.
								rhythmAdParameters.mBrameNoAd.reportException(jex);
							}
						}

						if(mediation != null){

							// check mapping for device types
							useValueMappedHashMap=false;
							// reset hashmap
							valueMappedUserAndSdKHashMap.clear();

							// The mapping state was reset above so that each mediation sees only
							// its own mappings.
							if (mediation.has("deviceType")) {

								// this the object which will be mapped on to the placementKey value
								JSONObject deviceTypeObject= mediation.getJSONObject("deviceType");

								if(sdkHashMap !=null && valueMappedUserAndSdKHashMap != null && deviceTypeObject !=null){

									adMediationObj.put("deviceType",deviceTypeObject);

									// always parse device type and orientation
									String type=sdkHashMap.get("deviceType");

									// Selects deviceType[SDK deviceType][SDK orientation].
									// Example: with phone/portrait and
									// {"phone":{"portrait":{"adWidth":"320"}}}, [adWidth] in this
									// mediation becomes 320.
									if (deviceTypeObject.has(type)) {

										JSONObject typeObj=deviceTypeObject.getJSONObject(type);

										if(typeObj != null){

											String orientation = sdkHashMap.get("orientation");

											if (typeObj.has(orientation)) {
												JSONObject orientationObj =typeObj.getJSONObject(orientation);

												Iterator<String> keys =  orientationObj.keys();

												if (keys != null) {
													// A malformed deviceType or orientation entry throws
													// JSONException out of the method, unlike failures
													// in name, url or headers.
													useValueMappedHashMap=true;
													while (keys.hasNext()) {

														String aKey = keys.next();
														String aValue= orientationObj.getString(aKey);

														valueMappedUserAndSdKHashMap.put(aKey, aValue);

													}
												}
											}
										}
									}

								}

							}

							if (mediation.has("valueMapping")) {

								RLog.i(" ===========This key " + key + " needs valueMapping==========" + placementKey);

								useValueMappedHashMap = true;

								if (mediation.has("valueMapping")) {

									JSONObject valueMapping=mediation.getJSONObject("valueMapping");

									adMediationObj.put("valueMapping", valueMapping);

									// Entries already loaded from deviceType take precedence over
									// valueMapping results.
									mapHashMapValues(valueMapping);

								}

							}

							try {

								// retrieve values of name , url and headers
								if (mediation.has("name")) {

									String name=mediation.getString("name");

									// The name is resolved without URL encoding.
									String nameVal=getMacroReplaced(name,false);

									adMediationObj.put("name", nameVal);

								}

								if (mediation.has("url")) {

									String mediationVastUrl = mediation.getString("url");

									// Only the url is URL-encoded.
									String urlVal = getMacroReplaced(mediationVastUrl,true);

									adMediationObj.put("url", urlVal);

								}

								if (mediation.has("headers")) {

									String str = mediation.getString("headers");

									if(!Util.isNull(str)){

										JSONObject prop = new JSONObject(str);

										Iterator<String> keys = prop.keys();

										if(keys != null){

											while(keys.hasNext()){

												String eventString = keys.next();
												String value=prop.getString(eventString);

												// Header values are resolved without encoding and
												// written back into the parsed copy.
												value=getMacroReplaced(value,false);

												prop.put(eventString,value);

											}

											adMediationObj.put("headers", prop);

										}
									}
								}
							}
							catch (JSONException ex) {
								// After a failure, the mediation object is still appended with
								// whatever fields were set before it.
								RLog.d("JSONException in doValueMappingForAdMediation(): " + ex);
								if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
									rhythmAdParameters.mBrameNoAd.reportException(ex);
								}
							}
							catch ( Exception ex ) {
								if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
									rhythmAdParameters.mBrameNoAd.reportException(ex);
								}
							}

							// Only deviceType, valueMapping, name, url and headers are carried
							// into the rebuilt entry; other fields of the mediation are not
							// copied.
							adMediationsJsonArray.put(adMediationObj);
						}

					}
	
					adMediationJsonObject.put(placementKey, adMediationsJsonArray);
	
				}
	
			}

			// Reset so that later getMacroReplaced calls do not use the last mediation's mappings.
			useValueMappedHashMap=false;
			valueMappedUserAndSdKHashMap.clear();

			// The rebuilt object text replaces the adMediation entry, parsed back into a
			// JSONObject.
			replaceTopLevelValue("adMediation", adMediationJsonObject.toString());
			RLog.d("======== mediation object==================== " + getTopLevelValue("adMediation"));
		}

	}

}
