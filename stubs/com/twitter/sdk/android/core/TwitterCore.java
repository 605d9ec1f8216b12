// Stand-in for Twitter Kit's TwitterCore: holds the session manager of the in-memory session.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    private TwitterCore() {
    }

    public static TwitterCore getInstance() {
        return instance;
    }

    public String getVersion() {
        return "stand-in";
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
