// Stand-in for Google's Firebase Cloud Messaging library, which is not served here: a data
// message built from a map by the caller that delivers it.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Data messages carry no notification payload. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
