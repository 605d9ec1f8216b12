import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.torbenix.grant.GrantActivity;
import com.torbenix.grant.GrantManager;
import com.torbenix.launch.LaunchActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part of a start: opens the launch screen, lets the user accept the permission prompts,
 * and starts the game activity that the launch screen hands on to.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void start() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Launch screen asks: " + shadowOf(explain).getMessage());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(launch).getNextStartedActivity();
        GrantActivity grant = Robolectric.buildActivity(GrantActivity.class, request).setup().get();
        String[] asked = shadowOf(grant).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            System.out.println("User allows " + asked[i]);
            shadowOf(launch.getApplication()).grantPermissions(asked[i]);
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        grant.onRequestPermissionsResult(request.getIntExtra(GrantManager.REQUEST_CODE, -1), asked, results);
        shadowOf(Looper.getMainLooper()).idle();

        Intent game = shadowOf(launch).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup();
        System.out.println("Launch screen finished: " + launch.isFinishing());
        System.out.println("Unity activity is now running: " + UnityPlayer.currentActivity.getClass().getName());
    }
}
