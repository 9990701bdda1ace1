package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * What the player plays: the played show, kept while the app runs.
 */
public class PlaybackDataStore {

    private static PlaybackDataStore instance;

    /**
     * Held only in memory and lost when the process ends, unlike the latest show kept in the
     * settings.
     */
    private ShowModel playedShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    /** A show that is played is also kept in the settings as the latest one. */
    public void setPlayedShow(ShowModel playedShow) {
        this.playedShow = playedShow;
        // Clearing with null leaves the latest show in the settings as it was.
        if (playedShow != null) {
            PreferenceSettings.getInstance().setLatestShow(playedShow);
        }
    }

    public boolean isPlayedShowLive() {
        return playedShow != null && playedShow.isLive();
    }

    /** A cast device that connects takes the played show up, when there is one. */
    public boolean shouldAutoPlay() {
        return playedShow != null;
    }

    /** A live stream may reconnect over the mobile network, not only over wifi. */
    public boolean shouldAutoReconnectOverCellular() {
        return true;
    }
}
