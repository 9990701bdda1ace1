package com.sollavo.core.ui.ads.appopen

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.v2.activities.AlarmActivity
import java.util.Date

/**
 * Registers itself for activity and process lifecycle events on construction, so each instance
 * stays attached to the application for the process lifetime.
 */
class AppOpenManager(private val myApplication: SollavoApplication, var adUnitId: String = "", var completionListener: AppOpenManager.AdCompletionListener? = null) : LifecycleEventObserver,
    Application.ActivityLifecycleCallbacks {
    private var appOpenAd: AppOpenAd? = null
    private var loadTime: Long = 0
    var isShowingAd: Boolean = false
    private var currentActivity: Activity? = null
    private val TAG = "AppOpenManager"

    interface AdCompletionListener {
        fun onComplete()
    }

    /**
     * Request an ad.
     */
    fun fetchAd() {
        // A cached ad younger than four hours is reused instead of loading another; an empty ad
        // unit id means ads are off, so nothing is requested.
        if (isAdAvailable || adUnitId.isEmpty()) {
            Logger.logD("Have unused ad or ad ID is empty, no need to fetch another.")
            return
        }

        val request = getAdRequest()
        // Loading is asynchronous: the ad is only stored when loadCallback fires, so a show
        // attempted before then finds nothing and fetches again.
        AppOpenAd.load(myApplication, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback)
    }

    /**
     * Creates and returns ad request.
     */
    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Utility method that checks if ad exists and can be shown.
     */
    private val isAdAvailable: Boolean
        get() = appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)

    /**
     * Shows the ad if one isn't already showing.
     */
    private fun showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable) {
            Logger.logD("$TAG: Will show app open ad.")
            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    // Clearing the ad before fetchAd lets the availability check fail, so a fresh
                    // ad is actually requested.
                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null
                        isShowingAd = false
                        fetchAd()
                        completionListener?.onComplete()
                    }

                    // The failed ad is dropped like a dismissed one, and a fresh ad is requested
                    // for the next foreground.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        appOpenAd = null
                        fetchAd()
                        completionListener?.onComplete()
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Set on display rather than before show, so the flag is true only while
                        // the ad is really on screen.
                        isShowingAd = true
                    }
                }
            appOpenAd!!.fullScreenContentCallback = fullScreenContentCallback
            // With no started or resumed activity there is nothing to show over, and the ad stays
            // cached for the next foreground.
            currentActivity?.let {
                // Alarm screens skip the ad; the ad remains cached and no completion callback
                // fires.
                if (it is AlarmActivity) {
                    Logger.logD("It's alarm activity. No need to show ad.")
                } else {
                    appOpenAd!!.show(it)
                }
            }
        } else {
            Logger.logD("$TAG: Can not show app open ad.")
            // Start loading ad here...
            fetchAd()
        }
    }

    /**
     * Utility method to check if ad was loaded more than n hours ago.
     */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // Example: loaded 3 hours ago gives 10,800,000 ms, under 4 × 3,600,000 = 14,400,000, so
        // the ad is still valid.
        val dateDifference: Long = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return (dateDifference < numMilliSecondsPerHour * numHours)
    }

    /**
     * Called when an activity is created.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    /**
     * Called when an activity is destroyed.
     */
    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    /**
     * Called when an activity is paused.
     */
    override fun onActivityPaused(activity: Activity) {

    }

    /**
     * Called when an activity resumed.
     */
    override fun onActivityResumed(activity: Activity) {
        // Tracks the most recently started or resumed activity as the host for showing the ad.
        currentActivity = activity
    }

    /**
     * Called when an activity save instance state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    /**
     * Called when an activity is started.
     */
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Called when an activity is stopped.
     */
    override fun onActivityStopped(activity: Activity) {

    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // ON_START from the process owner means the whole app came to the foreground, not just one
        // activity starting.
        if (event == Lifecycle.Event.ON_START) {
            showAdIfAvailable()
            Logger.logD("$TAG: onStart")
        }
    }

    /**
     * Callbacks for ad loading.
     */
    private val loadCallback: AppOpenAd.AppOpenAdLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {

        override fun onAdLoaded(ad: AppOpenAd) {
            appOpenAd = ad
            loadTime = Date().time
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Logger.logE("$TAG: Ad failed to load. Reason: ${loadAdError.responseInfo}")
        }
    }

    init {
        myApplication.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

}
