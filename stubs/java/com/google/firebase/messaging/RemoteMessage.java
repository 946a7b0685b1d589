// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (see
// FirebaseMessagingService for why): one push message, with its optional notification block and
// its data keys.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Notification notification;
    private final Map<String, String> data;

    /** A message with a notification block (may be null) and data keys. */
    public RemoteMessage(Notification notification, Map<String, String> data) {
        this.notification = notification;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** A data-only message. */
    public RemoteMessage(Map<String, String> data) {
        this(null, data);
    }

    /** The notification block; null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /** The data keys; empty when the message has none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The title and body that the sender set for the system notification. */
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

        @Override
        public String toString() {
            return "Notification{title=" + title + ", body=" + body + "}";
        }
    }
}
