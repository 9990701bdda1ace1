/* Stand-in for Google Play services (play-services-basement): ConnectionResult, the code that says Google Play
   services can be used. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
