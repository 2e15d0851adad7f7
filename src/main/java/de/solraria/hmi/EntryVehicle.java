/*
 * Android activity that shows a four-item vehicle entry menu and talks to a device through a
 * SmartLink session. onStart decrypts the stored device address and pin and binds SmartLinkService
 * only when both are non-empty. onServiceConnected opens a session, registers this activity as its
 * listener and sends a first "22f903" read. onPacket strips framing from each reply and, on the UI
 * thread, matches its hex text to update the first menu row, show dialogs or send follow-up reads.
 * onStop unbinds and closes the session, while public static flags keep the last status beyond the
 * instance.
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
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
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

import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.DialogFragments.TimeCorrectDialog;
import de.solraria.adapter.EntryMenuAdapter;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * @category Entry of Vehicle Menu
 *
 */
public class EntryVehicle extends FragmentActivity implements SessionListener
{
	private ListView commandList;				// List View
	private Button backButton;					// Button to navigate back
	private Button editButton;					// Button to open the options menu
	private ImageView backImageButton;			// Button to navigate back
	private TextView headerText;				// Top title 
	private ImageView statusIcon;				// SmartLink Status Icon
	private EntryMenuAdapter listAdapter = null;	// List Adapter Handler
	private ArrayList<String> entries = new ArrayList<String>();	// List of menu items
	
	/**
	 * Public static, so it outlives the instance; this class only clears it, in onDestroy and
	 * onBackPressed.
	 */
	public static boolean isActive = false;
	
	public static String subFunctionOn = "02";
	
	public static String subFunctionOff = "03";
	
	/**
	 * Set true when a 62F936 reply carries status byte "00", false when it carries "01".
	 */
	public static boolean isOnline = true;
	
	public static boolean awaitingStatus = false;
	
	/**
	 * Set by a "01" status reply, by a "00" reply while awaitingStatus is set, or by an F903 reply
	 * with sub-function "03"; this class never resets it.
	 */
	public static boolean statusChanged = false;
	
	/**
	 * RoutineCode used for Entry_Vehicle
	 */
	public static String routineCode = "3101F004";
	
	public static boolean isSyncing = false;
	
	SharedPreferences preferences;
	
	public static boolean isPendingAck = false;
	
	/**
	 * Set to 0 when the 7101F004 reply arrives and to 1 after the stored confirmation;
	 * onStoreRequested sends its status read only while it is not 1.
	 */
	private int pendingState;							// Dialog display state for 'press ok' message
	public int retryCount  = 0;
	private String cardSlot ="";						// Selected card slot option
	/**
	 * Set to 1 by onStoreRequested; the next 62F936 reply clears it and shows the stored message,
	 * so the message appears once per request.
	 */
	private int storePending = 0;						// Status for store request
	private long lastUpdateTime = 0;	
	/**
	 * On a 62F90B reply, 1 opens the time dialog with 102 and 2 with 101; any other value opens no
	 * dialog.
	 */
	public int requestMode = 0;
	int pendingFlagT = 0;
	int pendingFlagU = 0;
	
	String deviceAddress="";
	
	String pinCode="";
	
	String responseBuffer = ""; 
		
	/**
	 * Session opened on the SmartLinkService
	 */
	public DeviceSession smartLinkClient = null;
	
	private SmartLinkService smartLinkService = null;
	
	private String decodedAddress = "";
	private String decodedPin = "";
	private String lastResponse = "";
	
	/**
	 * Tracks bindService so that onStop calls unbindService only after a bind and only once per
	 * bind.
	 */
	private boolean isServiceBound = false;
	
