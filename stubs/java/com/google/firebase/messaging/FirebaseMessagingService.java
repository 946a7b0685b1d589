// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService:
// the versions of firebase-messaging that still go with FirebaseInstanceIdService (which the app's
// legacy token service extends) are not served. The push service hands a message or a new token
// to the app by calling onMessageReceived / onNewToken on the app's subclass; a run does the same.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A message for this device arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The push service issued a new token for this installation. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
