/*
 * FCM service callback that turns incoming messages with a notification payload into a system
 * notification through Firebase.sendNotification. Null messages and messages without a
 * notification payload are logged and dropped. It always posts with ID 0, so each new notification
 * replaces the previous one.
 */
package com.dalrovel.sdk.ibridge;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagReceiver extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagReceiver";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a notification payload.
        if (remoteMessage == null) {
            Log.d(TAG, "remoteMessage == null");
            return;
        }

        if (remoteMessage.getNotification() == null) {
            Log.d(TAG, "remoteMessage.getNotification() == null");
            return;
        }

        if (remoteMessage.getFrom() != null) {
            Log.d(TAG, "From: " + remoteMessage.getFrom());
        }

        if (remoteMessage.getMessageId() != null) {
            Log.d(TAG, "getMessageId: " + remoteMessage.getMessageId());
        }

        Firebase.sendNotification(0, remoteMessage);
    }
}
