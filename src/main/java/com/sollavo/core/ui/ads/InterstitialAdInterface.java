package com.sollavo.core.ui.ads;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.AdsModel;

/**
 * A full-screen ad of one network.
 */
public interface InterstitialAdInterface {

    /**
     * A separate enum from AdInterface.AdType; constants with the same names are not
     * interchangeable.
     */
    enum AdType {
        GOOGLE, FACEBOOK
    }

    AdType getAdType();

    boolean isAdLoaded();

    boolean isAdLoading();

    boolean isAdShowing();

    void load();

    boolean showWithRecycler(boolean isPlaying, Activity activity, RecyclerView recycler);

    void cancelAll();

    void setupWithAdsModel(AdsModel adsModel);

    void setListener(AdLifecycleCallback adLoadListener);
}
