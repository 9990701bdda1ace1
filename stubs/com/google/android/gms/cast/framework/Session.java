/* Stand-in for the Google Cast framework (play-services-cast-framework): Session, a session with a receiver
   device; connected while the SessionManager holds it. */
package com.google.android.gms.cast.framework;

public abstract class Session {
    private boolean connected;

    Session() {}

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
