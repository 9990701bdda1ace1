package com.sollavo.core.ui.ads

import com.google.android.gms.ads.MobileAds

object AdsManager {

    /** Mutes or unmutes the sound of Google's video ads for the whole app. */
    fun muteMobileAd(mute: Boolean) {
        // Affects every later Google ad in the app until it is set again.
        MobileAds.setAppMuted(mute)
    }
}
