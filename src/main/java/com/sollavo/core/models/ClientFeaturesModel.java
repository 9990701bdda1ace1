package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The features that the server turns on for this app.
 */
public class ClientFeaturesModel extends Model {

    private int numOfColumns;
    private boolean useTileMargin;

    public ClientFeaturesModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        numOfColumns = jsonObject.optInt("num_of_columns");
        useTileMargin = jsonObject.optBoolean("use_tile_margin");
    }

    public int getNumOfColumns() {
        return numOfColumns;
    }

    public boolean getUseTileMargin() {
        return useTileMargin;
    }
}
