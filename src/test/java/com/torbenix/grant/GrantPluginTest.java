package com.torbenix.grant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class GrantPluginTest {

    /** The answer the system gives to a request that a fragment made, delivered to the host activity. */
    public static void answerFragmentRequest(Activity host, String permission, int result) {
        // Idle first so the request the fragment posted has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // The extras use the platform's names for a permission request result, which is what the
        // fragment reads from the returned intent.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, answer);
        // Idle again so work posted by the result runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkPermissionAsksThroughTheFragmentAndAnswersUnity() {
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        GrantPlugin.Initialize("GrantObj");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.PERMISSION_DENIED, GrantPlugin.GetPermissionState(Manifest.permission.CAMERA));

        GrantPlugin.CheckPermission("{\"callbackid\":7,\"permissions\":[\"android.permission.CAMERA\"],\"title\":\"Camera\",\"okBtn\":\"OK\"}");
        // The positive button of the explanation dialog is what starts the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // GetPermissionState is checked below, so the grant is made in the application as well as
        // in the answer.
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerFragmentRequest(unity, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

        // "ret" 0 is reported together with the callbackid from the request, 7.
        assertTrue(UnityMessages.sent().contains("GrantObj.onCheckPermissionResult({\"ret\":\"0\",\"callbackid\":7})"));
        assertEquals(PackageManager.PERMISSION_GRANTED, GrantPlugin.GetPermissionState(Manifest.permission.CAMERA));
    }

    @Test
    public void fragmentRequestRightAfterInitializeIsAnswered() {
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // No idle follows Initialize, so the request may be made before the fragment is added, and
        // it must still be answered.
        GrantPlugin.Initialize("GrantObj");
        final List<String> granted = new ArrayList<>();
        GrantManager.requestPermissions(unity, new String[]{Manifest.permission.CAMERA}, new GrantDelegate.MyGrantCallback() {
            @Override
            public void onGranted(String permission) {
                granted.add(permission);
            }
        }, true);
        answerFragmentRequest(unity, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), granted);
    }

    @Test
    public void cancelOnTheSettingsDialogReportsNeverAsk() {
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        GrantPlugin.Initialize("GrantObj");
        shadowOf(Looper.getMainLooper()).idle();
        GrantPlugin.CheckPermission("{\"callbackid\":3,\"permissions\":[\"android.permission.CAMERA\"],\"okBtn\":\"OK\",\"cancelBtnGoSet\":\"No\"}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A denial without rationale leads on to the settings dialog. Its negative button must
        // report "ret" 2.
        answerFragmentRequest(unity, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityMessages.sent().contains("GrantObj.onCheckPermissionResult({\"ret\":\"2\",\"callbackid\":3})"));
    }
}
