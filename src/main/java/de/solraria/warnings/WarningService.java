/*
 * Keeps a SmartLink session open in the background and polls it for warnings. onStartCommand
 * decrypts the stored device address and pin and binds to SmartLinkService when both are
 * non-empty. It also schedules a runnable on a static handler that resends the hex command
 * 3103F002 every intervalMs. When the binding completes, onServiceConnected opens a session,
 * registers this service as its listener and sends the command once. In onPacket, a reply
 * containing 7103F002 launches the Warnings activity with the trimmed reply, and any other reply
 * triggers another send; onError rebinds on selected error codes, and onDestroy stops polling and
 * unbinds.
 */
package de.solraria.warnings;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;

public class WarningService extends Service implements SessionListener {

	/**
	 * Used both for the first post in onStartCommand and for each reschedule from the runnable
	 * itself.
	 */
	private long intervalMs = 900000L; // 15 minutes
	/**
	 * Static so stopPolling can reach them without an instance; they survive from one service
	 * instance to the next until stopPolling clears both.
	 */
	static Handler handler;
	static Runnable pollRunnable;

	private String receivedMessage = "";
	private String deviceAddress = "";
	private String pin = "";
	private DeviceSession smartLinkClient = null;
	private SmartLinkService smartLinkService = null;

	/**
	 * Cancels every pending poll on the shared handler. A later onStartCommand creates a new
	 * handler and runnable and schedules again.
	 */
	public static void stopPolling() {
		try {
			if (handler != null) {
				// Passing null removes every pending callback and message, which stops the
				// self-rescheduling poll. Nulling pollRunnable makes the next onStartCommand build
				// a fresh runnable tied to the new service instance.
				handler.removeCallbacksAndMessages(null);
				handler = null;
				pollRunnable = null;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service; it runs only through
		// onStartCommand.
		return null;
	}

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			BtUtils.writeLog("SERVICE BINDING - WarningService " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			smartLinkService = ((SmartLinkService.LocalBinder) rawBinder).getService();
			if (smartLinkService != null) {
				try {
					BtUtils.writeLog("Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
					// openSession uses the address and pin decrypted just before bindService, in
					// onStartCommand or onError.
					smartLinkClient = smartLinkService.openSession(deviceAddress, pin, true);

					// The listener is added and notifications are enabled before the first send,
					// so the reply reaches onPacket. Sending here gives an immediate read instead
					// of waiting a full interval for the first poll.
					smartLinkClient.addListener(WarningService.this);
					smartLinkClient.setNotifying(true);
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("3103F002")), 2);

				} catch (IOException e) {
					BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(),
							"binder.txt");
					Log.getStackTraceString(e);
				} catch (Exception e) {
					Log.getStackTraceString(e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName nameOfClass) {
			if (smartLinkClient != null) {
				smartLinkClient = null;
				smartLinkService = null;
			}
		}
	};

	@Override
	public void onDestroy() {
		// Polling stops first so no runnable fires while the session is being torn down.
		// unbindService throws IllegalArgumentException when the connection was never bound, for
		// example with an empty address or pin, hence the catch.
		stopPolling();
		try {
			BtUtils.writeLog("UNBINDING SERVICE - WarningService -> disconnectSL  -" + BtUtils.getTimestamp(),
					"binder.txt");
			unbindService(serviceConnection);
		} catch (java.lang.Exception e) {
			BtUtils.writeLog(
					"UNBINDING SERVICE - WarningService -> Exception .. no harm -" + BtUtils.getTimestamp(),
					"binder.txt");
			Log.getStackTraceString(e);
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Try to bind to remote SmartLink service, if available
		try {
			// Both values are decrypted with the device id as key. If decryption throws, the
			// fields keep their earlier values, which start as empty strings, so a failing first
			// start binds nothing.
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
		// Each start replaces the handler and clears its queue, so repeated starts leave one
		// pending poll instead of stacking them. new Handler() attaches to the calling thread's
		// looper, here the main thread.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		handler = new Handler(); 
		 
		// An existing runnable is reused. As an inner class it reads smartLinkClient of the
		// instance that created it, and it reschedules through the static handler field, so it
		// always follows the current handler.
		if (pollRunnable == null) {
			pollRunnable = new Runnable() {
				@Override
				public void run() {
					// the session may be gone while polling is still scheduled
					if (smartLinkClient != null) {
						smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("3103F002")), 2);
					}
					handler.postDelayed(pollRunnable, intervalMs);
				}
			};
		}
		handler.postDelayed(pollRunnable, intervalMs);
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until it is started again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onConnectionLost(DeviceSession session) {

	}

	@Override
	public void onStatus(DeviceSession session, int status) {

	}

	@Override
	public void onError(DeviceSession session, SmartLinkError error) {
		BtUtils.writeLog(
				"WarningService - Error Code -> " + error.getErrorCode() + " / " + DtcoUtils.formatCurrentTimestamp(),
				"binder.txt");
		// Codes -8, -13 and -7 drop the session. In finally, if Home.connectionState is non-zero,
		// the credentials are decrypted again and the service rebinds, so onServiceConnected opens
		// a new session and sends the command.
		if (error.getErrorCode() == -8
				|| error.getErrorCode() == -13
				|| error.getErrorCode() == -7) {
			try {
				unbindService(serviceConnection);
				if (smartLinkClient != null) {
					smartLinkClient = null;
					smartLinkService = null;
				}
			} catch (java.lang.Exception e) {
				Log.getStackTraceString(e);
			} finally {
				if (Home.connectionState != 0) {
					try {
						deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this),
								Preferences.getString2(this, "device address"));
						pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this),
								Preferences.getString2(this, "pin"));
					} catch (Exception e) {
						Log.getStackTraceString(e);
					}
					if (!deviceAddress.equals("") && !pin.equals("")) {
						Intent smartLinkIntent = new Intent(this, SmartLinkService.class);
						bindService(smartLinkIntent, serviceConnection, Context.BIND_AUTO_CREATE);
					}
				}
			}
		} else if (error.getErrorCode() == -1
				|| error.getErrorCode() == -2) {

			// For -1 and -2 the command is resent, except while SharedState.readCount equals 1.
			if (SharedState.readCount != 1) {
				if (smartLinkClient != null) {
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("3103F002")), 2);
				}
			}
		} 
	}

	@Override
	public void onPacket(DeviceSession session, Packet packet) {
		receivedMessage = packet.toHexString();
		// Replies shorter than 12 hex characters are dropped. The slice removes the first 10 and
		// the last 2 hex characters: a 20-character reply keeps characters 10 to 17, and a
		// 14-character reply keeps two.
		if (receivedMessage.length() < 12) {
			return;
		}
		receivedMessage = (String) receivedMessage.subSequence(10, receivedMessage.length() - 2);
 
		BtUtils.writeLog("WarningService - receive -> " + receivedMessage + " / " + DtcoUtils.formatCurrentTimestamp(),
				"binder.txt");
		if (receivedMessage.contains("7103F002")) {
			String errorNumber ="";
			try {
				// Takes characters 8 and 9 of the trimmed reply. If the reply is shorter than 10
				// characters, substring throws, errorNumber stays empty and no activity starts.
				errorNumber = receivedMessage.substring(8, 10);
			} catch (Exception e) {
				// can ignore
			}
			/*
			 * if error number length is less than two, kindly ingnore that error from launch warning display
			 */
			if (errorNumber.length() >= 2) {
				Intent intent = new Intent(this, Warnings.class);
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service. Warnings
				// parses codes from the ninth character of this extra onward.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("warnings", receivedMessage);
				startActivity(intent);
			}
		} else {
			// A 7E reply with no open session ends here; every other reply causes another send.
			if (receivedMessage.equalsIgnoreCase("7E")) {
				if (smartLinkClient == null) {
					return;
				}
			}
			smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("3103F002")), 2);
		}
	}

	@Override
	public void onConnected(DeviceSession session) {

	}

	@Override
	public void onDisconnected(DeviceSession session) {

	}

	@Override
	public void onClosed(DeviceSession session) {
	 
	}

}
