package com.sollavo.core.ui.ads;

import android.view.View;

import com.sollavo.core.models.AdsModel;

/**
 * A source of native ads: it loads them, tells their parts and builds the view that shows one.
 */
public interface SollavoNativeAd extends AdInterface {

    boolean adExists();

    /**
     * Each part is read from the ad object passed in, so one source can hand out several ads at
     * once.
     */
    Object adIcon(Object ad);

    void attacheAdsModel(AdsModel adsModel);

    CharSequence body(Object ad);

    void clear();

    View getViewWithAd(Object ad, boolean isLarge);

    CharSequence header(Object ad);

    boolean isAdValid(Object ad);

    void load(int maxCount);
}
