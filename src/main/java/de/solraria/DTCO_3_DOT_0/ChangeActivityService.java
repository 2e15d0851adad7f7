/*
 * Runs the activity-change exchange without a screen and reports results by local broadcast.
 * onStartCommand decrypts the stored address and pin and binds SmartLinkService; serviceConnection
 * then opens a DeviceSession into smartLinkConnection and registers this service as its listener,
 * and onConnected writes to the device. onPacket either answers the device directly, building pins
 * from SessionData and an HmiCommandSender checksum, or broadcasts on communicateDataAction with
 * one extra naming a dialog or status message. A repeat start while a session is open just writes
 * to the device again.
 */
package de.solraria.DTCO_3_DOT_0;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.session.SessionDatabaseHelper;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

public class ChangeActivityService extends Service implements SessionListener, Notifier.MessageListener
{

	private String cardData;


	/**
	 * Supplies computeChecksum and storeTimestampToken when pins are built in onPacket.
	 */
	private HmiCommandSender checksum=new HmiCommandSender();

	private String deviceAddress = null;

	private String pin = null;

	/**
	 * Open session. It is null until onServiceConnected and again after onServiceDisconnected.
	 */
	private DeviceSession smartLinkConnection = null;

	private SmartLinkService smartLinkService;

	/**
	 * Set at the start of onStartCommand, before any binding, so it is ready by the time packets
	 * arrive.
	 */
	private SessionData appState;


	@Override
	public void onConnected(DeviceSession arg0)
	{

		// Starts the exchange as soon as the session connects.
		this.smartLinkConnection.sendTagged(this.smartLinkConnection.write(new byte[] {}), 2);

	}

	@Override
	public void onStatus(DeviceSession arg0, int arg1) {

	}

	@Override
	public void onError(DeviceSession arg0, SmartLinkError arg1) {

	}

	/**
	 * Decodes each reply the same way the screen does, dropping the first ten and last two hex
	 * digits. Branches that answer the device return early with no broadcast; every other branch
	 * falls through to a single broadcast whose extra key picks dialog or status and whose value
	 * is the text.
	 */
	@Override
	public void onPacket(DeviceSession arg0, Packet responsePacket)
	{

		this.cardData = responsePacket.toHexString();
		this.cardData = cardData.substring(10, cardData.length() -2);
		Intent i=new Intent(MessagingConstants.communicateDataAction);

		String extraKey;

		String msg;

		int resID;


		if (this.cardData.equalsIgnoreCase(""))
		{

			extraKey = MessagingConstants.showInfoDialogAction;
			resID = R.string.card_not_present;
			msg = getString(resID);

		}
		else if (this.cardData.contains(""))	{

			/** Check if the vehicle serial matches the stored session key **/

			String vehicleSerial = this.cardData.length() >= 6+36 ? this.cardData.substring(6, 6+36) : "";
			// The serial is the 36 digits from position 6, or empty when the data is shorter than
			// 42 digits, so short packets do not throw here.
			appState.setVehicleSerial(vehicleSerial);

			if (vehicleSerial.equalsIgnoreCase(appState.getSessionKey()) && (null != this.smartLinkConnection))		{

				if (SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())){

					SessionData sd = SessionData.getInstance();

					// The pin is serial plus token plus a checksum. The checksum covers serial,
					// token and driver card number, but the card number itself is not sent: with
					// serial S, token T and card C, the device gets S+T+checksum(S+T+C).
					String pinMade = "" + sd.getVehicleSerial()
							+ SessionTokenHolder.getInstance().getToken();

					String temppin = pinMade.concat(sd.getDriverCardNumber());
					String chksum = String.valueOf(checksum.computeChecksum(temppin));

					// A seven-digit checksum is only logged to binder.txt.
					if (chksum.length() == 7)
					{
						BtUtils.writeLog("Check Sum was : "+ chksum, "binder.txt");
						chksum = "" + chksum;
					}
					pinMade = pinMade.concat(String.valueOf(chksum));

					if(null == this.smartLinkConnection)
						return;

					this.smartLinkConnection.sendTagged(this.smartLinkConnection.write(BtUtils.hexToBytes(pinMade)), 2);
					return;

				}
				else		{
					this.smartLinkConnection.sendTagged(this.smartLinkConnection.write(new byte[] {}), 2);
					return;
				}

			}
			else	{

				// A serial mismatch or a missing session ends in a status broadcast.
				extraKey = MessagingConstants.statusMessageAction;
				msg = "";
			}
		}
		else if (this.cardData.contains("") && (this.cardData != null))
		{

			SessionData sd = SessionData.getInstance();

			// Same pin layout, but the token is whatever storeTimestampToken returns for the
			// received data, not the one from SessionTokenHolder.
			String pinMade = "" + sd.getVehicleSerial()
					+ checksum.storeTimestampToken(this.cardData);
			String temppin = pinMade.concat(sd.getDriverCardNumber());
			String chksum = String.valueOf(checksum.computeChecksum(temppin));
			if (chksum.length() == 7)
			{
				BtUtils.writeLog("Check Sum was : "+ chksum, "binder.txt");
				chksum = "" + chksum;
			}
			pinMade = pinMade.concat(String.valueOf(chksum));

			if(null == this.smartLinkConnection)
				return;

			this.smartLinkConnection.sendTagged(this.smartLinkConnection.write(BtUtils.hexToBytes(pinMade)), 2);
			return;

		}

