/*
 * Lists countries from three parallel string resources, lets the user pick an end country and
 * sends the matching command to the tachograph over a SmartLink device session. onCreate decrypts
 * the stored device address and PIN and binds SmartLinkService only when both are non-empty, and
 * the binding callback opens the session and registers this activity as its listener. A row tap
 * builds commandBuffer from the card slot, a prefix, the country hex code and a suffix. The buffer
 * is handed on from onPacket, which trims each reply and, on the UI thread, answers with further
 * writes, passes the buffer to HmiCommandSender or shows dialogs. onDestroy writes back the end
 * country read at start and tears down the binding and session.
 */
package de.solraria.DTCO_3_DOT_0;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DTCO_3_DOT_0.Notifier.MessageListener;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.crypto.AesCipher;
import de.solraria.hmi.Regions;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import de.solraria.util.codec.TachoParser;

import java.io.IOException;

public class EndCountry_3_Dot_0 extends android.support.v4.app.FragmentActivity implements SessionListener,
		MessageListener {

	/**
	 * Parallel arrays indexed by list position; getCount uses countryNames, so the hex and code
	 * arrays must be at least as long or getView and the click handler go out of bounds.
	 */
	private String[] countryNames, countryHexCodes, countryCodes;

	/**
	 * Address and PIN stay empty if decryption in onCreate throws, which keeps the service from
	 * being bound.
	 */
	private String deviceAddress = "";
	private String pin = "";

	// ///////Device session Variable Declarations///////
	private DeviceSession smartLinkClient;
	private SmartLinkService smartLinkService;

	// ///////Messageble Variable Declarations///////
	private SharedPreferences prefs;
	/**
	 * cardResponse holds the payload of the latest packet and is read later by the runnable that
	 * onPacket posts to the UI thread.
	 */
	private String cardId, cardResponse = "";
	/**
	 * Default slot, replaced in onCreate by the "card_slot" preference; an empty value makes row
	 * taps show the unmapped message instead of sending.
	 */
	private String cardSlot = "00";
	private SessionData pairingManager;
	private String selectedCountryHex = "";
	/**
	 * Command hex built on selection or region result, then passed to HmiCommandSender when
	 * replies arrive in onPacket.
	 */
	private String commandBuffer = "";
	/**
	 * Snapshot of the stored end country taken in onCreate; onDestroy stores it again, replacing
	 * whatever the adapter saved during this visit.
	 */
	private static String endCountry = "";
	/**
	 * Prefix and suffix surround the country hex code, e.g. slot "00", prefix "01", hex "1A",
	 * suffix "00" gives "00011A00".
	 */
	private String commandPrefix = "01";
	private String commandSuffix = "00";

	private ImageView statusIcon;

	public EndCountry_3_Dot_0() {
		smartLinkClient = null;
		smartLinkService = null;
	}

	// Update UI Method
	private void updateStatusIcon(final boolean bool) {
		// Posts to the UI thread so session callbacks such as onClosed and onDisconnected can call
		// it; the null check covers calls before onCreate has found the icon.
		this.runOnUiThread(new Runnable() {

			public void run() {
				if (statusIcon != null)
					statusIcon
							.setImageResource(bool ? R.drawable.smartlink_online_small
									: R.drawable.smartlink_offline_small);
			}
		});
	}

	// Update layout visibility
	private void setLayoutVisibility(int present) {
		// onCreate hides this container.
		findViewById(R.id.lenierlayout).setVisibility(present);
	}

	/**
	 * Row views cached on each recycled row through setTag, so getView skips findViewById for
	 * reused rows.
	 */
	private static class ViewHolder {
		public TextView name;
		public ImageView check, flag;
		public TextView code;
	}

	/**
	 * On connect, takes the service from its LocalBinder, opens a session with the decrypted
	 * address and PIN, enables notifications and registers this activity; if opening fails the
	 * session stays null and every send guarded by a null check is skipped.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName,
				IBinder binder) {

			BtUtils.writeLog("SERVICE BINDING - EndCountry "
					+ DtcoUtils.formatCurrentTimestamp(), "binder.txt");

			smartLinkService = ((SmartLinkService.LocalBinder) binder)
					.getService();

			if (smartLinkService != null) {
				try {

					smartLinkClient = smartLinkService.openSession(
							deviceAddress, pin, true);

					smartLinkClient.setNotifying(true);

					smartLinkClient.addListener(EndCountry_3_Dot_0.this);

				} catch (IOException io) {

					BtUtils.writeLog(
							"IO EXception whiel .. Trying to fetch a client .."
									+ DtcoUtils.formatCurrentTimestamp(),
							"Datasend_To_TisWeb.txt");
					Log.getStackTraceString(io);
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {

			BtUtils.writeLog("Service Disconnected .."
					+ DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
			// Clearing both references makes later guarded sends no-ops.
			smartLinkClient = null;
			smartLinkService = null;
		}
	};

	// function to show the Error Dialog
	public void showErrorDialog(Context context, String message) {
		// Cancelling this dialog also finishes the activity; exceptions from show are ignored.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm_hmi_dialog);

		final Button buton_cancel = (Button) dialog
				.findViewById(R.id.buton_cancel);
		final TextView message_label = (TextView) dialog
				.findViewById(R.id.message);
		message_label.setText(message);
		buton_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				dialog.dismiss();
				finish();
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {

		}

	}

	// Single Finish Method of the class
	public void closeDialogAndFinish() {
		// The fragment tagged "dialog" is cast to DtcoMessageDialog, the type showDialog creates
		// under that tag.
		android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			DtcoMessageDialog msgDialog = (DtcoMessageDialog) prev;
			msgDialog.dismiss();
		}
		finish();
	}

	// Single method to handle the Dialog for HMI data
	private void showDialog(String message) {
		android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		// Only one message dialog at a time: while one is shown, further messages are dropped
		// rather than stacked.
		if (prev == null) {
			DtcoMessageDialog.newInstance(message).show(getSupportFragmentManager(), "dialog");
		}
	}

	// Setting Country Adapter
	private class CountryAdapter extends BaseAdapter {

		// ///////Variable Declarations///////
		private LayoutInflater inflater = null;

		/**
		 * Position of the row tapped in this visit; -1 until a tap, so only the stored preference
		 * decides the check mark.
		 */
		private int selectedPosition = -1;// no selection in the begining
		private ViewHolder holder = null;

		public CountryAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return countryNames.length;
		}

		@Override
		public Object getItem(int position) {
			return countryNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view,
				ViewGroup viewGroup) {

			// A null view means no recycled row, so one is inflated and its holder attached;
			// otherwise the holder from setTag is reused.
			if (view == null) {
				holder = new ViewHolder();

				view = inflater.inflate(R.layout.countrydata_listrow, null);

				holder.code = (TextView) view.findViewById(R.id.country_code);
				holder.name = (TextView) view.findViewById(R.id.country_name);
				holder.check = (ImageView) view.findViewById(R.id.selectcheck);
				holder.flag = (ImageView) view.findViewById(R.id.countryflag);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.code.setText(countryCodes[position]);
			// The name also picks the flag: spaces become underscores and it is lowercased, so
			// "Czech Republic" looks up drawable "czech_republic"; getIdentifier returns 0 when no
			// such drawable exists.
			holder.name.setText(countryNames[position]);

			// Setting Country Flags
			String uri = ""
					+ (countryNames[position].replace(" ", "_")).toLowerCase();

			// Get the resource id
			int imageResource = getResources().getIdentifier(uri, "drawable",
					getPackageName());

			// Set the flag
			holder.flag.setImageResource(imageResource);

			// Taps are handled on the row view itself because isEnabled returns false for every
			// position.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// country click listener;

					selectedPosition = position;

					selectedCountryHex = countryHexCodes[position];

					// Appends to any earlier contents; the send branch below rebuilds the buffer
					// from scratch.
					commandBuffer = commandBuffer + cardSlot + commandPrefix
							+ selectedCountryHex + commandSuffix;

					// Without a card slot no command can be addressed, so only the unmapped
					// message is shown.
					if (cardSlot.equals("")) {
						showDialog(getResources().getString(
								R.string.hmi_unmapped));
					} else {

						// A country without a hex code needs a region first: Regions is started
						// with request code 101 and the buffer is completed in onActivityResult.
						if (selectedCountryHex.equals("")) {

							Intent region_screen=new Intent(EndCountry_3_Dot_0.this,Regions.class);
							startActivityForResult(region_screen,101);

						} else {

							commandBuffer = "";
							commandBuffer = commandBuffer + cardSlot
									+ commandPrefix + selectedCountryHex
									+ commandSuffix;
							// The session write carries an empty payload with tag 2; the buffered
							// command reaches HmiCommandSender only from onPacket.
							if (smartLinkClient != null)

								smartLinkClient.sendTagged(
										smartLinkClient.write(new byte[] {}),
										2);
						}
					}
					// Stored for every tap, including the unmapped and region cases where nothing
					// was sent; selectedPosition was set above, so the index is valid.
					Preferences.putString(EndCountry_3_Dot_0.this,
							"end_country",
							(countryCodes[selectedPosition]));
					// Redraw so the check mark moves to the tapped row.
					notifyDataSetChanged();

				}

			});

			// A row is checked if tapped or if its code matches the stored end country ignoring
			// case, and drawing a checked row stores its code again.
			if (selectedPosition == position
					|| Preferences.getString2(EndCountry_3_Dot_0.this,
							"end_country").equalsIgnoreCase(
							countryCodes[position])) {
				holder.check.setVisibility(View.VISIBLE);

				Preferences.putString(EndCountry_3_Dot_0.this, "end_country",
						(countryCodes[position]));

			} else {
				holder.check.setVisibility(View.GONE);
			}

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabling list items stops ListView selection handling; rows still react through
			// their own listener.
			return false;
		}

	}

	// Android OnActivity Result Method
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Branches on the result code; for 101 the region code from extra "reigon_code" takes the
		// suffix's place. selectedCountryHex is empty on this path, so slot "00", prefix "01" and
		// region "2B" give "00012B".
		switch (resultCode) {
		case 101: {
			String regionCode = data.getStringExtra("reigon_code");

			commandBuffer = "";
			commandBuffer = commandBuffer + cardSlot + commandPrefix
					+ selectedCountryHex +regionCode;

			if (smartLinkClient != null)
				smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),
						2);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		DtcoUtils.applySystemLanguage(this);
	}

	// On Create for this activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, which the Android window requires.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		DtcoUtils.applySystemLanguage(this);

		// Shared session data whose session key is compared with card and vehicle identifiers in
		// onPacket.
		pairingManager = SessionData.getInstance();

		setContentView(R.layout.begin_country_list);

		final Button back = (Button) findViewById(R.id.back_Button_begcountry);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setLayoutVisibility(View.GONE);
		// Arrays are loaded before the adapter is attached, since getCount reads them.
		countryNames = getResources().getStringArray(R.array.countries);
		countryHexCodes = getResources().getStringArray(R.array.countries_hex);
		countryCodes = getResources().getStringArray(R.array.country_code);

		CountryAdapter countryAdapter = new CountryAdapter(
				EndCountry_3_Dot_0.this);
		ListView commandList = (ListView) findViewById(R.id.begcountry_command_list);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		commandList.setAdapter(countryAdapter);
		// May be empty, which later blocks sending from row taps.
		cardSlot = Preferences.getString2(EndCountry_3_Dot_0.this, "card_slot");

		// Read before any tap, so it keeps the value from before this visit.
		endCountry = Preferences.getString2(this, "end_country");

		TextView heading = (TextView) findViewById(R.id.begcountry_head);
		heading.setText(getResources().getString(R.string.change_end_country));

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}

		Button editBtn = (Button) findViewById(R.id.edit_button_custom);
		editBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		final ImageView homeBtn = (ImageView) findViewById(R.id.back_button_custom);
		homeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		statusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);

		TextView headerTextCustom = (TextView) findViewById(R.id.head_custom);
		headerTextCustom.setText(getResources().getString(
				R.string.change_end_country));
		headerTextCustom.setSelected(true);

		statusIcon
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						Toast toast = Toast.makeText(
								EndCountry_3_Dot_0.this,
								getResources().getString(R.string.lastupdatedon)
										+ "  "
										+ prefs.getString("connectionestablished",
												""), 1);
						toast.show();
					}
				});

		// Initial status comes from the stored flag, which onDisconnected clears.
		updateStatusIcon(Preferences.getBoolean2(EndCountry_3_Dot_0.this,
				"is dtco connected"));

		try {
			// Both values are decrypted with the device id as key; if the PIN throws after the
			// address succeeds, the PIN stays empty and no binding happens.
			deviceAddress = AesCipher
					.decrypt(DtcoUtils.getDeviceId(this), Preferences
							.getString2(this, "device address"));

			pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this),
					Preferences.getString2(this, "pin"));

		} catch (Exception e) {
			Log.getStackTraceString(e);
		}

		// The service is bound only with both credentials, because onServiceConnected opens the
		// session with them.
		if (!deviceAddress.equals("") && !pin.equals("")) {
			bindService(new Intent(this, SmartLinkService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	protected void onDestroy() {
		// Restores the end country read in onCreate.
		Preferences.putString(this, "end_country", endCountry);

		BtUtils.writeLog("UNBINDING SERVICE - EndCountry ", "binder.txt");

		try {

			BtUtils.writeLog(
					"UNBINDING SERVICE - BeginCountry_3_dot_0 -> disconnectSL  -"
							+ BtUtils.getTimestamp(), "binder.txt");

			// Wrapped in try because unbindService throws when no binding exists, as happens when
			// credentials were missing.
			unbindService(serviceConnection);

		} catch (Exception e) {
		}

		// The listener is removed before closing so no callbacks reach a destroyed activity;
		// references are then cleared.
		if (smartLinkClient != null) {
			try {
				smartLinkClient.removeListener(this);
				smartLinkClient.close();
			} catch (Exception e) {
				Log.getStackTraceString(e);
			}

			smartLinkClient = null;

			smartLinkService = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {

		// Refreshes the icon in case another screen changed the stored connection flag.
		updateStatusIcon(Preferences.getBoolean2(EndCountry_3_Dot_0.this,
				"is dtco connected"));

		super.onResume();
	}

	@Override
	public void onConnectionLost(DeviceSession context) {
	}

	@Override
	public void onStatus(DeviceSession context, int event) {
	}

	/**
	 * Receive error events.
	 * 
	 * @param error
	 *            Error event.
	 */
	@Override
	public void onError(DeviceSession context, SmartLinkError error) {
	}

	/**
	 * Receive a packet.
	 * 
	 * @param context
	 *            SMARTLINK device or service receiving the packet.
	 * @param packet
	 *            A decoded packet.
	 */
	@Override
	public void onPacket(DeviceSession context, final Packet packet) {

		String packetHex = packet.toHexString();
		// Shorter strings cannot hold the 10-character header plus the 2-character trailer removed
		// below.
		if (packetHex == null || packetHex.length() < 12) {
			return;
		}

		// Strip the packet header and trailer
		cardResponse = packetHex.substring(10, (packetHex.length()) - 2);
		runOnUiThread(new Runnable() {

			public void run() {
				if (cardResponse.equalsIgnoreCase("")) {
					if ((smartLinkClient != null)
							) {
						smartLinkClient.sendTagged(
								smartLinkClient.write(SharedState.buffer),
								SharedState.writeCount);
					} else {
						if (cardResponse.equalsIgnoreCase("")) {
							runOnUiThread(new Runnable() {

								public void run() {

									showErrorDialog(
											EndCountry_3_Dot_0.this,
											getResources().getString(
													R.string.card_not_present));
								}
							});
						}

					}

				} else if (cardResponse.contains("")) {

					String serialNum = null;
					// The serial is hex characters 6 to 41, 36 characters; it is stored as the
					// vehicle serial and must equal the session key before the follow-up write is
					// sent, otherwise the not-paired error appears.
					if (cardResponse.length() >= 42) {
						serialNum = cardResponse.substring(6, 42);

						pairingManager.setVehicleSerial(serialNum);
					}

					if (serialNum != null
							&& serialNum.equalsIgnoreCase(pairingManager
									.getSessionKey()) && smartLinkClient != null) {

						smartLinkClient.sendTagged(
								smartLinkClient.write(BtUtils
										.hexToBytes("")),
								2);
					} else {
						showErrorDialog(
								EndCountry_3_Dot_0.this,
								getResources().getString(
										R.string.card_not_paired));
					}
				} else if (cardResponse.contains(MessagingConstants.DtcoIdentifiers.getIccid)
						&& smartLinkClient != null) {

					// The decoded card id must equal the session key before the follow-up write is
					// sent; otherwise the not-paired error appears.
					cardId = TachoParser.decodeHexString(cardResponse);

					if (cardId.equalsIgnoreCase(pairingManager
							.getSessionKey())) {
						smartLinkClient.sendTagged(
								smartLinkClient.write(BtUtils
										.hexToBytes("")),
								2);
					} else {
						showErrorDialog(
								EndCountry_3_Dot_0.this,
								getResources().getString(
										R.string.card_not_paired));
					}
				}

				else if (cardResponse.equals("")) {

					Toast toast = Toast.makeText(
							EndCountry_3_Dot_0.this,
							getString(R.string.hmi_end_country_3_0),
							Toast.LENGTH_LONG);
					toast.show();

					finish();

				} else if (cardResponse.contains("")) {

					HmiCommandSender.handleSessionStatusAndSend(
							smartLinkClient, cardResponse,
							EndCountry_3_Dot_0.this, commandBuffer,
							EndCountry_3_Dot_0.this);

				} else if (cardResponse.contains("")
						&& smartLinkClient != null) {

					// With a token still fresh at the current time, the command goes out with a
					// checksum built on that token; otherwise a tagged empty write with tag 2 is
					// sent.
					if (SessionTokenHolder.getInstance().isFresh(
							System.currentTimeMillis())) {
						HmiCommandSender.sendWithOptionalChecksum(
								EndCountry_3_Dot_0.this, commandBuffer,
								true, SessionTokenHolder.getInstance()
										.getToken());
					} else {
						smartLinkClient
								.sendTagged(
										smartLinkClient
												.write(new byte[] {}),
										2);
					}

				} else if (cardResponse.contains("")) {

					HmiCommandSender.sendWithOptionalChecksum(
							EndCountry_3_Dot_0.this, commandBuffer,
							false, cardResponse);

				} else if (!cardResponse.contains("")) {

					// The status code is hex characters 4 and 5; shorter responses yield "" and
					// hit the default case, as do codes outside the six listed.
					String stringvalue = cardResponse.length() >= 6 ? cardResponse
							.substring(4, 6) : "";

					switch (stringvalue) {
					case "22":

						String message2 = getResources().getString(
								R.string.hmi_entry_22);
						showDialog(message2);
						break;

					case "31":

						String message3 = getResources().getString(
								R.string.hmi_entry_31);
						showDialog(message3);
						break;
					case "78":

						String message4 = getResources().getString(
								R.string.hmi_entry_78);
						showDialog(message4);
						break;

					case "92":

						String message5 = getResources().getString(
								R.string.hmi_entry_92);
						showDialog(message5);
						break;
					case "93":

						String message6 = getResources().getString(
								R.string.hmi_entry_93);
						showDialog(message6);
						break;

					case "13":

						String message7 = getResources().getString(
								R.string.hmi_entry_13);
						showDialog(message7);
						break;

					default:
						break;
					}

				} else {
					showDialog(getResources().getString(
							R.string.hmi_entry_22));
				}

			}

		});
	}

	/**
	 * Receive a message.
	 * 
	 * @param message
	 *            A decoded message.
	 */
	@Override
	public void onMessage(String message) {
		int strLen = message.length();
		// Only 32-character messages, 16 bytes once hex-decoded, are forwarded to the session with
		// tag 2; other lengths are dropped.
		if (strLen == 32) {
			if (smartLinkClient != null) {

				smartLinkClient.sendTagged(
						smartLinkClient.write(BtUtils.hexToBytes(message)),
						2);
			}
		}

	}

	/**
	 * Session closed.
	 * 
	 * @param context
	 *            SMARTLINK device or service closing.
	 */
	@Override
	public void onClosed(DeviceSession context) {
		// A closed session only changes the icon; the stored connection flag is left as it is.
		updateStatusIcon(false);
	}

	@Override
	public void onConnected(DeviceSession context) {
	}

	/**
	 * Session disconnected.
	 * 
	 * @param context
	 *            SMARTLINK device or service that was disconnected.
	 */
	@Override
	public void onDisconnected(DeviceSession context) {

		// Resets the shared connection state in Home and the stored flag, so other screens and
		// onResume here show the device as offline.
		Home.connectionState = 0;

		Preferences.putBoolean(this, "is dtco connected", false);

		updateStatusIcon(false);

	}
}
