/*
 * Schedules delayed reconnect attempts on a one-thread scheduled executor and decides whether
 * another attempt is allowed. attemptReconnect cancels any pending attempt, raises the attempt
 * counter and runs reconnectionCallback on the main thread after a delay that grows with that
 * counter. shouldAutoReconnect reads the same counter and hadAnySuccess, which callers set. clear
 * resets both values and cancels any pending attempt.
 */
package com.sollavo.core.player.connection

import android.os.Handler
import android.os.Looper
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ReconnectHelper(
    private val connectionHelper: ConnectionListener,
    private val reconnectionCallback: () -> Unit){

    companion object {
        /**
         * Because shouldAutoReconnect compares with >=, it allows at most two attempts until clear
         * resets the counter.
         */
        const val MAXIMUM_RECONNECT_ATTEMPTS = 2
        /**
         * Seconds of delay per attempt number: attempt 1 waits 3 s and attempt 2 waits 6 s.
         */
        const val MIN_RECONNECT_DELAY_INTERVAL = 3L
    }

    private var executor: ScheduledExecutorService? =  Executors.newScheduledThreadPool(1)
    var autoReconnectAttemptCount: Int = 0
    private var scheduledReconnect: ScheduledFuture<*>? = null
    var hadAnySuccess = false

    fun attemptReconnect() {
        cancelPendingReconnections()

        // The counter is raised before scheduling, so the delay and the log message use the new
        // count.
        autoReconnectAttemptCount++

        scheduledReconnect = scheduleExecution(
            Runnable {
                Logger.logD("attemptReconnect: Attempting to reconnect, attempt number [${autoReconnectAttemptCount}]")
                Handler(Looper.getMainLooper()).post {
                    Logger.logD("Will start play from attemptReconnect()")
                    reconnectionCallback.invoke()
                }},
            autoReconnectAttemptCount * MIN_RECONNECT_DELAY_INTERVAL,
            TimeUnit.SECONDS
        )
    }

    fun cancelPendingReconnections() {
        if (scheduledReconnect != null) {
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect")
            // cancel(false) lets a task that is already running finish, and a callback it has
            // already posted to the main thread still runs.
            scheduledReconnect?.cancel(false)

            scheduledReconnect = null
        }
    }

    fun clear() {
        autoReconnectAttemptCount = 0
        hadAnySuccess = false
        cancelPendingReconnections()
    }

    fun isReconnectPending() : Boolean {
        // True while a reconnect is still scheduled or running.
        return scheduledReconnect != null && !scheduledReconnect!!.isDone
    }

    fun scheduleExecution(runnable: Runnable, delay: Long, timeUnit: TimeUnit): ScheduledFuture<*>? {
        return executor?.schedule(runnable, delay, timeUnit)
    }

    /**
     * A continuous stream that already played reconnects when on wifi or when reconnecting over cellular is allowed;
     * otherwise a stream that played before reconnects only while the connection is unavailable.
     */
    fun shouldAutoReconnect(isContinuousStream: Boolean): Boolean {
        val doNotReconnect = autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS

        return if (doNotReconnect) {
            false
        } else {
            if (isContinuousStream && hadAnySuccess) {
                // This is true on wifi, or on cellular when reconnecting over cellular is allowed.
                // For example, on cellular with that setting off, it returns false.
                !(!Utils.areWeWifi() && !PlaybackDataStore.getInstance()
                    .shouldAutoReconnectOverCellular())
            } else {
                if (hadAnySuccess) {
                    // Example: if the stream played before and checkConnection returns true, the
                    // result is false.
                    val connectionAvailable = connectionHelper.checkConnection()
                    !connectionAvailable
                } else {
                    // A stream that has never played is never reconnected automatically.
                    false
                }
            }
        }
    }
}
