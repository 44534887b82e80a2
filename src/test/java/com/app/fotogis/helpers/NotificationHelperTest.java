/*
 * Checks under Robolectric, with a plain Application in place of the app's own, that
 * NotificationHelper.showNotification keeps a single notification. The second call replaces the
 * first, so one stays active, and its big text is the newer message.
 */
package com.app.fotogis.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationHelperTest {

    @Test
    public void aNewReminderReplacesTheOneShownBefore() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationHelper.showNotification(context, "3 photos wait for upload");
        NotificationHelper.showNotification(context, "5 photos wait for upload");

        // Two calls leave one active notification, so the second reused the first one's slot
        // instead of adding its own.
        assertEquals(1, manager.getActiveNotifications().length);
        Notification shown = manager.getActiveNotifications()[0].getNotification();
        // Reads EXTRA_BIG_TEXT, so the message must be set as the big text, not only as the
        // content text.
        assertEquals("5 photos wait for upload", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
