package com.sollavo.core.ui.ads;

/**
 * What a full-screen ad tells its owner.
 */
public interface AdLifecycleCallback {

    void onAdDisplayed();

    void onAdLoaded();

    void onAdClicked();

    void onAdClosed();

    void onAdImpression();

    /**
     * The type is InterstitialAdInterface's AdType, not AdInterface's, though both hold the same
     * names.
     */
    void onAdFailedToLoad(InterstitialAdInterface.AdType type, int code, String message);
}
