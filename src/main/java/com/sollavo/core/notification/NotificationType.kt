/*
 * Lists the notification channels the app can post to, each pairing a channel id with the name,
 * description and NotificationManager importance meant for that channel.
 */
package com.sollavo.core.notification

import android.app.NotificationManager

/**
 * use to specify all the notification channels, which can be launched during player work
 */
enum class NotificationType(
    val channelId: String,
    val notificationName: String,
    val notificationDescription: String,
    val importance: Int
) {
    PLAYBACK(
        channelId = "playback_channel",
        notificationName = "",
        notificationDescription = "Notification displays, when playback starts",
        importance = NotificationManager.IMPORTANCE_LOW
    ),
    /**
     * ALARM uses IMPORTANCE_HIGH, which on Android lets a notification make sound and appear as a
     * heads-up, unlike the low-importance PLAYBACK channel.
     */
    ALARM(
        channelId = "high_priority_alarm_channel",
        notificationName = "Alarm notification",
        notificationDescription = "Displays, when alarm appears",
        importance = NotificationManager.IMPORTANCE_HIGH
    ),
    NOTIFICATION(
        channelId = "notification_channel",
        notificationName = "",
        notificationDescription = "",
        importance = NotificationManager.IMPORTANCE_HIGH
    )
}
