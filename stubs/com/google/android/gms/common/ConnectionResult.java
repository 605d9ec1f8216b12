// Stand-in for Google Play services' ConnectionResult: the outcome of a client connection or of
// the availability check.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    // The only failure the stand-in reports is "Play services missing", which has no resolution screen.
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        Log.i("GoogleApiClient", "startResolutionForResult(" + requestCode + "): no resolution for error " + errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
