package com.torbenix.miscutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.torbenix.sysutil.getBatteryUtil;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStatusTest {

    @Test
    public void memoryInfoLogAndBattery() {
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Five fields split by "|": three numbers, a boolean, then a number.
        assertTrue(AppStatus.GetMemoryInfo().matches("\\d+\\|\\d+\\|\\d+\\|(true|false)\\|\\d+"));

        LogService.LogError("boom");
        // LogError logs under the tag "Unity" at error level.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Unity").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("boom", item.msg);

        getBatteryUtil.Initialize();
        // Only the level extra is sent, and 42 is expected back unchanged.
        unity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, getBatteryUtil.getBattery());
    }
}
