package com.sollavo.v2

import android.app.Dialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.facebook.common.memory.MemoryTrimType
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.material.tabs.TabLayout
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.GoogleInterstitialAd
import com.sollavo.v2.activities.TabsBaseActivity
import com.sollavo.v2.view.hero.SectionHeroView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** J21, J23, J24 through the main screen, with the ad units of the server stand-in's client features. */
@RunWith(RobolectricTestRunner::class)
class AdsJobsTest {

    @get:Rule
    val app = AppRule()

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Only a dialog still on screen counts; a dismissed one is ignored.
     */
    private fun shownAd(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun close(dialog: Dialog) {
        val root = dialog.window!!.decorView
        val buttons = ArrayList<View>()
        root.findViewsWithText(buttons, "Close", View.FIND_VIEWS_WITH_TEXT)
        // This throws if the dialog has no view with the text Close.
        buttons[0].performClick()
    }

    @Test
    fun heroRowSwitchesToANativeAdAndBack() {
        val activity = Robolectric.buildActivity(TabsBaseActivity::class.java).setup().get()
        val list: RecyclerView = activity.findViewById(R.id.home_list)
        // The list fills asynchronously, so all four rows are awaited before the first is read.
        AppRule.waitFor { list.adapter!!.itemCount == 4 }
        val hero = list.getChildAt(0)
        assertEquals("Summer Festival Live", hero.findViewById<TextView>(R.id.hero_title).text.toString())
        val ad = hero.findViewById<View>(R.id.heroAd)
        val heroContainer = hero.findViewById<View>(R.id.heroContainer)

        // By 15 s the ad has replaced the hero. The hero is INVISIBLE rather than GONE, so it
        // keeps its space while the ad shows.
        idleFor(5 + 10)
        assertEquals(View.VISIBLE, ad.visibility)
        assertEquals(View.INVISIBLE, heroContainer.visibility)
        assertEquals("Test ad", ad.findViewById<TextView>(R.id.ad_headline).text.toString())

        // Ten seconds later the ad is GONE and the hero is visible again.
        idleFor(10)
        assertEquals(View.GONE, ad.visibility)
        assertEquals(View.VISIBLE, heroContainer.visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theHeroLetsGoOfAnImageItNoLongerShows() {
        val activity = Robolectric.buildActivity(TabsBaseActivity::class.java).setup().get()
        val list: RecyclerView = activity.findViewById(R.id.home_list)
        AppRule.waitFor { list.adapter!!.itemCount == 4 }
        val pipeline = Fresco.getImagePipeline()
        val festival = Uri.parse(app.server.url + "/images/festival.png")
        AppRule.waitFor { pipeline.isInBitmapMemoryCache(festival) }
        // the row shows its next hero; memory then drops each image that no view holds
        idleFor(SectionHeroView.HERO_INTERVAL / 1000)
        AppRule.waitFor { pipeline.isInBitmapMemoryCache(Uri.parse(app.server.url + "/images/morning-hero.png")) }

        pipeline.bitmapMemoryCache.trim(MemoryTrimType.OnAppBackgrounded)
        // The festival image stays cached only while some view still holds it.
        assertFalse(pipeline.isInBitmapMemoryCache(festival))
    }

    @Test
    fun pageChangeShowsAnInterstitialThatCloses() {
        val activity = Robolectric.buildActivity(TabsBaseActivity::class.java).setup().get()
        // The interstitial's unit comes from client features, so the tab is switched only after
        // they have loaded.
        AppRule.waitFor { SollavoDataStore.getInstance().clientFeatures != null }
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        val interstitial = shownAd()!!
        close(interstitial)
        assertFalse(interstitial.isShowing)
    }

    @Test
    fun googleInterstitialIsLoadedOnlyWhileALoadedAdWaits() {
        val activity = Robolectric.buildActivity(TabsBaseActivity::class.java).setup().get()
        val ad = GoogleInterstitialAd(activity, activity)
        ad.setupWithAdsModel(AdsModel(JSONObject().put("interstitial_unit_id", "ca-app-pub-1/2")))
        val failing = GoogleInterstitialAd(activity, activity)
        failing.setupWithAdsModel(AdsModel(JSONObject().put("interstitial_unit_id", "unknown-unit")))
        // Loading completes only when the main looper runs.
        assertFalse(ad.isAdLoaded())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ad.isAdLoaded())
        // An unknown unit never loads.
        assertFalse(failing.isAdLoaded())
        ad.showWithRecycler(false, activity, null)
        // Showing the ad uses it up, so it no longer counts as loaded.
        assertFalse(ad.isAdLoaded())
    }

    @Test
    fun appOpenAdShowsWhenTheAppComesToTheFront() {
        AppRule.installProviders()
        val controller = Robolectric.buildActivity(TabsBaseActivity::class.java).setup()
        AppRule.waitFor { SollavoDataStore.getInstance().clientFeatures != null }
        idleFor(1)
        // Launching the app shows no app-open ad.
        assertEquals(null, shownAd())

        // Stopping and restarting the activity brings the app back to the front, which is when the
        // ad shows.
        controller.pause().stop()
        idleFor(1)
        controller.restart().resume()
        idleFor(1)
        val appOpen = shownAd()!!
        close(appOpen)
        assertFalse(appOpen.isShowing)
    }
}
