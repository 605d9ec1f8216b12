/*
 * Wraps Google Sign-In through a GoogleApiClient so a host activity can get the signed-in
 * account's ID token. The constructor builds the client from the default_web_client_id string
 * resource. The host must call onStart, onStop and onActivityResult. GooglePlusLogin checks Play
 * services, then either opens the sign-in screen or resolves a cached connection failure. The
 * result comes back through onActivityResult into handleSignInResult, which stores the account id
 * and token and passes the token to the listener. The client is disconnected again whenever it
 * reports a connection.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.dalrovel.sdk.XlProgressDialog;
import com.dalrovel.sdk.XlUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Step 1: Create and configure a GoogleApiClient object to access Google APIs.
 * Step 2: Initiate a sign-in.
 * Step 3: Pass the ID Token of the signed-in account to the registered listener.
 * Step 4: Sign out (Optional).
 * Step 5: Disconnect the user's account (Optional).
 * <p>
 * Google Play Service
 */
public class GooglePlusHandler implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    static final String TAG = "GooglePlusHandler";

    /**
     * Receives the ID token from handleSignInResult after each successful sign-in.
     */
    public interface OnGetTokenListener {
        public void onCompleted(String _ID_Token);
    }

    OnGetTokenListener m_OnGetTokenListener;


    public void setOnGetTokenListener(OnGetTokenListener _onGetTokenListener) {
        m_OnGetTokenListener = _onGetTokenListener;
    }

    /**
     * With no listener set, the token is only kept in m_GoogleToken and nothing else is told.
     */
    void notifyOnGetTokenListener(String _kResult) {
        if (m_OnGetTokenListener != null) {
            m_OnGetTokenListener.onCompleted(_kResult);
        }
    }

    /* Request code used to invoke sign in user interactions. */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * Bundle key under which onSaveInstanceState writes mServerAuthCodeRequired.
     */
    private static final String KEY_NEW_CODE_REQUIRED = "codeRequired";

    /* Request code used to invoke resolve connection error. */
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;

    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;
    public Button mSignInButton;

    /**
     * Both stay empty strings until handleSignInResult sees a successful result, and are
     * overwritten on each later success.
     */
    public String m_GoogleID = "";
    public String m_GoogleToken = "";

    private Activity mThisAc;

    private XlProgressDialog mConnectionProgressDialog;

    /**
     * 確定是否同意登入，google 連線才會開始。
     */
    private boolean mSignInClicked;

    /**
     * 錯誤訊息緩存
     */
    private ConnectionResult mConnectionResult = null;

    /**
     * True while a resolution activity is running, so onConnectionFailed ignores new failures
     * meanwhile; cleared in onActivityResult, or when launching the resolution throws.
     */
    private boolean mIntentInProgress;

    /**
     * 判斷斷點回復
     */
    private final AtomicBoolean mServerAuthCodeRequired = new AtomicBoolean(false);


    public GooglePlusHandler(Activity _ac) {
        mThisAc = _ac;

        // init Google+
        int resid = XlUtil.GetResourseIdByName(mThisAc, "string", "default_web_client_id");

        // Returning here leaves mGoogleApiClient and the progress dialog null, so GooglePlusLogin
        // returns false and onStart, onStop and GooglePlusLogout do nothing.
        if (resid == 0) {
            Log.e(TAG, "please check your <default_web_client_id> value!");
            return;
        }

        String client_id = mThisAc.getResources().getString(resid);
        // The ID token is requested for this web client id; it is the value later handed to the
        // listener.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(client_id)
                .requestEmail()
                .build();
        // Building does not connect; onStart does, and the callbacks registered here drive
        // onConnected and onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(mThisAc)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // The dialog style is found by resource name; it is shown by GooglePlusLogin and dismissed
        // on activity results, connection failures, logout and revoke.
        mConnectionProgressDialog = new XlProgressDialog(_ac, XlUtil.GetResourseIdByName(_ac, "style", "xlRealTimeDialog"));
        mConnectionProgressDialog.setMessage("Signing in...");

        Log.d(TAG, "GooglePlusHandler Create! " + client_id);
    }

    private void ShowConnectingDialog() {
       if(mConnectionProgressDialog !=null)
           mConnectionProgressDialog.show();
    }

    private void DissmissConnectingDialog() {
        if(mConnectionProgressDialog !=null){
            // An IllegalArgumentException from dismiss is logged instead of propagating to the
            // caller.
            try {
                mConnectionProgressDialog.dismiss();
            }
           catch (IllegalArgumentException e){
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Sign in 操作，並跳轉到 google 官方的登入介面畫面
     */
    private void googleSignInApi() {
        Log.d(TAG, "GoogleSignInApi");
        // The result returns through the host activity's onActivityResult with
        // REQUEST_CODE_SIGN_IN, which the host must forward here.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        mThisAc.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    /**
     * Method to resolve any signin errors
     */
    private void resolveSignInError() {
        // With no cached failure, the sign-in screen is opened directly.
        if (mConnectionResult == null) {
            Log.d(TAG, "mConnectionResult = null, No connecting!");
            googleSignInApi();
            return;
        }

        if (mConnectionResult.hasResolution()) {
            // Set before launching, so a failure reported while the resolution screen is up is not
            // cached over this one.
            mIntentInProgress = true;
            Log.d(TAG, "Start the resolution intent, flipping the intent-in-progress bit.");
            try {
                // Uses the sign-in request code, so onActivityResult also runs this result through
                // getSignInResultFromIntent.
                mConnectionResult.startResolutionForResult(mThisAc, REQUEST_CODE_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                mIntentInProgress = false;
                googleSignInApi();
                Log.d(TAG, "Error sending the resolution Intent, connect() again.");
            }
        } else {
            Log.d(TAG, "mConnectionResult.hasResolution() = false! ");
        }
    }

    /**
     * google 登入
     *
     * @return false:failed, true:succeed.
     */
    public boolean GooglePlusLogin() {
        // Null only when the constructor found no client id resource.
        if (mGoogleApiClient == null)
            return false;

        ShowConnectingDialog();

        // While a connect is underway nothing more is started, but true is still returned with the
        // dialog showing.
        if (!mGoogleApiClient.isConnecting()) {
            // An already connected client is logged out rather than signed in again; the method
            // still returns true.
            if (mGoogleApiClient.isConnected())
                GooglePlusLogout();
            else {
                Log.i(TAG, "GooglePlusLogin!");

                //check google play service
                int nStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mThisAc);

                Log.i(TAG, "isGooglePlayServicesAvailable check");

                // Any status other than SUCCESS shows an alert and returns false before any
                // sign-in UI is started.
                if (nStatus != ConnectionResult.SUCCESS) {
                    Log.d(TAG, "GooglePlayServices is not Available!");
                    DissmissConnectingDialog();
                    alert("GooglePlayServices is not Available!");
                    return false;
                }

                // Marks the login as requested, so a failure reported later by onConnectionFailed
                // is resolved at once.
                mSignInClicked = true;
                resolveSignInError();
            }
        }

        return true;
    }

    /**
     * If the user is connected to Google+, then disconnect them
     * google+ logout API
     */
    public void GooglePlusLogout() {
        // Clears the client's default account and then disconnects; does nothing when the client
        // is missing or not connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
            mGoogleApiClient.disconnect();
            Log.i(TAG, "GooglePlus Logout !");
            DissmissConnectingDialog();
        }
    }

    /**
     * Revoking access from google
     */
    public void revokeGplusAccess(final boolean _bReConnect) {
        // When the client is not connected nothing happens and the callback below never runs.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();

            // Revocation finishes asynchronously; only in the callback is the client disconnected
            // and, if asked, connected again.
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Log.i(TAG, "User access revoked!");
                            DissmissConnectingDialog();
                            mGoogleApiClient.disconnect();
                            if (_bReConnect) mGoogleApiClient.connect();
                        }

                    });
        }
    }


    /**
     * Connect to Google Play services
     *
     */
    public void onStart() {
        Log.i(TAG, "onStart connecting GoogleApiClient");
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }


    /**
     * Stop the google client API
     *
     */
    public void onStop() {
        Log.i(TAG, "onStop disconnecting GoogleApiClient");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Writes the current flag value so it is part of the saved activity state.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_NEW_CODE_REQUIRED, mServerAuthCodeRequired.get());
    }

    /**
     * android callback with some values, this is called in MainActivity
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, String.format("onActivityResult - requestCode:%d resultCode:%d", requestCode, resultCode));

        // Runs for every request code, including ones this class did not start.
        DissmissConnectingDialog();

        switch (requestCode) {
            // Falls through on purpose so both request codes share the reset and result handling
            // below.
            case REQUEST_CODE_SIGN_IN:

            case REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:

                mIntentInProgress = false;
                // The cached failure has had its resolution; a later login starts from the
                // sign-in intent unless a new failure is cached.
                mConnectionResult = null;

                // Only the sign-in request code carries a GoogleSignInResult to parse.
                if (requestCode == REQUEST_CODE_SIGN_IN) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleSignInResult(result);
                }

                // On RESULT_OK a disconnected client reconnects, which leads to onConnected and
                // then a logout. Any other code clears mSignInClicked, so later failures are only
                // cached, not resolved.
                if (resultCode == Activity.RESULT_OK) {
                    if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
                        Log.i(TAG, "Previous resolution completed successfully, try connecting again");
                        mGoogleApiClient.reconnect();
                    }
                } else {
                    mSignInClicked = false;
                    if (resultCode == Activity.RESULT_CANCELED)
                        Log.i(TAG, "Error during RESULT_CANCELED.");
                    else
                        Log.i(TAG, "Error during resolving recoverable error.");
                }

                break;

        }
    }

    /**
     * This method updates the text on the signIn button
     *
     * @param signInButton
     * @param buttonText
     */
    protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Find the TextView that is inside of the SignInButton and set its text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            // Only direct children are checked, and only the first TextView found gets the text.
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView mTextView = (TextView) v;
                mTextView.setText(buttonText);
                return;
            }
        }
    }

    /**
     * A null result, a failed result or a missing account only logs. A success records the account
     * id and ID token and then notifies the listener.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result == null) {
            Log.d(TAG, "handleSignInResult == null");
            return;
        }

        Log.d(TAG, "handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct == null) {
                Log.e(TAG, "getSignInAccount == null!");
                return;
            }

            String personName = acct.getDisplayName();
            String email = acct.getEmail();

            Log.d(TAG, "Name: " + personName + ", email: " + email);
            // The account id is kept for the host; only the ID token goes to the listener.
            m_GoogleID = acct.getId();
            m_GoogleToken = acct.getIdToken();

            Log.d(TAG, String.format("Google id: %s", m_GoogleID));

            notifyOnGetTokenListener(m_GoogleToken);

        } else {
            // Signed out, show unauthenticated UI.
            Log.e(TAG, "user cancel or check GoogleAPIs website <keystore-SHA-1> & <default_web_client_id>");
        }
    }

    /**
     * Connected to google; sign out again so the next login starts fresh
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Clears the pending-login mark before logging out, so a failure reported after this is
        // cached but not resolved automatically.
        Log.i(TAG, "GoogleApiClient onConnected");
        mSignInClicked = false;
        GooglePlusLogout();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient onConnectionSuspended");
        // Reconnecting after a suspension leads back to onConnected, which disconnects again.
        mGoogleApiClient.connect();
    }

    /**
     * Method to verify google plus client connection state
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures without a resolution are only logged; whatever mConnectionResult already held
        // stays.
        DissmissConnectingDialog();
        Log.i(TAG, String.format("GoogleApiClient onConnectionFailed, error code: %d, with resolution: %b", result.getErrorCode(), result.hasResolution()));
        if (result.hasResolution()) {
            if (!mIntentInProgress) {
                Log.i(TAG, "Caching the failure result");
                // Store the ConnectionResult so that we can use it later when the user clicks
                // sign-in.
                mConnectionResult = result;
                // Resolves at once only if a login was requested; otherwise the cached failure
                // waits for the next GooglePlusLogin.
                if (mSignInClicked) {
                    resolveSignInError();
                }
            } else {
                Log.i(TAG, "Intent already in progress, ignore the new failure");
            }
        }
    }

    /**
     * mThisAc comes from the constructor argument; when it is null no dialog is built.
     */
    void alert(String message) {
        if (mThisAc != null) {
            AlertDialog.Builder bld = new AlertDialog.Builder(mThisAc);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            bld.create().show();
        }
    }

}
