/*
 * Tracks the battery level for Unity. Initialize registers a receiver for the battery-changed
 * broadcast on the Unity activity, and each delivery stores the level in a static field that
 * getBattery returns. Until the first broadcast arrives, or if Initialize is never called,
 * getBattery returns 0.
 */
package com.torbenix.sysutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class getBatteryUtil {

    private static int mBatteryLevel = 0;
    private static BroadcastReceiver mRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // The raw level extra is stored without dividing by the scale extra; 0 is used if it
            // is missing.
            mBatteryLevel = intent.getIntExtra("level", 0);
            Log.d("m1","onReceive !!!!!!" + mBatteryLevel);
        } };

    public static void Initialize() {
        Log.d("m1", "getBatteryUtil init : ");
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        UnityPlayer.currentActivity.registerReceiver(mRecv, intentFilter);
    }

    public static int getBattery()
    {
        Log.d("m1","getBattery = " + mBatteryLevel);
        return mBatteryLevel;
    }
}
