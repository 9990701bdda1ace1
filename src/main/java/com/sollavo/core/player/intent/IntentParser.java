package com.sollavo.core.player.intent;

import android.content.Intent;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.Constants;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * Reads a player intent's stream, preroll, source and continuity, and keeps the URLs that the player works with:
 * the content stream, the preroll, and the one playing now.
 */
public class IntentParser {

    private final PlaybackDataStore playbackDataStore;
    private boolean continuous;
    /**
     * Never null: every setter passes through nonNull, so at worst these are empty.
     */
    private String currentStreamUrl = "";
    private String contentStreamUrl = "";
    private String prerollUrl = "";
    private String source = "";

    public IntentParser(PreferenceSettings settings, PlaybackDataStore playbackDataStore, SollavoDataStore dataStore) {
        this.playbackDataStore = playbackDataStore;
    }

    /**
     * An intent without a stream keeps the URLs it has; with no intent at all (a restart), the played show's stream
     * is taken up again.
     */
    public void parseIntent(Intent intent) {
        if (intent == null) {
            ShowModel show = playbackDataStore.getPlayedShow();
            if (show != null) {
                // A restart plays the show's stream with no preroll.
                setStreams(show.getStreamUrl(), "");
                // Only a live endless show, the station's stream, is continuous.
                continuous = show.isLive() && show.isEndless();
            }
            return;
        }
        // Stream and preroll are set together: a new stream without a preroll extra clears the old
        // preroll.
        if (intent.hasExtra(Constants.STREAM_URL_KEY)) {
            setStreams(intent.getStringExtra(Constants.STREAM_URL_KEY), intent.getStringExtra(Constants.PREROLL_URL_KEY));
        }
        if (intent.hasExtra(Constants.SOURCE_KEY)) {
            source = nonNull(intent.getStringExtra(Constants.SOURCE_KEY));
        }
        // Without the extra, continuity stays as it was.
        continuous = intent.getBooleanExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, continuous);
    }

    private void setStreams(String content, String preroll) {
        contentStreamUrl = nonNull(content);
        // A new stream makes the content stream current; the preroll becomes current only through
        // setCurrentStreamUrl.
        currentStreamUrl = contentStreamUrl;
        prerollUrl = nonNull(preroll);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** After the preroll, the content stream is the one to play. */
    public void updateCurrentStream() {
        currentStreamUrl = contentStreamUrl;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public String getCurrentStreamUrl() {
        return currentStreamUrl;
    }

    public void setCurrentStreamUrl(String currentStreamUrl) {
        this.currentStreamUrl = nonNull(currentStreamUrl);
    }

    public String getContentStreamUrl() {
        return contentStreamUrl;
    }

    public void setContentStreamUrl(String contentStreamUrl) {
        this.contentStreamUrl = nonNull(contentStreamUrl);
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public void setPrerollUrl(String prerollUrl) {
        this.prerollUrl = nonNull(prerollUrl);
    }

    public String getSource() {
        return source;
    }
}
