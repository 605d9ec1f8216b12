// Stand-in for the Facebook SDK's CallbackManager: routes the forwarded onActivityResult of the
// stand-in FacebookActivity to the callback registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallbackManager {
    private static final List<Object[]> pending = new ArrayList<>();

    private final Map<Integer, FacebookCallback<Intent>> callbacks = new HashMap<>();

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    // Glue for the stand-in's own dialogs: a later callback for the same code replaces the earlier one.
    // With manager == null the callback answers once, on whichever manager gets that request code first.
    public static void register(CallbackManager manager, int requestCode, FacebookCallback<Intent> callback) {
        if (manager != null) {
            manager.callbacks.put(requestCode, callback);
        } else {
            synchronized (pending) {
                pending.add(new Object[] { requestCode, callback });
            }
        }
    }

    @SuppressWarnings("unchecked")
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Intent> callback = callbacks.get(requestCode);
        if (callback == null) {
            synchronized (pending) {
                for (int i = 0; i < pending.size(); i++) {
                    if ((Integer) pending.get(i)[0] == requestCode) {
                        callback = (FacebookCallback<Intent>) pending.remove(i)[1];
                        break;
                    }
                }
            }
        }
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Unexpected result code " + resultCode));
        }
        return true;
    }
}
