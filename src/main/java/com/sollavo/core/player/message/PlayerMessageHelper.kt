package com.sollavo.core.player.message

import android.content.Context
import android.widget.Toast
import com.bralevio.v2.rc.R
import com.sollavo.core.utils.LocaleUtils

/** Messages the player shows the user. */
object PlayerMessageHelper {

    @JvmStatic
    fun showConnectionLostMessage(context: Context) {
        // Shown for the long toast duration; the text comes from LocaleUtils, not from the
        // context's resources.
        Toast.makeText(context, LocaleUtils.getInstance().getString(R.string.connection_lost_message), Toast.LENGTH_LONG).show()
    }
}
