package com.torbenix.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.torbenix.grant.GrantActivity;
import com.torbenix.grant.GrantManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    static final String[] ESSENTIAL = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void grantedStartsUnityAndFinishes() {
        // Granted before the activity is built, so no explanation dialog is expected and Unity
        // starts at once.
        shadowOf(app).grantPermissions(ESSENTIAL);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    /** Explain dialog, the system asks through GrantActivity, the user refuses, then quits from the reject dialog. */
    @Test
    public void refusedShowsDialogsThenExits() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        GrantActivity grant = answerRequest(launch, PackageManager.PERMISSION_DENIED, true);
        assertTrue(grant.isFinishing());
        AlertDialog reject = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_reject_title), shadowOf(reject).getTitle().toString());
        // Quitting from the reject dialog exits with status 0.
        assertEquals(0, exitStatusOf(() -> click(reject, DialogInterface.BUTTON_NEGATIVE)));
    }

    /** Never-ask leads to the settings dialog; after the settings screen, onResume checks again. */
    @Test
    public void backFromSettingsChecksAgain() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity launch = controller.get();
        // A rationale of false is how never-ask is produced here.
        answerRequest(launch, PackageManager.PERMISSION_DENIED, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(launch).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(ESSENTIAL);
        // Pausing and resuming runs onResume, which now finds the permissions granted.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    private GrantActivity answerRequest(LaunchActivity launch, int result, boolean rationale) {
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_title), shadowOf(explain).getTitle().toString());
        click(explain, DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(launch).getNextStartedActivity();
        assertEquals(GrantActivity.class.getName(), request.getComponent().getClassName());
        GrantActivity grant = Robolectric.buildActivity(GrantActivity.class, request).setup().get();
        String[] asked = shadowOf(grant).getLastRequestedPermission().requestedPermissions;
        assertEquals(ESSENTIAL.length, asked.length);
        for (String permission : asked) {
            // Rationale is set after the request and before the result, so it is in place when the
            // result is handled.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        }
        // The request code comes from the intent, or -1 if it is missing. The two results match
        // the two entries of ESSENTIAL.
        grant.onRequestPermissionsResult(request.getIntExtra(GrantManager.REQUEST_CODE, -1), asked, new int[]{result, result});
        shadowOf(Looper.getMainLooper()).idle();
        return grant;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action and returns the status it passed to System.exit, which is stopped. */
    @SuppressWarnings("removal")
    static int exitStatusOf(Runnable action) {
        // Stays -1 if System.exit was never called.
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so the code under test runs as before and the
        // previous manager can be put back in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing keeps the JVM alive. The exception is swallowed below, which ends the
                // action.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
        } finally {
            // Restored even if the action fails, so later tests do not run with exit blocked.
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
