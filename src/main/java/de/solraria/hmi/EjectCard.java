/*
 * Lets the user pick an end country and send one of three card-eject commands to a device over a
 * SmartLink session, then turns the replies into dialogs. onStart decrypts the stored address and
 * pin and binds the service only when both are non-empty. The connection callback opens the
 * session that every send goes through. onClick builds a hex command from cardSlot, countryCode,
 * regionCode and a mode byte. onPacket strips the framing and dispatches on the payload, and
 * onStop unbinds and closes the session. A new country comes back from ChangeEndCountry through
 * onActivityResult with request 101.
 */
package de.solraria.hmi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.crypto.AesCipher;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;

public class EjectCard extends FragmentActivity implements View.OnClickListener, SessionListener {
	/**
	 * Replaced in onCreate by the stored "card_slot" value. An empty string blocks all three eject
	 * commands.
	 */
	private String cardSlot = "00";
	/**
	 * Two hex characters. "0D" is used when no stored end country maps to a hex code, and "0F" is
	 * the one country that takes a region.
	 */
	private String countryCode = "0D";
	/**
	 * Stays "00" unless countryCode is "0F".
	 */
	private String regionCode = "00";
	private TextView countryNameView;
	private SharedPreferences preferences;
	private ImageView smartLinkStatusView;
	/**
	 * Null until a session opens. Every send checks it, so a click made without a session sends
	 * nothing.
	 */
	private DeviceSession smartLinkClient = null;
	private SmartLinkService smartLinkService = null;
	/**
	 * deviceAddress and pin are filled in onStart. If either is empty, the service is neither
	 * bound nor unbound.
	 */
	private String deviceAddress = "";
	private String pin = "";

