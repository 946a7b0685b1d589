// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (see
// FirebaseMessagingService for why): this installation's topic subscriptions.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Messages sent to the topic reach this installation from now on. */
    public void subscribeToTopic(String topic) {
        // The topic is only recorded. No server is told.
        topics.add(topic);
    }
}
