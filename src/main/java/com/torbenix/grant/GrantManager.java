/*
 * Routes permission checks and requests, and turns Android's per-permission results into
 * GrantCallback answers. Checks answer synchronously: below API 23 every name is granted, and from
 * 23 each name is read through ActivityCompat. A request registers its callback under a fresh code
 * in mCallbacks, then goes through the GrantFragment set by initGrantManager or through
 * GrantActivity. The result comes back to onRequestPermissionsResult, which answers each name and
 * removes the entry.
 */
package com.torbenix.grant;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

public class GrantManager {

    /**
     * Intent extra keys under which requestPermissions passes the names and the request code.
     */
    public static final String REQUEST_PREMISSIONS = "requestPermission";
    public static final String REQUEST_CODE = "requestCode";

    /**
     * Starts at -1, so the first code is 0.
     */
    private static int mRequestCode = -1;
    /**
     * Callbacks waiting for a request result, keyed by request code.
     */
    private static SparseArray<GrantCallback> mCallbacks = new SparseArray<>();

    /**
     * Null until initGrantManager runs. While it is null, requests go through GrantActivity.
     */
    private static GrantFragment mGrantFragment = null;

    public static void initGrantManager(Activity activity){
        mGrantFragment = GrantFragment.CreateGrantFragment(activity);
    }

    public static void checkPermissions(Activity activity, String[] permissions,
                                        GrantCallback callback) {
        // Any null argument ends the call silently, and the callback is never invoked.
        if (activity == null || permissions == null || callback == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkPermissionsBefore23(activity, permissions, callback);
        } else {
            checkPermissions23(activity, permissions, callback);
        }
    }

    private static void checkPermissionsBefore23(Activity activity, String[] permissions,
                                                 GrantCallback callback) {
        // Below API 23 every name reports granted. An empty array produces no answer at all.
        for (String permission : permissions) {
            callback.onGranted(permission);
        }
    }

    private static void checkPermissions23(Activity activity, String[] permissions,
                                           GrantCallback callback) {

        // A single answer with an empty name lets callers that wait for their list to empty still
        // finish.
        if (permissions.length == 0) {
            callback.onGranted("");
        }

        for (String permission : permissions) {
            // If checkSelfPermission throws, the state stays 0, which equals PERMISSION_GRANTED,
            // so the name reports granted.
            int permissionState = 0;
            try {
                permissionState = ActivityCompat.checkSelfPermission(activity, permission);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                Log.d("Unity", "checkPermissions23 Granted");
                callback.onGranted(permission);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Log.d("Unity", "checkPermissions23 onDenyNeverAsk");
                callback.onDenyNeverAsk(permission);
            } else {
                Log.d("Unity", "checkPermissions23 onDeny");
                callback.onDeny(permission);
            }
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions,
                                          GrantCallback callback, boolean fragmentHandle){
        // Copied into a mutable ArrayList for the fragment or the intent extra.
        ArrayList<String> permissionList = new ArrayList<String>(Arrays.asList(permissions));
        int requestCode = generateRequestCode();
        // Registered before dispatch, so the result finds the callback whichever path delivers it.
        mCallbacks.put(requestCode, callback);

        // The fragment path needs initGrantManager first; without the fragment the request goes
        // through GrantActivity.
        if (fragmentHandle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mGrantFragment != null) {
            mGrantFragment.ProcessRequests(permissionList, requestCode);
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, GrantActivity.class);
            intent.putStringArrayListExtra(REQUEST_PREMISSIONS, permissionList);
            intent.putExtra(REQUEST_CODE, requestCode);
            activity.startActivity(intent);
        }
    }

    /**
     * An unknown request code is ignored. grantResults is read at the same index as permissions.
     */
    public static void onRequestPermissionsResult(Activity activity,
                                                  int requestCode, String[] permissions, int[] grantResults){
        GrantCallback grantCallback = mCallbacks.get(requestCode);
        if (grantCallback != null) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    grantCallback.onGranted(permission);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    grantCallback.onDenyNeverAsk(permission);
                } else {
                    grantCallback.onDeny(permission);
                }
            }
            // Removed after answering, so a repeated result for the same code is ignored.
            mCallbacks.remove(requestCode);
        }
    }

    /**
     * Cycles through 0 to 300. Starting from -1 it returns 0, 1 and so on; after 300 the next
     * increment reaches 301, which resets to 0.
     */
    private static int generateRequestCode() {
        mRequestCode++;
        if (mRequestCode > 300) {
            mRequestCode = 0;
        }
        return mRequestCode;
    }

}
