package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A song being played.
 */
public class SongModel extends Model {

    private String title;
    private String artist;
    private String imageUrl;

    public SongModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        // A missing field reads as an empty string, so after parsing these getters don't return
        // null.
        title = jsonObject.optString("title");
        artist = jsonObject.optString("artist");
        imageUrl = jsonObject.optString("image_url");
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
