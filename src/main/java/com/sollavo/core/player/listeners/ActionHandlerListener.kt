package com.sollavo.core.player.listeners

import android.app.Notification

/** The service's part in handling player actions: going to and leaving the foreground. */
interface ActionHandlerListener {
    /**
     * MediaSessionUtils calls this with PLAYBACK_ID and the player's notification while the player
     * prepares or plays.
     */
    fun onStartForeground(notificationID: Int, notification: Notification)
    fun onStopForeground(startId: Int)
}
