// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (see
// FirebaseInstanceId for why): the legacy service that the push service calls when this
// installation's token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** The token of this installation changed; FirebaseInstanceId.getToken() has the new one. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
