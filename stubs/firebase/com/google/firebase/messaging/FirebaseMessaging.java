// Stand-in for Google's Firebase Cloud Messaging library, which is not served here: it keeps
// the topics the app subscribes to.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public final Set<String> topics = new LinkedHashSet<String>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
