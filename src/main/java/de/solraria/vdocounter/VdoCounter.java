/*
 * Drives the live counter screen: it binds to SmartLinkService with a device address and PIN
 * decrypted from preferences, opens a DeviceSession and polls the device through a chain of tagged
 * requests. connectSmartLink sends the first request, and each response handled in onPacket stores
 * its values in the shared TachoRecord before sending the next request; branches that fall through
 * restart the chain and refresh the pager and header. The binding is made in onStart and released
 * in onStop, and session errors trigger an unbind and rebind. The screen also runs a reminder
 * countdown on uiHandler, a change-activity flow through ChangeActivityService and a local
 * broadcast receiver, and a 30-second lock on the send-data button.
 */
package de.solraria.vdocounter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DTCO_3_DOT_0.ChangeActivityScreen;
import de.solraria.DTCO_3_DOT_0.ChangeActivityService;
import de.solraria.DTCO_3_DOT_0.PairingController;
import de.solraria.DTCO_3_DOT_0.SessionData;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.reminder.ReminderActivity;
import de.solraria.reminder.ReminderService;
import de.solraria.util.CodeUtils;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import de.solraria.util.codec.TachoParser;
import de.solraria.util.codec.TachoRecord;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This class contains methods to be executed when an activity gets created, stopped or resumed. This class also deals with all the
 * communication between SmartLink Service and the app.
 * 
 *
 */
