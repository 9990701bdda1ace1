package com.sollavo.core.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.Logger

/**
 * Stops a player that has been left paused: after a while the service and its notification go. A live stream's
 * show is cleared with it, since live audio can't be taken up where it paused.
 */
class AutoStopHelper(private val context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private var stop: Runnable? = null

    fun updateStopTimer(isContinuous: Boolean, state: PlayerWrapper.State) {
        // Every state change first drops the pending stop, so only an unbroken pause reaches it.
        stop?.let { handler.removeCallbacks(it) }
        stop = null
        // Only PAUSED arms the timer; any other state leaves none.
        if (state == PlayerWrapper.State.PAUSED) {
            stop = Runnable {
                Logger.logD("AutoStopHelper: paused for too long, stop")
                PlaybackServiceHelper.stop(context, isContinuous)
            }.also { handler.postDelayed(it, STOP_DELAY_MS) }
        }
    }

    companion object {
        /**
         * 30 × 60,000 ms = 1,800,000 ms, half an hour.
         */
        const val STOP_DELAY_MS = 30 * 60_000L
    }
}
