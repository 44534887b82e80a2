/*
 * Posts a single high-importance notification that shows the given message as expanded text, on
 * Android O and later only.
 */
package com.app.fotogis.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.app.fotogis.R;

public class NotificationHelper {
    private final static String CHANNEL_ID = "example_channel_id";
    private final static String CHANNEL_NAME = "Example Channel";
    private final static String CHANNEL_DESCRIPTION = "This is an example notification channel";

    public static void showNotification(Context context, String message) {
        // If the notification service is missing, the call ends without posting anything.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        Notification.Builder notificationBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            // Creating a channel that already exists does not fail, so registering it on every
            // call keeps working after the first.
            manager.createNotificationChannel(notificationChannel);
            notificationBuilder = new Notification.Builder(context, CHANNEL_ID)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSmallIcon(R.mipmap.ic_launcher);

        }

        // No builder is made below Android O
        if (notificationBuilder != null) {
            // The fixed id 0 means each call replaces the notification posted by the previous call
            // instead of adding another one.
            manager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
