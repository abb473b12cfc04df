/*
 * Stand-in for the push registration service, which cannot be reached from here. It hands out a
 * fresh registration id, made once for each run of the app, in place of the one that the service
 * would give.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase, which gives null before a token exists.
     */
    public String getToken() {
        return token;
    }
}