		else if (this.cardData.contains("") && (this.smartLinkConnection != null))
		{
			this.smartLinkConnection.sendTagged(this.smartLinkConnection.write(BtUtils.hexToBytes("")), 2);
			return;

		}

		else if (this.cardData.contains(""))
		{

			// The response code is the two digits at positions 8 and 9.
			String activity = this.cardData.substring(8, 10);

			if (activity.equals("") && this.smartLinkConnection != null)
			{
				this.smartLinkConnection.sendTagged(this.smartLinkConnection.write(BtUtils.hexToBytes("")), 2);
				return;
			}

			if (activity.equals(""))
			{
				extraKey = MessagingConstants.statusMessageAction;
				msg = "";
			}
			else if (activity.equals(""))
			{
				extraKey = MessagingConstants.showInfoDialogAction;
				resID = R.string.confirm_hmi_message;
				msg = getString(resID);
			}
			else if (activity.equals("") || activity.equals("") || activity.equals(""))
			{
				extraKey = MessagingConstants.showInfoDialogAction;
				resID = R.string.session_rejected;
				msg = getString(resID);
			}
			else if (activity.equals(""))
			{
				extraKey = MessagingConstants.showInfoDialogAction;
				msg = getString(R.string.conditions_not_Correct);
			}
			else
			{
				// Any other code ends here without a broadcast.
				return;
			}

		}

		else if (!this.cardData.contains("")){

			// Here the code comes from positions 4 and 5 instead.
			String activity = this.cardData.substring(4, 6);

			if ((activity.equalsIgnoreCase(""))
					|| (activity.equalsIgnoreCase("")))
			{
				/** Delete the session key of the driver card **/

				SessionDatabaseHelper sdb = new SessionDatabaseHelper(this);
				// Matching codes delete the stored session for the current driver card before the
				// status broadcast.
				sdb.deleteSession(appState.getDriverCardNumber());

				extraKey = MessagingConstants.statusMessageAction;
				msg = "";

			}
			else
			{

				extraKey = MessagingConstants.showInfoDialogAction;
				msg = getString(R.string.conditions_not_Correct);

			}
		}
		else		{
			extraKey = MessagingConstants.statusMessageAction;
			msg = "";
		}

		i.putExtra(extraKey, msg);
		// LocalBroadcastManager keeps the broadcast inside this app.
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);

	}



	@Override
	public void onMessage(String command){
	}

	@Override
	public void onConnectionLost(DeviceSession arg0)
	{

	}

	@Override
	public void onDisconnected(DeviceSession arg0)
	{

	}

	@Override
	public void onClosed(DeviceSession arg0)
	{

	}

	/**
	 * Returns null, so this service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		try{
			// Unbinding when no bind was made throws, and that exception is ignored here.
			unbindService(this.serviceConnection);
		}
		catch (Exception e){

		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// Refreshes appState on each start.
		this.appState = SessionData.getInstance();
		if (this.smartLinkConnection == null)		{

			/** Checking if device is paired **/

			try
			{
				this.deviceAddress=	AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
				this.pin=	AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
				
				if(this.deviceAddress != null && this.pin != null)
				{
					BtUtils.writeLog("SERVICE BINDING - ChangeActivityService -> onStartCommand ", "binder.txt");
					bindService(new Intent(this, SmartLinkService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
				}

			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
			}

		}
		else	{
			// With a session already open, a start writes to the device at once instead of
			// binding.
			this.smartLinkConnection.sendTagged(this.smartLinkConnection.write(new byte[] {}), 2);
		}
		// START_NOT_STICKY keeps the system from restarting this service after it is killed.
		return Service.START_NOT_STICKY;
	}



	private final ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Opens a session on the paired device and listens to it

			ChangeActivityService.this.smartLinkService = ((SmartLinkService.LocalBinder) service).getService();

			try
			{
				// Uses the same session setup as ChangeActivityScreen. If openSession throws, the
				// connection stays null and onConnected never fires.
				ChangeActivityService.this.smartLinkConnection = ChangeActivityService.this.smartLinkService.openSession(ChangeActivityService.this.deviceAddress, ChangeActivityService.this.pin, true);
				ChangeActivityService.this.smartLinkConnection.setNotifying(false);
				ChangeActivityService.this.smartLinkConnection.addListener(ChangeActivityService.this);
			}
			catch (Exception e)
			{
				Log.getStackTraceString(e);
			}

		}
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Drops both references so the next onStartCommand binds again.
			ChangeActivityService.this.smartLinkConnection = null;
			ChangeActivityService.this.smartLinkService = null;
		}
	};

}
