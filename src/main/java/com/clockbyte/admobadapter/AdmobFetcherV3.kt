/*
 * Keeps one shared cache of native ads and refills it through a single loader that switches
 * between the Google and Facebook networks. Callers get the instance, attach an ads model (which
 * creates the loader), register listeners, then call fetchAd or getFetchedAd. The loader answers
 * through the OnAdLoadListener callbacks, which add results to caughtAds and notify listeners once
 * a batch has fully answered. A request needs the caller's permission, 30 seconds since the last
 * finished batch, and either shown ads or too few ads. lockFetch stops a second batch while one
 * runs, and errors switch network and retry until three consecutive errors have been counted.
 */
package com.clockbyte.admobadapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdInterface
import com.sollavo.core.ui.ads.AdInterface.AdState
import com.sollavo.core.ui.ads.AdInterface.AdType
import com.sollavo.core.ui.ads.AdInterface.OnAdLoadListener
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.ui.ads.FacebookNativeAd
import com.sollavo.core.ui.ads.GoogleNativeAd
import com.sollavo.core.ui.ads.NativeAdObj
import com.sollavo.core.ui.ads.SollavoNativeAd
import com.sollavo.core.utils.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so instances come only from getInstance, and the context given on
 * the first call is the one kept.
 */
class AdmobFetcherV3 private constructor(context: Context) : OnAdLoadListener {

    /**
     * Holds every usable ad received so far. Order matters: getFetchedAd(position) indexes into
     * it, and sortList moves shown entries to the end.
     */
    private val caughtAds = ArrayList<NativeAdObj>()
    /**
     * Loaders created later call mContext.get()!!, so the context must still be alive when setup
     * or a network switch happens.
     */
    private val mContext: WeakReference<Context>
    private var ad: SollavoNativeAd? = null
    /**
     * adsFetchedCount counts answers in the current batch; adsCount is the batch size, 5 until
     * getAdsToRequest sets it.
     */
    private var adsFetchedCount = 0
    private var adsCount = 5
    private val mAdNativeListeners: MutableSet<AdmobListener>
    /**
     * Counts consecutive errors and is reset to 0 only when a batch completes.
     */
    private var mFetchFailCount: Int = 0
    private var nativeAdType: AdType = AdType.GOOGLE
    private lateinit var adsModel: AdsModel
    private var lastFinishedRequestTime: Long = 0
    /**
     * True while a batch is in flight. fetchAd and loadAds set it; batch completion, onError and a
     * zero-sized request clear it.
     */
    private val lockFetch = AtomicBoolean()
    /**
     * The last adCount passed to fetchAd. updateFetchedAds uses it as the target list size, and
     * sortList reuses it for its retry.
     */
    private var originalAdsToRequest: Int = 0
    private var isLarge = true
    private var googleAdFailed: Boolean = false
    private var allowAdRequest: Boolean = false


    init {
        mContext = WeakReference(context)
        mAdNativeListeners = HashSet()
        AdsManager.muteMobileAd(true)
    }

    private fun logD(message: String) {
        Logger.logD("$TAG: $message")
    }

    private fun addNewAd(adNative: SollavoNativeAd, ad: Any?) {
        logD("Add new caught ad to the list")
        val newAd = NativeAdObj(adNative, ad, AdState.LOADED)
        caughtAds.add(newAd)
    }

    /**
     * Returns true when no entry is LOADED, which includes an empty list.
     */
    private fun adsShown(): Boolean {
        logD("Check if any each loaded ad have been shown")
        var shown = true
        for (adObj in caughtAds) {
            if (adObj.adState === AdState.LOADED) {
                logD("Found not shown ad")
                shown = false
            }
        }
        return shown
    }

    private fun allowRequestByTime(): Boolean {
        // The elapsed time is in milliseconds, so 30000 means 30 seconds; with
        // lastFinishedRequestTime still 0, the first check passes.
        val milliseconds = System.currentTimeMillis() - lastFinishedRequestTime

        logD("Previous ad was requested " + milliseconds + " seconds ago")

        return milliseconds > 30000
    }

    private fun allowedRequest(adCount: Int): Boolean {
        // Example: permission given, 40 s since the last batch, and 3 ads all LOADED. With adCount
        // 3 the list is enough and nothing is shown, so the result is false; with adCount 5 it is
        // too short, so the result is true.
        val allow = allowAdRequest && allowRequestByTime() && (adsShown() || !isEnoughAdsLoaded(adCount))

        logD("Check allow ad request: $allow")

        return allow
    }

    private fun canUseThisAd(adNative: SollavoNativeAd, ad: Any?): Boolean {
        return ad != null && adNative.isAdValid(ad)
    }

