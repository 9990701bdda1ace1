package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A post of a station's feed: an episode, a video or an article.
 */
public class PostModel extends Model {

    private String title;
    private String subtitle;
    private String imageUrl;
    private double imageRatio;
    private SongModel song;

    public PostModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        subtitle = jsonObject.optString("subtitle");
        imageUrl = jsonObject.optString("image_url");
        imageRatio = jsonObject.optDouble("image_ratio", 0);
        JSONObject songJson = jsonObject.optJSONObject("song");
        song = songJson == null ? null : new SongModel(songJson);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The width by height ratio of the image, or the given one when the post has none. */
    public double getImageRatio(double defaultRatio) {
        return imageRatio > 0 ? imageRatio : defaultRatio;
    }

    public SongModel getSong() {
        return song;
    }
}
