package com.dalrovel.sdk.ibridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class JXLSDKMgrInitTest {

    @Test
    public void initWithoutPlayServicesHasNoStore() {
        Game game = Game.start();
        assertTrue(JXLSDKMgr.getDeviceID().endsWith("+" + Build.MODEL.replaceAll("\\s", "_")));
        assertEquals("hk", JXLSDKMgr.getChannel());
        assertFalse(JXLSDKMgr.IAP_OrderStart("gem100", "p1", 0));
        assertTrue(ShadowLog.getLogsForTag("IabHelper").isEmpty());

        // A game whose manifest declares no meta-data starts the SDK as well.
        shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName()).applicationInfo.metaData = null;
        game.restart();
        assertEquals("hk", JXLSDKMgr.getChannel());
    }

    @Test
    public void initWithPlayServicesSetsUpTheStore() {
        Game.start("com.google.android.gms", "com.android.vending");
        assertFalse(ShadowLog.getLogsForTag("IabHelper").isEmpty());
    }
}
