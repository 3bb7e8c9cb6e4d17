/*
 * Sends the SDK's HTTP traffic and collects the device and app values sent with ad requests. Ad
 * loads go through getUrlConnection, which adds mediation headers or a default User-Agent. A 200
 * body is passed to a lazily created RhythmAdResponseParser. Tracking URLs are fired
 * asynchronously on JobRunner, with macro replacement and header setup serialized by a static
 * lock. addSDKSettings fills sdkSettingsHashmap and caches the advertising ID and
 * limit-ad-tracking flag in static fields shared by every instance. Failures go to the interface's
 * dataNotLoaded or to the parameters' exception reporter.
 */
package com.brameno.ad.sdk.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.parser.RhythmAdResponseParser;
import com.brameno.ad.sdk.parser.RhythmConfigHelper;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.UUID;

public final class RhythmAdServerAPI {


    /**
     * Shared by all instances; it serializes macro replacement and header preparation for tracking
     * events, while the network connect runs after it is released.
     */
    static final Object TrackEventLock = new Object();
    /**
     * Must be assigned before addSDKSettings is called, because that method writes to it on its
     * first line without a null check.
     */
    public HashMap<String, String> sdkSettingsHashmap;
    /**
     * setRequestProperties adds headers only when this is non-null.
     */
    public AdMediation adMediation = null;
    public RhythmAdParameters rhythmAdParameters = null;
    /**
     * When false, setRequestProperties empties the shared mediation header map so only the default
     * User-Agent is sent; directLoadUrl sets it to false and this class never sets it back.
     */
    public boolean useHeaders = true;

    /**
     * Besides receiving failures, it must be non-null for setRequestProperties to add any header.
     */
    public RhythmAdServerInterface rhythmAdServerInterface;
    private final String GZIP = "gzip";
    public RhythmLocationManager rhythmLocationTracker;
    private Context context;
    private RhythmAdResponseParser rhythmAdResponseParser;
    /**
     * Static cache: empty means no advertising ID has been obtained yet; once filled it is reused
     * by every instance and never fetched again.
     */
    private static String googlePlayServicesId = "";
    private static Boolean isLimitAdTrackingEnabled = false;

    /**
     * Leaves context and parameters null, so addSDKSettings cannot be used on an instance built
     * this way.
     */
    public RhythmAdServerAPI() { }

    public RhythmAdServerAPI(Context context, RhythmAdParameters parameter) {
        this.context = context;
        rhythmAdParameters = parameter;
    }

    /**
     * Drops the notification silently when no interface is registered.
     */
    public final void dataNotLoaded(NoAdReason reason, String[] keyValues) {
        if (rhythmAdServerInterface != null) {
            rhythmAdServerInterface.dataNotLoaded(reason, keyValues);
        }
    }