	private void showToast(String message) {
		Toast.makeText(EjectCard.this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * On bind, opens a session with the decrypted address and pin and registers this activity, so
	 * replies arrive in onPacket. If opening fails, smartLinkClient stays null and the send
	 * paths skip silently.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			BtUtils.writeLog("SERVICE BINDING - EjectCard " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();
			if (smartLinkService != null) {
				try {
					smartLinkClient = smartLinkService.openSession(deviceAddress, pin, true);
					smartLinkClient.setNotifying(true);
					smartLinkClient.addListener(EjectCard.this);
				} catch (IOException exception) {
					BtUtils.writeLog("IO Exception while Trying to fetch a client - EjectCard "
							+ DtcoUtils.formatCurrentTimestamp(), "binder.txt");
					Log.getStackTraceString(exception);
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			BtUtils.writeLog("Service Disconnected - EjectCard " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			// With both cleared, sends are skipped until the service binds again.
			smartLinkClient = null;
			smartLinkService = null;
		}
	};

	private void setSmartLinkStatusIcon(final boolean isConnected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (smartLinkStatusView != null) {
					if (isConnected) {
						smartLinkStatusView.setImageResource(R.drawable.smartlink_online_small);
					} else {
						smartLinkStatusView.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	private void setLenierLayoutVisibility(int visibility) {
		View lay = findViewById(R.id.lenierlayout);
		lay.setVisibility(visibility);
	}

	/**
	 * The next three callbacks are empty. The status icon changes only in onDisconnected and
	 * onClosed.
	 */
	@Override
	public void onConnected(DeviceSession session) {
	}

	@Override
	public void onStatus(DeviceSession session, int param) {
	}

	@Override
	public void onError(DeviceSession session, SmartLinkError error) {
	}

	@Override
	public void onConnectionLost(DeviceSession session) {
	}

	@Override
	public void onPacket(DeviceSession session, Packet packet) {
		// Needs at least 12 hex characters, or the substring calls throw. Example:
		// "00112233447101F001AB" becomes "7101F001", and commandType becomes "71".
		lastResponse = packet.toHexString();
		// keep only the payload: drop the first 10 and the last 2 hex characters
		lastResponse = lastResponse.substring(10, lastResponse.length() - 2);
		// commandType and the payload are captured now, so the Runnable works on this packet even
		// if a later packet overwrites the field lastResponse before it runs.
		final String commandType = lastResponse.substring(0, 2);
		final String payload = lastResponse;
		runOnUiThread(new Runnable() {
			public void run() {
				String lastResponse = payload;
				// A bare "7E" payload resends SharedState.buffer with tag SharedState.writeCount.
				// At length 2 it reaches none of the later branches.
				if (lastResponse.equalsIgnoreCase("7E") && smartLinkClient != null) {
					smartLinkClient.sendTagged(smartLinkClient.write(SharedState.buffer), SharedState.writeCount);
				}
				// Matches the prefix of the eject command built in onClick. Besides the dialog, it
				// sends 22F90B with tag 2.
				if (commandType.equals("71") && lastResponse.contains("7101F001")) {
					showMessageDialog(getResources().getString(R.string.press_ok_dtco));
					if (smartLinkClient != null) {
						smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("22F90B")), 2);
					}
				} else if (lastResponse.contains("62F90B")) {
					// The parsed time is stored so other code can read it under
					// "time_last_card_withdrawal".
					long timestamp = DtcoUtils.parseHexScheduledTime(lastResponse);
					Preferences.putLong(EjectCard.this, "time_last_card_withdrawal", timestamp);
				} else if (lastResponse.length() >= 6) {
					// Hex characters 4 and 5, the third byte. Example: "7F3122" is not 71 and has
					// no 62F90B, so code "22" selects hmi_eject_22. Any code not listed shows
					// nothing.
					String code = lastResponse.substring(4, 6);
					if (code.equals("22")) {
						showMessageDialog(EjectCard.this.getResources().getString(R.string.hmi_eject_22));
					} else if (code.equals("21")) {
						showMessageDialog(EjectCard.this.getResources().getString(R.string.hmi_eject_21));
					} else if (code.equals("31")) {
						showMessageDialog(EjectCard.this.getResources().getString(R.string.hmi_eject_31));
					} else if (code.equals("78")) {
						showMessageDialog(EjectCard.this.getResources().getString(R.string.hmi_eject_78));
					} else if (code.equals("92")) {
						showMessageDialog(EjectCard.this.getResources().getString(R.string.hmi_eject_92));
					} else if (code.equals("93")) {
						showMessageDialog(EjectCard.this.getResources().getString(R.string.hmi_eject_93));
					} else if (code.equals("13")) {
						showMessageDialog(EjectCard.this.getResources().getString(R.string.hmi_eject_13));
					}
				}
			}
		});
	}

	private void showMessageDialog(String message) {
		// Only one dialog can be shown under the tag "dialog". While it is open, later messages
		// are dropped, not queued.
		if (this.getSupportFragmentManager().findFragmentByTag("dialog") == null) {
			final DtcoMessageDialog newFragment = DtcoMessageDialog.newInstance(message);
			newFragment.show(this.getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	public void onDisconnected(DeviceSession session) {
		// Only the icon changes. The stored flag and Home.connectionState are left as they are.
		setSmartLinkStatusIcon(false);
	}

	@Override
	public void onClosed(DeviceSession session) {
		// Unlike onDisconnected, this also clears the shared state and the stored flag that
		// other screens read for their status icon.
		Home.connectionState = 0;
		Preferences.putBoolean(EjectCard.this, "is dtco connected", false);
		setSmartLinkStatusIcon(false);
	}

	public void dismissMessageDialog() {
		final Fragment prev = this.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			// The cast holds because this class adds only DtcoMessageDialog under the "dialog"
			// tag.
			final DtcoMessageDialog df = (DtcoMessageDialog) prev;
			df.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 101 matches the startActivityForResult call in onClick. ChangeEndCountry answers
		// with RESULT_OK, "0F" and a region.
		if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();
			String country = bundle.getString("selected_country");
			String reigon = bundle.getString("selected_reigon");
			countryCode = country;
			// The region from the result is kept for "0F". The eject cases still overwrite it with
			// the stored regionHexKey before sending.
			regionCode = country.equals("0F") ? reigon : "00";
			countryNameView.setText(DtcoUtils.getCountryName(countryCode, EjectCard.this));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.change_button_eject:
			Intent myIntent = new Intent(this, ChangeEndCountry.class);
			// The hex code is passed under the key "countryName".
			myIntent.putExtra("countryName", countryCode);
			startActivityForResult(myIntent, 101);
			break;
		case R.id.cancel_eject:
			finish();
			break;
		case R.id.ejectonly_eject: {
			// An empty slot shows hmi_unmapped and sends nothing.
			if (cardSlot.equals("")) {
				showMessageDialog(getResources().getString(R.string.hmi_unmapped));
				return;
			}
			if (countryCode.equals("0F")) {
				regionCode = Preferences.getString2(EjectCard.this, MessagingConstants.HexCodes.regionHexKey);
			}
			// Example: cardSlot "01", countryCode "0D" and regionCode "00" give
			// "3101F001010D0000", which is 8 bytes. The last byte is the mode: 00 here, 01 for UTC
			// print, 02 for local print.
			String hexArray = "3101F001" + cardSlot + countryCode + regionCode + "00";
			if (smartLinkClient != null) {
				smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes(hexArray)), 2);
			}
			break;
		}
		case R.id.eject_printutc_eject: {
			if (cardSlot.equals("")) {
				showMessageDialog(getResources().getString(R.string.hmi_unmapped));
				return;
			}
			if (countryCode.equals("0F")) {
				regionCode = Preferences.getString2(EjectCard.this, MessagingConstants.HexCodes.regionHexKey);
			}
			// Same command with mode byte "01".
			String hexArray = "3101F001" + cardSlot + countryCode + regionCode + "01";
			if (smartLinkClient != null) {
				smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes(hexArray)), 2);
			}
			break;
		}
		case R.id.eject_printlocal_eject: {
			if (cardSlot.equals("")) {
				showMessageDialog(getResources().getString(R.string.hmi_unmapped));
				return;
			}
			if (countryCode.equals("0F")) {
				regionCode = Preferences.getString2(EjectCard.this, MessagingConstants.HexCodes.regionHexKey);
			}
			// Same command with mode byte "02".
			String hexArray = "3101F001" + cardSlot + countryCode + regionCode + "02";
			if (smartLinkClient != null) {
				smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes(hexArray)), 2);
			}

			break;
		}
		default:
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean custom_layout = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		DtcoUtils.applySystemLanguage(EjectCard.this);
		setContentView(R.layout.eject_card);
		final Button backButton = (Button) findViewById(R.id.back_Button_ejectcard);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();

			}
		});
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Maps the stored end-country value to its hex code. An empty result falls back to "0D"
		// below.
		countryCode = DtcoUtils.getCountryHex(Preferences.getString2(EjectCard.this, "end_country"),
				EjectCard.this);
		if (countryCode.equals(""))
			countryCode = "0D";
		countryNameView = (TextView) findViewById(R.id.country_name_eject);
		Button changeCountry = (Button) findViewById(R.id.change_button_eject);
		Button ejectonly = (Button) findViewById(R.id.ejectonly_eject);
		Button printlocal = (Button) findViewById(R.id.eject_printlocal_eject);
		Button printutc = (Button) findViewById(R.id.eject_printutc_eject);
		Button cancel = (Button) findViewById(R.id.cancel_eject);
		countryNameView.setText(DtcoUtils.getCountryName(countryCode, EjectCard.this));
		// Read on each onCreate. Changes to the stored slot take effect only when the activity is
		// recreated.
		cardSlot = Preferences.getString2(EjectCard.this, "card_slot");

