/*
 * Polls a connectivity check on a background Timer and turns the results into callbacks run on the
 * main thread. The timer task and startInternetMonitoring share stopReconnectTimer, the count of
 * consecutive failed checks. stopConnectionMonitor is called both by the owner and by the task
 * itself when the limit is reached.
 */
package com.sollavo.core.player.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import java.util.Timer
import java.util.TimerTask

/**
 * Checks connection and calls back the player if some action is needed
 */

class ConnectionMonitorHelper(
    private val context: Context,
    private val connectionListener: ConnectionListener,
    private val listener: ConnectionCallback
) {

    companion object {
        const val MONITORING_INTERVAL: Long = 1000L
        /**
         * Number of consecutive failed checks that ends monitoring; at the 1000 ms interval that
         * is about 30 seconds.
         */
        const val MAXIMUM_RECONNECT_TIMER: Int = 30
    }

    private var timer: Timer? = null
    private var stopReconnectTimer: Int = 0
    /**
     * Moves the callbacks off the Timer thread onto the main thread.
     */
    private val internetHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * The timer checks connectivity each second and reports when the connection is gone or back. If the connection
     * was not resumed after a certain time, monitoring stops and the callback is told that connecting failed.
     */

    fun startInternetMonitoring() {
        val timerTask = object : TimerTask() {
            override fun run() {
                if (connectionListener.checkConnection()) {
                    // onConnectionBack fires only after at least one failed check.
                    if (stopReconnectTimer > 0) {
                        Logger.logD("Connection back after $stopReconnectTimer seconds")
                        stopReconnectTimer = 0
                        internetHandler.post { listener.onConnectionBack() }
                    }
                    return
                }

                stopReconnectTimer += 1

                if (stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER) {
                    Logger.logD("Connection didn't resume after $stopReconnectTimer seconds")
                    // Cancels the timer from inside its own task: this run finishes, and no
                    // further runs follow.
                    stopConnectionMonitor()

                    internetHandler.post { listener.onFailedToConnect() }
                    return
                }

                // onConnectionGone fires once per outage, on the first failed check; checks 2 to
                // 29 only add to the count.
                if (stopReconnectTimer == 1) {
                    Logger.logD("Connection gone")
                    internetHandler.post { listener.onConnectionGone() }
                }
            }
        }

        stopReconnectTimer = 0
        // Cancelling first keeps repeated calls from leaving two timers running; a cancelled Timer
        // cannot be reused, so a new one is created.
        stopConnectionMonitor()

        if (timer == null) {
            timer = Timer()
        }
        timer?.schedule(timerTask, MONITORING_INTERVAL, MONITORING_INTERVAL)
    }


    fun stopConnectionMonitor() {
        if (timer != null) {
            timer?.cancel()
            timer?.purge()
            timer = null
        }
    }

    interface ConnectionCallback {
        fun onConnectionGone()
        fun onConnectionBack()
        fun onFailedToConnect()
    }
}
