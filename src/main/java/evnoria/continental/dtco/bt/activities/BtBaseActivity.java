/*
 * Base activity that ties a chosen Bluetooth device to a session held by SmartLinkService. A
 * device-list result (request code 1) with RESULT_OK passes its intent to startSession, which
 * records the address and PIN and binds the service. Once the service is bound, onServiceConnected
 * opens the session with notifying on and registers this activity as its SessionListener. Every
 * listener and hook here is empty, so subclasses override only the events they need. onCreate
 * reports the adapter state through onAdapterState before any session exists.
 */
package evnoria.continental.dtco.bt.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import java.io.IOException;

public class BtBaseActivity extends Activity implements SessionListener {

	/**
	 * Static, so one value is shared by every instance of this class and its subclasses in the
	 * process.
	 */
	public static boolean isBusy = false;
	public static boolean isConnecting = false;
	public static boolean isReady = false;
	public static boolean userCancelled = false;
	protected String statusText = null;

	protected SmartLinkService smartLinkService;

	private String deviceAddress;
	private String pairingPin;

	private BluetoothAdapter bluetoothAdapter = null;

	private boolean hasAdapter = false;
	private boolean pendingIntentHandled = false;
	private boolean waitingForResult = false;

	/**
	 * Stays null until the service is bound and openSession returns; when openSession throws, the
	 * assignment is skipped and the field keeps its earlier value.
	 */
	public DeviceSession smartLinkClient = null;

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			BtUtils.writeLog("SERVICE BINDING - BtBaseActivity", "binder.txt");
			smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();
			try {
				// Runs before openSession, so a subclass sees the address and PIN that are about
				// to be used.
				onSessionInfo(deviceAddress, pairingPin);
				BtUtils.writeLog("Trying to fetch a client .." + BtUtils.getTimestamp(), "binder.txt");
				smartLinkClient = smartLinkService.openSession(deviceAddress, pairingPin, true);
				smartLinkClient.setNotifying(true);
			} catch(IOException e) {
				BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." , "binder.txt");
				Log.getStackTraceString(e);
			}

			// Skips registration when no session was ever opened, as after an IOException on the
			// first attempt.
			if (smartLinkClient != null) smartLinkClient.addListener(BtBaseActivity.this);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public void startSession(Intent input, String defaultPairingPin) {
		// In the device list result, this extra holds the last 17 characters of the row the user
		// picked.
		deviceAddress = input.getExtras().getString(BtDeviceListActivity.EXTRA_DEVICE_ADDRESS);
		pairingPin = defaultPairingPin;

		// With the flag set, the intent goes to handleIntent instead of binding, and the flag is
		// cleared so the next call binds again.
		if (pendingIntentHandled) {
			handleIntent(input);
			pendingIntentHandled = false;
		} else
			try {
				Intent intent = new Intent(BtBaseActivity.this, SmartLinkService.class);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} catch(Exception e) {
				Log.getStackTraceString(e);
			}
	}

	// Handle called Intents
	protected void onRequestGranted() {}
	protected void handleIntent(Intent input) {}
	
	protected void onNoDevicesFound() {}

	@Override
	public void onConnectionLost(DeviceSession smartLinkClient) {}

	@Override
	public void onStatus(DeviceSession smartLinkClient, int progress) {}

	@Override
	public void onError(DeviceSession smartLinkClient, SmartLinkError error) {}

	@Override
	public void onPacket(final DeviceSession smartLinkClient, Packet packet) {}

	public void onSessionInfo(String deviceAddress, String pin) {}

	protected void onAdapterState(boolean adapterReady) {}
	
	protected void onRequestDenied() {}


	@Override
	public void onConnected(DeviceSession smartLinkClient) {
	}
	
	@Override
	public void onDisconnected(DeviceSession smartLinkClient) {
	}
	
	@Override
	public void onClosed(DeviceSession smartLinkClient) {
	}
	
	// Activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// RESULT_OK starts a session with an empty default PIN, and 8 is set by the device
			// list when discovery ends with nothing listed. A key press in the list returns
			// RESULT_CANCELED.
			case 1: // devicelist
			if (resultCode == Activity.RESULT_OK) {
				startSession(data, "");
			} else if (resultCode == 8) { // no devices found
				onNoDevicesFound();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				userCancelled = true;
			}
			break;
			case 2: // permission
			if (resultCode == Activity.RESULT_OK) {
				onRequestGranted();
			} else {
				onRequestDenied();
			}
			// Cleared after either outcome, so a later permission request can be awaited again.
			waitingForResult = false;
			break;
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (bluetoothAdapter != null) hasAdapter = true;
		
		// onAdapterState(false) is sent only when an adapter exists and is switched off.
		if (hasAdapter && !bluetoothAdapter.isEnabled()) 
		{
			onAdapterState(false);
		}
		else 
		{
			onAdapterState(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		Log.e("BtBaseActivity","on stop");
	}
}
