package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The ad network and the ad unit ids that the server gives the app.
 */
public class AdsModel extends Model {

    private String adNetwork;
    private String advancedNativeAd;
    private String facebookNativeAd;
    private String interstitialUnitId;
    private String interstitialNoVideo;
    private String facebookInterstitialAd;
    private String appOpenAd;

    public AdsModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        // Missing fields read as an empty string, so none of these getters returns null.
        adNetwork = jsonObject.optString("ad_network");
        advancedNativeAd = jsonObject.optString("advanced_native_ad");
        facebookNativeAd = jsonObject.optString("facebook_native_ad");
        interstitialUnitId = jsonObject.optString("interstitial_unit_id");
        interstitialNoVideo = jsonObject.optString("interstitial_no_video");
        facebookInterstitialAd = jsonObject.optString("facebook_interstitial_ad");
        appOpenAd = jsonObject.optString("app_open_ad");
    }

    /** "adMob" or "facebook". */
    public String getAdNetwork() {
        return adNetwork;
    }

    public String getAdvancedNativeAd() {
        return advancedNativeAd;
    }

    public String getFacebookNativeAd() {
        return facebookNativeAd;
    }

    public String getInterstitialUnitId() {
        return interstitialUnitId;
    }

    public String getInterstitialNoVideo() {
        return interstitialNoVideo;
    }

    public String getFacebookInterstitialAd() {
        return facebookInterstitialAd;
    }

    public String getAppOpenAd() {
        return appOpenAd;
    }
}