    private fun facebookAdFailed() {
        logD("Failed o request Facebook ad. Try to request Google Ad")
        // The loader is replaced only when it isn't already Google, and the old loader is cleared
        // first.
        if (ad !is GoogleNativeAd) {
            ad?.clear()
            ad = GoogleNativeAd(mContext.get()!!, this)
        }

        loadAds()
    }

    private fun getAdInList(): NativeAdObj? {
        for (ad in caughtAds) {
            if (ad.adState === AdState.LOADED) {
                return ad
            }
        }

        return null
    }

    // Get how many ad objects we should request
    // @param adCount: REQUESTED count of ad objects
    private fun getAdsToRequest(adCount: Int = 0): Int {
        // Example: 4 cached ads, 2 of them SHOWN, adCount 5 gives 1 missing plus 2 shown, so 3.
        // With an empty list, adCount 0 gives 5 and adCount 8 gives 8, since the cap applies only
        // to a non-empty list.
        var adCount = adCount

        if (caughtAds.size == 0) {
            // If ad list is empty and we don't ask ad number
            // return standard 5 ads to fill the list,
            // otherwise return asked number
            if (adCount == 0) {
                adCount = 5
            }
        }
        // Request the missing difference to the requested count
        // plus one ad for every already shown ad
        else {
            var toRequest = 0

            if (caughtAds.size < adCount) {
                toRequest += adCount - caughtAds.size
            }

            for (adObj in caughtAds) {
                if (adObj.adState === AdState.SHOWN) {
                    toRequest += 1
                }
            }

            // Don't allow request more than 5 ads
            adCount = if (toRequest > MAX_FETCH_ATTEMPT) MAX_FETCH_ATTEMPT else toRequest
        }

        logD("get how many ad to request: $adCount")

        return adCount
    }

    private fun googleAdFailed() {
        logD("Failed o request Google ad. try to request Facebook Ad")


        if (ad !is FacebookNativeAd) {
            ad?.clear()
            ad = FacebookNativeAd(mContext.get()!!, this, true)
        }

        loadAds()

    }

    private fun isEnoughAdsLoaded(adsCount: Int): Boolean {
        return caughtAds.size >= adsCount
    }

    /**
     * Reattaches the model to what may be a freshly created loader. Once three errors are counted
     * nothing loads, and lockFetch stays cleared by onError.
     */
    private fun loadAds() {
        ad?.attacheAdsModel(adsModel)
        if (mFetchFailCount < 3) {
            lockFetch.set(true)
            ad?.load(adsCount)
        }
    }

    /**
     * Listeners receive caughtAds itself, so later changes to the cache show up in the list they
     * were given.
     */
    private fun notifyAdFetched(fetchedAds: ArrayList<NativeAdObj>) {
        logD("Notify needed ads count fetched")
        for (listener in mAdNativeListeners) {
            listener.onAdFetched(fetchedAds)
        }
    }

    private fun notifyLoadAdFailed(adType: AdType) {
        logD("ad failed to fetch")
        for (listener in mAdNativeListeners) {
            listener.onLoadAdFailed(adType)
        }
    }

    /**
     * Synchronized because loader callbacks may arrive one by one. Every answer counts, usable or
     * not, and listeners are told once the count reaches adsCount.
     */
    @Synchronized
    private fun onNativeAdFetched(adNative: SollavoNativeAd, ad: Any?) {



        if (canUseThisAd(adNative, ad)) {
            logD(adNative.adType.toString() + " onAdFetched")
            updateFetchedAds(adNative, ad)
        } else {
            logD("Cannot use  ad with type " + adNative.adType + ". Some kind of data is missed")
        }
        adsFetchedCount++
        if (adsFetchedCount == adsCount) {
            mFetchFailCount = 0
            logD("The list of caught ads is full. Notify about this")
            lockFetch.set(false)
            lastFinishedRequestTime = System.currentTimeMillis()
            notifyAdFetched(caughtAds)
        }

    }

    private fun setAllowAdRequest(value: Boolean) {
        allowAdRequest = value

        // Withdrawing permission detaches every cached ad view from its parent.
        if (allowAdRequest) {
            logD("Allow ad request")
        } else {
            logD("Disallow ad request")
            clearAdsParent()
        }
    }

    @Synchronized
    private fun setupAd() {
        logD("Setup ad with type: $nativeAdType")
        // The type comes from attachAdsModel; any other type falls back to Google.
        ad = when (nativeAdType) {
            AdType.GOOGLE -> GoogleNativeAd(mContext.get()!!, this)
            AdType.FACEBOOK -> FacebookNativeAd(mContext.get()!!, this)
            else -> GoogleNativeAd(mContext.get()!!, this)
        }
    }

