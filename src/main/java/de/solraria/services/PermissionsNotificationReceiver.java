/*
 * Posts one notification, under the fixed id in notificationId, on every broadcast it receives;
 * tapping it opens the system app-details settings screen for this package. The Android version
 * chooses between two builders that differ only in their title and text strings, and the same id
 * means a repeated broadcast replaces the earlier notification rather than stacking a new one.
 */
package de.solraria.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.solraria.main.activity.R;

public class PermissionsNotificationReceiver extends BroadcastReceiver {
    private boolean isTrue=false;

    /**
     * Builder used on API 24 and above, with the permissions_required title and give_permissions
     * text.
     */
    private Notification buildSettingsNotification(Context context) {
        Intent myIntent = new Intent();
        myIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package scheme with this app's package name makes the settings screen open on this
        // app's own details page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        myIntent.setData(uri);
        // Request code 0 and flags 0 make both builders resolve to the same PendingIntent for the
        // same settings intent.
        PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(myPendingIntent)
                .setSmallIcon(R.drawable.tis_web_ic_notification2)
                .setWhen(System.currentTimeMillis())
                .setSound(notificationSound)
                .setContentTitle(context.getResources().getString(R.string.permissions_required))
                .setContentText(context.getResources()
                        .getString(R.string.give_permissions))
                .getNotification();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * Public and static so other code can refer to the same id, for example to cancel this
     * notification.
     */
    public static int notificationId = 102;

    private void showNotification(int id, Context context) {
        Notification notification;

        // API 24 and above get the newer wording; everything older gets the _below_ strings from
        // the legacy builder.
        if(Build.VERSION.SDK_INT >= 24){
            notification = buildSettingsNotification(context);
        }
        else{

            notification = buildLegacyNotification(context);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);

    }

    /**
     * Same as buildSettingsNotification except for the older-version title and text strings.
     */
    private Notification buildLegacyNotification(Context context){

        Intent myIntent = new Intent();
        myIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        myIntent.setData(uri);
        PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(myPendingIntent)
                .setSmallIcon(R.drawable.tis_web_ic_notification2)
                .setWhen(System.currentTimeMillis())
                .setSound(notificationSound)
                .setContentTitle(context.getResources().getString(R.string.permissions_required_below_new))
                .setContentText(context.getResources()
                        .getString(R.string.give_permissions_below_7))
                .getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast's intent is ignored; any delivery results in the same notification.
        showNotification(notificationId,context);
    }
}
