/*
 * Reads the list of essential permissions and all dialog texts from app resources. It then hands
 * them to a new GrantDelegate together with the caller's callback. The activity and application
 * context stored by Initialize are shared singleton state, so Initialize must come before
 * CheckEssentialPermission. LaunchActivity clears the activity field when that screen is
 * destroyed.
 */
package com.torbenix.launch;

import android.app.Activity;
import android.content.Context;

import com.torbenix.grant.GrantDelegate;

/**
 * Process-wide singleton; state is whatever the last Initialize set, and its activity is let go
 * when that activity is destroyed.
 */
public class PermissionCheckUtils {
    private static final PermissionCheckUtils mInstance = new PermissionCheckUtils();

    /**
     * Package-private so that LaunchActivity.onDestroy can set it to null.
     */
    Activity mActivity;
    Context mContext;

    public static PermissionCheckUtils getInstance() {
        return mInstance;
    }

    public void Initialize(Activity activity){
        mActivity = activity;
        // Resources are read through the application context, which lives for the whole process.
        mContext = activity.getApplicationContext();
    }

    /**
     * Without an earlier Initialize, mContext is null and the first line throws
     * NullPointerException.
     */
    public void CheckEssentialPermission(GrantDelegate.Callback onGrantCallback){
        String[] permissions = mContext.getResources().getStringArray(R.array.permission_essential);

        // The texts cover three dialogs: the first request, the reply after a rejection, and the
        // prompt to open the settings screen.
        GrantDelegate.DialogSettings dialogSettings = new GrantDelegate.DialogSettings();
        dialogSettings.title = mContext.getString(R.string.permission_title);
        dialogSettings.msg = mContext.getString(R.string.permission_msg);
        dialogSettings.okBtn = mContext.getString(R.string.permission_btn_ok);
        dialogSettings.cancelBtn = mContext.getString(R.string.permission_btn_cancel);
        dialogSettings.rejectTitle = mContext.getString(R.string.permission_reject_title);
        dialogSettings.rejectMsg = mContext.getString(R.string.permission_reject_msg);
        dialogSettings.rejectOkBtn = mContext.getString(R.string.permission_reject_ok_btn);
        dialogSettings.rejectCancelBtn = mContext.getString(R.string.permission_reject_cancel_btn);
        dialogSettings.titleGoSet = mContext.getString(R.string.permission_go_setting_title);
        dialogSettings.msgGoSet = mContext.getString(R.string.permission_go_setting_msg);
        dialogSettings.okBtnGoSet = mContext.getString(R.string.permission_go_setting_ok);
        dialogSettings.cancelBtnGoSet = mContext.getString(R.string.permission_go_setting_cancel);

        // A fresh GrantDelegate is created on each call; the callback passes through to it
        // unchanged.
        new GrantDelegate().checkPermission(mActivity, dialogSettings, permissions, onGrantCallback);
    }
}
