/*
 * Pairs a fetched ad with its loader and state; the loader builds its view.
 */
package com.sollavo.core.ui.ads

data class NativeAdObj(
        var adNative: SollavoNativeAd,
        var ad: Any?,
        var adState: AdInterface.AdState
) {
    fun adView(isLarge: Boolean) = adNative.getViewWithAd(ad, isLarge)
}
