/*
 * Runs as a full activity that plays the default alarm sound and waits for the user to stop it,
 * finishing itself after one minute if nobody does. onCreate starts the ringtone and posts a
 * delayed stop through the handler. The button and onDestroy both reset the stored alarm
 * preferences and send a local refresh broadcast so other screens can update. The back key is
 * ignored, so only the button or the timeout ends the screen.
 */
package de.solraria.DialogFragments;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

public class ReminderOverDialog extends FragmentActivity implements OnClickListener {

	private Handler handler;
	private Runnable stopRunnable;

	/**
	 * Left empty so the back key cannot close the reminder.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.reminder_button) {
			if (ringtone != null) {
				ringtone.stop();
			}
			// Clears the stored alarm time to 0, stores "false" as the manual-alarm setting and
			// sets the alarm status flag to true before broadcasting the refresh.
			Preferences.putLong(ReminderOverDialog.this,
					MessagingConstants.alarmTimeKey, 0l);
			Preferences.putString(ReminderOverDialog.this,
					MessagingConstants.manualAlarmSetKey, "false");
			Preferences.putBoolean(ReminderOverDialog.this,
					MessagingConstants.alarmStatusKey, true);
			Intent i = new Intent("screenRefersh");
			i.putExtra("screenRefersh", "reminderfinished");
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			finish();
		}
	}

	private Button reminderButton;
	Uri alarmUri;
	Ringtone ringtone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		// Outside touches do not finish the activity either, matching the ignored back key.
		setFinishOnTouchOutside(false);
		DtcoUtils.applySystemLanguage(this);
		reminderButton = (Button) findViewById(R.id.reminder_button);

		handler = new Handler();
		reminderButton.setOnClickListener(this);
		// If getting or playing the ringtone throws, the delayed stop is never posted and the
		// screen stays until the button is pressed; ringtone may then be null, which the null
		// checks elsewhere allow for.
		try {

			alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmUri);
			ringtone.play();

			stopRunnable = new Runnable() {

				@Override
				public void run() {
					ringtone.stop();
					finish();
				}
			};
			// stop the alarm and close the dialog after one minute
			handler.postDelayed(stopRunnable, 60 * 1000);
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	@Override
	protected void onDestroy() {
		// Resets the same preferences and sends the same broadcast as the button, so the alarm
		// state is cleared however the activity ends, including the timed finish.
		if (ringtone != null) {
			ringtone.stop();
		}
		Preferences.putLong(ReminderOverDialog.this, MessagingConstants.alarmTimeKey, 0l);
		Preferences.putString(ReminderOverDialog.this, MessagingConstants.manualAlarmSetKey, "false");
		Preferences.putBoolean(ReminderOverDialog.this, MessagingConstants.alarmStatusKey, true);
		Intent i = new Intent("screenRefersh");
		i.putExtra("screenRefersh", "reminderfinished");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		DtcoUtils.applySystemLanguage(this);
		super.onResume();
	}

}
