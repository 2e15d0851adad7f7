/*
 * Shows a five-entry command menu with a SmartLink status icon and, when a stored device address
 * and PIN decrypt and Home.connectionState is 1, binds SmartLinkService, opens a DeviceSession and
 * registers itself as that session's SessionListener. onCreate sets the order: it reads the card
 * slot, resets HexCodes.regionStatus, decrypts the credentials, binds, and only then builds the
 * views. Session callbacks mostly append log lines. onConnectionLost also clears the shared
 * connection state in Home and the "is dtco connected" preference. onDestroy unbinds the service
 * and detaches and closes the session.
 */
package de.solraria.DTCO_3_DOT_0;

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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import de.solraria.DTCO_3_DOT_0.adapter.MainMenuAdapter;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.crypto.AesCipher;
import de.solraria.hmi.ChangeActivity;
import de.solraria.hmi.ChangeCountry;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants.HexCodes;
import de.solraria.model.NameValue;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class EntryDriverActivity3_Dot_0 extends FragmentActivity implements
		SessionListener, OnClickListener {
ImageView statusIcon;

	private boolean confirmed = false;
	/**
	 * Falls back to "00" in onCreate when the launching intent carries no "card_slot" extra, so it
	 * is never null when forwarded in onClick.
	 */
	private String cardSlot = "00";
	private String driverName = "";
	private boolean active = true;
	private SharedPreferences prefs;
	private long startTime;
	private long endTime;
	private ListView commandList = null;
	private MainMenuAdapter adapter = null;
	private ArrayList<NameValue> items = null;
	private boolean ready = true;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	private void showToast(final String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Copies the flag into a final local so the Runnable can capture it. The icon is swapped on
	 * the UI thread because callers may run elsewhere.
	 */
	private void updateStatusIcon(boolean smartLinkStatus) {
		final boolean statusOnline = smartLinkStatus;
		runOnUiThread(new Runnable() {
			public void run() {

				if (statusIcon != null) {
					
					if (statusOnline) {
						
						statusIcon.setImageResource(R.drawable.smartlink_online_small);
					
					} else {
						
						statusIcon.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}
	
	private void initViews() {
		ready = true;
		
		// The content view must be set before any findViewById below, or every lookup returns
		// null.
		this.setContentView(R.layout.remote_control_list);
		
		statusIcon = (ImageView) findViewById(R.id.sl_on_off);
		
		Button backbutton = (Button) findViewById(R.id.back_Button_remote);
		backbutton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				
				 finish();
				 
			}
		});

		Button editbutton = (Button) findViewById(R.id.edit_button_remote);
		editbutton.setVisibility(View.GONE);

		this.commandList = (ListView) this.findViewById(R.id.remote_command_list);
		this.items = new ArrayList<NameValue>();
		this.adapter = new MainMenuAdapter(this);

		this.bindAdapter();
		loadItems();
		
		statusIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				
				// Reads the "connectionestablished" preference with an empty default, so the toast
				// still shows the label when nothing was ever stored.
				showToast(getResources().getString(R.string.lastupdatedon)+"  "+ prefs.getString("connectionestablished", ""));
			}
		});
		// The initial icon comes from the persisted "is dtco connected" flag, not from the live
		// session, because the session may not be open yet.
		updateStatusIcon(Preferences.getBoolean2(this,
				"is dtco connected"));
	}
	
	//Method To Load values
	private void loadItems() {
		NameValue item = null;
		item = new NameValue();
		// Keys run "1" to "5" in insertion order and match the list order shown by the adapter.
		item.setKey(String.valueOf(1));
		item.setValue(getString(R.string.entry_driver));
		this.items.add(item);
		
		item = new NameValue();
		item.setKey(String.valueOf(2));
		item.setValue(getString(R.string.entry_vehicle));
		this.items.add(item);

		//Driver Card + Day
		item = new NameValue();
		item.setKey(String.valueOf(3));
		item.setValue(getString(R.string.printout_dlg_title_driver_day));
		this.items.add(item);
		
		//Vehicle
		item = new NameValue();
		item.setKey(String.valueOf(4));
		item.setValue(getString(R.string.printout_vehicle));
		this.items.add(item);
		
		//Eject
		item = new NameValue();
		item.setKey(String.valueOf(5));
		item.setValue(getString(R.string.eject_card));
		this.items.add(item);
	}
	

	private void bindAdapter() {
		this.adapter.setItems(this.items);
		this.commandList.setAdapter(this.adapter);
	}
	

	
	// Added for updating the smartlink status
	@Override
	public void onConnected(DeviceSession deviceSession) {		

		// Appends to printcommand.txt. Most session callbacks only log, so the session lifecycle
		// can be traced from that file.
		BtUtils.writeLog("EntryDriverActivity3_Dot_0 connectionEstablished   ---  "
				+ BtUtils.getTimestamp(), "printcommand.txt");
		
		runOnUiThread(new Runnable() {
			public void run() {
				if (statusIcon != null) {
					// This uses the full-size online drawable, while updateStatusIcon uses the
					// small variants.
					statusIcon.setImageResource(R.drawable.smartlinkonline);
				}
			}
		});
	}

	@Override
	public void onStatus(DeviceSession deviceSession, int status) {

		BtUtils.writeLog("EntryDriverActivity3_Dot_0 sessionOpened   ---  "
				+ BtUtils.getTimestamp(), "printcommand.txt");
	}

	@Override
	public void onError(DeviceSession deviceSession, SmartLinkError error) {

		BtUtils.writeLog("EntryDriver - Error Code -> " + error.getErrorCode() + " / "
				+ DtcoUtils.formatCurrentTimestamp(), "binder.txt");
	}

	@Override
	public void onPacket(DeviceSession deviceSession, Packet reply) {

		String hex = reply.toHexString();
		// payload between the first 10 and the last 2 characters
		String replyData = hex.substring(10, hex.length() - 2);
		// A bare "7E" payload is not logged, which keeps those replies out of the file.
		if (!replyData.equals("7E")) {
			BtUtils.writeLog("EntryDriverActivity3_Dot_0 replyData was:  " + replyData
					+ "  ---  " + BtUtils.getTimestamp(), "printcommand.txt");
		}
	}

	@Override
	public void onDisconnected(DeviceSession deviceSession) {

		BtUtils.writeLog("EntryDriverActivity3_Dot_0 connectionFailed   ---  "
				+ BtUtils.getTimestamp(), "printcommand.txt");
	}

	@Override
	public void onConnectionLost(DeviceSession deviceSession) {

		BtUtils.writeLog("EntryDriverActivity3_Dot_0 connectionLost   ---  "
				+ BtUtils.getTimestamp(), "printcommand.txt");
		// Resetting the static state to 0 means a later onCreate that checks Home.connectionState
		// == 1 will not bind the service again until something sets it back.
		Home.connectionState = 0;
		Preferences.putBoolean(this, "is dtco connected", false);
		runOnUiThread(new Runnable() {
			public void run() {
				if (statusIcon != null) {
					statusIcon.setImageResource(R.drawable.smartlinkoffline);
				}
			}
		});
	}

	@Override
	public void onClosed(DeviceSession deviceSession) {

		BtUtils.writeLog("EntryDriverActivity3_Dot_0 sessionClosed   ---  "
				+ BtUtils.getTimestamp(), "printcommand.txt");
		
	}


	public void dismissDialog() {

		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {

			// The cast relies on the "dialog" tag only ever holding a DtcoMessageDialog. Any other
			// fragment under that tag would throw ClassCastException.
			DtcoMessageDialog df = (DtcoMessageDialog) prev;
			df.dismiss();
		}

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {

		Intent intent = null;
		int id = v.getId();
		// Dispatches on the clicked view's id. ChangeActivity receives the slot, driver name and
		// time range as extras.
		if (id == R.id.changeactivities_button) {
			intent = new Intent(this, ChangeActivity.class);
			intent.putExtra("card_slot", cardSlot);
			intent.putExtra("driver_name", driverName);
			intent.putExtra("start_time", startTime);
			intent.putExtra("end_time", endTime);
			startActivity(intent);
		} else if (id == R.id.change_button) {
			intent = new Intent(this, ChangeCountry.class);
			startActivity(intent);
		}

		else if (id == R.id.confirm_button) {
			// Marks the screen as confirmed. A command is sent only while a session exists; it
			// goes through sendTagged with tag 2.
			active = false;
			confirmed = true;
			if (connection != null) {
				connection.sendTagged(connection.write(BtUtils.hexToBytes("")), 2);
			}

		}
	}

	private String deviceAddress = "";
	private String pin = "";
	private SmartLinkService service = null;
	private DeviceSession connection = null;


	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.dateFormat.setTimeZone(TimeZone.getDefault());
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		
		this.cardSlot = getIntent().getStringExtra("card_slot");
		if (this.cardSlot == null) {
			this.cardSlot = "00";
		}

		// Clears a static value shared through HexCodes, so every entry into this screen starts
		// from region status 0.
		HexCodes.regionStatus = 0;

		try {
			// The device id is the key for both values. If either decrypt throws, the fields keep
			// their "" defaults, so the bind below is skipped.
			this.deviceAddress = AesCipher.decrypt(
					DtcoUtils.getDeviceId(this),
					Preferences.getString2(this,
							"device address"));
			this.pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this),
					Preferences.getString2(this, "pin"));
		} catch (final Exception e) {
			Log.getStackTraceString(e);
		}

		// binding the service when the vehicle unit and smartlink device are
		// connected
		if (!this.deviceAddress.equals("") && !this.pin.equals("") && Home.connectionState == 1) {
			// Binding runs only with both credentials present and the shared connection state at
			// 1. Otherwise serviceConnection never fires and connection stays null.
			final Intent intentBind = new Intent(this,
					SmartLinkService.class);
			bindService(intentBind, this.serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		
		//Initialising views.
		initViews();
		
		
	}

	
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder binder) {

			BtUtils.writeLog("SERVICE BINDING - EntryDriverActivity3_Dot_0 " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			
			// The binder is cast to SmartLinkService.LocalBinder, which holds only when the
			// service runs in this process.
			EntryDriverActivity3_Dot_0.this.service =
			((SmartLinkService.LocalBinder)
			binder).getService();
			
			if ( EntryDriverActivity3_Dot_0.this.service != null) {				
					try {
						// openSession uses the credentials decrypted in onCreate. Notifications
						// are enabled and this activity is added as a listener, so the
						// SessionListener callbacks above start arriving. An IOException leaves
						// connection null.
						EntryDriverActivity3_Dot_0.this.connection =
						EntryDriverActivity3_Dot_0.this.service.openSession(deviceAddress, pin, true);
						EntryDriverActivity3_Dot_0.this.connection.setNotifying(true);
						EntryDriverActivity3_Dot_0.this.connection.addListener(EntryDriverActivity3_Dot_0.this);
					} catch (final IOException e) {
						BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." +
						DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
						Log.getStackTraceString(e);
					}
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(),"Datasend_To_TisWeb.txt");
			// Clearing both references makes onClick and onDestroy skip the session calls.
			connection = null;
			service = null;
		}

	};


	@Override
	protected void onDestroy() {
		
		this.active = false;
		try {
			// Any exception from unbinding or closing is caught and logged, so super.onDestroy
			// below still runs.
			unbindService(this.serviceConnection);

			if (this.connection != null) {
				// The listener is removed before close so no callbacks reach this finishing
				// activity.
				this.connection.removeListener(this);
				this.connection.close();
				this.connection = null;
				this.service = null;
				
			}

			BtUtils.writeLog("UNBINDING SERVICE -"
					+ " EntryDriverActivity3_Dot_0 ",
					"binder.txt");

		} catch (final Exception e) {
			Log.getStackTraceString(e);
		}
		super.onDestroy();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
