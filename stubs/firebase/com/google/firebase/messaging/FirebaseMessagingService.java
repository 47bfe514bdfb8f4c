// Stand-in for Google's Firebase Cloud Messaging library, which is not served here: a plain
// Service whose onMessageReceived the caller that delivers a message invokes directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
