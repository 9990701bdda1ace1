/* Stand-in for the Google Mobile Ads SDK: AdLoader, loads placeholder native ads for a known ad unit id. */
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.sollavo.stubs.AdStandIns;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener onNativeAdLoaded;
    private final AdListener listener;
    private int served;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        onNativeAdLoaded = builder.onNativeAdLoaded;
        listener = builder.listener != null ? builder.listener : new AdListener() {};
    }

    public void loadAd(AdRequest request) {
        loadAds(request, 1);
    }

    /** Delivers up to five ads (at most maxNumberOfAds) later, or one onAdFailedToLoad. */
    public void loadAds(AdRequest request, int maxNumberOfAds) {
        LoadAdError error = AdStandIns.googleLoadError(adUnitId);
        AdStandIns.later(() -> {
            if (error != null || maxNumberOfAds < 1) {
                listener.onAdFailedToLoad(error != null ? error : new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                        "Number of ads must be at least 1.", "com.google.android.gms.ads", null, null));
                return;
            }
            for (int i = 0; i < Math.min(maxNumberOfAds, 5); i++) {
                served++;
                String headline = served == 1 ? AdStandIns.HEADLINE : AdStandIns.HEADLINE + " " + served;
                if (onNativeAdLoaded != null) onNativeAdLoaded.onNativeAdLoaded(new NativeAd(headline, listener));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onNativeAdLoaded;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            onNativeAdLoaded = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
