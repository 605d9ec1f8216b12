/*
 * A headless fragment that issues runtime permission requests for GrantManager and returns the
 * system's answers to it by request code. CreateGrantFragment adds the fragment to an activity.
 * ProcessRequests posts the request so that it runs once the fragment is attached.
 */
package com.torbenix.grant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class GrantFragment extends Fragment {
    static final String TAG = "GrantFragment";

    /**
     * The commit is asynchronous, so the returned fragment is not attached yet.
     */
    public static GrantFragment CreateGrantFragment(Activity targetActivity){
        GrantFragment instance = new GrantFragment();
        targetActivity.getFragmentManager().beginTransaction()
                .add(instance,TAG).commit();
        return instance;
    }

    @TargetApi(23)
    public void ProcessRequests(ArrayList<String> requestPermissionList,final int requestCode){
        final String[] permissions = new String[requestPermissionList.size()];

        for (int i=0;i<requestPermissionList.size();i++){
            permissions[i] = requestPermissionList.get(i);
        }
        Log.d("Unity","send request:" + requestCode);

        // Posted behind the commit that adds this fragment, so it is attached when it asks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GrantFragment.this.requestPermissions(
                        permissions, requestCode);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("Unity","onFragmentRequestPermissionResult:" + requestCode);
        GrantManager.onRequestPermissionsResult(getActivity(),requestCode,permissions,grantResults);
    }
}
