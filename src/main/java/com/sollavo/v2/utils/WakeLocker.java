package com.sollavo.v2.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the phone awake for a while when the wake-up alarm goes off.
 */
public class WakeLocker {

    /** The lock lets itself go after a minute, by which time playback holds its own. */
    private static final long TIMEOUT_MS = 60_000;

    private static WakeLocker instance;

    public static synchronized WakeLocker getInstance() {
        if (instance == null) {
            instance = new WakeLocker();
        }
        return instance;
    }

    public void acquire(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Each call takes a new partial lock (CPU on, screen may stay off) that frees itself after
        // 60 s, so there is no release; repeated calls hold several locks, and each one expires on
        // its own.
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sollavo:alarm").acquire(TIMEOUT_MS);
    }
}
