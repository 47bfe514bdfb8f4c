// Stand-in for Google's Firebase Instance ID library, which is not served here: a plain
// Service whose onTokenRefresh the caller that refreshes the token invokes directly.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
