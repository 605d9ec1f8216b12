package com.dalrovel.sdk.ibridge;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalrovel.sdk.XlAccountAPI;

/**
 * Runs on every token change, saving the token before the server report because
 * sendRegistrationToServer reads it from preferences.
 */
public class FirebaseTokenReceiver extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseTokenReceiver";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        
        //1. 保存 token 到 shared prefs.
        Firebase.saveTokenToPrefs(refreshedToken);
        //2. send the registration token to XL 's server.
        Firebase.sendRegistrationToServer(XlAccountAPI.GetUserID());
        //3. 更新 AppsFlyer 的 UninstallToken.
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), refreshedToken);
    }
}
