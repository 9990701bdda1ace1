package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;

import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.switcher.SwitchType;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class PreferenceSettings {

    /**
     * These names are stored on the device. Renaming one loses the value already saved under it.
     */
    private static final String SERVER_URL = "server_url";
    private static final String LAST_PLAYED_ACTION = "last_played_action";
    private static final String SPEED_POSITION = "speed_position";
    /**
     * The two prefixes are followed by the whole stream address, so each stream has its own
     * entries.
     */
    private static final String SHOW_POSITION = "show_position_";
    private static final String SHOW_FINISHED = "show_finished_";
    private static final String LATEST_SHOW = "latest_show";
    private static final String LAST_PLAYED_SHOW = "last_played_show";
    private static final String SWITCH_TYPE = "switch_type";
    private static final String SUBS_TOKEN = "subs_token";
    private static final String RECENT_POSTS = "recent_posts";
    private static final String LIKED_SHOWS = "liked_shows";
    private static final String USER_EMAIL = "user_email";
    private static final String TRITON_MODEL = "triton_model";
    private static final String TRITON_URL = "triton_url";
    private static final String LAST_AUDIO_VOLUME = "last_audio_volume";
    private static final String ALARM_VOLUME = "alarm_volume";
    private static final String ALARM_STATION = "alarm_station";
    private static final String ALARM_EXISTS = "alarm_exists";
    private static final String ALARM_TIME = "alarm_time";
    private static final String BATTERY_DIALOG_DISPLAYED = "battery_dialog_displayed";
    private static final String RATING_SETTINGS = "rating_settings";
    private static final String LAST_STABLE_VERSION = "last_stable_version";
    private static final String DECLINED_PERMISSION = "declined_permission_";
    private static final String LAST_SELECTED_SOURCES = "last_selected_sources";
    private static final String SUBS_CANCELED = "subs_canceled";
    private static final String SUBSCRIPTION_DIALOG_TIME = "subscription_dialog_time";
    /** At most this many posts are kept in the recent list, the newest first. */
    private static final int RECENT_POSTS_MAX = 50;

    private static PreferenceSettings instance;

    /**
     * Synchronized so that two threads cannot create two instances.
     */
    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        // Every setting lives in the one private "sollavo_settings" file. Android keeps one
        // instance per name, so looking it up each time is cheap.
        return SollavoApplication.getAppContext().getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE);
    }

    /** The picture kept for a show's stream, for when there is no connection; null when none was kept. */
    public Bitmap readShowBitmap(String streamUrl, boolean blurred) {
        // The file name is the hex of the address's hash. For a hash of 255 that is
        // "shows/ff.png", or "shows/ff_blur.png" when blurred. Addresses with the same hash share
        // a file, and a null address throws.
        File file = new File(SollavoApplication.getAppContext().getFilesDir(),
                "shows/" + Integer.toHexString(streamUrl.hashCode()) + (blurred ? "_blur" : "") + ".png");
        // A missing file, or one that cannot be decoded, gives null.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public String getServerUrl() {
        return preferences().getString(SERVER_URL, null);
    }

    public void setServerUrl(String url) {
        // apply makes the value visible to readers at once and writes it to disk later.
        preferences().edit().putString(SERVER_URL, url).apply();
    }

    public String getLastPlayedAction() {
        return preferences().getString(LAST_PLAYED_ACTION, null);
    }

    public void setLastPlayedAction(String action) {
        preferences().edit().putString(LAST_PLAYED_ACTION, action).apply();
    }

    /** The position of the chosen speed in the player's speed list, -1 when none was chosen. */
    public int getSpeedPosition() {
        return preferences().getInt(SPEED_POSITION, -1);
    }

    public void setSpeedPosition(int position) {
        preferences().edit().putInt(SPEED_POSITION, position).apply();
    }

    public void clearSpeeedPosition() {
        preferences().edit().remove(SPEED_POSITION).apply();
    }

    /** Where the show of that stream stopped, 0 when it starts from the beginning. */
    public int getShowPosition(String streamUrl) {
        return preferences().getInt(SHOW_POSITION + streamUrl, 0);
    }

    public void saveShowPosition(String streamUrl, int position, int duration) {
        // Saving a position also marks the show as not finished.
        preferences().edit().putInt(SHOW_POSITION + streamUrl, position).putBoolean(SHOW_FINISHED + streamUrl, false)
                .apply();
    }

    public void removeShowPosition(String streamUrl) {
        // Only the position goes; the finished flag stays as it was.
        preferences().edit().remove(SHOW_POSITION + streamUrl).apply();
    }

    public void setShowFinished(String streamUrl, boolean finished) {
        preferences().edit().putBoolean(SHOW_FINISHED + streamUrl, finished).apply();
    }

    public ShowModel getLatestShow() {
        JSONObject json = readJson(LATEST_SHOW);
        // A missing or unreadable stored value gives null.
        return json == null ? null : new ShowModel(json);
    }

    public void setLatestShow(ShowModel show) {
        try {
            // A JSON failure becomes an unchecked IllegalArgumentException; a null show throws.
            preferences().edit().putString(LATEST_SHOW, show.toJson().toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The last played show of an on-demand-only app. */
    public PodcastOnlyModel getLastPlayedShow() {
        JSONObject json = readJson(LAST_PLAYED_SHOW);
        return json == null ? null : PodcastOnlyModel.fromJson(json);
    }

    public void saveShow(PodcastOnlyModel show) throws JSONException {
        // Unlike setLatestShow, a JSON failure is left to the caller.
        preferences().edit().putString(LAST_PLAYED_SHOW, show.toJson().toString()).apply();
    }

    /** What next and previous switch between; shows unless set. */
    public SwitchType getSwitchType() {
        // A stored name that matches no SwitchType constant makes valueOf throw.
        return SwitchType.valueOf(preferences().getString(SWITCH_TYPE, SwitchType.SHOWS.name()));
    }

    public String getSubsToken() {
        // An empty string, not null, when no token was saved.
        return preferences().getString(SUBS_TOKEN, "");
    }

    public void setSubsToken(String token) {
        preferences().edit().putString(SUBS_TOKEN, token).apply();
    }

    /** The user cancelled the subscription on the server. */
    public void setSubsCanceled(boolean canceled) {
        preferences().edit().putBoolean(SUBS_CANCELED, canceled).apply();
    }

    /** When the subscription offer may show again; 0 before it was ever scheduled. */
    public long getDialogFiringTime() {
        return preferences().getLong(SUBSCRIPTION_DIALOG_TIME, 0);
    }

    public void setDialogFiringTime(long time) {
        preferences().edit().putLong(SUBSCRIPTION_DIALOG_TIME, time).apply();
    }

    public void setUserEmail(String email) {
        preferences().edit().putString(USER_EMAIL, email).apply();
    }

    /** The post goes to the top of the recent list, once. */
    public void writePostToRecentList(PostModel post) {
        try {
            // The new post goes first, then the old ones in order, until 50 are kept. With 50 old
            // posts and none of the same show, the oldest is dropped.
            JSONArray posts = new JSONArray().put(post.toJson());
            JSONArray old = readArray(RECENT_POSTS);
            for (int i = 0; i < old.length() && posts.length() < RECENT_POSTS_MAX; i++) {
                // An old entry that is not a JSON object throws, and nothing is written.
                PostModel kept = new PostModel(old.getJSONObject(i));
                // Old entries are copied as stored. Posts without a show never count as the same
                // show, so they are all kept.
                if (!sameShow(kept, post)) posts.put(old.getJSONObject(i));
            }
            preferences().edit().putString(RECENT_POSTS, posts.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The recently played posts, the newest first. */
    public List<PostModel> getRecentPosts() {
        List<PostModel> posts = new ArrayList<>();
        JSONArray json = readArray(RECENT_POSTS);
        for (int i = 0; i < json.length(); i++) {
            // An entry that is not an object is passed on as null.
            posts.add(new PostModel(json.optJSONObject(i)));
        }
        return posts;
    }

    /** The list the user last played from. */
    public void setLastSelectedSources(String source) {
        preferences().edit().putString(LAST_SELECTED_SOURCES, source).apply();
    }

    private static boolean sameShow(PostModel one, PostModel two) {
        return one.getShow() != null && two.getShow() != null
                && String.valueOf(one.getShow().getStreamUrl()).equals(two.getShow().getStreamUrl());
    }

    public List<ShowModel> getLikedShows() {
        List<ShowModel> shows = new ArrayList<>();
        JSONArray json = readArray(LIKED_SHOWS);
        for (int i = 0; i < json.length(); i++) {
            shows.add(new ShowModel(json.optJSONObject(i)));
        }
        return shows;
    }

    public String getUserEmail() {
        return preferences().getString(USER_EMAIL, null);
    }

    public String getTritonModel() {
        return preferences().getString(TRITON_MODEL, null);
    }

    public void setTritonModel(String json) {
        preferences().edit().putString(TRITON_MODEL, json).apply();
    }

    /** The live stream lookup's address, up to its mount; null for the one the lookup names itself. */
    public String getTritonUrl() {
        return preferences().getString(TRITON_URL, null);
    }

    public void setTritonUrl(String url) {
        preferences().edit().putString(TRITON_URL, url).apply();
    }

    /** The music volume the user last set, -1 when none was seen. */
    public int getLastAudioVolume() {
        return preferences().getInt(LAST_AUDIO_VOLUME, -1);
    }

    public void setLastAudioVolume(int volume) {
        preferences().edit().putInt(LAST_AUDIO_VOLUME, volume).apply();
    }

    /** The music volume the wake-up alarm plays at; the stream's maximum unless set. */
    public int readAlarmVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The default is the music stream's maximum on this device, read at each call.
        return preferences().getInt(ALARM_VOLUME, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    public String getAlarmsStation() {
        return preferences().getString(ALARM_STATION, null);
    }

    public void setAlarmsStation(String stationId) {
        preferences().edit().putString(ALARM_STATION, stationId).apply();
    }

    public boolean isAlarmExists() {
        return preferences().getBoolean(ALARM_EXISTS, false);
    }

    public void setAlarmExists(boolean exists) {
        preferences().edit().putBoolean(ALARM_EXISTS, exists).apply();
    }

    /** The alarm's time as the minute of the day; 7:00 unless set. */
    public int getAlarmTime() {
        // 7 * 60 = 420 minutes, that is 7:00.
        return preferences().getInt(ALARM_TIME, 7 * 60);
    }

    public void setAlarmTime(int minuteOfDay) {
        preferences().edit().putInt(ALARM_TIME, minuteOfDay).apply();
    }

    /** True until the battery-optimisation dialog was answered once. */
    public boolean showBatteryDialog() {
        // The flag stores "shown", so the answer is its opposite.
        return !preferences().getBoolean(BATTERY_DIALOG_DISPLAYED, false);
    }

    public void setBatteryDialogDisplayed() {
        preferences().edit().putBoolean(BATTERY_DIALOG_DISPLAYED, true).apply();
    }

    public JSONObject getRatingSettings() {
        return readJson(RATING_SETTINGS);
    }

    public void setRatingSettings(JSONObject settings) {
        preferences().edit().putString(RATING_SETTINGS, settings.toString()).apply();
    }

    /** The last app version that an in-app update was offered for, 0 when none was. */
    public int requestLastStableVersion() {
        return preferences().getInt(LAST_STABLE_VERSION, 0);
    }

    public void storeLastStableVersion(int version) {
        preferences().edit().putInt(LAST_STABLE_VERSION, version).apply();
    }

    /** True once the user declined the permission's rationale. */
    public boolean askedRationale(String permission) {
        // There is one flag per permission name. It is only ever set to true here.
        return preferences().getBoolean(DECLINED_PERMISSION + permission, false);
    }

    public void declinePermission(String permission) {
        preferences().edit().putBoolean(DECLINED_PERMISSION + permission, true).apply();
    }

    private JSONObject readJson(String key) {
        String value = preferences().getString(key, null);
        try {
            // Stored text that is not a JSON object also gives null rather than throwing.
            return value == null ? null : new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONArray readArray(String key) {
        try {
            // A missing key reads as "[]" and unreadable text as an empty array, so callers always
            // get an array.
            return new JSONArray(preferences().getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
