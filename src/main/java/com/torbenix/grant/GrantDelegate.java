/*
 * Runs a permission flow for a set of Android permissions and reports one outcome for the whole
 * set. The outcome goes to a Callback or, through the static JSON entry point, to GrantPlugin as
 * ret "0", "1" or "2". Each step hands mCheckingPermissions to GrantManager, which answers per
 * name; each answer moves the name out of that list, and when the list is empty the deny lists
 * pick the next step. The steps are a check, an explanation dialog, the system request, then a
 * reject or go-to-settings dialog, looping back after a retry or a return from settings.
 */
package com.torbenix.grant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
  权限检测申请过程：checkPermissions->requestPermission->showGoSettingDialog
                                    |                            |
                                    *---------------------------*
*/

public class GrantDelegate {

    /**
     * Texts for three dialogs: the explanation shown before asking (title, msg, okBtn, cancelBtn),
     * the reject dialog after a plain denial, and the go-to-settings dialog after a never-ask
     * denial. Each text defaults to an empty string. An empty cancelBtn or rejectCancelBtn leaves
     * that dialog without a negative button.
     */
    public static class DialogSettings
    {
        public String title = "";
        public String msg = "";
        public String okBtn = "";
        public String cancelBtn = "";

        public String rejectTitle = "";
        public String rejectMsg = "";
        public String rejectOkBtn = "";
        public String rejectCancelBtn = "";

        public String titleGoSet = "";
        public String msgGoSet = "";
        public String okBtnGoSet = "";
        public String cancelBtnGoSet = "";
    }

    /**
     * Outcome for the whole permission set, delivered at most once on the main looper.
     */
    public interface Callback {
        void onGranted();

        void onDeny();

        void onDenyNeverAsk();
    }

    /**
     * No-op GrantCallback, so a subclass overrides only the outcomes it needs.
     */
    public static class MyGrantCallback implements GrantCallback
    {
        public void onGranted(String permission){}
        public void onDeny(String permission){}
        public void onDenyNeverAsk(String permission){}
    }

    /**
     * Names still waiting for an answer in the current pass. Between passes it holds the denied
     * names that the next dialog or request acts on.
     */
    private ArrayList<String> mCheckingPermissions = new ArrayList<String>();
    /**
     * Both deny lists fill during a pass. clearPermissions empties them once their names have been
     * moved back into mCheckingPermissions.
     */
    private ArrayList<String> mDenyPermissions = new ArrayList<String>(); // deny
    private ArrayList<String> mDenyNeverAskPermissions = new ArrayList<String>(); //denyNeverAsk

    /**
     * Nulled after the first outcome is delivered, so any later outcome is dropped.
     */
    private Callback mCallback = null;
    private Activity mActivity = null;
    /**
     * Passed to GrantManager.requestPermissions, where it selects the fragment path instead of
     * GrantActivity.
     */
    private boolean mShouldFragmentHandle = false;

    private DialogSettings mDialogSettings = null;

    /**
     * Shared by all delegates. It lists the delegates that opened the settings screen and wait for
     * onResume to re-check them.
     */
    private static ArrayList<GrantDelegate> mWaitResumeDelegate = null;

