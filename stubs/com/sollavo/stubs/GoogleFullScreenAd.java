/* Stand-in helper for the Google Mobile Ads SDK's full-screen ads (interstitial and app-open): their callback, the
   later answer to a load, and the placeholder shown once. */
package com.sollavo.stubs;

import android.app.Activity;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import java.util.function.Supplier;

public abstract class GoogleFullScreenAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    /** Answers later: onAdLoaded for a known ad unit id, else onAdFailedToLoad. */
    protected static <T> void load(String adUnitId, AdLoadCallback<T> callback, Supplier<T> ad) {
        LoadAdError error = AdStandIns.googleLoadError(adUnitId);
        AdStandIns.later(() -> {
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(ad.get());
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        AdStandIns.showGoogleAd(activity, callback, shown);
        shown = true;
    }
}
