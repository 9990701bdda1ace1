/* Stand-in for the Google Cast framework (play-services-cast-framework): CastSession, a session with a cast
   device, with the RemoteMediaClient that controls the media played on it. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession() {}

    /** Null while the session is not connected. */
    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }
}
