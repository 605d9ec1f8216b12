// Stand-in for the Facebook SDK's Profile: the signed-in user's id, the current one kept in memory.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    static final List<ProfileTracker> trackers = new ArrayList<>();
    private static Profile current;

    private final String id;

    Profile(String id) {
        this.id = id;
    }

    static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) {
            for (ProfileTracker tracker : new ArrayList<>(trackers)) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }

    @Override
    public String toString() {
        return "Profile{id=" + id + "}";
    }
}
