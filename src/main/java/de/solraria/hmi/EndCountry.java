/*
 * Lets the user pick an end country from a list built from three parallel string-array resources,
 * and sends a matching command over a SmartLink device session. onCreate fills the list, reads the
 * card slot and the current end country from preferences, and decrypts the stored device address
 * and PIN. It binds SmartLinkService only when both values are non-empty; the service connection
 * then opens a DeviceSession and registers this activity as its listener. A row click builds the
 * command hex and sends it, or for one hex code first asks the Regions screen for a region code.
 * Replies arrive in onPacket, which maps them to message dialogs.
 */
package de.solraria.hmi;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;

public class EndCountry extends FragmentActivity implements
		SessionListener {
	/**
	 * Command hex built on each click; the non-region path and onActivityResult reset it to this
	 * fixed prefix before appending the parts.
	 */
	private String command = "3101F003";
	/**
	 * Static; holds the end country read from preferences in onCreate, which onDestroy writes back
	 * to "end_country", so the stored value after leaving equals the one present on entry.
	 */
	private static String lastCountry = "";
	/**
	 * Card slot hex loaded from preferences in onCreate; an empty string makes a click show the
	 * unmapped dialog instead of sending.
	 */
	private String cardSlot ="00";
	private final String commandPrefix ="01";
	private String selectedHex="0D";
	private final String commandSuffix ="00";
	/**
	 * These three arrays are indexed by list position; countryNames sets the row count, so the
	 * other two need at least as many entries.
	 */
	private String[] countryNames;
	private String[] countryHexCodes;
	private String[] countryCodes;
	/**
	 * Set by the service connection; the click and region-result sends are skipped while it is
	 * null.
	 */
	private DeviceSession smartLinkClient = null;
	private SmartLinkService smartLinkService = null;
	private ImageView statusIcon;
	private String deviceAddress = "";
	private String pin = "";
	private SharedPreferences prefs;
	/**
	 * Records that bindService was called, so onDestroy unbinds only in that case.
	 */
	private boolean serviceBound = false;
	
	
	/**
	 * Row view cache stored in the view tag, so recycled rows skip the findViewById lookups.
	 */
	private static class CountryViewHolder {
		public TextView countryName, countryCodeView;
		public ImageView checkImage, flagImage;
	}

	private class CountryAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		/**
		 * Row clicked in this adapter, -1 until the first click; together with the stored end
		 * country it decides which rows show the check mark.
		 */
		private int selectedPosition = -1;

		public CountryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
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

		/**
		 * Returns false for every row, so the ListView treats no row as selectable; clicks go to
		 * the listener that getView sets on each row view.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			CountryViewHolder holder = null;
			if (view == null) {
				holder = new CountryViewHolder();
				view = inflater.inflate(R.layout.countrydata_listrow, null);
				holder.countryCodeView = (TextView) view
						.findViewById(R.id.country_code);
				holder.countryName = (TextView) view
						.findViewById(R.id.country_name);
				holder.checkImage = (ImageView) view
						.findViewById(R.id.selectcheck);
				holder.flagImage = (ImageView) view
						.findViewById(R.id.countryflag);

				view.setTag(holder);
			} else {
				holder = (CountryViewHolder) view.getTag();
			}
			holder.countryCodeView.setText(countryCodes[position]);
			holder.countryName.setText(countryNames[position]);
			// Flag drawable name comes from the display name, e.g. "Czech Republic" becomes
			// "fl_czech_republic"; getIdentifier returns 0 when no drawable has that name.
			String imageName = "fl_" + countryNames[position].replace(" ", "_");
			imageName = imageName.toLowerCase();
			holder.flagImage.setImageResource(getResources()
					.getIdentifier(imageName, "drawable", getPackageName()));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					selectedPosition = position;
					selectedHex = countryHexCodes[position];

					command = command+ cardSlot + commandPrefix + selectedHex + commandSuffix;

					// An empty card slot shows the unmapped dialog and sends nothing.
					if(cardSlot.equals("")){
						showDialog(getResources().getString(R.string.hmi_unmapped));
					}else{
						// This code opens Regions with request 101 instead of sending;
						// onActivityResult completes and sends the command, with the returned
						// region in place of the suffix.
						if (selectedHex.equals("0F")) {
							Intent intent = new Intent(EndCountry.this, Regions.class);
							startActivityForResult(intent,101);
						} else {
							command = "3101F003";
							// Example: card slot "01" and hex "0D" give "3101F003" + "01" + "01" +
							// "0D" + "00" = "3101F00301010D00", which is converted to bytes and
							// sent with tag 2.
							command = command+ cardSlot + commandPrefix + selectedHex + commandSuffix;
							
							if (smartLinkClient != null) {
								Packet tx = smartLinkClient.write(BtUtils
										.hexToBytes(command));
								smartLinkClient.sendTagged(tx, 2);
							}
						}
					}
					// Stored on every click, including the unmapped and region paths;
					// notifyDataSetChanged then redraws the rows so the check mark moves.
					de.solraria.util.Preferences.putString(EndCountry.this, "end_country", countryCodes[selectedPosition]);
					notifyDataSetChanged();
				}
			});

			// A row is checked if it was clicked here or if its code matches the stored end
			// country, ignoring case; a matching row also writes its own code back to
			// "end_country".
			if ((selectedPosition == position || Preferences
					.getString2(EndCountry.this, "end_country")
					.equalsIgnoreCase(countryCodes[position]))) {
				holder.checkImage.setVisibility(View.VISIBLE);
				de.solraria.util.Preferences.putString(EndCountry.this, "end_country", countryCodes[position]);
			} else {
				holder.checkImage.setVisibility(View.GONE);
			}
			return view;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView; the custom title layout is
		// applied further down with setFeatureInt, and only if the feature was granted.
		boolean customTitleWindow = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		DtcoUtils.applySystemLanguage(this);
		setContentView(R.layout.begin_country_list);
		
		Button backButtonBeg = (Button) findViewById(R.id.back_Button_begcountry);
		backButtonBeg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		setLayoutVisibility(View.GONE);
		
		countryNames = this.getResources().getStringArray(R.array.countries);
		countryHexCodes = this.getResources().getStringArray(
				R.array.countries_hex);
		countryCodes = this.getResources().getStringArray(R.array.country_code);
		CountryAdapter adapter = new CountryAdapter(this);
		ListView beginCountryList = (ListView) findViewById(R.id.begcountry_command_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		beginCountryList.setAdapter(adapter);
		cardSlot = Preferences.getString2(this,"card_slot");
		lastCountry = de.solraria.util.Preferences.getString2(this,
				"end_country");
		TextView beginCountry = (TextView) findViewById(R.id.begcountry_head);
		beginCountry.setText(getResources().getString(R.string.change_end_country));

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (customTitleWindow) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}
		Button editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();

			}
		});
		ImageView backButton = (ImageView) findViewById(R.id.back_button_custom);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		statusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		TextView headTitle = (TextView) findViewById(R.id.head_custom);
		headTitle.setText(getResources().getString(R.string.change_end_country));
		headTitle.setSelected(true);
		statusIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(
						EndCountry.this,
						getResources().getString(R.string.lastupdatedon)
						+ "  "
						+ prefs.getString(
								"connectionestablished",
								""), Toast.LENGTH_LONG)
								.show();

			}
		});
		boolean isConnected =  Preferences.getBoolean2(this,
				"is dtco connected");
		updateStatusIcon(isConnected);
		// The address and PIN are stored encrypted, keyed by the device ID. If decryption throws,
		// the exception is caught and any field not yet set stays empty, which prevents the bind
		// below.
		try {
			deviceAddress = AesCipher.decrypt(
					DtcoUtils.getDeviceId(EndCountry.this), Preferences
					.getString2(EndCountry.this, "device address"));
			pin = AesCipher.decrypt(
					DtcoUtils.getDeviceId(EndCountry.this), Preferences
					.getString2(EndCountry.this, "pin"));
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		// Binding happens only when both values are present; the session itself is opened later,
		// in onServiceConnected.
		if(!deviceAddress.equals("") && !pin.equals("")){
			Intent serviceIntent = new Intent(this, SmartLinkService.class);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);	
			serviceBound = true;
		}
	}

	@Override
	protected void onResume() {
		// Re-reads the stored connection flag, so a change made on another screen shows on return.
		boolean isConnected = Preferences.getBoolean2(this,
				"is dtco connected");
		updateStatusIcon(isConnected);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Restores the end country read at creation, overwriting whatever clicks or getView stored
		// during this visit.
		Preferences.putString(EndCountry.this, "end_country",
				lastCountry);
		BtUtils.writeLog("UNBINDING SERVICE - EndCountry ", "binder.txt");
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		
		// The listener is removed before the session is closed, so no callbacks reach the
		// destroyed activity; close errors are caught so teardown still finishes.
		if(smartLinkClient != null){
			try {
				smartLinkClient.removeListener(EndCountry.this);
				smartLinkClient.close();
			} catch (Exception e) {
				Log.getStackTraceString(e);
			}
			smartLinkClient = null;
			smartLinkService = null;
		}
		super.onDestroy();
	}


	/**
	 * The session can be opened only once the binder arrives, so this callback uses the
	 * deviceAddress and pin that onCreate set.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			BtUtils.writeLog("SERVICE BINDING - EndCountry "
					+ DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			smartLinkService = ((SmartLinkService.LocalBinder) binder)
					.getService();
			try {
				if (smartLinkService != null) {
					smartLinkClient = smartLinkService.openSession(
							deviceAddress, pin, true);
					// Turns on notifications and registers this activity, so device replies reach
					// onPacket.
					smartLinkClient.setNotifying(true);
					smartLinkClient.addListener(EndCountry.this);
				}
			} catch (IOException e) {
				BtUtils.writeLog("IO Exception while .. Trying to fetch a client  - EndCountry "
						+ DtcoUtils.formatCurrentTimestamp(),
						"Datasend_To_TisWeb.txt");
				Log.getStackTraceString(e);
			}
		}

		// Clearing both references makes later clicks skip sending.
		public void onServiceDisconnected(ComponentName name) {
			BtUtils.writeLog("Service Disconnected - EndCountry "
					+ DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
			smartLinkClient = null;
			smartLinkService = null;
		}
	};

	/**
	 * Show dialog fragment with given message
	 */
	private void showDialog(String message) {
		// Only one dialog tagged "dialog" shows at a time; a message that arrives while one is
		// open is dropped.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev == null) {
			DtcoMessageDialog.newInstance(message).show(getSupportFragmentManager(),
					"dialog");
		}
	}
	private void updateStatusIcon(final boolean flag) {
		// Posts the update to the UI thread, so session callbacks can call this method as well as
		// lifecycle methods.
		runOnUiThread(new Runnable() {
			public void run() {
				if (statusIcon != null) {
					statusIcon
					.setImageResource(flag == true ? R.drawable.smartlink_online_small
							: R.drawable.smartlink_offline_small);
				}
			}
		});
	}

	private void setLayoutVisibility(int ui) {
		View layout = findViewById(R.id.lenierlayout);
		layout.setVisibility(ui);
	}

	
	// Device listener, data starts here.
	@Override
	public void onConnected(DeviceSession session) {
	}

	@Override
	public void onStatus(DeviceSession session, int status) {
	}

	@Override
	public void onError(DeviceSession session, SmartLinkError error) {
	}

	@Override
	public void onPacket(DeviceSession session, Packet packet) {
		String packetHex = packet.toHexString();
		// Cuts the first 10 and the last 2 hex characters, e.g. a 20-character packet yields
		// characters 10 to 17 as an 8-character response; a packet shorter than 12 characters
		// makes substring throw.
		final String response = packetHex.substring(10, packetHex.length() - 2);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String resType = "";
				// 7E: send the stored buffer again
				if (response.equalsIgnoreCase("7E")) {
					// The buffer and the tag come from SharedState, not from the command built in
					// this activity.
					Packet tx = smartLinkClient.write(SharedState.buffer);
					smartLinkClient.sendTagged(tx, SharedState.writeCount);
				} else if (response .equals("7101F003")) {

					String message = getResources().getString(
							R.string.hmi_entry_store_to_dtco);		
					showDialog(message);
				} else {						
					// Characters 4 and 5 of the response select the dialog; a response shorter
					// than 6 characters throws here, and codes not listed show nothing.
					resType = response.substring(4, 6);

					if (resType.equals("93")) {
						showDialog(getResources().getString(
								R.string.hmi_entry_93));
					} else if (resType.equals("78")) {
						showDialog(getResources().getString(
								R.string.hmi_entry_78));
					} else if (resType.equals("92")) {
						showDialog(getResources().getString(
								R.string.hmi_entry_92));
					} else if (resType.equals("31")) {
						showDialog(getResources().getString(
								R.string.hmi_entry_31));
					}
					else if (resType.equals("13")) { 
						showDialog(getResources().getString(
								R.string.hmi_entry_13));
					}
					else if (resType.equals("22")) { 
						showDialog(getResources().getString(
								R.string.hmi_entry_22));
					}
				}
			}
		});
	}
	

	@Override
	public void onDisconnected(DeviceSession session) {
		updateStatusIcon(false);
	}

	@Override
	public void onConnectionLost(DeviceSession session) {
		// Updates the shared Home state and the stored flag, so other screens and onResume also
		// show the connection as offline.
		Home.connectionState = BluetoothProfile.STATE_DISCONNECTED;
		Preferences.putBoolean(EndCountry.this,
				"is dtco connected",  false);
		updateStatusIcon(false);
	}

	@Override
	public void onClosed(DeviceSession session) {
		DeviceSession device = smartLinkClient;
	}

	public void closeDialog() {
		// Dismisses the tagged dialog if one exists, then finishes the activity either way.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			((DtcoMessageDialog) prev).dismiss();
		}
		finish();
	}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	// Tests the result code, not the request code, against 101. The region from the "reigon_code"
	// extra replaces the usual suffix, e.g. slot "01", hex "0F", region "02" give
	// "3101F00301010F02".
	if (resultCode == 101) {
		String region = data.getStringExtra("reigon_code");
		
		command = "3101F003";
		command = command + cardSlot + commandPrefix + selectedHex+region;
		if (null != smartLinkClient) {		
		
			Packet tx = smartLinkClient.write(BtUtils
					.hexToBytes(command));
			smartLinkClient.sendTagged(tx, 2);
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {

		DtcoUtils.applySystemLanguage(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
