package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A station of the app.
 */
public class StationInfo extends Model {

    private String id;
    private String name;
    private String strapline;
    private String logoUrl;
    private int stationLogoResourceId;

    public StationInfo() {
        // Only the id is set, to empty; the other strings stay null and the bundled logo stays 0.
        id = "";
    }

    public StationInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        name = jsonObject.optString("name");
        strapline = jsonObject.optString("strapline");
        // stationLogoResourceId is not read from the JSON, so a parsed station keeps 0.
        logoUrl = jsonObject.optString("logo_url");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStrapline() {
        return strapline;
    }

    /** The address of the station's logo, empty when it has none. */
    public String getLogoResourceId() {
        return logoUrl;
    }

    /** The bundled logo of the station, 0 when it has none. */
    public int getStationLogoResourceId() {
        return stationLogoResourceId;
    }
}
