/*
 * Hosts one native ad in a FrameLayout, inflating either a Google or a Facebook layout, and gets
 * ads through an AdmobFetcherV2 to which it passes itself as the listener. The constructor reads
 * the styled attributes, inflates the Google layout by default and creates the fetcher.
 * attachAdsModel hands the model to the fetcher and switches to the Facebook layout when the
 * network is "facebook". fetchAd and fetchAdForPosition limit requests to one per 30 seconds. The
 * fetcher callbacks rebuild the layout, bind the ad, size the view and notify adFetcherListener;
 * the view collapses to zero height only after both networks have failed.
 */
package com.sollavo.v2.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.clockbyte.admobadapter.AdViewHelper
import com.clockbyte.admobadapter.AdmobFetcherV2
import com.facebook.ads.Ad
import com.facebook.ads.NativeAd
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdInterface
import com.sollavo.core.utils.Logger
import com.bralevio.v2.rc.R

class NativeAdView : FrameLayout, AdmobFetcherV2.AdmobListener {

    /**
     * Called only after a successful ad has been bound and the height set, never on failure.
     */
    interface AdFetcherListener {
        fun onAdFetched()
    }

    private var isLarge = true
    /**
     * When false, both fetch methods only log and make no request.
     */
    var allowAdRequest = true
    var adFetcherListener: AdFetcherListener? = null
    /**
     * Set to LOADING when a request is made, LOADED on either success callback and ERROR on
     * failure.
     */
    var adState: AdInterface.AdState = AdInterface.AdState.EMPTY

    private lateinit var adView: View
    private lateinit var adMobFetcher: AdmobFetcherV2
    /**
     * Becomes true only when a success callback gets a non-null ad; together with adRequestTime it
     * decides whether a new request is needed.
     */
    private var adFetched = false
    /**
     * Both failure flags are cleared by any success, so isAdFailed reports only failures since the
     * last success.
     */
    var googleAdfailed = false
    var facebookAdFailed = false
    private var adSource = 0

    /**
     * The position last passed to fetchAdForPosition, compared on the next call.
     */
    private var position: Int = 0
    private var adRequestTime: Long = 0

    private val TAG = "NativeAdView"
    private var optimalHeight: Int = 0

