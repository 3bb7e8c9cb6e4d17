package com.cyreno.sfl.common;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the SFL library and the app.
 */
public class Shared
{
    private static final String TAG = "Shared";

    public static final long MILLIS_IN_A_SECOND = 1000L;
    public static final long MILLIS_IN_A_MINUTE = 60L * MILLIS_IN_A_SECOND;
    public static final long MILLIS_IN_A_HOUR = 60L * MILLIS_IN_A_MINUTE;
    public static final long MILLIS_IN_A_DAY = 24L * MILLIS_IN_A_HOUR;

    // Where the GDPR applies through EU membership (ISO 3166 alpha-2).
    private static final List<String> EU_COUNTRY_CODES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE");

    public enum CropToFitHorizontal { LEFT, CENTER, RIGHT }

    public enum CropToFitVertical { TOP, CENTER, BOTTOM }

    /**
     * Animator.AnimatorListener with empty methods, so a caller overrides only what it needs.
     */
    public static class AnimatorListenerAdaptor implements Animator.AnimatorListener
    {
        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation) { }

        @Override
        public void onAnimationCancel(Animator animation) { }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    }

    /**
     * Runs the runnable on the main thread after the delay. Each call gets a Handler of its own, so
     * removeCallbacksAndMessages(null) on the returned Handler cancels only this post.
     */
    public static Handler postDelayed(Runnable runnable, long delayMillis)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delayMillis);
        return handler;
    }

    public static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A Number or a numeric String as an int; anything else gives the default.
     */
    public static int getIntFromObject(Object obj, int defaultValue)
    {
        Integer value = getIntFromObject(obj);
        return value != null ? value : defaultValue;
    }

    /**
     * A Number or a numeric String as an Integer, else null.
     */
    public static Integer getIntFromObject(Object obj)
    {
        if (obj instanceof Number)
        {
            return ((Number) obj).intValue();
        }
        if (obj instanceof String)
        {
            try
            {
                return Integer.parseInt(((String) obj).trim());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        return null;
    }

    public static boolean getBoolFromObject(Object obj, boolean defaultValue)
    {
        if (obj instanceof Boolean)
        {
            return (Boolean) obj;
        }
        if (obj instanceof String)
        {
            String s = ((String) obj).trim();
            if (s.equalsIgnoreCase("true"))
            {
                return true;
            }
            if (s.equalsIgnoreCase("false"))
            {
                return false;
            }
        }
        return defaultValue;
    }

    public static float getFloatFromObject(Object obj, float defaultValue)
    {
        if (obj instanceof Number)
        {
            return ((Number) obj).floatValue();
        }
        if (obj instanceof String)
        {
            try
            {
                return Float.parseFloat(((String) obj).trim());
            }
            catch (NumberFormatException e)
            {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int stringToInt(String s, int defaultValue)
    {
        return getIntFromObject(s, defaultValue);
    }

    /**
     * Reads the whole stream as UTF-8 text. Returns null when the text is longer than maxChars
     * (the rest is not read) or the stream cannot be read. The caller closes the stream.
     */
    public static String inputStreamToString(InputStream is, int maxChars)
    {
        try
        {
            Reader reader = new InputStreamReader(is, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1)
            {
                if (n > maxChars - sb.length())
                {
                    return null;
                }
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "inputStreamToString", e);
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes (32 characters), or null when s is null.
     */
    public static String MD5(String s)
    {
        if (s == null)
        {
            return null;
        }
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "MD5", e);
            return null;
        }
    }

    /**
     * The object's keys and values, with JSON null as null.
     */
    public static Map<String, Object> getMapFromJSONObject(JSONObject json)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Local time hour:minute on the day after fromMillis.
     */
    public static long getMillisAtTimeNextDay(int hour, int minute, long fromMillis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fromMillis);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getMillisAtTimeTomorrow(int hour, int minute)
    {
        return getMillisAtTimeNextDay(hour, minute, System.currentTimeMillis());
    }

    /**
     * Zero or negative days gives the current time. With startAtMidnight, 3 days gives midnight
     * tomorrow plus 2 days; without it, now plus 3 days.
     */
    public static Long getFutureDayTime(int daysInFuture, boolean startAtMidnight)
    {
        long time = System.currentTimeMillis();
        if (daysInFuture > 0)
        {
            if (startAtMidnight)
            {
                time = getMillisAtTimeTomorrow(0, 0) + (daysInFuture - 1) * MILLIS_IN_A_DAY;
            }
            else
            {
                time += daysInFuture * MILLIS_IN_A_DAY;
            }
        }
        return time;
    }

    /**
     * Sends the parameters as a form POST on a worker thread; the answer is only logged.
     */
    public static void httpPostRequest(final String url, final Map<String, String> params)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection connection = null;
                try
                {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet())
                    {
                        if (body.length() > 0)
                        {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                    }
                    byte[] bytes = body.toString().getBytes("UTF-8");
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream os = connection.getOutputStream();
                    os.write(bytes);
                    os.close();
                    Log.i(TAG, "httpPostRequest " + url + ": " + connection.getResponseCode());
                }
                catch (Exception e)
                {
                    Log.e(TAG, "httpPostRequest " + url, e);
                }
                finally
                {
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    public static String intToRomanNumerals(int number)
    {
        final int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        final String[] numerals = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            while (number >= values[i])
            {
                number -= values[i];
                sb.append(numerals[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Ratios are cumulative and ascending, ending at 1 ({0.333, 0.667, 1} gives 0, 1 or 2 with
     * equal odds). Returns the first index whose ratio is above a random number in [0, 1).
     */
    public static int getRandomIndexFromRatios(float[] cumulativeRatios)
    {
        double random = Math.random();
        for (int i = 0; i < cumulativeRatios.length; i++)
        {
            if (random < cumulativeRatios[i])
            {
                return i;
            }
        }
        return cumulativeRatios.length - 1;
    }

    /**
     * Shows the dialog unless it is null or its activity is finishing or gone.
     */
    public static void showDialog(Dialog dialog)
    {
        if (dialog == null)
        {
            return;
        }
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity))
        {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            if (activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))
            {
                return;
            }
        }
        try
        {
            dialog.show();
        }
        catch (Exception e)
        {
            // The window token can go between the check and show().
            Log.e(TAG, "showDialog", e);
        }
    }

    public static void offsetAbsLayoutRect(View view, int dx, int dy)
    {
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        params.x += dx;
        params.y += dy;
        view.setLayoutParams(params);
    }

    /**
     * a + (b - a) * t, rounded: lerp(20, 200, 0.25f) is 65.
     */
    public static long lerp(long a, long b, float t)
    {
        return a + Math.round((b - a) * (double) t);
    }

    /**
     * Gives every view the same text size: the largest size up to maxSize at which each view's
     * widest line fits in maxWidth, but not below minSize.
     */
    public static void shrinkTextToFit(float minSize, float maxSize, float maxWidth, TextView[] views)
    {
        float size = maxSize;
        TextPaint paint = new TextPaint();
        for (TextView view : views)
        {
            paint.set(view.getPaint());
            paint.setTextSize(maxSize);
            for (String line : view.getText().toString().split("\n"))
            {
                float width = paint.measureText(line);
                if (width > maxWidth)
                {
                    size = Math.min(size, maxSize * maxWidth / width);
                }
            }
        }
        size = Math.max(minSize, size);
        for (TextView view : views)
        {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * The colour with its alpha replaced (0-255).
     */
    public static int getColorWithAlpha(int color, int alpha)
    {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * The most recently started activity of the app that is not finishing, or null.
     */
    public static Activity getAnyAliveActivity()
    {
        List<Activity> activities = SFLApp.getListener().getAllAliveActivities();
        if (activities != null)
        {
            for (int i = activities.size() - 1; i >= 0; i--)
            {
                Activity activity = activities.get(i);
                if (activity != null && !activity.isFinishing())
                {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * Drawable resource prefix + size, where size is the smallest of sizes that is at least
     * targetSize (so the image is only ever scaled down), or the largest when none is.
     */
    public static int getDrawableIDBestForSize(Context context, String prefix, int[] sizes, int targetSize)
    {
        int best = -1;
        int largest = -1;
        for (int size : sizes)
        {
            if (size >= targetSize && (best < 0 || size < best))
            {
                best = size;
            }
            largest = Math.max(largest, size);
        }
        if (best < 0)
        {
            best = largest;
        }
        return context.getResources().getIdentifier(prefix + best, "drawable", context.getPackageName());
    }

    public static boolean isAmazonKindle()
    {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.MODEL.startsWith("KF") || Build.MODEL.startsWith("Kindle"));
    }

    /**
     * Fits a showing full-screen popup to the app's current size (after a rotation).
     */
    public static void updatePopupWindow(PopupWindow popupWindow)
    {
        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.update(0, 0, SFLApp.getListener().getWidth(), SFLApp.getListener().getHeight());
        }
    }

    /**
     * Opens the app's page in the store app (Amazon Appstore or Google Play).
     */
    public static void launchAppStorePage(Context context, String packageName, boolean amazon)
    {
        try
        {
            startViewIntent(context, (amazon ? "amzn://apps/android?p=" : "market://details?id=") + packageName);
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "launchAppStorePage " + packageName, e);
        }
    }

    private static void startViewIntent(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Requests the Kochava click link on a worker thread, with the advertising id in place of its
     * %s. A missing id is looked up from Google Play services first.
     */
    public static void triggerKochavaLink(final String advertisingId, final String link)
    {
        if (link == null)
        {
            return;
        }
        final Context context = SFLApp.getContext();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection connection = null;
                try
                {
                    String id = advertisingId;
                    if ((id == null || id.length() == 0) && context != null)
                    {
                        try
                        {
                            id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "triggerKochavaLink: no advertising id", e);
                        }
                    }
                    String url = String.format(link, URLEncoder.encode(id == null ? "" : id, "UTF-8"));
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    Log.i(TAG, "triggerKochavaLink: " + connection.getResponseCode());
                }
                catch (Exception e)
                {
                    Log.e(TAG, "triggerKochavaLink", e);
                }
                finally
                {
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    public static boolean isAppInstalled(Context context, String packageName)
    {
        try
        {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Upper-case ISO country of the SIM, else of the network, else of the locale; "" if none.
     */
    public static String getCountryCode(Context context)
    {
        String code = null;
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
            {
                code = tm.getSimCountryIso();
                if (code == null || code.length() == 0)
                {
                    code = tm.getNetworkCountryIso();
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "getCountryCode", e);
        }
        if (code == null || code.length() == 0)
        {
            code = Locale.getDefault().getCountry();
        }
        return code == null ? "" : code.toUpperCase(Locale.US);
    }

    public static boolean isCountryInEU(Context context)
    {
        return EU_COUNTRY_CODES.contains(getCountryCode(context));
    }

    public static DisplayMetrics getDisplayMetrics()
    {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float convertDpToPixel(float dp)
    {
        return dp * getDisplayMetrics().density;
    }

    public static Drawable getDrawableFromID(Context context, int resourceID)
    {
        return context.getResources().getDrawable(resourceID);
    }

    /**
     * The drawable drawn into a new bitmap of width x height, or of its own size where a value is
     * 0.
     */
    public static Bitmap getBitmapFromID(int resourceID, int width, int height)
    {
        Drawable drawable = getDrawableFromID(SFLApp.getContext(), resourceID);
        int w = width > 0 ? width : Math.max(1, drawable.getIntrinsicWidth());
        int h = height > 0 ? height : Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Sets the view's margins; -1 keeps a margin as it is.
     */
    public static void setViewMargins(View view, int left, int top, int right, int bottom)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left == -1 ? params.leftMargin : left, top == -1 ? params.topMargin : top,
                right == -1 ? params.rightMargin : right, bottom == -1 ? params.bottomMargin : bottom);
        view.setLayoutParams(params);
    }

    /**
     * Scales the source to cover the destination (keeping its aspect ratio) and places the part
     * that sticks out as asked.
     */
    public static Matrix getCropToFitMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                            CropToFitHorizontal horizontal, CropToFitVertical vertical)
    {
        float scale = Math.max((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
        float extraX = dstWidth - srcWidth * scale;
        float extraY = dstHeight - srcHeight * scale;
        float dx = horizontal == CropToFitHorizontal.LEFT ? 0f : horizontal == CropToFitHorizontal.RIGHT ? extraX : extraX / 2f;
        float dy = vertical == CropToFitVertical.TOP ? 0f : vertical == CropToFitVertical.BOTTOM ? extraY : extraY / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        return matrix;
    }
}