public class VdoCounter extends FragmentActivity implements ViewPager.OnPageChangeListener, android.view.View.OnClickListener, SessionListener,
		PairingController.PairingCallback, DrivingTimeFragment.ReminderListener {
	private ImageView driverStatusImage, smartLinkStatusImage;
	private TextView driverNameView, vehicleRegistrationView, changeActivityView;
	private LinearLayout cardAndVrnLayout;
	private ViewPager pager;
	private TabPagerAdapter pagerAdapter;
	private Button currentTabButton, dailyTabButton, weeklyTabButton, sendDataButton;
	/**
	 * Created on the thread that constructs the activity and used only for the reminder ticker;
	 * onDestroy clears everything posted to it.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Replaced with a new Runnable on each startReminderCountdown; clearReminder removes the
	 * current one from uiHandler.
	 */
	private Runnable reminderTicker;
	/**
	 * Static, so the value outlives a single instance of this activity within the process. True
	 * while a countdown is already running or after the user returned an empty reminder time;
	 * onResume checks it before starting another countdown.
	 */
	private static boolean reminderSuppressed;
	/**
	 * Milliseconds left until the stored reminder expiry; zero means no value is held.
	 */
	private long reminderRemainingMillis = 0;
	private SharedPreferences preferences;
	/**
	 * Read once in onCreate from the "is dtco connected" preference. It gates binding in onStart
	 * and unbinding in onStop.
	 */
	private boolean dtcoConnected;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; while null,
	 * connectSmartLink fails into its rebind path.
	 */
	private DeviceSession smartLinkClient = null;
	private SmartLinkService smartLinkService = null;
	/**
	 * Both start empty and are filled by decrypting stored preferences. If either is still empty,
	 * no bind is attempted.
	 */
	private String deviceAddress = "", devicePin = "";
	/**
	 * One record instance, passed by reference to TabPagerAdapter in onCreate. onPacket mutates it
	 * field by field, and the pages see the changes after notifyDataSetChanged.
	 */
	private TachoRecord drivingData = new TachoRecord();
	private Handler sendTimeoutHandler = null;
	/**
	 * Single reusable dialog created in onCreate; showConfirmDialog swaps its content each time it
	 * is used.
	 */
	private Dialog hmiDialog;
	private String driverName = "";
	private String cardNumber = "";
	/**
	 * Guards the change-activity tap so ChangeActivityService is not started again while the
	 * spinner is showing; hideSpinner resets it.
	 */
	private Boolean spinnerActive = false;
	private Handler spinnerHandler;

	/**
	 * Reads back the drawable id that updateDisplay stores as the image tag. Returns 0 when the
	 * tag is absent or is not an Integer, because unboxing null or a failed cast throws.
	 */
	private int tagValueOf(final ImageView driverStatusImage) {
		try {
			return (Integer) driverStatusImage.getTag();
		} catch (final Exception e) {
			return 0;
		}
	}

	/**
	 * Writes the record into the header. Record type 1 shows the driving image and disables
	 * tapping; 3 shows working, 4 availability, and any other value shows rest. The chosen
	 * drawable id is also kept as the tag so onSaveInstanceState can persist it. The registration
	 * view is filled from getCountry, which holds the "vrn" preference.
	 */
	private void updateDisplay(final TachoRecord sessionData) {

		driverNameView.setText(sessionData.getDriverId());
		vehicleRegistrationView.setText(sessionData.getCountry());
		if (sessionData.getRecordType() == 1) {
			driverStatusImage.setImageResource(R.drawable.driving);
			changeActivityView.setVisibility(View.GONE);
			driverStatusImage.setEnabled(false);
			driverStatusImage.setOnClickListener(null);
			driverStatusImage.setTag(R.drawable.driving);
		} else {
			if (sessionData.getRecordType() == 3) {
				driverStatusImage.setImageResource(R.drawable.working);
				driverStatusImage.setTag(R.drawable.working);
			} else if (sessionData.getRecordType() == 4) {
				driverStatusImage.setImageResource(R.drawable.availability);
				driverStatusImage.setTag(R.drawable.availability);
			} else {
				driverStatusImage.setImageResource(R.drawable.rest);
				driverStatusImage.setTag(R.drawable.rest);
			}
			driverStatusImage.setOnClickListener(this);
		}
		// For non-driving types, the change-activity control depends on the stored version: "3.0"
		// shows and enables it, while "2.2" hides and disables it. A null or empty version leaves
		// the visibility set above unchanged.
		if (sessionData.getRecordType() != 1) {
			if (DtcoUtils.getDtcoVersion(this) != null && !DtcoUtils.getDtcoVersion(this).isEmpty()
					&& !DtcoUtils.getDtcoVersion(this).equals("")) {
				if (Double.parseDouble(DtcoUtils.getDtcoVersion(this)) >= 3.0) {
					changeActivityView.setVisibility(View.VISIBLE);
					driverStatusImage.setEnabled(true);
				} else {
					changeActivityView.setVisibility(View.GONE);
					driverStatusImage.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Reuses hmiDialog: if it is showing it is hidden first, then its content is replaced with the
	 * confirm layout, and the cancel button dismisses it.
	 */
	private void showConfirmDialog(final String message) {
		if (hmiDialog.isShowing()) {
			hmiDialog.hide();
		}
		hmiDialog.setContentView(R.layout.confirm_hmi_dialog);
		final Button cancelButton = (Button) hmiDialog.findViewById(R.id.buton_cancel);
		final TextView messageView = (TextView) hmiDialog.findViewById(R.id.message);
		messageView.setText(message);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				hmiDialog.dismiss();
			}
		});
		// An exception from show() is swallowed, and in that case hideSpinner is skipped because
		// it comes after show.
		try {
			hmiDialog.show();
			hideSpinner();
		} catch (Exception e) {
		}
	}

	/**
	 * Local broadcast receiver that is registered in onConnected only for version 3.0 and above,
	 * and unregistered in onStop.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent != null) {
				final String infoMessage = intent.getStringExtra(MessagingConstants.showInfoDialogAction);
				final String statusMessage = intent.getStringExtra(MessagingConstants.statusMessageAction);
				// The status extra takes precedence over the info extra. Status "1" opens
				// ChangeActivityScreen with the current record type, and "0" starts pairing
				// through PairingController.
				if (statusMessage != null) {
					if (statusMessage.equalsIgnoreCase("1")) {
						hideSpinner();
						final Intent changeActivityIntent = new Intent(VdoCounter.this, ChangeActivityScreen.class);
						changeActivityIntent.putExtra("DrivingState", drivingData.getRecordType());
						startActivity(changeActivityIntent);
					} else if (statusMessage.equalsIgnoreCase("0")) {
						new PairingController(VdoCounter.this, VdoCounter.this, 1, VdoCounter.this);
					}
				} else if (infoMessage != null) {
					showConfirmDialog(infoMessage);
				}
				// For every non-null intent, whichever branch ran, ChangeActivityService is
				// stopped and polling is resumed by sending the first request again.
				stopService(new Intent(VdoCounter.this, ChangeActivityService.class));
				connectSmartLink();
			}
		}
	};

	/**
	 * Callbacks of the bind made in onStart, onError and connectSmartLink.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			BtUtils.writeLog("SERVICE BINDING - VdoCounter " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			// Gets the service from its local binder, opens a session for the stored address and
			// PIN, enables notifications, registers this activity as listener and starts polling.
			// On IOException the session stays null.
			smartLinkService = ((SmartLinkService.LocalBinder) service).getService();
			if (smartLinkService != null) {
				try {
					BtUtils.writeLog("Trying to fetch a client- VdoCounter " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
					smartLinkClient = smartLinkService.openSession(deviceAddress, devicePin, true);
					smartLinkClient.setNotifying(true);
					smartLinkClient.addListener(VdoCounter.this);
					connectSmartLink();
				} catch (final IOException e) {
					BtUtils.writeLog("IO Exception while trying to fetch a client - VdoCounter " + DtcoUtils.formatCurrentTimestamp(),
							"binder.txt");
					Log.getStackTraceString(e);
				}
			}
		}

		// Clears both references. A later connectSmartLink then throws on the null session and
		// falls into its rebind path.
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			BtUtils.writeLog("Service Disconnected - VdoCounter " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			smartLinkClient = null;
			smartLinkService = null;
		}
	};

	// ========================================================

	void dismissDialog() {
		// Closes whatever fragment is tagged "dialog", the tag shared by showInfoDialog and
		// showIconDialog. It is cast to DialogFragment.
		final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			final DialogFragment df = (DialogFragment) prev;
			df.dismiss();
		}
	}

	/**
	 * Request 121 is the one onReminderRequested uses to start ReminderActivity. Android delivers
	 * this result before onResume, so the flags set here decide what onResume does next.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 121:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					final String reminderTime = data.getStringExtra("reminder_time");
					// A non-empty "reminder_time" holds milliseconds and is stored as an absolute
					// expiry. For example, "600000" at time T stores T+600000 under
					// "reminder_millis", and the countdown then starts at 00:10:00. An empty value
					// suppresses the countdown, so onResume shows the placeholder instead.
					if (reminderTime.length() > 0) {
						final long alarmRemainingTime = Long.parseLong(reminderTime);
						reminderSuppressed = false;
						reminderRemainingMillis = alarmRemainingTime;
						Preferences.putLong(this, "reminder_millis", System.currentTimeMillis() + reminderRemainingMillis);
					} else {
						reminderSuppressed = true;
					}
				}
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Highlights the tab button for pages 0, 1 and 2; onClick maps the same buttons back to these
	 * indexes.
	 */
	@Override
	public void onPageSelected(final int position) {
		switch (position) {
		case 0:
			currentTabButton.setBackgroundResource(R.drawable.hover);
			dailyTabButton.setBackgroundResource(R.drawable.blue_outline_solid_black);
			weeklyTabButton.setBackgroundResource(R.drawable.blue_outline_solid_black);
			break;
		case 1:
			currentTabButton.setBackgroundResource(R.drawable.blue_outline_solid_black);
			dailyTabButton.setBackgroundResource(R.drawable.hover);
			weeklyTabButton.setBackgroundResource(R.drawable.blue_outline_solid_black);
			break;
		case 2:
			currentTabButton.setBackgroundResource(R.drawable.blue_outline_solid_black);
			dailyTabButton.setBackgroundResource(R.drawable.blue_outline_solid_black);
			weeklyTabButton.setBackgroundResource(R.drawable.hover);
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttachFragment(final Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	/**
	 * Only switches the status icon to offline; no reconnect is attempted here.
	 */
	@Override
	public void onDisconnected(final DeviceSession session) {
		updateSmartLinkStatus(false);
		BtUtils.writeLog("UNBINDING Service - connectionFailed " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
	}

	/**
	 * Unregistering before registering keeps one registration of messageReceiver when onConnected
	 * fires more than once for the same instance.
	 */
	@Override
	public void onConnected(final DeviceSession session) {
		updateSmartLinkStatus(true);
		if (!DtcoUtils.getDtcoVersion(this).isEmpty() && Double.parseDouble(DtcoUtils.getDtcoVersion(this)) >= 3.0) {
			android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
			android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
					new IntentFilter(MessagingConstants.communicateDataAction));
		}
	}

	/**
	 * If the manual alarm flag is "true", offers the delete-reminder dialog; otherwise opens
	 * ReminderActivity for result 121.
	 */
	@Override
	public void onReminderRequested() {
		final String isAlarmSet = Preferences.getString2(this, MessagingConstants.manualAlarmSetKey);
		if (isAlarmSet.equalsIgnoreCase("true")) {
			showReminderDialog();
		} else {
			final Intent intent = new Intent(this, ReminderActivity.class);
			startActivityForResult(intent, 121);
		}

	}

	/**
	 * Choice 0 cancels the ReminderService alarm using a PendingIntent built from the same service
	 * intent with request code 0. It also resets the stored alarm keys, stops the ticker and puts
	 * the placeholder back. Any other choice only closes the dialog. Both paths close the
	 * "reminder" dialog and clear reminderSuppressed so onResume can start a countdown again.
	 */
	void clearReminder(final int choice) {
		if (choice == 0) {
			final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			final Intent dialogIntent = new Intent(this, ReminderService.class);
			final PendingIntent pendingIntent = PendingIntent.getService(this, 0, dialogIntent, 0);
			alarmManager.cancel(pendingIntent);
			Preferences.putLong(this, MessagingConstants.alarmTimeKey, 0L);
			Preferences.putString(this, MessagingConstants.manualAlarmSetKey, "false");
			Preferences.putBoolean(this, MessagingConstants.alarmStatusKey, false);
			Preferences.putString(this, MessagingConstants.hourKey, "");
			Preferences.putString(this, MessagingConstants.minuteKey, "");
			uiHandler.removeCallbacks(reminderTicker);
			reminderRemainingMillis = 0;
			Toast.makeText(this, getResources().getString(R.string.reminder_deleted_new), Toast.LENGTH_LONG).show();
			final Fragment fragment = (Fragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
			final Drawable reminderIcon = getResources().getDrawable(R.drawable.reminder_icon);
			// Only the DrivingTimeFragment page shows reminder text; if another page is current,
			// the text is not changed.
			if (fragment instanceof DrivingTimeFragment) {
				final DrivingTimeFragment drivingTimeFragment = (DrivingTimeFragment) fragment;
				drivingTimeFragment.setReminderText("-:-:-", reminderIcon);
			}
		}
		final Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("reminder");
		if (dialogFragment != null) {
			DialogFragment dialog = (DialogFragment) dialogFragment;
			dialog.dismiss();
		}
		reminderSuppressed = false;

	}

	/**
	 * Only logs, and only while a session reference is held.
	 */
	@Override
	public void onClosed(final DeviceSession session) {
		if (smartLinkClient != null) {
			BtUtils.writeLog("VdoCounter  - sessionClosed ", "binder.txt");
		}
	}

	/**
	 * Marks the connection as lost in the icon, Home.connectionState and the "is dtco connected"
	 * preference. That preference is read in onCreate, so the next instance will not bind in
	 * onStart.
	 */
	@Override
	public void onConnectionLost(final DeviceSession session) {
		BtUtils.writeLog("VdoCounter  - connectionLost ", "binder.txt");
		updateSmartLinkStatus(false);
		Home.connectionState = 0;
		Preferences.putBoolean(this, "is dtco connected", false);
	}

	/**
	 * Only logs; the state value is ignored.
	 */
	@Override
	public void onStatus(final DeviceSession session, int state) {
		BtUtils.writeLog("VdoCounter  - sessionOpened ", "binder.txt");
	}

	/**
	 * Codes -8 and -7 unbind, ignoring the error when not bound, then reload the credentials and
	 * rebind, which reopens the session in onServiceConnected. If decryption fails, the previous
	 * address and PIN are used. Codes -1 and -2 resend the first request unless
	 * SharedState.readCount is 1. Any other code is only logged.
	 */
	@Override
	public void onError(final DeviceSession session, final SmartLinkError error) {
		BtUtils.writeLog("VDO Counter - Error Code -> " + error.getErrorCode() + " / " + DtcoUtils.formatCurrentTimestamp(),
				"binder.txt");
		if (error.getErrorCode() == -8 || error.getErrorCode() == -7) {
			try {
				unbindService(serviceConnection);
			} catch (final Exception e) {
				Log.getStackTraceString(e);
			} finally {
				// Rebind with the stored device credentials
				try {
					deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(VdoCounter.this),
							Preferences.getString2(VdoCounter.this, "device address"));
					devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(VdoCounter.this),
							Preferences.getString2(VdoCounter.this, "pin"));
				} catch (final Exception ee) {
					Log.getStackTraceString(ee);
				}
				if (!deviceAddress.equals("") && !devicePin.equals("")) {
					bindService(new Intent(this, SmartLinkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
				}

			}

		} else if (error.getErrorCode() == -1 || error.getErrorCode() == -2) {
			if (SharedState.readCount != 1) {
				connectSmartLink();
			}
		}
	}

	@Override
	public void onPacket(DeviceSession session, final Packet text) {
		try {
			// The payload drops the first 10 and the last 2 hex characters. For example, a
			// 30-character hex string yields characters 10 to 27, which is 18 characters. A string
			// shorter than 12 characters throws, and the outer catch swallows it.
			final String packet = text.toHexString();
			// Strip the frame header and the trailing checksum
			final String payload = packet.substring(10, packet.length() - 2);
			final int tagType = text.getType();

			// These two payloads clear the stored card number and restart polling from the first
			// request.
			if (payload.equalsIgnoreCase("7F2222") || payload.equalsIgnoreCase("7E")) {
				Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, "");
				connectSmartLink();
			}

			// Each response stores its values and requests the next record
			if (tagType == MessagingConstants.HexCodes.regionLevel && smartLinkService != null && smartLinkClient != null) {
				// A payload sharing the first 6 characters of write response 1 is checked against
				// all 8. An exact match requests F916, marks the record complete and stops. Any
				// other payload with that prefix marks the record incomplete, refreshes the pager
				// and header, and falls through to restart polling at the end.
				if (payload.substring(0, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoWriteResponse1.substring(0, 6))) {
					if (payload.substring(0, 8).equals(MessagingConstants.DtcoIdentifiers.dtcoWriteResponse1)) {
						smartLinkClient.sendTagged(
								smartLinkClient.write(BtUtils.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestF916)), 2);
						drivingData.setComplete(true);
						return;
					}
					drivingData.setComplete(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pagerAdapter.notifyDataSetChanged();
							updateDisplay(drivingData);
						}
					});
				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF931)) {
					// The next request is sent before decoding, so a decode failure still leaves
					// that request sent. The decoded driver name is also saved to preferences for
					// later screens.
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
							.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestF916Alt)), 2);
					
					drivingData.setDriverId(TachoParser.decodeText(payload));
					driverName = TachoParser.decodeText(payload);
					Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoDriverNameKey, driverName);
					return;

				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF916Alt)) {
					// The card number stored here is what onClick compares with the upload card.
					// If TachoParser.isVersionSupported is false, there is no return, so control
					// reaches the restart at the end and a new cycle begins without a display
					// refresh.
					cardNumber = TachoParser.decodeHexString(payload);
					Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, cardNumber);
					drivingData.setPlaceCode(TachoParser.decodeHexString(payload));
					if (TachoParser.isVersionSupported(this)) {
						smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
								.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestF903Alt)), 2);
						return;
					}
				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF903)) {
						smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
								.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestF930Alt)), 2);
						// The record type parsed here decides the status image in updateDisplay
						// and is passed as "DrivingState" to ChangeActivityScreen.
						drivingData.setRecordType(TachoParser.parseActivityType(payload));
						drivingData.setHeader(TachoParser.activityName(drivingData.getRecordType()));
						return;
				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseFD8D)) {
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
							.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestF938)), 2);
					drivingData.setDailyTotals(TachoParser.parseDailyTotals(payload));
					drivingData.setActivityNames(TachoParser.parseActivityNames(payload));
					return;
				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF938)) {
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
							.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestF927)), 2);
					// The start time is parsed first, and the date field then receives that same
					// value formatted as a duration.
					drivingData.setStartTime(TachoParser.parseRecordLength(payload));
					final String dailyDrivingTimeValue = TachoParser.formatDuration(drivingData.getStartTime());
					drivingData.setDate(dailyDrivingTimeValue);
					return;
				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF927)) {
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
							.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestF902Alt)), 2);
					drivingData.setEndTime(TachoParser.parseRecordSequence(payload));
					drivingData.setVehicleReg(TachoParser.parseActivityName(payload));
					return;
				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF902Alt)) {
					// The odometer value is stored before the FD01 request is sent, unlike most
					// branches, which send first.
					drivingData.setOdometer(TachoParser.parseHexCode(payload));
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
							.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestFD01)), 2);
					return;
				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseFD01)) {
					drivingData.setText7(TachoParser.parseSpeedValue(payload));
					drivingData.setText8(TachoParser.parseDistanceValue(payload));

					// With no stored version, the chain stops here without a display refresh or a
					// restart.
					if (DtcoUtils.getDtcoVersion(this) == null || DtcoUtils.getDtcoVersion(this).isEmpty()
							|| DtcoUtils.getDtcoVersion(this).equals("")) {
						return;
					}
					// A version containing protocolVersionTwoTwo, or one that parses to 3.0 or
					// above, continues to the extended FD8E request. For example, "2.0" skips it,
					// refreshes the display and restarts polling.
					if (DtcoUtils.getDtcoVersion(this).contains(
							MessagingConstants.DtcoIdentifiers.protocolVersionTwoTwo)
							|| Double.parseDouble(DtcoUtils.getDtcoVersion(this)) >= 3.0) {
						BtUtils.writeLog("sending - 9 - COMMAND_VDO1_EXTENDED (22FD8E) -> "
								+ DtcoUtils.formatCurrentTimestamp(), "vdocounter_screen.txt");
						smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
								.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestFD8E)), 2);
						return;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pagerAdapter.notifyDataSetChanged();
							updateDisplay(drivingData);
						}
					});
				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseFD8E)) {
					// Hex characters 6 to 10 are formatted as a duration, and characters 10 to 12
					// are kept as a plain number.
					drivingData.setText9(TachoParser.formatDuration(TachoParser.parseHex(payload, 6, 10)));
					drivingData.setText10("" + TachoParser.parseHex(payload, 10, 12));
					smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
							.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestFD8F)), 2);
					return;
				} else if (payload.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseFD8F)) {
					// Hex characters 6 to 34 and 38 to 46 are read as seven plus two 4-character
					// fields, each formatted as a duration. Characters 34 to 36 and 36 to 38 each
					// go through sumNibbles.
					drivingData.setText11(TachoParser.formatDuration(TachoParser.parseHex(payload, 6, 10)));
					drivingData.setText12(TachoParser.formatDuration(TachoParser.parseHex(payload, 10, 14)));
					drivingData.setText13(TachoParser.formatDuration(TachoParser.parseHex(payload, 14, 18)));
					drivingData.setText14(TachoParser.formatDuration(TachoParser.parseHex(payload, 18, 22)));
					drivingData.setText15(TachoParser.formatDuration(TachoParser.parseHex(payload, 22, 26)));
					drivingData.setText16(TachoParser.formatDuration(TachoParser.parseHex(payload, 26, 30)));
					// The raw value of characters 26 to 30 is saved unformatted under
					// "duration_current_rest", alongside its formatted text.
					Preferences.putString(this, "duration_current_rest", "" + TachoParser.parseHex(payload, 26, 30));
					drivingData.setText17(TachoParser.formatDuration(TachoParser.parseHex(payload, 30, 34)));
					drivingData.setText18("" + DtcoUtils.sumNibbles(payload.substring(34, 36)));
					drivingData.setText19("" + DtcoUtils.sumNibbles(payload.substring(36, 38)));
					drivingData.setText20(TachoParser.formatDuration(TachoParser.parseHex(payload, 38, 42)));
					drivingData.setText21(TachoParser.formatDuration(TachoParser.parseHex(payload, 42, 46)));
					// The country field is refreshed from the "vrn" preference because
					// updateDisplay shows it as the registration.
					drivingData.setCountry(Preferences.getString2(this, "vrn"));

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pagerAdapter.notifyDataSetChanged();
							updateDisplay(drivingData);

						}
					});

				} else {
					// Response codes not listed above are ignored and do not restart polling.
					return;
				}
				// Reached only by the incomplete write response, the unsupported-version F916Alt
				// branch, FD01 without the extended request, and FD8F. Each starts a new cycle
				// with the first request, so the display keeps refreshing while connected.
				connectSmartLink();
			}
		} catch (final Exception e) {
			// Any parse or send failure is swallowed, and polling then pauses until something
			// calls connectSmartLink again.
			Log.getStackTraceString(e);
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.equals(currentTabButton)) {
			pager.setCurrentItem(0);
		} else if (v.equals(dailyTabButton)) {
			pager.setCurrentItem(1);
		} else if (v.equals(weeklyTabButton)) {
			pager.setCurrentItem(2);
		} else if (v.equals(sendDataButton)) {

			// The upload card preference has ":::" removed before the comparison. For example,
			// "ABC:::" becomes "ABC", which must equal the card number read from the device, or
			// the mismatch dialog is shown.
			final String uploadCard = Preferences.getString2(this, "driverUploadCardNumber").replace(":::", "");
			final String dtcoCard = Preferences.getString2(this,
					MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey);
			if (!uploadCard.equals(dtcoCard)) {
				DtcoUtils.showCardMismatchDialog(this, 0);
			} else {
				// The button stays disabled for 30 seconds after a send, so this check keeps a
				// second tap from restarting the timeout.
				if (sendDataButton.isClickable() && sendDataButton.isEnabled()) {
					startSendTimeout();
				}
			}
		} else if (v.equals(cardAndVrnLayout)) {
			// Shows the name and card number last decoded in onPacket, or the saved card number
			// restored in onCreate.
			showInfoDialog(
					getResources().getString(R.string.driverdetails),
					getResources().getString(R.string.name) + " " + getResources().getString(R.string.colon) + " "
							+ driverName + "\n" + getResources().getString(R.string.cardno) + " "
							+ getResources().getString(R.string.colon) + " " + cardNumber, R.drawable.sfahrer);
		} else if (v.equals(changeActivityView) || v.equals(driverStatusImage)) {
			// Unbinds first, ignoring the error when not bound, then starts ChangeActivityService
			// and shows the spinner. messageReceiver, onConfirm, onDismiss or the 6-second
			// fallback ends the spinner again.
			if (!spinnerActive) {
				try {
					unbindService(serviceConnection);
				} catch (final Exception e) {
				}
				startService(new Intent(VdoCounter.this, ChangeActivityService.class));
				spinnerActive = true;
				showSpinner();
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vdo_counter_container);
		SessionData.getInstance();
		smartLinkStatusImage = (ImageView) findViewById(R.id.sl_on_off);
		sendDataButton = (Button) findViewById(R.id.sendDataBtn);
		driverStatusImage = (ImageView) findViewById(R.id.driverstatusimage);
		driverNameView = (TextView) findViewById(R.id.drivername);
		vehicleRegistrationView = (TextView) findViewById(R.id.vehicleRegistrationNumber);
		changeActivityView = (TextView) findViewById(R.id.change_activity);
		currentTabButton = (Button) findViewById(R.id.CurrentTabBtn);
		dailyTabButton = (Button) findViewById(R.id.dailyTabBtn);
		weeklyTabButton = (Button) findViewById(R.id.WeeklyTabBtn);
		cardAndVrnLayout = (LinearLayout) findViewById(R.id.card_nd_vrn_space);
		currentTabButton.setBackgroundResource(R.drawable.hover);
		changeActivityView.setOnClickListener(this);
		sendDataButton.setOnClickListener(this);
		currentTabButton.setOnClickListener(this);
		dailyTabButton.setOnClickListener(this);
		weeklyTabButton.setOnClickListener(this);
		cardAndVrnLayout.setOnClickListener(this);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);
		// With three pages, an offscreen limit of 2 keeps all of them alive, so the pages stay
		// attached while the reminder ticker and onResume look up the current one.
		pager.setOffscreenPageLimit(2);
		// The adapter receives the same drivingData instance that onPacket fills.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), drivingData);
		pager.setAdapter(pagerAdapter);
		final Button quitButton = (Button) findViewById(R.id.back_Button_remote);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The connection flag is read only here; later changes to the preference are not seen by
		// this instance.
		dtcoConnected = Preferences.getBoolean2(this, "is dtco connected");
		updateSmartLinkStatus(dtcoConnected);
		quitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onBackPressed();
			}
		});
		smartLinkStatusImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Toast.makeText(
						VdoCounter.this,
						getResources().getString(R.string.lastupdatedon) + "  "
								+ preferences.getString("connectionestablished", ""), Toast.LENGTH_SHORT).show();
			}
		});
		drivingData.setCountry(Preferences.getString2(this, "vrn"));
		
		// Restores the header from keys written in onSaveInstanceState. The "activty" key holds a
		// drawable id, which is used both as the image and as the tag.
		if (savedInstanceState != null) {
			driverNameView.setText(savedInstanceState.getString("drivername"));
			vehicleRegistrationView.setText(savedInstanceState.getString("vrn"));
			cardNumber = savedInstanceState.getString("card_number");
			final int activityState = savedInstanceState.getInt("activty");
			driverStatusImage.setImageResource(activityState);
			driverStatusImage.setTag(savedInstanceState.getInt("activty"));
		}
		// Reset because the static flag may still hold a value from an earlier instance.
		reminderSuppressed = false;
		hmiDialog = new Dialog(this);
		hmiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops all pending reminder ticks so the ticker stops posting itself after destruction.
		uiHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final String isAlarmSet = Preferences.getString2(VdoCounter.this, MessagingConstants.manualAlarmSetKey);
		// Starts the countdown only when the manual alarm flag is "true" and no countdown is
		// suppressed; otherwise shows the placeholder on the driving-time page.
		if (isAlarmSet.equalsIgnoreCase("true") && !reminderSuppressed) {
			startReminderCountdown();
		} else {
			final Fragment fragment = (Fragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
			final Drawable reminderIcon = getResources().getDrawable(R.drawable.reminder_icon);
			if (fragment instanceof DrivingTimeFragment) {
				final DrivingTimeFragment drivingTimeFragment = (DrivingTimeFragment) fragment;
				drivingTimeFragment.setReminderText("-:-:-", reminderIcon);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Keys must match the ones read in onCreate, including the "activty" spelling.
		super.onSaveInstanceState(outState);
		outState.putString("drivername", driverNameView.getText().toString());
		outState.putString("vrn", vehicleRegistrationView.getText().toString());
		outState.putString("card_number", cardNumber);
		outState.putInt("activty", tagValueOf(driverStatusImage));
	}

	/**
	 * The device id is the key for decrypting both stored values. If decryption fails, the fields
	 * keep their earlier values, which are empty on the first start, so no bind is made.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(VdoCounter.this),
					Preferences.getString2(VdoCounter.this, "device address"));
			devicePin = AesCipher
					.decrypt(DtcoUtils.getDeviceId(VdoCounter.this), Preferences.getString2(VdoCounter.this, "pin"));
		} catch (final Exception e) {
			Log.getStackTraceString(e);
		}
		if (!deviceAddress.equals("") && !devicePin.equals("") && dtcoConnected) {
			bindService(new Intent(this, SmartLinkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the change-activity service and the receiver, so no broadcast reaches this screen
		// while it is stopped.
		stopService(new Intent(VdoCounter.this, ChangeActivityService.class));
		android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		if (dtcoConnected) {
			// Any exception from removing the listener or unbinding is logged and ignored.
			try {
				BtUtils.writeLog("UNBINDING Service - VdoCounter -" + BtUtils.getTimestamp(), "binder.txt");
				smartLinkClient.removeListener(this);
				unbindService(serviceConnection);
			} catch (final Exception e) {
				BtUtils.writeLog("UNBINDING Service - VdoCounter -> Exception .. no harm -" + BtUtils.getTimestamp(),
						"binder.txt");
				Log.getStackTraceString(e);
			}
		}
		// Dropping both references makes the next onServiceConnected open a fresh session.
		if (smartLinkClient != null) {
			smartLinkClient = null;
			smartLinkService = null;
		}

	}

	/**
	 * Shows nothing while a "dialog" fragment exists, so repeated taps don't stack dialogs;
	 * dismissDialog closes it through the same tag.
	 */
	void showInfoDialog(final String heading, final String message, final int icon) {
		final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev == null) {
			final SingleImageAlertDialog df = SingleImageAlertDialog.newInstance(heading, message, icon);
			df.show(getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Shares the "dialog" tag with showInfoDialog, so only one of the two can be open at a time.
	 */
	void showIconDialog(final String heading, final String message, final int icon1, final int icon2) {
		final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev == null) {
			final TwoImageAlertDialog df = TwoImageAlertDialog.newInstance(heading, message, icon1, icon2);
			df.show(getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Uses the "reminder" tag, which clearReminder looks up to dismiss this dialog.
	 */
	void showReminderDialog() {
		final Fragment prev = getSupportFragmentManager().findFragmentByTag("reminder");
		if (prev == null) {
			final DeleteReminderDialog df = DeleteReminderDialog.newInstance("");
			df.show(getSupportFragmentManager(), "reminder");
		}
	}

	// SMARTLINK METHODS

	private void updateSmartLinkStatus(final boolean connection) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (smartLinkStatusImage != null) {
					if (connection) {
						smartLinkStatusImage.setImageResource(R.drawable.smartlink_online_small);
					} else {
						smartLinkStatusImage.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	/**
	 * Sends the F906 request with tag 2 to start a polling cycle, but only when
	 * CodeUtils.isDtcoConnected holds. Any failure, including a null session, unbinds, reloads the
	 * credentials and rebinds. onServiceConnected then opens a session and calls this method
	 * again.
	 */
	public void connectSmartLink() {
		if (CodeUtils.isDtcoConnected(this)) {
			try {
				smartLinkClient.sendTagged(smartLinkClient.write(BtUtils
						.hexToBytes(MessagingConstants.DtcoIdentifiers.dtcoRequestF906)), 2);
			} catch (Exception e) {
				// Sending failed: rebind to the SmartLink service
				try {
					unbindService(serviceConnection);
				} catch (Exception e1) {
					BtUtils.writeLog("VDOCounter - Exception generated  / " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
				}
				try {
					deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(VdoCounter.this),
							Preferences.getString2(VdoCounter.this, "device address"));
					devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(VdoCounter.this),
							Preferences.getString2(VdoCounter.this, "pin"));
				} catch (final Exception ee) {
					Log.getStackTraceString(ee);
				}
				if (!deviceAddress.equals("") && !devicePin.equals("")) {
					bindService(new Intent(VdoCounter.this, SmartLinkService.class), serviceConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Pairing callback; it does the same as the status "1" broadcast and opens
	 * ChangeActivityScreen with the current record type.
	 */
	@Override
	public void onConfirm() {
		hideSpinner();
		final Intent changeActivityIntent = new Intent(VdoCounter.this, ChangeActivityScreen.class);
		changeActivityIntent.putExtra("DrivingState", drivingData.getRecordType());
		startActivity(changeActivityIntent);
	}

	/**
	 * Pairing callback that only ends the spinner, which frees the change-activity tap again.
	 */
	@Override
	public void onDismiss() {
		hideSpinner();
	}

	/**
	 * Starts the frame animation and posts a 6000 ms fallback on a main-looper handler that hides
	 * the spinner if nothing else does. This resets spinnerActive, so the change-activity tap
	 * works again.
	 */
	private void showSpinner() {
		final ImageView imageView = ((ImageView) findViewById(R.id.spinnerImg));
		imageView.setVisibility(View.VISIBLE);
		imageView.setBackgroundResource(R.drawable.spinner);
		final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
		frameAnimation.start();
		spinnerHandler = new Handler();
		try {
			spinnerHandler.removeCallbacksAndMessages(null);
			spinnerHandler = new Handler(Looper.getMainLooper());
			Runnable spinnerNotResponding = new Runnable() {
				@Override
				public void run() {
					hideSpinner();
					spinnerHandler.removeCallbacksAndMessages(null);
				}

			};
			spinnerHandler.postDelayed(spinnerNotResponding, 6000L);
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	/**
	 * Clearing the flag before hiding lets the next change-activity tap start the service again.
	 */
	public void hideSpinner() {
		spinnerActive = false;
		((ImageView) findViewById(R.id.spinnerImg)).setVisibility(View.GONE);
	}

	/**
	 * Marks the countdown as running so onResume does not start another. The expiry is the
	 * absolute time in "reminder_millis". reminderRemainingMillis is seeded from it only when no
	 * value is held, and the ticker recomputes it on every tick.
	 */
	private void startReminderCountdown() {
		reminderSuppressed = true;
		final Drawable reminderIcon = getResources().getDrawable(R.drawable.reminder_icon_white);
		long startTimer = Preferences.getLong2(this, "reminder_millis") - System.currentTimeMillis();
		final long expiryTimeStamp = Preferences.getLong2(this, "reminder_millis");
		if (startTimer != 0) {
			if (reminderRemainingMillis == 0) {
				reminderRemainingMillis = startTimer;
			}
		}
		reminderTicker = new Runnable() {

			@Override
			public void run() {
				// For example, 3,725,000 ms left gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720
				// = 5 seconds, which is shown as "01:02:05".
				reminderRemainingMillis = expiryTimeStamp - System.currentTimeMillis();
				if (reminderRemainingMillis >= 0) {
					final String remainingTimer = String.format(
							"%02d:%02d:%02d",
							TimeUnit.MILLISECONDS.toHours(reminderRemainingMillis),
							TimeUnit.MILLISECONDS.toMinutes(reminderRemainingMillis)
									- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(reminderRemainingMillis)),
							TimeUnit.MILLISECONDS.toSeconds(reminderRemainingMillis)
									- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(reminderRemainingMillis)));
					final Fragment fragment = (Fragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
					if (fragment instanceof DrivingTimeFragment) {
						final DrivingTimeFragment drivingTimeFragment = (DrivingTimeFragment) fragment;
						drivingTimeFragment.setReminderText(remainingTimer, reminderIcon);
					}
					// Reschedules itself every second while time remains. Once the value turns
					// negative, it shows the placeholder and stops posting.
					uiHandler.postDelayed(this, 1000L);
				} else {
					final Drawable reminderIcon = getResources().getDrawable(R.drawable.reminder_icon);
					final Fragment fragment = (Fragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
					if (fragment instanceof DrivingTimeFragment) {
						final DrivingTimeFragment drivingTimeFragment = (DrivingTimeFragment) fragment;
						drivingTimeFragment.setReminderText("-:-:-", reminderIcon);
					}
				}
			}
		};

		// Removes any queued copy of this runnable, then posts it with no delay for the first
		// tick.
		uiHandler.removeCallbacks(reminderTicker);
		uiHandler.postDelayed(reminderTicker, 0);
	}

	/**
	 * Shows the slow-internet warning and locks the send button. After 30000 ms the button is
	 * unlocked and a slow-internet toast appears.
	 */
	private void startSendTimeout() {
		DtcoUtils.showSlowInternetWarning(this);
		sendDataButton.setEnabled(false);
		sendDataButton.setClickable(false);
		sendTimeoutHandler = new Handler();
		Runnable resetSending = new Runnable() {

			@Override
			public void run() {
				sendDataButton.setEnabled(true);
				sendDataButton.setClickable(true);
				sendTimeoutHandler.removeCallbacksAndMessages(null);
				Toast.makeText(VdoCounter.this, getResources().getString(R.string.slow_internet), Toast.LENGTH_LONG).show();

			}
		};
		sendTimeoutHandler.postDelayed(resetSending, 30000);

	}

}
