package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's shows.
 */
public class ShowsModel extends Model {

    private List<ShowModel> allShows;

    public ShowsModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        // Rebuilt on every call; a missing "shows" array gives an empty list, never null.
        allShows = new ArrayList<>();
        JSONArray shows = jsonObject.optJSONArray("shows");
        for (int i = 0; shows != null && i < shows.length(); i++) {
            allShows.add(new ShowModel(shows.optJSONObject(i)));
        }
    }

    public List<ShowModel> getAllShows() {
        return allShows;
    }
}
