package com.sollavo.core.models;

import org.json.JSONObject;

import java.util.Locale;

/**
 * A tile of the home page.
 */
public class TileModel extends Model {

    public enum Type {
        ARTICLE, FACEBOOK, TWITTER, TWITTER_NEWS, INSTAGRAM, VIDEO, LISTEN_AGAIN, STREAM, PODCAST,
        PRIVATE_COLLECTION, PAGE_LINK, WEB;

        /** The type of a server name such as "listen_again"; an unknown name is an article. */
        public static Type typeForString(String name) {
            try {
                // Trimmed and upper-cased in the US locale, so " listen_again" matches
                // LISTEN_AGAIN whatever the device's language.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // An empty or unknown name gives ARTICLE rather than an error.
                return ARTICLE;
            }
        }
    }

    private Type type;
    private String list;
    private String title;
    private String subtitle;
    private String tileName;
    private String tileSubtitle;
    private String imageUrl;
    private String clickUrl;
    private String sourceUrl;
    private double thumbnailWidth;
    private double thumbnailHeight;

    public TileModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        // A missing type reads as "", which gives ARTICLE.
        type = Type.typeForString(jsonObject.optString("type"));
        list = jsonObject.optString("list");
        title = jsonObject.optString("title");
        subtitle = jsonObject.optString("subtitle");
        tileName = jsonObject.optString("tile_name");
        tileSubtitle = jsonObject.optString("tile_subtitle");
        imageUrl = jsonObject.optString("image_url");
        clickUrl = jsonObject.optString("click_url");
        sourceUrl = jsonObject.optString("source_url");
        // A missing or non-numeric size reads as 0.
        thumbnailWidth = jsonObject.optDouble("thumbnail_width", 0);
        thumbnailHeight = jsonObject.optDouble("thumbnail_height", 0);
    }

    public Type getType() {
        return type;
    }

    /** The collection that the tile belongs to. */
    public String getList() {
        return list;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTileName() {
        return tileName;
    }

    public String getTileSubtitle() {
        return tileSubtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public double getThumbnailWidth() {
        return thumbnailWidth;
    }

    public double getThumbnailHeight() {
        return thumbnailHeight;
    }
}
