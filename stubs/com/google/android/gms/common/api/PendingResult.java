/* Stand-in for Google Play services (play-services-basement): PendingResult, the result of an API call that is
   delivered later to the callback set on it. */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallbacks<? super R> callback);
}
