/*
 * Simulates an update of the app by sending the package-replaced broadcast to the app's own
 * package. It then reads back what PermissionsNotificationReceiver posted: the notification's
 * title and the settings screen that a tap on it opens.
 */
package de.solraria.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.solraria.main.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J28: after the app is updated, the receiver posts the notification that opens the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsNotificationTest {

    @Test
    public void updateOfTheAppPostsTheSettingsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The receiver runs from the main looper, so idling it before the checks lets the receiver
        // post its notification first.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Shadows.shadowOf(manager).getNotification(PermissionsNotificationReceiver.notificationId);
        assertEquals(app.getString(R.string.permissions_required), Shadows.shadowOf(notification).getContentTitle());
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent, which is
        // what a tap would start.
        Intent opens = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", opens.getAction());
        assertEquals("package:" + app.getPackageName(), opens.getDataString());
    }
}
