// Stand-in for Google Play services' sign-in screen: a plain activity that signs no one in; whoever
// drives it sets the result (extras "id", "id_token", "email", "display_name") and finishes it.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("GoogleSignIn", "sign-in screen opened");
    }
}
