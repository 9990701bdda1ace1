/* Stand-in for Google Play services (play-services-basement): Result, the outcome of an API call, with its Status. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