		changeCountry.setOnClickListener(this);
		ejectonly.setOnClickListener(this);
		printlocal.setOnClickListener(this);
		printutc.setOnClickListener(this);
		cancel.setOnClickListener(this);

		if (custom_layout != false) {
			// Installs the custom title bar, which holds the edit, back, status and heading views
			// used below.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);

		}
		final Button btneditMenu = (Button) this.findViewById(R.id.edit_button_custom);
		btneditMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		final ImageView backButtonCustom = (ImageView) this.findViewById(R.id.back_button_custom);
		backButtonCustom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		smartLinkStatusView = (ImageView) this.findViewById(R.id.smartlinkstatus_new_custom);
		final TextView head = (TextView) this.findViewById(R.id.head_custom);
		head.setText(this.getResources().getString(R.string.eject_card));
		head.setSelected(true);

		smartLinkStatusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast(EjectCard.this.getResources().getString(R.string.lastupdatedon) + "  "
						+ preferences.getString("connectionestablished", ""));
			}
		});

		boolean dtcoConnected = Preferences.getBoolean2(EjectCard.this, "is dtco connected");
		setSmartLinkStatusIcon(dtcoConnected);

		// Hides lenierlayout once the layout is complete.
		setLenierLayoutVisibility(android.view.View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Written by onPacket. The UI Runnable reads a captured copy instead of this field.
	 */
	private String lastResponse = "";

	@Override
	protected void onStart() {

		super.onStart();
		try {
			// The device id is the decryption key. If decryption throws, the values read so far
			// are kept, and binding happens only if both are non-empty.
			deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(EjectCard.this),
					Preferences.getString2(EjectCard.this, "device address"));
			pin = AesCipher.decrypt(DtcoUtils.getDeviceId(EjectCard.this),
					Preferences.getString2(EjectCard.this, "pin"));

		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		// onStop applies the same check before unbinding, so bind and unbind stay paired.
		if (!deviceAddress.equals("") && !pin.equals("")) {
			Intent intent = new Intent(this, SmartLinkService.class);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		BtUtils.writeLog("UNBINDING SERVICE - EjectCard ", "binder.txt");
		// the service is only bound when an address and a pin are stored
		if (!deviceAddress.equals("") && !pin.equals("")) {
			unbindService(serviceConnection);
		}
		if (smartLinkClient != null) {
			// Closing alone detaches the session: removeListener would call onClosed, which marks the
			// link down for every screen.
			smartLinkClient.close();
			smartLinkClient = null;
			smartLinkService = null;
		}
	}

}
