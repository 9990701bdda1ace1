/* Stand-in for Google Play services (play-services-basement): ResultCallbacks, hears a PendingResult's outcome as
   onSuccess or onFailure according to its Status. */
package com.google.android.gms.common.api;

public abstract class ResultCallbacks<R extends Result> {
    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);

    public final void onResult(R result) {
        Status status = result.getStatus();
        if (status.isSuccess()) onSuccess(result);
        else onFailure(status);
    }
}
