// Stand-in for Google Play services' PendingResult (a client of the Google Play services app, a
// host that can't run here).
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
