/*
 * Parses a configuration in two stages: a master config, then an app config taken from cache or
 * requested from the server. parseConfig runs once per stage, and isApplevel records that the
 * master stage has been accepted. The master stage copies every top-level key into
 * RhythmAdParameters, initialises values and the app config URL through RhythmConfigHelper, then
 * either fetches the app config or parses the cached one by calling parseConfig again. The app
 * stage applies settings through the helper, and any failure goes to configError as alternating
 * label and value strings.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.remote.ServerConfigAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigParser {

	/**
	 * False until a master config with format version "1.0" is parsed; after that every
	 * parseConfig call takes the app-config path.
	 */
	private boolean isApplevel = false;
	private RhythmAdParameters rhythmAdParameters = null;
	private RhythmConfigHelper rhythmConfigMacroHelper;
	ServerConfigAPI serverConfigAPI;

	public ConfigParser(ServerConfigAPI serverConfigAPI,RhythmAdParameters rhythmAdParameters){
		this.serverConfigAPI = serverConfigAPI;
		this.rhythmAdParameters = rhythmAdParameters;
	}

	/**
	 * Example: a first call with {"configFormatVersion":"1.0"} takes the master path; a later call
	 * whose JSON has no version, or version "1.0", applies app settings through
	 * parseConfigKeyValuePair.
	 */
	public void parseConfig(String master_config_string){

        try{

            // A new helper is built on each call, so the app stage uses a different helper
            // instance from the master stage.
            rhythmConfigMacroHelper = new RhythmConfigHelper(rhythmAdParameters, this);
            JSONObject json_config = null;
            // A null or empty string leaves json_config null and the version "", which is a
            // mismatch before the master stage and an app-settings pass after it.
            if(!Util.isNull(master_config_string))
                json_config =  new JSONObject(master_config_string);

            String configFormatVersion = "";
            if(json_config !=null && json_config.has("configFormatVersion")){
                configFormatVersion = json_config.getString("configFormatVersion");
            }
            // Compared ignoring case, so only "1.0" spelled exactly passes; "1" or "1.00" do not.
            if(!Util.isNull(configFormatVersion) && configFormatVersion.equalsIgnoreCase("1.0")){
                // Every top-level key is stored, configFormatVersion included.
                parseConfigJson(master_config_string);
                if(!isApplevel){
                    if(rhythmAdParameters!=null && rhythmAdParameters.configKeyValuePairs!=null)
                        RLog.d("Master Config Key Value Pair : " + rhythmAdParameters.configKeyValuePairs);
                    // Set before the app config is parsed or requested, so the recursive call
                    // below takes the app branch instead of repeating the master stage.
                    isApplevel = true;
                    if(rhythmConfigMacroHelper != null) {
                        rhythmConfigMacroHelper.initValues();
                        rhythmConfigMacroHelper.setAppConfigUrl();
                    }

                    // An empty cached app config string means the app config is requested from the
                    // server; otherwise the cached string is parsed directly.
                    if(rhythmAdParameters!=null && Util.isNull(RhythmAdParameters.getValidString(rhythmAdParameters.appConfigJsonString))){
                        RLog.d("App Config from server : ");
                        if(serverConfigAPI != null) {
                            serverConfigAPI.isAppLevel = true;
                            String appConfigUrl = RhythmAdParameters.getValidString(serverConfigAPI.rhythmAdParameters.appConfigUrl);
                            serverConfigAPI.requestServerConfig(serverConfigAPI.rhythmServerConfigInterface, appConfigUrl, false);
                        }
                    }else{
                        RLog.d("App Config from cache : ");
                        if(rhythmAdParameters!=null)
                            parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.appConfigJsonString));
                    }
                }else{
                    parseConfigKeyValuePair();
                }
            }else {
                if (isApplevel) {
                    parseConfigKeyValuePair();
                } else {
                    RLog.d("Master Config Format Version Mismatch : " + configFormatVersion);
                    // Error arrays alternate label and value, here giving a reason and the
                    // function name.
                    String errorMessage[] = {"Reason", "Master Config Format Version Mismatch"+configFormatVersion,"Function","setKeyValue"};
                    configNotLoaded(errorMessage);
                }
            }

        }catch(Exception e){
            if(rhythmAdParameters!=null && rhythmAdParameters.mBrameNoAd != null) {
                rhythmAdParameters.mBrameNoAd.reportException(e);
            }
            String errorMessage[] = {"Reason", "Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"Function","parseConfig"};
            configNotLoaded(errorMessage);
        }

	}

    //parsing the key value pairs
    private void parseConfigJson(String master_config_string) throws JSONException {

        if(!Util.isNull(master_config_string)) {
            JSONObject tempObject = new JSONObject(master_config_string);
            Iterator itr = tempObject.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                if(tempObject.has(key)) {
                    Object value = tempObject.get(key);
                    if(rhythmAdParameters!=null)
                        rhythmAdParameters.setConfigKeyValuePairs(key,value);
                }
            }
        }

    }

    //logging the app config pairs and applying the config settings
    private void parseConfigKeyValuePair(){

        try{
            if(rhythmAdParameters!=null && rhythmAdParameters.configKeyValuePairs != null)
                RLog.d("App Config Key Value Pair : " + rhythmAdParameters.configKeyValuePairs);
            if(rhythmConfigMacroHelper !=null)
                rhythmConfigMacroHelper.parseConfigSettings();

        }catch(JSONException e){
            RLog.d("JSONException  in parseConfigKeyValuePair() : ");
            if(rhythmAdParameters!=null && rhythmAdParameters.mBrameNoAd != null) {
                rhythmAdParameters.mBrameNoAd.reportException(e);
            }
            String errorMessage[] = {"Reason", "Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"Function","parseConfigKeyValuePair"};
            configNotLoaded(errorMessage);

        }catch(Exception e){
            RLog.d("Exception  in parseConfigKeyValuePair() : ");
            if(rhythmAdParameters!=null && rhythmAdParameters.mBrameNoAd != null) {
                rhythmAdParameters.mBrameNoAd.reportException(e);
            }
            String errorMessage[] = {"Reason", "Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"Function","parseConfigKeyValuePair"};
            configNotLoaded(errorMessage);
        }
    }

	/**
	 * The reason passed is NETWORK_ERROR for every failure, including parse errors; with no
	 * serverConfigAPI the failure is not signalled.
	 */
	private void configNotLoaded(String[] errorMessage){
		if(serverConfigAPI != null)
			serverConfigAPI.rhythmServerConfigInterface.configError(NoAdReason.NETWORK_ERROR, errorMessage);
	}
}
