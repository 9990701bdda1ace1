/* Stand-in for the Google Mobile Ads SDK: NativeAd, a placeholder test ad with a solid green icon. */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.sollavo.stubs.AdStandIns;

public class NativeAd {
    private final String headline;
    private final AdListener listener;
    private final Image icon = new Image();
    private boolean destroyed;

    /** Made by the AdLoader stand-in; the listener hears the ad's clicks. */
    public NativeAd(String headline, AdListener listener) {
        this.headline = headline;
        this.listener = listener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return AdStandIns.BODY;
    }

    public String getCallToAction() {
        return AdStandIns.CALL_TO_ACTION;
    }

    public Image getIcon() {
        return icon;
    }

    public void destroy() {
        destroyed = true;
    }

    void reportClick() {
        if (!destroyed) listener.onAdClicked();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static class Image {
        private final Drawable drawable = new ColorDrawable(0xFF34A853);

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