    /**
     * Posted to the main looper, so the re-check runs after the caller returns. The list is then
     * dropped, so each delegate is re-checked once per trip to settings and a later goSetting
     * starts a new list.
     */
    public static void onResume(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Null when no delegate has opened settings since the last resume.
                if (mWaitResumeDelegate != null) {
                    for (GrantDelegate delegate : mWaitResumeDelegate) {
                        delegate.onSettingBack();
                    }
                    mWaitResumeDelegate.clear();
                    mWaitResumeDelegate = null;
                }
            }
        });
    }

    /**
     * Runtime permissions exist from API 23 (M). Below that, permissions are granted at install
     * time.
     */
    private static boolean isVersion23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Leaves mCheckingPermissions alone. Callers copy the denied names into it first.
     */
    private void clearPermissions() {
        mDenyNeverAskPermissions.clear();
        mDenyPermissions.clear();
    }

    private GrantDelegate setFragmentHandle(boolean fragmentHandle) {
        mShouldFragmentHandle = fragmentHandle;
        return this;
    }

    /**
     * JSON entry point. cbid identifies the pending async call that receives the result.
     */
    public static void checkPermission(final Activity activity, final int cbid, final JSONObject params, final boolean fragmentHandle)
    {
        String[] permissions;
        try {
            // If the permissions array is missing or unreadable, the method returns and cbid never
            // gets a response.
            if (!params.has("permissions"))
            {
                return;
            }
            JSONArray array = params.getJSONArray("permissions");
            permissions = new String[array.length()];
            for(int i=0;i < array.length();i++)
            {
                permissions[i] = array.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return ;
        }

        // Every dialog key is optional. A JSON error here is logged, and the texts read so far are
        // kept.
        DialogSettings dialogSettings = new DialogSettings();
        try {
            if (params.has("title"))
                dialogSettings.title = params.getString("title");
            if (params.has("msg"))
                dialogSettings.msg = params.getString("msg");
            if (params.has("okBtn"))
                dialogSettings.okBtn = params.getString("okBtn");
            if (params.has("cancelBtn"))
                dialogSettings.cancelBtn = params.getString("cancelBtn");

            if (params.has("rejectTitle"))
                dialogSettings.rejectTitle = params.getString("rejectTitle");
            if (params.has("rejectMsg"))
                dialogSettings.rejectMsg = params.getString("rejectMsg");
            if (params.has("rejectOkBtn"))
                dialogSettings.rejectOkBtn = params.getString("rejectOkBtn");
            if (params.has("rejectCancelBtn"))
                dialogSettings.rejectCancelBtn = params.getString("rejectCancelBtn");

            if (params.has("titleGoSet"))
                dialogSettings.titleGoSet = params.getString("titleGoSet");
            if (params.has("msgGoSet"))
                dialogSettings.msgGoSet = params.getString("msgGoSet");
            if (params.has("okBtnGoSet"))
                dialogSettings.okBtnGoSet = params.getString("okBtnGoSet");
            if (params.has("cancelBtnGoSet"))
                dialogSettings.cancelBtnGoSet = params.getString("cancelBtnGoSet");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each call builds its own delegate, so calls keep separate state; only the settings wait
        // list is shared.
        GrantDelegate delegate = new GrantDelegate();
        // Maps the three outcomes to ret "0" for granted, "1" for denied and "2" for denied with
        // never-ask.
        delegate.setFragmentHandle(fragmentHandle).checkPermission(activity,dialogSettings,permissions,
                new Callback() {
                    @Override
                    public void onGranted() {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("ret", "0");
                            GrantPlugin.onAsyncCallResponse(cbid,result,null);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDeny() {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("ret", "1");
                            GrantPlugin.onAsyncCallResponse(cbid,result,null);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDenyNeverAsk() {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("ret", "2");
                            GrantPlugin.onAsyncCallResponse(cbid,result,null);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Stores the activity, callback and texts, then starts with a plain check of the current state
     * without asking the user.
     */
    public void checkPermission(Activity activity, DialogSettings dialogSettings, String[] permissions, Callback callback) {
        mActivity = activity;
        mCallback = callback;

        mDialogSettings = dialogSettings;

        // Duplicates are kept. Each one gets its own answer, and remove drops one occurrence per
        // answer, so the list still empties.
        mCheckingPermissions.addAll(Arrays.asList(permissions));

        checkPermission();
    }

    /**
     * Runs when the user cancels the explanation dialog. It re-checks the state without asking and
     * reports the outcome through checkRequestCallback instead of showing another dialog.
     */
    private void checkPermissionCallback() {
        String[] checking = listToArray(mCheckingPermissions);
        GrantManager.checkPermissions(mActivity, checking, new GrantCallback() {

            @Override
            public void onGranted(String permission) {
                Log.d("Unity", "onGranted:" + permission);
                // Outcomes collect in the deny lists, and nothing is reported until the last name
                // has answered.
                mCheckingPermissions.remove(permission);
                // GrantManager answers each name once, so the list empties on the last answer and
                // the next step runs once per pass.
                if (mCheckingPermissions.size() == 0) {
                    checkRequestCallback();
                }
            }

            @Override
            public void onDeny(String permission) {
                Log.d("Unity", "onDeny:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyPermissions.add(permission);
                if (mCheckingPermissions.size() == 0) {
                    checkRequestCallback();
                }
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                Log.d("Unity", "onDenyNeverAsk:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyNeverAskPermissions.add(permission);
                if (mCheckingPermissions.size() == 0) {
                    checkRequestCallback();
                }
            }
        });

    }

    /**
     * First pass: reads the current state, and checkResult decides once every name has answered.
     * On API 23+ an empty list gets a single onGranted("") answer, which removes nothing and ends
     * the pass as granted.
     */
    private void checkPermission() {
        String[] checking = listToArray(mCheckingPermissions);
        GrantManager.checkPermissions(mActivity, checking, new GrantCallback() {

            @Override
            public void onGranted(String permission) {
                Log.d("Unity", "onGranted:" + permission);
                mCheckingPermissions.remove(permission);
                if (mCheckingPermissions.size() == 0) {
                    checkResult();
                }
            }

            @Override
            public void onDeny(String permission) {
                Log.d("Unity", "onDeny:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyPermissions.add(permission);
                if (mCheckingPermissions.size() == 0) {
                    checkResult();
                }
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                Log.d("Unity", "onDenyNeverAsk:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyNeverAskPermissions.add(permission);
                if (mCheckingPermissions.size() == 0) {
                    checkResult();
                }
            }
        });
    }

    /**
     * Asks the system only on API 23+ when the support ActivityCompat.requestPermissions is
     * present. Otherwise it reports granted without asking.
     */
    private void requestPermission() {
        if (isVersion23() && checkRequestPermissionMethod()) {
            // Holds only the names denied in the last pass, which the caller moved back into the
            // list.
            String[] permissions = listToArray(mCheckingPermissions);
            Log.d("Unity", String.format("Grant request permission, frag? %b",mShouldFragmentHandle));
            // Answers arrive later, per name, through GrantManager.onRequestPermissionsResult.
            GrantManager.requestPermissions(mActivity, permissions, new GrantCallback() {

                @Override
                public void onGranted(String permission) {
                    Log.d("Unity", "onGranted:" + permission);
                    mCheckingPermissions.remove(permission);
                    if (mCheckingPermissions.size() == 0) {
                        checkRequestResult();
                    }
                }

                @Override
                public void onDeny(String permission) {
                    Log.d("Unity", "onDeny:" + permission);
                    mCheckingPermissions.remove(permission);
                    mDenyPermissions.add(permission);
                    if (mCheckingPermissions.size() == 0) {
                        checkRequestResult();
                    }
                }

                @Override
                public void onDenyNeverAsk(String permission) {
                    Log.d("Unity", "onDenyNeverAsk:" + permission);
                    mCheckingPermissions.remove(permission);
                    mDenyNeverAskPermissions.add(permission);
                    if (mCheckingPermissions.size() == 0) {
                        checkRequestResult();
                    }
                }
            },mShouldFragmentHandle);
        } else {
            // Below API 23, or without the support method, the flow ends as granted.
            onUIThreadGranted();
        }
    }

    /**
     * A first check reports never-ask for a permission that was never requested, because no
     * rationale is shown for it yet. So both deny kinds are treated alike here and lead to the
     * explanation dialog.
     */
    private void checkResult() {
        if (mDenyNeverAskPermissions.size() <= 0 && mDenyPermissions.size() <= 0) {
            onUIThreadGranted();
        } else {
            // The denied names become the set to ask for. Clearing the deny lists prepares them
            // for the next pass.
            mCheckingPermissions.addAll(mDenyNeverAskPermissions);
            mCheckingPermissions.addAll(mDenyPermissions);
            clearPermissions();

            showRequestDialog();
        }
    }

    /**
     * Never-ask wins over deny, and deny wins over granted. Example: one granted, one denied and
     * one never-ask name gives onDenyNeverAsk.
     */
    private void checkRequestCallback() {
        if (mDenyNeverAskPermissions.size() > 0) {
            onUIThreadDenyNeverAsk();
        } else if (mDenyPermissions.size() > 0) {
            onUIThreadDeny();
        } else {
            onUIThreadGranted();
        }
    }


    /**
     * After a real request, never-ask counts. Any never-ask name leads to the settings dialog and
     * carries the plain denials along. Plain denials alone lead to the reject dialog, which can
     * ask again.
     */
    private void checkRequestResult() {
        if (mDenyNeverAskPermissions.size() > 0) {
            mCheckingPermissions.addAll(mDenyNeverAskPermissions);
            if(mDenyPermissions.size() > 0) {
                mCheckingPermissions.addAll(mDenyPermissions);
            }
            clearPermissions();
            // Not reported yet, because the user is offered the settings screen first.
            showGoSettingDialog();
        } else if (mDenyPermissions.size() > 0) {
            mCheckingPermissions.addAll(mDenyPermissions);
            clearPermissions();
            showRejectDialog();
        } else {
            onUIThreadGranted();
        }
    }

    /**
     * Works like checkRequestResult, except that plain denials after a settings trip go back to
     * the explanation dialog instead of the reject dialog.
     */
    private void checkSettingBackResult() {
        if (mDenyNeverAskPermissions.size() > 0) {
            mCheckingPermissions.addAll(mDenyNeverAskPermissions);
            if(mDenyPermissions.size() > 0) {
                mCheckingPermissions.addAll(mDenyPermissions);
            }
            clearPermissions();
            showGoSettingDialog();
        } else if (mDenyPermissions.size() > 0) {
            mCheckingPermissions.addAll(mDenyPermissions);
            clearPermissions();
            showRequestDialog();
        } else {
            onUIThreadGranted();
        }
    }

    /**
     * The dialog is not cancelable, so the flow continues only through a button. OK asks the
     * system. Cancel, shown only when cancelBtn is non-empty, reports the re-checked state.
     */
    private void showRequestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mDialogSettings.title)
                .setMessage(mDialogSettings.msg)
                .setPositiveButton(mDialogSettings.okBtn,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks for the names that checkResult or checkSettingBackResult left in
                        // mCheckingPermissions.
                        requestPermission();
                    }
                });
        if(!mDialogSettings.cancelBtn.isEmpty()) {
            builder.setNegativeButton(mDialogSettings.cancelBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // mCheckingPermissions still holds the denied names, so the re-check covers
                    // only those.
                    checkPermissionCallback();
                }
            });
        }

        builder.setCancelable(false).show();
    }

    /**
     * OK asks again for the same names, which can lead back to this dialog. Cancel reports deny.
     */
    private void showRejectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mDialogSettings.rejectTitle)
                .setMessage(mDialogSettings.rejectMsg)
                .setPositiveButton(mDialogSettings.rejectOkBtn,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission();
                    }
                });
        if(!mDialogSettings.rejectCancelBtn.isEmpty()) {
            builder.setNegativeButton(mDialogSettings.rejectCancelBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onUIThreadDeny();
                }
            });
        }
        builder.setCancelable(false).show();
    }

    /**
     * The negative button is always added, even when cancelBtnGoSet is empty, and it reports
     * never-ask.
     */
    private void showGoSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mDialogSettings.titleGoSet)
                .setMessage(mDialogSettings.msgGoSet)
                .setPositiveButton(mDialogSettings.okBtnGoSet,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goSetting();
                    }
                }).setNegativeButton(mDialogSettings.cancelBtnGoSet, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUIThreadDenyNeverAsk();
                    }
                }).setCancelable(false).show();

    }

    /**
     * Opens this app's details page in system settings.
     */
    private void goSetting() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
            intent.setData(uri);
            mActivity.startActivity(intent);

            // Registered only after startActivity succeeds. If startActivity throws, the flow ends
            // with deny instead of waiting for onResume.
            if (mWaitResumeDelegate == null) {
                mWaitResumeDelegate = new ArrayList<GrantDelegate>();
            }
            mWaitResumeDelegate.add(this);
        } catch (Exception e) {
            e.printStackTrace();
            onUIThreadDeny();
        }
    }

    /**
     * Re-checks the names carried into the settings dialog and passes the result to
     * checkSettingBackResult.
     */
    private void onSettingBack() {
        final String[] checking = listToArray(mCheckingPermissions);
        GrantManager.checkPermissions(mActivity, checking, new GrantCallback() {

            @Override
            public void onGranted(String permission) {
                mCheckingPermissions.remove(permission);
                if (mCheckingPermissions.size() == 0) {
                    checkSettingBackResult();
                }
            }

            @Override
            public void onDeny(String permission) {
                mCheckingPermissions.remove(permission);
                mDenyPermissions.add(permission);
                if (mCheckingPermissions.size() == 0) {
                    checkSettingBackResult();
                }
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                mCheckingPermissions.remove(permission);
                mDenyNeverAskPermissions.add(permission);
                if (mCheckingPermissions.size() == 0) {
                    checkSettingBackResult();
                }
            }
        });
    }

    /**
     * All three outcome methods post to the main looper and null mCallback after the first run, so
     * only one outcome is ever delivered.
     */
    private void onUIThreadGranted() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Null once an outcome has been delivered, so later calls do nothing.
                if (mCallback != null) {
                    mCallback.onGranted();
                    mCallback = null;
                }
            }
        });
    }

    private void onUIThreadDeny() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onDeny();
                    mCallback = null;
                }
            }
        });
    }

    private void onUIThreadDenyNeverAsk() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onDenyNeverAsk();
                    mCallback = null;
                }
            }
        });
    }

    /**
     * Looks up the support-library ActivityCompat.requestPermissions by reflection. Class.forName
     * or getDeclaredMethod throws when it is absent; the exception is caught and the result is
     * false.
     */
    private boolean checkRequestPermissionMethod(){
        boolean result = false;
        try {
            Class cls = Class.forName("android.support.v4.app.ActivityCompat");
            if(cls != null) {
                Method method = cls.getDeclaredMethod("requestPermissions", Activity.class, String[].class, int.class);
                if(method != null) {
                    result = true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * The array is sized to the list, so toArray fills it in place.
     */
    private String[] listToArray(List<String> list) {
        String[] a = new String[list.size()];
        list.toArray(a);
        return a;
    }
}
