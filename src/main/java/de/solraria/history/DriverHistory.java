/*
 * Activity that shows a driver's tachograph time figures as eleven label/value rows. onStart
 * decrypts the stored device address and pin and binds SmartLinkService; once connected, it opens
 * a session, registers itself as listener and calls reconnectService, which sends the F916Alt
 * request. onPacket chains the replies: the F916Alt reply stores the driver card number and
 * requests FD8E, the FD8E reply requests FD8F, and the FD8F reply fills the list and starts the
 * cycle again. View changes from session callbacks are posted with runOnUiThread, and onStop
 * removes the listener and unbinds.
 */
package de.solraria.history;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

import de.solraria.adapter.HistoryListAdapter;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.model.NameValue;
import de.solraria.util.CodeUtils;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import de.solraria.util.codec.TachoParser;
import de.solraria.util.codec.TachoRecord;

import java.io.IOException;
import java.util.ArrayList;

public class DriverHistory extends FragmentActivity implements SessionListener
{

	private ListView       historyList;
	private Button         backButton;
	private TextView       headerText;
	private ImageView      backIcon;
	private Button         editButton;
	private ImageView      smartLinkStatusIcon;
	private boolean        isDtcoConnected;
	SharedPreferences      preferences;

	private HistoryListAdapter adapter       = null;

	private ArrayList<NameValue> items         = null;

	private TachoRecord         historyData;

	/**
	 * The adapter is built over these two lists, so valueList is refilled in place rather than
	 * replaced; entry i of valueList is shown beside entry i of labelList.
	 */
	private ArrayList<String> valueList = new ArrayList<String>(15);
	private ArrayList<String> labelList = new ArrayList<String>(15);

	/**
	 * Counts list refreshes; only the first refresh sets the adapter, and later ones just notify
	 * it.
	 */
	private int               updateCount = 0;

	private DeviceSession     client      = null;

	private SmartLinkService  service     = null;

	/**
	 * Address and pin stay empty until decrypted from preferences; the service is bound only when
	 * both are non-empty.
	 */
	private String            deviceAddress     = "";

	private String            pin               = "";
	private String            response          = "";
	private String            lastResponseCode  = "";

	/**
	 * Fills eleven labels and eleven "--:--" placeholders in the same order, so the list has
	 * matching rows before any packet arrives.
	 */
	private void initLabels(Bundle savedInstanceState)
	{
		labelList.add(getString(R.string.continuousdrivingtime));
		labelList.add(getString(R.string.currentdailydrivingtime));
		labelList.add(getString(R.string.weeklydrivingtime));
		labelList.add(getString(R.string.twoweeksdrivingtime));
		labelList.add(getString(R.string.commulativebreaktime));
		labelList.add(getString(R.string.currentrest));
		labelList.add(getString(R.string.currentrestperiod));
		labelList.add(getString(R.string.restsforcurrentweek));
		labelList.add(getString(R.string.restsforlastweek));
		labelList.add(getString(R.string.dailyworkingtime));
		labelList.add(getString(R.string.weekworkingtime));

		valueList.clear();
		valueList.add("--:--");
		valueList.add("--:--");
		valueList.add("--:--");
		valueList.add("--:--");
		valueList.add("--:--");
		valueList.add("--:--");
		valueList.add("--:--");
		valueList.add("--:--");
		valueList.add("--:--");
		valueList.add("--:--");
		valueList.add("--:--");
	}

