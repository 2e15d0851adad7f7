/*
 * Shows a list of countries built from three parallel string-array resources. When a row is
 * tapped, it sends a hex command over a device session; the command is assembled from the card
 * slot stored in preferences and the row's hex code. onCreate decrypts the stored device address
 * and pin and binds SmartLinkService only when both are non-empty; the ServiceConnection then
 * opens the session and registers this activity as listener, so nothing can be sent before that
 * callback sets smartLinkClient. Rows with hex code "0F" first launch Regions and complete the
 * command in onActivityResult. Replies reach onPacket and become dialogs on the UI thread.
 */
package de.solraria.hmi;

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
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;

public class BeginCountry extends FragmentActivity implements SessionListener {

	private ListView commandListView;
	private String[] countryNames;
	/**
	 * Parallel to countryNames and countryCodes: the same row position indexes all three, so each
	 * must be at least as long as countryNames, which sets the row count.
	 */
	private String[] countryHexCodes;
	private String[] countryCodes;

	/**
	 * Reset to this prefix before every send, so one command never carries over into the next.
	 */
	private String commandHex = "3101F003";
	/**
	 * Replaced in onCreate by the card_slot preference; an empty value makes a tap show the
	 * unmapped dialog instead of sending.
	 */
	private String cardSlot = "00";

	private String commandSubHex = "00";
	/**
	 * Set by each tap; onActivityResult reuses the value left by the last tapped row.
	 */
	private String countryHex = "0D";
	private String commandTail = "00";
	private CountryListAdapter countryAdapter = null;

	/**
	 * Null until onServiceConnected opens a session, and again after disconnect or destroy; row
	 * taps and region results check it before sending.
	 */
	private DeviceSession smartLinkClient = null;
	private SmartLinkService smartLinkService = null;
	private String deviceAddress = "";
	private String pinCode = "";
	/**
	 * True only once bindService has been issued, so onDestroy unbinds exactly when a binding was
	 * requested.
	 */
	private boolean serviceBound = false;

	private Button backButton;
	private TextView headerView;
	/**
	 * Written on the session's callback thread in onPacket and read later inside the Runnable
	 * posted to the UI thread.
	 */
	private String responseCode="";

	// Custom action bar
	private TextView customHeadView;
	private Button editButton;
	SharedPreferences prefs;
	private ImageView backImageButton;
	private ImageView smartLinkIcon;
	/**
	 * Start country captured in onCreate; onDestroy writes it back over whatever getView and row
	 * taps stored meanwhile.
	 */
	private static String lastStartCountry = "";