    var adsModelAttached = false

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
        // The large flag and the height fall back to the constructor argument and the playlist ad
        // height dimension.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.NativeAdView,
            defStyleAttr,
            0
        ).apply {
            this@NativeAdView.isLarge =
                this.getBoolean(R.styleable.NativeAdView_adIsLarge, isLarge)
            optimalHeight = this.getDimensionPixelOffset(
                R.styleable.NativeAdView_adOptimalHeight,
                context.resources.getDimensionPixelSize(R.dimen.playlist_install_ad_height)
            )
            recycle()
        }
        // isLarge and optimalHeight are read from the attributes first because setupAdView uses
        // isLarge to choose the layout.
        setupAdView()
        configureAdView()
    }

    private fun configureAdView() {
        Logger.logD("$TAG: Setup AdView fetcher")
        adMobFetcher = AdmobFetcherV2(context)
    }

    private fun setupAdView(isGoogle: Boolean = true) {
        Logger.logD("$TAG: Setup ad view. Is Google ad: $isGoogle")
        // Clears the old ad layout so that switching networks leaves exactly one ad layout as a
        // child.
        if (childCount > 0) {
            Logger.logD("$TAG: remove previously added views")
            removeAllViews()
        }

        adSource = when (isGoogle) {
            true -> if (isLarge) R.layout.ad_unified_view_item_large else R.layout.ad_unified_view_item
            false -> if (isLarge) R.layout.facebook_ad_view_item_large else R.layout.facebook_ad_view_item
        }

        // Inflated with attachToRoot false so the layout params can be replaced before addView
        // attaches it.
        adView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            adSource, this, false
        ).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        addView(adView)
    }

    /**
     * A large ad gets optimalHeight pixels, a small one WRAP_CONTENT, and a failure gets 0, which
     * hides the view. If the view has no layout params yet, nothing changes.
     */
    private fun setupViewHeight(isAdSuccess: Boolean = true) {
        Logger.logD("$TAG: Setup view height. Is ad success: $isAdSuccess")
        layoutParams?.apply {
            height = when (isAdSuccess) {
                true -> if (isLarge) optimalHeight else LayoutParams.WRAP_CONTENT
                false -> 0
            }
            requestLayout()
        }
    }

    /**
     * Only stores the value; it takes effect at the next setupViewHeight call.
     */
    fun setOptimalHeight(optimalHeight: Int) {
        this.optimalHeight = optimalHeight
    }

    fun attachAdsModel(adsModel: AdsModel) {
        Logger.logD("$TAG: Attach AdsModel")
        adMobFetcher.attachAdsModel(adsModel)
        adsModelAttached = true
        // For any other network the current layout stays as it is.
        if (TextUtils.equals(adsModel.adNetwork, "facebook")) {
            Logger.logD("$TAG: It's a facebook ad. Re-setup view with facebook layouts")
            setupAdView(false)
        }
    }

    fun fetchAd() {
        if (allowAdRequest) {
            // 1 * 30 * 1000 = 30000 ms. For example, with an ad fetched at time t, a call at t+20s
            // makes no request and a call at t+31s makes a new one. While no ad is fetched, every
            // call makes a request.
            if (!adFetched || (System.currentTimeMillis() - adRequestTime >= 1 * 30 * 1000)) {
                Logger.logD("$TAG: Make ad request")
                adMobFetcher.prefetchAd(this)
                adState = AdInterface.AdState.LOADING
                adRequestTime = System.currentTimeMillis()
            }
        } else Logger.logD("$TAG: View is invisible to user. No need to request a SINGLE ad")
    }

    fun fetchAdForPosition(position: Int) {
        if (allowAdRequest) {
            val isLate = (System.currentTimeMillis() - adRequestTime >= 30 * 1000)

            // A request is skipped only when all three hold. A different position always makes a
            // new request, even within 30 seconds.
            if (adFetched && !isLate && this@NativeAdView.position == position) {
                Logger.logD("$TAG: No need to request an ad, because of one of the reasons: Ad already fetched - $adFetched OR is early - ${!isLate} OR Same position")
            } else {
                Logger.logD("$TAG: Make ad request for position: $position")
                adMobFetcher.prefetchAd(this)
                adState = AdInterface.AdState.LOADING
                adRequestTime = System.currentTimeMillis()
                this@NativeAdView.position = position
            }
        } else Logger.logD("$TAG: View is invisible to user. No need to request an ad for position: $position")
    }

    fun isAdAvailable(): Boolean = adMobFetcher.isAdExists

    fun isAdFailed(): Boolean = googleAdfailed && facebookAdFailed

    override fun onFacebookAdFetched(ad: Ad?) {
        googleAdfailed = false
        facebookAdFailed = false
        // Re-inflating gives the Facebook binder a fresh layout and drops the views of the
        // previous ad.
        setupAdView(false)
        adFetched = ad != null
        adState = AdInterface.AdState.LOADED
        AdViewHelper.bindFacebookNativeAdView(adView, ad as NativeAd, isLarge)
        Logger.logD("$TAG: Facebook ad fetched")
        setupViewHeight()
        adFetcherListener?.onAdFetched()
    }

    override fun onGoogleAdFetched(ad: com.google.android.gms.ads.nativead.NativeAd?) {
        googleAdfailed = false
        facebookAdFailed = false
        setupAdView(true)
        adFetched = ad != null
        adState = AdInterface.AdState.LOADED
        // The root of the Google layout is cast to the Google NativeAdView that the binder
        // expects.
        AdViewHelper.bindUnifiedView(adView as com.google.android.gms.ads.nativead.NativeAdView, ad, isLarge)
        Logger.logD("$TAG: Google ad fetched")
        setupViewHeight()
        adFetcherListener?.onAdFetched()
    }

    override fun onLoadAdFailed(isGoogle: Boolean) {
        adFetched = false
        adState = AdInterface.AdState.ERROR
        Logger.logD("$TAG: Failed to fetch ${if (isGoogle) "Google" else "Facebook"} ad")
        when (isGoogle) {
            true -> googleAdfailed = true
            false -> facebookAdFailed = true
        }
        // After a single network fails, the height stays as it was; the view collapses only when
        // both have failed.
        if (googleAdfailed && facebookAdFailed) setupViewHeight(false)
    }
}
