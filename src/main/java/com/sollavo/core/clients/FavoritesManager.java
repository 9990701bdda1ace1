package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.List;

/**
 * The shows the user likes, kept in the settings.
 */
public class FavoritesManager {

    private static FavoritesManager instance;

    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    /**
     * Read from the settings on every call; nothing is kept here.
     */
    public List<ShowModel> getLikedShows() {
        return PreferenceSettings.getInstance().getLikedShows();
    }
}
