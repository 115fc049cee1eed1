// Stand-in for Firebase's RemoteMessage: a push message read from the extras it was delivered in.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        boolean hasNotification = false;
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) hasNotification = true;
            // The messaging system's own keys are not part of the message's data.
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("collapse_key") || key.equals("message_type")) continue;
            Object value = extras.get(key);
            if (value != null) data.put(key, String.valueOf(value));
        }
        notification = hasNotification ? new Notification() : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Non-null only when the message carries a notification part. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {}
}
