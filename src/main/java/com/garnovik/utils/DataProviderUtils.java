package com.garnovik.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads device values that the session start records.
 */
public class DataProviderUtils {

    /**
     * Reads the sticky battery broadcast without registering a receiver and scales the level to a
     * percent, for example level 45 of scale 50 gives "90%". Returns an empty string when the
     * broadcast or its values are missing.
     */
    public static String getBatteryPercentage(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return "";
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing extra reads as -1, and a zero scale would divide by zero.
        if (level < 0 || scale <= 0) {
            return "";
        }
        // Integer division truncates, so level 1 of scale 3 gives "33%".
        return level * 100 / scale + "%";
    }
}
