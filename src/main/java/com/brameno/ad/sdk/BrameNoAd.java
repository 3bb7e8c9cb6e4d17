package com.brameno.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.RhythmServerConfigInterface;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.AdRequestRunnable;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.remote.ServerConfigAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.ActivityIPCHelper;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;
import com.brameno.ad.sdk.view.RhythmEventTracking;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;
import com.brameno.ad.sdk.view.SetCustomWebViewTask;
import com.brameno.ad.sdk.view.VideoAdActivityListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ad view. initAd fetches the master configuration, whose URL is the system property
 * brameno.masterConfigUrl, and the app configuration it names, then requests the ad from the
 * configured ad servers in turn and builds the RhythmVideoAdInternal that plays it. startAd shows
 * it full screen in BrameNoAdActivity or in place. Events go to the listeners added with
 * addRhythmEventListener; the outcome is AdStopped or AdError with an errorCode. The context must
 * be an Activity. One ad runs at a time: a second one gets AD_ALREADY_EXISTS.
 */
public final class BrameNoAd extends RelativeLayout implements RhythmAdServerInterface, RhythmServerConfigInterface {

    /**
     * System property holding the URL of the master configuration JSON.
     */
    public static final String MASTER_CONFIG_URL_PROPERTY = "brameno.masterConfigUrl";

    /**
     * Size of an embedded ad in pixels; MATCH_PARENT where the config gives none.
     */
    public static class AdSize {
        public int width;
        public int height;
    }

    /**
     * The ad that holds the busy state, from initAd until it ends.
     */
    private static BrameNoAd busyAd = null;

    public Context context;
    public boolean mIsAdRequestCancelled = false;
    /**
     * Set with event AdError when the ad server had no ad and another server is configured:
     * dispatchEvent then asks that server instead of reporting the error.
     */
    public boolean isNoAd = false;
    public int mediationIndex = 0;
    public HashMap<String, String> rhythmEventInfo;
    public RhythmEvent event;
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    public RhythmVideoAdInternal rhythmVideoAdInternal;
    public VideoAdActivityListener videoAdActivityListener;

    private final HashMap<RhythmEvent, ArrayList<RhythmEventListener>> listeners = new HashMap<RhythmEvent, ArrayList<RhythmEventListener>>();
    private RhythmAdParameters rhythmAdParameters;

    public BrameNoAd(Context context) {
        super(context);
        this.context = context;
    }

    public static String getSDKVersion() {
        return RhythmVersion.VERSION;
    }

    public static String URLEncodeWithoutReport(String value) {
        return Util.urlEncode(value);
    }

    public void addRhythmEventListener(RhythmEvent rhythmEvent, RhythmEventListener listener) {
        synchronized (listeners) {
            if (!listeners.containsKey(rhythmEvent)) {
                listeners.put(rhythmEvent, new ArrayList<RhythmEventListener>());
            }
            listeners.get(rhythmEvent).add(listener);
        }
    }

