package com.garnovik.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnovik.bean.SessionRequest;
import com.garnovik.utils.GSONUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SharedPreferences store of the SDK: the device id and the sessions kept as SessionRequest JSON.
 * There is one instance per process, built by createInstance; getInstance returns null until then.
 * Writes use commit, so a session saved by the crash handler is on disk before the process exits.
 */
public class PreferenceHelper {
    private static final String PREFERENCES_NAME = "garnovik_preferences";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CURRENT_SESSION = "current_session";
    private static final String KEY_NO_INTERNET_CURRENT_SESSION = "no_internet_current_session";
    private static final String KEY_CLOSED_SESSIONS = "closed_sessions";
    /**
     * Null until createInstance runs. Every caller of getInstance assumes it has run.
     */
    private static PreferenceHelper INSTANCE;
    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        // The preferences object keeps no reference to the passed context, so an activity is not
        // held.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance; later calls are ignored.
     */
    public static synchronized void createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PreferenceHelper(context);
        }
    }

    public static PreferenceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A random id made on the first call and kept, so every session of this install carries the
     * same id.
     */
    public synchronized String getDeviceId() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // commit writes the id before it is returned, so later calls, even after a crash, read
            // the same id.
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * The live session as last saved, or null. It is left only by a process that ended while a
     * session was live.
     */
    public SessionRequest getCurrentSession() {
        return readSession(KEY_CURRENT_SESSION);
    }

    /**
     * A null session clears the slot.
     */
    public void setCurrentSession(SessionRequest session) {
        writeSession(KEY_CURRENT_SESSION, session);
    }

    /**
     * The session closed while offline, or null.
     */
    public SessionRequest getNoInternetCurrentSession() {
        return readSession(KEY_NO_INTERNET_CURRENT_SESSION);
    }

    /**
     * A null session clears the slot.
     */
    public void setNoInternetCurrentSession(SessionRequest session) {
        writeSession(KEY_NO_INTERNET_CURRENT_SESSION, session);
    }

    /**
     * The closed sessions in closing order, or an empty list.
     */
    public synchronized List<SessionRequest> getClosedSessions() {
        String json = preferences.getString(KEY_CLOSED_SESSIONS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        // The anonymous TypeToken carries the element type, so Gson returns SessionRequest objects
        // rather than maps.
        return new Gson().fromJson(json, new TypeToken<List<SessionRequest>>() {
        }.getType());
    }

    /**
     * Appends the session to the closed sessions, kept as one JSON array.
     */
    public synchronized void addClosedSession(SessionRequest session) {
        // The whole array is read, extended and written under the instance lock, so two appends in
        // this process cannot drop each other.
        List<SessionRequest> sessions = getClosedSessions();
        sessions.add(session);
        preferences.edit().putString(KEY_CLOSED_SESSIONS, GSONUtils.toString(sessions)).commit();
    }

    private synchronized SessionRequest readSession(String key) {
        String json = preferences.getString(key, null);
        // An empty slot reads as null.
        return json == null ? null : new Gson().fromJson(json, SessionRequest.class);
    }

    private synchronized void writeSession(String key, SessionRequest session) {
        // Removing the key, instead of storing empty text, keeps readSession returning null for an
        // empty slot.
        if (session == null) {
            preferences.edit().remove(key).commit();
        } else {
            // readSession parses this text with Gson, so SessionRequest.toString must give JSON
            // that Gson can read back.
            preferences.edit().putString(key, session.toString()).commit();
        }
    }
}
