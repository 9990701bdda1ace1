package com.sollavo.core.notification

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import com.bralevio.v2.rc.R

/** The app's notifications: the player's, and the alarm's and reminders'. */
class NotificationHelper(private val context: Context) {

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun channel(type: NotificationType): String {
        // Channels exist from Android O; on older versions the builder is given the id and it has
        // no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(type.channelId, type.notificationName, type.importance)
            channel.description = type.notificationDescription
            // Called before every notification; creating a channel that already exists updates its
            // name and description.
            manager.createNotificationChannel(channel)
        }
        return type.channelId
    }

    /** The placeholder that a service shows when it must be in the foreground before playback has its own. */
    fun getFakeNotification(stationName: String?): Notification =
        NotificationCompat.Builder(context, channel(NotificationType.PLAYBACK))
            .setSmallIcon(R.drawable.logo_station)
            .setContentTitle(stationName)
            .build()

    /** The player's notification: the show the session carries, with pause or play, and stop. */
    fun getPlaybackNotification(session: MediaSessionCompat, metadata: MediaMetadataCompat?,
                                contentIntent: PendingIntent?, isPlaying: Boolean): Notification {
        // Without metadata, the title and text are null.
        val description = metadata?.description
        val toggle = if (isPlaying)
            // Media button intents reach the media session, like the phone's own media keys.
            NotificationCompat.Action(0, context.getString(R.string.pause),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE))
        else
            NotificationCompat.Action(0, context.getString(R.string.play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY))
        // The compact view shows actions 0 and 1: the pause or play toggle and stop, in the order
        // they are added.
        return NotificationCompat.Builder(context, channel(NotificationType.PLAYBACK))
            .setSmallIcon(R.drawable.logo_station)
            .setContentTitle(description?.title)
            .setContentText(description?.subtitle)
            .setContentIntent(contentIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(toggle)
            .addAction(0, context.getString(R.string.stop),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.sessionToken).setShowActionsInCompactView(0, 1))
            .build()
    }

    /** The alarm's notification (or a reminder's), which opens the given screen. */
    fun showAlarmNotification(text: String, activity: Class<out Activity>, isAlarm: Boolean) {
        // NEW_TASK because the activity starts from a notification, outside any task.
        val intent = Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Separate request codes keep the alarm's and reminder's intents apart;
        // FLAG_UPDATE_CURRENT puts the newest intent into an existing one.
        val open = PendingIntent.getActivity(context, if (isAlarm) ALARM_ID else REMINDER_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(
            context, channel(if (isAlarm) NotificationType.ALARM else NotificationType.NOTIFICATION))
            .setSmallIcon(R.drawable.logo_station)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // One id per kind: a new alarm replaces the shown alarm, and a new reminder the shown
        // reminder.
        manager.notify(if (isAlarm) ALARM_ID else REMINDER_ID, notification)
    }

    /**
     * Only the alarm's notification goes; a reminder stays until it is tapped or dismissed.
     */
    fun cancelAlarmNotification() = manager.cancel(ALARM_ID)

    companion object {
        // MediaSessionUtils posts and cancels the player's notification under PLAYBACK_ID; the
        // three ids differ so no notification replaces another.
        const val PLAYBACK_ID = 18650
        private const val ALARM_ID = 18651
        private const val REMINDER_ID = 18652
    }
}
