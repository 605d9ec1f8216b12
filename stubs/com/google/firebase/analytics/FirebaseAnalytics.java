// Stand-in for Firebase Analytics: logs each call, event and parameters under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Each setter only logs here; the real SDK applies the setting.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setMinimumSessionDuration(long ms) {
        Log.i(TAG, "setMinimumSessionDuration " + ms);
    }

    public void setSessionTimeoutDuration(long ms) {
        Log.i(TAG, "setSessionTimeoutDuration " + ms);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void setCurrentScreen(Activity activity, String screenName, String classOverride) {
        Log.i(TAG, "setCurrentScreen " + screenName + " " + (classOverride != null ? classOverride : activity.getClass().getSimpleName()));
    }

    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("logEvent ").append(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : params.keySet()) {
                text.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        Log.i(TAG, text.append('}').toString());
    }
}
