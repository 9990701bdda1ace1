/*
 * Wraps a Facebook Audience Network interstitial behind InterstitialAdInterface and acts as its
 * own InterstitialAdListener. setupWithAdsModel must run first: it picks the unit ID, creates the
 * ad with a load config bound to this listener, and starts a request. In fallback mode the ID
 * comes from facebookInterstitialAd, otherwise from interstitialUnitId. load and showWithRecycler
 * set the isLoading and isShowing flags, SDK callbacks clear them, and each callback is forwarded
 * to the AdLifecycleCallback that setListener can replace. After a dismissal a new request starts
 * right away.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.InterstitialAdInterface.AdType
import com.sollavo.core.utils.Logger

class FacebookInterstitialAd(
    private val context: Context?,
    private var adLoadListener: AdLifecycleCallback,
    private val isFallback: Boolean = false
) : InterstitialAdInterface, InterstitialAdListener {

    private var mFacebookAd: InterstitialAd? = null
    private var loadAdConfig: InterstitialAd.InterstitialLoadAdConfig? = null
    /**
     * Set by load() when it issues a request, and cleared by onAdLoaded or onError.
     */
    private var isLoading = false
    private var isShowing = false

    override fun getAdType(): AdType = AdType.FACEBOOK

    /**
     * An ad that is loaded but invalidated by the SDK counts as unavailable.
     */
    override fun isAdLoaded(): Boolean {
        return mFacebookAd?.run {
            isAdLoaded() && !isAdInvalidated()
        } ?: false
    }

    override fun isAdLoading(): Boolean = isLoading

    override fun isAdShowing(): Boolean = isShowing

    /**
     * Requests only when an ad object exists and is unloaded or invalidated. Before
     * setupWithAdsModel has created the ad, nothing is requested and isLoading stays false.
     */
    override fun load() {
        var requested = false
        if (mFacebookAd?.let {
                !it.isAdLoaded() || it.isAdInvalidated()
            } == true) {
            requestFacebookInterstitial()
            requested = true
        }
        isLoading = requested
    }

    /**
     * Returns the SDK's show() result, or false when no valid ad is ready. onInterstitialDisplayed
     * later sets isShowing again from the SDK side.
     */
    override fun showWithRecycler(isPlaying: Boolean, activity: Activity, recycler: RecyclerView?): Boolean {
        val shown = mFacebookAd?.run {
            if (isAdLoaded() && !isAdInvalidated())
                show()
            else
                false
        } ?: false
        isShowing = shown
        return shown
    }

    /**
     * The reference is kept after destroy(); only setupWithAdsModel replaces it with a new object.
     */
    override fun cancelAll() {
        mFacebookAd?.apply {
            destroy()
            Logger.logD("AdsManager.destroy(). Destroy facebook ad")
        }
    }

    override fun setupWithAdsModel(adsModel: AdsModel) {

        val facebookUnitId = if (isFallback) {
            adsModel.facebookInterstitialAd
        } else {
            adsModel.interstitialUnitId
        }
        // An already loaded ad is kept, so repeated setup calls do not throw away a ready
        // interstitial.
        if (mFacebookAd?.isAdLoaded == true) return
        // Without a context no ad is created, and mFacebookAd keeps its previous value.
        context?.run {
            mFacebookAd?.destroy()
            mFacebookAd = InterstitialAd(this, facebookUnitId)
            mFacebookAd?.apply {
                // The load config is built once per ad object and reused by every later request
                // for that object.
                loadAdConfig = buildLoadAdConfig()?.withAdListener(this@FacebookInterstitialAd)?.build()
                Logger.logD("AdsManager.initAds(). Init Facebook interstitial ad")
                if (!isAdLoaded) {
                    requestFacebookInterstitial()
                }
            }
        }
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    /**
     * If setup never created the ad, the NullPointerException from the !! is caught and only
     * printed.
     */
    private fun requestFacebookInterstitial() {
        try {
            AdSettings.addTestDevice("7ca4ce21-9e8b-4bb4-968e-5ebcf733b66c")
            mFacebookAd!!.loadAd(loadAdConfig)
            Logger.logD("AdsManager: requestFacebookInterstitial(). Load Facebook ad")
        } catch (ex: NullPointerException) {
            ex.printStackTrace()
        }
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
        isShowing = true
        adLoadListener.onAdDisplayed()
    }

    override fun onAdLoaded(ad: Ad?) {
        isLoading = false
        adLoadListener.onAdLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        adLoadListener.onAdClicked()
    }

    override fun onError(ad: Ad?, adError: AdError?) {
        isShowing = false
        isLoading = false
        adLoadListener.onAdFailedToLoad(AdType.FACEBOOK, adError?.errorCode!!, adError.errorMessage)
    }

    /**
     * Starting the next request here lets a fresh ad be ready for the next show.
     */
    override fun onInterstitialDismissed(ad: Ad?) {
        isShowing = false
        adLoadListener.onAdClosed()
        requestFacebookInterstitial()
    }

    override fun onLoggingImpression(ad: Ad?) {
        adLoadListener.onAdImpression()
    }
}
