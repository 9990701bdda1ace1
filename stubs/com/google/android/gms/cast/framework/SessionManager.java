/* Stand-in for the Google Cast framework (play-services-cast-framework): SessionManager, holds the current cast
   session (none while no device is connected) and the session listeners; CastRouteProvider starts and ends
   sessions as the device's route is selected and unselected. */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private static final int SUCCESS = 0;

    private final CastContext castContext;
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentCastSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /** The device's route is selected: a session starts on it, CONNECTING, and is connected a second later, CONNECTED. */
    void startSession() {
        CastSession session = new CastSession();
        currentCastSession = session;
        for (SessionManagerListener<Session> listener : listeners) listener.onSessionStarting(session);
        castContext.setCastState(CastState.CONNECTING);
        // A session always connects here, a second later, with the fixed id "living-room"; with
        // the Cast SDK the start can fail.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (currentCastSession != session) return;
            session.setConnected(true);
            for (SessionManagerListener<Session> listener : listeners) listener.onSessionStarted(session, "living-room");
            castContext.setCastState(CastState.CONNECTED);
        }, 1000);
    }

    /** Ends the current session, if there is one: ending, (stop the media,) disconnect, ended, NOT_CONNECTED. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentCastSession;
        if (session == null) return;
        for (SessionManagerListener<Session> listener : listeners) listener.onSessionEnding(session);
        if (stopCasting && session.getRemoteMediaClient() != null) session.getRemoteMediaClient().stop();
        session.setConnected(false);
        currentCastSession = null;
        for (SessionManagerListener<Session> listener : listeners) listener.onSessionEnded(session, SUCCESS);
        castContext.setCastState(CastState.NOT_CONNECTED);
    }
}
