/*
 * Loads and shows one AdMob interstitial at a time and reports load, display, impression and close
 * events to an AdLifecycleCallback. loadAd requests an ad, the load callback stores it and
 * registers this object as its full-screen callback, and show hands the stored ad to an activity.
 * The adDisplayed flag gates loading: it starts true so the first loadAd runs, is cleared while a
 * request or stored ad is pending, and is set again once the ad is shown, dismissed or fails.
 * Dismissal starts the next load automatically.
 */
package com.sollavo.core.ui.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.sollavo.core.ui.ads.AdLifecycleCallback
import com.sollavo.core.ui.ads.InterstitialAdInterface
import com.sollavo.core.utils.Logger

class GoogleInterstitial(
    private val context: Context,
    private val adId: String,
    private val adLoadListener: AdLifecycleCallback
) : FullScreenContentCallback() {

    private var mAdmobAd: InterstitialAd? = null

    var isShowing = false
    var isLoading = false
    /** True while a loaded ad waits to be shown. */
    val isLoaded: Boolean
        get() = mAdmobAd != null && !adDisplayed

    /**
     * Starts true so the first loadAd call is allowed; while it is false, further loadAd calls are
     * ignored, which prevents duplicate requests.
     */
    private var adDisplayed = true

    fun destroy() {
        mAdmobAd = null
    }

    fun loadAd() {
        // Example: calling loadAd twice before the first load returns sends only one request,
        // because the first call cleared this flag.
        if (adDisplayed) {
            adDisplayed = false
            isLoading = true
            val adRequest: AdRequest = AdRequest.Builder().build()
            InterstitialAd.load(context, adId, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    isShowing = false
                    isLoading = false
                    adDisplayed = true
                    mAdmobAd = null
                    Logger.logD("GOOGLE_INTERSTITIAL: Ad Failed to load with error code $loadAdError")
                    adLoadListener.onAdFailedToLoad(
                        InterstitialAdInterface.AdType.GOOGLE,
                        loadAdError.code,
                        "Ad failed to load"
                    )
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    isLoading = false
                    mAdmobAd = ad
                    // Routes show, dismiss and failure events to the overrides below.
                    mAdmobAd?.fullScreenContentCallback = this@GoogleInterstitial
                    adLoadListener.onAdLoaded()
                    Logger.logD("GOOGLE_INTERSTITIAL: requestAdmobInterstitial(). Ad requested")
                }
            })
        }
    }

    override fun onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent()
        Logger.logD("Ad dismissed full screen content")
        mAdmobAd = null
        isShowing = false
        adDisplayed = true
        adLoadListener.onAdClosed()
        // Requests the replacement ad right after closing, since adDisplayed is now true.
        loadAd()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        super.onAdFailedToShowFullScreenContent(adError)
        Logger.logE("Error displaying the full screen ad")
        adDisplayed = true
        mAdmobAd = null
    }

    override fun onAdImpression() {
        super.onAdImpression()
        Logger.logD("Ad impression")
        adLoadListener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent()
        Logger.logD("Ad showed full screen content")
        // Once the ad is shown, isLoaded turns false even though the ad is still held until
        // dismissal.
        adDisplayed = true
        isShowing = true
        adLoadListener.onAdDisplayed()
    }

    fun show(activity: Activity) {
        mAdmobAd?.show(activity)
    }

}
