// Stand-in for Firebase Cloud Messaging's service, which is not served here: only what
// MyFirebaseMessagingService uses. A push message is handed to onMessageReceived by whoever
// delivers it (a test, in place of Google's servers).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
