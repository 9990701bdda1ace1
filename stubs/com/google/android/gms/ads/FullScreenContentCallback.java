/* Stand-in for the Google Mobile Ads SDK: FullScreenContentCallback, events of a shown full-screen ad. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public static final int ERROR_CODE_AD_REUSED = 1;

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}

    public void onAdImpression() {}

    public void onAdShowedFullScreenContent() {}
}
