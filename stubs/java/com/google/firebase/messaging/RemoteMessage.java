// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the message the
// push host delivers, built from its data and its notification's title and body.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data_;
    private final Notification notification_;

    /**
     * A message with neither title nor body has no notification part.
     */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        data_ = data;
        notification_ = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data_;
    }

    public Notification getNotification() {
        return notification_;
    }

    public static class Notification {
        private final String title_;
        private final String body_;

        Notification(String title, String body) {
            title_ = title;
            body_ = body;
        }

        public String getTitle() {
            return title_;
        }

        public String getBody() {
            return body_;
        }
    }
}
