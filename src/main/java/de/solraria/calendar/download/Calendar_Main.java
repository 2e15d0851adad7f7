/*
 * Shows a month grid of days, each marked with an event count taken from records that a bound
 * SmartLinkService session downloads as hex text, and opens a detail screen for a tapped day.
 * onStart decrypts the stored device address and pin and binds the service; onServiceConnected
 * opens a DeviceSession, registers this activity as its listener and sends the first request.
 * onPacket then walks a chain of request and reply pairs that fills calendarData until
 * showDriverInfo asks whether to download. Confirming sends an init command, after which type 0x01
 * packets are gathered in dataChunks until a shorter one ends the transfer; the joined text is
 * parsed by processCalendarData into records, countryLog and odometerLog and saved in preferences,
 * so a later start or a declined download can replay it. Each showMonth builds a new
 * CalendarDayAdapter that counts events from records in its constructor, so records must be set
 * before the grid is rebuilt.
 */
package de.solraria.calendar.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.command.PacketCommands;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import com.google.gson.Gson;

import de.solraria.DialogFragments.SingleButtonDialog;
import de.solraria.calendar.model.CalendarEntry;
import de.solraria.crypto.AesCipher;
import de.solraria.messaging.MessagingConstants.DtcoIdentifiers;
import de.solraria.messaging.MessagingConstants.HexCodes;
import de.solraria.model.Attachment;
import de.solraria.model.AttachmentList;
import de.solraria.model.Slot;
import de.solraria.model.SlotList;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.CodeUtils;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import de.solraria.util.codec.TachoParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves as the click listener for the month navigation and edit buttons, and as the listener that
 * receives packets, errors and disconnect events from the DeviceSession.
 */