    private fun sortList() {
        var needSort = false

        // Bubble passes move each SHOWN entry behind the entries that are not shown. Example:
        // [SHOWN, LOADED, SHOWN, LOADED] becomes [LOADED, LOADED, SHOWN, SHOWN].
        for (i in 0 until caughtAds.size) {
            for (j in 0 until caughtAds.size - i - 1) {
                val current = caughtAds[j]
                val next = caughtAds[j+1]

                if (current.adState === AdState.SHOWN && next.adState !== AdState.SHOWN) {
                    caughtAds[j] = next
                    caughtAds[j+1] = current

                    needSort = true
                }
            }
        }


        // A swap restarts the 30-second timer, which delays the next request. When nothing moved,
        // fetchAd is tried again with the last requested count.
        if (needSort) {
            lastFinishedRequestTime = System.currentTimeMillis()

            logD("List sorted successfully")
        } else {
            logD("Nothing to sort in list. Wait for new ad request")
            // Try to fetch ad again
            fetchAd(allowAdRequest, originalAdsToRequest)
        }
    }

    private fun updateAd(adObj: NativeAdObj, adNative: SollavoNativeAd, ad: Any?) {
        logD("Update caught ad object with new ad")
        // The loader reference is swapped only when the network differs. Resetting the state to
        // LOADED lets getAdInList hand the slot out again.
        if (adObj.adNative.adType != adNative.adType) {
            adObj.adNative = adNative
        }
        adObj.adState = AdState.LOADED
        adObj.ad = ad
    }

    private fun updateFetchedAds(adNative: SollavoNativeAd, ad: Any?) {
        // Below the target size each ad is appended. At or above it, the first SHOWN slot is
        // reused after its view is detached; with no shown slot the ad is appended anyway, so the
        // list can grow past the target.
        if (caughtAds.size >= originalAdsToRequest) {
            logD("List of ads is filled. Search for shown ads to update")
            var index = -1
            for (adObj in caughtAds) {
                if (adObj.adState === AdState.SHOWN) {
                    removeViewParent(adObj.adView(isLarge))

                    index = caughtAds.indexOf(adObj)
                    break
                }
            }

            if (index >= 0) {
                logD("Update already shown ads")
                val adObj = caughtAds[index]
                updateAd(adObj, adNative, ad)
            } else {
                logD("Cannot update any ad. And ad cannot be skipped. Add ad to the list.")
                addNewAd(adNative, ad)
            }
        } else {
            addNewAd(adNative, ad)
        }
    }

    @Synchronized
    fun addListener(listener: AdmobListener) {
        logD("add ad listener: $listener")
        mAdNativeListeners.add(listener)
        logD("Listeners Count: " + mAdNativeListeners.size)
    }

    fun adsSize(): Int {
        return caughtAds.size
    }

    fun attachAdsModel(adsModel: AdsModel) {
        logD("attach Ads model")
        this.adsModel = adsModel
        nativeAdType = when {
            // TextUtils.equals compares exactly, so only "adMob" and "facebook" match and any
            // other value means Google.
            TextUtils.equals("adMob", adsModel.adNetwork) -> AdType.GOOGLE
            TextUtils.equals("facebook", adsModel.adNetwork) -> AdType.FACEBOOK
            else -> AdType.GOOGLE
        }

        // Until this runs there is no loader, so isAdExists is false and fetchAd returns without
        // requesting.
        setupAd()
        ad?.attacheAdsModel(this.adsModel)
    }

    fun clearAdsParent() {
        if (caughtAds.size > 0)
            for (adObj in caughtAds) {
                logD("Ad view with type: " + adObj.adNative.adType + " has a parent. Remove it")
                // removeViewParent empties the whole parent, not only the ad view.
                removeViewParent(adObj.adView(isLarge))
            }
    }

    @Synchronized
    fun fetchAd(allowAdRequest: Boolean, adCount: Int = 0) {
        setAllowAdRequest(allowAdRequest)

        // Stored before the permission check, so a refused request still changes the target used
        // by updateFetchedAds and sortList.
        originalAdsToRequest = adCount

        if (allowedRequest(adCount)) {
            // Without a loader the lock is never taken. Otherwise getAndSet claims it atomically,
            // and a call that finds it already true skips the request.
            if (!isAdExists() || lockFetch.getAndSet(true)) {
                logD("Ad doesn't exists OR already loading. Skip ad request")
                return
            }

            adsCount = getAdsToRequest(adCount)
            adsFetchedCount = 0
            // Zero means the list is full and nothing has been shown, so the lock is released at
            // once.
            if (adsCount > 0) {
                logD("Load $adsCount ads")
                // This calls the loader directly rather than loadAds, so the model is not
                // reattached here.
                ad?.load(adsCount)
            } else {
                logD("No need to request the ads. We have enough ads to show")
                lockFetch.set(false)
            }
        } else {
            logD("Load ads not allowed or too early to request ads")
        }


    }

