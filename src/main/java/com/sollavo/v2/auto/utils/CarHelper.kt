package com.sollavo.v2.auto.utils

import android.content.Intent
import android.os.Bundle
import androidx.media.MediaBrowserServiceCompat
import com.sollavo.core.utils.SollavoApplication

/** Android Auto's media session extras. */
object CarHelper {

    /**
     * Android Auto reads these keys from the media session's extras; they must match those names
     * exactly.
     */
    private const val SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE"
    private const val SLOT_RESERVATION_SKIP_TO_PREV = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS"
    private const val SLOT_RESERVATION_SKIP_TO_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT"

    /** Keeps the car's slots for the queue, previous and next buttons even while they are not available. */
    @JvmStatic
    fun setSlotReservationFlags(extras: Bundle, reserveQueue: Boolean, reservePrevious: Boolean, reserveNext: Boolean) {
        // True keeps the button's slot empty while its action is unavailable, so custom actions do
        // not move into it.
        extras.putBoolean(SLOT_RESERVATION_QUEUE, reserveQueue)
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reservePrevious)
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveNext)
    }

    /** Whether the app offers its car part: a media browser service that Android Auto can browse. */
    @JvmStatic
    fun isFeatureAvailable(): Boolean {
        // Needs the application context to be set up before this is called.
        val context = SollavoApplication.getAppContext()
        // The search is limited to this package. With no service declared for the media browser
        // action, the answer is false.
        val browse = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setPackage(context.packageName)
        return context.packageManager.queryIntentServices(browse, 0).isNotEmpty()
    }
}
