// Stand-in for Firebase Cloud Messaging's RemoteMessage: holds the sender, message id and
// notification payload (null for a data-only message) it is built with.
package com.google.firebase.messaging;

public class RemoteMessage {
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final String messageId;
    private final Notification notification;

    public RemoteMessage(String from, String messageId, Notification notification) {
        this.from = from;
        this.messageId = messageId;
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }
}
