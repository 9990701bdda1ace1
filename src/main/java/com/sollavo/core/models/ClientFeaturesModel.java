package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The features that the server turns on for this app.
 */
public class ClientFeaturesModel extends PageFeatureModel {

    private int numOfColumns;
    private boolean useTileMargin;
    private boolean shouldPreloadAd;
    private AdsModel featureAds;
    private boolean onDemandOnly;
    private boolean tritonSupported;
    private boolean excludeHttp2;
    private boolean audioSDKAvailable;
    private String audioSdkKey;
    private String clientId;
    private String applicationId;
    private boolean reversed;
    private boolean voiceEnabled;
    private boolean chromecastEnabled;
    private ExoplayerSettings exoplayerSettings;
    private boolean playerItemsAvailable;
    private boolean subscribed;
    private String detailedTerms;

    /**
     * setJSONObject runs inside super(), before this class's field initializers would. No field
     * has one, so the parsed values stay.
     */
    public ClientFeaturesModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        // The page fields are read from the same JSON object.
        super.setJSONObject(jsonObject);
        // 0 when the field is missing.
        numOfColumns = jsonObject.optInt("num_of_columns");
        useTileMargin = jsonObject.optBoolean("use_tile_margin");
        shouldPreloadAd = jsonObject.optBoolean("should_preload_ad");
        JSONObject ads = jsonObject.optJSONObject("ads");
        // Null when the response has no ads object.
        featureAds = ads == null ? null : new AdsModel(ads);
        onDemandOnly = jsonObject.optBoolean("on_demand_only");
        tritonSupported = jsonObject.optBoolean("triton_supported");
        excludeHttp2 = jsonObject.optBoolean("exclude_http2");
        audioSDKAvailable = jsonObject.optBoolean("audio_sdk_available");
        audioSdkKey = jsonObject.optString("audio_sdk_key");
        clientId = jsonObject.optString("client_id");
        applicationId = jsonObject.optString("application_id");
        reversed = jsonObject.optBoolean("reversed");
        voiceEnabled = jsonObject.optBoolean("voice_enabled");
        chromecastEnabled = jsonObject.optBoolean("chromecast_enabled");
        // Never null: a missing object gives settings that read 0 everywhere.
        exoplayerSettings = new ExoplayerSettings(jsonObject.optJSONObject("exoplayer_settings"));
        playerItemsAvailable = jsonObject.optBoolean("player_items_available");
        // Read from "is_subscribed", not from "subscribed".
        subscribed = jsonObject.optBoolean("is_subscribed");
        detailedTerms = jsonObject.optString("detailed_terms");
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

    /** Only on-demand shows: the app has no live stream, and keeps its last played show. */
    public boolean isOnDemandOnly() {
        return onDemandOnly;
    }

    /** Whether live streams are looked up through Triton. */
    public boolean isTritonSupported() {
        return tritonSupported;
    }

    public boolean isExcludeHttp2() {
        return excludeHttp2;
    }

    /** Whether the listening-analytics SDK runs. */
    public boolean isAudioSDKAvailable() {
        return audioSDKAvailable;
    }

    public String getAudioSdkKey() {
        return audioSdkKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /** Shows are switched from newest to oldest. */
    public boolean isReversed() {
        return reversed;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public boolean isChromecastEnabled() {
        return chromecastEnabled;
    }

    /** Whether the full player gets the list that a page plays from. */
    public boolean isPlayerItemsAvailable() {
        return playerItemsAvailable;
    }

    /** Whether the server holds a subscription of this user. */
    public boolean isSubscribed() {
        return subscribed;
    }

    /** The subscription's terms, in HTML. */
    public String getDetailedTerms() {
        return detailedTerms;
    }

    public ExoplayerSettings getExoplayerSettings() {
        return exoplayerSettings;
    }

    /** The server's buffer settings for the player; 0 leaves the player's own. */
    public static class ExoplayerSettings {

        /**
         * Read again on each getter call; nothing is checked or kept apart.
         */
        private final JSONObject json;

        ExoplayerSettings(JSONObject json) {
            // A missing object becomes an empty one, so every getter returns 0.
            this.json = json == null ? new JSONObject() : json;
        }

        public int getExoMinBufferMs() {
            // optInt gives 0 when the value is missing or cannot be read as a number.
            return json.optInt("min_buffer_ms");
        }

        public int getExoMaxBufferMs() {
            return json.optInt("max_buffer_ms");
        }

        public int getExoBufferForPlaybackMs() {
            return json.optInt("buffer_for_playback_ms");
        }

        public int getExoBufferForPlaybackAfterRebufferMs() {
            return json.optInt("buffer_for_playback_after_rebuffer_ms");
        }

        public int getExoIndividualAllocationSize() {
            return json.optInt("individual_allocation_size");
        }

        public int getExoInitialAllocationCount() {
            return json.optInt("initial_allocation_count");
        }
    }
}
