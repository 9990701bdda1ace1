/* Stand-in for the Facebook Audience Network SDK: NativeAdBase, loads a placeholder test ad with a solid blue icon. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import com.sollavo.stubs.AdStandIns;

public abstract class NativeAdBase implements Ad {
    private static int served;

    private final String placementId;
    NativeAdListener listener;
    private String headline;
    private boolean loaded;
    boolean destroyed;

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfig();
    }

    /** Answers later: onAdLoaded for a known placement id ("123_456"), else onError. */
    public void loadAd(NativeLoadAdConfig config) {
        listener = config == null ? null : ((LoadConfig) config).listener;
        AdStandIns.later(() -> {
            if (destroyed) return;
            if (!AdStandIns.isFacebookPlacement(placementId)) {
                if (listener != null) listener.onError(this, new AdError(AdError.INTERNAL_ERROR_CODE, "Invalid placement id: " + placementId));
                return;
            }
            served++;
            headline = served == 1 ? AdStandIns.HEADLINE : AdStandIns.HEADLINE + " " + served;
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

    public String getAdHeadline() {
        return headline;
    }

    public String getAdBodyText() {
        return loaded ? AdStandIns.BODY : null;
    }

    public String getAdCallToAction() {
        return loaded ? AdStandIns.CALL_TO_ACTION : null;
    }

    public Image getAdIcon() {
        return loaded ? Image.PLACEHOLDER : null;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    public interface NativeLoadAdConfig {
    }

    public interface NativeAdLoadConfigBuilder {
        NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener);

        NativeLoadAdConfig build();
    }

    private static final class LoadConfig implements NativeLoadAdConfig, NativeAdLoadConfigBuilder {
        NativeAdListener listener;

        @Override
        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public NativeLoadAdConfig build() {
            return this;
        }
    }

    public static class Image {
        static final Image PLACEHOLDER = new Image();
        final Drawable drawable = new ColorDrawable(0xFF1877F2);

        private Image() {}
    }
}
