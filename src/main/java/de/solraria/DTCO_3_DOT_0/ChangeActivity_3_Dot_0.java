/*
 * Lets a driver fill an untracked time range with manual activity records and send them as one hex
 * message over a DeviceSession. onCreate reads the card slot and range from the Intent, seeds the
 * list from RestSplitter.records, builds the views, starts a 30-second poll on a Handler, and
 * binds SmartLinkService if a decrypted address and pin exist; the ServiceConnection then opens
 * the session and registers this activity as its listener. Records added or edited in
 * SetActivityDateTime come back through onActivityResult, which redraws the list and bar and calls
 * buildMessage to rebuild messageBuffer and the button states. onPacket strips each packet's frame
 * and, on the UI thread, either sends a reply chosen by requestState or shows a result dialog.
 * onDestroy stops the poll, unbinds and closes the session.
 */
package de.solraria.DTCO_3_DOT_0;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import de.solraria.DTCO_3_DOT_0.adapter.ActivityListAdapter;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.crypto.AesCipher;
import de.solraria.hmi.BarSegment;
import de.solraria.hmi.PrintSummary;
import de.solraria.hmi.RecordListener;
import de.solraria.hmi.SetActivityDateTime;
import de.solraria.hmi.TimeRecord;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.trip.RestSplitter;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Handles button clicks, session callbacks, Notifier messages and record taps from the list
 * adapter, so all four interfaces share the fields below.
 */
