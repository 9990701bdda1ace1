package com.sollavo.core.models;

import org.json.JSONException;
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
    private ShowModel show;
    private String json;
    private int index;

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
        JSONObject showJson = jsonObject.optJSONObject("show");
        show = showJson == null ? null : new ShowModel(showJson);
        json = jsonObject.toString();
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

    /** The show that plays this post. */
    public ShowModel getShow() {
        return show;
    }

    /** The post's place in its list. */
    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /** The JSON the post was made from, to keep it. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject(json);
    }
}
