package com.garnovik.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garnovik.GarnoVik;
import com.garnovik.GarnoVikConfig;
import com.garnovik.bean.LookupBean;
import com.garnovik.bean.SessionEventBean;
import com.garnovik.bean.SessionRequest;
import com.garnovik.utils.DateUtils;
import com.garnovik.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the live session and keeps the closed ones through PreferenceHelper. A session closed
 * while offline is kept as the no-internet session until the network comes back. Nothing is
 * uploaded: no upload address is known.
 */
public class SessionManager {
    private final GarnoVikConfig config;
    /**
     * Null while no session is live. Every access goes through this instance's lock.
     */
    private SessionRequest currentSession;

    /**
     * Runs inside GarnoVik's constructor, before PreferenceHelper exists, so it only keeps the
     * config.
     */
    public SessionManager(GarnoVikConfig config) {
        this.config = config;
    }

    public synchronized boolean isSessionLive() {
        return currentSession != null;
    }

    /**
     * Opens a new live session; a call while one is live changes nothing. A session saved by a
     * process that ended while it was live is moved to the closed sessions first.
     */
    public synchronized void sessionStart() {
        if (currentSession != null) {
            return;
        }
        // Precondition: PreferenceHelper.createInstance has run, since getInstance returns null
        // before that.
        PreferenceHelper preferences = PreferenceHelper.getInstance();
        SessionRequest unfinished = preferences.getCurrentSession();
        if (unfinished != null) {
            // The session is appended before the slot is cleared, so a crash between the two steps
            // cannot lose it.
            preferences.addClosedSession(unfinished);
            preferences.setCurrentSession(null);
        }
        currentSession = new SessionRequest();
        currentSession.setApp_id(config.getApplicationId());
        currentSession.setClient_id(config.getClientId());
        currentSession.setCreationDate(DateUtils.getDate());
        // The duration is filled at start and again at close, so a player attached later is still
        // counted.
        fillDuration(currentSession);
        Logger.log("Session started: " + currentSession.getId());
    }

    /**
     * Events that come while no session is live are dropped: the device state is logged again at
     * each session start. This also keeps the calls made during GarnoVik's constructor away from
     * SessionRequest, which needs PreferenceHelper.
     */
    public synchronized void logSessionEvent(SessionEventBean event) {
        if (currentSession != null) {
            currentSession.addEvent(event);
        }
    }

    /**
     * Fills the live session's track fields from the data map, and puts every entry into
     * extra_values, which are cleared first because the same map is added again at each stop and
     * close.
     */
    public synchronized void addInfo(HashMap<String, String> data) {
        if (currentSession == null) {
            return;
        }
        currentSession.fillParams(data);
        currentSession.clear();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            currentSession.add(new LookupBean(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Closes the live session, if any. Online, it is appended to the closed sessions. Offline, it
     * becomes the no-internet session; one already waiting there is moved to the closed sessions
     * so it is not overwritten. The session has no field for the reason, so the reason is only
     * logged.
     */
    public synchronized void sessionClose(String reason) {
        if (currentSession == null) {
            return;
        }
        SessionRequest session = currentSession;
        // The field is cleared first, so isSessionLive is false from here on and a second close
        // returns at once.
        currentSession = null;
        fillDuration(session);
        PreferenceHelper preferences = PreferenceHelper.getInstance();
        // The saved live copy is cleared, so the next start does not also append it as unfinished.
        preferences.setCurrentSession(null);
        if (isOnline()) {
            preferences.addClosedSession(session);
        } else {
            SessionRequest waiting = preferences.getNoInternetCurrentSession();
            if (waiting != null) {
                preferences.addClosedSession(waiting);
            }
            preferences.setNoInternetCurrentSession(session);
        }
        Logger.log("Session closed (" + reason + "): " + session);
    }

    /**
     * Closes the given no-internet session once the network is back: it is moved to the closed
     * sessions and the no-internet slot is cleared.
     */
    public synchronized void sessionClose(String reason, SessionRequest session) {
        // This leaves the live session untouched. The no-internet slot is cleared whatever session
        // is passed, so pass the one read from that slot.
        PreferenceHelper preferences = PreferenceHelper.getInstance();
        preferences.addClosedSession(session);
        preferences.setNoInternetCurrentSession(null);
        Logger.log("Session closed (" + reason + "): " + session);
    }

    /**
     * Saves the live session without closing it, since playback goes on when the app goes to the
     * background. The saved copy is replaced at each save, cleared at close, and moved to the
     * closed sessions at the next start if the process ended first.
     */
    public synchronized void saveCurrentSession() {
        if (currentSession != null) {
            // This stores the session as JSON at this moment, so events added later need another
            // save.
            PreferenceHelper.getInstance().setCurrentSession(currentSession);
        }
    }

    /**
     * An unknown duration (no player, or a live stream) is negative and leaves the default.
     */
    private void fillDuration(SessionRequest session) {
        // GarnoVik's instance must exist whenever a session starts or closes.
        long duration = GarnoVik.getInstance().getTotalDuration();
        if (duration > 0) {
            session.setTotalDuration(duration);
        }
    }

    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) GarnoVik.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // This is read at close time only. A connected network counts as online even if it cannot
        // reach the internet.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
