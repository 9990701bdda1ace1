package com.sollavo.core.clients;

import android.text.TextUtils;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.StationsModel;
import com.sollavo.core.requests.ClientFeaturesRequest;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.DataRequest;
import com.sollavo.core.requests.FeedRequest;
import com.sollavo.v2.triton.TritonRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's server data. What belongs to a station (its current show, songs and posts) is kept per station.
 */
public class SollavoDataStore extends DataStore {

    public static final String FEED_KEY = "feed";
    public static final String CLIENT_FEATURES_KEY = "clientFeatures";
    public static final String STATIONS_KEY = "stations";

    private static SollavoDataStore instance;

    /**
     * Returned when no station fits; its id and name are those of a freshly made StationInfo.
     */
    private final StationInfo noStation = new StationInfo();
    /**
     * Null until a station is chosen. After that it stays, even when the stations do not hold it.
     */
    private String currentStationId;

    private SollavoDataStore() {
        // The live stream lookup starts once the client features and the station are known
        registerListeners(new ModelsListener() {
            @Override
            public void onModelFetched(String key, Object model) {
                // Runs on the arrival of either. The lookup sends only once both are there, and
                // again on every later fetch of either.
                if (CLIENT_FEATURES_KEY.equals(key) || STATIONS_KEY.equals(key)) {
                    lookUpLiveStream();
                }
            }

            @Override
            public void onModelFetchFailed(String key, Throwable error) {
            }
        }, "TRITON_LOOKUP");
    }

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    /** Looks up the current station's live stream when the client features turn Triton on. */
    private void lookUpLiveStream() {
        ClientFeaturesModel features = getClientFeatures();
        String station = getCurrentStationId();
        // Reading the features and the station here may itself send their requests when nothing is
        // kept yet.
        if (features != null && features.isTritonSupported() && !TextUtils.isEmpty(station)) {
            TritonRequestHelper.send(station);
        }
    }

    public ClientFeaturesModel getClientFeatures() {
        return getClientFeatures(false);
    }

    /** The client features; loaded again when forced. */
    public ClientFeaturesModel getClientFeatures(boolean force) {
        return (ClientFeaturesModel) getModel(new ClientFeaturesRequest(), force);
    }

    /** The features of the station's pages, when the server gives them. */
    public PageFeatureModel getPageFeatures() {
        // Kept under the one key "pageFeatures", whatever the station.
        return (PageFeatureModel) getModel(request("pageFeatures", "pageFeatures", new JSONObject(),
                PageFeatureModel::new), false);
    }

    /** The home feed; loaded again when forced. */
    public FeedModel getFeed(boolean force) {
        return (FeedModel) getModel(new FeedRequest(), force);
    }

    public boolean isChromecastEnabled() {
        ClientFeaturesModel features = getClientFeatures();
        return features != null && features.isChromecastEnabled();
    }

    /** The stations; empty until they have come. */
    public StationInfo[] getStationsInfo() {
        StationsModel stations = (StationsModel) getModel(request(STATIONS_KEY, STATIONS_KEY, new JSONObject(),
                StationsModel::new), false);
        // A new empty array on each call until the stations have come.
        return stations == null ? new StationInfo[0] : stations.getStations();
    }

    /** The index of the station with that id, -1 when there is none. */
    public int getStationIndex(String stationId) {
        StationInfo[] stations = getStationsInfo();
        for (int i = 0; i < stations.length; i++) {
            // TextUtils.equals treats two nulls as equal, so a null id matches a station whose id
            // is null.
            if (TextUtils.equals(stations[i].getId(), stationId)) return i;
        }
        return -1;
    }

    public int getCurrentStationIndex() {
        return getStationIndex(getCurrentStationId());
    }

    public void setCurrentStation(String stationId) {
        currentStationId = stationId;
    }

    /** The chosen station, else the first one, else no station (an empty id). */
    public StationInfo getCurrentStationInfo() {
        StationInfo[] stations = getStationsInfo();
        int index = getStationIndex(currentStationId);
        if (index >= 0) return stations[index];
        // A chosen id that no station has gives no station, not the first one. Only an unchosen
        // station falls back to the first.
        return stations.length > 0 && currentStationId == null ? stations[0] : noStation;
    }

    public String getCurrentStationId() {
        // With no chosen station, this reads the stations and may send their request.
        return currentStationId != null ? currentStationId : getCurrentStationInfo().getId();
    }

    public String getCurrentStationName() {
        return getCurrentStationInfo().getName();
    }

    /** The show the current station plays now. */
    public ShowModel getCurrentShow() {
        return (ShowModel) getModel(new CurrentShowRequest(getCurrentStationId()), false);
    }

    public void setCurrentShow(ShowModel show) {
        // Kept under the same key the request uses, so getCurrentShow returns it without a fetch.
        putModel(new CurrentShowRequest(getCurrentStationId()).getKey(), show);
    }

    public PlayingSongsModel getPlayingSongs() {
        String station = getCurrentStationId();
        // The key is the type plus the station id: station "42" gives "playingSongs42", and a null
        // station gives "playingSongsnull".
        return (PlayingSongsModel) getModel(request("playingSongs", "playingSongs" + station,
                arguments(station, null, null), PlayingSongsModel::new), false);
    }

    /** The current station's shows. */
    public ShowsModel getShows(boolean force, String source) {
        String station = getCurrentStationId();
        // The source is sent but left out of the key, so the shows of one station share one kept
        // model whatever the source.
        return (ShowsModel) getModel(request("shows", "shows" + station, arguments(station, source, null),
                ShowsModel::new), force);
    }

    /** The current station's posts of that type. */
    public PostsModel getPosts(PostsModel.Type type, String source, boolean force) {
        return getPosts(type, source, null, getCurrentStationId(), force);
    }

    public PostsModel getPosts(PostsModel.Type type, String source, String tag, String stationId, boolean force) {
        // The source and tag are sent but left out of the key. Posts of one type and station share
        // one kept model.
        return (PostsModel) getModel(request(type.getRequestType(), type.getRequestType() + stationId,
                arguments(stationId, source, tag), PostsModel::new), force);
    }

    private static DataRequest request(String type, String key, JSONObject arguments, DataRequest.ModelFactory factory) {
        return new DataRequest(type, key, arguments, factory);
    }

    private static JSONObject arguments(String stationId, String source, String tag) {
        try {
            // org.json's put with a null value removes the name, so a null station, source or tag
            // is not sent at all.
            return new JSONObject().put("station_id", stationId).put("source", source).put("tag", tag);
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, and neither occurs here.
            throw new IllegalArgumentException(e);
        }
    }
}
