package com.sollavo.core.ui.ads;

/**
 * An ad source of the app (Google or Facebook), with the states of its ads and the listener of its loads.
 */
public interface AdInterface {

    enum AdType {
        GOOGLE, FACEBOOK
    }

    enum AdState {
        EMPTY, LOADING, LOADED, ERROR, SHOWN
    }

    interface OnAdLoadListener {
        void onAdClicked();

        void onAdClosed();

        void onAdDisplayed();

        /**
         * The loader comes with the ad, so one listener can serve several sources.
         */
        void onAdFetched(AdInterface loader, Object ad);

        void onAdImpression();

        void onAdLoaded();

        void onError(AdType adType, int errorCode, String errMessage);
    }

    AdType getAdType();
}