	/**
	 * Posted to the UI thread so session callbacks can call it; it does nothing while the icon
	 * view has not been looked up yet.
	 */
	private void updateSmartLinkIcon(final boolean enabled)
	{
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						if (smartLinkStatusIcon != null)
						{
							if (true == enabled)
							{

								smartLinkStatusIcon.setImageResource(R.drawable.smartlink_online_small);
							}
							else
							{
								smartLinkStatusIcon.setImageResource(R.drawable.smartlink_offline_small);
							}
						}
					}
				});
	}

	/**
	 * The binder is cast to SmartLinkService.LocalBinder, so the service runs in this process.
	 * After the session opens, notifying is enabled and this activity is registered before
	 * reconnectService sends the first request. Any exception is logged and swallowed, which
	 * leaves client null.
	 */
	ServiceConnection serviceConnection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			BtUtils.writeLog("SERVICE BINDING - DriverHistory " + DtcoUtils.getNowMillis(),  "binder.txt");
			service = ((SmartLinkService.LocalBinder)binder).getService();

			if (service != null)
			{
				try
				{
					BtUtils.writeLog("DH Trying to fetch a client .." + DtcoUtils.getNowMillis(),  "binder.txt");
					client  = service.openSession(deviceAddress, pin, true);
					if (client!= null)
					{
						client.setNotifying(true);
						client.addListener(DriverHistory.this);
						reconnectService();
					}
				}
				catch (IOException e)
				{
					BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.getNowMillis(),  "Datasend_To_TisWeb.txt");
					e.printStackTrace();
				}
				catch (NullPointerException e)
				{
					BtUtils.writeLog("Null Pointer Exception .. Trying to fetch a client .." + DtcoUtils.getNowMillis(),  "Datasend_To_TisWeb.txt");
					e.printStackTrace();
				}
				catch (Exception e)
				{
					BtUtils.writeLog("IO Exception whiel .. Trying to fetch a client .." + DtcoUtils.getNowMillis(),  "Datasend_To_TisWeb.txt");
					e.printStackTrace();
				}

			}
		}

		// Clearing client makes the next reconnectService call hit a NullPointerException, and
		// that sends it down the rebind path.
		public void onServiceDisconnected(ComponentName className)
		{
			BtUtils.writeLog("DH Service Disconnected .." + DtcoUtils.getNowMillis(),  "Datasend_To_TisWeb.txt");
			client  = null;
			service = null;
		}
	};


	@Override
	public void onConnectionLost(DeviceSession session)
	{
		updateSmartLinkIcon(true);
	}

	/**
	 * Any status change restarts the request chain.
	 */
	@Override
	public void onStatus(DeviceSession session, int status)
	{
		reconnectService();
	}

	/**
	 * Only error codes -1 and -2 restart the chain, and only while SharedState.readCount is not 1.
	 */
	@Override
	public void onError(DeviceSession session, SmartLinkError error)
	{
		BtUtils.writeLog("Driver History - Error Code -> " + error.getErrorCode() + " / " + DtcoUtils.getNowMillis(), "binder.txt");

		if (error.getErrorCode() == -1 || error.getErrorCode() == -2)
		{
			if(SharedState.readCount!=1)
			{
				reconnectService();
			}
		}

	}

	@Override
	public void onPacket(final DeviceSession session, final Packet packet)
	{
		// The first 10 and last 2 hex characters are dropped; for example, a 30-character string
		// leaves characters 10 to 27 (18 characters). A string shorter than 12 characters makes
		// substring throw here, outside the try below.
		String message = packet.toHexString();
		response = message;
		response = response.substring(10,(message.length()-2));


		// A response of 7E, or a stored last code of FE or FF, restarts the chain from the F916Alt
		// request.
		if (lastResponseCode.equalsIgnoreCase("FE") || response.equalsIgnoreCase("7E") || lastResponseCode.equalsIgnoreCase("FF") )
		{
			reconnectService();
		}


		// This response clears the stored driver card number before restarting.
		if(response.equalsIgnoreCase("7F2222"))
		{
			Preferences.putString(DriverHistory.this,MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey,"");
			reconnectService();
		}

		try
		{
			// Characters 2 to 5 of the trimmed response identify which reply arrived. Each branch
			// sends the next request with tag 2, in the order F916Alt, FD8E, FD8F.
			if (service != null && client != null)
			{
				if (response.substring(2,6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF916Alt))
				{
					// The whole trimmed response is decoded from hex into the card number string.
					Preferences.putString(this,MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, TachoParser.decodeHexString(response));
					client.sendTagged(client.write(BtUtils.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestFD8E)), 2);
				}
				else if (response.substring(2,6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseFD8E))
				{
					// Characters 6 to 9 (two bytes) become a formatted duration; characters 10 to
					// 11 (one byte) are stored as a plain number.
					historyData.setText9(TachoParser.formatDuration(TachoParser.parseHex(response, 6, 10)));
					historyData.setText10(""+TachoParser.parseHex(response,10,12));
					client.sendTagged(client.write(BtUtils.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestFD8F)), 2);
				}
				else if (response.substring(2,6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseFD8F))

				{
					// Fields are read in 4-hex-character (two-byte) steps from offset 6 up to 34,
					// then as single bytes at 34 and 36, then two-byte steps from 38 to 46. The
					// response therefore needs at least 46 characters, or substring throws into
					// the catch below.
					historyData.setText11(TachoParser.formatDuration(TachoParser.parseHex(response, 6, 10)));
					historyData.setText12(TachoParser.formatDuration(TachoParser.parseHex(response, 10, 14)));
					historyData.setText13(TachoParser.formatDuration(TachoParser.parseHex(response, 14, 18)));
					historyData.setText14(TachoParser.formatDuration(TachoParser.parseHex(response, 18, 22)));
					historyData.setText15(TachoParser.formatDuration(TachoParser.parseHex(response, 22, 26)));
					historyData.setText16(TachoParser.formatDuration(TachoParser.parseHex(response, 26, 30)));
					// The raw number behind Text16 is also stored, unformatted, under
					// duration_current_rest.
					Preferences.putString(this, "duration_current_rest",""+(TachoParser.parseHex(response, 26, 30)));
					historyData.setText17(TachoParser.formatDuration(TachoParser.parseHex(response, 30, 34)));
					historyData.setText18("" + DtcoUtils.sumNibbles(response.substring(34, 36)));
					historyData.setText19("" + DtcoUtils.sumNibbles(response.substring(36, 38)));
					historyData.setText20(TachoParser.formatDuration(TachoParser.parseHex(response, 38, 42)));
					historyData.setText21(TachoParser.formatDuration(TachoParser.parseHex(response, 42, 46)));
					// Showing the values and then requesting again at once makes the reading
					// repeat for as long as the device stays connected.
					updateHistory(historyData);
					reconnectService();
				}

			}
		}
		catch (Exception e)
		{
		}
	}



	/**
	 * Refills valueList with the eleven display values in label order; Text9 and Text10 are not
	 * shown. The adapter refresh is then posted to the UI thread.
	 */
	public void updateHistory(final TachoRecord tachoRecord)
	{
		valueList.clear();
		valueList.add(tachoRecord.getText11());
		valueList.add(tachoRecord.getText12());
		// Text14 comes before Text13, so Text14 appears under the third label (weekly driving
		// time) and Text13 under the fourth (two-week driving time).
		valueList.add(tachoRecord.getText14());
		valueList.add(tachoRecord.getText13());
		valueList.add(tachoRecord.getText15());
		valueList.add(tachoRecord.getText16());
		valueList.add(tachoRecord.getText17());
		valueList.add(tachoRecord.getText18());
		valueList.add(tachoRecord.getText19());
		valueList.add(tachoRecord.getText20());
		valueList.add(tachoRecord.getText21());
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// The adapter is attached on the first update only
				if (updateCount == 0)
				{
					historyList.setAdapter(adapter);
				}
				else
				{
					adapter.notifyDataSetChanged();
				}
				updateCount++;
			}
		});

	}

	public void setLayoutVisibility(int visibility)
	{
		findViewById(R.id.lenierlayout).setVisibility(visibility);
	}

	@Override
	public void onDisconnected(DeviceSession session)
	{
		updateSmartLinkIcon(false);
	}

	/**
	 * Resets the shared connection state and the stored connected flag; onCreate reads that flag
	 * to pick the icon.
	 */
	@Override
	public void onClosed(DeviceSession session)
	{
		updateSmartLinkIcon(false);
		Home.connectionState =  0;
		Preferences.putBoolean(this,"is dtco connected", false);
	}

	@Override
	public void onConnected(DeviceSession session)
	{
		DeviceSession currentClient = client;
	}

	/**
	 * Sends the F916Alt request that starts the read chain, but only while CodeUtils reports the
	 * DTCO connected. A null client makes the call throw a NullPointerException. That case
	 * unbinds, decrypts the address and pin again and rebinds, so onServiceConnected opens a new
	 * session and calls back here. Other exceptions are only logged.
	 */
	public void reconnectService()
	{
		if (CodeUtils.isDtcoConnected(this))
		{
			try
			{
				client.sendTagged(client.write(BtUtils.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestF916Alt)), 2);
			}
			catch (Exception e)
			{
				if (e instanceof NullPointerException)
				{
					try
					{
						// Unbinding when not bound throws; that is caught so the rebind below
						// still runs.
						unbindService(serviceConnection);
					}
					catch (Exception ex)
					{
						BtUtils.writeLog("VDOCounter - Exception generated  / " + DtcoUtils.getNowMillis(),  "binder.txt");
					}

					try
					{
						deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this,"device address"));
						pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this,"pin") );
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

					if (!deviceAddress.equals("") && !pin.equals(""))
					{

						Intent intent = new Intent(this, SmartLinkService.class);
						bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
					}
				}
				else
				{
					BtUtils.writeLog("Exception while .. Trying to fetch a client .." + DtcoUtils.getNowMillis(),  "Datasend_To_TisWeb.txt");
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	public void onBackPressed()
	{
		updateCount = 0;
		super.onBackPressed();
	}


	public void onClick(View arg0)
	{
		DtcoUtils.applySystemLanguage(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The feature must be requested before setContentView, while the custom title layout can
		// only be applied after it, at the isTitlePresent check below.
		boolean isTitlePresent = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		DtcoUtils.applySystemLanguage(this);
		setContentView(R.layout.driver_history_list);
		isDtcoConnected = Preferences.getBoolean2(this,"is dtco connected");

		historyList = (ListView)findViewById(R.id.list_driver_history);
		items 		= new ArrayList<NameValue>();

		backButton = (Button) findViewById(R.id.back_Button_drhis);
		backButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}

		});

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		initLabels(savedInstanceState);
		// The adapter is created over the placeholder lists, so the rows show "--:--" until the
		// first FD8F reply.
		adapter = new HistoryListAdapter(this, valueList,labelList);
		historyList.setAdapter(adapter);

		if (isTitlePresent)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_top_bar);
		}

		smartLinkStatusIcon  = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		editButton = (Button) findViewById(R.id.edit_button_custom);

		editButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openOptionsMenu();
			}
		});

		backIcon   = (ImageView) findViewById(R.id.back_button_custom);
		backIcon.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				finish();

			}
		});

		headerText = (TextView) findViewById(R.id.head_custom);
		headerText.setText(getResources().getString(R.string.driver_history));
		headerText.setSelected(true);
		smartLinkStatusIcon.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// Shows when the connection was last established, as stored under
				// connectionestablished, or nothing if unset.
				Toast.makeText(DriverHistory.this, getResources().getString(R.string.lastupdatedon)+"  "+  preferences.getString("connectionestablished",""), Toast.LENGTH_LONG).show();
			}
		});

		// Starts hidden; nothing in this class shows it again.
		setLayoutVisibility(View.GONE);
		boolean isDTCOConnected = Preferences.getBoolean2(this,"is dtco connected");
		updateSmartLinkIcon(isDTCOConnected);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		DtcoUtils.applySystemLanguage(this);
		// commit writes synchronously, so the flag is stored before the activity resumes.
		Editor editor=preferences.edit();
		editor.putString("SplashScreenStatus", "true");
		editor.commit();

		MessagingConstants.HexCodes hexCodes = null;
		hexCodes.regionCount = 1;
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A new record on every start, so values from an earlier visit are not carried over.
		historyData = new TachoRecord();
		try
		{
			// The device ID is the key for both values; if decryption fails, the previous values
			// stay, and they are empty on first start, which skips the bind.
			deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this,"device address"));
			pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this,"pin") );
		}
		catch (Exception e)
		{
			Log.getStackTraceString(e) ;
		}

		if (!deviceAddress.equals("") && !pin.equals(""))
		{

			Intent intent = new Intent(this, SmartLinkService.class);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	/**
	 * The listener is removed before unbinding so this stopped activity receives no more packets.
	 * Exceptions, for example from unbinding when not bound, are swallowed, and the references are
	 * cleared only when a client existed.
	 */
	@Override
	protected void onStop()
	{

		super.onStop();
		BtUtils.writeLog("UNBINDING SERVICE - DriverHistory ",  "binder.txt");
		try
		{
			if (client != null)
			{
				client.removeListener(this);
			}
			unbindService(serviceConnection);
			if (client!= null)
			{
				client = null;
				service = null;
			}
		}
		catch (Exception e)
		{

		}

	}
}
