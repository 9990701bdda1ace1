package com.sollavo.v2.utils;

import com.sollavo.core.models.PostModel;

import java.util.ArrayList;

/**
 * The posts of the page that the full player plays from.
 */
public class FullPlayerUtils {

    private static FullPlayerUtils instance;

    private ArrayList<PostModel> posts = new ArrayList<>();

    public static synchronized FullPlayerUtils getInstance() {
        if (instance == null) {
            instance = new FullPlayerUtils();
        }
        return instance;
    }

    public void setPosts(ArrayList<PostModel> posts) {
        // A shallow copy: later changes to the caller's list don't reach the player, but the
        // PostModel objects are shared.
        this.posts = new ArrayList<>(posts);
    }
}
