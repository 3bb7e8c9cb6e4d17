/*
 * Builds the skip or close button for an ad and attaches it to the owning RhythmVideoAdInternal.
 * It first records on the owner whether skipping and the device back button are allowed. It then
 * picks config keys by ad kind and reads an optional JSON size from uiHashMap. Next it creates a
 * RhythmSkipView, adds it through addSkipBar, and loads the button template on the UI thread.
 * Failures are reported to rhythmVideoAd under the createAndSetSkipSize tag and are not rethrown.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

final class CreateSkipViewTask implements Runnable {
    final RhythmVideoAdInternal owner;

    CreateSkipViewTask(RhythmVideoAdInternal owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        String buttonSizeKey;
        String buttonUrlKey;
        DisplayMetrics displayMetrics;
        int screen_width;
        int screen_height;
        int width;
        int height;
        String widthStr;
        String heightStr;
        JSONObject JsonObj;
        try {
            owner.isSkippable = owner.isSkipButtonVisible();
            // A missing map or a missing key allows the back button, so only an explicit config
            // value can turn it off.
            if (owner.uiHashMap != null && owner.uiHashMap.containsKey("allowDeviceBackButtonPress"))
                owner.allowBackButtonPress = Util.parseBooleanValue(owner.uiHashMap.get("allowDeviceBackButtonPress"));
            else
                owner.allowBackButtonPress = true;
            
            RLog.d("=============SKIP and Back press============" + owner.isSkippable + "," + owner.allowBackButtonPress);
            // Display ads use the close-button keys and video ads use the skip-button keys; for
            // example, isDisplayAd true reads closeDisplayButtonSize and closeDisplayButtonUrl.
            if (owner.isDisplayAd)
                buttonSizeKey = "closeDisplayButtonSize";
            else
                buttonSizeKey = "skipButtonSize";
            
            if (owner.isDisplayAd)
                buttonUrlKey = "closeDisplayButtonUrl";
            else
                buttonUrlKey = "skipButtonUrl";
            
            RLog.d("=============isDisplayAd ================= " + owner.isDisplayAd);
            RLog.d("=============buttonSizeKey ================= " + buttonSizeKey);
            RLog.d("=============buttonUrlKey ================= " + buttonUrlKey);
            displayMetrics = Util.getDisplayMetrics(owner.context);
            screen_width = displayMetrics.widthPixels;
            screen_height = displayMetrics.heightPixels;
            // Zero stays the size for any dimension the config leaves out.
            width = 0;
            height = 0;
            if (owner.uiHashMap != null && owner.uiHashMap.containsKey(buttonSizeKey))
                try {
                    String jsonSkipSizeStr = owner.uiHashMap.get(buttonSizeKey);
                    if (!Util.isNull(jsonSkipSizeStr))
                    {
                        JsonObj = new JSONObject(jsonSkipSizeStr);
                        if (JsonObj.has("width"))
                        {
                            // Values are trimmed before getWidgetSize receives them along with the
                            // matching screen dimension, so {"width":" 40 "} passes "40" with
                            // screen_width.
                            widthStr = JsonObj.getString("width").trim();
                            width = owner.getWidgetSize(widthStr, screen_width);
                        }
                        if (JsonObj.has("height"))
                        {
                            heightStr = JsonObj.getString("height").trim();
                            height = owner.getWidgetSize(heightStr, screen_height);
                        }
                    }
                }
                catch (JSONException jsonEx) {
                    if (owner.rhythmVideoAd != null)
                        owner.rhythmVideoAd.reportException(jsonEx, "&Function=createAndSetSkipSize");
                }
                catch (Exception ex) {
                    if (owner.rhythmVideoAd != null)
                        owner.rhythmVideoAd.reportException(ex, "&Function=createAndSetSkipSize");
                }
            try {
                owner.rhythmSkipView = new RhythmSkipView(owner.context, owner, width, height);
                owner.addSkipBar();
                // The template loads only when both dimensions are positive; a config giving only
                // {"width":"40"} leaves height 0, and no template URL is set on the button.
                if (width > 0 && height > 0 && owner.uiHashMap != null && owner.uiHashMap.containsKey(buttonUrlKey)) {
                    String skipBtnUrl = owner.uiHashMap.get(buttonUrlKey);
                    RhythmSkipView skipView = owner.rhythmSkipView;
                    skipView.skipButtonUrl = skipBtnUrl;
                    // The URL is stored on the view before the template load is handed to the
                    // view's UI-thread runner.
                    skipView.performOnUiThread(new SkipTemplateLoader(skipView, skipBtnUrl));
                }
            }
            catch (Exception ex) {
                if (owner.rhythmVideoAd != null)
                    owner.rhythmVideoAd.reportException(ex, "&Function=createAndSetSkipSize");
            }
        }
        catch (Exception ex) {
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(ex, "&Function=createAndSetSkipSize");
        }
    }
}
