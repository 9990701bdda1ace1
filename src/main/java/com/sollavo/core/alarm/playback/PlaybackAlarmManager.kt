/*
 * Schedules an exact wake-up alarm for the current moment that delivers a playback command to
 * AlarmReceiver, which then forwards it to PlaybackService. startPlaybackAlarm stamps the current
 * time, start gets AlarmManager and arms the alarm, and createPendingIntent copies the command's
 * action and extras into a broadcast aimed at AlarmReceiver.
 */
package com.sollavo.core.alarm.playback

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.sollavo.core.alarm.AlarmReceiver
import com.sollavo.core.utils.SollavoApplication
import java.util.Calendar

object PlaybackAlarmManager {

    private fun createPendingIntent(playbackIntent: Intent): PendingIntent {
        val intent = Intent(SollavoApplication.getAppContext(), AlarmReceiver::class.java)
        intent.action = playbackIntent.action
        playbackIntent.extras?.let {
            intent.putExtras(it)
        }

        val flagUpdateCurrentOrImmutable =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        // Request code 0 with FLAG_UPDATE_CURRENT means that commands with the same action share
        // one PendingIntent, and the latest call replaces its extras. Different actions stay
        // separate because the action is part of intent matching.
        return PendingIntent.getBroadcast(
            SollavoApplication.getAppContext(),
            0,
            intent,
            flagUpdateCurrentOrImmutable
        )
    }

    private fun start(
        context: Context,
        time: Long,
        playbackIntent: Intent
    ) {
        val intent = createPendingIntent(playbackIntent)
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let {
            // On API 23+ setExactAndAllowWhileIdle lets the alarm fire even during Doze, while
            // older versions use setExact. If AlarmManager cannot be obtained, nothing is
            // scheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    time,
                    intent
                )

            } else {
                it.setExact(AlarmManager.RTC_WAKEUP, time, intent)
            }
        }
    }

    fun startPlaybackAlarm(context: Context, playbackIntent: Intent) {
        // The trigger time is now, so the alarm fires as soon as the system delivers it.
        start(context, Calendar.getInstance().timeInMillis,  playbackIntent)
    }
}
