package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A show of a station. It travels in intents, so it is serializable.
 */
public class ShowModel extends Model implements Serializable {

    private String name;
    private String summary;
    private String description;
    private String imageUrl;
    private String streamUrl;
    private String id;
    private String prerollUrl;
    private String parentTag;
    private String startTime;
    private boolean live;
    private boolean endless;
    private boolean premium;
    private String json;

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
        id = jsonObject.optString("id");
        // preroll_url and start_time fall back to null when absent; the other strings fall back to
        // empty.
        prerollUrl = jsonObject.optString("preroll_url", null);
        parentTag = jsonObject.optString("parent_tag");
        startTime = jsonObject.optString("start_time", null);
        // A missing flag reads as false.
        live = jsonObject.optBoolean("is_live");
        endless = jsonObject.optBoolean("is_endless");
        premium = jsonObject.optBoolean("is_premium");
        // The JSON is kept as a string because JSONObject is not serializable; toJson parses it
        // again.
        json = jsonObject.toString();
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

    public String getId() {
        return id;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public String getParentTag() {
        return parentTag;
    }

    /** The ISO-8601 time the show starts, or null. */
    public String getStartTime() {
        return startTime;
    }

    public boolean isLive() {
        return live;
    }

    /** A live show with no end: the station's stream. */
    public boolean isEndless() {
        return endless;
    }

    public boolean isPremium() {
        return premium;
    }

    /** The JSON the show was made from, to keep it. */
    public JSONObject toJson() throws JSONException {
        // Each call parses a new object, so changes to it don't reach this show.
        return new JSONObject(json);
    }
}
