/* Stand-in for the Google Mobile Ads SDK: AppOpenAd, a plain full-screen placeholder shown once. */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.sollavo.stubs.AdStandIns;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private FullScreenContentCallback callback;
    private boolean shown;

    private AppOpenAd() {}

    /** Answers later: onAdLoaded for a known ad unit id, else onAdFailedToLoad. */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        LoadAdError error = AdStandIns.googleLoadError(adUnitId);
        AdStandIns.later(() -> {
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(new AppOpenAd());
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

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
