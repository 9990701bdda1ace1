package com.clockbyte.admobadapter

import android.os.Looper
import com.facebook.ads.Ad
import com.google.android.gms.ads.nativead.NativeAd
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdInterface
import com.sollavo.core.ui.ads.GoogleNativeAd
import com.sollavo.core.ui.ads.NativeAdObj
import com.sollavo.v2.view.NativeAdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Google/Facebook fallback, the retry limits and the fetch lock of both native-ad fetchers. */
@RunWith(RobolectricTestRunner::class)
class AdFetchersTest {

    private val heard = ArrayList<String>()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * ad_network picks the network; the other two keys carry the Google unit and the Facebook
     * placement.
     */
    private fun ads(google: String, facebook: String, network: String = "adMob") = AdsModel(JSONObject()
        .put("ad_network", network).put("advanced_native_ad", google).put("facebook_native_ad", facebook))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val v2Listener = object : AdmobFetcherV2.AdmobListener {
        override fun onFacebookAdFetched(ad: Ad?) { heard.add("facebook ad") }
        override fun onGoogleAdFetched(ad: com.google.android.gms.ads.nativead.NativeAd?) { heard.add("google ad") }
        override fun onLoadAdFailed(isGoogle: Boolean) { heard.add(if (isGoogle) "google failed" else "facebook failed") }
    }

    private fun freshV3(): AdmobFetcherV3 {
        // The fetcher is a singleton. Clearing its static field gives each test a new one, so
        // listeners and pooled ads do not carry over.
        AdmobFetcherV3::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return AdmobFetcherV3.getInstance(context).apply {
            addListener(object : AdmobFetcherV3.AdmobListener {
                override fun onAdFetched(ads: ArrayList<NativeAdObj>) { heard.add("fetched " + ads.map { it.adNative.adType }) }
                override fun onLoadAdFailed(adType: AdInterface.AdType) { heard.add("failed $adType") }
            })
        }
    }

    @Test
    fun v2FallsBackToFacebookWhenGoogleFails() {
        // An empty Google unit fails first, and only then is the Facebook placement tried.
        AdmobFetcherV2(context).apply { attachAdsModel(ads("", "1000000000_2000000001")) }.prefetchAd(v2Listener)
        idle()
        assertEquals(listOf("google failed", "facebook ad"), heard)
    }

    @Test
    fun v2WithoutAnyUnitOnlyReportsFailure() {
        // With both units empty, each network reports one failure and nothing else.
        AdmobFetcherV2(context).apply { attachAdsModel(ads("", "")) }.prefetchAd(v2Listener)
        idle()
        assertEquals(listOf("google failed", "facebook failed"), heard)
    }

    @Test
    fun v2FacebookNetworkWithoutAnAdvancedUnitLoadsTheFacebookPlacement() {
        // With the facebook network, Google is not tried at all, so no Google failure is heard.
        AdmobFetcherV2(context).apply { attachAdsModel(ads("", "1000000000_2000000001", "facebook")) }.prefetchAd(v2Listener)
        idle()
        assertEquals(listOf("facebook ad"), heard)
    }

    @Test
    fun v2AnAdWithoutItsTextDoesNotKeepTheFetchLock() {
        val fetcher = AdmobFetcherV2(context).apply { attachAdsModel(ads("ca-app-pub-1/2", "")) }
        // The network answers the fetch in flight with an ad that has no headline.
        fetcher.prefetchAd(v2Listener)
        // The private callback is called directly, as the loader would call it, with an ad whose
        // headline is empty. The lock must come off anyway.
        AdmobFetcherV2::class.java.getDeclaredMethod("onGoogleAdFetched", NativeAd::class.java)
            .apply { isAccessible = true }.invoke(fetcher, NativeAd("", null))
        assertFalse(fetcher.lockFetch.get())
        fetcher.prefetchAd(v2Listener)
        // The same holds on the Facebook path, with an ad that was never loaded.
        AdmobFetcherV2::class.java.getDeclaredMethod("onFacebookAdFetched", Ad::class.java)
            .apply { isAccessible = true }.invoke(fetcher, com.facebook.ads.NativeAd(context, "1000000000_2000000001"))
        assertFalse(fetcher.lockFetch.get())
    }

    @Test
    fun nativeAdViewIsNoLongerFailedOnceAnAdLoads() {
        val view = NativeAdView(context)
        view.attachAdsModel(ads("unknown-unit", "no-placement"))
        view.fetchAd()
        idle()
        assertTrue(view.isAdFailed())
        // A second fetch with a unit that loads must clear the failed mark left by the first.
        view.attachAdsModel(ads("ca-app-pub-1/2", ""))
        view.fetchAd()
        idle()
        assertFalse(view.isAdFailed())
        assertTrue(view.isAdAvailable())
    }

    @Test
    fun v3FetchBeforeTheAdsModelDoesNotBlockLaterFetches() {
        val fetcher = freshV3()
        // This fetch finds no ads model. It must leave nothing behind that stops the next fetch.
        fetcher.fetchAd(true, 1)
        fetcher.attachAdsModel(ads("ca-app-pub-1/2", ""))
        fetcher.fetchAd(true, 1)
        idle()
        assertEquals(listOf("fetched [GOOGLE]"), heard)
    }

    @Test
    fun v3PoolFallsBackToFacebookAndFillsTheBatch() {
        val fetcher = freshV3()
        fetcher.attachAdsModel(ads("unknown-unit", "1000000000_2000000001"))
        fetcher.fetchAd(true, 2)
        idle()
        // Google is reported failed once; then Facebook fills both slots of the batch of two.
        assertEquals(listOf("failed GOOGLE", "fetched [FACEBOOK, FACEBOOK]"), heard)
        assertEquals(2, fetcher.adsSize())
        assertTrue(fetcher.getFetchedAd(true) != null)
    }

    @Test
    fun v3BatchWithAnAdWithoutItsTextStillFinishes() {
        val fetcher = freshV3()
        fetcher.attachAdsModel(ads("ca-app-pub-1/2", ""))
        fetcher.fetchAd(true, 2)
        // The loader's two answers: an ad, and one that has no headline.
        val loader = GoogleNativeAd(context, fetcher)
        // Both answers are fed in by hand. The empty-headline ad is dropped, and the batch still
        // ends with the one good ad.
        fetcher.onAdFetched(loader, NativeAd("Test ad", null))
        fetcher.onAdFetched(loader, NativeAd("", null))
        assertEquals(listOf("fetched [GOOGLE]"), heard)
        assertEquals(1, fetcher.adsSize())
    }

    @Test
    fun v3StopsAfterThreeFailuresInARow() {
        val fetcher = freshV3()
        fetcher.attachAdsModel(ads("unknown-unit", "no-placement"))
        fetcher.fetchAd(true, 1)
        idle()
        // Failures alternate between the networks. Fetching stops after the third in a row, with
        // the pool still empty.
        assertEquals(listOf("failed GOOGLE", "failed FACEBOOK", "failed GOOGLE"), heard)
        assertEquals(0, fetcher.adsSize())
    }
}
