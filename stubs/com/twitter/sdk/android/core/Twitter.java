// Stand-in for Twitter Kit's Twitter entry point: initialize only logs what it is given.
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter {
    public static void initialize(TwitterConfig config) {
        Log.i("Twitter", "initialize " + config.context.getPackageName() + " consumerKey="
                + config.authConfig.consumerKey + " debug=" + config.debug);
    }
}
