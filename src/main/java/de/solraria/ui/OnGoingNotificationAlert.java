/*
 * On creation, reads a pending message stored under MessagingConstants.transferMessageAction. If
 * the message is neither null nor empty, it is shown in a one-button dialog that neither the back
 * key nor an outside touch can dismiss. The button closes the dialog and finishes this activity.
 * When no message is stored, no dialog appears and nothing in this class finishes the activity.
 */
package de.solraria.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

public class OnGoingNotificationAlert extends Activity {

	String pendingMessage = "";

	// Function to show alert.
	public void showAlert(final Context context, final String message) {

		final Dialog onGoingAlert = new Dialog(context);
		onGoingAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		onGoingAlert.setContentView(R.layout.alert_view_one_button);
		onGoingAlert.setCanceledOnTouchOutside(false);
		onGoingAlert.setCancelable(false);
		TextView alertMessage = (TextView) onGoingAlert
				.findViewById(R.id.alert_message);
		alertMessage.setText(message);
		Button alertYes = (Button) onGoingAlert
				.findViewById(R.id.alert_button_yes);
		// The button cancels the dialog and then finishes this activity, whatever context was
		// passed in.
		alertYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoingAlert.cancel();
				finish();
			}
		});
		onGoingAlert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DtcoUtils.applySystemLanguage(this);
		pendingMessage = Preferences.getString2(
				OnGoingNotificationAlert.this,
				MessagingConstants.transferMessageAction);
		if (null != pendingMessage && !pendingMessage.equals("")) {
			showAlert(OnGoingNotificationAlert.this, pendingMessage);
		}
	}
}
