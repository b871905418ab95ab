/*
 * Stand-in for Firebase's FirebaseInstanceId (Firebase is served by no registry reachable here):
 * getToken() gives this install's messaging token, made once.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token = null;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // New in each process run, unlike Firebase, which keeps the token across restarts.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
