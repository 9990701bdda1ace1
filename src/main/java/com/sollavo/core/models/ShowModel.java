package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A show of a station.
 */
public class ShowModel extends Model {

    private String name;
    private String summary;
    private String description;
    private String imageUrl;
    private String streamUrl;

    public ShowModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        name = jsonObject.optString("name");
        summary = jsonObject.optString("summary");
        description = jsonObject.optString("description");
        imageUrl = jsonObject.optString("image_url");
        streamUrl = jsonObject.optString("stream_url");
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
