package com.sollavo.core.models;

import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A post of a station's feed: an episode, a video or an article.
 */
public class PostModel extends Model {

    /** What the post holds: a video opens in a video player, the others play their show. */
    public enum Type {
        AUDIO,
        VIDEO
    }

    private String title;
    private String subtitle;
    private String imageUrl;
    private double imageRatio;
    private SongModel song;
    private ShowModel show;
    private String json;
    /**
     * Not read from the JSON; it stays 0 until setIndex is called.
     */
    private int index;
    private Type type;
    private String clickURL;
    private String summary;
    private String source;
    private Calendar calendar;
    private boolean continuousPlay;

    public PostModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        subtitle = jsonObject.optString("subtitle");
        imageUrl = jsonObject.optString("image_url");
        // 0 when missing, and getImageRatio then falls back to the caller's ratio.
        imageRatio = jsonObject.optDouble("image_ratio", 0);
        JSONObject songJson = jsonObject.optJSONObject("song");
        song = songJson == null ? null : new SongModel(songJson);
        JSONObject showJson = jsonObject.optJSONObject("show");
        show = showJson == null ? null : new ShowModel(showJson);
        // The whole object is kept as text, so toJson gives back the fields not parsed here too.
        json = jsonObject.toString();
        // Any type other than "video", in any case, counts as AUDIO, and so does a missing type.
        type = "video".equalsIgnoreCase(jsonObject.optString("type")) ? Type.VIDEO : Type.AUDIO;
        clickURL = jsonObject.optString("click_url");
        summary = jsonObject.optString("summary");
        source = jsonObject.optString("source");
        continuousPlay = jsonObject.optBoolean("continuous_play");
        try {
            // A date that is present but cannot be parsed gives null, the same as no date.
            calendar = jsonObject.has("date") ? DateHelper.iso8601.getCalendar(jsonObject.optString("date")) : null;
        } catch (java.text.ParseException e) {
            calendar = null;
        }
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
        // A negative ratio falls back as well: 1.5 is kept, while 0 or -1 gives defaultRatio.
        return imageRatio > 0 ? imageRatio : defaultRatio;
    }

    public SongModel getSong() {
        return song;
    }

    /** The show that plays this post. */
    public ShowModel getShow() {
        return show;
    }

    public Type getType() {
        return type;
    }

    /** The address the post opens, for a video. */
    public String getClickURL() {
        return clickURL;
    }

    public String getSummary() {
        return summary;
    }

    /** The list the post's show belongs to. */
    public String getSource() {
        return source;
    }

    /** The air date, null when the post has none. */
    public Calendar getCalendar() {
        return calendar;
    }

    /** Whether the player goes on to the next post when this one ends. */
    public boolean isContinuousPlay() {
        return continuousPlay;
    }

    /** The post's place in its list. */
    public int getIndex() {
        return index;
    }

    /**
     * Package-private, so only code in this package can place a post in its list.
     */
    void setIndex(int index) {
        this.index = index;
    }

    /** The JSON the post was made from, to keep it. */
    public JSONObject toJson() throws JSONException {
        // A new object on each call, so changing it does not reach the post.
        return new JSONObject(json);
    }
}
