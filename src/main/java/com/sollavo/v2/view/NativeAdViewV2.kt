/*
 * Shows a NativeAdObj supplied by the shared AdmobFetcherV3 from getInstance(context), adding that
 * ad's own view as its child instead of inflating a layout. Views with the adIsSingle attribute
 * register as fetcher listeners through setAllowAdRequest and pull an ad in fetchAd whenever
 * onAdFetched fires. Other views show only what is passed to setupViewWithAd. A single view marks
 * its ad SHOWN when it adds the ad while visible, or later when it becomes VISIBLE. destroy
 * unregisters the listener.
 */
package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.clockbyte.admobadapter.AdmobFetcherV3
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdInterface
import com.sollavo.core.ui.ads.NativeAdObj
import com.sollavo.core.utils.Logger
import com.bralevio.v2.rc.R
import java.util.ArrayList

class NativeAdViewV2 : FrameLayout, AdmobFetcherV3.AdmobListener {

    companion object {
        private const val TAG = "NativeAdViewV2"
    }

    private var isLarge = true
    /**
     * Changed only through setAllowAdRequest on single views; it gates fetchAd and the SHOWN
     * marking.
     */
    private var allowedSingleAdRequest = true
    private var optimalHeight: Int = 0
    private var isSingle = false
    private var nativeAdObj: NativeAdObj? = null
    /**
     * Set once any ad view has been added and never reset here.
     */
    var adConfigured = false
    private var adFailedToLoad = false

    constructor(context: Context) : this(context, null, false)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, false)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, false)

    constructor(context: Context, isLarge: Boolean = false) : this(context, null, isLarge)

    constructor(context: Context, attrs: AttributeSet?, isLarge: Boolean) : this(context, attrs, 0, isLarge)

    constructor(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int,
            isLarge: Boolean
    ) : super(context, attrs, defStyleAttr) {
        context.obtainStyledAttributes(
                attrs,
                R.styleable.NativeAdViewV2,
                defStyleAttr,
                0
        ).apply {
            this@NativeAdViewV2.isLarge =
                    this.getBoolean(R.styleable.NativeAdViewV2_adIsLarge, isLarge)
            optimalHeight = this.getDimensionPixelOffset(
                    R.styleable.NativeAdViewV2_adOptimalHeight,
                    context.resources.getDimensionPixelSize(R.dimen.playlist_install_ad_height)
            )
            // Read only in the constructor, so a view's single mode is fixed for its lifetime.
            isSingle = this.getBoolean(R.styleable.NativeAdViewV2_adIsSingle, false)
            recycle()
        }
    }

    /**
     * Both the View visibility and the request flag must allow it.
     */
    private fun isVisible(): Boolean {
        return (visibility == View.VISIBLE && allowedSingleAdRequest)
    }

    /**
     * A view can have only one parent, and addView throws IllegalStateException otherwise. This
     * clears every child of the old parent, not only this view.
     */
    private fun View.removeViewFromParent() {
        Logger.logD("$TAG: remove parent from ad view if exists")
        val parent = this.parent
        if (parent is ViewGroup) {
            parent.removeAllViews()
        }
    }

    /**
     * Same sizing as in NativeAdView: a large ad gets optimalHeight pixels, otherwise
     * WRAP_CONTENT; nothing changes when the layout params are null.
     */
    private fun setupViewHeight(isAdSuccess: Boolean = true) {
        Logger.logD("$TAG: Setup view height. Is ad success: $isAdSuccess")
        layoutParams?.apply {
            height = when (isAdSuccess) {
                true -> if (isLarge) optimalHeight else LayoutParams.WRAP_CONTENT
                false -> 0
            }
            invalidate()
        }
    }

    fun attachAdsModel(adsModel: AdsModel) {
        AdmobFetcherV3.getInstance(context).attachAdsModel(adsModel)
    }

    fun destroy() {
        // Only single views register as listeners, so only they unregister here.
        if (isSingle) AdmobFetcherV3.getInstance(context).removeListener(this)
    }

    fun fetchAd() {
        if (isSingle && allowedSingleAdRequest) {
            Logger.logD("$TAG: Load ad for a single ad view item (not in list)")
            nativeAdObj = AdmobFetcherV3.getInstance(context).getFetchedAd(true)
            // When the fetcher returns null, the current child and nativeAdObj state stay as they
            // are.
            if (nativeAdObj != null) setupViewWithAd(nativeAdObj!!)
        }
    }

    fun isAdAvailable(): Boolean = AdmobFetcherV3.getInstance(context).isAdExists()

    fun isAdFailed(): Boolean = adFailedToLoad

    override fun onAdFetched(fetchedAds: ArrayList<NativeAdObj>) {
        adFailedToLoad = false
        // fetchAd checks isSingle and the request flag again and pulls an ad from the fetcher
        // itself.
        fetchAd()
    }

    override fun onLoadAdFailed(adType: AdInterface.AdType) {
        // Only sets the flag read by isAdFailed; the current view and height are left unchanged.
        adFailedToLoad = true
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isSingle) when (visibility) {
            View.VISIBLE -> {
                Logger.logD("$TAG: Became visible to user. Change loaded ad State to SHOWN")
                // Only the ad stored by fetchAd is marked here; an ad passed straight to
                // setupViewWithAd is not stored in nativeAdObj.
                nativeAdObj?.adState = AdInterface.AdState.SHOWN
            }
            else -> {
                Logger.logD("$TAG: This ad view is not visible to user. Do Nothing")
            }

        }
    }

    fun setAllowAdRequest(isAllowed: Boolean) {
        // Non-single views ignore this call, so their flag stays true.
        if (isSingle) {
            allowedSingleAdRequest = isAllowed

            if (isAllowed) {
                AdmobFetcherV3.getInstance(context).addListener(this)
            } else {
                AdmobFetcherV3.getInstance(context).removeListener(this)
            }
        }
    }

    fun setupViewWithAd(nativeAd: NativeAdObj) {
        Logger.logD("$TAG: Setup ad view for ad type: ${nativeAd.adNative.adType}")
        if (childCount > 0) {
            Logger.logD("$TAG: remove previously added views")
            removeAllViews()
        }

        // The ad view may still sit in another container, such as a recycled list item, so it is
        // detached before it is added here.
        nativeAd.adView(isLarge).removeViewFromParent()

        addView(nativeAd.adView(isLarge))

        adConfigured = true

        // When the view is hidden or requests are disallowed, the ad stays in its current state
        // until onVisibilityChanged reports VISIBLE.
        if (isSingle && isVisible()) {
            Logger.logD("$TAG: Native ad is showed. Change ad state to shown")
            nativeAd.adState = AdInterface.AdState.SHOWN
        }

        setupViewHeight(true)
    }
}
