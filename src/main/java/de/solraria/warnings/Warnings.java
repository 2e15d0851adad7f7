/*
 * Lists the warnings carried in the "warnings" intent extra and lets the user close them through
 * the device. onCreate reads two-hex-digit codes from the ninth character of the extra onward,
 * maps each to a text in the fault_data array and shows the texts through WarningAdapter. The
 * close-all buttons and each row's icon open AckWarningsDialog through showWarningDialog.
 * closeWarnings sends the bytes 31 01 F0 02 over the session that onStart opens by binding to
 * SmartLinkService and onStop closes. onPacket finishes the activity on a reply that starts with
 * 7101F002, while 7E replies and errors -1 or -2 set connectionLost and resend 3103F002.
 */
package de.solraria.warnings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DialogFragments.AckWarningsDialog;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;

public class Warnings extends FragmentActivity implements SessionListener {
	/* activity fields begin */
	private String warningsCode;
	/**
	 * Code n maps to faultData[n - 1].
	 */
	private String faultData[];
	private Button backButton;
	private Button closeAllButton;
	private Button closeAllTopButton;
	private ListView warningsList;
	/**
	 * Set by a 7E reply or by error -1 or -2, and cleared by a 7101F002 reply; while it is true,
	 * closeWarnings leaves the screen open.
	 */
	private boolean connectionLost = false;
	private WarningAdapter adapter = null;
	private ImageView linkStatusImage;
	private Button editButton;
	private TextView headTitle;
 	
	private ImageView backImage;

	/* activity fields end */

	private DeviceSession smartLinkClient = null;
	private SmartLinkService smartLinkService = null;

	private String deviceAddress = "";
	private String pin = "";

	// Custom Adapter to fetch the Warnings
	private class WarningAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context;

		/**
		 * Holds the reference passed to setWarnings, which getCount and getView read directly, so
		 * setWarnings must run before the adapter is attached.
		 */
		private ArrayList<String> warnings;

		public WarningAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		public String getWarningText(int position) {
			return warnings.get(position);
		}

		public void setWarnings(ArrayList<String> warnings) {
			this.warnings = warnings;
		}

		@Override
		public int getCount() {
			return warnings.size();
		}

