// Stand-in for Google Play services' Auth entry point. Sign-in is not rebuilt: the sign-in intent
// opens the stand-in SignInHubActivity and the answer is read from the result intent's extras
// "id", "id_token", "email" and "display_name" (no intent or no "id" -> unsuccessful result).
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>() {
    };
    public static final GoogleSignInApi GoogleSignInApi = new SignInApi();

    private static class SignInApi implements GoogleSignInApi {
        private static final String TAG = "GoogleSignIn";

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            Log.i(TAG, "getSignInIntent");
            return new Intent(client.getContext(), SignInHubActivity.class);
        }

        @Override
        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            Log.i(TAG, "revokeAccess");
            return new PendingResult<Status>() {
                @Override
                public void setResultCallback(ResultCallback<? super Status> callback) {
                    // The callback runs at once, inside setResultCallback, with a default Status;
                    // Play services answers later, once the revoke finishes.
                    callback.onResult(new Status());
                }
            };
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String id = data == null ? null : data.getStringExtra("id");
            if (id == null || id.isEmpty()) {
                Log.i(TAG, "getSignInResultFromIntent: no signed-in user");
                return new GoogleSignInResult(null);
            }
            Log.i(TAG, "getSignInResultFromIntent: id " + id);
            return new GoogleSignInResult(new GoogleSignInAccount(id, data.getStringExtra("id_token"),
                    data.getStringExtra("email"), data.getStringExtra("display_name")));
        }
    }
}
