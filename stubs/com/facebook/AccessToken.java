// Stand-in for the Facebook SDK's AccessToken: the user id and token the sign-in screen returned,
// with the current one kept in memory.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class AccessToken {
    static final List<AccessTokenTracker> trackers = new ArrayList<>();
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    // Glue for the stand-in's LoginManager; null logs out. The current Profile follows the token.
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old != accessToken) {
            // Trackers run synchronously on the caller's thread here; the SDK notifies them
            // through a local broadcast.
            for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
                tracker.onCurrentAccessTokenChanged(old, accessToken);
            }
        }
        Profile.setCurrentProfile(accessToken == null ? null : new Profile(accessToken.userId));
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
