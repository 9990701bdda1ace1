/* Stand-in for the Google Cast framework (play-services-cast-framework): CastContext, the one shared cast context.
   It keeps the cast state and tells its listeners when the state changes. The phone finds one cast device, which
   CastRouteProvider publishes as a media route: the state is NOT_CONNECTED until the route is selected. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.mediarouter.media.MediaRouter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();
    private int castState = CastState.NOT_CONNECTED;

    private CastContext(Context context) {
        MediaRouter.getInstance(context).addProvider(new CastRouteProvider(context, sessionManager));
    }

    /**
     * Any thread may call this here; the Cast SDK requires the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new CastContext(context.getApplicationContext());
        return sharedInstance;
    }

    public int getCastState() {
        return castState;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    /** Records a new cast state and tells the listeners, on the caller's thread; the same state is not repeated. */
    void setCastState(int newState) {
        if (newState == castState) return;
        castState = newState;
        for (CastStateListener listener : castStateListeners) listener.onCastStateChanged(newState);
    }
}
