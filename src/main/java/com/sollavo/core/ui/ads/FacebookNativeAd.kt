/*
 * Loads a batch of Facebook native ads one after another and builds views for them.
 * attacheAdsModel supplies the unit IDs. load(maxCount) resets the counter and starts the first
 * request on the main thread, posting through a handler when it is called from another thread.
 * Each onAdLoaded hands the ad to OnAdLoadListener and, until maxCount ads have arrived, creates a
 * new NativeAd and requests again, so requests run one at a time. The text accessors and
 * getViewWithAd take ads passed back as Any, and clear drops the listener so later callbacks go
 * nowhere.
 */
package com.sollavo.core.ui.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.clockbyte.admobadapter.AdViewHelper
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdInterface.AdType
import com.sollavo.core.ui.ads.AdInterface.OnAdLoadListener
import com.sollavo.core.utils.Logger
import com.bralevio.v2.rc.R
import java.lang.ref.WeakReference

/**
 * Class for initializing Facebook native ads and then showing them in app.
 */
class FacebookNativeAd(
    context: Context,
    private var adLoadListener: OnAdLoadListener?,
    private val isFallback: Boolean = false
) : SollavoNativeAd, NativeAdListener {

    private val adType: AdType = AdType.FACEBOOK

    /**
     * Held weakly, so this loader does not keep the context alive.
     */
    private var mContext: WeakReference<Context> = WeakReference(context)
    private var facebookAdLoader: NativeAd? = null
    private var facebookReleaseUnitId: String? = null
    private var facebookDefaultAd: String? = null

    /**
     * maxFetchAdsCount is the batch size given to load(), and adLoaded counts the ads fetched in
     * the current batch.
     */
    private var maxFetchAdsCount: Int = 0
    private var adLoaded: Int = 0

    /**
     * A message with what == 1 starts a load; load() uses it to move work onto the main thread.
     */
    private val facebookHandler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) loadFacebookAd()
        }
    }

    /**
     * registerFacebookAd rebuilds this together with every new NativeAd, so it always belongs to
     * the current loader.
     */
    private lateinit var loadAdConfig: NativeAdBase.NativeLoadAdConfig

    /**
     * Picks the large or regular layout and makes it fill its FrameLayout parent.
     */
    private fun createView(isLarge: Boolean): View {
        val inflater = mContext.get()?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val adView: View = if (isLarge) {
            inflater.inflate(R.layout.facebook_ad_view_item_large, null, false)
        } else {
            inflater.inflate(R.layout.facebook_ad_view_item, null, false)
        }
        adView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        return adView
    }

    /**
     * Fallback mode rejects blank IDs, while the main mode rejects only null or empty ones. For
     * example, " " counts as an existing release unit ID but not as a default ID.
     */
    override fun adExists(): Boolean {
        return if (isFallback) {
            !facebookDefaultAd.isNullOrBlank()
        } else {
            !facebookReleaseUnitId.isNullOrEmpty()
        }
    }

    override fun adIcon(ad: Any): Any? {
        return if (ad is NativeAd) ad.adIcon else null
    }

    override fun attacheAdsModel(adsModel: AdsModel) {
        facebookDefaultAd = adsModel.facebookNativeAd
        facebookReleaseUnitId = adsModel.advancedNativeAd
    }

    override fun body(ad: Any): CharSequence? {
        return if (ad is NativeAd) ad.adBodyText else null
    }

    override fun clear() {
        adLoadListener = null
    }

    override fun getAdType(): AdType {
        return adType
    }

    override fun getViewWithAd(ad: Any, isLarge: Boolean): View {
        val adView = createView(isLarge)
        val nativeAd = ad as NativeAd
        AdViewHelper.bindFacebookNativeAdView(adView, nativeAd, isLarge)
        return adView
    }

    override fun header(ad: Any): CharSequence? {
        return if (ad is NativeAd) ad.adHeadline else null
    }

    /**
     * Valid only when both headline and body are non-empty. Anything that is not a NativeAd fails,
     * because header returns null for it.
     */
    override fun isAdValid(ad: Any): Boolean {
        return !TextUtils.isEmpty(header(ad))
                && !TextUtils.isEmpty(body(ad))
    }

    /**
     * Example: load(3) resets adLoaded to 0, three onAdLoaded callbacks raise it to 3, and the
     * third callback no longer triggers a request.
     */
    override fun load(maxCount: Int) {
        maxFetchAdsCount = maxCount
        this.adLoaded = 0
        Logger.logD("FacebookNative: Load $maxFetchAdsCount Facebook ads")
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            loadFacebookAd()
        } else {
            facebookHandler.obtainMessage(1).sendToTarget()
        }
    }

    /**
     * When no loader exists yet, one is created first. An existing loader that is neither loaded
     * nor invalidated is requested again as it is.
     */
    private fun loadFacebookAd() {
        // A loaded or invalidated ad is replaced by a fresh one before loading the next
        facebookAdLoader?.apply {
            if (isAdLoaded || isAdInvalidated) {
                registerFacebookAd()
                Logger.logD("FacebookNative: Init facebook Ad")
            }
        } ?: run {
            registerFacebookAd()
            Logger.logD("FacebookNative: Init facebook Ad")
        }
        Logger.logD("FacebookNative: Load facebook Ad")
        try {
            // Any exception from the request is reported to the listener with error code -1.
            facebookAdLoader!!.loadAd(loadAdConfig)
        } catch (ex: Exception) {
            Logger.logE("FacebookNative: Cannot load the facebook Ad", ex)
            adLoadListener?.onError(adType, -1, ex.message)
        }
    }

    /**
     * Fallback always uses facebookDefaultAd. Otherwise the release ID is used, unless it is
     * empty, in which case the literal string below is sent.
     */
    @Synchronized
    private fun registerFacebookAd() {
        val facebookUnitId = when {
            isFallback -> facebookDefaultAd
            TextUtils.isEmpty(facebookReleaseUnitId) -> "YOUR_FACEBOOK_PLACEMENT_ID"
            else -> facebookReleaseUnitId
        }
        facebookAdLoader =  NativeAd(mContext.get(), facebookUnitId)
        loadAdConfig = facebookAdLoader!!.buildLoadAdConfig().withAdListener(this).build()
    }

    override fun onAdClicked(ad: Ad?) {
        Logger.logD("FacebookNative: onAdClicked")
        adLoadListener?.onAdClicked()
    }

    /**
     * The count rises after the listener gets the ad, and the next request follows only while the
     * count is below maxFetchAdsCount.
     */
    override fun onAdLoaded(ad: Ad?) {
        Logger.logD("FacebookNative: onAdLoaded")
        adLoadListener?.onAdFetched(this, ad)
        adLoaded++
        if (adLoaded < maxFetchAdsCount) {
            loadFacebookAd()
        }
    }

    /**
     * An error ends the batch, because no further request is made from here.
     */
    override fun onError(ad: Ad?, adError: AdError?) {
        Logger.logD("FacebookNative: onError")
        adLoadListener?.onError(adType, adError?.errorCode!!, adError.toString())
    }

    override fun onLoggingImpression(ad: Ad?) {
        Logger.logD("FacebookNative: onLoggingImpression")
        adLoadListener?.onAdImpression()
    }

    override fun onMediaDownloaded(ad: Ad?) {
        Logger.logD("FacebookNative: Facebook onMediaDownloaded")
    }

    companion object {
        const val TAG: String = "FacebookNative"
    }
}
