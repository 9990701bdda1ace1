/*
 * Runs as a WorkManager coroutine worker that writes a start and a finish debug log and then
 * returns success, so WorkManager marks the work done and does not retry it.
 */
package com.sollavo.core.alarm.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sollavo.core.utils.Logger

class AlarmWorker(context: Context, params: WorkerParameters):
    CoroutineWorker(context, params) {

    companion object {
        const val TAG: String = "AlarmWorker"
    }

    override suspend fun doWork(): Result {
        Logger.logD("$TAG: Silent work started")

        val data: Map<String, Any?> = inputData.keyValueMap
        Logger.logD("$TAG: Silent work Finished")

        return Result.success()
    }
}
