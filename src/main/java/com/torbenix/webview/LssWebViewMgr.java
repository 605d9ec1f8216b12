/*
 * Bridges Unity and the web view dialog. Initialize records the Unity game object that receives
 * messages, openWebView shows a new LssWebViewDialogFragment with the URL in its arguments, and
 * sendMsgToUntiy forwards calls to that object.
 */
package com.torbenix.webview;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class LssWebViewMgr {
    private static String gameObjectName = "";

    public static void Initialize(String gameObjectName_) {
        gameObjectName = gameObjectName_;
    }

    public static void openWebView(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);

        LssWebViewDialogFragment df = new LssWebViewDialogFragment();
        df.setArguments(args);
        df.show(UnityPlayer.currentActivity.getFragmentManager(), "LssWebViewFragment");
    }

    /**
     * Initialize must be called first, or messages are not addressed to any game object.
     */
    public static void sendMsgToUntiy(String func_name, String msg) {
        UnityPlayer.UnitySendMessage(gameObjectName, func_name, msg);
    }
}
