// Stand-in for the Facebook SDK's AppLinkData: the deferred app link is what the stand-in
// FacebookActivity returns in its "target_url" extra; no link (or a cancel) answers null.
package com.facebook.applinks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class AppLinkData {
    private static final int REQUEST_CODE = 64220;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final String targetUrl;

    private AppLinkData(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
        Log.i("Facebook", "fetchDeferredAppLinkData");
        // A non-Activity context answers null at once; the SDK fetches the link over the network
        // for any context.
        if (!(context instanceof Activity)) {
            handler.onDeferredAppLinkDataFetched(null);
            return;
        }
        CallbackManager.register(null, REQUEST_CODE, new FacebookCallback<Intent>() {
            @Override
            public void onSuccess(Intent data) {
                String url = data == null ? null : data.getStringExtra("target_url");
                handler.onDeferredAppLinkDataFetched(url == null ? null : new AppLinkData(url));
            }

            @Override
            public void onCancel() {
                handler.onDeferredAppLinkDataFetched(null);
            }

            @Override
            public void onError(FacebookException error) {
                handler.onDeferredAppLinkDataFetched(null);
            }
        });
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra("action", "app_link");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public String toString() {
        return "AppLinkData{target_url=" + targetUrl + "}";
    }
}
