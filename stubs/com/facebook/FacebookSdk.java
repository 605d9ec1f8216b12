// Stand-in for the Facebook SDK's FacebookSdk (init and version); it only logs what it is asked.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("Facebook", "sdkInitialize " + context.getPackageName());
    }

    /**
     * A fixed text here, not the version number the SDK returns.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }
}
