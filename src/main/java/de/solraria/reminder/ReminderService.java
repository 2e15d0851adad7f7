/*
 * Runs when the reminder alarm fires and opens ReminderOverDialog; FLAG_ACTIVITY_NEW_TASK is
 * required because a service has no activity task to start from.
 */
package de.solraria.reminder;

import android.app.IntentService;
import android.content.Intent;

import de.solraria.DialogFragments.ReminderOverDialog;

public class ReminderService extends IntentService {
    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (this) {

            startActivity(new Intent(this, ReminderOverDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