    public void removeRhythmEventListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Starts loading an ad for the given parameters (placement etc.); the network work runs on
     * JobRunner. AdLoaded follows when the ad is ready to start.
     */
    public void initAd(HashMap<String, String> parameters) {
        synchronized (BrameNoAd.class) {
            if (busyAd != null && busyAd != this) {
                dispatchError(NoAdReason.AD_ALREADY_EXISTS.toString(), new String[] {"Reason", "Another ad is in progress", "Function", "initAd"});
                return;
            }
            busyAd = this;
        }
        mIsAdRequestCancelled = false;
        mediationIndex = 0;
        final String masterConfigUrl = System.getProperty(MASTER_CONFIG_URL_PROPERTY);
        if (Util.isNull(masterConfigUrl)) {
            configError(NoAdReason.AD_ERROR, new String[] {"Reason", "No master config URL in " + MASTER_CONFIG_URL_PROPERTY, "Function", "initAd"});
            return;
        }
        rhythmAdParameters = new RhythmAdParameters(this);
        rhythmAdParameters.appHashMap = parameters;
        rhythmAdParameters.masterConfigUrl = masterConfigUrl;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Util.screenWidth = String.valueOf(displayMetrics.widthPixels);
        Util.screenHeight = String.valueOf(displayMetrics.heightPixels);
        try {
            Util.userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            Util.userAgent = System.getProperty("http.agent");
        }
        JobRunner.instance.submit(new Runnable() {
            public void run() {
                try {
                    // The SDK settings (device, app, advertising id) are the sdk values of the
                    // config macros; the advertising id lookup must not run on the UI thread.
                    RhythmAdServerAPI api = new RhythmAdServerAPI(context, rhythmAdParameters);
                    api.sdkSettingsHashmap = new HashMap<String, String>();
                    api.addSDKSettings();
                    rhythmAdParameters.sdkHashMap = api.sdkSettingsHashmap;
                    new ServerConfigAPI(BrameNoAd.this, rhythmAdParameters).requestServerConfig(BrameNoAd.this, masterConfigUrl, false);
                } catch (Exception e) {
                    reportException(e, "&Function=initAd");
                    configError(NoAdReason.AD_ERROR, new String[] {"Reason", "Exception", "Exception", e.getClass().getName(), "Function", "initAd"});
                }
            }
        });
    }

    @Override
    public void configLogMessage(String url) {
        RLog.d("Config request: " + url);
    }

    @Override
    public void configError(NoAdReason reason, String[] keyValues) {
        dispatchError(reason.toString(), keyValues);
    }

    @Override
    public void configLoaded(RhythmAdParameters parameters) {
        if (!mIsAdRequestCancelled) {
            requestAd();
        }
    }

    /**
     * Requests the ad from the ad server at mediationIndex.
     */
    private void requestAd() {
        ArrayList<AdMediation> adMediations = rhythmAdParameters.getAdMediationUrls();
        if (mediationIndex >= adMediations.size()) {
            dispatchError(NoAdReason.NO_AD.toString(), new String[] {"Reason", "No ad server for this placement", "Function", "requestAd"});
            return;
        }
        AdMediation adMediation = adMediations.get(mediationIndex);
        // A new API object per request: it keeps its parser, and so the parsed urls, across
        // responses.
        RhythmAdServerAPI api = new RhythmAdServerAPI(context, rhythmAdParameters);
        api.adMediation = adMediation;
        api.rhythmAdServerInterface = this;
        JobRunner.instance.submit(new AdRequestRunnable(api, adMediation.url, this, adMediation.url));
    }

    @Override
    public void logMessage(String message) {
        RLog.d(message);
    }

    /**
     * Asks the next configured ad server, or reports the error when none is left.
     */
    @Override
    public void dataNotLoaded(NoAdReason reason, String[] keyValues) {
        if (mIsAdRequestCancelled) {
            return;
        }
        if (isNextMediationAvailable(mediationIndex)) {
            mediationIndex++;
            requestAd();
        } else {
            dispatchError(reason.toString(), keyValues);
        }
    }

