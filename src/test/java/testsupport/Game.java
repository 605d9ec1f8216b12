package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.provider.Settings;

import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlAgeView;
import com.dalrovel.sdk.XlAgreeView;
import com.dalrovel.sdk.XlFirstViewAPI;
import com.dalrovel.sdk.XlFloatingBall;
import com.dalrovel.sdk.XlPlayVideo;
import com.dalrovel.sdk.XlWebPayData;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import platformserver.PlatformServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A game that starts the SDK with a Java callback and records every call it gets as "Name(args)". */
public class Game implements JXLSDKMgr.IXLSDKCallBack {
    /**
     * Callbacks in the order received, each formatted by call(); restart empties it.
     */
    public final List<String> calls = new ArrayList<>();
    public UnityPlayerActivity activity;
    /**
     * Each static field's value as first seen in this JVM, keyed by Field.toString(), which names
     * the declaring class, so fields of the same name in different classes stay apart. Kept across
     * tests.
     */
    private static final Map<String, Object> FRESH = new HashMap<>();
    /** The platform server stand-in the SDK talks to, new for each start. */
    public PlatformServer server;

    /** Starts the Unity activity and inits the SDK, as the game does; the packages named are installed first. */
    public static Game start(String... installed) {
        for (String name : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // An installed app is signed; Robolectric's package has no signature.
        String self = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(self).signatures =
                new Signature[]{new Signature("3082")};
        // A fixed ANDROID_ID, so every start and restart sees the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d7e4b806");
        // The launch screen let the game start only with storage granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Game game = new Game();
        PlatformServer.start().stop();
        game.server = PlatformServer.start();
        return game.restart();
    }

    /** The game starts again on this device: a new activity and a new SDK, the same server and saved data. */
    public Game restart() {
        // Calls from the last start are dropped, so awaitCall matches only this start's.
        calls.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The SDK inits once per process; each start of the game is a new process, with the SDK's
        // static state as it was when first loaded.
        for (Class<?> type : new Class<?>[]{JXLSDKMgr.class, XlAccountAPI.class, XlPlayVideo.class,
                XlFloatingBall.class, XlAgeView.class, XlAgreeView.class, XlFirstViewAPI.class, XlWebPayData.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Final fields are left as they are; only settable statics go back.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    if (!FRESH.containsKey(field.toString())) {
                        FRESH.put(field.toString(), ReflectionHelpers.getStaticField(field));
                    }
                    // This restores the reference, not a copy: an object changed in place keeps
                    // its changes.
                    ReflectionHelpers.setStaticField(field, FRESH.get(field.toString()));
                }
            }
        }
        // Init gets this game as its callback, so every callback lands in calls.
        JXLSDKMgr.Init(UnityPlayer.currentActivity, this);
        idle();
        // The Facebook stand-in asks its screen for a deferred app link at each start: there is none.
        JXLSDKMgr.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        idle();
        return this;
    }

    /**
     * Runs the tasks now due on the main looper; those posted with a delay still wait.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the SDK's requests go on in the background. */
    public static void await(BooleanSupplier condition) {
        // Gives up after 10 s of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before each check, so callbacks posted back to the main thread run first.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A 20 ms pause lets background requests move on; about 500 rounds fit the
                // deadline.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The SDK screen of the given type that the given activity started, created and shown. */
    public static <T extends Activity> T screen(Activity from, Class<T> type) {
        Intent intent;
        // Each started activity taken here is used up, so screens of other types skipped on the
        // way are lost to later calls.
        do {
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) {
                throw new AssertionError("expected " + type.getSimpleName() + " to start");
            }
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Built from the started intent, so the screen gets its extras.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    /** Taps the view with the given resource id name on the screen. */
    public static void tap(Activity screen, String id) {
        // An unknown name gives identifier 0 and no view, so the next line throws.
        View view = screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
        // performClick ignores visibility; this check makes a tap on a hidden view fail.
        if (!view.isShown()) {
            throw new AssertionError(id + " is not shown");
        }
        view.performClick();
        idle();
    }

    /** Types text into the field with the given resource id name. */
    public static void type(Activity screen, String id, String text) {
        ((android.widget.TextView) screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()))).setText(text);
    }

    /** What the game's activity does with an SDK screen's result: hands it on to JXLSDKMgr. */
    public void forwardResult(Activity screen, int requestCode) {
        // A screen that set no result hands on RESULT_CANCELED.
        JXLSDKMgr.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Waits until the game has been called back with a call that starts with the given text, and returns it. */
    public String awaitCall(String prefix) {
        await(() -> calls.stream().anyMatch(c -> c.startsWith(prefix)));
        // The first matching call in the order received; await has made sure one exists.
        return calls.stream().filter(c -> c.startsWith(prefix)).findFirst().get();
    }

    private void call(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // For example, call("NetworkStateCB", 1, 3) records "NetworkStateCB(1, 3)"; a null
            // argument shows as null.
            sb.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(sb.append(')').toString());
    }

    @Override public void GetLoginDataCB(String id, String json) { call("GetLoginDataCB", id, json); }
    @Override public void NotifyPauseCB() { call("NotifyPauseCB"); }
    @Override public void NotifyResumeCB() { call("NotifyResumeCB"); }
    @Override public void OtherEventsCB(String event, String param) { call("OtherEventsCB", event, param); }
    @Override public void FBLogoutCB() { call("FBLogoutCB"); }
    @Override public void FBLoginedCB() { call("FBLoginedCB"); }
    @Override public void FBInviteDataCB(String ids) { call("FBInviteDataCB", ids); }
    @Override public void FirstViewFinishCB(String group, int closeCmd) { call("FirstViewFinishCB", group, closeCmd); }
    @Override public void IAPConsumeFailCB(String msg) { call("IAPConsumeFailCB", msg); }
    @Override public void IAPConsumeSuccessCB(String msg) { call("IAPConsumeSuccessCB", msg); }
    @Override public void IAPPurchaseFailCB(String msg) { call("IAPPurchaseFailCB", msg); }
    @Override public void IAPPurchaseSuccessCB(String info, String payload) { call("IAPPurchaseSuccessCB", info, payload); }
    @Override public void NetworkStateCB(int type, int signal) { call("NetworkStateCB", type, signal); }
    @Override public void BatteryStateCB(int state, float level) { call("BatteryStateCB", state, level); }
    @Override public void FloatBallHideCB() { call("FloatBallHideCB"); }
    @Override public void AgeViewQuotaCB(String quota, String setting) { call("AgeViewQuotaCB", quota, setting); }
    @Override public void AgreeViewOKCB() { call("AgreeViewOKCB"); }
}
