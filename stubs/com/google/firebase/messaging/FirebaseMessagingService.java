// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (README): a plain Service whose
// host hands it messages and tokens; here nothing but a test or the start delivers them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives no intents itself; Firebase's service turns incoming intents into these calls.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
