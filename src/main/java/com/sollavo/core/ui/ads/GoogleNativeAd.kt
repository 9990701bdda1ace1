/*
 * Loads Google native ads in batches and turns them into views. attacheAdsModel stores the native
 * unit id and builds the AdLoader, so it must run before load, or the lateinit loader throws. The
 * loader passes each returned ad to the listener's onAdFetched. This class is registered as the
 * loader's AdListener and forwards click, close, impression, open and failure events to the same
 * listener. The accessor methods read headline, body and icon from NativeAd objects and return
 * null for any other type.
 */
package com.sollavo.core.ui.ads

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.clockbyte.admobadapter.AdViewHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger.logD
import com.bralevio.v2.rc.R

class GoogleNativeAd(
    private val mContext: Context,
    private var adLoadListener: AdInterface.OnAdLoadListener?
) : AdListener(), SollavoNativeAd {

    companion object {
        const val TAG = "GoogleNative"
    }

    init {
        AdsManager.muteMobileAd(true)
    }


    private var admobReleaseUnitId: String? = null

    private lateinit var adLoader: AdLoader

    private val adType = AdInterface.AdType.GOOGLE

    /**
     *  Create view for ad
     */
    private fun createView(isLarge: Boolean): View {
        // The view is inflated with no parent, so the layout params are set here to fill a
        // FrameLayout parent.
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = if (isLarge) R.layout.ad_unified_view_item_large else R.layout.ad_unified_view_item
        return (inflater.inflate(layout, null, false) as NativeAdView).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * A new AdRequest is built on every access.
     */
    @get:Synchronized
    private val adRequest: AdRequest
        get() = AdRequest.Builder().build()

    /**
     *  Load multiple google ads
     */
    private fun loadMultipleGoogleAds(adCount: Int) {
        // Caps the batch at five, so a request for 8 loads 5 and a request for 3 loads 3. Zero or
        // negative values pass through unchanged.
        val count: Int = if (adCount > 5) 5 else adCount

        logD("GOOGLE_NATIVE_AD: Load $count google ad(s)")

        adLoader.loadAds(adRequest, count)
    }

    /**
     *  Setup google ads
     */
    @Synchronized
    private fun setupGoogleAds() {
        // Null and empty ids both become an empty string, so the non-null assertion below never
        // fails.
        val unitId = if (TextUtils.isEmpty(admobReleaseUnitId)) "" else admobReleaseUnitId
        val videoOptions =
            VideoOptions.Builder().setStartMuted(true).build()
        // Ads start muted, and each call replaces the previous loader.
        adLoader = AdLoader.Builder(mContext, unitId!!)
            .forNativeAd { unifiedNativeAd ->
                adLoadListener?.onAdFetched(this, unifiedNativeAd)
            }
            .withAdListener(this)
            .withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(videoOptions).build())
            .build()
    }

    override fun adExists(): Boolean = !admobReleaseUnitId.isNullOrEmpty()

    override fun adIcon(ad: Any) = if (ad is NativeAd) ad.icon else null

    override fun attacheAdsModel(adsModel: AdsModel) {
        admobReleaseUnitId = adsModel.advancedNativeAd
        setupGoogleAds()
    }

    override fun body(ad: Any) = if (ad is NativeAd) ad.body else null

    /**
     *  Drop the listener
     */
    override fun clear() {
        // After this, fetched ads and lifecycle events still arrive but are not forwarded
        // anywhere.
        adLoadListener = null
    }

    /**
     *  Get ad type
     */
    override fun getAdType() = adType

    /**
     *  Bind the native ad to a new view
     */
    override fun getViewWithAd(ad: Any, isLarge: Boolean): View {
        val adView = createView(isLarge)
        if (adView is NativeAdView)
            // The ad is cast to NativeAd, so passing any other type throws ClassCastException.
            AdViewHelper.bindUnifiedView(adView, ad as NativeAd, isLarge)
        return adView
    }

    override fun header(ad: Any) = if (ad is NativeAd) ad.headline else null

    /**
     * An ad is valid only with a non-empty headline and body, so an object that is not a NativeAd
     * is never valid.
     */
    override fun isAdValid(ad: Any) = !TextUtils.isEmpty(header(ad)) && !TextUtils.isEmpty(body(ad))

    /**
     *  Call for loading ads
     */
    override fun load(maxCount: Int) {
        loadMultipleGoogleAds(maxCount)
    }

    override fun onAdClicked() {
        super.onAdClicked()
        adLoadListener?.onAdClicked()
    }

    override fun onAdClosed() {
        super.onAdClosed()
        adLoadListener?.onAdClosed()
    }

    /**
     *  Callback for failed ad load
     */
    override fun onAdFailedToLoad(loadError: LoadAdError) {
        // The error code is forwarded with a fixed message, and the superclass handler is not
        // called here.
        logD("GoogleNativeAd: Google onAdFailedToLoad $loadError")
        adLoadListener?.onError(adType, loadError.code, "Failed to load Google Ad")
    }

    override fun onAdImpression() {
        super.onAdImpression()
        adLoadListener?.onAdImpression()
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        adLoadListener?.onAdLoaded()
    }

    override fun onAdOpened() {
        super.onAdOpened()
        // An opened ad is reported to the listener as displayed.
        adLoadListener?.onAdDisplayed()
    }
}
