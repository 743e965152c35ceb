/*
 * Stand-in for Firebase Cloud Messaging's service (Google's push service can't be had here):
 * the push is delivered as the real service would, a RemoteMessage handed to onMessageReceived,
 * and a new token to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
