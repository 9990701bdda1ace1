package com.sollavo.core.push;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Push registration helpers.
 */
public class GcmRegisterUtils {

    /** Whether the app's process is in the foreground, as the system ranks it. */
    public static boolean checkAppInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // A lower importance value ranks higher, so foreground and anything ranked above it count
        // as being in the foreground.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
