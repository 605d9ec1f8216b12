// Stand-in for Twitter Kit's TwitterAuthClient: authorize starts the stand-in OAuthActivity for a result
// and signs in only with the "user_id" and "token" extras (plus "secret", "user_name", "email") it returns.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    // The e-mail the sign-in screen returned, valid only while its session is the active one.
    private static TwitterSession emailSession;
    private static String email;

    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        Log.i("Twitter", "authorize");
        // A new authorize replaces the pending callback; the real client rejects it while one
        // runs.
        pending = callback;
        Intent intent = new Intent(activity, OAuthActivity.class);
        intent.putExtra("action", "authorize");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.failure(new TwitterException("Authorization canceled"));
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.failure(new TwitterException("Authorization failed, result code " + resultCode));
            return;
        }
        Object id = data == null || data.getExtras() == null ? null : data.getExtras().get("user_id");
        String token = data == null ? null : data.getStringExtra("token");
        if (id == null || token == null) {
            callback.failure(new TwitterException("Authorization result carries no user_id and token"));
            return;
        }
        long userId;
        try {
            userId = Long.parseLong(id.toString());
        } catch (NumberFormatException e) {
            callback.failure(new TwitterException("Authorization result user_id is not a number: " + id));
            return;
        }
        String secret = data.getStringExtra("secret");
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret == null ? "" : secret),
                userId, data.getStringExtra("user_name"));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        emailSession = session;
        email = data.getStringExtra("email");
        callback.success(new Result<>(session));
    }

    public void requestEmail(TwitterSession session, Callback<String> callback) {
        Log.i("Twitter", "requestEmail " + (session == null ? "no session" : "user " + session.getUserId()));
        if (session == null) {
            callback.failure(new TwitterException("No session to request the e-mail for"));
        } else if (session != emailSession || email == null) {
            callback.failure(new TwitterException("No e-mail was returned for this session"));
        } else {
            callback.success(new Result<>(email));
        }
    }
}
