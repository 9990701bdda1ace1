/* Stand-in for the Google Cast framework (play-services-cast-framework): SessionManager, holds the current cast
   session (none while no device is connected) and the session listeners. */
package com.google.android.gms.cast.framework;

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
