package com.sollavo.v2.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Switches the hero banner and its ad in turn: every interval it tells the listener what is shown now (the hero
 * view or the ad), and the listener shows the other one. It starts when it is made.
 */
public class HeroAdSwitcher {

    public enum Type {
        HEROVIEW, AD
    }

    public interface Listener {
        void onSwitch(Type shown);
    }

    /**
     * 10 * 1000 = 10,000 ms between switches.
     */
    static final long SWITCH_INTERVAL = 10 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private Type shown = Type.HEROVIEW;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The listener gets the side shown before the flip; the first tick, 10 s after start,
            // reports HEROVIEW.
            listener.onSwitch(shown);
            shown = shown == Type.HEROVIEW ? Type.AD : Type.HEROVIEW;
            // Reposts itself, so switching goes on until setup(false) or clearTimer.
            handler.postDelayed(this, SWITCH_INTERVAL);
        }
    };

    public HeroAdSwitcher(Context context, Listener listener) {
        this.listener = listener;
        setup(true);
    }

    /** Starts the switching again from now, or stops it. */
    public void setup(boolean start) {
        // Only one tick stays queued; restarting keeps the current side and waits a full interval
        // again.
        handler.removeCallbacks(tick);
        if (start) {
            handler.postDelayed(tick, SWITCH_INTERVAL);
        }
    }

    public void clearTimer() {
        handler.removeCallbacks(tick);
    }
}
