/* Stand-in for Google Play services (play-services-base): GoogleApiAvailability. The stand-ins are Google Play
   services here, so they are always available. */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {}

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike the real check.
        return ConnectionResult.SUCCESS;
    }
}