	/**
	 * Opens a TimeCorrectDialog under the shared "dialog" tag only when no fragment with that tag
	 * exists, so repeated replies never stack dialogs.
	 */
	private void showTimedDialog(int time, String hexString, String dataItem, long val)
	{
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev == null)
        {
			TimeCorrectDialog.newInstance(time, hexString, dataItem, val).show(ft, "dialog");
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, so the custom title is requested
		// first and its layout is applied later.
		boolean hasWindowFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		DtcoUtils.applySystemLanguage(this);
		this.setContentView(R.layout.entry_vehicle_list);
		this.commandList = (ListView)findViewById(R.id.entryveh_command_list);
		this.backButton = (Button)findViewById(R.id.back_Button_entryveh);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				EntryVehicle.this.finish();
			}
		});
	
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The list is filled before the adapter is built; onPacket later edits the same list and
		// then calls notifyDataSetChanged.
		loadEntries(savedInstanceState);
		listAdapter = new EntryMenuAdapter(this, entries);
		
		refreshList();
		cardSlot = Preferences.getString2(EntryVehicle.this,"card_slot");
		
		if (hasWindowFeature) 	// Information About the Smart Link will be shown here
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
		} 
		
		editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				//Showing Menu for Editing Options
				
				openOptionsMenu();
				
			}
		});
		backImageButton = (ImageView)findViewById(R.id.back_button_custom);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				EntryVehicle.this.finish();
			}
		});
		statusIcon = (ImageView)findViewById(R.id.smartlinkstatus_new_custom);
		headerText = (TextView)findViewById(R.id.head_custom);
		headerText.setText(getResources().getString(R.string.entry_vehicle));
		headerText.setSelected(true);
		statusIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				showToast(getResources().getString(R.string.lastupdatedon)+"  "+preferences.getString("connectionestablished", ""));
				
			}
		});
		//shows the last known smartlink status when the menu is loaded
		setSmartLinkStatus(Preferences.getBoolean2(EntryVehicle.this,"is dtco connected"));
		// The lenierlayout view starts hidden; setLayoutVisibility is public so its visibility can
		// be changed later.
		this.setLayoutVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		isActive = false;
	}

	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		try
		{
			// Both values are decrypted with the device id as key; on an exception the stack-trace
			// string is built and dropped, and a field not yet assigned keeps its earlier value,
			// empty at first, which blocks the bind below.
			decodedAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(EntryVehicle.this), Preferences.getString2(EntryVehicle.this, "device address"));
			decodedPin = AesCipher.decrypt(DtcoUtils.getDeviceId(EntryVehicle.this), Preferences.getString2(EntryVehicle.this, "pin"));
		}
		catch (Exception e1)
		{
			Log.getStackTraceString(e1);
		}
		
		// With an empty address or pin no bind is made, so no session opens and every send in this
		// class is skipped.
		if(!(decodedAddress.equals("") || decodedPin.equals("")))
		{
			Intent i = new Intent(this, SmartLinkService.class);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			isServiceBound = true;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		BtUtils.writeLog(
				"UNBINDING SERVICE - EntryVehicle ",
				"binder.txt");
		// the service is only bound when a device address and pin are stored
		if (isServiceBound) {
			// Unbinding even after onServiceDisconnected is still needed, because the binding
			// itself remains registered.
			unbindService(serviceConnection);
			isServiceBound = false;
		}

		// Removing the listener before closing keeps packets from reaching a stopped activity;
		// nulling the fields makes sendCommand and onStoreRequested skip sending until the next
		// connection.
		if (smartLinkClient != null) {
			smartLinkClient.removeListener(this);
			smartLinkClient.close();
			smartLinkClient = null;
			smartLinkService = null;
		}
	}
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			BtUtils.writeLog(
					"SERVICE BINDING - EntryVehicle "
							+ DtcoUtils.formatCurrentTimestamp(),
					"binder.txt");
			SmartLinkService.LocalBinder localBinder = (SmartLinkService.LocalBinder) binder;

			smartLinkService = localBinder.getService();

			if (smartLinkService != null) {
				try {
					// Opens the session with the decrypted address and pin, then enables
					// notifications and registers this activity before the first request goes out.
					smartLinkClient = smartLinkService.openSession(
							decodedAddress, decodedPin, true);

					smartLinkClient.setNotifying(true);

					smartLinkClient.addListener(EntryVehicle.this);

					if (smartLinkClient != null) {
						
						// The first read is 22f903 with tag 2; onPacket handles its reply in the
						// branch that compares against dtcoResponseF903 and then asks for 22f936.
						smartLinkClient.sendTagged(
								smartLinkClient.write(BtUtils
										.hexToBytes( "22f903" )),
								2);
						
					}
				} catch (IOException e) {
					BtUtils.writeLog(
							"IO EXception while trying to fetch a client .."
									+ DtcoUtils.formatCurrentTimestamp(),
							"Datasend_To_TisWeb.txt");
					Log.getStackTraceString(e);
				}
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			BtUtils.writeLog(
					"Service Disconnected .."
							+ DtcoUtils.formatCurrentTimestamp(),
					"Datasend_To_TisWeb.txt");
			// Only the references are dropped; isServiceBound stays true so onStop still unbinds.
			smartLinkClient = null;
			smartLinkService = null;
		}
	};

	public void setLayoutVisibility(int value)
	{
		View entryVehicleLayout = findViewById(R.id.lenierlayout);
		entryVehicleLayout.setVisibility(value);
	}
		
	
	/**
	 * Initializes the list of Menu Items
	 * @param savedInstanceState
	 */
	private void loadEntries(Bundle savedInstanceState) 
	{
		// Clearing first means a repeated call rebuilds the four items instead of appending
		// duplicates.
		entries.clear();   // The list is a global List

		
		// Order matters: index 0 is the row onPacket replaces with out_b or out_e from the status
		// byte.
		entries.add(getString(R.string.out_b));
		entries.add(getString(R.string.ferry_Train));
		entries.add(getString(R.string.localtime));
		entries.add(getString(R.string.UTCcorrect));
	}
	
	private void setSmartLinkStatus(final boolean success) 
	{
		// runOnUiThread lets session callbacks call this too; on the UI thread it runs at once,
		// and a null icon is skipped.
		this.runOnUiThread(new Runnable() 
		{
			
			@Override
			public void run() {
				if(null != statusIcon)
				{
					if(true == success)
				        statusIcon.setImageResource(R.drawable.smartlink_online_small);
					else
						statusIcon.setImageResource(R.drawable.smartlink_offline_small);
				}
			}
		});
	}
	
	/**
	 * Uses the same "dialog" tag as the time dialog, so at most one of the two is shown at a time.
	 */
	private void showMessageDialog(String data)
	{
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev == null)
        {
			DtcoMessageDialog.newInstance(data).show(this.getSupportFragmentManager(), "dialog");
		}
	}
	
	private void refreshList()
	{
		commandList.setAdapter(listAdapter);
	}
	
	@Override
	public void onStatus(DeviceSession smartClient, int state)
	{
	}
	
	@Override
	public void onError(DeviceSession smartClient, SmartLinkError error) 
	{
		
	}

	@Override
	public void onPacket(DeviceSession smartClient, Packet packet) 
	{
		final String head;
		final String hexString;
		
		lastResponse = packet.toHexString();
		hexString = lastResponse;
		// Drops the first 10 and the last 2 hex characters: a 30-character packet leaves
		// characters 10 to 27, 18 in all; a packet of fewer than 14 characters makes a substring
		// call throw.
		lastResponse = lastResponse.substring(10, (hexString.length() - 2));
		head = lastResponse.substring(0, 2);
		final String response = lastResponse;
		
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Uses this packet's reply, not one written by a later packet.
				String lastResponse = response;
				// The branches are tested in order and most use contains, so a reply matching two
				// patterns takes only the first; a bare "7E" resends SharedState.buffer tagged
				// with SharedState.writeCount.
				if( lastResponse.equalsIgnoreCase("7E"))
				{
					smartLinkClient.sendTagged(smartLinkClient.write(SharedState.buffer), SharedState.writeCount);
				}
				
				else if(lastResponse.contains("7101F004"))		// dtco return OK
				{
					showMessageDialog(EntryVehicle.this.getResources().getString(R.string.press_ok));
					pendingState = 0;
				}
				else if(lastResponse.contains("62F90B"))
				{
					// Needs at least 20 characters; characters 18 and 19 are passed on as the data
					// item along with the parsed UTC time.
					String dataItem = lastResponse.substring(18, 20);
					lastUpdateTime = DtcoUtils.parseHexDateTimeUtc(lastResponse);
					
					if(requestMode == 1)
					{
						showTimedDialog(102, lastResponse, dataItem, lastUpdateTime);
					}
					else if(requestMode == 2)
					{
						showTimedDialog(101, lastResponse, dataItem, lastUpdateTime);
					}
				}
				else if(lastResponse.equalsIgnoreCase("6EFE07"))
				{
					showMessageDialog(EntryVehicle.this.getResources().getString(R.string.utc_correction));
				}
				else if(lastResponse.contains("6EF90D"))
				{
					showMessageDialog(EntryVehicle.this.getResources().getString(R.string.local_min));
				}
				else if(lastResponse.contains("62F936"))
				{
					
					// For example "62F93601" gives "01": the first row becomes out_e, isOnline
					// false and awaitingStatus cleared; values other than "00" and "01" leave the
					// row unchanged.
					String dataItem = lastResponse.substring(6, 8);
					if(dataItem.equals("00"))
					{
						if(awaitingStatus)
							statusChanged = true;
						
						entries.set(0, getResources().getString(R.string.out_b));
						isOnline = true;
					}
					else if(dataItem.equals("01"))
					{
						statusChanged = true;
						awaitingStatus = false;
						entries.set(0, getResources().getString(R.string.out_e));
						isOnline = false;
					}
					
					if(storePending == 1)
					{
						storePending = 0;
						showMessageDialog(EntryVehicle.this.getResources().getString(R.string.hmi_entry_stored));
						pendingState = 1;
					}
									
					listAdapter.notifyDataSetChanged();
				}
				else if(lastResponse.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF903))
				{
					// Sub-function "03" only marks statusChanged; any other value asks for the
					// status with 22f936, whose reply reaches the F936 branch above.
					String subFunction = lastResponse.substring(6, 8);
					
					if(subFunction.equals("03"))
						statusChanged = true;
					else if (smartLinkClient != null)
					{
						smartLinkClient.sendTagged(
								smartLinkClient.write(
										BtUtils.hexToBytes( "22f936" )), 2);
					}
					listAdapter.notifyDataSetChanged();
				}
				
				//Error Handling for the Response after data is sent to dtco
				if(!head.equals("71"))
				{
					if(lastResponse.length() >= 6)
					{
						String sid = lastResponse.substring(4, 6);

						if(sid.equals("22"))
						{
							showMessageDialog(EntryVehicle.this.getResources().getString(R.string.hmi_specific_22));
							return;
						}
						else if(sid.equals("31"))
						{
							showMessageDialog(EntryVehicle.this.getResources().getString(R.string.hmi_specific_31));
							return;
						}
						else if(sid.equals("78"))
						{
							showMessageDialog(EntryVehicle.this.getResources().getString(R.string.hmi_specific_78));
							return;
						}
						else if(sid.equals("92"))
						{
							showMessageDialog(EntryVehicle.this.getResources().getString(R.string.hmi_specific_92));
							return;
						}
						else if(sid.equals("93"))
						{
							showMessageDialog(EntryVehicle.this.getResources().getString(R.string.hmi_specific_93));
							return;
						}				
					}
				}						
			}
		});
	}

	
	/**
	 * Cancels the countdown of a shown time dialog and sends the command to the dtco
	 * @param command
	 */
	public void sendCommand(String command)
	{
		// Assumes any fragment tagged "dialog" here is a TimeCorrectDialog; it is dismissed before
		// the command is sent.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
		{
			TimeCorrectDialog timeDialog = (TimeCorrectDialog) prev;
			timeDialog.dismiss();
		}
		// Without a session the dialog is still dismissed and the command is dropped; each command
		// is sent with tag 2.
		if (smartLinkClient != null)
		{

			smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
					.hexToBytes(command)), 2);
		}
	
	}
	
	@Override
	public void onConnectionLost(DeviceSession devs1) {
		// Stores false under the key onCreate reads for the first status icon, so a newly created
		// menu also starts offline.
		Home.connectionState = 0;
		Preferences.putBoolean(this, "is dtco connected", false);	
		setSmartLinkStatus(false);
	}
	
	@Override
	public void onConnected(DeviceSession devs) {
	}
	
	@Override
	public void onDisconnected(DeviceSession devs1)
	{
		setSmartLinkStatus(false);
	}

	/**
	 * @category Shows the toast in the entire context of the Activity.
	 * @param message
	 */
	protected void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onClosed(DeviceSession devs1)
	{
		DeviceSession currentClient = smartLinkClient;
	}
	
	public void onStoreRequested()
	{
		// Any open "dialog" fragment is cast to DtcoMessageDialog and dismissed before the status
		// read is sent.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
		{
			DtcoMessageDialog timeDialog = (DtcoMessageDialog) prev;
			timeDialog.dismiss();
		}

		// Once the stored confirmation has set pendingState to 1, further calls only dismiss the
		// dialog until a 7101F004 reply resets it to 0.
		if (pendingState != 1)
		{
			storePending = 1;
			if (smartLinkClient != null)
			{
				smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
						.hexToBytes("22f936")), 2);
			}
		}
		
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the static flag before finishing, just as onDestroy does.
		isActive = false;
		this.finish();
	}

	public void onClick(View v) {
		DtcoUtils.applySystemLanguage(this);
	}

}
