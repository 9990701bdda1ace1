package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The base of the app's screens that open the player and its lists. */
open class PlayerBaseActivity : AppCompatActivity() {

    /** Starts the screen; without animation it appears at once, and the current one may finish or clear those above. */
    fun startActivity(intent: Intent, options: Bundle?, animated: Boolean, finishCurrent: Boolean, clearTop: Boolean) {
        // The flag is added before the start, because it is read when the activity starts.
        if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent, options)
        // Must follow startActivity to replace its transition. The pair (0, 0) means no animation.
        if (!animated) overridePendingTransition(0, 0)
        if (finishCurrent) finish()
    }
}
