/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message that has a notification
 * payload is shown as a high-importance notification with its title and body. Each new
 * registration token is stored under FCMID in the "com.aldalix" preferences.
 */
package com.aldalix;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class PushNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Messages without a notification payload, such as data-only ones, show nothing.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String title = Objects.requireNonNull(remoteMessage.getNotification()).getTitle();
        String content = remoteMessage.getNotification().getBody();

        // Creating a channel with an ID that already exists leaves the user's settings for it
        // unchanged, so calling this on every message is harmless.
        NotificationChannel channel = new NotificationChannel("HEAD_UP_NOTIFICATON", "Heads Up Notification", NotificationManager.IMPORTANCE_HIGH);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        Notification.Builder notification = new Notification.Builder(this, "HEAD_UP_NOTIFICATON")
        .setContentTitle(title)
        .setContentText(content)
        .setSmallIcon(R.mipmap.ic_launcher_round)
        .setAutoCancel(true);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // The fixed ID 1 means each new message replaces the previous notification if it is still
        // showing.
        notificationManagerCompat.notify(1, notification.build());
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
        String oldToken = sharedPreferences.getString("FCMID", null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The editor keeps only the last value put for a key, so FCMID always ends up holding the
        // new token, whether or not an old one existed.
        if(oldToken != null) {
            editor.putString("FCMID", null);
        }
        editor.putString("FCMID", token);
        editor.apply();
    }
}
