// Stand-in for Twitter Kit's SessionManager: the active session, kept in memory.
package com.twitter.sdk.android.core;

import android.util.Log;

public class SessionManager<T> {
    private T activeSession;

    SessionManager() {
    }

    public T getActiveSession() {
        return activeSession;
    }

    // Glue for the stand-in's TwitterAuthClient.
    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        Log.i("Twitter", "clearActiveSession");
        activeSession = null;
    }
}
