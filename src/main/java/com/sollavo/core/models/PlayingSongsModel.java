package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * What the station plays now.
 */
public class PlayingSongsModel extends Model {

    private SongModel currentSong;

    public PlayingSongsModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        JSONObject song = jsonObject.optJSONObject("current_song");
        // Null when the response has no current_song object.
        currentSong = song == null ? null : new SongModel(song);
    }

    public SongModel getCurrentSong() {
        return currentSong;
    }
}
