/* Stand-in for the Facebook Audience Network SDK: InterstitialAd, a plain full-screen placeholder shown once. */
package com.facebook.ads;

import android.content.Context;
import com.sollavo.stubs.AdStandIns;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfig();
    }

    /** Answers later: onAdLoaded for a known placement id ("123_456"), else onError. */
    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config == null ? null : ((LoadConfig) config).listener;
        AdStandIns.later(() -> {
            if (destroyed) return;
            if (!AdStandIns.isFacebookPlacement(placementId)) {
                if (listener != null) listener.onError(this, new AdError(AdError.INTERNAL_ERROR_CODE, "Invalid placement id: " + placementId));
                return;
            }
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    /** Shows a loaded ad over the ad's context; false when none is loaded (each ad shows once). */
    public boolean show() {
        if (!loaded || destroyed) return false;
        loaded = false;
        InterstitialAdListener events = listener;
        AdStandIns.showFullScreen(context, AdStandIns.HEADLINE, "Close", () -> {
            if (events != null) events.onInterstitialDismissed(this);
        });
        if (events != null) {
            events.onInterstitialDisplayed(this);
            events.onLoggingImpression(this);
        }
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public interface InterstitialLoadAdConfig {
    }

    public interface InterstitialAdLoadConfigBuilder {
        InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener);

        InterstitialLoadAdConfig build();
    }

    private static final class LoadConfig implements InterstitialLoadAdConfig, InterstitialAdLoadConfigBuilder {
        InterstitialAdListener listener;

        @Override
        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public InterstitialLoadAdConfig build() {
            return this;
        }
    }
}
