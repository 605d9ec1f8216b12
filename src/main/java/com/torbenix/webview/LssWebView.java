/*
 * Provides a WebView created on the Unity activity, with JavaScript on and caching off. Its client
 * watches navigations: any URL containing finishquestionnaire closes the owning dialog fragment
 * and sends OnFinishQuestionnaire to Unity through LssWebViewMgr. Every other URL loads in this
 * view.
 */
package com.torbenix.webview;

import android.app.DialogFragment;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class LssWebView extends WebView {
    DialogFragment mDialogFragment;

    public LssWebView(DialogFragment dialogFragment) {
        super(UnityPlayer.currentActivity);
        mDialogFragment = dialogFragment;

        getSettings().setJavaScriptEnabled(true); //the js should be enable
        // LOAD_NO_CACHE fetches every page from the network instead of reusing stored copies.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        initWebViewClient();
    }

    public void initWebViewClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("lss", "####shouldOverrideUrlLoading===" + url);
                // This is a substring test anywhere in the URL, query string included; returning
                // true stops the view from loading that URL.
                if (url.contains("finishquestionnaire")) {
                    mDialogFragment.dismiss();
                    LssWebViewMgr.sendMsgToUntiy("OnFinishQuestionnaire", "done");
                    return true;
                }
                return false;
            }
        });
    }
}
