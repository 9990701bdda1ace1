package com.sollavo.core.clients;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.requests.ClientFeaturesRequest;
import com.sollavo.core.requests.FeedRequest;

/**
 * The app's server data.
 */
public class SollavoDataStore extends DataStore {

    public static final String FEED_KEY = "feed";
    public static final String CLIENT_FEATURES_KEY = "clientFeatures";

    private static SollavoDataStore instance;

    private final StationInfo currentStationInfo = new StationInfo();

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    public ClientFeaturesModel getClientFeatures() {
        return (ClientFeaturesModel) getModel(new ClientFeaturesRequest(), false);
    }

    /** The home feed; loaded again when forced. */
    public FeedModel getFeed(boolean force) {
        return (FeedModel) getModel(new FeedRequest(), force);
    }

    public String getCurrentStationId() {
        return currentStationInfo.getId();
    }

    public StationInfo getCurrentStationInfo() {
        return currentStationInfo;
    }
}
