// Stand-in for the Facebook SDK's GameRequestDialog: starts the stand-in FacebookActivity for a result;
// the chosen recipients come back in its "to" extra (a String array).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameRequestDialog {
    private static final int REQUEST_CODE = 64210;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static class Result {
        private final List<String> recipients;

        private Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        CallbackManager.register(callbackManager, REQUEST_CODE, new FacebookCallback<Intent>() {
            @Override
            public void onSuccess(Intent data) {
                String[] to = data == null ? null : data.getStringArrayExtra("to");
                callback.onSuccess(new Result(to == null ? new ArrayList<String>() : Arrays.asList(to)));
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

    public void show(GameRequestContent content) {
        Log.i("Facebook", "GameRequestDialog.show " + content);
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra("action", "game_request");
        intent.putExtra("content", content.toString());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
