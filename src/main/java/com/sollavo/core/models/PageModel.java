package com.sollavo.core.models;

import android.content.Context;

import org.json.JSONObject;

/**
 * A page of the app that the server turns on: its type, caption and source.
 */
public class PageModel extends Model {

    public enum Type {
        SUBSCRIPTION("subscription"),
        FULLPLAYERHOME("fullPlayerHome"),
        PODCAST_PREMIUM("podcastPremium"),
        RECENTSHOWS("recentShows");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        static Type forKey(String key) {
            for (Type type : values()) {
                // Case is ignored, so "RecentShows" and "recentshows" both give RECENTSHOWS.
                if (type.key.equalsIgnoreCase(key)) return type;
            }
            // Null for an unknown type; PagesModel leaves such pages out.
            return null;
        }
    }

    private Type type;
    private String caption;
    private String source;
    private boolean sidePage;

    public PageModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        // A missing type reads as an empty string, which matches no key.
        type = Type.forKey(jsonObject.optString("type"));
        caption = jsonObject.optString("caption");
        source = jsonObject.optString("source");
        sidePage = jsonObject.optBoolean("side_page");
    }

    public Type getType() {
        return type;
    }

    public String getCaption(Context context) {
        return caption;
    }

    public String getSource() {
        return source;
    }

    public boolean isItSidePage() {
        return sidePage;
    }
}
