package com.bralevio.rc.games.utils

import android.util.Log

object Logger {

    /**
     * One tag for all game logs, so logcat can filter them together.
     */
    private const val TAG = "SollavoGames"

    fun logD(message: String) {
        Log.d(TAG, message)
    }

    fun logE(message: String) {
        Log.e(TAG, message)
    }
}
