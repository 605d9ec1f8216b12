package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.Game;

/** Video, event log, network and battery, loading overlay and rate the app (issue 9), as a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceExtrasTest {
    /**
     * Sent once for each video that ends, whether it was skipped, completed or stopped.
     */
    private static final String FINISH = "OtherEventsCB(XLSDK_PLAYVIDEO_FINISH, )";
    private Game game;

    @Before
    public void start() {
        game = Game.start();
    }

    /**
     * The video sits as first child of a container added to the content view. Returns null while
     * none is shown.
     */
    private CustomVideoView video() {
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof CustomVideoView) {
                return (CustomVideoView) ((ViewGroup) child).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void videoPlaysOverTheGameUntilSkipped() {
        JXLSDKMgr.PlayVideo("file:///sdcard/op.mp4", true, false);
        Game.idle();
        ShadowVideoView shadow = shadowOf(video());
        assertEquals("file:///sdcard/op.mp4", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // The game's pause and resume pause and restart the video.
        JXLSDKMgr.onPause();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        JXLSDKMgr.onResume();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        ((ViewGroup) video().getParent()).getChildAt(1).performClick();
        // The tap on the container's second child, the skip control, takes effect once the looper
        // runs. The video is gone after that, and FINISH is reported.
        Game.idle();
        assertEquals(null, video());
        assertTrue(game.calls.contains(FINISH));

        JXLSDKMgr.PlayVideo("file:///sdcard/ed.mp4", false, false, 10, 20, 300, 200);
        Game.idle();
        // The four extra numbers place the container; its y is the second, 20.
        assertEquals(20f, ((View) video().getParent()).getY(), 0);
        // Completion removes the video just as skipping does.
        shadowOf(video()).getOnCompletionListener().onCompletion(null);
        Game.idle();
        assertEquals(null, video());
        JXLSDKMgr.PlayVideo("file:///sdcard/op.mp4", false, true);
        Game.idle();
        JXLSDKMgr.StopVideo();
        Game.idle();
        assertEquals(null, video());
        // Skip, completion and StopVideo each reported FINISH once, three in all.
        assertEquals(3, game.calls.stream().filter(FINISH::equals).count());

        // The game's own thread plays twice, then stops twice, each before the UI thread runs.
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        // Counted first so the checks are relative to views already there.
        int views = content.getChildCount();
        onGameThread(() -> {
            JXLSDKMgr.PlayVideo("file:///sdcard/op.mp4", false, false);
            JXLSDKMgr.PlayVideo("file:///sdcard/ed.mp4", false, false);
        });
        // Two plays before the UI thread runs give one view, showing the first url.
        assertEquals(views + 1, content.getChildCount());
        assertEquals("file:///sdcard/op.mp4", shadowOf(video()).getVideoURIString());
        onGameThread(() -> {
            JXLSDKMgr.StopVideo();
            JXLSDKMgr.StopVideo();
        });
        // Two stops remove the one view and report FINISH once, making four.
        assertEquals(views, content.getChildCount());
        assertEquals(4, game.calls.stream().filter(FINISH::equals).count());
    }

    /**
     * Joins before idling, so posted UI work runs only after every call in the block was made. An
     * interrupt becomes a test failure.
     */
    private static void onGameThread(Runnable calls) {
        Thread gameThread = new Thread(calls);
        gameThread.start();
        try {
            gameThread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Game.idle();
    }

    @Test
    public void eventsArePostedToTheLogServerAndTheOtherTrackers() throws Exception {
        // Event ids may be numbers or strings. Remarks are keyed by the raw id object, so 500 (an
        // Integer) and "boss_kill" are distinct keys.
        JXLSDKMgr.printGameEventLog(500, "{\"stage\":\"3\"}");
        JXLSDKMgr.printGameEventLog("boss_kill", "{\"hp\":\"0\"}", "0:1:2:3");
        JXLSDKMgr.EventLog_ClickEnterWorld("s7");
        // Waits for the enter-world event, id 18.
        Game.await(() -> game.server.events().stream().anyMatch(e -> e.opt("eventID").equals(18)));
        Map<Object, String> remarks = new HashMap<>();
        for (JSONObject event : game.server.events()) {
            remarks.put(event.get("eventID"), event.getString("remark"));
        }
        assertEquals("{\"stage\":\"3\"}", remarks.get(500));
        assertEquals("{\"hp\":\"0\"}", remarks.get("boss_kill"));
        assertEquals("{\"serverid\":\"s7\"}", remarks.get(18));
        // The named event is also logged under each tracker's tag, its remark turned into a map.
        assertTrue(logged("Facebook", "logEvent boss_kill {hp=0}"));
        assertTrue(logged("FirebaseAnalytics", "logEvent boss_kill {hp=0}"));
        assertTrue(logged("AppsFlyer", "trackEvent boss_kill {hp=0}"));

        // The log starts anew on a folder where an earlier session left an empty log and an unsent one.
        File dir = Files.createTempDirectory("xllog").toFile();
        new File(dir, "1.log").createNewFile();
        Files.write(new File(dir, "2.log").toPath(), "{\"eventID\":\"old\"}".getBytes());
        // Shut down first, so Init starts anew on the new folder. The unsent event in 2.log must
        // still reach the server.
        XlHttpLog.Shutdown();
        XlHttpLog.Init(game.activity, "http://127.0.0.1:18480/log", dir.getPath());
        Game.await(() -> game.server.events().stream().anyMatch(e -> "old".equals(e.opt("eventID"))));
        // Shut down before the files are deleted.
        XlHttpLog.Shutdown();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void networkAndBatteryChangesReachTheGameWhileListened() {
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // For mobile LTE GetNetworkType gives 4.
        assertEquals(4, JXLSDKMgr.GetNetworkType());
        JXLSDKMgr.SetNetworkStateListener(true);
        JXLSDKMgr.SetBatteryStateListener(true);
        // Idled so the listeners are registered before the broadcasts.
        Game.idle();
        net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        game.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        game.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Game.idle();
        // One callback of each kind. The battery level is level over scale: 50 / 100 = 0.5.
        assertEquals(List.of("NetworkStateCB(1, 4)", "BatteryStateCB(1, 0.5)"), game.calls);

        JXLSDKMgr.SetNetworkStateListener(false);
        JXLSDKMgr.SetBatteryStateListener(false);
        Game.idle();
        game.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        game.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Game.idle();
        // With the listeners off, neither broadcast adds a call.
        assertEquals(2, game.calls.size());
    }

    @Test
    public void loadingOverlayShowsTheGamesMessageAndColours() {
        // The game calls from its own thread.
        onGameThread(() -> {
            JXLSDKMgr.ShowLoadingProgress("Loading map");
            JXLSDKMgr.SetLoadingProgressMsgColor("#FF0000");
            JXLSDKMgr.SetLoadingProgressBarColor("#00FF00");
        });
        // onGameThread has idled, so the dialog made from the game's thread is shown by now.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
        // Child 0 is the progress bar, child 1 the message.
        TextView text = (TextView) view.getChildAt(1);
        assertTrue(dialog.isShowing());
        assertEquals("Loading map", text.getText().toString());
        JXLSDKMgr.SetLoadingProgressMsg("50%");
        // The update is applied on the UI thread, hence the idle.
        Game.idle();
        assertEquals("50%", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // "#00FF00" tints the bar with a MULTIPLY filter.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY),
                ((ProgressBar) view.getChildAt(0)).getIndeterminateDrawable().getCurrent().getColorFilter());
        JXLSDKMgr.HideLoadingProgress();
        Game.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateTheAppOpensTheStoreAppElseItsWebPage() {
        // With checkActivities on, starting an intent no activity resolves throws, so only
        // resolvable intents are started.
        shadowOf(game.activity.getApplication()).checkActivities(true);
        String id = "?id=" + game.activity.getPackageName();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details" + id));
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + id));
        ShadowPackageManager pm = shadowOf(game.activity.getPackageManager());
        pm.addResolveInfoForIntent(web, handler("com.android.chrome"));
        JXLSDKMgr.openStoreComment();
        // With only a browser, the store's web page opens.
        assertEquals(web.getData(), shadowOf(game.activity).getNextStartedActivity().getData());
        pm.addResolveInfoForIntent(market, handler("com.android.vending"));
        JXLSDKMgr.openStoreComment();
        // Once market: resolves, the store app is preferred.
        assertEquals(market.getData(), shadowOf(game.activity).getNextStartedActivity().getData());
    }

    /**
     * A minimal ResolveInfo naming a package and an activity.
     */
    private static ResolveInfo handler(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }
}