    /**
     * Returns immediately; the request runs on JobRunner.instance and nothing happens when
     * Util.isNull reports the tracking URL as empty. Macros are replaced in the URL with flag true
     * and in header values with flag false. A non-empty caller header map is rewritten in place
     * with the replaced values. Putting to existing keys during the keySet loop makes no
     * structural change, so the iteration does not fail.
     */
    public final void executeTrackingUrl(String event, final String trackingUrl, final HashMap<String, String> headerHashMap,
            RhythmAdServerInterface adServerInterface, HashMap<String, String> mediationUrlVars) {
        if (!Util.isNull(trackingUrl)) {
            final HashMap<String, String> mediationHashMap = mediationUrlVars;
            JobRunner.instance.submit(new Runnable(){
                public final void run() {
                    HttpURLConnection urlConnection = null;
                    String url = "";
                    try {
                        // lock
                        synchronized (TrackEventLock) {
                            // log
                            RLog.d("Event " + event + " has the TrackEventLock lock");
                            // create the config helper
                            RhythmConfigHelper rhythmConfigHelper = new RhythmConfigHelper(rhythmAdParameters);
                            // replace the macros
                            url = rhythmConfigHelper.getMacroReplacedInTrackingUrl(trackingUrl, true, mediationHashMap);
                            // log
                            RLog.d("Executing Tracking URL " + url);

                            // Macro replacement can leave an empty URL, in which case no
                            // connection is opened and the event is dropped.
                            if (!Util.isNull(url)) {
                                URL _urlbeaconbase = new URL(url);
                                urlConnection = (HttpURLConnection) _urlbeaconbase.openConnection();
                                if (urlConnection != null) {
                                    // 10000 ms gives a 10-second connect timeout; no read timeout
                                    // is set for tracking calls.
                                    urlConnection.setConnectTimeout(10000);
                                    HashMap<String, String> localheaderHashMap = headerHashMap;
                                    if (localheaderHashMap == null || localheaderHashMap.isEmpty()) {
                                        // The default map is a fresh copy, so rewriting its value
                                        // below affects only this event.
                                        localheaderHashMap = RhythmAdServerAPI.getDefaultHeaders();
                                    }
                                    if (localheaderHashMap != null) {
                                        for (String key : localheaderHashMap.keySet()) {
                                            String value = localheaderHashMap.get(key);
                                            value = rhythmConfigHelper.getMacroReplacedInTrackingUrl(value, false, mediationHashMap);
                                            localheaderHashMap.put(key, value);
                                            urlConnection.setRequestProperty(key, value);
                                        }
                                    }
                                    if (adServerInterface != null) {
                                        if (localheaderHashMap != null) {
                                            dispatchLog(adServerInterface, url + "\n" + localheaderHashMap.toString());
                                        } else {
                                            dispatchLog(adServerInterface, url);
                                        }
                                    }
                                    RLog.d("======Event tracking headers =================== " + localheaderHashMap);
                                    // log
                                    RLog.d("Event " + event + " is releasing the TrackEventLock lock");
                                }
                            }
                        }
                        // Connecting and waiting for the status happen outside the lock, so other
                        // events can prepare their URLs meanwhile. The response code is only
                        // logged and the body is never read.
                        if (urlConnection != null) {
                            urlConnection.connect();
                            RLog.d("Tracking URL Response code" + urlConnection.getResponseCode() + " - " + url);
                        }
                    } catch (IOException e) {
                        // Network failures on tracking are only logged, not reported to the
                        // interface or the exception reporter.
                        RLog.e(e, "Error executeTrackingUrl %s", url);
                    } catch (Exception e) {
                        RLog.e(e, "AdServer error");
                        if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                            rhythmAdParameters.mBrameNoAd.reportException$66482e59(e, "&Function=executeTrackingUrl");
                        }
                    } finally {
                        if (urlConnection != null) {
                            try {
                                urlConnection.disconnect();
                            } catch (Exception ex) {
                                RLog.e(ex, "AdServer error");
                                if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                                    rhythmAdParameters.mBrameNoAd.reportException$66482e59(ex, "&Function=executeTrackingUrl");
                                }

                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * The parser is created on the first response and reused afterwards, and it receives this
     * instance. IOException propagates to the caller, which reports it as AD_SERVER_ERROR.
     */
    final void processResponse(InputStream _is, String url) throws IOException {
        // instantiate on first use
        if (rhythmAdResponseParser == null) {
            rhythmAdResponseParser = new RhythmAdResponseParser(this);
        }
        // parse
        rhythmAdResponseParser.parse$3c0dd73c(_is, url);
    }

    /**
     * Returns null when Util.isNull reports the URL as empty, or when opening or header setup
     * throws IOException. In that case dataNotLoaded has already been sent with
     * Function=getUrlConnection. Other runtime exceptions propagate to the caller.
     */
    protected final URLConnection getUrlConnection(final String url, RhythmAdServerInterface adServerInterface) {
        URLConnection urlConnection = null;
        if (!Util.isNull(url)) {
            try {
                urlConnection = new URL(url).openConnection();
                if (urlConnection != null) {
                    setRequestProperties(urlConnection, url);
                }
            } catch (IOException e) {
                RLog.e(e, "Error loading %s", url);
                RLog.e(e, "AdServer error");
                if (adServerInterface != null) {
                    adServerInterface.dataNotLoaded(
                        NoAdReason.AD_SERVER_ERROR,
                        new String[] {"Reason", "Exception", "Exception", e.getClass().getName(), "ExceptionMessage", e.getMessage(), "URL", url, "Function",
                        "getUrlConnection"});
                }
            }
        }
        return urlConnection;
    }

    @SuppressWarnings("null")
    private void setRequestProperties(URLConnection urlConnection, String url) throws IOException {
        if ((urlConnection != null) && (rhythmAdServerInterface != null)) {
            if ((adMediation != null)) {
                synchronized (AdMediation.headersLock) {
                    HashMap<String, String> localheaders = adMediation.headers;
                    if (!useHeaders && localheaders != null) {
                        localheaders.clear();
                    }
                    RLog.d("======admediation headers=================== " + localheaders);
                    if ((localheaders != null) && !localheaders.isEmpty()) {
                        dispatchLog(rhythmAdServerInterface, url + "\n" + localheaders.toString());
                        for (String key : localheaders.keySet()) {
                            String value = localheaders.get(key);
                            urlConnection.setRequestProperty(key, value);
                        }
                    } else {
                        HashMap<String, String> defaultHeadersHashmap = getDefaultHeaders();
                        // Mediation headers are empty or absent, so a fresh single-entry map with
                        // Util.userAgent is sent and logged instead.
                        dispatchLog(rhythmAdServerInterface, url + "\n" + defaultHeadersHashmap.toString());
                        for (String key : defaultHeadersHashmap.keySet()) {
                            urlConnection.setRequestProperty(key, defaultHeadersHashmap.get(key));
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the cached flag as the string "true" or "false".
     */
    private void addTrackOptOut() {
        if (sdkSettingsHashmap != null) {
            sdkSettingsHashmap.put("trackOptOut", String.valueOf(isLimitAdTrackingEnabled));
        }
    }

    /**
     * Fills sdkSettingsHashmap with app, device, network and identifier values; context and the
     * map must be non-null. getAdvertisingIdInfo blocks and throws IllegalStateException when
     * called on the main thread; that exception is caught and reported, and the Google ad ID is
     * then left out.
     */
    public final void addSDKSettings() {
        sdkSettingsHashmap.put("bundleId", context.getPackageName());
        sdkSettingsHashmap.put("userAgent", Util.userAgent);
        sdkSettingsHashmap.put("networkType", Util.getNetworkType(context));
        sdkSettingsHashmap.put("cache_control", "no-transform");

        sdkSettingsHashmap.put("encoding", GZIP);
        sdkSettingsHashmap.put("deviceLanguage", Util.getDeviceLanguage());

        sdkSettingsHashmap.put("sdkVersion", "6.4".trim());

        // The app name falls back in order: the label resource string, then the package manager
        // label, then the package name. A failing label lookup is only logged.
        String appName = "";
        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            if (appinfo != null) {
                try {
                    appName = context.getString(appinfo.labelRes);
                } catch (Exception ex) {
                    RLog.d("addSDKSettings appName ex: " + ex);
                }
                if (Util.isNull(appName)) {
                    appName = context.getPackageManager().getApplicationLabel(appinfo).toString();
                }
            }
            if (Util.isNull(appName)) {
                appName = context.getPackageName();
            }
        } catch (Exception ex) {
            RLog.d("addSDKSettings ex: " + ex);
            reportException(ex);
        }
        sdkSettingsHashmap.put("appName", appName);

        sdkSettingsHashmap.put("screenWidth", Util.getScreenWidth());
        sdkSettingsHashmap.put("screenHeight", Util.getScreenHeight());

        sdkSettingsHashmap.put("carrierName", Util.getCarrierName(context));
        sdkSettingsHashmap.put("platform", "Android");

        // Gives an integer from 0 to 9999999: a random value of 0.1234567891 becomes 1234567.891,
        // is floored to 1234567 and is sent as "1234567".
        sdkSettingsHashmap.put("cacheBuster", String.valueOf(Math.round(Math.floor(Math.random() * 10000000))));
        sdkSettingsHashmap.put("osVersion", String.valueOf(Build.VERSION.RELEASE));

        sdkSettingsHashmap.put("deviceModel", Util.getDeviceName());
        sdkSettingsHashmap.put("deviceType", Util.getDeviceType(context));

        sdkSettingsHashmap.put("orientation", Util.getOrientation(context));
        sdkSettingsHashmap.put("interceptProxy", "true");

        // A new UUID on every call gives each request its own id; an empty string is sent if
        // generation throws.
        String uuid = "";
        try {
            uuid = java.util.UUID.randomUUID().toString();
        } catch (Exception ex) {
            RLog.e("randomUUID ex:", ex);
        }
        sdkSettingsHashmap.put("sdkAdRequestId", uuid);

        try {
            // Latitude and longitude are added only when both are non-zero. Any exception here,
            // such as a missing location tracker, is only logged and location is omitted.
            if (sdkSettingsHashmap != null && rhythmLocationTracker.getLatitude() != 0 && rhythmLocationTracker.getLongitude() != 0) {               
                sdkSettingsHashmap.put("lat", String.valueOf(rhythmLocationTracker.getLatitude()));
                sdkSettingsHashmap.put("lon", String.valueOf(rhythmLocationTracker.getLongitude()));
            }
        } catch (Exception ex) {
            RLog.d("addSdkLatLong ex: " + ex);
        }

        if (sdkSettingsHashmap != null) {
            String androidUdid = Util.getUdid(context);
            sdkSettingsHashmap.put("androidId", androidUdid);
            // idType "3" marks the Android ID; it is overwritten with "2" below when an
            // advertising ID is available.
            sdkSettingsHashmap.put("idType", "3");
        }

        // The flag written here is the cached value from earlier calls (false on the first call);
        // it is rewritten at the end after a possible fetch.
        addTrackOptOut();
        sdkSettingsHashmap.put("trackOptOut", String.valueOf(isLimitAdTrackingEnabled));

        // The fetch happens only while no ID is cached. A failed fetch leaves the limit flag at
        // its prior value, and a failure reading adInfo resets both cached values.
        if (Util.isNull(googlePlayServicesId)) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IllegalStateException localIllegalStateException) {
                reportException(localIllegalStateException);
                RLog.e("AdvertisingIdclient IllegalStateException");
            } catch (GooglePlayServicesRepairableException localGooglePlayServicesRepairableException) {
                reportException(localGooglePlayServicesRepairableException);
                RLog.e("AdvertisingIdclient GooglePlayServicesRepairableException");
            } catch (IOException localIOException) {
                reportException(localIOException);
                RLog.e("AdvertisingIdclient IOException");
            } catch (GooglePlayServicesNotAvailableException localGooglePlayServicesNotAvailableException) {
                reportException(localGooglePlayServicesNotAvailableException);
                RLog.e("AdvertisingIdclient GooglePlayServicesNotAvailableException");
            } catch (Exception localGooglePlayServicesNotAvailableException) {
                reportException(localGooglePlayServicesNotAvailableException);
                RLog.e("AdvertisingIdclient Exception");
            }

            if (adInfo != null) {
                try {
                    googlePlayServicesId = adInfo.getId();
                    isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                } catch (Exception localException) {
                    reportException(localException);
                    googlePlayServicesId = "";
                    isLimitAdTrackingEnabled = false;
                }
            }
        }

        if ((sdkSettingsHashmap != null) && (!Util.isNull(googlePlayServicesId))) {
            sdkSettingsHashmap.put("googleAdId", googlePlayServicesId);
            sdkSettingsHashmap.put("idType", "2");
        }

        // Rewrites trackOptOut so the value reflects a flag just fetched above.
        addTrackOptOut();
    }

    /**
     * Returns a new mutable map on each call, so callers may rewrite its values freely.
     */
    private static HashMap<String, String> getDefaultHeaders() {
        HashMap<String, String> headerHashMap = new HashMap<String, String>();
        headerHashMap.put("User-Agent", Util.userAgent);
        return headerHashMap;
    }

    /**
     * Despite the parameter name, any log text is forwarded, and only when an interface is given.
     */
    private static void dispatchLog(RhythmAdServerInterface adServerInterface, String exception) {
        if (adServerInterface != null) {
            adServerInterface.logMessage(exception);
        }
    }

    /**
     * Loads a URL synchronously on the calling thread and parses a 200 response. Setting
     * useHeaders to false first makes setRequestProperties clear the mediation headers, so this
     * and later requests send only the default User-Agent. No read timeout is set here. Unlike
     * AdRequestRunnable, non-IO exceptions are both sent to the interface and reported.
     */
    public final void directLoadUrl(String url, RhythmAdServerInterface adServerInterface) {
        useHeaders = false;

        if (!Util.isNull(url)) {
            HttpURLConnection urlConnection = null;
            try {
                RLog.d("directLoadUrl================ " + url);
                System.currentTimeMillis();
                urlConnection = (HttpURLConnection) getUrlConnection(url, adServerInterface);

                if (urlConnection != null) {
                    urlConnection.connect();
                    System.currentTimeMillis();
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream _is = null;
                        _is = new BufferedInputStream(urlConnection.getInputStream());
                        RLog.d("Executing URL: " + url);
                        RLog.d("Response Code: " + urlConnection.getResponseCode());
                        processResponse(_is, url);
                    } else {
                        RLog.e("AdServer error: unexpected server status of %d", responseCode);
                        if (adServerInterface != null) {
                            adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR,
                                    new String[] {"Reason", "ResponseCode", "ResponseCode", String.valueOf(responseCode), "URL", url,
                                    "Function", "directLoadUrl"});
                        }
                    }
                }
            } catch (IOException e) {
                RLog.e(e, "Error loading %s", url);
                RLog.e(e, "AdServer error");
                if (adServerInterface != null) {
                    adServerInterface.dataNotLoaded(
                        NoAdReason.AD_SERVER_ERROR,
                        new String[] {"Reason", "Exception", "Exception", e.getClass().getName(), "ExceptionMessage", e.getMessage(), "URL", url, "Function",
                        "directLoadUrl"});
                }
            } catch (Exception e) {
                if (adServerInterface != null) {
                    adServerInterface.dataNotLoaded(
                        NoAdReason.AD_SERVER_ERROR,
                        new String[] {"Reason", "Exception", "Exception", e.getClass().getName(), "ExceptionMessage", e.getMessage(), "URL", url, "Function",
                        "directLoadUrl"});
                }
                // Reports the failure after the interface has already been notified of it.
                reportException(e);
            } finally {
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        reportException(ex);

                    }
                }
            }
        }
    }

    /**
     * Skipped silently when parameters or their mBrameNoAd reporter are absent.
     */
    private void reportException(Exception ex) {

        if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
            rhythmAdParameters.mBrameNoAd.reportException$77d15a4f(ex);
        }

    }
}
