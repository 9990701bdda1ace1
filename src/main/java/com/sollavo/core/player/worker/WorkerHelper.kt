/*
 * Copies an intent's extras, action and flags into WorkManager Data and enqueues a one-time
 * PlaybackWorker, which rebuilds the intent and starts PlaybackService.
 */
package com.sollavo.core.player.worker

import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

import com.sollavo.core.utils.Logger

object WorkerHelper {
    /**
     * These are written after putAll, so an extra with the same name is overwritten by the action
     * or flags.
     */
    const val INTENT_ACTION_KEY = "SOLLAVO_INTENT_ACTION"
    const val INTENT_FLAGS_KEY = "SOLLAVO_INTENT_FLAGS"

    fun startPlaybackWorker (context: Context, intent: Intent){
        val keyValues = mutableListOf<Pair<String, Any?>>()
        val keySet = intent.extras?.keySet()
        // Data.Builder.putAll throws for value types that Data cannot hold. That exception is
        // caught below, so in that case nothing is enqueued.
        keySet?.forEach { keyValues.add(it to intent.extras!!.get(it)) }
        try {

            val inputData = Data.Builder()
                .putAll(keyValues.toMap())
                .putString(
                    INTENT_ACTION_KEY,
                    intent.action
                ).putInt(INTENT_FLAGS_KEY, intent.flags).build()

            Logger.logD("Some data came in the silent push: $inputData")

            val startPlaybackWorkRequest: OneTimeWorkRequest =
                OneTimeWorkRequestBuilder<PlaybackWorker>()
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setInputData(inputData)
                    .build()
            WorkManager
                .getInstance(context)
                .enqueue(startPlaybackWorkRequest)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
