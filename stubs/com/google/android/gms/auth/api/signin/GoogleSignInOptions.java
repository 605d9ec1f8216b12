// Stand-in for Google Play services' GoogleSignInOptions: records what the sign-in asks for and logs it.
package com.google.android.gms.auth.api.signin;

import android.util.Log;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String serverClientId;
    private final boolean email;

    private GoogleSignInOptions(String serverClientId, boolean email) {
        this.serverClientId = serverClientId;
        this.email = email;
    }

    public static class Builder {
        private String serverClientId;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            email = options.email;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            Log.i("GoogleSignIn", "options: idToken for " + serverClientId + ", email " + email);
            return new GoogleSignInOptions(serverClientId, email);
        }
    }
}
