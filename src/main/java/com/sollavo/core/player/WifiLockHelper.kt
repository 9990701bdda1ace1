package com.sollavo.core.player

import android.content.Context
import android.net.wifi.WifiManager
import com.sollavo.core.utils.SollavoApplication

/** Keeps wifi up while a stream plays. */
object WifiLockHelper {

    private var lock: WifiManager.WifiLock? = null

    @JvmStatic
    fun lockWifi() {
        // One lock, made on first use and reused.
        if (lock == null) {
            val wifi = SollavoApplication.getAppContext().applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "sollavo:playback")
        }
        // Wifi locks count their acquires, so acquiring only when not held lets one unlockWifi
        // release it.
        if (lock?.isHeld == false) lock?.acquire()
    }

    @JvmStatic
    fun unlockWifi() {
        if (lock?.isHeld == true) lock?.release()
    }
}