public class ChangeActivity_3_Dot_0 extends FragmentActivity 
		implements View.OnClickListener, SessionListener, Notifier.MessageListener,
		RecordListener {

	// GUI elements --------------------------------------------------------------
	private Button changeButton;
	/**
	 * Enabled by buildMessage and setupViews only when the last record ends at maxTime, that is,
	 * when the whole range is covered; the change button gets the opposite state.
	 */
	private Button sendButton;
	private ActivityListAdapter adapter;
	private ListView activityList;
	private LinearLayout barLayout;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView leftInfoView;
	/**
	 * Drives the repeating poll; onDestroy removes its callbacks and sets it to null, so the
	 * runnable cannot reschedule itself after destruction.
	 */
	private Handler handler;
	private Runnable refreshRunnable;
	private ImageView connectionIcon;
	
	// Local data objects ------------------------------------------------------
	private SharedPreferences preferences;
	
	/** flag if response from smart card is expected */
	private boolean responsePending = false;

	/** barchart entries */
	private ArrayList<BarSegment> barSegments = new ArrayList<BarSegment>( 5 );

	float barWidth = 540.0F;

	/** Minimum activity start time */
	private long minTime = 0L;
	/** Maximum activity end time */
	private long maxTime = 0L;

	/** keep track of edits for the "modified" flag
	 */
	private boolean hasEdits = false;

	/** list of all edited activities */
	private ArrayList<TimeRecord> activities = new ArrayList<TimeRecord>();
	/**
	 * After an edit (request 133) this points to the same list as activities; onResume and
	 * onConfigurationChanged pick it over activities once hasEdits is set.
	 */
	private ArrayList<TimeRecord> editedActivities = new ArrayList<TimeRecord>();

	/** list of saved activities */
	private Set<PrintSummary> savedEntries = new LinkedHashSet<PrintSummary>();

	/** message buffer to be transferred to the DTCO. */
	private String messageBuffer = "";

	/** date formatting stuff */
	private SimpleDateFormat dateFormat = new SimpleDateFormat( "dd/MM/yyyy" );

	/** country list for manual entry */
	private String countriesSelected = "";

	/** set when the entries were sent and the confirmation is awaited */
	public boolean awaitingSave = false;

	/**
	 * Card slot from the "card_slot" extra; buildMessage copies it into the message header right
	 * before the record count.
	 */
	private String cardSlot;
	/**
	 * Start of the untracked range from the "start_time" extra; used as the start of the first
	 * record added through onActivityResult.
	 */
	private long startTimeExtra;
	/**
	 * Start passed to the picker; it begins at the range start and is moved to each added record's
	 * datetime, so the range label shrinks as records are added.
	 */
	private long activityStart;
	private String pollPayload = "";
	/**
	 * Both values are decrypted in onCreate; the service is bound only if both are non-null and
	 * non-empty.
	 */
	private String deviceAddress;
	private String devicePin;
	/** 1 while polling, 2 after the manual entries were built or sent */
	private int requestState = 0;
	/**
	 * Stays null until the service connects and a session opens, and again after disconnection or
	 * destroy; every send checks it and silently drops the data when it is null.
	 */
	private DeviceSession smartLinkClient = null;
	private SmartLinkService smartLinkService = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to SmartLinkService.LocalBinder, which holds only when the
			// service runs in this process.
			BtUtils.writeLog("SERVICE BINDING - ChangeActivity_3_Dot_0 " + DtcoUtils.formatCurrentTimestamp(),"binder.txt");
			smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();

			if (smartLinkService != null){
				try{
					// If openSession throws IOException the client stays null, so polls, replies
					// and the send button send nothing.
					smartLinkClient = smartLinkService.openSession(deviceAddress, devicePin, true);
					smartLinkClient.setNotifying(true);
					// Registering the listener is what routes onPacket and the other session
					// callbacks to this activity.
					smartLinkClient.addListener(ChangeActivity_3_Dot_0.this);
				} catch (IOException e) {
					BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
					Log.getStackTraceString(e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
			// Both references are cleared so later sends see null and skip instead of using a dead
			// session.
			smartLinkClient = null;
			smartLinkService = null;
		}
	};

	/**
	 * shows the untracked range and the start and end time
	 */
	private void updateRangeInfo(long from, long to) {
		// The label reads "untracked <from> - <to>"; a from of zero shows the "select from date"
		// prompt instead of a time.
		StringBuilder builder = new StringBuilder();
		builder.append(getResources().getString(R.string.untracked));
		builder.append(" ");
		String fromText;
		if (from == 0L) {
			fromText = getResources().getString(R.string.select_from_date);
		} else {
			fromText = DtcoUtils.formatTime(from);
		}
		leftInfoView.setText(builder.append(fromText).append(" - ").append(DtcoUtils.formatTime(to)).toString());
		startTimeView.setText(DtcoUtils.formatTime(minTime));
		endTimeView.setText(DtcoUtils.formatTime(maxTime));
		// The label is shown only when from is strictly before to; for example from equal to
		// maxTime, once the range is fully covered, hides it.
		if (from != to && from <= to) {
			leftInfoView.setVisibility(View.VISIBLE);
		} else {
			leftInfoView.setVisibility(View.GONE);
		}
		// The start and end labels are only made visible here, never hidden, so an empty list
		// leaves their existing visibility alone.
		if (activities.size() > 0) {
			startTimeView.setVisibility(View.VISIBLE);
			endTimeView.setVisibility(View.VISIBLE);
			leftInfoView.setGravity(Gravity.RIGHT);
		}
	}

	/**
	 * updates the buttons and builds the message with all entries for the DTCO
	 */
	private void buildMessage(ArrayList<TimeRecord> list) {
		// Reset on every rebuild, so the picker opened from the change button always receives an
		// empty country selection.
		countriesSelected = "";
		if (list.size() > 0) {
			// Full coverage is detected by comparing the last record's end time with maxTime
			// exactly; anything short keeps send disabled and change enabled.
			if (list.get(list.size() - 1).getEndTime() == maxTime) {
				sendButton.setBackgroundResource(R.drawable.blue_button_drawables);
				changeButton.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setEnabled(false);
				sendButton.setEnabled(true);
			} else {
				sendButton.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setBackgroundResource(R.drawable.green_button_drawable);
				changeButton.setEnabled(true);
				sendButton.setEnabled(false);
			}
		}
		// Layout: header constants, cardSlot, the record count as two hex digits, then for each
		// record its start in hex seconds followed by its status, then "01" and a country block;
		// an empty list leaves messageBuffer and requestState unchanged.
		if (list.size() > 0) {
			// number of entries as two hex digits
			String count = Integer.toHexString(list.size()).length() < 2 ? "0" + Integer.toHexString(list.size())
					: Integer.toHexString(list.size());
			messageBuffer = "";
			messageBuffer = MessagingConstants.HexCodes.hexThirtyOne + MessagingConstants.HexCodes.hexOne
					+ MessagingConstants.HexCodes.hexF000 + cardSlot + count;
			String records = "";
			for (TimeRecord record : list) {
				records = records + toHexSeconds(record.getStartFormatted()) + record.getStatus();
			}
			messageBuffer = messageBuffer + records;
			String firstStart = "";
			if (list.size() > 0) {
				firstStart = toHexSeconds(list.get(0).getStartFormatted());
			}
			String countryPart;
			// When the first record has no country code, the region part comes from preferences;
			// otherwise it is "00". The block is first start in hex, "00", the first record's
			// country code, then that region part.
			if (list.get(0).getCountryCode().equals("")) {
				countryPart = Preferences.getString2(this, MessagingConstants.HexCodes.regionHexKey);
			} else {
				countryPart = "00";
			}
			String countryBlock = "" + firstStart + "00" + list.get(0).getCountryCode() + countryPart;
			messageBuffer = messageBuffer + "01" + countryBlock;
			// State 2 makes onPacket answer a data request with messageBuffer instead of an empty
			// message.
			requestState = 2;
		}
	}

	/**
	 * draws the horizontal bar, one segment per activity weighted by its duration
	 */
	private void drawBar(ArrayList<TimeRecord> list, long totalMinutes) {
		// Both the segment list and the layout are emptied first, so repeated calls replace the
		// bar instead of stacking segments.
		barSegments.clear();
		if (barLayout.getChildCount() > 0) {
			barLayout.removeAllViews();
		}
		float factorSum = 0.0F;
		for (TimeRecord record : list) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			BarSegment segment = new BarSegment(this);
			int duration = record.getDuration();
			// Each weight is the record's share of the range in minutes; e.g. a 120-minute record
			// in a 480-minute range gets weight 0.25.
			float factor = (float) duration / totalMinutes;
			factorSum += factor;
			BtUtils.writeLog("Duration : " + duration + " Total Minutes : " + totalMinutes
					+ " factor : " + factor + " factor_added : " + factorSum, "bar_file.txt");
			params.weight = factor;
			segment.setLayoutParams(params);
			// Status codes 00, 01, 02 and 04 map to green, yellow, blue and gray; any other status
			// keeps the segment's default background.
			if (record.getStatus().equals("00")) {
				segment.setBackgroundColor(Color.GREEN);
			} else if (record.getStatus().equals("01")) {
				segment.setBackgroundColor(Color.YELLOW);
			} else if (record.getStatus().equals("02")) {
				segment.setBackgroundColor(Color.BLUE);
			} else if (record.getStatus().equals("04")) {
				segment.setBackgroundColor(Color.GRAY);
			}
			barSegments.add(segment);
			// fill the rest of the bar with a transparent segment
			if (barSegments.size() == list.size() && factorSum != 1.0F) {
				BarSegment filler = new BarSegment(this);
				LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
				fillerParams.weight = Math.abs(1.0F - factorSum);
				filler.setLayoutParams(fillerParams);
				filler.setBackgroundColor(Color.TRANSPARENT);
				barSegments.add(filler);
			}
		}
		for (View view : barSegments) {
			barLayout.addView(view);
		}
	}

	/**
	 * Posts to the UI thread, so callers on any thread can use it; a null icon view is ignored.
	 */
	private void setConnectionIcon(final boolean online) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connectionIcon != null) {
					if (online) {
						connectionIcon.setImageResource(R.drawable.smartlink_online_small);
					} else {
						connectionIcon.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	/**
	 * converts a "dd.MM.yyyy HH:mm" date to the seconds since epoch as hex string
	 */
	private String toHexSeconds(String dateTime) {
		// Parses in the default time zone, so the encoded seconds depend on the device zone; e.g.
		// 1700000000 seconds becomes "6553f100".
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		format.setTimeZone(TimeZone.getDefault());
		Calendar calendar = Calendar.getInstance();
		try {
			// If parsing fails the Calendar keeps its current time, so the current moment is
			// encoded instead.
			calendar.setTime(format.parse(dateTime));
		} catch (ParseException e) {
			Log.getStackTraceString(e);
		}
		return "" + Long.toHexString(calendar.getTimeInMillis() / 1000L);
	}

	private void setLayoutVisibility(int visibility) {
		findViewById(R.id.lenierlayout).setVisibility(visibility);
	}

	private void showResponseDialog(String message) {
		// The tag lookup keeps a second dialog from stacking on one that is already showing.
		if (getSupportFragmentManager().findFragmentByTag("response_dialog") == null) {
			DtcoMessageDialog.newInstance(message).show(getSupportFragmentManager(), "response_dialog");
		}
	}

	/**
	 * Called from onCreate and after each setContentView in onConfigurationChanged, so it must
	 * re-find every view and rebind every listener against the current layout.
	 */
	private void setupViews() {
		changeButton = (Button) findViewById(R.id.change_button);
		sendButton = (Button) findViewById(R.id.send_multiple_entries);
		TextView driverNameView = (TextView) findViewById(R.id.driver_name);
		TextView vrnView = (TextView) findViewById(R.id.vrn);
		leftInfoView = (TextView) findViewById(R.id.leftinfo);
		startTimeView = (TextView) findViewById(R.id.start_time);
		endTimeView = (TextView) findViewById(R.id.end_time);
		activityList = (ListView) findViewById(R.id.activities);
		barLayout = (LinearLayout) findViewById(R.id.horizontal_bar);
		barLayout.setOrientation(LinearLayout.HORIZONTAL);
		changeButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		String driverName = Preferences.getString2(this, MessagingConstants.DtcoIdentifiers.dtcoDriverNameKey);
		// Falls back to the server-provided driver name when the stored name is empty.
		driverNameView.setText(driverName.equals("") ? Preferences.getString2(this, "DriverNameServer") : driverName);
		vrnView.setText(Preferences.getString2(this, ""));
		new SimpleDateFormat("").setTimeZone(TimeZone.getDefault());
		startTimeView.setText(DtcoUtils.formatTime(minTime));
		endTimeView.setText(DtcoUtils.formatTime(maxTime));
		long start = activityStart;
		// Uses minTime as the range start until an activity start has been set.
		updateRangeInfo(start == 0L ? minTime : start, maxTime);
		// In landscape the layout buttons are hidden and replaced by the footer's buttons; the
		// fields are reassigned so that buildMessage and onClick work on the visible pair.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// in landscape the buttons are moved into the list footer
			View footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.footer_layout, null, false);
			if (changeButton != null) {
				changeButton.setVisibility(View.GONE);
			}
			if (sendButton != null) {
				sendButton.setVisibility(View.GONE);
			}
			changeButton = (Button) footer.findViewById(R.id.change_button);
			// Unlike the portrait change button, this one always starts the picker at
			// activityStart rather than at the last record's end, and has no record limit.
			changeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ChangeActivity_3_Dot_0.this, SetActivityDateTime.class);
					intent.putExtra("activity_start", activityStart);
					intent.putExtra("activity_start_disp", minTime);
					intent.putExtra("activity_end_disp", maxTime);
					intent.putExtra("mode", "online");
					startActivityForResult(intent, 101);
				}
			});
			sendButton = (Button) footer.findViewById(R.id.send_multiple_entries);
			sendButton.setOnClickListener(this);
			String endText = endTimeView.getText().toString();
			String lastEnd = "";
			if (activities.size() > 0) {
				TimeRecord last = activities.get(activities.size() - 1);
				lastEnd = last.getEndTime() + " " + last.getEndDate();
			}
			// Compares the shown end label with the last record's end value and end date; a match
			// enables send and disables change, anything else the reverse.
			if (endText.equalsIgnoreCase(lastEnd)) {
				changeButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setBackgroundResource(R.drawable.blue_button_drawables);
				changeButton.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setEnabled(false);
				sendButton.setEnabled(true);
			} else {
				changeButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setBackgroundResource(R.drawable.green_button_drawable);
				changeButton.setEnabled(true);
				sendButton.setEnabled(false);
			}
			activityList.addFooterView(footer);
		} else {
			String endText = endTimeView.getText().toString();
			String lastEnd = "";
			if (activities.size() > 0) {
				TimeRecord last = activities.get(activities.size() - 1);
				lastEnd = last.getEndTime() + " " + last.getEndDate();
			}
			if (endText.equalsIgnoreCase(lastEnd)) {
				changeButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setBackgroundResource(R.drawable.blue_button_drawables);
				changeButton.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setEnabled(false);
				sendButton.setEnabled(true);
			} else {
				changeButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setBackgroundResource(R.drawable.green_button_drawable);
				changeButton.setEnabled(true);
				sendButton.setEnabled(false);
			}
		}
		if (activities.size() > 0) {
			leftInfoView.setGravity(Gravity.END);
		} else {
			leftInfoView.setGravity(Gravity.START);
		}
		// The adapter is handed this activity as its RecordListener, so tapping a row calls
		// onRecordSelected.
		adapter = new ActivityListAdapter(this, R.layout.manual_entry_item, activities, this);
		activityList.setAdapter(adapter);
		// The range is converted from milliseconds to minutes so it matches the units of the
		// record durations used by drawBar.
		drawBar(activities, (maxTime - minTime) / 60000L);
	}

	@Override
	public void onConnected(DeviceSession session) {
	}

	@Override
	public void onStatus(DeviceSession session, int state) {
	}

	@Override
	public void onError(DeviceSession session, SmartLinkError error) {
	}

	@Override
	public void onPacket(DeviceSession session, Packet packet) {
		try {
			String packetHex = packet.toHexString();
			// Drops the first 10 hex characters (5 bytes) and the last 2 (1 byte) of the frame; a
			// shorter packet throws StringIndexOutOfBoundsException, which the catch at the end
			// swallows.
			final String lastResponse = packetHex.substring(10, packetHex.length() - 2);
			final String responseCode = lastResponse.substring(0, 2);
			// The response is handled on the UI thread because it starts activities, shows dialogs
			// and toasts.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (lastResponse.contains("")) {
						HmiCommandSender.handleSessionStatus(smartLinkClient, lastResponse, ChangeActivity_3_Dot_0.this);
					} else if (lastResponse.contains("") && smartLinkClient != null) {
						smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
					} else if (lastResponse.contains("")) {
						String message;
						// State 2 answers with the built messageBuffer, state 1 (set by the poll)
						// with an empty message, and any other state sends nothing.
						if (requestState == 2) {
							message = messageBuffer;
						} else {
							if (requestState != 1) {
								return;
							}
							message = "";
						}
						HmiCommandSender.sendWithChecksum(ChangeActivity_3_Dot_0.this, message, lastResponse);
					} else if (lastResponse.equals("")) {
						// Only after the send button set awaitingSave does a confirmation open
						// EntryDriverActivity3_Dot_0 and close this screen.
						if (awaitingSave) {
							Intent intent = new Intent(ChangeActivity_3_Dot_0.this, EntryDriverActivity3_Dot_0.class);
							finish();
							startActivity(intent);
							Toast.makeText(smartLinkService, getString(R.string.entries_saved), Toast.LENGTH_LONG).show();
						}
					} else if (!lastResponse.contains("")) {
						Resources resources;
						int messageId;
						if (lastResponse.contains("")) {
							// Positive responses pick their message from hex characters 10 to 12;
							// an unknown code returns without showing anything.
							if (lastResponse.substring(10, 12).equals("00")) {
								resources = getResources();
								messageId = R.string.hmi_manual_entry_pos_00;
							} else if (lastResponse.substring(10, 12).equals("01")) {
								resources = getResources();
								messageId = R.string.hmi_manual_entry_pos_01;
							} else {
								if (!lastResponse.substring(10, 12).equals("02")) {
									return;
								}
								resources = getResources();
								messageId = R.string.hmi_manual_entry_pos_02;
							}
						} else if (lastResponse.contains("")) {
							if (lastResponse.substring(10, 12).equals("20")) {
								resources = getResources();
								messageId = R.string.hmi_manual_entry_pos_20;
							} else if (lastResponse.substring(10, 12).equals("21")) {
								resources = getResources();
								messageId = R.string.hmi_manual_entry_pos_21;
							} else {
								if (!lastResponse.substring(10, 12).equals("22")) {
									return;
								}
								resources = getResources();
								messageId = R.string.hmi_manual_entry_pos_22;
							}
						} else {
							// negative response
							if (responseCode.equals("71") || lastResponse.length() < 6) {
								return;
							}
							// The error code is read from hex characters 4 to 6 and mapped to a
							// localized message.
							String errorCode = lastResponse.substring(4, 6);
							if (errorCode.equals("22")) {
								boolean pending = responsePending;
								messageId = R.string.hmi_manual_entry_neg_22;
								// While a response is pending, error 22 clears both the pending
								// and save flags and goes through showResponseDialog, which shows
								// only one dialog with that tag.
								if (pending) {
									responsePending = false;
									awaitingSave = false;
									showResponseDialog(getResources().getString(R.string.hmi_manual_entry_neg_22));
									return;
								}
								resources = getResources();
							} else if (errorCode.equals("21")) {
								resources = getResources();
								messageId = R.string.hmi_manual_entry_neg_21;
							} else if (errorCode.equals("31")) {
								resources = getResources();
								messageId = R.string.hmi_manual_entry_neg_31;
							} else if (errorCode.equals("24")) {
								resources = getResources();
								messageId = R.string.hmi_manual_entry_neg_24;
							} else {
								// Of the remaining codes only "93" reaches a dialog; "78" and
								// every other unlisted code return silently.
								if (errorCode.equals("78") || !errorCode.equals("93")) {
									return;
								}
								resources = getResources();
								messageId = R.string.hmi_manual_entry_neg_93;
							}
						}
						DtcoUtils.showMessageDialog(resources.getString(messageId), ChangeActivity_3_Dot_0.this);
					}
				}
			});
		} catch (StringIndexOutOfBoundsException e) {
			Log.getStackTraceString(e);
		}
	}

	@Override
	public void onRecordSelected(TimeRecord record, int position) {
		// Opens the picker in modification mode with the record's bounds, country and status plus
		// the overall range; the result returns as request 133 together with the same position.
		Intent intent = new Intent(this, SetActivityDateTime.class);
		intent.putExtra("position", position);
		intent.putExtra("formodification", "true");
		intent.putExtra("activity_start", activities.get(position).getStartTime());
		intent.putExtra("activity_start_disp", activities.get(position).getStartTime());
		intent.putExtra("activity_end_disp", activities.get(position).getEndTime());
		intent.putExtra("countries_selected", activities.get(position).getCountryCode());
		intent.putExtra("activity_min", minTime);
		intent.putExtra("activity_max", maxTime);
		intent.putExtra("activity_type", activities.get(position).getStatus());
		intent.putExtra("mode", "online");
		startActivityForResult(intent, 133);
	}

	@Override
	public void onMessage(String message) {
		// Copied to a local so the null check and the send use the same reference; the hex string
		// is converted to bytes and sent with tag 2.
		DeviceSession session = smartLinkClient;
		if (session != null) {
			session.sendTagged(session.write(BtUtils.hexToBytes(message)), 2);
		}
	}

	@Override
	public void onClosed(DeviceSession session) {
		setConnectionIcon(false);
	}

	@Override
	public void onDisconnected(DeviceSession session) {
		setConnectionIcon(false);
	}

	@Override
	public void onConnectionLost(DeviceSession session) {
		DeviceSession current = smartLinkClient;
	}

	/**
	 * Removes the response dialog if one is showing; without a dialog it does nothing.
	 */
	public void dismissResponseDialog() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("response_dialog");
		if (fragment != null) {
			((DtcoMessageDialog) fragment).dismiss();
		}
	}

	/**
	 * Does the same as the confirmation branch in onPacket and also clears awaitingSave and closes
	 * any response dialog first.
	 */
	public void finishSaving() {
		awaitingSave = false;
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("response_dialog");
		if (fragment != null) {
			((DtcoMessageDialog) fragment).dismiss();
		}
		Intent intent = new Intent(this, EntryDriverActivity3_Dot_0.class);
		finish();
		startActivity(intent);
		Toast.makeText(smartLinkService, getString(R.string.entries_saved), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 101 appends a new record; any missing or invalid extra, such as a null
		// "datetime", throws inside the try and the record is skipped.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			try {
				Bundle extras = data.getExtras();
				long dateTime = Long.parseLong(extras.getString("datetime"));
				String activityType = extras.getString("activity_type");
				String country = extras.getString("country");
				String duration = extras.getString("duration");
				int durationValue = extras.getInt("duration_value");
				long endMillis = extras.getLong("endtime");
				String region = extras.getString("region");
				long startMillis = extras.getLong("starttime");
				SimpleDateFormat timeFormat = new SimpleDateFormat("");
				timeFormat.setTimeZone(TimeZone.getDefault());
				SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				isoFormat.setTimeZone(TimeZone.getDefault());
				SimpleDateFormat displayFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				displayFormat.setTimeZone(TimeZone.getDefault());
				// A zero datetime or a missing type or country means the result is discarded
				// without changes.
				if (dateTime != 0L && activityType != null && country != null) {
					TimeRecord record = new TimeRecord();
					PrintSummary summary = new PrintSummary();
					record.setStatus(activityType);
					// The first record starts at the range start; each later one starts at the
					// previous record's end text, joined to the date part of the new datetime and
					// parsed in the form "yyyy-MM-dd HH:mm".
					if (activities.size() == 0) {
						record.setStartText(timeFormat.format(new Date(startTimeExtra)));
						record.setStartFormatted(displayFormat.format(new Date(startTimeExtra)));
						summary.setUpdatedAt(startTimeExtra);
					} else {
						// the new entry starts where the last one ends
						record.setStartText(activities.get(activities.size() - 1).getEndText());
						record.setStartFormatted(displayFormat.format(new Date(dateTime)));
						String lastEnd = activities.get(activities.size() - 1).getEndText();
						long time = isoFormat.parse(isoFormat.format(new Date(dateTime)).substring(0, 10) + " " + lastEnd)
								.getTime();
						record.setElapsedMs(time);
						record.setStartFormatted(displayFormat.format(new Date(time)));
						summary.setUpdatedAt(time);
					}
					// Moving activityStart to the new datetime makes the range label below start
					// there.
					activityStart = dateTime;
					summary.setCode(country);
					summary.setValue("00");
					summary.setTitle(region);
					record.setDurationText(duration);
					record.setEndText(timeFormat.format(new Date(dateTime)));
					record.setCountryCode(country);
					record.setPlate(country);
					record.setDuration(durationValue);
					record.setRemark(region);
					record.setStartDate(dateFormat.format(new Date(startMillis)));
					record.setEndDate(dateFormat.format(new Date(endMillis)));
					updateRangeInfo(activityStart, maxTime);
					// The first record ends at the chosen datetime; later ones use the "endtime"
					// extra instead.
					if (activities.size() == 0) {
						record.setStartTime(startMillis);
						record.setEndTime(dateTime);
					} else {
						record.setStartTime(startMillis);
						record.setEndTime(endMillis);
					}
					activities.add(record);
					// The LinkedHashSet keeps insertion order and drops any summary that equals
					// one already stored.
					savedEntries.add(summary);
					drawBar(activities, (maxTime - minTime) / 60000L);
					if (adapter == null) {
						adapter = new ActivityListAdapter(this, R.layout.manual_entry_item, activities, this);
						activityList.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					// Rebuilding here refreshes the buttons, so adding the record that reaches
					// maxTime enables send.
					buildMessage(activities);
				}
			} catch (Exception e) {
				Log.getStackTraceString(e);
			}
		} else if (requestCode == 133 && resultCode == RESULT_OK) {
			hasEdits = true;
			Bundle extras = data.getExtras();
			int position = extras.getInt("position", 0);
			long startDiff = extras.getLong("starttimediff", 0L);
			long endDiff = extras.getLong("endtimediff", 0L);
			String activityType = extras.getString("activity_type");
			String country = extras.getString("country");
			String region = extras.getString("region");
			activities = DtcoUtils.adjustTimeSegments(activities, position, startDiff, endDiff, activityType, country, maxTime, region);
			editedActivities = activities;
			// A fresh adapter is set because activities now refers to a different list object than
			// the old adapter holds.
			adapter = new ActivityListAdapter(this, R.layout.manual_entry_item, activities, this);
			activityList.setAdapter(adapter);
			ManualEntryDatabase.getInstance(this).deleteManualEntries();
			drawBar(activities, (maxTime - minTime) / 60000L);
			buildMessage(activities);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/** 
	 * implementation of the OnClickLister Interface
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(changeButton)) {
			// New records are allowed while the list has at most 50 entries; otherwise a toast
			// explains the limit.
			if (activities.size() <= 50) {
				Intent intent = new Intent(this, SetActivityDateTime.class);
				long start;
				if (activities.size() == 0) {
					start = activityStart;
				} else {
					// A new record starts where the last one ends, or at activityStart when the
					// list is empty.
					start = activities.get(activities.size() - 1).getEndTime();
				}
				intent.putExtra("activity_start", start);
				intent.putExtra("activity_start_disp", minTime);
				intent.putExtra("activity_end_disp", maxTime);
				intent.putExtra("countries_selected", countriesSelected);
				intent.putExtra("mode", "online");
				startActivityForResult(intent, 101);
			} else {
				Toast.makeText(this, getResources().getString(R.string.max_activities), Toast.LENGTH_LONG).show();
			}
		} else if (v.equals(sendButton)) {
			// Setting state 2 before sending makes the next data request answered with
			// messageBuffer; awaitingSave is set even without a session.
			DeviceSession session = smartLinkClient;
			if (session != null) {
				requestState = 2;
				session.sendTagged(session.write(BtUtils.hexToBytes("")), 2);
			}
			awaitingSave = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// When this callback runs the activity is not recreated, so the fields keep their values
		// and only the views are rebuilt for the new orientation.
		super.onConfigurationChanged(configuration);
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.change_activities_land);
			setupViews();
		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.change_activities);
			setupViews();
		}
		setLayoutVisibility(View.GONE);
		// Rebuilding restores the button states on the freshly inflated views.
		buildMessage(!hasEdits ? activities : editedActivities);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView; its result decides whether
		// the custom title is applied below.
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.change_activities);
		dateFormat.setTimeZone(TimeZone.getDefault());
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		cardSlot = getIntent().getStringExtra("card_slot");
		startTimeExtra = getIntent().getLongExtra("start_time", 0L);
		long endTime = getIntent().getLongExtra("end_time", 0L);
		// The range start serves as both the display minimum and the first picker start.
		activityStart = minTime = startTimeExtra;
		maxTime = endTime;
		// A new list over the shared records, so adding or removing entries here does not change
		// RestSplitter.records; the record objects themselves are shared.
		activities = new ArrayList<TimeRecord>(RestSplitter.records);
		setupViews();

		// poll the DTCO every 30 seconds
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				pollPayload = new StringBuilder().append("").append("00").toString();
				if (smartLinkClient != null) {
					smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
				}
				requestState = 1;
				handler.postDelayed(refreshRunnable, 30000L);
			}
		};
		handler = new Handler();
		// A zero delay makes the first poll run as soon as the main thread is free.
		handler.postDelayed(refreshRunnable, 0L);
		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
		}
		((Button) findViewById(R.id.edit_button_custom)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openOptionsMenu();
			}
		});
		((ImageView) findViewById(R.id.back_button_custom)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		connectionIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		TextView headView = (TextView) findViewById(R.id.head_custom);
		headView.setSelected(true);
		headView.setText(getResources().getString(R.string.confirm_activities));
		connectionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(ChangeActivity_3_Dot_0.this,
						getResources().getString(R.string.lastupdatedon) + "  "
						+ preferences.getString("connectionestablished", ""), Toast.LENGTH_LONG).show();
			}
		});
		setConnectionIcon(Preferences.getBoolean2(this, "is dtco connected"));
		setLayoutVisibility(View.GONE);
		BtUtils.writeLog("BINDING SERVICE - ChangeActivity_3_Dot_0 ", "binder.txt");
		try {
			// Both values are decrypted with the device id as key; an exception leaves them null,
			// so the service is not bound.
			deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
			devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		if (deviceAddress != null && devicePin != null && !deviceAddress.equals("") && !devicePin.equals("")) {
			bindService(new Intent(this, SmartLinkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy() {
		BtUtils.writeLog("UNBINDING SERVICE - ChangeActivity_3_Dot_0 ", "binder.txt");
		// Removing all callbacks stops the poll from posting again after destruction.
		Handler pollHandler = handler;
		if (pollHandler != null) {
			pollHandler.removeCallbacksAndMessages(null);
			handler = null;
			refreshRunnable = null;
		}
		try {
			// unbindService throws IllegalArgumentException when nothing is bound, which happens
			// whenever onCreate skipped bindService.
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			// the service was never bound
			Log.getStackTraceString(e);
		}
		// The listener is removed before close so no callbacks reach this destroyed activity.
		if (smartLinkClient != null) {
			smartLinkClient.removeListener(this);
			smartLinkClient.close();
			smartLinkClient = null;
			smartLinkService = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setConnectionIcon(Preferences.getBoolean2(this, "is dtco connected"));
		// Runs on every return to the screen; with a non-empty list this also resets requestState
		// to 2.
		buildMessage(!hasEdits ? activities : editedActivities);
	}

}