		@Override
		public Object getItem(int position) {
			return getWarningText(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when convertView is null, and its
			// child views are cached in a WarningViewHolder stored as the row's tag.
			String warningText = warnings.get(position);

			WarningViewHolder holder;

			if (convertView == null) {
				holder = new WarningViewHolder();
				convertView = inflater.inflate(R.layout.listrow_warning, null);

				holder.title = (TextView) convertView.findViewById(R.id.warning_title);
				holder.description = (TextView) convertView.findViewById(R.id.warning_description);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.warning_delete);
				holder.icon = (ImageView) convertView.findViewById(R.id.warning_icon);
				convertView.setTag(holder);
			} else {
				holder = (WarningViewHolder) convertView.getTag();
			}
			if (warningText != null) {
				holder.description.setText(warningText);
				holder.deleteButton.setImageResource(R.drawable.warning_right);
				Drawable dr = getResources().getDrawable(R.drawable.warning_left);
				holder.icon.setImageDrawable(dr);
			}
			// The listener is set on every bind, so each row's icon, recycled or not, opens
			// AckWarningsDialog with id 2.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showWarningDialog(2);
				}
			});
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is non-selectable; only the icon's own listener reacts to taps.
			return false;
		}
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row.
	 */
	private static class WarningViewHolder {

		public TextView title;

		public TextView description;

		public ImageView deleteButton;

		public ImageView icon;
	}

	/**** Data Fields Begins ****/

	private ArrayList<Integer> warningCodes = new ArrayList<Integer>(10);
	/**
	 * Filled by onCreate from warningCodes and handed to the adapter as its backing list.
	 */
	private ArrayList<String> warningTexts = new ArrayList<String>(10);
	SharedPreferences preferences;

	/**** Data Fields Ends ****/
	private void setLinkStatusIcon(final boolean value) {
		// Posting to the UI thread lets session callbacks such as onDisconnected call this. The
		// null check covers calls made before onCreate finds the view.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != linkStatusImage) {
					linkStatusImage.setImageResource(
							value == true ? R.drawable.smartlink_online_small : R.drawable.smartlink_offline_small);
				}

			}
		});

	}

	private void updateWarningList() {
		// setWarnings comes first because ListView.setAdapter calls getCount at once.
		adapter.setWarnings(warningTexts);
		warningsList.setAdapter(adapter);
	}

	private String receivedMessage = "";

	@Override
	public void onConnectionLost(DeviceSession session) {

	}

	@Override
	public void onStatus(DeviceSession session, int status) {

	}

	@Override
	public void onError(DeviceSession session, SmartLinkError error) {

		BtUtils.writeLog(
				"WarningActivity - Error Code -> " + error.getErrorCode() + " / " + DtcoUtils.formatCurrentTimestamp(),
				"binder.txt");
		// For -8, -13 and -7 the binding is dropped and remade with freshly decrypted credentials,
		// without the Home.connectionState check that WarningService applies; onServiceConnected
		// then opens a new session.
		if (error.getErrorCode() == -8
				|| error.getErrorCode() == -13
				|| error.getErrorCode() == -7) {
			try {
				unbindService(serviceConnection);
			} catch (java.lang.Exception e) {
				Log.getStackTraceString(e);
			} finally {
				try {
					deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this),
							Preferences.getString2(this, "device address"));
					pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
				} catch (Exception e) {
					Log.getStackTraceString(e);
				}
				if (!deviceAddress.equals("") && !pin.equals("")) {
					Intent smartLinkIntent = new Intent(this, SmartLinkService.class);
					Warnings.this.bindService(smartLinkIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		} else if (error.getErrorCode() == -1
				|| error.getErrorCode() == -2) {
			// Unless SharedState.readCount equals 1, the screen is marked as having lost the
			// connection and 3103F002 is resent.
			if (SharedState.readCount != 1) {
				connectionLost = true;
				if (smartLinkClient != null) {
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("3103F002")), 2);
				}
			}

		}
	}

	/**
	 * This connection sends nothing on connect; the session carries only commands from
	 * closeWarnings and from the error and packet handlers.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			BtUtils.writeLog("SERVICE BINDING - Warning Activity " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			smartLinkService = ((SmartLinkService.LocalBinder) rawBinder).getService();
			if (smartLinkService != null) {
				try {
					BtUtils.writeLog("Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
					smartLinkClient = smartLinkService.openSession(deviceAddress, pin, true);

					smartLinkClient.setNotifying(true);

					smartLinkClient.addListener(Warnings.this);
				} catch (IOException e) {
					BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(),
							"Datasend_To_TisWeb.txt");
					Log.getStackTraceString(e);
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName nameOfClass) {
			// Clearing the session makes closeWarnings and the resend paths skip sending until a
			// new binding opens one.
			smartLinkClient = null;
			smartLinkService = null;
		}
	};

	/**
	 * when receives response from message and interface , further processing is taken care
	 */
	@Override
	public void onPacket(DeviceSession session, Packet packet) {
	 
		receivedMessage = packet.toHexString();
		// The first 10 and the last 2 hex characters are dropped before matching.
		receivedMessage = (String) receivedMessage.subSequence(10, receivedMessage.length() - 2);

		// Only the positive reply to the close command closes the dialog and finishes the
		// screen.
		if (receivedMessage.regionMatches(true, 0, "7101F002", 0, 8)) {
			connectionLost = false;
			final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_ack");
			if (prev != null) {
				final AckWarningsDialog ackDialog = (AckWarningsDialog) prev;
				ackDialog.dismiss();
			}
			Warnings.this.finish();
		} else {
			// A 7E reply marks the link as lost and resends 3103F002; all other replies are
			// ignored.
			if (receivedMessage.equalsIgnoreCase("7E")) {
				connectionLost = true;
				if (smartLinkClient != null) {
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("3103F002")), 2);
				}
			}
		}
	}

	@Override
	public void onConnected(DeviceSession session) {
		if (smartLinkClient != null) {

		}
	}

	public void setLayoutVisibility(final int visibilityStatus) {
		findViewById(R.id.lenierlayout).setVisibility(visibilityStatus);

	}

	@Override
	public void onDisconnected(DeviceSession session) {
		setLinkStatusIcon(false);
	}

	/**
	 * Any dialog already shown under the dialog_ack tag is dismissed first, so repeated taps
	 * replace it rather than stack dialogs. Id 1 comes from the close-all controls and id 2 from a
	 * row icon.
	 */
	public void showWarningDialog(final int dialogId) {
		final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_ack");
		if (prev != null) {
			final AckWarningsDialog ackDialog = (AckWarningsDialog) prev;
			ackDialog.dismiss();
		}
		final AckWarningsDialog warningDailog = AckWarningsDialog.newInstance(dialogId);
		warningDailog.show(getSupportFragmentManager(), "dialog_ack");
	  
	}

	@Override
	public void onClosed(DeviceSession session) {

	}

	public void dismissDialog() {
		final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_ack");
		if (prev != null) {
			final AckWarningsDialog ackDialog = (AckWarningsDialog) prev;
			ackDialog.dismiss();
		}

	}

	/**
	 * sends the close command and, unless the connection was lost, dismisses the dialog and finishes
	 */
	public void closeWarnings() {
		// If no dialog is showing, or connectionLost is set, nothing is finished here; only a
		// 7101F002 reply in onPacket then closes the screen.
		final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_ack");
		if (smartLinkClient != null) {
			// Without an open session nothing is sent, but the dialog can still be dismissed and
			// the screen finished when connectionLost is false.
			smartLinkClient.sendTagged(smartLinkClient.write(new byte[] { 0x31, 0x01, (byte) 0xF0, 0x02 }), 2);
		}
		// With connectionLost true, the screen stays open. A later positive reply to the close
		// command still finishes it through onPacket.
		if (prev != null && !connectionLost) {
			final AckWarningsDialog ackDialog = (AckWarningsDialog) prev;
			ackDialog.dismiss();
			super.finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Warnings.this.finish();
	}

	public void onClick(View v) {
		DtcoUtils.applySystemLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		/* custom top bar compatibility */
		boolean isCustomTitleSupported = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		/* Step 2 -Fetch activity field value begin */
		warningsCode = this.getIntent().getStringExtra("warnings");
		// Warning String Array from the resources
		faultData = getResources().getStringArray(R.array.fault_data);

		// Stays 0 for a null or empty extra, so no codes are parsed.
		int warningsStringLength = 0;

		if (warningsCode != null && !warningsCode.isEmpty()) {
			warningsStringLength = warningsCode.length();
		}
		// Warning Texts
		if (warningsStringLength > 8) {
			// Each pair of hex digits after the first 8 characters is one code. For a 12-character
			// extra ending in 0305, i=8 gives 3, i=10 gives 5, and i=12 ends the loop. An odd
			// trailing character is never read.
			warningCodes.clear();
			for (int i = 8; i + 2 <= warningsStringLength;) {
				warningCodes.add(Integer.parseInt(warningsCode.substring(i, i + 2), 16));
				i = i + 2;

			}
			for (Integer warning : warningCodes) {
				// Codes outside 1 to faultData.length are dropped: code 3 shows faultData[2], and
				// code 0 shows nothing.
				if (warning >= 1 && warning <= faultData.length) {
					warningTexts.add(faultData[warning - 1]);
				}
			}
		}
		// The window feature was requested before this point because Android requires
		// requestWindowFeature before setContentView.
		DtcoUtils.applySystemLanguage(this);
		setContentView(R.layout.warnings);
		/* Step 3 -Button Back Button click listener */
		backButton = (Button) findViewById(R.id.back_Button_war);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Warnings.this.finish();
			}
		});
		/* Map data to list view */
		adapter = new WarningAdapter(this);
		warningsList = (ListView) findViewById(R.id.warnings_list);
		closeAllButton = (Button) findViewById(R.id.closeall_warnings);
		closeAllTopButton = (Button) findViewById(R.id.closeall_top_button);
		/*
		 * register action performed for close all
		 */
		closeAllTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showWarningDialog(1);
			}
		});
		closeAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showWarningDialog(1);
			}
		});

		// Read later by the link icon's toast for the connectionestablished text.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		/*
		 * to show data
		 */
		updateWarningList();

		/* custom top bar compatibility */
		/* Step 4 - Custom Top bar Compatibility */
		if (isCustomTitleSupported) {
			// Installs custom_top_bar as the title; the top-bar views below are looked up only
			// after this.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
		}

		/* Edit Button stuff begin */
		editButton = (Button) findViewById(R.id.edit_button_custom);
		// The top bar's edit button becomes a third close-all control that opens dialog 1.
		editButton.setText(getString(R.string.closeall));

		editButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showWarningDialog(1);
			}
		});

		/* Edit Button stuff end */
		backImage = (ImageView) findViewById(R.id.back_button_custom);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Warnings.this.finish();
			}
		});

		linkStatusImage = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		headTitle = (TextView) findViewById(R.id.head_custom);
		headTitle.setText(getResources().getString(R.string.warnings));
		headTitle.setSelected(true);
		linkStatusImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(Warnings.this, getResources().getString(R.string.lastupdatedon) + "  "
						+ preferences.getString("connectionestablished", ""), Toast.LENGTH_LONG).show();
			}
		});
		/* Step 5 - Custom Top bar Compatible - End */
		setLinkStatusIcon(Preferences.getBoolean2(this, "is dtco connected"));
		setLayoutVisibility(View.GONE);
		/*-----------------------------------------------------------------------custom top bar compatible end------------------------------------------------------*/

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		// Binding happens on every start and is paired with the unbind in onStop. Credentials keep
		// their earlier values if decryption throws, and an empty address or pin binds nothing.
		super.onStart();
		// Try to bind to remote SmartLink service, if available
		try {
			deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this),
					Preferences.getString2(this, "device address"));
			pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}

		if (!deviceAddress.equals("") && !pin.equals("")) {
			Intent smartLinkIntent = new Intent(this, SmartLinkService.class);
			bindService(smartLinkIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
 

	@Override
	protected void onStop() {
		super.onStop();
		try {
			BtUtils.writeLog("UNBINDING SERVICE - Warning Activity -" + BtUtils.getTimestamp(), "binder.txt");
			// unbindService throws IllegalArgumentException if onStart did not bind, and the catch
			// absorbs it.
			unbindService(serviceConnection);
		} catch (java.lang.Exception e) {
			BtUtils.writeLog("UNBINDING SERVICE - Warning Activity  -> Exception .. no harm -" + BtUtils.getTimestamp(),
					"binder.txt");
			Log.getStackTraceString(e);
		}

		if (smartLinkClient != null) {
			// The listener is removed before the session is closed. Clearing both fields afterward
			// makes closeWarnings and the resend paths skip sending.
			smartLinkClient.removeListener(this);
			smartLinkClient.close();
			smartLinkClient = null;
			smartLinkService = null;
		}

	}

}
