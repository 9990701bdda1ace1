/*
 * Loads one native ad at a time from either Google AdMob or Facebook Audience Network, chosen by
 * the network named in the model given to attachAdsModel, and hands each usable ad to every
 * registered AdmobListener. prefetchAd registers a listener and calls fetchAd, which uses
 * lockFetch so that only one request runs until a success or failure callback clears it. When a
 * Google load fails and a Facebook default placement is set, the fetcher falls back to Facebook,
 * and a Facebook failure can retry Google. Without that placement it reports both networks failed
 * and retries after five seconds. mFetchFailCount counts failures in a row, every retry path stops
 * once it reaches 6, and any loaded ad resets it to 0.
 */
package com.clockbyte.admobadapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.Logger
import java.util.concurrent.atomic.AtomicBoolean

class AdmobFetcherV2 {
    private var adLoader: AdLoader? = null
    private var admobReleaseUnitId: String? = null
    private var facebookAdLoader: NativeAd? = null
    private var facebookDefaultAd: String? = null
    /**
     * Failures in a row across both networks; each retry path checks that it is below 6, and a
     * successful load from either network sets it back to 0. Example: after five failures it holds
     * 5, so one more retry runs; the sixth failure makes it 6 and retries stop.
     */
    private var mFetchFailCount = 0
    /**
     * Set when the last Google load failed and cleared when a Google ad arrives; it makes
     * registerFacebookAd use the Facebook default placement and lets a Facebook error retry
     * Google.
     */
    private var googleAdFailed = false
    private var isGoogleAd = false
    /**
     * Built by registerFacebookAd together with the listener; loadFacebookAd registers first
     * whenever facebookAdLoader is null, so this is set before its first use.
     */
    private lateinit var loadAdConfig: NativeAdBase.NativeLoadAdConfig

    private val TAG: String = AdmobFetcherV2::class.java.simpleName
    private val mContext: Context
    /**
     * Because this is a set, adding the same listener twice has no effect, and the notification
     * order is unspecified.
     */
    private val mAdNativeListeners: MutableSet<AdmobListener> = HashSet()

    var testDeviceId: String? = null
    /**
     * True while a request is in flight; fetchAd sets it, and every load success or failure
     * callback of either network clears it.
     */
    var lockFetch = AtomicBoolean()

    constructor(mContext: Context) {
        this.mContext = mContext
        AdsManager.muteMobileAd(true)
    }

    /**
     * Reports failure for both networks, Google first (true) and then Facebook (false).
     */
    private fun adFailed() {
        notifyLoadAdFailed(true)
        notifyLoadAdFailed(false)
    }

