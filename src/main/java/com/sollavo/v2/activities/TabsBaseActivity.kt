package com.sollavo.v2.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.PopupMenu
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.snackbar.Snackbar
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.bralevio.v2.rc.R
import com.google.android.material.tabs.TabLayout
import com.sollavo.v2.fragments.GamesFragment
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.ui.ads.AdLifecycleCallback
import com.sollavo.core.ui.ads.FacebookInterstitialAd
import com.sollavo.core.ui.ads.GoogleInterstitialAd
import com.sollavo.core.ui.ads.InterstitialAdInterface
import com.sollavo.v2.fragments.HomeFragment
import com.sollavo.v2.fragments.MenuFragmentDialog
import com.sollavo.v2.fragments.BaseFragment
import com.sollavo.v2.fragments.RecentShowsFragment
import com.sollavo.v2.fragments.PodcastsPremiumFragment
import com.sollavo.v2.presenters.SubscriptionPresenter
import com.sollavo.v2.utils.SubscriptionEventImpl
import com.sollavo.core.models.PageModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.dialogs.BatteryIgnoreDialog
import com.sollavo.v2.dialogs.rating.RatingPresenter
import com.sollavo.v2.utils.ConsentUtils
import com.sollavo.v2.utils.InAppUpdateUtils
import com.sollavo.v2.utils.PermissionUtils
import com.sollavo.v2.fragments.SettingsFragment

/**
 * The main screen. A tab's position indexes pages, so the tabs and pages keep the same order, and
 * each change builds a fresh fragment.
 */
class TabsBaseActivity : PlayerBaseActivity(), DataStore.ModelsListener, AdLifecycleCallback {

    /** The app's pages: a title and the fragment that shows it. */
    private val pages: List<Pair<Int, () -> Fragment>> = listOf(
        R.string.home_title to { HomeFragment() },
        R.string.games_title to { GamesFragment() },
        R.string.recent_shows_title to { RecentShowsFragment() },
        R.string.settings_title to { SettingsFragment() },
        R.string.premium_podcasts_title to { PodcastsPremiumFragment() }
    )

    /** The full-screen ad that a page change shows, once the server's ad model has come. */
    private var interstitial: InterstitialAdInterface? = null

    /** The "more" bottom sheet: the action bar's other entries, which [entries] holds. */
    private val moreMenu = MenuFragmentDialog()
    /**
     * Null until onCreateOptionsMenu. updateMoreMenu does nothing until then.
     */
    private var entries: Menu? = null
    /** The search field: its query goes to the page shown. */
    private var searchView: SearchView? = null
    /** The subscription, checked once the server turns its page on; the "more" entry shows its dialog. */
    private val subscription by lazy { SubscriptionPresenter(this, "", SubscriptionEventImpl()) }

