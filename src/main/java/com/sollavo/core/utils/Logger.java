package com.sollavo.core.utils;

import android.util.Log;

/**
 * Every message goes under the one tag "Sollavo", so a logcat filter on that tag shows the whole
 * app.
 */
public class Logger {

    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logD(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logE(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
