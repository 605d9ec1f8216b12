/*
 * Launch screen that runs before the game. It shows a layout and asks PermissionCheckUtils to
 * check the essential permissions. When they are granted, it starts the activity named in a string
 * resource and closes itself. If they are denied, it ends the process. onResume forwards to
 * GrantDelegate, and onDestroy clears the singleton's reference to this screen.
 */
package com.torbenix.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.torbenix.grant.GrantDelegate;

public class LaunchActivity extends Activity {

    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launch);
        Log.d("LssLaunchActivity", "onCreate Begin Request");


        // Must run before CheckEssentialPermission, which reads the activity and context stored
        // here.
        PermissionCheckUtils.getInstance().Initialize(this);
        Log.d("LssLaunchActivity", "onCreate Init Permission");
        PermissionCheckUtils.getInstance().CheckEssentialPermission
        (
                new GrantDelegate.Callback(){
                    @Override
                    public void onGranted(){
                        Log.d("LssLaunchActivity","Check essential permission granted!");
                        try {
                            // The next activity is found by a class name in a string resource; if
                            // no such class exists, the exception is caught and the launch screen
                            // stays open.
                            Class<?> c = Class.forName(mActivity.getApplicationContext().getString(R.string.UnityPlayerActivity));
                            Log.d("LssLaunchActivity","Starting activity:" + mActivity.getApplicationContext().getString(R.string.UnityPlayerActivity));
                            Intent intent = new Intent(LaunchActivity.this, c);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack, so Back from the
                            // game does not return here.
                            finish();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onDeny(){
                        Log.d("LssLaunchActivity","Check essential permission denied!");
                        // Both deny paths end the whole process with exit status 0.
                        System.exit(0);
                    }

                    @Override
                    public void onDenyNeverAsk(){
                        Log.d("LssLaunchActivity","Check essential permission denied!");
                        System.exit(0);
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks the permissions after a visit to the settings screen.
        GrantDelegate.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The process-wide PermissionCheckUtils lets go of this finished screen.
        if (PermissionCheckUtils.getInstance().mActivity == this) {
            PermissionCheckUtils.getInstance().mActivity = null;
        }
    }
}