    /**
     * An ad qualifies only as a Facebook NativeAd whose headline and body are both non-empty; null
     * or any other Ad type is rejected.
     */
    private fun canUseThisFacebookAd(adNative: Ad?): Boolean {

        return if (adNative is NativeAd) {
            val title = adNative.adHeadline
            val text = adNative.adBodyText
            !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)
        } else false
    }

    /**
     * Same rule as canUseThisFacebookAd, applied to a Google native ad.
     */
    private fun canUseThisGoogleAd(adNative: com.google.android.gms.ads.nativead.NativeAd?): Boolean {
        if (adNative != null) {
            val title = adNative.headline
            val text = adNative.body
            return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)
        }
        return false
    }


    @Synchronized
    private fun fetchAd() {
        if (isAdExists) {
            Logger.logD("$TAG: Fetching Ad now")

            // getAndSet returns the old value, so a caller arriving while a request is in flight
            // returns here and gets that request's result through its listener.
            if (lockFetch.getAndSet(true)) return
            if (isGoogleAd) {
                loadSingleGoogleAd()
            } else {
                // Facebook loading runs on the main thread; when fetchAd is called from another
                // thread, the load is posted through facebookHandler instead.
                if (Looper.getMainLooper().thread == Thread.currentThread()) {
                    loadFacebookAd()
                } else
                    facebookHandler.obtainMessage(1).sendToTarget()
            }
        } else {
            // With neither an AdMob unit nor a Facebook placement, listeners hear that both
            // networks failed, and no retry is scheduled.
            adFailed()
            Logger.logD("$TAG: Ad doesn't exists. Skip ad request")
        }
    }

    @Synchronized
    private fun getAdRequest(): AdRequest {
        // A fresh request with no extras is built for each load.
        return AdRequest.Builder().build()
    }

    private fun googleAdFailed() {
        lockFetch.set(false)
        mFetchFailCount++
        if (!TextUtils.isEmpty(facebookDefaultAd)) {
            googleAdFailed = true
            notifyLoadAdFailed(true)
            if (mFetchFailCount < 6)
                loadFacebookAd()
        } else {
            googleAdFailed = true
            adFailed()
            prefetchAdWithDelay(5000)
        }
    }


    /**
     * Runs loadFacebookAd on the main looper for message code 1, which fetchAd sends when it is
     * called off the main thread; any other code is ignored.
     */
    private val facebookHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what != 1) return
            loadFacebookAd()
        }
    }

    private fun loadFacebookAd() {
        // A fresh NativeAd and config are registered when none exists or when the current one has
        // already loaded or been invalidated, so each instance is loaded only once.
        if (facebookAdLoader == null || facebookAdLoader!!.isAdLoaded || facebookAdLoader!!.isAdInvalidated) {
            registerFacebookAd()
            Logger.logD("$TAG: Init facebook Ad")
        }
        Logger.logD("$TAG: Load facebook Ad")
        try {
            facebookAdLoader!!.loadAd(loadAdConfig)
        } catch (e: Exception) {
            // Exceptions thrown by loadAd are only logged.
            Logger.logE("$TAG: Cannot load the facebook Ad", e)
        }

    }

    private fun loadSingleGoogleAd() {
        if (isGoogleAd) {
            Logger.logD("$TAG: Load Single google ad")
            // The loader is built here if attachAdsModel did not build it, for example after
            // setGoogleAd switched to Google.
            if (adLoader == null) {
                setupGoogleAds()
            }
            adLoader?.loadAd(getAdRequest())
        }
    }

    private fun notifyFacebookAdFetched(adNative: Ad) {
        // With nobody listening, the ad is destroyed at once instead of being kept.
        if (mAdNativeListeners.size == 0) {
            adNative.destroy()
            return
        }
        for (listener in mAdNativeListeners) {
            listener.onFacebookAdFetched(adNative)
        }
    }

    private fun notifyGoogleAdFetched(adNative: com.google.android.gms.ads.nativead.NativeAd) {
        if (mAdNativeListeners.size == 0) {
            adNative.destroy()
            return
        }
        for (listener in mAdNativeListeners) {
            listener.onGoogleAdFetched(adNative)
        }
    }

    private fun notifyLoadAdFailed(isGoogle: Boolean) {
        for (listener in mAdNativeListeners) {
            listener.onLoadAdFailed(isGoogle)
        }
    }

    @Synchronized
    private fun onFacebookAdFetched(adNative: Ad) {
        // Ads missing a headline or body are destroyed without notice; lockFetch is cleared
        // either way, so the next fetch starts.
        lockFetch.set(false)
        if (canUseThisFacebookAd(adNative)) {
            Logger.logD("$TAG: Facebook onAdFetched")
            notifyFacebookAdFetched(adNative)
        } else {
            adNative.destroy()
        }
    }

    @Synchronized
    private fun onGoogleAdFetched(adNative: com.google.android.gms.ads.nativead.NativeAd) {
        // Mirrors onFacebookAdFetched: the lock is cleared first, and unusable Google ads are
        // destroyed without any notice.
        lockFetch.set(false)
        if (canUseThisGoogleAd(adNative)) {
            Logger.logD("$TAG: Google onAdFetched")
            notifyGoogleAdFetched(adNative)
        } else {
            adNative.destroy()
        }
    }


    private fun prefetchAdWithDelay(delayMillis: Long) {
        // Example: called when the failure count is 4, it posts fetchAd to the main looper; at a
        // count of 6 it only logs.
        if (mFetchFailCount < 6) {
            Logger.logD("$TAG: fetch ad from prefetchAds() with delay of $delayMillis milliseconds")
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ fetchAd() }, delayMillis)
        } else Logger.logD("$TAG: Reached the limit of ad load fails. Do nothing")
    }

    @Synchronized
    private fun registerFacebookAd() {

        // After a Google failure the Facebook default placement is used; otherwise the AdMob unit
        // id is passed as the Facebook placement, or the Facebook default one when it is empty.
        val unitId = when {
            googleAdFailed -> {
                facebookDefaultAd
            }
            TextUtils.isEmpty(admobReleaseUnitId) -> {
                facebookDefaultAd
            }
            else -> admobReleaseUnitId
        }

        facebookAdLoader = NativeAd(mContext, unitId)

        val adListener: NativeAdListener = object : NativeAdListener {
            override fun onAdClicked(ad: Ad) {
                Logger.logD("$TAG: Facebook onAdClicked")
            }

            override fun onAdLoaded(ad: Ad) {
                Logger.logD("$TAG: Facebook onAdLoaded")
                // A Facebook load ends the failure streak, so later retry paths start counting
                // from 0 again.
                mFetchFailCount = 0
                onFacebookAdFetched(ad)
            }

            override fun onError(ad: Ad, adError: AdError) {
                Logger.logD("$TAG: Facebook onAdFailedToLoad " + adError.errorMessage)
                lockFetch.set(false)
                mFetchFailCount++
                notifyLoadAdFailed(false)

                // Google is retried only when Google is the chosen network, its last load failed
                // and the streak is under 6; otherwise the chain stops until the next prefetchAd.
                if (mFetchFailCount < 6 && isGoogleAd && googleAdFailed)
                    loadSingleGoogleAd()
            }

            override fun onLoggingImpression(ad: Ad) {
                Logger.logD("$TAG: Facebook onLoggingImpression")
            }

            override fun onMediaDownloaded(ad: Ad) {
                Logger.logD("$TAG: Facebook onMediaDownloaded")
            }
        }

        // The listener is bound through this config, which loadFacebookAd passes to loadAd.
        loadAdConfig = facebookAdLoader!!.buildLoadAdConfig()
                .withAdListener(adListener)
                .build()
    }

    @Synchronized
    private fun setupGoogleAds() {

        if (isGoogleAd) {
            // An empty unit id is passed when none is configured; isAdExists still lets fetchAd
            // proceed if a Facebook placement exists.
            val unitId = if (TextUtils.isEmpty(admobReleaseUnitId)) "" else admobReleaseUnitId!!
            val options = VideoOptions.Builder().setStartMuted(true).build()
            adLoader = AdLoader.Builder(mContext, unitId)
                    .forNativeAd { unifiedNativeAd ->
                        googleAdFailed = false
                        mFetchFailCount = 0
                        onGoogleAdFetched(unifiedNativeAd)
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            super.onAdFailedToLoad(loadAdError)
                            Logger.logD("$TAG: Google onAdFailedToLoad ${loadAdError.code}")
                            googleAdFailed()
                        }
                    })
                    .withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(options)
                            .build()).build()
        }
    }

    @Synchronized
    fun addListener(listener: AdmobListener) {
        mAdNativeListeners.add(listener)
    }

    fun attachAdsModel(adsModel: AdsModel) {
        // The match is exact, so any other network value, including null, selects Facebook.
        isGoogleAd = TextUtils.equals("adMob", adsModel.adNetwork)
        admobReleaseUnitId = adsModel.advancedNativeAd
        facebookDefaultAd = adsModel.facebookNativeAd
        // The Google loader is built here when AdMob is chosen, so this should be called before
        // prefetchAd.
        setupGoogleAds()
    }

    /**
     * True when either an AdMob unit or a Facebook default placement is set.
     */
    val isAdExists: Boolean
        get() = !TextUtils.isEmpty(admobReleaseUnitId) || !TextUtils.isEmpty(facebookDefaultAd)

    /**
     * fetch an ad
     * to get a fetched ad in a listener you have to implement AdmobListener
     */
    @Synchronized
    fun prefetchAd(listener: AdmobListener) {
        Logger.logD("$TAG: fetch ad from prefetchAds() method")
        // The listener is added before fetching so it hears this request's result; if a request is
        // already in flight, it hears that request's result instead.
        addListener(listener)
        fetchAd()
    }

    /**
     * Remove a listener
     */
    @Synchronized
    fun removeListener(listener: AdmobListener) {
        mAdNativeListeners.remove(listener)
    }

    @Deprecated("")
    fun setGoogleAd(googleAd: Boolean) {
        // Only flips the network choice; loaders that were already built stay as they are.
        isGoogleAd = googleAd
    }

    interface AdmobListener {
        fun onFacebookAdFetched(ad: Ad?)
        fun onGoogleAdFetched(ad: com.google.android.gms.ads.nativead.NativeAd?)
        /**
         * isGoogle tells which network failed; adFailed sends this callback once with each value.
         */
        fun onLoadAdFailed(isGoogle: Boolean)
    }

    companion object {
        private const val MAX_FETCH_ATTEMPT = 3
    }
}