    fun getFetchedAd(allowAdRequest: Boolean, position: Int): NativeAdObj? {
        setAllowAdRequest(allowAdRequest)
        logD("get caught ad")
        var ad: NativeAdObj? = null

        // A position past the end wraps around: with 3 ads, position 7 gives 7 % 3 = 1. An empty
        // list gives null.
        if (caughtAds.size > 0 && position < caughtAds.size) {
            logD("Successfully get ad at position $position")
            ad = caughtAds[position]
        } else if (caughtAds.size in 1..position) {
            val reduced = position % caughtAds.size
            logD("Position $position exceeds ads list size. Get ad at position $reduced")
            ad = caughtAds[position % caughtAds.size]
        } else {
            logD("CANNOT get ad at position $position")
            ad = null
        }

        // Once 30 seconds have passed since the last batch, each call sorts, and sortList may
        // start a new fetch.
        if (allowRequestByTime()) {
            logD("It's time to request new portion of ads, but not all of them were shown. Sort list")
            sortList()
        }

        return ad

    }

    fun isAdExists(): Boolean {
        logD("Check if ad exists")
        return ad?.adExists() ?: false
    }

    fun isLarge(): Boolean {
        return isLarge
    }

    override fun onAdClicked() {
        logD("on ad Clicked")
    }

    override fun onAdClosed() {
        logD("on ad Closed")
    }

    override fun onAdDisplayed() {
        logD("on ad Displayed")
    }

    override fun onAdFetched(loader: AdInterface, ad: Any?) {
        logD("on ad Fetched")
        // Loaders that aren't SollavoNativeAd are dropped without notice; a null ad counts as an
        // unusable answer.
        if (loader is SollavoNativeAd) {
            onNativeAdFetched(loader, ad)
        }
    }

    override fun onAdImpression() {
        logD("on ad Impression")
    }


    override fun onAdLoaded() {
        logD("on ad Loaded")
    }

    override fun onError(adType: AdType, errorCode: Int, errMessage: String?) {
        logD("Failed o request an ad with typ: $adType")
        // Listeners get the current loader's type, reported before the loader is switched below.
        notifyLoadAdFailed(ad!!.adType)

        lockFetch.set(false)

        // This count, checked in loadAds, decides whether the retry after a network switch still
        // loads.
        mFetchFailCount++

        when (adType) {
            AdType.GOOGLE -> googleAdFailed()
            AdType.FACEBOOK -> facebookAdFailed()
            else -> {
            }
        }

    }

    @Synchronized
    fun removeListener(listener: AdmobListener) {
        logD("remove ad listener: $listener")
        mAdNativeListeners.remove(listener)
        logD("Listeners Count: " + mAdNativeListeners.size)
    }

    fun removeViewParent(view: View) {
        val parent = view.parent
        // Every child of the parent is removed, so sibling views are detached too.
        if (parent is ViewGroup) {
            parent.removeAllViews()
            logD("Remove adView parent ")
        }
    }

    fun setLarge(large: Boolean) {
        isLarge = large
    }

    // Get first not shown ad in list, or the first one if all of them have been shown
    fun getFetchedAd(allowAdRequest: Boolean): NativeAdObj? {
        logD("get caught ad for single mode")
        // Takes the first LOADED entry. When none is left, it falls back to the first cached ad
        // and requests as many ads as the list holds (each one is shown, so capped at 5), or 1 for
        // an empty list.
        var ad = getAdInList()

        // All ads were shown, because there is no one in LOADED state
        if(ad == null) {
            logD("All ads were shown. Request new portion of ads")
            // Fetch new portion of ads
            if(caughtAds.size > 0) {

                ad = caughtAds[0]
                fetchAd(allowAdRequest, caughtAds.size)
            } else {
                fetchAd(allowAdRequest, 1)
            }

        }

        return ad
    }

    interface AdmobListener {
        fun onAdFetched(ads: ArrayList<NativeAdObj>)

        fun onLoadAdFailed(adType: AdType)
    }

    companion object {
        private val TAG = AdmobFetcherV3::class.java.simpleName

        /**
         * Caps the number of ads asked for in one batch.
         */
        private val MAX_FETCH_ATTEMPT = 5

        @JvmStatic
        private var instance: AdmobFetcherV3? = null

        @JvmStatic
        fun getInstance(context: Context): AdmobFetcherV3 {
            if (instance == null) {
                instance = AdmobFetcherV3(context)
            }
            return instance!!
        }
    }
}
