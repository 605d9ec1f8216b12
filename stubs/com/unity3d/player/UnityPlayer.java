// Stand-in for the Unity engine's UnityPlayer: the running game activity and the message bridge to
// the game's C# objects, which this stand-in only logs.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i("Unity", obj + "." + method + "(" + msg + ")");
    }
}
