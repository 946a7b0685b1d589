// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the versions that still
// have the no-argument getToken() are not served. Issues this installation's push token, one per
// process, as the push service would on first use.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This installation's push token. */
    public synchronized String getToken() {
        // The token is not kept across restarts, unlike Firebase's.
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
