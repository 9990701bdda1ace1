/* Stand-in for the Google Cast framework (play-services-cast-framework): CastStateListener, told each new CastState. */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
