/*
 * Keeps one process-wide AppOpenManager and forwards the ad unit id, the completion listener and
 * the showing state to it through static calls usable from Java. A start overload must run first:
 * before that, every setter does nothing and isAdShowing reports false.
 */
package com.sollavo.core.ui.ads.appopen

import com.sollavo.core.utils.SollavoApplication
import kotlin.jvm.JvmStatic

object AppOpenManagerHelper {
    @JvmStatic
    fun isAdShowing(): Boolean {
        return appOpenManager?.isShowingAd ?: false
    }

    private var appOpenManager: AppOpenManager? = null

    @JvmStatic
    fun setAdCompletion(completion: AppOpenManager.AdCompletionListener) {
        appOpenManager?.completionListener = completion
    }

    @JvmStatic
    fun setAdId(adId: String) {
        appOpenManager?.adUnitId = adId
    }

    @JvmStatic
    fun start(appContext: SollavoApplication) {
        // Without an id, the manager skips fetching until setAdId supplies one.
        appOpenManager = AppOpenManager(appContext)
    }

    @JvmStatic
    fun start(appContext: SollavoApplication, adId: String, completion: AppOpenManager.AdCompletionListener) {
        appOpenManager = AppOpenManager(appContext, adId, completion)
    }

    @JvmStatic
    fun setAdId(adId: String, completion: AppOpenManager.AdCompletionListener) {
        appOpenManager?.let {
            it.adUnitId = adId
            it.completionListener = completion
        }
    }
}