public class Calendar_Main extends FragmentActivity implements
		OnClickListener, SessionListener {

	private static final String TAG = Calendar_Main.class.getSimpleName();
	private Context context;
	/**
	 * Replaced by a new instance on every showMonth; its per-day counts are fixed when it is
	 * built, so it must be rebuilt to reflect new records.
	 */
	private Calendar_Main.CalendarDayAdapter dayAdapter;
	/**
	 * Set to the first day of the shown month by showMonth; the header button text is formatted
	 * from it.
	 */
	private Calendar calendar;
	private TextView headView;
	private Button currentMonthButton, editButton;
	private ImageView prevButton, nextButton, smartLinkStatusIcon, backButton;
	private GridView calendarGrid;
	private View lastSyncedView;
	private ImageView icon;
	private TextView driverNameView, cardNumberView;
	private SharedPreferences preferences;
	/**
	 * month is 1-based (1 to 12), unlike Calendar.MONTH; showMonth and the adapter subtract one
	 * where a 0-based value is needed.
	 */
	private int month, year;
	/**
	 * Reset by requestCalendarData, then filled with the hex body of each type 0x01 packet until
	 * the transfer ends in onPacket.
	 */
	private ArrayList<String> dataChunks;
	private String cardNumber, driverName, vrn;
	String driverActivityIcon = "";
	private String errorText = "";
	/**
	 * Filled by parseCalendarData only when the payload has the matching key; stays null
	 * otherwise, and the day click handler then falls into its catch and shows the no-data toast.
	 */
	private SlotList odometerLog;
	private AttachmentList countryLog;
	private String storedData;
	/**
	 * Gates the replay of the stored "datalist" text in onConfigurationChanged.
	 */
	private boolean hasSavedData = false;
	/**
	 * Set by the first back key press while the progress dialog shows; reset in onStart, onResume,
	 * onStop and by the update menu item. While set, onPacket sends no further set commands and a
	 * rebound session sends an empty write instead of the first request.
	 */
	private boolean cancelled = false;
	String privilegeData;
	MenuItem updateMenuItem;
	int uploadStatus = 0;
	/**
	 * Cleared once a day's detail screen is opened, which suppresses the error toast in onError
	 * from then on.
	 */
	private boolean showErrorToast = true;
	boolean created = false;
	private String logMessage = "";

	/**
	 * Returns the full printStackTrace text of the exception, used to build log messages.
	 */
	public static String stackTraceToString(Exception e) {
		StringWriter writer2 = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer2);
		e.printStackTrace(printWriter);
		String s = writer2.toString();
		return s;
	}

	/**
	 * onCreate assigns a ProgressDialog so dismissProgress has an object to test;
	 * showProgressDialog replaces it with a new Dialog each call.
	 */
	private Dialog progressDialog = null;
	private String serverDriverName = "";
	private String driverNameValue = "";
	Dialog alertDialog;
	CalendarEntry calendarData;
	private String response;
	/**
	 * Packet type of the most recent packet; onPacket branches on it.
	 */
	private int commandId;

	/**
	 * Populates the calendar with month values
	 * 
	 * @param month
	 * @param year
	 */
	private void showMonth(int month, int year) {
		// The adapter reads records in its constructor, so this must run after processCalendarData
		// has set them for the new counts to appear.
		dayAdapter = new CalendarDayAdapter(
				getApplicationContext(),
				R.id.calendar_day_gridcell,
				month, year);
		// Calendar months are 0-based, so month 3 here sets Calendar.MARCH, day 1.
		calendar.set(year, month - 1, 1);
		// runOnUiThread runs the block at once on the UI thread and posts it otherwise, so callers
		// from session callbacks can use this method too.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM yyyy");
				currentMonthButton.setText(sdf2.format(calendar.getTime()));

				// The adapter is notified before being attached; setAdapter then makes the grid
				// redraw from the new cells.
				dayAdapter.notifyDataSetChanged();
				calendarGrid.setAdapter(dayAdapter);
			}
		});
	}

	/**
	 * Formats the millisecond time as "dd.MM.yyyy | HH:mm" and stores it as the last synced date;
	 * a value of zero stores nothing. checkLastUpdate only replays saved data when this stored
	 * text is non-empty.
	 */
	private void showLastUpdated(long mli) {
		if (mli != 0) {

			SimpleDateFormat dateFormatter = null;
			dateFormatter = (SimpleDateFormat) SimpleDateFormat
					.getDateTimeInstance();
			dateFormatter.applyPattern("dd.MM.yyyy | HH:mm");
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(mli);
			String dateStr = dateFormatter.format(calendar.getTime());
			Preferences.setLastSyncedDate(this, mli == 0 ? "" : dateStr);
		}
	}

	private void showProgressDialog(String headline, String message) {
		// A fresh dialog is built on every call, so the spinner animation, texts and key listener
		// always belong to the dialog that is shown.
		progressDialog = new Dialog(this,
				R.style.dialog_notitle2);
		progressDialog.setContentView(R.layout.customprogressdialog);

		final TextView headtextView = (TextView) progressDialog
				.findViewById(R.id.progress_head);
		final TextView textView = (TextView) progressDialog
				.findViewById(R.id.progress_message);
		final ImageView progressbar = (ImageView) progressDialog
				.findViewById(R.id.progressBar);
		progressbar.setBackgroundResource(R.drawable.spinner);
		AnimationDrawable rocketAnimation = (AnimationDrawable) progressbar
				.getBackground();
		rocketAnimation.start();

		headtextView.setText(headline);
		textView.setText(message);

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog.setCanceledOnTouchOutside(false);
			// Any exception from show() is ignored, leaving the dialog hidden while the rest of
			// the setup still runs.
			try {
				progressDialog.show();
			} catch (Exception e) {
			}
			// Not cancelable, so the back key does not close the dialog; it only reaches the key
			// listener below.
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(final DialogInterface arg0, int keyCode,
						final KeyEvent event) {

					// Only the first back press acts; cancelled stays true until a lifecycle
					// method or the update menu item resets it.
					if (keyCode == KeyEvent.KEYCODE_BACK && !cancelled) {
						cancelled = true;
						headtextView.setVisibility(View.GONE);
						textView.setText(getResources().getString(
								R.string.cancel_cal_download));
						// Dropping the session reference stops onPacket from sending further
						// requests, since each send there checks for null.
						smartLinkClient = null;
						// After 4000 ms the service is unbound and bound again; the new
						// onServiceConnected sees cancelled and sends an empty write instead of
						// restarting the request chain.
						Handler han = new Handler();
						// Rebind to the service after a short delay to reset the session
						han.postDelayed(new Runnable() {

							@Override
							public void run() {
								unbindService(serviceConnection);
								try {
									deviceAddress = AesCipher.decrypt(
											DtcoUtils.getDeviceId(Calendar_Main.this),
											Preferences.getString2(
													Calendar_Main.this,
													"device address"));
									pin = AesCipher.decrypt(DtcoUtils
											.getDeviceId(Calendar_Main.this), Preferences
											.getString2(Calendar_Main.this, "pin"));
								} catch (Exception e) {
									Log.getStackTraceString(e);
								}

								// If decryption threw, the previous address and pin are kept;
								// binding happens only when both are non-empty.
								if (!deviceAddress.equals("")
										&& !pin.equals("")) {
									Intent intent = new Intent(
											Calendar_Main.this,
											SmartLinkService.class);
									bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
								}
							}
						}, 4000);
					}
					// Returning false leaves normal key handling in place; since the dialog is not
					// cancelable it stays up, showing the cancel message, until dismissProgress
					// runs.
					return false;
				}

			});

		}
	}

	private void parseCalendarData(Map<String, String> allData) {
		// The country list starts with a two-hex-digit entry count, followed by entries of 20 hex
		// characters each: 8 hex digits of seconds, 2 decimal digits of mode, 2 characters of
		// country code and 2 of region code. With a count of 3, i takes 2, 22 and 42, giving
		// exactly three entries; a count of 0 gives none.
		String runData = allData.get("050600");

		if (runData != null) {
			int colCount = Integer.parseInt(runData.substring(0, 2), 16);
			countryLog = new AttachmentList(colCount);
			for (int i = 2; i < colCount * 20; i += 20) {
				Attachment attachment = new Attachment();
				int position2 = i + 8;
				int position3 = i + 10;
				int position4 = i + 12;
				// The mode is parsed as a decimal number, not hex, before
				// CodeUtils.isSupportedMode decides the selected flag.
				attachment.selected = CodeUtils.isSupportedMode(Integer
						.parseInt(runData.substring(position2, position3)));
				attachment.title = CodeUtils.getCountryName(
						runData.substring(position3, position4), this);

				// Only when the country resolves to the R.string.spain text is the region name
				// read, kept in path and appended to the title in parentheses.
				if (attachment.title.equals(getString(R.string.spain))) {
					attachment.path = CodeUtils.getRegionName(
							runData.substring(position4, i + 14), this);
					attachment.title += "(" + attachment.path + ")";
				} else {
					attachment.path = null;
				}
				long oldTimestamp = Long.parseLong(
						runData.substring(i, position2), 16);
				// Seconds become milliseconds so the value can feed a java.util.Date in the click
				// handler.
				attachment.timestamp = oldTimestamp * 1000;
				countryLog.items.add(attachment);
			}
		}

		runData = allData.get("050500");
		if (runData != null) {
			// This list has a four-hex-digit entry count and entries of 62 hex characters; of each
			// entry only the first 28 are read: 6 hex for rowIndex, 6 for colIndex, then 8 each
			// for start and end seconds. With a count of 2, i takes 4 and 66, both below 124.
			int colCount = Integer.parseInt(runData.substring(0, 4), 16);
			odometerLog = new SlotList(colCount);
			for (int i = 4; i < colCount * 62; i += 62) {
				Slot slot = new Slot();
				int position2 = i + 6;
				int position3 = position2 + 6;
				int position4 = position3 + 8;

				slot.rowIndex = Integer
						.parseInt(runData.substring(i, position2), 16);
				slot.colIndex = Integer.parseInt(
						runData.substring(position2, position3), 16);
				slot.startTime = Long.parseLong(
						runData.substring(position3, position4), 16) * 1000;
				slot.endTime = Long.parseLong(
						runData.substring(position4, position4 + 8), 16) * 1000;
				odometerLog.slots.add(slot);
			}
		}
	}

	private void updateSmartLinkIcon(final boolean connected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped while the view is null, so calls made before the layout is bound leave
				// the icon unchanged.
				if (smartLinkStatusIcon != null) {
					smartLinkStatusIcon
							.setImageResource(true == connected ? R.drawable.smartlink_online_small
									: R.drawable.smartlink_offline_small);

				}

			}
		});
	}

	/**
	 * Null until the first payload is parsed; each string is one record whose characters 8 to 16
	 * hold hex seconds. checkLastUpdate only loads saved data while this is null.
	 */
	private ArrayList<String> records = null;

	private void processCalendarData(String jtgMessage) {
		// Parses the full payload text; any parse error propagates to the caller, and
		// onCalendarDataReceived, the download dialog's no button and onConfigurationChanged each
		// catch it.
		logMessage = "General \n | listProcess \n | List process Started \n\n";

		Map<String, String> dataLists = new HashMap<String, String>();
		// Splits the text into keyed lists: 6 characters of key, 4 hex digits of length in bytes,
		// then twice that many hex characters. A length field of 0x0003 gives 3 * 2 + 10 = 16
		// characters in all, the payload being characters 10 to 16. A declared length longer than
		// what remains ends the split; a repeated key overwrites the earlier list.
		while (!jtgMessage.equals("")) {
			int datalist_len = (Integer.parseInt(jtgMessage.substring(6, 10),
					16)) * 2 + 10;
			if (datalist_len > jtgMessage.length()) {
				jtgMessage = "";
			} else {
				dataLists.put(jtgMessage.substring(0, 6),
						jtgMessage.substring(10, datalist_len));

				if (jtgMessage.substring(0, 6).equals("")) {
					boolean error = false;

				}
				jtgMessage = jtgMessage.substring(datalist_len);
			}
		}
		// The list under this key is required; if it is absent, the substring calls below throw.
		String driverData = dataLists.get("050400");
		parseCalendarData(dataLists);

		// The first two 4-hex-digit header fields are byte counts, doubled to hex characters. With
		// header "00100004", samplecnt_len is 32 and countryEventCount_len is 8; after dropping
		// the header, countryData is everything from character 32 on.
		int samplecnt_len = Integer.parseInt(
				driverData.substring(0, 4), 16) * 2;
		int countryEventCount_len = Integer.parseInt(
				driverData.substring(4, 8), 16) * 2;
		driverData = driverData.substring(8);
		String countryData = driverData.substring(samplecnt_len);
		// The head kept is countryEventCount_len characters plus twice the 4-hex-digit field found
		// 4 to 8 characters after that point; if that field reads 0x0006, 8 + 12 = 20 characters
		// are appended behind countryData.
		String oldData = driverData.substring(0, countryEventCount_len
				+ Integer.parseInt(
						driverData.substring(countryEventCount_len + 4,
								countryEventCount_len + 8), 16) * 2);
		countryData = countryData.concat(oldData);

		ArrayList<String> rcords = new ArrayList<String>();
		// Each record's byte length sits in characters 4 to 8; 0x0010 means a 32-character record.
		// Records are taken while the length is non-zero and fits the remaining text; a zero
		// length or one too long ends the loop.
		while (!countryData.equals("")) {
			int record_len = Integer.parseInt(countryData.substring(4, 8), 16) * 2;
			if ((record_len != 0 && record_len <= countryData.length())) {
				rcords.add(countryData.substring(0, record_len));
				countryData = countryData.substring(record_len);
			} else {
				if (record_len == 0) {
					record_len += 12;
					countryData = countryData.substring(record_len);
					break;
				} else {
					break;
				}
			}
		}

		for (String record : rcords) {
			long seconds = Long.parseLong(record.substring(8, 16), 16);

			Date dat = new Date((long) seconds * 1000);

			String flags = record.substring(24);
			for (int j = 1; j <= flags.length() / 4; j++) {

			}
		}

		// The new records replace the old ones before the grid is rebuilt, so the new adapter
		// counts from them; the progress dialog is closed afterwards.
		records = rcords;
		showMonth(month, year);

		dismissProgress();
	}

	private void checkLastUpdate() {
		String lastUpdatedDate = Preferences.getLastSyncedDate(this);
		// the calendar of the last download shows until another is read, with or without a connection
		if (lastUpdatedDate != null && lastUpdatedDate.length() > 0 && records == null) {
			processCalendarData(Preferences.getCalendarData(this));
		}
	}

	private void showDownloadProgress() {
		showProgressDialog(
				getResources().getString(R.string.downloadinprogress),
				getResources().getString(R.string.updateprogressmessage));
	}

	private void dismissProgress() {
		// Works whether the dialog was never shown, already dismissed or is still the
		// ProgressDialog from onCreate.
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showDownloadConfirm() {
		// Reuses the single dialog built in onCreate, resetting its content view and listeners
		// each time it is offered.
		alertDialog.setContentView(R.layout.alert_view_title);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		TextView title = (TextView) alertDialog.findViewById(R.id.alert_title);
		TextView message = (TextView) alertDialog
				.findViewById(R.id.alert_message);
		title.setText(getString(R.string.calendar_data_download_title));
		message.setText(getString(R.string.calendar_data_download_message));

		Button yesButton = (Button) alertDialog
				.findViewById(R.id.alert_button_yes);
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// HexCodes.regionEnabled is shared static state; it is set here, and cleared on
				// decline, on errors, on each type 0x01 packet and when data arrives. The progress
				// dialog is up before the init command goes out, so the packet handler always has
				// one to dismiss.
				HexCodes.regionEnabled = true;
				dayAdapter.notifyDataSetChanged();
				showDownloadProgress();
				alertDialog.cancel();
				requestCalendarData();
			}
		});

		Button noButton = (Button) alertDialog
				.findViewById(R.id.alert_button_no);
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				HexCodes.regionEnabled = false;
				alertDialog.cancel();
				// Declining replays the payload stored by the last completed download; failures
				// are only logged and the grid keeps its current state.
				String savedData = Preferences.getCalendarData(Calendar_Main.this);
				String str1 = "Prefrences Data \n\n " + savedData;
				CodeUtils.doNothing(str1, "Prefences.txt");
				if (savedData != null && !"".equals(savedData)) {

					try {
						processCalendarData(savedData);
					} catch (Exception e) {
						errorText = stackTraceToString(e);
						logMessage = "Error \n | downloadCalendarData \n | "
								+ errorText + "\n\n";
						CodeUtils.doNothing(logMessage, "CalendarLogFile.txt");
						Log.getStackTraceString(e);
					}
				}
			}
		});
		// isShowing is checked before posting, so a dialog already on screen is not shown again.
		if (!alertDialog.isShowing())
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						alertDialog.show();
					} catch (Exception e) {

					}
				}
			});

	}

	private void requestCalendarData() {
		// The chunk list is reset before the init command so a new download never appends to an
		// earlier one.
		dataChunks = new ArrayList<String>();
		smartLinkClient.sendTagged(PacketCommands.initCommand(smartLinkClient),
				2);
	}

	/**
	 * Connection loss and status reports need no action here; onClosed and onDisconnected update
	 * the icon.
	 */
	@Override
	public void onConnectionLost(DeviceSession session) {

	}

	@Override
	public void onStatus(DeviceSession deviceSession, int errorCode) {

	}

	@Override
	public void onError(DeviceSession deviceSession, SmartLinkError errorCode) {
		// Runs on the UI thread because it builds a toast and closes the progress dialog; the
		// toast is skipped once a detail screen has been opened.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HexCodes.regionEnabled = false;
				try {
					if (showErrorToast) {
						Toast toast = Toast.makeText(
								Calendar_Main.this,
								getResources()
										.getString(R.string.errorDownload),
								Toast.LENGTH_LONG);
						toast.show();
					}
				} catch (Exception e) {
				}
				onDownloadFailed(getResources().getString(
						R.string.errorDownload));
			}
		});

	}

	Gson gson;
	private String dataText = "";
	String statusText = "";

	private boolean downloadRunning = false;

	@Override
	public void onPacket(DeviceSession session, Packet arg1) {
		try {
			response = arg1.toHexString();
			// Keeps the hex text without its first ten and last two characters; a 20-character
			// packet yields characters 10 to 18.
			response = response.substring(10, response.length() - 2);
			commandId = arg1.getType();

			// Each reply's characters 2 to 6 name the request it answers, and the handler sends
			// the next one: write response 1 starts with dtcoRequestF903, its reply stores the
			// status and sends dtcoRequestF916Alt, whose reply stores the start time and sends a
			// literal request, and so on until the F97E reply stores the end time and calls
			// showDriverInfo. Write response 0 skips the chain and reports a non-manual entry at
			// once.
			if (commandId == HexCodes.regionLevel && smartLinkClient != null) {
				if (response.equals(DtcoIdentifiers.dtcoWriteResponse1)) {
					smartLinkClient.sendTagged(
							smartLinkClient.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestF903)), 2);
					calendarData.setManual(true);
				} else if (response
						.equals(DtcoIdentifiers.dtcoWriteResponse0)) {
					calendarData.setManual(false);
					showDriverInfo(calendarData);
				} else if (response.substring(2, 6).equals(
						DtcoIdentifiers.dtcoResponseF903)) {
					calendarData
							.setStatus((TachoParser
									.activityName(TachoParser
											.parseActivityType(response))));
					smartLinkClient.sendTagged(
							smartLinkClient.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestF916Alt)), 2);
				} else if (response.substring(2, 6).equals(
						DtcoIdentifiers.dtcoResponseF916Alt)) {
					calendarData.setStartTime(TachoParser
							.decodeHexString(response));
					// The start time is also stored under the "cardnumber" preference key.
					Preferences.putString(this, "cardnumber", calendarData.getStartTime());
					smartLinkClient.sendTagged(
							smartLinkClient.write(BtUtils.hexToBytes("22F931")), 2);
				} else if (response.substring(2, 6).equalsIgnoreCase(
						DtcoIdentifiers.dtcoResponseF931)) {
					calendarData.setEntryType(TachoParser
							.decodeText(response));
					smartLinkClient.sendTagged(
							smartLinkClient.write(BtUtils.hexToBytes("22F97E")), 2);
				} else if (response.substring(2, 6).equals(
						DtcoIdentifiers.dtcoResponseF97E)) {
					calendarData.setEndTime(CodeUtils
							.decodeFromOffset8(response));
					showDriverInfo(calendarData);
				} else if (response.substring(2, 6).equals(
						DtcoIdentifiers.dtcoResponseF932)
						|| response.equalsIgnoreCase("")) {
					onDownloadFailed(getResources().getString(
							R.string.errorDownload));
				}
				// Checked after the chain for every regionLevel reply, independent of the branch
				// taken above.
				if (response.substring(2, 6).equals(
						DtcoIdentifiers.dtcoResponseF90B)) {
					onStatusChanged(TachoParser.parseDateKey(response));
				}
			}

			if (commandId == 0x01) {
				HexCodes.regionEnabled = false;
				if (response.equalsIgnoreCase("")
						|| response.equalsIgnoreCase("")
						|| response.equalsIgnoreCase("")
						|| response.equalsIgnoreCase("")
						|| response.equalsIgnoreCase("")
						|| response.equalsIgnoreCase("")
						|| response.equalsIgnoreCase("")
						|| response.equalsIgnoreCase("")
						|| response.equalsIgnoreCase("")) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {

								Toast.makeText(
										Calendar_Main.this,
										getResources().getString(
												R.string.errorDownload),
										Toast.LENGTH_LONG).show();
								onDownloadFailed(getResources().getString(
										R.string.errorDownload));
							} catch (Exception e) {
							}
						}
					});
					return;
				}

				// Every non-final chunk is logged and kept; the transfer continues until a chunk
				// arrives whose body is not 255 bytes.
				BtUtils.writeLog(response, "calendar_file.txt");
				if (!(response.compareTo("") == 0)
						&& !(response.compareTo("") == 0))
					dataChunks.add(response);
				// A body of exactly 510 hex characters means more follow. Otherwise the first 8
				// characters are stripped from each kept chunk, chunks of 8 or fewer become empty,
				// and the rest are joined: chunks of 510, 510 and 100 characters give 502 + 502 +
				// 92 = 1096. The joined text is parsed and then stored for later replay.
				if (!((response.length() / 2) == 255)) {
					if (!(response.compareTo("") == 0)
							&& !(response.compareTo("") == 0)) {
						for (String dataChunlk : dataChunks) {
							if (dataChunlk.length() > 8) {
								dataChunks.set(
										dataChunks.indexOf(dataChunlk),
										dataChunlk.substring(8));
							} else {
								dataChunks.set(dataChunks.indexOf(dataChunlk),
										"");
							}
						}
						String key = "";
						for (String dataChunk : dataChunks) {
							key += dataChunk;
						}

						onCalendarDataReceived(key);
						Preferences.setCalendarData(this, key);
					}
				}
				// On an init acknowledgement, unless cancelled, a full 255-byte packet triggers a
				// set command built from the short at offset 2 plus one.
				if (PacketCommands.isInitAck(arg1) && !cancelled) {
					arg1.getLength();
					int length = arg1.getShortAt(2);
					if (arg1.getLength() == 255) {
						if (smartLinkClient != null)
							smartLinkClient
									.sendTagged(PacketCommands.setCommand(
											smartLinkClient, length + 1), 2);
					}
				}
			}
		} catch (Exception e) {
			Log.getStackTraceString(e);
			onDownloadFailed(getResources().getString(R.string.errorDownload));
		}
	}

	public void showDriverInfo(final CalendarEntry data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A manual entry fills the header views and remembers the values passed to the
				// detail screen, then offers the download; the card number view shows the trimmed
				// end-time value, while cardNumber keeps the start time. Any other entry clears
				// the views and, unless the activity is finishing, shows the dni_text alert.
				if (data.isManual()) {

					driverActivityIcon = data.getStatus();
					driverActivityIcon = data.getStatus();
					cardNumberView.setText(data.getEndTime().trim());
					cardNumber = data.getStartTime();
					driverNameView.setText(data.getEntryType());
					driverName = data.getEntryType();
					driverNameValue = data.getEntryType();
					serverDriverName = Preferences.getString2(Calendar_Main.this,"DriverNameServer");

					vrn = data.getEndTime();
					showDownloadConfirm();
				} else {
					cardNumberView.setText("");
					driverNameView.setText("");
					dayAdapter.notifyDataSetChanged();
					if (!isFinishing()) {
						showAlertDialog(getResources().getString(
								R.string.dni_text));
					}
				}
			}
		});
	}

	public void onCalendarDataReceived(String key) {
		// The last-updated stamp is written only after the payload parsed without error; a failure
		// just closes the progress dialog.
		try {
			HexCodes.regionEnabled = false;
			processCalendarData(key);

			showLastUpdated(System.currentTimeMillis());
			checkLastUpdate();
		} catch (Exception e) {
			Log.getStackTraceString(e);

			dismissProgress();

		}
	}

	@Override
	public void onClosed(DeviceSession session) {
		updateSmartLinkIcon(false);
	}

	public void onDownloadFailed(String message) {
		dismissProgress();
	}

	@Override
	public void onDisconnected(DeviceSession session) {

		// Resets Home.connectionState and the stored connected flag; onOptionsItemSelected reads
		// that flag before opening a new session.
		Home.connectionState = 0;
		Preferences.putBoolean(this, "is dtco connected", false);

		updateSmartLinkIcon(false);
		dismissProgress();
	}

	public void onStatusChanged(String status) {
	}

	@Override
	public void onConnected(DeviceSession session) {

	}

	public void showAlertDialog(String string) {
		// The tag lookup keeps at most one alert fragment on screen at a time.
		if (getSupportFragmentManager().findFragmentByTag("dialog_alert") == null) {
			SingleButtonDialog show = SingleButtonDialog.newInstance(
					string, this);
			show.setCancelable(false);
			show.show(getSupportFragmentManager(), "dialog_alert");
		}

	}

	@Override
	public void onClick(View v) {
		if (v.equals(currentMonthButton)) {
			// Opens the dialog built by onCreateDialog; Activity.showDialog creates it once and
			// reuses it afterwards.
			showDialog(0);
		}

		if (v.equals(prevButton)) {
			// Months wrap across years: going back from 1 gives 12 of the previous year, going
			// forward from 12 gives 1 of the next.
			if (month <= 1) {
				month = 12;
				year--;
			} else {
				month--;
			}
			showMonth(month, year);

		}

		if (v.equals(nextButton)) {

			if (month > 11) {
				month = 1;
				year++;
			} else {
				month++;
			}
			showMonth(month, year);
		}

		if (v.equals(editButton)) {
			Configuration configuration = getResources().getConfiguration();
			// On layouts larger than SCREENLAYOUT_SIZE_LARGE the configuration reports a large
			// size just while the options menu opens, and the stored value is put back right
			// after.
			if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
				int storedLayout = configuration.screenLayout;
				configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
				super.openOptionsMenu();
				configuration.screenLayout = storedLayout;
			} else {
				super.openOptionsMenu();
			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Replays the stored "datalist" text only when hasSavedData is set and the text is
		// non-empty; parse errors are logged and the grid keeps its state.
		if (hasSavedData)
			if (null != preferences) {
				preferences.getString("datalist", "");
				if (!preferences.getString("datalist", "").equals("")) {

					try {
						processCalendarData(preferences.getString("datalist",
								""));
					} catch (Exception e) {
						errorText = stackTraceToString(e);
						logMessage = "Error \n | onConfigurationChanged \n | "
								+ errorText + "\n\n";
						Log.getStackTraceString(e);
					}
				}
			}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, and setFeatureInt after it, for the
		// custom title bar to apply.
		boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		DtcoUtils.applySystemLanguage(this);

		setContentView(R.layout.calendar_main);
		created = true;
		context = this;
		// Built once here and reused by every showDownloadConfirm call.
		alertDialog = new Dialog(context,
				R.style.licence_theme_no_border);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		gson = new Gson();

		privilegeData = Preferences.getString2(this, "privilegeForWholeApplication");

		progressDialog = new ProgressDialog(this);

		// Initialize the top custom title bar
		if (hasCustomTitle)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar_with_menu_button);
		smartLinkStatusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(this);
		backButton = (ImageView) findViewById(R.id.back_button_custom);

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		headView = (TextView) findViewById(R.id.head_custom);
		headView.setText(getResources().getString(R.string.calendar));
		headView.setSelected(true);
		smartLinkStatusIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Toast.makeText(
						Calendar_Main.this,
						getResources().getString(R.string.lastupdatedon)
								+ "  "
								+ preferences.getString(
										"connectionestablished", ""),
						Toast.LENGTH_LONG).show();
			}
		});
		if (null != preferences.getString("data", ""))
			storedData = preferences.getString("data", "");
		calendar = Calendar.getInstance(Locale.getDefault());
		// Calendar.MONTH is 0-based; adding one keeps month in the 1 to 12 range used throughout.
		month = calendar.get(Calendar.MONTH) + 1;
		year = calendar.get(Calendar.YEAR);

		prevButton = (ImageView) findViewById(R.id.prevMonth);
		prevButton.setOnClickListener(this);

		currentMonthButton = (Button) findViewById(R.id.currentMonth);
		SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM yyyy");

		currentMonthButton.setText(sdf2.format(calendar.getTime()));

		nextButton = (ImageView) findViewById(R.id.nextMonth);
		nextButton.setOnClickListener(this);
		calendarGrid = (GridView) findViewById(R.id.calendar);

		dayAdapter = new CalendarDayAdapter(
				getApplicationContext(),
				R.id.calendar_day_gridcell,
				month, year);

		dayAdapter.notifyDataSetChanged();
		calendarGrid.setAdapter(dayAdapter);
		lastSyncedView = (View) findViewById(R.id.lastSyncedCalendarlView);
		icon = (ImageView) lastSyncedView.findViewById(R.id.icon);
		cardNumberView = (TextView) lastSyncedView
				.findViewById(R.id.driverCardNumber);
		driverNameView = (TextView) lastSyncedView
				.findViewById(R.id.driverName);
		icon.setImageResource(R.drawable.sfahrer);
		// Runs last because replaying saved data reaches showMonth, which needs the grid and month
		// button found above.
		checkLastUpdate();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Offers the twelve month names with the first one checked; the OK button applies the
		// choice through MonthPickerListener.
		return new AlertDialog.Builder(this)
				.setTitle(getString(R.string.months))
				.setSingleChoiceItems(monthNames, 0, null)
				.setPositiveButton(getString(R.string.ok),
						new MonthPickerListener()).create();
	}

	/**
	 * Reacts only to the positive button: month becomes the checked position plus one, so position
	 * 4 gives 5, and the year stays unchanged.
	 */
	public class MonthPickerListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ListView lw = ((AlertDialog) dialog).getListView();
			if (which == AlertDialog.BUTTON_POSITIVE) {
				month = 1 + lw.getCheckedItemPosition();
				showMonth(month, year);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calendar_menu, menu);
		// Kept so onPrepareOptionsMenu can hide or show the update item each time the menu opens.
		updateMenuItem = menu.findItem(R.id.menu_calendar_update);
		return true;
	}

	private SmartLinkService smartLinkService = null;
	/**
	 * Null while no session is open or after a cancel or service disconnect; every send in
	 * onPacket checks it first.
	 */
	private DeviceSession smartLinkClient = null;

	private String deviceAddress = "", pin = "";
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder paramIBinder) {
			String str1 = "SERVICE BINDING - CalendarMain "
					+ DtcoUtils.formatCurrentTimestamp();
			String fileName = "binder.txt";
			BtUtils.writeLog(str1, fileName);
			smartLinkService = ((SmartLinkService.LocalBinder) paramIBinder)
					.getService();

			if (smartLinkService != null) {
				try {
					String binder = "Trying to fetch a client ..CalendarMain"
							+ DtcoUtils.formatCurrentTimestamp();
					String binder_filename = "Datasend_To_TisWeb.txt";
					BtUtils.writeLog(binder, binder_filename);
					smartLinkClient = smartLinkService.openSession(
							deviceAddress, pin, true);

					smartLinkClient.setNotifying(true);
					smartLinkClient.addListener(Calendar_Main.this);
					if (cancelled)
						smartLinkClient.sendTagged(
								smartLinkClient.write(new byte[] {}), 2);
					else
						smartLinkClient.sendTagged(
								smartLinkClient.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestF906)), 2);
				} catch (IOException e2) {
					String binder = "IO EXception whiel .. Trying to fetch a client .."
							+ DtcoUtils.formatCurrentTimestamp();
					String binder_filename = "Datasend_To_TisWeb.txt";
					BtUtils.writeLog(binder, binder_filename);
					Log.getStackTraceString(e2);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing both references makes later sends and the update menu item skip work until
			// the service binds again.
			smartLinkClient = null;
			smartLinkService = null;
		}
	};

	@Override
	public void onDestroy() {
		dismissProgress();
		try {
			BtUtils.writeLog("UNBINDING SERVICE - CalendarMain ", "binder.txt");
			unbindService(serviceConnection);
		} catch (Exception e) {
			BtUtils.writeLog("UNBINDING SERVICE - Calendar Exception ",
					"binder.txt");
		}

		if (smartLinkClient != null) {
			smartLinkClient.removeListener(this);
			smartLinkClient.close();
			smartLinkClient = null;
			smartLinkService = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The update item restarts the chain with a new session, but only while the service is
		// bound and the stored flag reports a connection; otherwise only the header views are
		// cleared. Every item returns true.
		if (item.getItemId() == R.id.menu_calendar_update) {
			cancelled = false;

			cardNumberView.setText("");
			driverNameView.setText("");
			String str1 = "SERVICE BINDING - CalendarMain "
					+ DtcoUtils.formatCurrentTimestamp();
			String fileName = "binder.txt";
			BtUtils.writeLog(str1, fileName);

			if (smartLinkService != null && Preferences.getBoolean2(this,"is dtco connected")) {
				try {
					String binder = "Trying to fetch a client .."
							+ DtcoUtils.formatCurrentTimestamp();
					String binder_filename = "Datasend_To_TisWeb.txt";
					BtUtils.writeLog(binder, binder_filename);
					smartLinkClient = smartLinkService.openSession(
							deviceAddress, pin, true);

					smartLinkClient.setNotifying(true);
					smartLinkClient.addListener(Calendar_Main.this);
					smartLinkClient.sendTagged(
							smartLinkClient.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestF906)), 2);
				} catch (IOException e2) {
					String binder = "IO EXception whiel .. Trying to fetch a client .."
							+ DtcoUtils.formatCurrentTimestamp();
					String binder_filename = "Datasend_To_TisWeb.txt";
					BtUtils.writeLog(binder, binder_filename);
					Log.getStackTraceString(e2);
				}
			}
		}
		return true;
	}

	/**
	 * Display a list of months for viewing calendar
	 */
	private final String[] monthNames = { "January", "February", "March",
			"April", "May", "June", "July", "August", "September", "October",
			"November", "December" };

	/**
	 * Each cell is a string "day-COLOR-MonthName-year": GREY for days of the neighbouring months,
	 * BLUE for today and WHITE for the other days of the shown month. Counts of events per day
	 * number are computed once, in the constructor.
	 */
	public class CalendarDayAdapter extends BaseAdapter implements
			OnClickListener {

		private Button dayButton;
		private TextView customTextView;
		private final List<String> cells;
		private int daysInMonth;
		private int dayOfMonth;
		private int dayOfWeek;
		private final int displayMonth, displayYear;
		private final String[] weekLabels = { "", "", "", "", "", "", "" };

		/**
		 * February is listed with 28 days; buildMonthCells adds the leap day for display.
		 */
		private final int[] daysPerMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

		/**
		 * Holds the current 0-based month of the device clock, used with dayOfMonth to mark today
		 * in blue.
		 */
		private int month;
		private final String[] monthNames = { "January", "February", "March",
				"April", "May", "June", "July", "August", "September",
				"October", "November", "December" };
		private Button cusButton;

		private final Context context;
		private final HashMap eventCounts;
		/**
		 * Parses cell tags back to a date at midnight GMT; with Locale.US, parsing accepts the
		 * full month names the tags carry.
		 */
		private final SimpleDateFormat tagFormat = new SimpleDateFormat(
				"dd-MMM-yyyy", Locale.US);

		public CalendarDayAdapter(Context context, int textViewResourceId,
				int month, int year) {
			// Today's day and month are captured before the cells are built, since buildMonthCells
			// uses them to pick the BLUE cell.
			this.context = context;
			this.cells = new ArrayList<String>();
			this.displayMonth = month;
			this.displayYear = year;

			Calendar calendar = Calendar.getInstance();
			setDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
			setDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
			setMonth(calendar.get(Calendar.MONTH));
			tagFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			buildMonthCells(month, year);
			eventCounts = countEventsByDay(year, month);
		}

		/** Begin build cells for a month **/
		private void buildMonthCells(int month, int year) {

			// Converts to 0-based so the month indexes the name and day tables. Leading grey cells
			// fill the week before day one, one per weekday before it, counting Sunday as 0.
			month = month - 1;

			String monthName = getMonthName(month);

			daysInMonth = getDaysInMonth(month);

			GregorianCalendar cal = new GregorianCalendar(year, month, 1);

			// Starts at 11 so January's leading cells name December of the previous year.
			int prevMonth = 11;
			int daysBefore;
			int nextMonth;
			int prevYear;
			int nextYear;

			// December fills its trailing cells with January of the next year; January takes its
			// leading days from December of the year before.
			if (month == 11) {
				prevMonth = month - 1;
				daysBefore = getDaysInMonth(prevMonth);
				nextYear = year + 1;
				nextMonth = 0;
				prevYear = year;
			} else if (month == 0) {
				prevYear = year - 1;
				daysBefore = getDaysInMonth(11);
				nextYear = year;
				nextMonth = 1;
			} else {
				prevMonth = month - 1;
				daysBefore = getDaysInMonth(prevMonth);
				nextYear = year;
				nextMonth = month + 1;
				prevYear = year;
			}
			int firstDay = cal.get(GregorianCalendar.DAY_OF_WEEK) - 1;

			// Adds the leap day only to February of a leap year.
			if (cal.isLeapYear(cal.get(GregorianCalendar.YEAR)) && month == 1)
				++daysInMonth;

			for (int i = 0; i < firstDay; i++) {

				// With a month starting on a Wednesday, firstDay is 3 and a 31-day previous month
				// gives grey days 29, 30 and 31.
				cells.add(Integer.toString(daysBefore - firstDay + 1 + i)
						+ "-GREY-" + getMonthName(prevMonth) + "-" + prevYear);
			}

			for (int i = 1; i <= daysInMonth; i++) {
				if (i == getDayOfMonth() && month == getMonth()
						&& year == Calendar.getInstance().get(Calendar.YEAR)) {
					cells.add(Integer.toString(i) + "-BLUE-"
							+ getMonthName(month) + "-" + year);
				} else {
					cells.add(Integer.toString(i) + "-WHITE-"
							+ getMonthName(month) + "-" + year);
				}
			}

			// The bound is re-read after every add, so this fills the last week to a multiple of
			// seven: 33 cells give 33 % 7 = 5, one add makes 34 (6), a second makes 35 (0), and
			// the loop stops with 35 cells. A count already divisible by seven adds nothing.
			for (int i = 0; i < cells.size() % 7; i++) {
				cells.add(Integer.toString(i + 1) + "-GREY-"
						+ getMonthName(nextMonth) + "-" + (nextYear));
			}

			for (String cell : cells) {
			}
		}

		/**
		 * Counts the events per day of the given month
		 */
		private HashMap<String, Integer> countEventsByDay(int year, int month) {

			// Keys are day numbers as text, such as "7"; values are event counts. The map stays
			// empty while records is null.
			HashMap<String, Integer> eventCountMap = new HashMap<String, Integer>();
			String eventDate;
			Integer totalEvents;

			// Pads the 1-based month to two digits, so 3 becomes "03", to match the yyyy-MM-dd
			// pattern.
			String displayMonth = Integer.toString(month);
			if (displayMonth.length() == 1) {
				displayMonth = "0" + displayMonth;
			}

			SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd");
			key.setTimeZone(TimeZone.getTimeZone("GMT"));

			if (records != null) {

				Date start = null;
				Date end = null;

				int monthToLoop = Integer.parseInt(displayMonth) - 1;

				try {
					// The window runs from midnight GMT on the first day to midnight GMT on the
					// last day listed in daysPerMonth, both ends included.
					start = new Date(key.parse(year + "-" + displayMonth
							+ "-" + "01").getTime());

					end = new Date(key.parse(
							year + "-" + displayMonth + "-"
									+ daysPerMonth[monthToLoop]).getTime());
				} catch (ParseException e) {
				} catch (Exception e) {
					Log.getStackTraceString(e);
				}

				for (String rcord : records) {
					long seconds = Long.parseLong(
							rcord.substring(8, 16), 16);

					Date dat = new Date((long) seconds * 1000);

					if (dat.compareTo(start) >= 0
							&& dat.compareTo(end) <= 0) {

						// The day key is formatted in the device time zone, while the window
						// bounds are in GMT.
						eventDate = DateFormat.format("d",
								new Date(dat.getTime())).toString();

						// Each four characters after position 24 count as one event, so a record
						// with 40 such characters adds 10 to its day.
						String flags = rcord.substring(24);
						for (int j = 1; j <= flags.length() / 4; j++) {
							totalEvents = (eventCountMap
									.containsKey(eventDate)) ? eventCountMap
									.get(eventDate) + 1 : 1;

							eventCountMap.put(eventDate, totalEvents);
						}
					}
				}
			}

			return eventCountMap;
		}

		private String getMonthName(int month) {
			// Takes a 0-based month; 12 or more throws ArrayIndexOutOfBoundsException.
			return monthNames[month];
		}

		private int getDaysInMonth(int month) {
			return daysPerMonth[month];
		}

		private void setDayOfMonth(int dayOfMonth) {
			this.dayOfMonth = dayOfMonth;
		}

		/**
		 * @return the dayOfMonth
		 */
		public int getDayOfMonth() {
			return dayOfMonth;
		}

		/**
		 * Get day of month cell date
		 * 
		 * @param position
		 * @return String cells
		 */
		public String getEntry(int position) {

			return cells.get(position);
		}

		public int getMonth() {
			return month;
		}

		public void setDayOfWeek(int day) {
			dayOfWeek = day;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public Object getItem(int arg0) {
			return getEntry(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (DtcoUtils.getSdkVersion() < 23) {
					convertView = inflater.inflate(R.layout.day_gridcell,
							parent, false);
					customTextView = (TextView) convertView
							.findViewById(R.id.num_events_per_day);
				} else {
					convertView = inflater.inflate(
							R.layout.day_gridcell_marshmallow, parent, false);
					cusButton = (Button) convertView
							.findViewById(R.id.num_events_per_day);
					cusButton.setBackground(null);
				}
			} else if (DtcoUtils.getSdkVersion() < 23) {
				// A reused cell shows its own count, none until one is set below.
				customTextView = (TextView) convertView.findViewById(R.id.num_events_per_day);
				customTextView.setText("");
			} else {
				cusButton = (Button) convertView.findViewById(R.id.num_events_per_day);
				cusButton.setText("");
			}

			// Get a reference to the day gridcell button
			dayButton = (Button) convertView
					.findViewById(R.id.calendar_day_gridcell);
			dayButton.setOnClickListener(this);

			// Splitting on '-' yields day, colour, month name and year.
			String[] day_color = cells.get(position).split("-");
			String theday = day_color[0];
			String themonthname = day_color[2];
			String theyear = day_color[3];

			if (eventCounts != null && !eventCounts.isEmpty()) {
				if (eventCounts.containsKey(theday)) {
					Integer numEvents = (Integer) eventCounts.get(theday);

					// Counts are keyed by day number only, so they are shown just for the shown
					// month's own days; a grey neighbouring day with the same number gets none.
					if (day_color[1].equals("BLUE")
							|| day_color[1].equals("WHITE")) {
						if (DtcoUtils.getSdkVersion() < 23) {
							customTextView.setText(numEvents.toString());
						} else {
							cusButton.setText(numEvents.toString());
						}

					}

				}
			}

			((Button) dayButton).setText(theday);

			// The tag drops the colour and is parsed back by tagFormat in onClick.
			dayButton.setTag(theday + "-" + themonthname + "-" + theyear);

			if (day_color[1].equals("GREY")) {
				dayButton.setTextAppearance(context, android.R.style.TextAppearance_Small);

				dayButton.setTextColor(getResources().getColor(
						R.color.Grey));
			}
			// Days of the shown month are white, or green when they have events.
			if (day_color[1].equals("WHITE")) {
				dayButton.setTextColor(getResources().getColor(
						R.color.white));
				if (eventCounts != null && !eventCounts.isEmpty()) {
					if (eventCounts.containsKey(theday)) {
						dayButton
								.setTextColor(getResources().getColor(
										R.color.contiGreen));
					}
				}
			}
			if (day_color[1].equals("BLUE")) {
				dayButton.setTextColor(getResources()
						.getColor(R.color.VDO_Blue1));

				// setBackground only exists from SDK 16, so older versions use
				// setBackgroundDrawable.
				if (DtcoUtils.getSdkVersion() < 16)
					dayButton.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.greyselector));
				else
					dayButton.setBackground(getResources().getDrawable(
							R.drawable.greyselector));
				dayButton.setTypeface(null, Typeface.BOLD);
			}

			return convertView;
		}

		/**
		 * Click method for gridcell: opens the details of the tapped day
		 */
		@Override
		public void onClick(View view) {
			// Builds the detail screen for a tapped day. The tag is parsed to midnight GMT and
			// matched exactly against each record's timestamp, the last match winning. A null
			// records, countryLog or odometerLog throws and ends in the no-data toast; a
			// ParseException is ignored.
			String date_month_year = (String) view.getTag();

			try {
				Date parsed = tagFormat.parse(date_month_year);

				String dayData = null;
				for (String str : records) {
					long seconds = Long.parseLong(
							str.substring(8, 16), 16);

					Date dat = new Date((long) seconds * 1000);

					if (dat.compareTo(parsed) == 0) {
						dayData = str;
					}
				}

				String countryBegin = "", countryEnd = "";

				// The first selected attachment dated that day gives the begin country; the last
				// unselected one gives the end country. Dates are compared by day, month and year
				// in the device time zone.
				for (Attachment item : countryLog.items) {
					Date date = new Date(item.timestamp);
					if ((date.getMonth() == parsed.getMonth() && date.getDate() == parsed
							.getDate()) && date.getYear() == parsed.getYear()) {
						if (item.selected) {
							countryBegin = item.title;
							break;
						}
					}
				}

				for (Attachment item : countryLog.items) {
					Date date = new Date(item.timestamp);
					if ((date.getMonth() == parsed.getMonth() && date.getDate() == parsed
							.getDate()) && date.getYear() == parsed.getYear()) {
						if (!item.selected) {
							countryEnd = item.title;
						}
					}
				}

				long startTime = 0;
				long endTime = 0;
				int odometerStart = 0;
				int odometerEnd = 0;

				for (Slot slot : odometerLog.slots) {
					Calendar cal = Calendar.getInstance();
					// getDSTSavings returns the zone's daylight amount whether or not it is in
					// effect, so the shift is raw offset plus that amount all year.
					int offsetTime = cal.getTimeZone().getRawOffset()
							+ cal.getTimeZone().getDSTSavings();

					Date date = new Date(slot.startTime - offsetTime);
					// Across the day's slots, the earliest start supplies rowIndex as the start
					// value and the latest end supplies colIndex as the stop value; a day without
					// slots passes 0 for both.
					if ((date.getMonth() == parsed.getMonth()
							&& date.getDate() == parsed.getDate() && date
							.getYear() == parsed.getYear())
							&& (startTime == 0 || startTime > slot.startTime)) {
						startTime = slot.startTime;
						odometerStart = slot.rowIndex;
					}
					date = new Date(slot.endTime - offsetTime);
					if ((date.getMonth() == parsed.getMonth()
							&& date.getDate() == parsed.getDate() && date
							.getYear() == parsed.getYear())
							&& (endTime == 0 || endTime < slot.endTime)) {
						endTime = slot.endTime;
						odometerEnd = slot.colIndex;
					}
				}

				if (dayData != null) {
					// Opening a detail screen stops later session errors from showing a toast.
					showErrorToast = false;
					Intent intent = new Intent(Calendar_Main.this.context, Calendar_Detail.class);
					intent.putExtra("data", dayData);
					intent.putExtra("lastUpdatedDate",
							Preferences.getLastSyncedDate(Calendar_Main.this));
					intent.putExtra("driverActivityIconId", driverActivityIcon);
					intent.putExtra("driverName", driverName);
					intent.putExtra("driverCardNumber", cardNumber);
					intent.putExtra("calendarVrn", vrn);
					intent.putExtra("country begin", countryBegin);
					intent.putExtra("country end", countryEnd);
					intent.putExtra("odometer start", odometerStart);
					intent.putExtra("odometer stop", odometerEnd);
					Calendar_Main.this.context.startActivity(intent);
				} else {

					Toast.makeText(
							context,
							getString(R.string.nodrivingdataforthisday),
							Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
			} catch (Exception e) {
				Toast.makeText(
						context,
						getString(R.string.nodrivingdataforthisday),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Hides the update item while the stored upload status equals 1; updateMenuItem is set in
		// onCreateOptionsMenu, which runs first.
		uploadStatus = Preferences.getInt2(this, "driverCardUploadStatus");
		if (uploadStatus == 1) {
			updateMenuItem.setVisible(false);
		} else {
			updateMenuItem.setVisible(true);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both pause and resume refresh the icon from the stored connected flag, not from the
		// session itself.
		updateSmartLinkIcon(Preferences.getBoolean2(this,"is dtco connected"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		cancelled = false;
		updateSmartLinkIcon(Preferences.getBoolean2(this,"is dtco connected"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		cancelled = false;
		// A fresh entry each start, so the request chain in onPacket never reads values left from
		// an earlier visit.
		calendarData = new CalendarEntry();
		try {
			// Address and pin are decrypted with the device id as key; if decryption throws, the
			// last values are kept and binding may be skipped.
			deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this),Preferences.getString2(
							Calendar_Main.this, "device address"));
			pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this),Preferences.getString2(
							Calendar_Main.this, "pin"));
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}

		if (!deviceAddress.equals("") && !pin.equals("")) {
			Intent intent = new Intent(Calendar_Main.this,
					SmartLinkService.class);
			// The binding is undone in onDestroy, not in onStop.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		cancelled = false;

	}
}
