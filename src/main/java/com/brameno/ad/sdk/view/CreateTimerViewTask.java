/*
 * Builds the countdown timer view for the ad from the owner's uiHashMap and attaches it through
 * addTimerBar. It records visibility first, defaulting to visible. The view is created only when a
 * countDownTimerSize key exists. Its template, together with the video session's duration, loads
 * on the UI thread only when both sizes come out positive. Failures are reported under the
 * createAndSetTimerSize tag.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

final class CreateTimerViewTask implements Runnable {
    final RhythmVideoAdInternal owner;

    CreateTimerViewTask(RhythmVideoAdInternal owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        String widthstr;
        String heightstr;
        DisplayMetrics dm;
        JSONObject JsonObj;
        try {
            // An absent map or key means the timer is shown; only an explicit config value hides
            // it.
            if (owner.uiHashMap != null && owner.uiHashMap.containsKey("countDownTimerVisible"))
                owner.isCountDownTimerSetVisible = Util.parseBooleanValue(owner.uiHashMap.get("countDownTimerVisible"));
            else
                owner.isCountDownTimerSetVisible = true;
            
            RLog.d("=============isCountDownTimerSetVisible============" + owner.isCountDownTimerSetVisible);
            dm = Util.getDisplayMetrics(owner.context);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int timerWidth = 0;
            int timerHeight = 0;
            // The view creation sits inside this check, so without countDownTimerSize no
            // RhythmTimerView is created or added, unlike the skip button.
            if (owner.uiHashMap != null && owner.uiHashMap.containsKey("countDownTimerSize"))
            {
                try {
                    String jsonTimerSizeStr = owner.uiHashMap.get("countDownTimerSize");
                    if (!Util.isNull(jsonTimerSizeStr))
                    {
                        JsonObj = new JSONObject(jsonTimerSizeStr);
                        if (JsonObj.has("width"))
                        {
                            widthstr = JsonObj.getString("width").trim();
                            timerWidth = owner.getWidgetSize(widthstr, width);
                        }
                        if (JsonObj.has("height"))
                        {
                            heightstr = JsonObj.getString("height").trim();
                            timerHeight = owner.getWidgetSize(heightstr, height);
                        }
                        RLog.d("=============TIMER WIDTH and Height ============" + timerWidth + "," + timerHeight);
                    }
                }
                catch (JSONException jsonEx) {
                    if (owner.rhythmVideoAd != null)
                        owner.rhythmVideoAd.reportException(jsonEx, "&Function=createAndSetTimerSize");
                }
                catch (Exception e) {
                    if (owner.rhythmVideoAd != null)
                        owner.rhythmVideoAd.reportException(e, "&Function=createAndSetTimerSize");
                }
                try {
                    owner.rhythmTimerView = new RhythmTimerView(owner.context, owner, timerWidth, timerHeight);
                    owner.addTimerBar();
                    // A 0 in either dimension, for example from a size object holding only
                    // "height", skips the template load.
                    if (timerWidth > 0 && timerHeight > 0 && owner.uiHashMap != null && owner.uiHashMap.containsKey("countDownTimerUrl")) {
                        RhythmTimerView timerView = owner.rhythmTimerView;
                        int videoDuration = owner.videoSession.duration;
                        String timerUrl = owner.uiHashMap.get("countDownTimerUrl");
                        timerView.performOnUiThread(new LoadTemplateRunnable(timerView, timerUrl, videoDuration));
                    }
                }
                catch (Exception ex) {
                    if (owner.rhythmVideoAd != null)
                        owner.rhythmVideoAd.reportException(ex, "&Function=createAndSetTimerSize");
                }
            }
        }
        catch (Exception ex) {
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(ex, "&Function=createAndSetTimerSize");
        }
    }
}
