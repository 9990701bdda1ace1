/*
 * A WorkManager coroutine worker that turns its input Data back into an Intent and starts
 * PlaybackService as a foreground service. WorkerHelper fills that Data from an intent's extras,
 * plus its action and flags under two reserved keys that doWork reads back.
 */
package com.sollavo.core.player.worker

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle

import androidx.annotation.RequiresApi
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.sollavo.core.notification.NotificationHelper
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.v2.extension.putMap

@RequiresApi(Build.VERSION_CODES.O)
class PlaybackWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val notificationHelper = NotificationHelper(context)

    override suspend fun doWork(): Result {
        val map = inputData.keyValueMap
        val bundle = Bundle()

        val intent = Intent(context, PlaybackService::class.java)

        // All input entries, including both reserved keys, are copied into the extras.
        bundle.putMap(map)
        // These casts expect both reserved keys to be present with these types, as WorkerHelper
        // writes them.
        intent.action = map[WorkerHelper.INTENT_ACTION_KEY] as String
        intent.flags = map[WorkerHelper.INTENT_FLAGS_KEY] as Int

        intent.putExtras(bundle)

        try {
            context.startForegroundService(intent)
        }catch (ex:Exception){
            ex.printStackTrace()
        }
        // It reports success even when starting the service threw, so WorkManager does not retry.
        return Result.success()
    }

    /**
     * This supplies the notification WorkManager needs for expedited work. From Android Q it is
     * typed as media playback.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = notificationHelper.getFakeNotification("")

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NotificationHelper.PLAYBACK_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else ForegroundInfo(NotificationHelper.PLAYBACK_ID, notification)
    }
}
