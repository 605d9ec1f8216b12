package com.dalrovel.sdk.ibridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class JXLSDKMgrInitTest {

    @Test
    public void initWithoutPlayServicesHasNoStore() {
        Game game = Game.start();
        // The device ID must end in "+" and the model with each whitespace character turned into
        // "_". A model "Pixel 7" gives "+Pixel_7".
        assertTrue(JXLSDKMgr.getDeviceID().endsWith("+" + Build.MODEL.replaceAll("\\s", "_")));
        assertEquals("hk", JXLSDKMgr.getChannel());
        // With neither Play Services package present no store is set up, so an order cannot start
        // and IabHelper logs nothing.
        assertFalse(JXLSDKMgr.IAP_OrderStart("gem100", "p1", 0));
        assertTrue(ShadowLog.getLogsForTag("IabHelper").isEmpty());

        // A game whose manifest declares no meta-data starts the SDK as well.
        shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName()).applicationInfo.metaData = null;
        // The channel must still be "hk" after the meta-data is gone.
        game.restart();
        assertEquals("hk", JXLSDKMgr.getChannel());
    }

    @Test
    public void initWithPlayServicesSetsUpTheStore() {
        Game.start("com.google.android.gms", "com.android.vending");
        assertFalse(ShadowLog.getLogsForTag("IabHelper").isEmpty());
    }

    /** The game's activity is destroyed and a new one inits the SDK in the same process. */
    @Test
    public void aRelaunchedActivityInitsTheSdkAgain() {
        Game game = Game.start();
        JXLSDKMgr.SetBatteryStateListener(true);
        JXLSDKMgr.ShowLoadingProgress("Loading map");
        Game.idle();
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        JXLSDKMgr.onDestroy(game.activity);
        UnityPlayerActivity again = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Init runs again in the same process after onDestroy, so the SDK has to bind to this
        // activity instead of the destroyed one.
        JXLSDKMgr.Init(again, game);
        JXLSDKMgr.SetBatteryStateListener(true);
        JXLSDKMgr.ShowLoadingProgress("Loading map");
        Game.idle();
        // The loading dialog must be a new one, not the one shown on the destroyed activity.
        assertNotSame(loading, ShadowAlertDialog.getLatestAlertDialog());
        // The agreement panel and the video are built on the new activity.
        ViewGroup content = again.findViewById(android.R.id.content);
        int shown = content.getChildCount();
        JXLSDKMgr.OnShowAgreeView();
        JXLSDKMgr.PlayVideo("file:///sdcard/op.mp4", true, false);
        Game.idle();
        assertEquals(shown + 2, content.getChildCount());
        // Cleared so the assertion below sees only the battery callback.
        game.calls.clear();
        again.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_FULL).putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Game.idle();
        // 1.0 is level over scale, 100 / 100.
        assertEquals(List.of("BatteryStateCB(3, 1.0)"), game.calls);
        JXLSDKMgr.EventLog_ClickEnterWorld("s7");
        Game.await(() -> game.server.events().stream().anyMatch(e -> e.opt("eventID").equals(18)));
    }
}
