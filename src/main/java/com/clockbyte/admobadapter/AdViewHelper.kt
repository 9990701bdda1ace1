package com.clockbyte.admobadapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.v2.rc.R
import com.facebook.ads.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Binds a loaded native ad into the views of an ad layout (ad_headline, ad_body, ad_icon, ad_call_to_action); only
 * a large ad shows its call to action.
 */
object AdViewHelper {

    /**
     * A small ad hides the call to action but still returns it, so it can be registered or filled.
     */
    private fun callToAction(adView: View, isLarge: Boolean): TextView =
        adView.findViewById<TextView>(R.id.ad_call_to_action).apply { visibility = if (isLarge) View.VISIBLE else View.GONE }

    fun bindUnifiedView(adView: NativeAdView, ad: NativeAd?, isLarge: Boolean) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline))
        adView.setBodyView(adView.findViewById(R.id.ad_body))
        adView.setIconView(adView.findViewById(R.id.ad_icon))
        adView.setCallToActionView(callToAction(adView, isLarge))
        // setNativeAd comes last, after every asset view is set, because the SDK binds to the
        // views registered at that point. A null ad leaves the views registered but empty.
        ad?.let { adView.setNativeAd(it) }
    }

    fun bindFacebookNativeAdView(adView: View, ad: com.facebook.ads.NativeAd, isLarge: Boolean) {
        adView.findViewById<TextView>(R.id.ad_headline).text = ad.adHeadline
        adView.findViewById<TextView>(R.id.ad_body).text = ad.adBodyText
        callToAction(adView, isLarge).text = ad.adCallToAction
        // The ads SDK fills the media and icon views itself, so only the text views are set here.
        ad.registerViewForInteraction(adView, adView.findViewById<MediaView>(R.id.ad_media), adView.findViewById<ImageView>(R.id.ad_icon))
    }
}
