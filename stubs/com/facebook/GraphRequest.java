// Stand-in for the Facebook SDK's GraphRequest: /me is answered from the token held in memory
// (its user id only), on the main thread after the call returns; the request is logged.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing here; the SDK's executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        Log.i("Facebook", "GraphRequest /me fields=" + parameters.getString("fields"));
        final JSONObject object = new JSONObject();
        if (accessToken != null) {
            try {
                object.put("id", accessToken.getUserId());
            } catch (JSONException e) {
                Log.i("Facebook", "GraphRequest /me: " + e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(object, new GraphResponse());
            }
        });
    }
}
