/*
 * Provides static helpers that forward a message to Android's Log at info, debug, verbose or error
 * level, always under the tag held in TAG.
 */
package com.torbenix.miscutil;

import android.util.Log;

public class LogService {
  static final String TAG = "Unity";

  public static void LogInfo(String content) {
    Log.i(LogService.TAG, content);
  }

  public static void LogDebug(String content) {
    Log.d(LogService.TAG, content);
  }

  public static void LogVerbose(String content) {
    Log.v(LogService.TAG, content);
  }

  public static void LogError(String content) {
    Log.e(LogService.TAG, content);
  }
}
