// Stand-in for the Facebook SDK's ShareDialog: starts the stand-in FacebookActivity for a result;
// the post id comes back in its "post_id" extra (may be absent).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static final int REQUEST_CODE = 64207;

    /**
     * Only FEED here; the SDK's Mode also has AUTOMATIC, NATIVE and WEB.
     */
    public enum Mode {
        FEED
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        CallbackManager.register(callbackManager, REQUEST_CODE, new FacebookCallback<Intent>() {
            @Override
            public void onSuccess(Intent data) {
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("post_id")));
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                callback.onError(error);
            }
        });
    }

    // The stand-in share screen ships with the stand-in, so every content type can be shown.
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void show(ShareContent content, Mode mode) {
        start(content, mode);
    }

    public void show(ShareContent content) {
        start(content, null);
    }

    private void start(ShareContent content, Mode mode) {
        Log.i("Facebook", "ShareDialog.show " + content + (mode == null ? "" : " mode=" + mode));
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra("action", "share");
        intent.putExtra("content", content.toString());
        if (mode != null) {
            intent.putExtra("mode", mode.name());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
