package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The preroll that the server gives a play request: audio played before the content.
 */
public class PrerollModel extends Model {

    private String audioUrl;

    public PrerollModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        // Null, not empty, when the JSON has no audio_url.
        audioUrl = jsonObject.optString("audio_url", null);
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
