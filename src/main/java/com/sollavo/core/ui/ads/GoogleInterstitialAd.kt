/*
 * Wraps up to two interstitial ad wrappers, one for each unit id in the ads model, and chooses
 * between them when showing. setupWithAdsModel must run first: it stores the model, creates each
 * wrapper whose id is non-empty and starts its load, while load() only reloads wrappers that
 * already exist. Each wrapper receives the listener held at the moment it is created. cancelAll
 * destroys and drops both wrappers, so a later setup builds fresh ones.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.interstitial.GoogleInterstitial
import com.sollavo.core.utils.Logger.logD

class GoogleInterstitialAd(private val context: Context?, private var adLoadListener: AdLifecycleCallback)
    : InterstitialAdInterface {

    companion object {
        const val TAG = "GOOGLE_INTERSTITIAL"
    }

    private var adsModel: AdsModel? = null
    private var mAdmobAd: GoogleInterstitial? = null
    private var mAdmobNoVideo: GoogleInterstitial? = null

    /**
     * Does nothing when the no-video id is null or empty. The wrapper is created only once and
     * then reused, and each call starts another load on it.
     */
    private fun initAdWithNoVideo() {
        adsModel?.interstitialNoVideo?.takeIf { it.isNotEmpty() }?.let {
            if (mAdmobNoVideo == null) {
                context?.let {
                    mAdmobNoVideo = GoogleInterstitial(it, adsModel?.interstitialNoVideo ?: "", adLoadListener)
                    logD("$TAG: initAds(). Init AdMob interstitial ad no video")
                }
            }
            mAdmobNoVideo?.loadAd()
        }
    }

    private fun initAdWithVideo() {
        adsModel?.interstitialUnitId?.takeIf { it.isNotEmpty() }?.let {
            if (mAdmobAd == null) {
                context?.let {
                    mAdmobAd = GoogleInterstitial(it, adsModel?.interstitialUnitId ?: "", adLoadListener)
                    logD("$TAG: initAds(). Init AdMob interstitial ad")
                }
            }
            mAdmobAd?.loadAd()
        }
    }

    private fun requestAds() {
        mAdmobAd?.loadAd()
        mAdmobNoVideo?.loadAd()
    }

    override fun cancelAll() {
        mAdmobAd?.destroy()
        mAdmobAd = null

        mAdmobNoVideo?.destroy()
        mAdmobNoVideo = null
    }

    override fun getAdType() = InterstitialAdInterface.AdType.GOOGLE
    override fun isAdLoaded(): Boolean {
        logD("$TAG:  Check Ad loaded")
        // Counts an ad as loaded only when one of the wrappers holds a loaded ad not yet shown.
        return mAdmobAd?.isLoaded == true || mAdmobNoVideo?.isLoaded == true
    }

    /**
     * Reports the video wrapper's loading state whenever that wrapper exists; the no-video wrapper
     * is checked only when the video one is null.
     */
    override fun isAdLoading(): Boolean {
        logD("$TAG:  Check Ad is loading")
        val ad = mAdmobAd ?: mAdmobNoVideo
        if (ad == null) return false
        return ad.isLoading
    }

    override fun isAdShowing(): Boolean {
        if (mAdmobAd?.isShowing == true) return true
        if (mAdmobNoVideo?.isShowing == true) return true
        return false
    }

    override fun load() {
        requestAds()
    }

    /**
     * Only wrappers created after this call get the new listener, because existing wrappers keep
     * the one they were given at construction.
     */
    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    override fun setupWithAdsModel(adsModel: AdsModel) {
        this.adsModel = adsModel
        initAdWithVideo()
        initAdWithNoVideo()
    }

    /**
     * When nothing is playing, the video unit is shown; otherwise the no-video unit is shown. True
     * means the chosen wrapper existed and show was called; false means that wrapper was null.
     */
    override fun showWithRecycler(isPlaying: Boolean, activity: Activity, recycler: RecyclerView?): Boolean {
        if (!isPlaying) {
            mAdmobAd?.let {
                it.show(activity)
                logD("$TAG: showInterstitial(). Simple AdMob interstitial ad show")
                return true
            }
        } else {
            mAdmobNoVideo?.let {
                it.show(activity)
                logD("$TAG: showInterstitial(). NoVideo AdMob interstitial ad show")
                return true
            }
        }
        return false
    }
}
