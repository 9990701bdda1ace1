package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The features that the server turns on for this app.
 */
public class ClientFeaturesModel extends Model {

    private int numOfColumns;
    private boolean useTileMargin;
    private boolean shouldPreloadAd;
    private AdsModel featureAds;

    public ClientFeaturesModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        numOfColumns = jsonObject.optInt("num_of_columns");
        useTileMargin = jsonObject.optBoolean("use_tile_margin");
        shouldPreloadAd = jsonObject.optBoolean("should_preload_ad");
        JSONObject ads = jsonObject.optJSONObject("ads");
        featureAds = ads == null ? null : new AdsModel(ads);
    }

    public int getNumOfColumns() {
        return numOfColumns;
    }

    public boolean getUseTileMargin() {
        return useTileMargin;
    }

    /** Whether native ads come from the shared pool that loads them ahead. */
    public boolean isShouldPreloadAd() {
        return shouldPreloadAd;
    }

    public AdsModel getFeatureAds() {
        return featureAds;
    }
}