    /** The prompts of the main screen: battery optimisation, notification permission, rating and in-app update. */
    private var batteryDialog: BatteryIgnoreDialog? = null
    private val permissionUtils = PermissionUtils()
    /**
     * Registered as a field, before the activity starts, as the activity result API requires.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (permissionUtils.handlePermissionResult(it) && permissionUtils.showRationale(this)) checkNotificationPermission()
    }
    private var ratingDialog: DialogInterface? = null
    private val ratingPresenter: RatingPresenter = RatingPresenter(object : RatingPresenter.RatingDialogClickListener {
        override fun onRateButtonClicked(dialogInterface: DialogInterface) = ratingPresenter.createRateIntent()
        override fun onNeverButtonClick(dialogInterface: DialogInterface) = ratingPresenter.scheduleNextLaunch(true)
        override fun onLaterButtonClick(dialogInterface: DialogInterface) = ratingPresenter.scheduleNextLaunch(false)
        override fun handleIntent(intent: Intent) = startActivity(intent)
    })
    private var inAppUpdate: InAppUpdateUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs_base)
        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showPage(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Added after the listener is set, so adding the first tab selects it and shows page 0.
        pages.forEach { tabs.addTab(tabs.newTab().setText(it.first)) }
        // Registered before the features are read, so a fetch that lands after the read still
        // reaches onModelFetched.
        SollavoDataStore.getInstance().registerListeners(this, TAG)
        // Features already held set up the ad now. Otherwise onModelFetched sets it up when they
        // arrive.
        setupInterstitial(SollavoDataStore.getInstance().clientFeatures)
        ConsentUtils(this).checkConsent()
        checkNotificationPermission()
        batteryDialog = BatteryIgnoreDialog(this, LocaleUtils.getInstance(), PreferenceSettings.getInstance())
        batteryDialog!!.showBatteryDialog {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
    }

    override fun onResume() {
        super.onResume()
        // At most one rating dialog. The field is cleared on dismiss, so a resume while the dialog
        // shows creates no second one.
        if (ratingDialog == null && ratingPresenter.canShowDialog()) {
            ratingDialog = ratingPresenter.createDialog(this).apply { setOnDismissListener { ratingDialog = null } }
        }
        // Each resume clears the old update helper before making a new one.
        inAppUpdate?.clear()
        inAppUpdate = InAppUpdateUtils(this) {
            // The snackbar stays until the user taps restart to install the downloaded update.
            Snackbar.make(findViewById(android.R.id.content), LocaleUtils.getInstance().getString(R.string.update_downloaded),
                Snackbar.LENGTH_INDEFINITE).setAction(LocaleUtils.getInstance().getString(R.string.update_restart)) {
                inAppUpdate?.completeUpdate()
            }.show()
        }.apply { checkForUpdate() }
    }

    private fun checkNotificationPermission(): Unit = permissionUtils.checkForNotificationPermission(this, permissionLauncher)

    override fun onDestroy() {
        SollavoDataStore.getInstance().unregisterListeners(this, TAG)
        interstitial?.cancelAll()
        batteryDialog?.dismissDialog()
        inAppUpdate?.clear()
        super.onDestroy()
    }

    private fun setupInterstitial(features: ClientFeaturesModel?) {
        val ads = features?.featureAds
        // Set up once. With no ads model, or with an ad already set up, later features fetches
        // change nothing, including the network.
        if (ads == null || interstitial != null) return
        // Only the exact value "facebook" picks that network. Any other value, null included, uses
        // the Google ad.
        interstitial = if (ads.adNetwork == "facebook") FacebookInterstitialAd(this, this) else GoogleInterstitialAd(this, this)
        interstitial!!.setupWithAdsModel(ads)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        searchView = (menu.findItem(R.id.searchMenuItem).actionView as SearchView).apply {
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String) = false
                // Each keystroke goes to the shown page. Submit returns false and is left to the
                // default handling.
                override fun onQueryTextChange(query: String): Boolean {
                    (supportFragmentManager.findFragmentById(R.id.page_container) as? BaseFragment)?.searchProcessing(query)
                    return true
                }
            })
        }
        (supportFragmentManager.findFragmentById(R.id.page_container) as? BaseFragment)?.setParentSearchView(searchView)
        // The PopupMenu only supplies a Menu to inflate the entries into. It is not shown here.
        entries = PopupMenu(this, findViewById(R.id.tabs)).menu.also { menuInflater.inflate(R.menu.menu_more, it) }
        moreMenu.attachMenu(entries)
        moreMenu.attachMainMenu(menu)
        // The sheet closes before the choice is handled, so a choice that opens another screen
        // leaves no sheet behind.
        moreMenu.attachListener { item -> moreMenu.dismiss(); onOptionsItemSelected(item) }
        // Features already held set the entries now. onModelFetched updates them on later fetches.
        updateMoreMenu(SollavoDataStore.getInstance().clientFeatures)
        return true
    }

    /** An entry shows when the server turns its page on; the "more" item hides when no entry is left. */
    private fun updateMoreMenu(features: ClientFeaturesModel?) {
        // Entries exist only after onCreateOptionsMenu, which calls this again.
        if (entries == null) return
        val subscriptionPage = features?.getPageModel(PageModel.Type.SUBSCRIPTION) != null
        moreMenu.setMenuItemVisibility(R.id.subscriptionMenuItem, subscriptionPage)
        // Reading the lazy property creates the presenter now, not on the first tap.
        if (subscriptionPage) subscription
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.moreMenuItem -> { moreMenu.show(supportFragmentManager, "more"); true }
        R.id.reportProblemMenuItem -> { startActivity(Intent(this, ReportProblemActivity::class.java)); true }
        R.id.subscriptionMenuItem -> { subscription.showDialog(); true }
        else -> super.onOptionsItemSelected(item)
    }

    @Deprecated("The subscription model takes the sign-in screen's answer here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the sign-in request goes on. Reading subscription creates it if it does not exist
        // yet.
        if (requestCode == SubscriptionPresenter.REGISTRATION_REQUEST_CODE) subscription.onActivityResult(requestCode, resultCode, data)
    }

    override fun onModelFetched(key: String, model: Any) {
        // Any ClientFeaturesModel counts, whatever its key.
        if (model is ClientFeaturesModel) {
            setupInterstitial(model)
            updateMoreMenu(model)
        }
    }

    override fun onModelFetchFailed(key: String, error: Throwable) {}

    override fun onAdDisplayed() {}

    override fun onAdLoaded() {}

    override fun onAdClicked() {}

    override fun onAdClosed() {}

    override fun onAdImpression() {}

    override fun onAdFailedToLoad(type: InterstitialAdInterface.AdType, code: Int, message: String?) {}

    private fun showPage(position: Int) {
        // No ad for the first page, when the container is still empty.
        if (supportFragmentManager.findFragmentById(R.id.page_container) != null) {
            interstitial?.showWithRecycler(false, this, null)
        }
        // A new fragment each time. The old page's state goes away with the replace.
        val page = pages[position].second()
        (page as? BaseFragment)?.setParentSearchView(searchView)
        supportFragmentManager.beginTransaction()
            .replace(R.id.page_container, page)
            .commit()
    }

    companion object {
        private const val TAG = "TabsBaseActivity"
    }
}
