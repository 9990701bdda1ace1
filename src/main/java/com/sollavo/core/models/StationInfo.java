package com.sollavo.core.models;

/**
 * A station of the app.
 */
public class StationInfo extends Model {

    private String id = "";
    private int stationLogoResourceId;

    public String getId() {
        return id;
    }

    /** The bundled logo of the station, 0 when it has none. */
    public int getStationLogoResourceId() {
        return stationLogoResourceId;
    }
}
