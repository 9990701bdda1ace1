package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.models.Model;
import com.sollavo.core.player.playback.PlayerWrapper;
import com.sollavo.core.requests.DataRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the player's logs to the server: what the user asked of the player, and how the player did.
 */
public class ServerLogHelper {

    public enum PlayAction {
        ACTION_PLAY, ACTION_PAUSE, ACTION_RESUME, ACTION_STOP, ACTION_NEXT, ACTION_PREVIOUS
    }

    private static ServerLogHelper instance;

    /** The next play log is of the user's own press (a media button), not of the app. */
    private boolean manualClick;

    public static synchronized ServerLogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ServerLogHelper();
        }
        return instance;
    }

    /**
     * Only the next play log carries the flag; sendPlaybleLog resets it.
     */
    public void setManulClick(boolean manualClick) {
        this.manualClick = manualClick;
    }

    public void sendPlaybleLog(PlayAction action, String streamUrl, String showName, boolean isContinuous) {
        send("playable", "action", action.name(), "stream_url", streamUrl, "show_name", showName,
                "continuous", isContinuous, "manual", manualClick);
        // Reset after one log, so a later app-started play is not marked as a press.
        manualClick = false;
    }

    public void sendExoplayerLog(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs) {
        send("exoplayer", "min_buffer_ms", minBufferMs, "max_buffer_ms", maxBufferMs,
                "buffer_for_playback_ms", bufferForPlaybackMs,
                "buffer_for_playback_after_rebuffer_ms", bufferForPlaybackAfterRebufferMs);
    }

    public void sendExoplayerErrorLog(PlayerWrapper.State state, Exception error) {
        // String.valueOf turns a null state or error into the text "null" rather than dropping it.
        send("exoplayer_error", "state", String.valueOf(state), "error", String.valueOf(error));
    }

    public void sendExoplayerStateChangedLog(String state) {
        send("exoplayer_state", "state", state);
    }

    /** One log: its event and its name-value pairs. */
    private void send(String event, Object... values) {
        try {
            // A pair named "event" would overwrite this value.
            JSONObject arguments = new JSONObject().put("event", event);
            // Values must come as name-value pairs with String names; an odd count throws
            // ArrayIndexOutOfBoundsException. Example: send("exoplayer_state", "state", "ready")
            // sends {"event":"exoplayer_state","state":"ready"}.
            for (int i = 0; i < values.length; i += 2) {
                // A null value removes the name, so a null stream URL or show name is left out of
                // the log.
                arguments.put((String) values[i], values[i + 1]);
            }
            new DataRequest("log", "log", arguments, Model::new).send();
        } catch (JSONException e) {
            // Rethrown unchecked, so callers need not catch it.
            throw new IllegalArgumentException(e);
        }
    }
}
