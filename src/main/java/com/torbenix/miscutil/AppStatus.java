/*
 * Reports memory figures for the current Unity activity as one pipe-separated string. It combines
 * the system's available memory and low-memory state with this process's Java heap numbers.
 */
package com.torbenix.miscutil;

import android.app.ActivityManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class AppStatus {
  public static String GetMemoryInfo() {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);

    // totalMemory is the heap the runtime has reserved so far, not only the part in use.
    long heapUsed = Runtime.getRuntime().totalMemory();
    long heapMax = Runtime.getRuntime().maxMemory();

    // Field order is available memory, reserved heap, maximum heap, low-memory flag, threshold,
    // for example "1048576|524288|268435456|false|2097152".
    return String.format("%d|%d|%d|%b|%d", mi.availMem, heapUsed, heapMax, mi.lowMemory, mi.threshold);
  }
}