    /**
     * Builds the ad view on the UI thread and loads the VPAID template into it; the template
     * reports onAdLoaded through the bridge.
     */
    @Override
    public void videoSessionLoaded(final VideoAdSession videoAdSession) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (mIsAdRequestCancelled) {
                    return;
                }
                try {
                    removeAllViews();
                    rhythmVideoAdInternal = new RhythmVideoAdInternal(context, videoAdSession, BrameNoAd.this, rhythmAdParameters);
                    addView(rhythmVideoAdInternal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    new SetCustomWebViewTask(rhythmVideoAdInternal).run();
                } catch (Exception e) {
                    reportException(e, "&Function=videoSessionLoaded");
                    dispatchError(NoAdReason.AD_ERROR.toString(), new String[] {"Reason", "Exception", "Exception", e.getClass().getName(), "Function", "videoSessionLoaded"});
                }
            }
        });
    }

    /**
     * Shows the loaded ad: full screen in BrameNoAdActivity, which then injects the start, or in
     * place.
     */
    public void startAd() {
        if (rhythmVideoAdInternal == null) {
            return;
        }
        if (rhythmAdParameters.isFullscreen()) {
            Intent intent = new Intent(context, BrameNoAdActivity.class);
            intent.putExtra("activityType", 1);
            intent.putExtra("ipckey", ActivityIPCHelper.putParams(this));
            if (!Util.isNull(rhythmAdParameters.animationDisplay)) {
                intent.putExtra("animationDisplay", rhythmAdParameters.animationDisplay);
            }
            context.startActivity(intent);
        } else {
            injectStartAd();
        }
    }

    public void injectStartAd() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.startAdInjected = true;
            rhythmVideoAdInternal.injectJavaScriptWrapper("net.rnmd.vpaid.startAd();");
        }
    }

    /**
     * Cancels the request, or stops the ad; a started ad then ends with AdStopped.
     */
    public void stopAd() {
        mIsAdRequestCancelled = true;
        if (rhythmVideoAdInternal != null) {
            if (rhythmVideoAdInternal.startAdInjected) {
                rhythmVideoAdInternal.stop();
            } else {
                rhythmVideoAdInternal.destroyWebView();
                rhythmVideoAdInternal = null;
                removeAllViews();
            }
        }
        clearBusyState();
    }

    public void pauseAd() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.pauseAd();
        }
    }

    public void resumeAd() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.resume();
        }
    }

    public void setVideoactivityListener(VideoAdActivityListener listener) {
        videoAdActivityListener = listener;
    }

    public Activity getFullScreenActivity() {
        return videoAdActivityListener instanceof Activity ? (Activity) videoAdActivityListener : null;
    }

    public void setVideoActivityBackground(int color) {
        if (videoAdActivityListener instanceof BrameNoAdActivity) {
            ((BrameNoAdActivity) videoAdActivityListener).setBacgroundColor(color);
        }
    }

    public AdSize getAdSize() {
        AdSize adSize = new AdSize();
        adSize.width = getAdDimension("adWidth");
        adSize.height = getAdDimension("adHeight");
        return adSize;
    }

    /**
     * The config value in dp, converted to pixels.
     */
    private int getAdDimension(String key) {
        String value = getValueFromConfig(key);
        if (Util.isNull(value) || !TextUtils.isDigitsOnly(value)) {
            return LayoutParams.MATCH_PARENT;
        }
        return Util.convertDpToPixels(Integer.parseInt(value), context);
    }

    /**
     * Places the skip and timer buttons again once the resized ad view is laid out.
     */
    public void resizeAdView() {
        removeLayoutObserver();
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                removeLayoutObserver();
                if (rhythmVideoAdInternal != null) {
                    rhythmVideoAdInternal.resetTimerAndSkipPosition();
                }
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        requestLayout();
    }

    public void removeLayoutObserver() {
        if (globalLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        }
    }

    /**
     * Nothing to stop: no location source is given to the SDK (rhythmLocationTracker stays null,
     * and the app asks for no location permission).
     */
    public void stopLocationUpdates() {
    }

    public void clearBusyState() {
        synchronized (BrameNoAd.class) {
            if (busyAd == this) {
                busyAd = null;
            }
        }
    }

    public boolean isNextMediationAvailable(int index) {
        return rhythmAdParameters != null && index + 1 < rhythmAdParameters.getAdMediationUrls().size();
    }

    public String getValueFromConfig(String key) {
        if (rhythmAdParameters != null) {
            synchronized (RhythmAdParameters.configLock) {
                if (rhythmAdParameters.configKeyValuePairs != null && rhythmAdParameters.configKeyValuePairs.get(key) != null) {
                    return rhythmAdParameters.configKeyValuePairs.get(key).toString();
                }
            }
        }
        return "";
    }

    /**
     * The ad response must be XML; anything else comes back empty and is reported as an invalid
     * response.
     */
    public String validateServerIO(String kind, String body) {
        if ("adresponse".equals(kind) && (body == null || !body.trim().startsWith("<"))) {
            return "";
        }
        return body;
    }

    /**
     * Reports an error that ends the ad request: AdError with errorCode and the key/value pairs.
     */
    public void dispatchError(String errorCode, String[] keyValues) {
        HashMap<String, String> info = new HashMap<String, String>();
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            info.put(keyValues[i], keyValues[i + 1]);
        }
        info.put("errorCode", errorCode);
        RLog.d("AdError " + info);
        clearBusyState();
        trackVpaidEvent(RhythmEvent.AdError.name(), "sdk://customEvent?errorCode=" + errorCode);
        dispatchRhythmEvent(RhythmEvent.AdError, info);
    }

    /**
     * The ad's final event, sent once its screen is closed. A NO_AD error with another ad server
     * configured asks that server instead. A null event (the screen closed with the ad still
     * set up) reports nothing.
     */
    public void dispatchEvent(RhythmEvent rhythmEvent, HashMap<String, String> info) {
        if (rhythmEvent == null) {
            return;
        }
        if (isNoAd) {
            isNoAd = false;
            mediationIndex++;
            requestAd();
            return;
        }
        clearBusyState();
        dispatchRhythmEvent(rhythmEvent, info);
    }

    public void dispatchRhythmEvent(RhythmEvent rhythmEvent, HashMap<String, String> info) {
        ArrayList<RhythmEventListener> eventListeners;
        synchronized (listeners) {
            if (!listeners.containsKey(rhythmEvent)) {
                return;
            }
            eventListeners = new ArrayList<RhythmEventListener>(listeners.get(rhythmEvent));
        }
        for (RhythmEventListener listener : eventListeners) {
            listener.onEvent(rhythmEvent, info != null ? info : new HashMap<String, String>());
        }
    }

    /**
     * Fires the config trackers of an ad event; eventData is the bridge URL whose query becomes
     * the vpaidEventParameters macro.
     */
    public void trackVpaidEvent(String eventName, String eventData) {
        String query = Util.isNull(eventData) ? null : Uri.parse(eventData).getEncodedQuery();
        HashMap<String, String> macros = new HashMap<String, String>();
        macros.put("vpaidEventParameters", "event=" + eventName + (Util.isNull(query) ? "" : "&" + query));
        fireTracking(eventName, macros);
    }

    public void fireTracking(String eventName) {
        fireTracking(eventName, null);
    }

    /**
     * Fires the masterTracking/appTracking entries of the event on JobRunner; macros adds to the
     * config values for the url macros (eventName, mediationName, vpaidEventParameters).
     */
    public void fireTracking(final String eventName, HashMap<String, String> macros) {
        if (rhythmAdParameters == null) {
            return;
        }
        final HashMap<String, String> trackingMacros = new HashMap<String, String>();
        if (macros != null) {
            trackingMacros.putAll(macros);
        }
        trackingMacros.put("eventName", eventName);
        if (!trackingMacros.containsKey("vpaidEventParameters")) {
            trackingMacros.put("vpaidEventParameters", "event=" + eventName);
        }
        ArrayList<AdMediation> adMediations = rhythmAdParameters.getAdMediationUrls();
        if (mediationIndex < adMediations.size() && adMediations.get(mediationIndex).name != null) {
            trackingMacros.put("mediationName", adMediations.get(mediationIndex).name);
        }
        JobRunner.instance.submit(new Runnable() {
            public void run() {
                try {
                    new RhythmEventTracking(context, BrameNoAd.this, rhythmAdParameters).startTracking(eventName, trackingMacros);
                } catch (Exception e) {
                    reportException(e, "&Function=fireTracking");
                }
            }
        });
    }

    public void reportException(Throwable throwable) {
        reportException(throwable, true, "");
    }

    public void reportException(Throwable throwable, String info) {
        reportException(throwable, true, info);
    }

    /**
     * With report false the exception was expected (e.g. a bad URL from the ad) and is only
     * logged at debug level.
     */
    public void reportException(Throwable throwable, boolean report, String info) {
        if (report) {
            RLog.e(throwable, "Exception %s", info);
        } else {
            RLog.d(throwable, "Exception %s", info);
        }
    }

    public void reportException$77d15a4f(Throwable throwable) {
        reportException(throwable);
    }

    public void reportException$66482e59(Throwable throwable, String info) {
        reportException(throwable, info);
    }
}
