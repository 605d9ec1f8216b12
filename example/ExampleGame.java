import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.torbenix.grant.GrantActivity;
import com.torbenix.grant.GrantManager;
import com.torbenix.launch.LaunchActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import platformserver.PlatformServer;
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
        // setup() runs the launch activity through create, start and resume, which shows the
        // explanation dialog read next.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Launch screen asks: " + shadowOf(explain).getMessage());
        // Accepting the explanation makes the launch screen start GrantActivity. Idling the main
        // looper runs the posted work before the started intent is read.
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(launch).getNextStartedActivity();
        GrantActivity grant = Robolectric.buildActivity(GrantActivity.class, request).setup().get();
        // Only what GrantActivity actually requested is granted, so results lines up with asked
        // index for index.
        String[] asked = shadowOf(grant).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            System.out.println("User allows " + asked[i]);
            shadowOf(launch.getApplication()).grantPermissions(asked[i]);
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        // The answer is delivered to the activity directly. The request code is read from the
        // intent that started it, and is -1 if that intent has none.
        grant.onRequestPermissionsResult(request.getIntExtra(GrantManager.REQUEST_CODE, -1), asked, results);
        shadowOf(Looper.getMainLooper()).idle();

        Intent game = shadowOf(launch).getNextStartedActivity();
        // The game activity's class is taken from the started intent, so no compile-time reference
        // is needed. asSubclass throws ClassCastException if it is not an Activity.
        Robolectric.buildActivity(Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup();
        System.out.println("Launch screen finished: " + launch.isFinishing());
        System.out.println("Unity activity is now running: " + UnityPlayer.currentActivity.getClass().getName());

        // The game starts the SDK with a Java callback and forwards its activity's events to it.
        Activity unity = UnityPlayer.currentActivity;
        shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName()).signatures =
                new Signature[]{new Signature("3082")}; // an installed app is signed
        Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d7e4b806");
        // Only events after registration are forwarded. The Unity activity is already resumed
        // here, so that resume is not replayed.
        unity.getApplication().registerActivityLifecycleCallbacks(new Forwarder());
        PlatformServer.start(); // the platform's server, which xlogin_url and xllog_url point at
        // A dynamic proxy prints every callback of the interface without implementing each one.
        // Returning null suits void or object returns only; a primitive return would throw
        // NullPointerException.
        JXLSDKMgr.Init(unity, (JXLSDKMgr.IXLSDKCallBack) Proxy.newProxyInstance(ExampleGame.class.getClassLoader(),
                new Class<?>[]{JXLSDKMgr.IXLSDKCallBack.class}, (proxy, method, args) -> {
                    // args is null for a method without parameters.
                    System.out.println("SDK calls back: " + method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    return null;
                }));
        // Lets work that Init posts to the main looper run before the device id and channel are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Device id: " + JXLSDKMgr.getDeviceID());
        System.out.println("Channel: " + JXLSDKMgr.getChannel());
    }

    /** What the game's activity hands on to the SDK; activity results go to JXLSDKMgr.onActivityResult. */
    static class Forwarder implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityResumed(Activity activity) { JXLSDKMgr.onResume(); }
        @Override public void onActivityPaused(Activity activity) { JXLSDKMgr.onPause(); }
        @Override public void onActivityDestroyed(Activity activity) { JXLSDKMgr.onDestroy(activity); }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    }
}
