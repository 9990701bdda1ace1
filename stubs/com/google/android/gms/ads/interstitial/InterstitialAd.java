/* Stand-in for the Google Mobile Ads SDK: InterstitialAd, a plain full-screen placeholder shown once. */
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.sollavo.stubs.GoogleFullScreenAd;

public class InterstitialAd extends GoogleFullScreenAd {

    private InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        load(adUnitId, callback, InterstitialAd::new);
    }
}