	/**
	 * Shows a dialog under the tag "dialog" only if none is attached yet, so a message arriving
	 * while one is visible is not shown.
	 */
	private void showDialog(String header) {
		de.solraria.DialogFragments.DtcoMessageDialog dialogmessage = (de.solraria.DialogFragments.DtcoMessageDialog) getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (dialogmessage == null) {
			dialogmessage = de.solraria.DialogFragments.DtcoMessageDialog.newInstance(header);
			dialogmessage.show(getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Posts to the UI thread because session callbacks call it as well as onCreate; a null icon is
	 * skipped.
	 */
	private void updateSmartLinkIcon(final boolean status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (smartLinkIcon != null) {
					if (true == status) {
						smartLinkIcon
								.setImageResource(R.drawable.smartlink_online_small);
					} else {
						smartLinkIcon
								.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	private void setLayoutVisibility(int visibility) {
		View layout = (View) findViewById(R.id.lenierlayout);
		layout.setVisibility(visibility);
	}

	/**
	 * Renders one row per country and handles taps through per-row listeners; isEnabled returns
	 * false for every position, so the ListView's own item selection is not used.
	 */
	private class CountryListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		/**
		 * -1 means no row was tapped yet; the check mark then depends only on the stored
		 * start_country.
		 */
		private int selectedPosition = -1;

		public CountryListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return countryNames.length;
		}

		@Override
		public Object getItem(int index) {
			return countryNames[index];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final CountryRowHolder holder;
			View rowView = convertView;

			// Inflates and caches child views only for a new row; a recycled row brings its holder
			// in the tag.
			if (rowView == null) {
				holder = new CountryRowHolder();
				rowView = inflater.inflate(R.layout.countrydata_listrow,
						parent, false);
				holder.codeView = (TextView) rowView
						.findViewById(R.id.country_code);
				holder.nameView = (TextView) rowView
						.findViewById(R.id.country_name);
				holder.checkView = (ImageView) rowView
						.findViewById(R.id.selectcheck);
				holder.flagView = (ImageView) rowView
						.findViewById(R.id.countryflag);
				rowView.setTag(holder);
			} else {
				holder = (CountryRowHolder) convertView.getTag();
			}

			holder.codeView.setText(countryCodes[position]);
			holder.nameView.setText(countryNames[position]);
			// Flag drawable name comes from the display name, e.g. "United Kingdom" becomes
			// "fl_united_kingdom"; getIdentifier returns 0 when no such drawable exists.
			String instrname = countryNames[position];
			instrname = instrname.replace(" ", "_");
			String flagName = "fl_" + instrname;
			flagName = flagName.toLowerCase();
			holder.flagView.setImageResource(getResources().getIdentifier(
					flagName, "drawable", getPackageName()));
			// A new listener is set on every bind so it captures this position, not the one a
			// recycled view showed before.
			rowView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedPosition = position;
					countryHex = countryHexCodes[position];
					if (!cardSlot.equals("")) {
						// Hex code 0F first opens a page to pick a region
						if (countryHex.equals("0F")) {
							Intent intent = new Intent(BeginCountry.this,
									Regions.class);
							startActivityForResult(intent, 101);
						} else {
							// Example: cardSlot "01" and countryHex "0D" give
							// "3101F003"+"01"+"00"+"0D"+"00" = "3101F00301000D00", turned into
							// bytes and sent tagged with 2.
							commandHex = "3101F003";
							commandHex += cardSlot + commandSubHex + countryHex
									+ commandTail;
							if (smartLinkClient != null) {
								smartLinkClient.sendTagged(
										smartLinkClient.write(BtUtils
												.hexToBytes(commandHex)), 2);
							}
						}
					} else {
						showDialog(getResources().getString(
								R.string.hmi_unmapped));
					}
					// Stored even when nothing was sent (empty slot or pending region choice);
					// notifyDataSetChanged then redraws the rows so the check mark moves.
					Preferences.putString(BeginCountry.this,
							"start_country", countryCodes[selectedPosition]);
					notifyDataSetChanged();
				}
			});

			// A row is checked if it was tapped or matches the stored start_country
			// case-insensitively; a match rewrites the preference with the row's own spelling of
			// the code.
			if (selectedPosition != position
					&& !Preferences.getString2(BeginCountry.this,
							"start_country").equalsIgnoreCase(
							countryCodes[position])) {
				holder.checkView.setVisibility(View.GONE);
			} else {
				holder.checkView.setVisibility(View.VISIBLE);

				Preferences.putString(BeginCountry.this, "start_country",
						countryCodes[position]);
			}
			return rowView;
		}
	}

	/**
	 * On connect, opens the session with the decrypted address and pin, enables notifications,
	 * then adds this activity as listener so onPacket can fire. If openSession throws,
	 * smartLinkClient stays null and taps send nothing.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {

			BtUtils.writeLog("SERVICE BINDING - BeginCountry "
					+ DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			smartLinkService = ((SmartLinkService.LocalBinder) iBinder)
					.getService();
			if (smartLinkService != null) {
				try {
					smartLinkClient = smartLinkService.openSession(
							deviceAddress, pinCode, true);
					smartLinkClient.setNotifying(true);
					smartLinkClient.addListener(BeginCountry.this);
				} catch (IOException e) {
					BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .."
							+ DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
					Log.getStackTraceString(e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(),
					"Datasend_To_TisWeb.txt");

			// Clearing both references makes later taps skip sending until a new connection is
			// made.
			smartLinkClient = null;
			smartLinkService = null;
		}
	};

	/**
	 * Holds the four child views of one inflated row and is kept in that row's tag.
	 */
	private static class CountryRowHolder {
		public TextView codeView;
		public TextView nameView;
		public ImageView checkView;
		public ImageView flagView;
	}

	/**
	 * Reapplies the system language to this activity when a view is clicked.
	 */
	public void onClick(View view) {
		DtcoUtils.applySystemLanguage(this);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView; its result decides below whether the custom title layout is
		// installed.
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		DtcoUtils.applySystemLanguage(this);
		setContentView(R.layout.begin_country_list);

		backButton = (Button) findViewById(R.id.back_Button_begcountry);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		countryNames = this.getResources().getStringArray(R.array.countries);

		countryHexCodes = this.getResources().getStringArray(
				R.array.countries_hex);

		countryCodes = this.getResources().getStringArray(R.array.country_code);

		countryAdapter = new CountryListAdapter(this);
		commandListView = (ListView) findViewById(R.id.begcountry_command_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		commandListView.setAdapter(countryAdapter);
		// Read once here, so a card_slot changed elsewhere takes effect only when this activity is
		// created again.
		cardSlot = Preferences.getString2(this, "card_slot");
		lastStartCountry = Preferences.getString2(this, "start_country");
		headerView = (TextView) findViewById(R.id.begcountry_head);
		headerView.setText(getResources().getString(R.string.change_begin_country));

		// Custom action bar
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}

		editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();

			}
		});

		backImageButton = (ImageView) findViewById(R.id.back_button_custom);
		backImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		smartLinkIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		customHeadView = (TextView) findViewById(R.id.head_custom);
		customHeadView.setSelected(true);
		customHeadView
				.setText(getResources().getString(R.string.change_begin_country));

		smartLinkIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(
						BeginCountry.this,
						getResources().getString(R.string.lastupdatedon)
								+ "  "
								+ prefs.getString("connectionestablished", ""),
						Toast.LENGTH_LONG).show();

			}
		});
		// The icon starts from the stored flag; afterwards only session callbacks change it, and
		// only to offline.
		boolean connected = Preferences.getBoolean2(this, "is dtco connected");
		updateSmartLinkIcon(connected);
		setLayoutVisibility(View.GONE);

		// bind this activity to SmartLinkService
		try {

			// Both values are stored encrypted and decrypted with the device id as key. If a
			// decrypt throws, the affected value stays empty and the binding below is skipped.
			deviceAddress = AesCipher.decrypt(
					DtcoUtils.getDeviceId(this),
					Preferences.getString2(this,
							"device address"));

			pinCode = AesCipher.decrypt(
					DtcoUtils.getDeviceId(this),
					Preferences.getString2(this, "pin"));
		} catch (Exception e) {
			Log.getStackTraceString(e);

		}
		if (!deviceAddress.equals("") && !pinCode.equals("")) {
			bindService(new Intent(this, SmartLinkService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// Restores the start_country captured in onCreate.
		Preferences.putString(this, "start_country", lastStartCountry);
		BtUtils.writeLog("UNBINDING SERVICE - BeginCountry "
				, "binder.txt");
		// only unbind when bindService was called in onCreate
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		// Removes the listener before closing so no callbacks reach the finished activity;
		// exceptions are caught so super.onDestroy still runs.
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
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Dismisses the message dialog if one is attached, then finishes the activity.
	 */
	public void dismissDialogAndFinish() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("dialog");
		if (f != null) {
			((de.solraria.DialogFragments.DtcoMessageDialog) f).dismiss();
		}

		this.finish();

	}



	@Override
	public void onConnected(DeviceSession session) {
		
	}

	@Override
	public void onPacket(DeviceSession session, final Packet packet) {
	
		// Keeps the hex string without its first 10 and last 2 characters, e.g.
		// "AABBCCDDEE7101F003FF" becomes "7101F003"; input shorter than 12 characters makes
		// substring throw.
		responseCode=packet.toHexString();
		responseCode=responseCode.substring(10, responseCode.length()-2);
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// Reply "7E" resends the buffer and write count held in SharedState, not the last
				// command built here.
				if(responseCode.equalsIgnoreCase("7E")){
			   		smartLinkClient.sendTagged(smartLinkClient.write(SharedState.buffer), SharedState.writeCount);
			   	}
			   	else if(responseCode.equals("7101F003")){
			   		showDialog(getResources().getString(R.string.hmi_entry_store_to_dtco));
			   	}
			   	else
			   	{
			   		// Other replies are classified by characters 4–5, e.g. "7F312200" gives "22";
			   		// codes not listed show no dialog, and replies under 6 characters make
			   		// substring throw.
			   		String res=responseCode.substring(4, 6);
			   		if(res.equals("22"))
			   			showDialog(getResources().getString(R.string.hmi_entry_22));
			   		else if(res.equals("31"))
			   			showDialog(getResources().getString(R.string.hmi_entry_31));
			   		else if(res.equals("78"))
			   			showDialog(getResources().getString(R.string.hmi_entry_78));
			   		else if(res.equals("92"))
			   			showDialog(getResources().getString(R.string.hmi_entry_92));
			   		else if(res.equals("93"))
			   			showDialog(getResources().getString(R.string.hmi_entry_93));
			   		else if(res.equals("13"))
			   			showDialog(getResources().getString(R.string.hmi_entry_13));
			   	}
			}
		});
	}

	@Override
	public void onStatus(DeviceSession session, int status) {
		
	}

	@Override
	public void onError(DeviceSession session, SmartLinkError error) {
		
	}

	@Override
	public void onConnectionLost(DeviceSession session) {
		// Only the icon changes here; onDisconnected also clears the shared state and the stored
		// flag.
		updateSmartLinkIcon(false);
		
	}

	@Override
	public void onDisconnected(DeviceSession session) {
		// Resets the shared connection state and the stored flag so the next screen starts
		// offline.
		Home.connectionState = 0;
		Preferences.putBoolean(this, "is dtco connected", false);
		updateSmartLinkIcon(false);
	
	}

	@Override
	public void onClosed(DeviceSession session) {
		DeviceSession smartLinkClient=this.smartLinkClient;
		
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Regions answers with resultCode 101; its region code takes the place of commandTail,
		// e.g. slot "01", hex "0F", region "05" give "3101F00301000F05", sent only if a session
		// exists.
		if(resultCode==101){
		String reigonid=data.getStringExtra("reigon_code");
		commandHex="3101F003";
		commandHex += cardSlot + commandSubHex + countryHex
				+reigonid;
		if (smartLinkClient != null) {
			smartLinkClient.sendTagged(
					smartLinkClient.write(BtUtils
							.hexToBytes(commandHex)), 2);
		}		
	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		finish();
	}



}
