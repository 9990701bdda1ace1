package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of posts of one type.
 */
public class PostsModel extends Model {

    /** The kinds of post lists; each is its own request to the server. */
    public enum Type {
        PODCASTS("podcasts"),
        PODCASTS_PREMIUM("podcastsPremium");

        private final String requestType;

        Type(String requestType) {
            this.requestType = requestType;
        }

        public String getRequestType() {
            return requestType;
        }
    }

    private List<PostModel> posts;

    public PostsModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        // A new list on every call, so parsing again replaces the posts rather than adding to
        // them; a missing "posts" array leaves the list empty, never null.
        posts = new ArrayList<>();
        JSONArray list = jsonObject.optJSONArray("posts");
        for (int i = 0; list != null && i < list.length(); i++) {
            PostModel post = new PostModel(list.optJSONObject(i));
            // The post's 0-based place in this JSON array.
            post.setIndex(i);
            posts.add(post);
        }
    }

    public List<PostModel> getPosts() {
        return posts;
    }
}
