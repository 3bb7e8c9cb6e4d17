/*
 * Collects device, network and display details as plain strings for an ad SDK, and provides small
 * static helpers for string checks, URL encoding, JSON parsing, preference storage, orientation
 * handling and WebView teardown. The only shared state is the public screenWidth, screenHeight and
 * userAgent fields. No method here assigns them, so other code must set them before the getters
 * return anything but "0". Many helpers catch their own exceptions, log through RLog and return a
 * default such as "", null, 0, false or -1, so callers should test for those defaults. The three
 * preference helpers all use the private "SdkLitePref" file, so a value stored by
 * writeToSharedPref is what the two readers return.
 */
package com.brameno.ad.sdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import com.brameno.ad.sdk.RhythmVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    /**
     * Stays null until other code assigns it; the public fields are read and written without
     * synchronization.
     */
    public static String screenWidth;
    public static String screenHeight;

    public static String userAgent;

    /**
     * Falls back to "0" when the field was never assigned, so the result is never null.
     */
    public static String getScreenHeight() {
        return screenHeight != null ? screenHeight : "0";
    }

    public static String getScreenWidth() {
        return screenWidth != null ? screenWidth : "0";
    }

    /**
     * Classifies the connection as "wifi", "4G" or "3G". A connected WiFi network wins and ends
     * the scan. A connected WIMAX network sets "4G" but the scan continues, so with [WIMAX
     * connected, WIFI connected] the result moves from "4G" to "wifi".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = null;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception ex) {
            RLog.e("NetworkConnectivity 1: %s", ex.getMessage());
        }
        // "3G" is the default whenever nothing better is found, including when the
        // ConnectivityManager could not be obtained.
        String connectivityType = "3G";

        if (connectivityManager == null) {
            return connectivityType;
        }

        try {
            // API 21 and above enumerates Network handles; older releases iterate
            // getAllNetworkInfo instead, using the same wifi/4G rules.
            if (Build.VERSION.SDK_INT >= 21) {
                connectivityType = "3G";
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                        connectivityType = "wifi";
                        break;
                    } else if(networkInfo.getType() == ConnectivityManager.TYPE_WIMAX && networkInfo.isConnected()) {
                        connectivityType = "4G";
                    }
                }

                RLog.d("NetworkType 1: %s", connectivityType);

                return connectivityType;
            } else {
                connectivityType = "3G";
                for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                        connectivityType = "wifi";
                        break;
                    } else if(networkInfo.getType() == ConnectivityManager.TYPE_WIMAX && networkInfo.isConnected()) {
                        connectivityType = "4G";
                    }
                }

                RLog.d("NetworkType 3: %s", connectivityType);

                return connectivityType;
            }
        } catch (Exception ex) {
            // If enumeration throws, falls back to the type of the active network. If that also
            // fails, the value the loop had reached is returned: "3G" unless a WIMAX network was
            // seen first.
            RLog.e("NetworkConnectivity 2: %s", ex.getMessage());
            try {
                // getActiveNetworkInfo returns null when no network is active; the resulting
                // exception lands in the inner catch.
                int networkType = connectivityManager.getActiveNetworkInfo().getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    connectivityType = "wifi";
                } else if (networkType == ConnectivityManager.TYPE_WIMAX) {
                    connectivityType = "4G";
                } else {
                    connectivityType = "3G";
                }
            } catch (Exception ex1) {
                RLog.e("NetworkConnectivity 3: %s", ex1.getMessage());
            }

            RLog.d("NetworkType 2: %s", connectivityType);
            return connectivityType;
        }
    }

    /**
     * Method to get the udid
     */
    public static String getUdid(Context context) {
        String udid = null;

        try {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            RLog.d(ex, "error getting udid");
        }

        // A null or blank ANDROID_ID, including one left null by a failed lookup, is reported as
        // "emulator".
        if (udid != null && udid.trim().length() != 0) {
            //For this particular android id, append an MD5 of the MAC Address
            if (udid.equalsIgnoreCase("9774d56d682e549c")) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    try {
                        // The MAC address is hashed through createMD5Digest. A null or blank
                        // address yields a null digest and leaves the id unchanged; otherwise the
                        // id becomes "<id>_<digest>".
                        String macAddress = wm.getConnectionInfo().getMacAddress();
                        String md5MacAddress = createMD5Digest(macAddress);
                        if (md5MacAddress != null && md5MacAddress.trim().length() != 0) {
                            udid = String.format("%s_%s", udid, md5MacAddress);
                        }
                    } catch (Exception ex) {
                        RLog.d("getUdid ex: " + ex);
                    }
                }
            }
        } else {
            udid = "emulator";
        }
        // udid is non-null here, so the result is the ANDROID_ID, the id with a digest suffix, or
        // "emulator".
        return String.format("%s", udid);
    }

    /**
     * Returns the MD5 of the text's default-charset bytes as lowercase hex (32 characters for the
     * 16 digest bytes), or null for null or blank input or on any failure.
     */
    private static String createMD5Digest(final String plainText) {
        if (plainText == null || plainText.trim().length() <= 0) {
            return null;
        }

        try {
            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(plainText.getBytes());
            byte[] md = mdEnc.digest();
            StringBuilder builder = new StringBuilder();
            for (byte messageDigest : md) {
                // A Byte argument to %02x is formatted as unsigned two-digit hex, so byte -1
                // becomes "ff" and byte 10 becomes "0a".
                builder.append(String.format("%02x", messageDigest));
            }
            return builder.toString();
        } catch (Throwable th) {
            RLog.w(th, "Error while using MD5 algorithm");
        }

        return null;
    }

    /**
     * Returns true if the string is null, blank or "null".
     * <p>
     *
     * @param str
     *            String to check
     * @return true if the string is null, blank or "null", false otherwise.
     */
    public static boolean isNull(String str) {
        try {
            // The "null" test is exact and untrimmed, so "NULL" and " null " both return false.
            if ((str == null) || (str.trim().length() == 0)
                    || (str.equals("null"))) {
                return true;
            }
        } catch (Exception ex) {
            RLog.d("Failed to determine if string is null");
            return true;
        }

        return false;
    }

    /**
     * URL-encodes a String as UTF-8, with spaces encoded as %20.
     * <P>
     *
     * @param s
     *            the String to escape
     * @return the escaped string
     */
    public static String urlEncode(String s) {

        // Null, blank or "null" input gives "" rather than null.
        String encodedURL = "";
        if (isNull(s)) return (encodedURL);

        try {
            // Encoding "a b+c" gives "a+b%2Bc"; the literal plus is already %2B, so the replace
            // below only rewrites the former spaces and yields "a%20b%2Bc".
            encodedURL = URLEncoder.encode(s, "UTF-8");

            // encode spaces as %20 instead of '+'
            encodedURL = encodedURL.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            RLog.e(e, "Failed to encode %s", s);

        }
        // If encoding fails, the initial "" is returned.
        return (encodedURL);
    }

    /**
     * This method is to convert response in string type to JSON object.
     *
     * @param data
     *            String
     *
     * @return json JSONObject
     */
    public static JSONObject getJsonObjectFromString(String data) {
        // Stays null for null, blank or "null" input and for text that is not a JSON object, e.g.
        // the array "[1]".
        JSONObject json = null;
        try {
            if (!isNull(data)) {
                json = new JSONObject(data);
            }
        } catch (JSONException ex) {
            RLog.d("getJsonObjectFromString JSONException: " + ex);
        }
        return json;
    }

    /**
     * write key value pair to shared pref
     *
     * @param context
     *            Context
     * @param key
     *            String
     * @param value
     *            String
     *
     */
    public static void writeToSharedPref(Context context, String key, String value) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedpreferences.edit();
        prefsEditor.putString(key, value);
        // commit writes synchronously, so the value is stored before this method returns.
        prefsEditor.commit();
    }

    /**
     * read a shared preference from shared pref
     *
     * @param context
     *            Context
     * @param key
     *            String
     *
     */

    public static String readFromSharedPref(Context context, String key) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        // A missing key yields "" instead of null.
        String value = sharedpreferences.getString(key, "");
        return value;
    }

    /**
     * read a shared preference from shared pref as Double
     *
     * @param context
     *            Context
     * @param key
     *            String
     *
     */

    public static double readDoubleFromSharedPref(Context context, String key) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        String value = sharedpreferences.getString(key, "");
        // The result is 0 for a missing, blank, "null" or unparsable value; e.g. "1.5" gives 1.5
        // and "abc" gives 0.
        double doubleValue = 0;
        if (!isNull(value)) {
            try {
                doubleValue = Double.parseDouble(value);
            } catch (NumberFormatException ex) {
                RLog.d("NumberFormatException: " + ex);
            }
        }

        return doubleValue;

    }

    /**
     * This method is to convert Stream data to String.
     *
     * @param is
     *            InputStream
     *
     * @return String with the stream's lines concatenated
     */
    public static String convertStreamToString(InputStream is) {
        // Converting to string
        String str = "";
        try {
            // The reader decodes with the platform default charset.
            InputStreamReader inReader = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(inReader);

            try {
                String line = br.readLine();
                // readLine drops line terminators and nothing is re-added, so "a\nb" comes back as
                // "ab".
                while (line != null) {
                    sb.append(line);
                    line = br.readLine();
                }
            } catch (IOException ex) {
                // On an I/O error, the lines read before the failure are still returned.
                RLog.d("convertStreamToString IOException: " + ex);
            }
            str = sb.toString();
        } catch (NoSuchElementException e) {
            RLog.e(" ==================convertStreamToString ======= " + is);
            str = "";
        }
        return str;
    }

    /**
     * Returns a DisplayMetrics for the device viewport.
     */

    public static DisplayMetrics getDisplayMetrics(final Context context) {
        // Null when the context has no Resources.
        DisplayMetrics displayMetrics = null;
        Resources resources = context.getResources();
        if (resources != null) {
            displayMetrics = resources.getDisplayMetrics();
        }
        return displayMetrics;
    }

    public static Point getDisplaySize(final Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Checks the network connectivity of the device
     *
     * @param context Android Context
     * @return true if connected, false if not connected
     */
    public static boolean isNetworkConnected(Context context) {
        // Returns true as soon as any network reports CONNECTED. Before API 21 it checks every
        // NetworkInfo; from API 21 it looks up the info for each Network. Null arrays, entries and
        // infos are skipped.
        if (Build.VERSION.SDK_INT < 21) {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != conMgr) {
                NetworkInfo[] networkInfo = conMgr.getAllNetworkInfo();
                if (null != networkInfo) {
                    for (int i = 0; i < networkInfo.length; i++) {
                        if (null != networkInfo[i]) {
                            if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != conMgr) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Network[] networks = conMgr.getAllNetworks();
                    if (null != networks) {
                        for (int i = 0; i < networks.length; i++) {
                            if (null != networks[i]) {
                                NetworkInfo info = conMgr.getNetworkInfo(networks[i]);
                                if (null != info) {
                                    if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * return carrier name
     *
     * @param ctx
     * @return String
     */
    public static String getCarrierName(Context ctx) {
        String value = "";
        try {
            // Returns "" when no TelephonyManager is available or the lookup throws.
            TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                value = manager.getNetworkOperatorName();
            }
        } catch (Exception ex) {
            RLog.e("getCarrierName ex:", ex);
        }
        return value;
    }

    /**
     *
     * Enabling the remote debuging of webviews in Chrome via chrome://inspect
     *
     */
    public static void enableChromeDebugging() {
        // enable debugging for kitkat and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The setting is static, so it applies to every WebView in the app process; it is
            // turned on only when RhythmVersion.DEBUG is true.
            WebView.setWebContentsDebuggingEnabled(RhythmVersion.DEBUG);
        }
    }

    /**
     *
     * Get the device name
     *
     */
    public static String getDeviceName() {
        String device_name = "";
        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // Avoids repeating the maker: manufacturer "acme" with model "X1" gives "Acme X1", and
            // model "acme X1" gives "Acme X1" alone. startsWith is case-sensitive, so "Acme" with
            // model "acme X1" gives "Acme acme X1".
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        } catch (Exception ex) {
            RLog.e("getDeviceName ex:", ex);
        }
        return device_name;
    }

    /*
     * getDeviceLanguage() - Returns the current system language.
     * 
     * @return string - empty if the locale could not be read.
     */

    public static String getDeviceLanguage() {
        String value = "";
        try {
            // Locale.toString gives the language and country joined by an underscore, e.g.
            // "en_US".
            value = Locale.getDefault().toString();
        } catch (Exception ex) {
            RLog.e("getDeviceLanguage ex:", ex);
        }
        return value;
    }

    /**
     * Uppercases only the first character; null, blank or "null" input becomes "".
     */
    private static String capitalize(String s) {
        if (isNull(s)) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * return the device type
     *
     * @param c
     * @return String
     */
    public static String getDeviceType(Context c) {
        String value = "";
        try {
            int screenLayout = c.getResources().getConfiguration().screenLayout;
            // The mask isolates the screen-size bits, so large and xlarge screens count as
            // "tablet", while small, normal or undefined sizes count as "phone".
            if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                value = "tablet";
            } else {
                value = "phone";
            }
        } catch (Exception ex) {
            RLog.e("getDeviceType ex:", ex);
        }
        return value;
    }

    /**
     * return the device orientation, portrait or landscape
     *
     * @param c
     * @return String
     */
    public static String getOrientation(Context c) {
        String value = "";
        try {
            // Any value other than portrait, including undefined, is reported as "landscape".
            if (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                value = "portrait";
            } else {
                value = "landscape";
            }
        } catch (Exception ex) {
            RLog.e("getOrientation ex:", ex);
        }
        return value;
    }

    /**
     * convert the dpi to the pixels
     *
     * @param n value in dp
     * @return int
     */
    public static int convertDpToPixels(float n, Context ctx) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // densityDpi / 160 is the pixels-per-dp scale, so 480 dpi and 10 dp give 30. The int cast
        // truncates, so 240 dpi and 3 dp give 4.5, returned as 4.
        int value = (int) ((displayMetrics.densityDpi / 160f) * n);
        return value;

    }

    /**
     * read the activity info from android manifest file. needed for reading
     * activity screenOrientation attribute
     *
     *
     * @return ActivityInfo
     */

    public static ActivityInfo getActivityInfo(Activity activity){
        ActivityInfo info = null;
        try {
            // Looks up the manifest entry for the activity's runtime class; a class not declared
            // there leaves info null.
            info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, ((Object)activity).getClass()), 0);
        }catch (PackageManager.NameNotFoundException ex){
            RLog.d("================PackageManager.NameNotFoundException ");
        }
        return info;
    }

    /**
     * read activity orientation from the manifest, -1 if unavailable
     *
     *
     * @return Integer
     */

    public static int getActivityOrientation(Activity activity) {
        ActivityInfo info = getActivityInfo(activity);
        // -1 also equals SCREEN_ORIENTATION_UNSPECIFIED, which is the value for an activity that
        // declares no orientation, so the two cases cannot be told apart.
        int expectedOrientation = -1;
        if (null != info){
            expectedOrientation = info.screenOrientation;
        }
        return expectedOrientation;
    }

    /**
     * parse orientation from string
     *
     *
     * @return MraidOrientation
     */

    public static MraidOrientation parseOrientation(String orientation) {
        MraidOrientation expectedOrientation = MraidOrientation.NONE;
        // Matching is exact and case-sensitive; "Landscape", null or any other text gives NONE.
        if ("landscape".equals(orientation)) {
            expectedOrientation = MraidOrientation.LANDSCAPE;
        } else if ("portrait".equals(orientation)) {
            expectedOrientation = MraidOrientation.PORTRAIT;
        }
        return expectedOrientation;
    }
    /**
     * set the requested orientation of the activity
     */

    public static void lockActivityOrientation(Context context, int type){
        // A non-Activity context throws ClassCastException at this cast; the null check only
        // covers a null context.
        Activity act = (Activity)context;
        if (null != act){
            act.setRequestedOrientation(type);
        }

    }

    /**
     * parse Boolean from string
     *
     *
     * @return boolean
     */

    public static boolean parseBooleanValue(final String stringValue) {
        boolean bool_value = false;
        if (stringValue == null) {
            bool_value = false;
        } else if (stringValue.compareToIgnoreCase("yes") == 0
                || stringValue.compareToIgnoreCase("1") == 0) {
            bool_value = true;
        } else {
            try {
                bool_value = Boolean.parseBoolean(stringValue);
            } catch (Exception ex) {
                RLog.d("parseBoolean Exception " + ex);
            }
        }
        return bool_value;
    }

    /**
     * clean the webview content
     */
    public static void cleanWebView(WebView wb){
        // The WebView is cleared and then destroyed last, because it must not be used after
        // destroy; callers should drop their reference afterwards.
        if (null != wb) {
            wb.clearHistory();
            // NOTE: clears RAM cache, if you pass true, it will also clear the disk cache.
            wb.clearCache(true);
            // Loading blank URL clears the content.
            wb.loadUrl("about:blank");
            wb.removeAllViews();
            // freeMemory is called only below API 19.
            if (Build.VERSION.SDK_INT < 19) {
                wb.freeMemory();
            }
            wb.destroy();
        }
    }

    /**
     *
     * @param json
     * @param key
     * @return true if json contains specified key and its an array. if not returns false. This call
     * is safe and will not throw any exception.
     */
    public static boolean jsonHasArray(final JSONObject json, final String key){
        boolean isArray = false;
        if(json != null){
            try {
                // False for a null json, a missing key, or a non-array value such as the string
                // "[1]".
                if(json.has(key) && json.get(key) instanceof JSONArray){
                    isArray = true;
                }
            } catch (JSONException jex) {
                RLog.d("jsonHasArray json exception: " + jex);
            } catch (Exception ex) {
                RLog.d("jsonHasArray exception: " + ex);
            }
        }
        return isArray;
    }
}
