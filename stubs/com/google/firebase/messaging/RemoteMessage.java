/*
 * Stand-in for Firebase's RemoteMessage (see FirebaseInstanceId): a push message made from its bundle,
 * whose gcm.notification.* keys make the optional notification and whose other keys are the data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private Notification notification = null;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.")) {
                notification = new Notification();
            } else {
                data.put(key, bundle.getString(key));
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {}
}
