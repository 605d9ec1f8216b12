// Stand-in for Crashlytics: logs the user id and crash keys it is given under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void setUserIdentifier(String identifier) {
        // Only logged here; Crashlytics itself attaches the identifier to crash reports.
        Log.i("Crashlytics", "setUserIdentifier " + identifier);
    }

    public static void setString(String key, String value) {
        Log.i("Crashlytics", "setString " + key + "=" + value);
    }
}
