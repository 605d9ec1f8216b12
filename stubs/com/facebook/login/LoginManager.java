// Stand-in for the Facebook SDK's LoginManager: starts the stand-in FacebookActivity for a result and
// signs in only with the "user_id" and "token" extras that screen returns.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        CallbackManager.register(callbackManager, REQUEST_CODE, new FacebookCallback<Intent>() {
            @Override
            public void onSuccess(Intent data) {
                String userId = data == null ? null : data.getStringExtra("user_id");
                String token = data == null ? null : data.getStringExtra("token");
                if (userId == null || token == null) {
                    callback.onError(new FacebookException("Login result carries no user_id and token"));
                    return;
                }
                AccessToken accessToken = new AccessToken(token, userId);
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Permissions are only logged and passed on here; the SDK throws a FacebookException if a
     * publish permission is among them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("Facebook", "logInWithReadPermissions " + permissions);
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra("action", "login");
        intent.putExtra("permissions", permissions.toArray(new String[0]));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        Log.i("Facebook", "logOut");
        AccessToken.setCurrentAccessToken(null);
    }
}
