package com.garnovik.utils;

import android.util.Log;

/**
 * Debug log of the SDK, under the same tag as GarnoVik's own messages.
 */
public class Logger {
    private static final String TAG = "AMonster";

    /**
     * Written at debug level under TAG, never at a higher level.
     */
    public static void log(String message) {
        Log.d(TAG, message);
    }
}
