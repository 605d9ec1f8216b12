// Stand-in for Google Play services' PendingResult: an answer handed to the callback the code sets.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
