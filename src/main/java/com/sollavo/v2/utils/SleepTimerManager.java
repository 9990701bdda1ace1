package com.sollavo.v2.utils;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

/**
 * The sleep timer: playback stops when the chosen time has passed.
 */
public class SleepTimerManager {

    private static SleepTimerManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uses the application context, so the stop works with no screen open; it runs on the main
     * thread.
     */
    private final Runnable stopPlayback = () -> {
        Logger.logD("SleepTimerManager: time is up, stop playback");
        PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
    };

    public static synchronized SleepTimerManager getInstance() {
        if (instance == null) {
            instance = new SleepTimerManager();
        }
        return instance;
    }

    /** Playback stops after that many milliseconds; a timer already running is replaced. */
    public void start(long duration) {
        // Only one timer is pending at a time; a duration of 0 or less stops playback as soon as
        // the main thread is free.
        handler.removeCallbacks(stopPlayback);
        handler.postDelayed(stopPlayback, duration);
    }

    public void stop() {
        // Cancels the timer only; playback keeps going.
        handler.removeCallbacks(stopPlayback);
    }
}
