package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last played show of an on-demand-only app: the show, where it stopped, when, and whether it was finished.
 */
public class PodcastOnlyModel {

    private final int playedPosition;
    private final ShowModel playedShow;
    private final long date;
    private final boolean finished;

    public PodcastOnlyModel(int playedPosition, ShowModel playedShow, long date, boolean finished) {
        this.playedPosition = playedPosition;
        this.playedShow = playedShow;
        this.date = date;
        this.finished = finished;
    }

    public int getPlayedPosition() {
        return playedPosition;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public JSONObject toJson() throws JSONException {
        // These names must match the ones fromJson reads: position, date, finished and show.
        return new JSONObject().put("position", playedPosition).put("date", date).put("finished", finished)
                .put("show", playedShow == null ? null : playedShow.toJson());
    }

    public static PodcastOnlyModel fromJson(JSONObject json) {
        JSONObject show = json.optJSONObject("show");
        // Missing fields read as 0 and false.
        return new PodcastOnlyModel(json.optInt("position"), show == null ? null : new ShowModel(show),
                json.optLong("date"), json.optBoolean("finished"));
    }
}
