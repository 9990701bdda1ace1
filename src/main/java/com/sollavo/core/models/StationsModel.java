package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's stations.
 */
public class StationsModel extends Model {

    private StationInfo[] stations;

    public StationsModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        JSONArray list = jsonObject.optJSONArray("stations");
        // A missing "stations" array gives a zero-length array, so the loop never reads the null
        // list.
        stations = new StationInfo[list == null ? 0 : list.length()];
        for (int i = 0; i < stations.length; i++) {
            stations[i] = new StationInfo(list.optJSONObject(i));
        }
    }

    public StationInfo[] getStations() {
        return stations;
    }
}
