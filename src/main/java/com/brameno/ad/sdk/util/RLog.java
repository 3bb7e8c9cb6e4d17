package com.brameno.ad.sdk.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The SDK's log. A message is formatted only when arguments are given, so messages that hold
 * URL escapes such as %3A are logged as they are.
 */
public final class RLog {
    private static final String TAG = "BrameNoAd";

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void d(Throwable throwable, String message, Object... args) {
        Log.d(TAG, format(message, args), throwable);
    }

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void w(Throwable throwable, String message, Object... args) {
        Log.w(TAG, format(message, args), throwable);
    }

    /**
     * A Throwable given as the last argument is logged with its stack trace.
     */
    public static void e(String message, Object... args) {
        Throwable throwable = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
        }
        Log.e(TAG, format(message, args), throwable);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        Log.e(TAG, format(message, args), throwable);
    }

    private static String format(String message, Object[] args) {
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
