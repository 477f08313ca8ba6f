/*
 * Drives PushNotificationService directly through its Firebase callbacks: messages become
 * notifications on one high-importance channel, a message without a notification part shows
 * nothing, and each new token overwrites FCMID.
 */
package com.aldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    /**
     * setupService runs onCreate, so the service is ready before the first call.
     */
    private final PushNotificationService service = Robolectric.setupService(PushNotificationService.class);

    @Test
    public void messageShowsOneHeadsUpNotification() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        service.onMessageReceived(new RemoteMessage("Promo", "Diskon hari ini"));
        service.onMessageReceived(new RemoteMessage("Pesanan", "Pesanan Anda dikirim"));

        // Two messages leave one notification: both use id 1, so the second replaces the first.
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("HEAD_UP_NOTIFICATON", shown.getChannelId());
        assertEquals("Pesanan", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pesanan Anda dikirim", shown.extras.getString(Notification.EXTRA_TEXT));
        // High importance lets the notification show heads-up on Android 8 and later, where
        // channels exist.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel("HEAD_UP_NOTIFICATON").getImportance());
    }

    @Test
    public void messageWithoutNotificationShowsNothing() {
        // The no-argument message has a null notification part.
        service.onMessageReceived(new RemoteMessage());
        assertTrue(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenReplacesFcmid() {
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        // Only the latest token is kept.
        assertEquals("token-2", Web.prefs("com.aldalix").getString("FCMID", null));
    }
}
