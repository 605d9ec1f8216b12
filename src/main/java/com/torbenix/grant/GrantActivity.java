package com.torbenix.grant;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Transparent activity that asks the system for the permissions GrantManager hands it, reports the
 * answer back under the same request code, then finishes.
 */
public class GrantActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting intent must carry the permission list. The request code falls back to 0
        // when absent.
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(GrantManager.REQUEST_PREMISSIONS);
        int requestCode = getIntent().getIntExtra(GrantManager.REQUEST_CODE, 0);
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // GrantManager gets the answer before finish, while this activity is still alive.
        GrantManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        finish();
    }
}
