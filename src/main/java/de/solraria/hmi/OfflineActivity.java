/*
 * Shows manually entered activity periods from ManualEntryDatabase as a list and as a proportional
 * coloured bar. It lets the user add entries (request 101, or 102 with a reminder time) or edit
 * one (133) in SetActivityDateTime, and it rebuilds the hex command string commandHex after each
 * change. Without the send_commands_active extra it only stores entries. With that extra,
 * initViews binds SmartLinkService, onServiceConnected opens a session and sends a query, and
 * onPacket takes the DTCO window from the reply, clips the loaded entries to it into
 * editedActivities and starts a 30 s poll on h. The send button writes commandHex and clears the
 * database, and later replies become message dialogs; activities, editedActivities, minTime,
 * maxTime and commandHex are shared by all these paths.
 */
package de.solraria.hmi;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.state.SharedState;
import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants.DtcoIdentifiers;
import de.solraria.messaging.MessagingConstants.HexCodes;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Handles its own buttons through onClick, session events through the SessionListener callbacks,
 * and row taps through onRecordSelected. All of them read and write the same fields, and onPacket
 * moves its work onto the UI thread before touching them.
 */
public class OfflineActivity extends FragmentActivity
		implements View.OnClickListener, SessionListener, RecordListener

{

	private TextView startTimeView;
	private TextView endTimeView;
	private TextView leftInfoView;
	private Button changeButton;
	private Button sendEntriesButton;
	private ListView activitiesList;
	/**
	 * Window reported by the device, in epoch milliseconds. Both stay 0 until a reply carrying the
	 * window reaches onPacket, and onRecordSelected treats a non-zero dtcoEnd as the window being
	 * known.
	 */
	private long dtcoStart = 					0;
	private long dtcoEnd = 						0;
	/**
	 * Start of the first stored row and end of the last one, in query order. onPacket compares
	 * them with the DTCO window to pick one of the four clipping cases.
	 */
	private long offlineStartTime =				0;
	private long offlineEndTime	=				0;
	/**
	 * Period the screen covers, in epoch milliseconds. The bar width in minutes is (maxTime -
	 * minTime) / 60000, and both values go to the editor as activity_min and activity_max.
	 */
	private long minTime = 						0;
	private long maxTime = 						0;
	private LinearLayout barLayout; 
	private ArrayList<BarSegment> barSegments = new ArrayList<BarSegment>(5);
	/**
	 * Two hex characters appended to the initial query in onServiceConnected. In online mode it
	 * comes from the card_slot extra, with "00" when that extra is absent.
	 */
	private String cardSlot = "00";
	/**
	 * Two hex characters appended to the poll commands and to the header of every built command.
	 */
	private String commandSlot = "00";
	/**
	 * True after an edit result (133) and false after an add result (101). It decides whether
	 * change_button and onResume build the command from editedActivities or from activities.
	 */
	private boolean showingEdited = false;
	/**
	 * Entries in time order, each starting at the previous one's end. It backs the list adapter in
	 * offline mode, and the add and edit results extend or replace it.
	 */
	private ArrayList<TimeRecord> activities = new ArrayList<TimeRecord>();
	/**
	 * One summary per loaded row or added entry, kept in insertion order. Only
	 * buildCommandWithDetails reads it, to append its detail block.
	 */
	private Set<PrintSummary> details = new LinkedHashSet<PrintSummary>();
	private String countriesSelected = "";
	private PrintEntryAdapter adapter;
	/**
	 * Hex command last built by buildCommandWithDetails or refreshActivitiesAndCommand. The send
	 * button writes whichever of the two ran last.
	 */
	private String commandHex = "";
	private String deviceAddress = "";
	private String devicePin = "";
	/**
	 * Main-thread handler that carries the 30 s poll. Calling removeCallbacksAndMessages(null) on
	 * it stops the poll on send, back press, configuration change and destroy.
	 */
	private Handler h = new Handler();
	/**
	 * Open session to the device. It is null until onServiceConnected succeeds and again after a
	 * disconnect, a configuration change or destroy; the send button and the poll check it before
	 * writing.
	 */
	private DeviceSession client = null;
	private SmartLinkService mService = null;
	private boolean serviceBound = false;
	private ImageView smartLinkStatusIcon;
	/**
	 * Value of the send_commands_active extra, set in onCreate before initViews runs. Null selects
	 * offline mode, and any other value, even an empty string, selects online mode.
	 */
	private String onlineSession = "";
	private TextView headTitle;
	private ImageView smartLinkOnOffIcon;
	/**
	 * Hex command the poll sends. onCreate ends it with commandSlot, and the send button switches
	 * it to a different command.
	 */
	private String pollCommand = "";
	/**
	 * End time of the latest entry, used as the suggested start for the next one. change_button
	 * resets it to 0 when minTime is 0.
	 */
	private long currentStartTime = 	0;
	/**
	 * Start time chosen on the reminder screen (request 102). It becomes the summary time of the
	 * first entry added afterwards.
	 */
	private long reminderTime = 		0;
	private long parsedStart = 			0;
	private long parsedEnd = 			0;
	/**
	 * End of the last stored row. In offline mode it raises maxTime when it lies after now.
	 */
	private long lastEndTime = 			0;
	/**
	 * Entries clipped to the DTCO window. Each clip method clears and refills it, and an online
	 * edit makes it the same list object as activities.
	 */
	private ArrayList<TimeRecord> editedActivities = new ArrayList<TimeRecord>();
	/**
	 * Stays -1 until the first configuration change, then holds 1 for landscape and 0 for
	 * portrait. onPacket shows the window dialog only at -1 and rebuilds the footer buttons only
	 * at 1.
	 */
	private int layoutMode=-1;
	private  long pendingTime=0;
	/**
	 * True while the poll may send and while replies containing 7101F00001 are ignored. It turns
	 * false once entries are sent or the screen is leaving.
	 */
	private boolean active = true;
	/**
	 * Set when entries are sent and cleared by dismissAndRestart; this class only writes it.
	 */
	public boolean confirmPending = false;
	/**
	 * Shared "dd/MM/yyyy" format for the start and end date fields of loaded and added entries.
	 * onCreate sets its time zone before first use.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	private SharedPreferences prefs;


	/**
	 * Binds the views of the current layout and fills the labels. It runs from onCreate and again
	 * from onConfigurationChanged after setContentView, so every view field must be looked up here
	 * rather than kept from an earlier layout. In online mode it only prepares the connection, and
	 * onPacket fills the list and bar later; in offline mode it fills them at once from
	 * activities.
	 */
	void initViews()
	{
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		RelativeLayout bottomButtons = (RelativeLayout) findViewById(R.id.bottom_buttons);
		sendEntriesButton = (Button) findViewById(R.id.send_multiple_entries);
		changeButton = (Button) findViewById(R.id.change_button);
		Button clear = (Button) findViewById(R.id.clear);
		TextView driverName = (TextView) findViewById(R.id.driver_name);
		TextView vrn = (TextView) findViewById(R.id.vrn);
		leftInfoView = (TextView) findViewById(R.id.leftinfo);
		startTimeView = (TextView) findViewById(R.id.start_time);
		endTimeView = (TextView) findViewById(R.id.end_time);
		activitiesList = (ListView) findViewById(R.id.activities);
		sendEntriesButton.setOnClickListener(this);
		changeButton.setOnClickListener(this);
		clear.setOnClickListener(this);
		barLayout = (LinearLayout) findViewById(R.id.horizontal_bar);
		barLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The driver name comes from the DTCO key first and falls back to the DriverNameServer
		// preference when that is empty.
		String driver = Preferences.getString2(OfflineActivity.this, DtcoIdentifiers.dtcoDriverNameKey);
		if (driver.equals("")){
			driver=Preferences.getString2(OfflineActivity.this, "DriverNameServer");
		}
		driverName.setText(driver);
		String vehicleReg = Preferences.getString2(OfflineActivity.this, "vrn");
		if (vehicleReg.equals("")){
			vrn.setText("");
		}
		else{
			vrn.setText(vehicleReg);
		}
		// Before any entry is added, currentStartTime is 0, so the labels start at minTime
		// instead.
		long startTime = currentStartTime;
		if (startTime == 0){
			startTime = minTime;
		}

		updateTimeLabels(startTime, maxTime);
		if (onlineSession!=null){
			changeButton.setVisibility(View.VISIBLE);
			sendEntriesButton.setVisibility(View.VISIBLE);
			// Read again on every call, so a configuration change takes the slot from the intent
			// again.
			cardSlot = getIntent().getStringExtra("card_slot");
			if (cardSlot == null)
			{
				cardSlot = "00";
			}
			active = true;
			// Address and PIN are stored encrypted with the device id as key. A field whose
			// decryption throws keeps its earlier value, which is empty on the first call, so the
			// bind below is skipped.
			try {
				deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
				devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
			} catch (Exception e) {
				Log.getStackTraceString(e);
			}

			// The bind starts the chain onServiceConnected, query, onPacket. serviceBound lets
			// onConfigurationChanged and onDestroy unbind only when a bind was made.
			if (!deviceAddress.equals("") && !devicePin.equals(""))
			{
				Intent intent = new Intent(this, SmartLinkService.class);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				serviceBound = true;
			}
		}
		else{
			changeButton.setVisibility(View.VISIBLE);
			sendEntriesButton.setVisibility(View.GONE);
			// In landscape (orientation value 2 is ORIENTATION_LANDSCAPE) the buttons move into a
			// footer under the list. The layout's own change button is hidden and the fields are
			// pointed at the footer's buttons, so all later enabling and styling acts on the
			// footer.
			if (this.getResources().getConfiguration().orientation == 2)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View headerRow = inflater.inflate(R.layout.footer_layout, null, false);
				if(changeButton != null){
					changeButton.setVisibility(View.GONE);
			  }
				changeButton = (Button) headerRow.findViewById(R.id.change_button);
				changeButton.setOnClickListener(this);

				sendEntriesButton = (Button) headerRow.findViewById(R.id.send_multiple_entries);
				sendEntriesButton.setOnClickListener(this);
				sendEntriesButton.setVisibility(View.GONE);

				activitiesList.addFooterView(headerRow);
			}
			// With no entries, only the left info line is shown, left-aligned, and the start and
			// end labels stay hidden until updateTimeLabels finds entries.
			if(activities.size() > 0)
			{
				leftInfoView.setGravity(Gravity.END);
			}
			else{
				leftInfoView.setGravity(Gravity.START);
				startTimeView.setVisibility(View.GONE);
				endTimeView.setVisibility(View.GONE);
			}
			adapter = new PrintEntryAdapter(this, R.layout.manual_entry_item, activities, this);
			activitiesList.setAdapter(adapter);
			// Example: a 180-minute window with entries of 60 and 30 minutes gives bar weights of
			// about 0.33 and 0.17, plus a transparent filler of 0.5.
			buildTimelineBar(activities, (maxTime - minTime) / 60000);
		}

	}

	/**
	 * Shows the untracked period from 'from' to 'to' in the left info line, with a placeholder
	 * when 'from' is 0. The start label shows minTime, not 'from', whenever 'from' is non-zero.
	 * The info line is hidden when from >= to, for example once the last entry ends at maxTime.
	 */
	void updateTimeLabels(long from, long to)
	{
		if (from == 0)
		{
			leftInfoView.setText(this.getResources().getString(R.string.untracked) + " " +
			this.getResources().getString(R.string.select_from_date) + " - " + DtcoUtils.formatDateTime(to));
		}
		else{
			leftInfoView.setText(this.getResources().getString(R.string.untracked) + " "
					+ DtcoUtils.formatDateTime(from) + " - " +
					DtcoUtils.formatDateTime(to));
		}

		if (from == 0){
			startTimeView.setText(this.getResources().getString(R.string.select_from_date));
		}
		else{
			startTimeView.setText(DtcoUtils.formatDateTime(minTime));
		}
		endTimeView.setText(DtcoUtils.formatDateTime(maxTime));
		if (from == to || from > to)
		{
			leftInfoView.setVisibility(View.GONE);
		}
		else {
			leftInfoView.setVisibility(View.VISIBLE);
		}
		// Entries exist, so both labels come back even if initViews hid them.
		if(activities.size() > 0){
			startTimeView.setVisibility(View.VISIBLE);
			endTimeView.setVisibility(View.VISIBLE);
			leftInfoView.setGravity(Gravity.END);
		}
	}

	/**
	 * Loads all stored entries before initViews runs, because initViews decides mode and layout
	 * from activities and onlineSession. Each row becomes a TimeRecord for the list and a
	 * PrintSummary for the detail block. minTime becomes the first row's start when rows exist,
	 * and otherwise a preference time. maxTime is now, raised in offline mode to the last row's
	 * end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; its result decides below whether
		// the custom title layout is applied.
		boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.offline_activities);

		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		timeFormat.setTimeZone(TimeZone.getDefault());

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		formatter.setTimeZone(TimeZone.getDefault());

		SimpleDateFormat displayFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		displayFormatter.setTimeZone(TimeZone.getDefault());

		dateFormat.setTimeZone(TimeZone.getDefault());


		// Rows are read by column index: 1 status, 2 and 3 start and end as epoch-millisecond
		// strings, 4 label, 5 country, 6 plate, 7 driver and 8 remark.
		Cursor cursor = ManualEntryDatabase.getInstance(this).queryManualEntries();

			// Fallback start when no rows exist: the time the last command was sent, or the last
			// card withdrawal time if that is 0.
			minTime = Preferences.getLong2(OfflineActivity.this, "time_last_command_sent");
			if (minTime == 0){
				minTime = Preferences.getLong2(OfflineActivity.this, "time_last_card_withdrawal");
			}
			maxTime = DtcoUtils.getNowMillis();

		long origMinTime = minTime;
		long origMaxTime = maxTime;

		if (cursor != null){
			cursor.moveToFirst();
			int count =0;
			while (!cursor.isAfterLast()){
				PrintSummary p = new PrintSummary();
				TimeRecord activity = new TimeRecord();


				activity.setStatus(cursor.getString(1));
				activity.setStartText(cursor.getString(2));
				activity.setEndText(cursor.getString(3));
				activity.setLabel(cursor.getString(4));
				activity.setCountryCode(cursor.getString(5));
				activity.setPlate(cursor.getString(6));
				activity.setDriver(cursor.getString(7));
				activity.setRemark(cursor.getString(8));
				// Start and end must be parsed as numbers here, before the start and end texts are
				// overwritten with HH:mm further down. Every later parseLong in this loop relies
				// on that order.
				activity.setStartTime(Long.parseLong(cursor.getString(2)));
				activity.setEndTime(Long.parseLong(cursor.getString(3)));

				// The first row by query order gives offlineStartTime, and the last gives
				// offlineEndTime and lastEndTime.
				if (count == 0){
					offlineStartTime = Long.parseLong(cursor.getString(2));
				}
				if (count == cursor.getCount() - 1){
					lastEndTime = Long.parseLong(cursor.getString(3));
					offlineEndTime = lastEndTime ;
				}

				// This first setStartFormatted uses the end time and is replaced a few lines down
				// with the start time; setElapsedMs keeps the end.
				activity.setStartFormatted(displayFormatter.format(new Date(Long.parseLong(activity.getEndText()))));
				activity.setElapsedMs(Long.parseLong(activity.getEndText()));

				currentStartTime = Long.parseLong(activity.getEndText());
				p.setUpdatedAt(Long.parseLong(activity.getStartText()));

				// Minutes are truncated. A start of 1,000,000 ms and an end of 6,400,000 ms give
				// 90 minutes, shown as "01:30".
				int duration = (int)((Long.parseLong(activity.getEndText())  - Long.parseLong(activity.getStartText())) / 60000);
				int hours = duration / 60;
				int minutes = duration % 60;
				activity.setStartFormatted(displayFormatter.format(new Date(Long.parseLong(activity.getStartText()))));
				activity.setStartDate(dateFormat.format(new Date(Long.parseLong(activity.getStartText()))));
				activity.setEndDate(dateFormat.format(new Date(Long.parseLong(activity.getEndText()))));
				activity.setDurationText(String.format("%02d:%02d", hours, minutes));
				activity.setStartText(timeFormat.format(new Date(Long.parseLong(activity.getStartText()))));
				activity.setEndText(timeFormat.format(new Date(Long.parseLong(activity.getEndText()))));
				activity.setDuration(duration);
				p.setCode(cursor.getString(5));
				// Loaded rows get title "00", and the remark column becomes the summary value.
				p.setTitle("00");
				p.setValue(activity.getRemark());
				details.add(p);
				activities.add(activity);
				cursor.moveToNext();
				count++;
			}
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// Once rows exist, the window starts at the first row, overriding the preference fallback
		// above.
		if (activities.size() > 0){
			minTime = activities.get(0).getStartTime();
		}
		// Set here, after loading, because initViews below branches on it.
		onlineSession = getIntent().getStringExtra("send_commands_active");
		if (onlineSession == null)
		{
			// Only offline mode stretches the window past now; online mode later takes its window
			// from the device.
			if (lastEndTime > maxTime)
			{
				maxTime = lastEndTime;
			}
		}
		initViews();

		smartLinkOnOffIcon = (ImageView)findViewById(R.id.sl_on_off);
		smartLinkOnOffIcon.setVisibility(View.GONE);
		// The custom title layout is set only when the feature request succeeded. The title
		// buttons and icons looked up below belong to it.
		if(hasCustomTitle){
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
    }
		Button editButton = (Button)findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				OfflineActivity.this.openOptionsMenu();
			}
		});
		ImageView backButton = (ImageView)findViewById(R.id.back_button_custom);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				OfflineActivity.this.finish();
			}
		});
		smartLinkStatusIcon = (ImageView)findViewById(R.id.smartlinkstatus_new_custom);
		headTitle = (TextView)findViewById(R.id.head_custom);
		headTitle.setText(this.getResources().getString(R.string.add_activities_title));
		headTitle.setSelected(true);
		smartLinkStatusIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the status icon shows the connectionestablished preference value after
				// the lastupdatedon text.
				Toast.makeText(OfflineActivity.this, OfflineActivity.this.getResources().getString(R.string.lastupdatedon)
						+ "  " + prefs.getString("connectionestablished", "")
						, Toast.LENGTH_LONG).show();
			}
		});
		setLenierLayoutVisibility(View.GONE);
		setSmartLinkIcon(Preferences.getBoolean2(this, "is dtco connected"));
		// Poll command for the period before sending; the send button replaces it.
		pollCommand = "3103F00001" + commandSlot;


	}

	/**
	 * Writes one row to ManualEntryDatabase. Callers in this class pass the plate as end_country,
	 * the summary title "00" as work_period_entry_type, the region or remark as region, and an
	 * empty string or the label as card_number.
	 */
	private void insertActivityRecord(String activityType, String startTime, String endTime, String cardNumber,
			String startCountry, String endCountry, String workPeriodEntryType, String region)
	{
		ContentValues values = new ContentValues();
		values.put("activity_type", activityType);
		values.put("start_time", startTime);
		values.put("end_time", endTime);
		values.put("card_number", cardNumber);
		values.put("start_country", startCountry);
		values.put("end_country", endCountry);
		values.put("work_period_entry_type", workPeriodEntryType);
		values.put("region", region);
		ManualEntryDatabase.getInstance(this).insertManualEntry(values);
	}

	/**
	 * Rebuilds the bar from scratch. Each entry becomes a zero-width view whose layout weight is
	 * its duration divided by minutesWindow, so the widths share the bar in proportion to minutes,
	 * and a transparent filler takes the unaccounted share. Statuses "00", "01", "02" and "04" are
	 * drawn green, yellow, blue and gray; any other status keeps the segment's default background.
	 */
	private void buildTimelineBar(ArrayList<TimeRecord> entries, long minutesWindow)
	{
		barSegments.clear();
		if (barLayout.getChildCount() > 0){
			barLayout.removeAllViews();
		}
		float factor_added = 0.0f;
		for (TimeRecord entry : entries)
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					0,
					LinearLayout.LayoutParams.MATCH_PARENT);
			BarSegment segment = new BarSegment(this);
			int duration = entry.getDuration();
			float factor = (float)duration / (float)minutesWindow;
			factor_added += factor;
			BtUtils.writeLog("Duration : " + duration + " Total Minutes : " + minutesWindow + " factor : "
					+ factor + " factor_added : " + factor_added, "bar_file.txt");
			layoutParams.weight = factor;
			segment.setLayoutParams(layoutParams);

			// change the color depending on the status
			if (entry.getStatus().equals("00")){
				segment.setBackgroundColor(Color.GREEN);
			}
			else if (entry.getStatus().equals("01")){
				segment.setBackgroundColor(Color.YELLOW);
			}
			else if (entry.getStatus().equals("02")){
				segment.setBackgroundColor(Color.BLUE);
			}
			else if (entry.getStatus().equals("04")){
				segment.setBackgroundColor(Color.GRAY);
			}
			barSegments.add(segment);
			// The filler is added after the last entry when the weights do not sum to exactly 1.0,
			// and it gets the weight |1 - sum|. A sum of 0.75 leaves a 0.25 filler, and a sum of
			// 1.25 also gets 0.25. Because of float rounding, even a full bar can get a filler
			// with a tiny weight.
			if (barSegments.size() == entries.size() && factor_added != 1.0f){
				BarSegment pendingBar = new BarSegment(this);
				LinearLayout.LayoutParams layoutPending = new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.MATCH_PARENT);
				layoutPending.weight = Math.abs(1.0f - factor_added);
				pendingBar.setLayoutParams(layoutPending);
				pendingBar.setBackgroundColor(Color.TRANSPARENT);
				barSegments.add(pendingBar);
			}
		}
		// Views are attached only after the list is complete, so the filler ends up to the right
		// of all entries.
		for (View i : barSegments){
			barLayout.addView(i);
		}
	}

	/**
	 * Builds commandHex from the entries plus a detail block from the details set. It also
	 * collects the country codes into countriesSelected as "code;code;" for the editor. It stores
	 * offline_data as "true" or "false" depending on whether entries exist. With no entries,
	 * commandHex keeps its previous value.
	 */
	private void buildCommandWithDetails(ArrayList<TimeRecord> entries){
		countriesSelected = "";
		if (entries.size() > 0){
			Preferences.putString(OfflineActivity.this, "offline_data", "true");
			// The count is two lowercase hex digits: 5 entries give "05" and 26 give "1a". A count
			// of 256 or more would give three digits.
			String numActivities = Integer.toHexString(entries.size());
			String finalNumActivities = null;
			if (numActivities.length() < 2){
				finalNumActivities = "0" + Integer.toHexString(entries.size());
			}
			else{
				finalNumActivities = Integer.toHexString(entries.size());
			}
			commandHex = "";
			String activityStatus = "";
			// Each entry adds its start as hex seconds (see parseToHexTimestamp), followed by its
			// two-character status.
			for (TimeRecord entry : entries){
				activityStatus += parseToHexTimestamp(entry.getStartFormatted()) + entry.getStatus();
			}

			commandHex = new StringBuilder(HexCodes.hexThirtyOne).append(HexCodes.hexOne)
					.append(HexCodes.hexF000)
					.append(commandSlot)
					.append(finalNumActivities)
					.toString() + activityStatus;

			String strDetailCount = Integer.toHexString(details.size());
			String finalDetailCount = null;
			if (strDetailCount.length() < 2){
				finalDetailCount = "0" + Integer.toHexString(details.size());
			}
			else{
				finalDetailCount = Integer.toHexString(details.size());
			}
			String countries = "";
		// Every summary is prefixed with the first entry's start time, not its own, and then
		// followed by title, country code and value.
		for (PrintSummary summary : details)
		{
			String startTimeInHex = "";
			if (entries.size() > 0){
				startTimeInHex = parseToHexTimestamp(entries.get(0).getStartFormatted());
			}
			countries += startTimeInHex + summary.getTitle()
					+ summary.getCode() + summary.getValue();
			countriesSelected += summary.getCode() + ";";
		}
			// Final layout: header, entry count, the start and status of each entry, detail count,
			// then the detail records.
			commandHex = commandHex + finalDetailCount + countries;

		}
		else{
			Preferences.putString(OfflineActivity.this, "offline_data", "false");
		}
		BtUtils.writeLog("Final Created Command " + commandHex, "offline_time.txt");
	}

	/**
	 * Sets the button state for the list passed in and then rebuilds commandHex, overwriting any
	 * command built by buildCommandWithDetails. It runs after every list change, from onResume and
	 * from onConfigurationChanged, so the button state follows the last list passed in.
	 */
	private void refreshActivitiesAndCommand(ArrayList<TimeRecord> activities)
	{
		if (activities.size() == 0)
		{
			sendEntriesButton.setVisibility(View.GONE);
			changeButton.setVisibility(View.VISIBLE);
		}
		if (activities.size() > 0)
		{
			if (onlineSession != null)
			{
				sendEntriesButton.setVisibility(View.VISIBLE);
			}
			else{
				sendEntriesButton.setVisibility(View.GONE);
			}
			long endTimeBySavedActivity = 0;
			if (editedActivities != null && editedActivities.size() > 0){
				endTimeBySavedActivity =
						editedActivities.get(editedActivities.size() - 1).getEndTime();
			}

			long endTimeByActivity = activities.get(activities.size() - 1).getEndTime();

			// Send is enabled and change disabled once the last entry reaches the DTCO end or
			// maxTime, or once the last edited entry reaches the DTCO end. Otherwise only change,
			// which adds entries, stays enabled.
			if (endTimeByActivity == dtcoEnd ||
					endTimeByActivity == maxTime ||
					endTimeBySavedActivity == dtcoEnd){
				sendEntriesButton.setBackgroundResource(R.drawable.blue_button_drawables);
				changeButton.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setEnabled(false);
				sendEntriesButton.setEnabled(true);
			}
			else{
				sendEntriesButton.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setBackgroundResource(R.drawable.green_button_drawable);
				changeButton.setEnabled(true);
				sendEntriesButton.setEnabled(false);
			}
			// Offline mode decides again from maxTime alone, and both results below override the
			// decision above. When maxTime equals DtcoUtils.getNowPlusWeekMillis(), send is
			// enabled. When the else-if condition holds, change is enabled instead.
			if (onlineSession == null){
				if (maxTime == DtcoUtils.getNowPlusWeekMillis()){
					sendEntriesButton.setBackgroundResource(R.drawable.blue_button_drawables);
					changeButton.setBackgroundResource(R.drawable.disabled_button);
					changeButton.setEnabled(false);
					sendEntriesButton.setEnabled(true);
				}
				else if (maxTime > DtcoUtils.getNowMillis() ||
						maxTime < DtcoUtils.getNowPlusWeekMillis())
				{
					sendEntriesButton.setBackgroundResource(R.drawable.disabled_button);
					changeButton.setBackgroundResource(R.drawable.green_button_drawable);
					changeButton.setEnabled(true);
					sendEntriesButton.setEnabled(false);
				}

			}

		}
		// Builds the same header and entry records as buildCommandWithDetails, but the detail part
		// is fixed to one record built from the first entry.
		countriesSelected = "";
		if (activities.size() > 0){
			Preferences.putString(OfflineActivity.this, "offline_data", "true");
			String numActivities = Integer.toHexString(activities.size());
			String finalNumActivities = null;
			if (numActivities.length() < 2){
				finalNumActivities = "0" + Integer.toHexString(activities.size());
			}
			else{
				finalNumActivities = Integer.toHexString(activities.size());
			}
			commandHex = "";
			String activityStatus = "";
			for (TimeRecord a : activities){
				activityStatus += parseToHexTimestamp(a.getStartFormatted()) + a.getStatus();
			}

			commandHex = new StringBuilder(HexCodes.hexThirtyOne).append(HexCodes.hexOne)
					.append(HexCodes.hexF000)
					.append(commandSlot)
					.append(finalNumActivities)
					.toString() + activityStatus;

			String strDetailCount = "";

			String startTimeInHex = "";
			if (activities.size() > 0){
				startTimeInHex = parseToHexTimestamp(activities.get(0).getStartFormatted());
			}

			// Region part of the detail record. Country "0F" takes its region from the
			// regionHexKey preference; any other country uses the first entry's remark, or "00"
			// when the remark is null.
			if (activities.get(0).getRemark() == null){
				if (activities.get(0).getCountryCode().equals("0F"))
				{
					strDetailCount = activities.get(0).getCountryCode() + Preferences.getString2(this, HexCodes.regionHexKey);
				}
				else{
					strDetailCount = activities.get(0).getCountryCode() +"00";
				}
			}
			else{
				if (activities.get(0).getCountryCode().equals("0F"))
				{
					strDetailCount = activities.get(0).getCountryCode() + Preferences.getString2(this, HexCodes.regionHexKey);
				}
				else{
					strDetailCount = activities.get(0).getCountryCode() + activities.get(0).getRemark();
				}
			}

			// Example layout with two entries: header, "02", start1+status1, start2+status2, "01",
			// start1, "00", country, region.
			strDetailCount = startTimeInHex + "00" +
					strDetailCount;
			commandHex = commandHex + "01" + strDetailCount;

		}
		BtUtils.writeLog("Final Created Command " + commandHex, "offline_time.txt");
	}

	/**
	 * Converts a "dd.MM.yyyy HH:mm" text in the default time zone to epoch seconds in lowercase
	 * hex, without padding: 1700000000 s gives "6553f100". A parsed time has 0 seconds because the
	 * pattern has none. If parsing fails, the Calendar keeps the current time, so the result is
	 * the hex of now.
	 */
	private String parseToHexTimestamp(String unformatted)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		formatter.setTimeZone(TimeZone.getDefault());
		Calendar cal = Calendar.getInstance();
		try {
			Date date = formatter.parse(unformatted);
			cal.setTime(date);
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		long milliseconds = cal.getTimeInMillis();

		StringBuilder sb = new StringBuilder("");
		sb.append(Long.toHexString(milliseconds / 1000L));

		return sb.toString();
	}

	/**
	 * Three buttons share this handler. Send writes commandHex, empties the database and waits for
	 * the device's reply. Change opens the editor for a new entry starting at the last entry's
	 * end. Clear empties both the database and activities.
	 */
	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.send_multiple_entries)
		{
			// Without an open session, nothing is sent and nothing is deleted.
			if (client == null)
			{
				return;
			}
			active = false;
			// Stored entries are deleted before the write. With active set to false, the poll
			// stops sending and replies containing 7101F00001 are shown instead of ignored.
			ManualEntryDatabase.getInstance(this).deleteManualEntries();
			// pollCommand switches here, but no pending poll remains once h is cleared just below.
			pollCommand = "3103F00003" + commandSlot;
			if ((client != null))
			{
				client.sendTagged(client.write(BtUtils.hexToBytes(commandHex)), 2);
			}
			// The press_ok dialog opens at once. Later replies in onPacket are dropped while it is
			// still open, because only one dialog tagged "dialog" can exist.
			confirmPending = true;
			showMessageDialog(this.getResources().getString(R.string.press_ok));
			if (h != null)
			{
				h.removeCallbacksAndMessages(null);
			}

		} else if (view.getId() == R.id.change_button)
		{
			Intent i;
			// Edit mode opens the editor from editedActivities, and plain mode opens it from
			// activities after rebuilding the detail command. With more than 50 entries, neither
			// opens the editor.
			if (showingEdited) {
				if (editedActivities.size() > 50) {
					;
				} else {
					refreshActivitiesAndCommand(editedActivities);
					i = new Intent(this, SetActivityDateTime.class);
					// With minTime 0 and an empty list, the editor gets 0 as the proposed start.
					if (minTime == 0){
						currentStartTime = 0;
					}
					long time = 0;
					if (editedActivities.size() == 0) {
						time = currentStartTime;
					} else {
						time = editedActivities.get(editedActivities.size() - 1).getEndTime();
					}
					// The editor receives the proposed start, the window minTime..maxTime for
					// display and limits, the countries already chosen and the mode. Its result
					// comes back to onActivityResult as request 101.
					i.putExtra("activity_start", time);
					i.putExtra("activity_start_disp", minTime);
					i.putExtra("activity_end_disp", maxTime);
					i.putExtra("countries_selected", countriesSelected);
					i.putExtra("activity_max", maxTime);
					i.putExtra("activity_min", minTime);
					String mode = "offline";
					if (onlineSession != null) {
						mode = "online";
					}
					i.putExtra("mode", mode);
					startActivityForResult(i, 101);
				}
			}
			else{
				if (activities.size() > 50){;}
				else {
					buildCommandWithDetails(activities);
					i = new Intent(
							this,
							SetActivityDateTime.class);
					if (minTime == 0) {
						currentStartTime = 0;
					}
					long time = 0;
					if (activities.size() == 0) {
						time = currentStartTime;
					} else {
						time = activities.get(activities.size() - 1).getEndTime();
					}
					i.putExtra("activity_start", time);
					i.putExtra("activity_start_disp", minTime);
					i.putExtra("activity_end_disp", maxTime);
					i.putExtra("countries_selected", countriesSelected);
					i.putExtra("activity_max", maxTime);
					i.putExtra("activity_min", minTime);
					String mode = "offline";
					if (onlineSession != null) {
						mode = "online";
					}
					i.putExtra("mode", mode);
					startActivityForResult(i, 101);
				}
			}
		// The limit message appears at 50 entries or more, so at exactly 50 the editor still opens
		// and the message shows as well.
		if (activities.size() >= 50 || editedActivities.size() >= 50) {
			Toast.makeText(this, this.getResources().getString(R.string.max_activities), Toast.LENGTH_LONG).show();
		}
		} else if (view.getId() == R.id.clear)
		{
			// Clear empties the database and activities, but leaves editedActivities, details, the
			// bar and commandHex as they are.
			ManualEntryDatabase.getInstance(this).deleteManualEntries();
			activities.clear();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Uses the same pattern that parseToHexTimestamp reads, so startFormatted values built with it
	 * convert back to the same minute.
	 */
	private String formatDateTime(long elapsedTime)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat.format(new Date(elapsedTime));
	}
	private String formatDate(long elapsedTime){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat.format(new Date(elapsedTime));
	}

	private String formatTime(long elapsedTime)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat.format(new Date(elapsedTime));
	}

	// Formats the span between two timestamps as HH:mm
	private static String formatDurationHm(long endTime, long startTime)
	{
		// Truncates to whole minutes, so 59,999 ms gives "00:00". A span of minus 90 minutes gives
		// "-1:-30", which is why callers reject texts containing "-" or "00:00".
		int totalMinutes = (int) ((endTime - startTime) / 60000L);
		int hours = totalMinutes / 60;
		int minutes = totalMinutes % 60;
		return String.format("%02d:%02d", hours, minutes);
	}

	/**
	 * Case 1, where the stored period lies inside the DTCO window. The first entry is stretched
	 * back to dtcoStart and the last one forward to dtcoEnd. The records are changed in place, so
	 * the same objects stay in activities and also go into editedActivities. A single entry is
	 * both first and last, so it ends up covering the whole window.
	 */
	private void clipToBothBounds(ArrayList<TimeRecord> activities){
		editedActivities.clear();

		TimeRecord firstRow = activities.get(0);
		firstRow.setStatus(activities.get(0).getStatus());
		firstRow.setStartText(formatTime(dtcoStart));
		firstRow.setEndText(formatTime(activities.get(0).getEndTime()));
		firstRow.setLabel("");
		firstRow.setCountryCode(activities.get(0).getCountryCode());
		firstRow.setPlate(activities.get(0).getPlate());
		firstRow.setDriver("00");
		firstRow.setStartTime(dtcoStart);
		firstRow.setEndTime(activities.get(0).getEndTime());
		firstRow.setStartFormatted(formatDateTime(firstRow.getStartTime()));
		firstRow.setStartDate(formatDate(firstRow.getStartTime()));
		firstRow.setEndDate(formatDate(firstRow.getEndTime()));
		firstRow.setDurationText(formatDurationHm(firstRow.getEndTime(), firstRow.getStartTime()));
		// Duration is recomputed by formatting and parsing back, so a negative span gives a
		// negative minute count rather than an error.
		firstRow.setDuration(parseHourMinutes(firstRow.getDurationText()));
		activities.set(0, firstRow);

		TimeRecord lastRow = activities.get(activities.size() - 1);
		lastRow.setStatus(activities.get(activities.size() - 1).getStatus());
		lastRow.setStartText(formatTime(activities.get(activities.size() - 1).getStartTime()));
		lastRow.setEndText(formatTime(dtcoEnd));
		lastRow.setLabel("");
		lastRow.setCountryCode(activities.get(activities.size() - 1).getCountryCode());
		lastRow.setPlate(activities.get(activities.size() - 1).getPlate());
		lastRow.setDriver("00");
		lastRow.setStartTime(activities.get(activities.size() - 1).getStartTime());
		lastRow.setEndTime(dtcoEnd);
		lastRow.setStartFormatted(formatDateTime(lastRow.getStartTime()));
		lastRow.setStartDate(formatDate(lastRow.getStartTime()));
		lastRow.setEndDate(formatDate(lastRow.getEndTime()));
		lastRow.setDurationText(formatDurationHm(lastRow.getEndTime(), lastRow.getStartTime()));
		lastRow.setDuration(parseHourMinutes(lastRow.getDurationText()));
		activities.set(activities.size() - 1, lastRow);
		for (TimeRecord activity : activities){
			editedActivities.add(activity);
		}
		refreshActivitiesAndCommand(editedActivities);
	}
	/**
	 * Case 2, where the stored period covers the DTCO window. It drops entries that do not overlap
	 * the window, then builds editedActivities with the first entry starting at dtcoStart (its end
	 * capped at dtcoEnd) and the last one ending at dtcoEnd. Trimmed entries are new copies; the
	 * entries in between are shared with activities.
	 */
	private void clipLeadingActivity(ArrayList<TimeRecord> activities){
		editedActivities.clear();
		// The iterator removes from the list passed in, which in onPacket is the activities field
		// itself, so entries without overlap disappear from it too. An entry that only touches a
		// window edge is removed as well.
		Iterator<TimeRecord> ti = activities.iterator();
		while (ti.hasNext()){
			TimeRecord t = ti.next();
			if (!(t.getEndTime() > dtcoStart
					&& t.getStartTime() < dtcoEnd)){
				ti.remove();
			}
		}
		int count = 0;
		for (TimeRecord activity : activities){
			TimeRecord modifiedActivity;
			// The first entry is copied only when it does not already start at dtcoStart. If it
			// does and it is the only entry, it falls through to the last-entry branch.
			if (count == 0 &&
					activity.getStartTime() != dtcoStart){
				modifiedActivity = new TimeRecord();
				modifiedActivity.setStatus(activity.getStatus());
				modifiedActivity.setStartText(formatTime(dtcoStart));
				modifiedActivity.setLabel("");
				modifiedActivity.setCountryCode(activity.getCountryCode());
				modifiedActivity.setPlate(activity.getPlate());
				modifiedActivity.setDriver("00");
				modifiedActivity.setStartTime(dtcoStart);
				if (activity.getEndTime() > dtcoEnd){
					modifiedActivity.setEndTime(dtcoEnd);
				}
				else{
					modifiedActivity.setEndTime(activity.getEndTime());
				}
				modifiedActivity.setEndText(formatTime(modifiedActivity.getEndTime()));
				modifiedActivity.setStartFormatted(formatDateTime(modifiedActivity.getStartTime()));
				modifiedActivity.setStartDate(formatDate(modifiedActivity.getStartTime()));
				modifiedActivity.setEndDate(formatDate(modifiedActivity.getEndTime()));
				modifiedActivity.setDurationText(formatDurationHm(modifiedActivity.getEndTime(), modifiedActivity.getStartTime()));
				modifiedActivity.setDuration(Math.abs((int)((modifiedActivity.getEndTime() - modifiedActivity.getStartTime()) / 60000)));
				// A copy with zero or negative length is dropped instead of added.
				if ((modifiedActivity.getDurationText().contains("00:00"))
						|| (modifiedActivity.getDurationText().contains("-"))
						|| modifiedActivity.getDuration() <= 0){
					;
				} else {
					editedActivities.add(modifiedActivity);
				}
			}
			else if (count == (activities.size() - 1) &&
					offlineEndTime != dtcoEnd) {
				// The last entry is extended or cut to dtcoEnd unless the stored period already
				// ends there. The check compares offlineEndTime, not the entry's own end.
				modifiedActivity = new TimeRecord();
				modifiedActivity.setStatus(activity.getStatus());
				modifiedActivity.setStartText(formatTime(activity.getStartTime()));
				modifiedActivity.setEndText(formatTime(dtcoEnd));
				modifiedActivity.setLabel("");
				modifiedActivity.setCountryCode(activity.getCountryCode());
				modifiedActivity.setPlate(activity.getPlate());
				modifiedActivity.setDriver("00");
				modifiedActivity.setStartTime(activity.getStartTime());
				modifiedActivity.setEndTime(dtcoEnd);
				modifiedActivity.setStartFormatted(formatDateTime(modifiedActivity.getStartTime()));
				modifiedActivity.setStartDate(formatDate(modifiedActivity.getStartTime()));
				modifiedActivity.setEndDate(formatDate(modifiedActivity.getEndTime()));
				modifiedActivity.setDurationText(formatDurationHm(modifiedActivity.getEndTime(), modifiedActivity.getStartTime()));
				modifiedActivity.setDuration(Math.abs((int)((modifiedActivity.getEndTime() - modifiedActivity.getStartTime()) / 60000)));
				if ((modifiedActivity.getDurationText().contains("00:00"))
						|| (modifiedActivity.getDurationText().contains("-"))
						|| modifiedActivity.getDuration() <= 0){
					;
				} else {
					editedActivities.add(modifiedActivity);
				}
			}
			else {
				if ((activity.getDurationText().contains("00:00"))
						|| (activity.getDurationText().contains("-"))
						|| activity.getDuration() <= 0){
					;
				} else {
					editedActivities.add(activity);
				}
			}
			count++;
		}
		refreshActivitiesAndCommand(editedActivities);

	}
	/**
	 * Case 3, where the stored period starts at or before the DTCO start and ends inside the
	 * window. It drops entries that end before dtcoStart, moves the first entry's start to
	 * dtcoStart, and then sets the last entry's end to dtcoEnd. A single remaining entry becomes
	 * one record from dtcoStart to dtcoEnd.
	 */
	private void clipTrailingActivity(ArrayList<TimeRecord> activities){
		editedActivities.clear();
		Iterator<TimeRecord> ti = activities.iterator();
		while (ti.hasNext()){
			TimeRecord t = ti.next();
			if (t.getEndTime() < dtcoStart)
			{
				ti.remove();
			}
		}
		int count = 0;
		for (TimeRecord activity : activities) {
			TimeRecord modifiedActivity;
			if (activities.size() == 1 && count == 0){
				modifiedActivity = new TimeRecord();
				modifiedActivity.setStatus(activity.getStatus());
				modifiedActivity.setStartText(formatTime(dtcoStart));
				modifiedActivity.setEndText(formatTime(activity.getEndTime()));
				modifiedActivity.setLabel("");
				modifiedActivity.setCountryCode(activity.getCountryCode());
				modifiedActivity.setPlate(activity.getPlate());
				modifiedActivity.setDriver("00");
				modifiedActivity.setStartTime(dtcoStart);
				modifiedActivity.setEndTime(dtcoEnd);
				modifiedActivity.setStartFormatted(formatDateTime(modifiedActivity.getStartTime()));
				modifiedActivity.setStartDate(formatDate(modifiedActivity.getStartTime()));
				modifiedActivity.setEndDate(formatDate(modifiedActivity.getEndTime()));
				modifiedActivity.setDurationText(formatDurationHm(modifiedActivity.getEndTime(), modifiedActivity.getStartTime()));
				modifiedActivity.setDuration(Math.abs((int)((modifiedActivity.getEndTime() - modifiedActivity.getStartTime()) / 60000)));
				if ((modifiedActivity.getDuration() > 0) &&
				!(modifiedActivity.getDurationText().equals("00:00")) &&
				!(modifiedActivity.getDurationText().contains("-"))
						){
					editedActivities.add(modifiedActivity);
				}
			}
			else if (count == 0){
				modifiedActivity = new TimeRecord();
				modifiedActivity.setStatus(activity.getStatus());
				modifiedActivity.setStartText(formatTime(dtcoStart));
				modifiedActivity.setEndText(formatTime(activity.getEndTime()));
				modifiedActivity.setLabel("");
				modifiedActivity.setCountryCode(activity.getCountryCode());
				modifiedActivity.setPlate(activity.getPlate());
				modifiedActivity.setDriver("00");
				modifiedActivity.setStartTime(dtcoStart);
				modifiedActivity.setEndTime(activity.getEndTime());
				modifiedActivity.setStartFormatted(formatDateTime(modifiedActivity.getStartTime()));
				modifiedActivity.setStartDate(formatDate(modifiedActivity.getStartTime()));
				modifiedActivity.setEndDate(formatDate(modifiedActivity.getEndTime()));
				modifiedActivity.setDurationText(formatDurationHm(modifiedActivity.getEndTime(), modifiedActivity.getStartTime()));
				modifiedActivity.setDuration(Math.abs((int)((modifiedActivity.getEndTime() - modifiedActivity.getStartTime()) / 60000)));
				if (modifiedActivity.getDuration() > 0 &&
					!(modifiedActivity.getDurationText().equals("00:00")) &&
					!(modifiedActivity.getDurationText().contains("-"))
						){
							editedActivities.add(modifiedActivity);
				}
			}
			else{
				if ((activity.getDurationText().contains("00:00"))
						|| (activity.getDurationText().contains("-"))
						|| activity.getDuration() <= 0){
					;
				} else {
					editedActivities.add(activity);
				}
			}
			count++;
		}
		// The last record of activities is changed in place and written into the last slot of
		// editedActivities, replacing whatever that slot holds. Records of zero or negative length
		// are then removed.
		if (activities.size() > 1){
			TimeRecord lastActivity = activities.get(activities.size() - 1);
			lastActivity.setStatus(activities.get(activities.size() - 1).getStatus());
			lastActivity.setStartText(formatTime(activities.get(activities.size() - 1).getStartTime()));
			lastActivity.setEndText(formatTime(dtcoEnd));
			lastActivity.setLabel("");
			lastActivity.setCountryCode(activities.get(activities.size() - 1).getCountryCode());
			lastActivity.setPlate(activities.get(activities.size() - 1).getPlate());
			lastActivity.setDriver("00");
			lastActivity.setStartTime(activities.get(activities.size() - 1).getStartTime());
			lastActivity.setEndTime(dtcoEnd);
			lastActivity.setStartFormatted(formatDateTime(lastActivity.getStartTime()));
			lastActivity.setStartDate(formatDate(lastActivity.getStartTime()));
			lastActivity.setEndDate(formatDate(lastActivity.getEndTime()));
			lastActivity.setDurationText(formatDurationHm(lastActivity.getEndTime(), lastActivity.getStartTime()));
			lastActivity.setDuration(parseHourMinutes(lastActivity.getDurationText()));
			editedActivities.set(editedActivities.size() - 1, lastActivity);
		}
		Iterator<TimeRecord> sec = editedActivities.iterator();
		while (sec.hasNext()){
			TimeRecord t = sec.next();
			if (t.getDuration() <= 0 ){
				sec.remove();
			}
		}
		refreshActivitiesAndCommand(editedActivities);
	}
	/**
	 * Case 4, where the stored period starts inside the DTCO window and ends at or after its end.
	 * It keeps entries that touch the window, replaces the first with a record from dtcoStart to
	 * that entry's end when that length is positive, and extends the last to dtcoEnd. With no
	 * overlapping entry, it builds one default record covering the whole window.
	 */
	private void clipAllToWindow(ArrayList<TimeRecord> activities){
		editedActivities.clear();
		Iterator<TimeRecord> ti = activities.iterator();
		while (ti.hasNext()){
			TimeRecord t = ti.next();
			if (!(t.getEndTime() >= dtcoStart
					&& t.getStartTime() <= dtcoEnd)){
				ti.remove();
			}
		}
		TimeRecord toBeAdded = new TimeRecord();
		int count = 0;
		String status = "";
		if (activities.size() > 0){
			status = activities.get(0).getStatus();
		}
		else{
			// This default applies only when no record overlaps. Its status comes from the
			// restStatusKey preference: 1 gives "00", anything else "04".
			if (Preferences.getIntOrOne(this,
					HexCodes.restStatusKey) == 1){
				status = "00";
			}
			else {
				status = "04";
			}
		}
		toBeAdded.setStatus(status);
		toBeAdded.setStartText(formatTime(dtcoStart));
		toBeAdded.setEndText(formatTime(activities.size() > 0 ? activities.get(0).getEndTime() : dtcoEnd));
		toBeAdded.setLabel("");
		toBeAdded.setCountryCode(activities.size() > 0 ? activities.get(0).getCountryCode() : "0D");
		toBeAdded.setPlate(activities.size() > 0 ? activities.get(0).getPlate():"0D");
		toBeAdded.setDriver("00");
		toBeAdded.setStartTime(dtcoStart);
		toBeAdded.setEndTime(activities.size() > 0 ? activities.get(0).getEndTime() : dtcoEnd);
		toBeAdded.setStartFormatted(formatDateTime(toBeAdded.getStartTime()));
		toBeAdded.setStartDate(formatDate(toBeAdded.getStartTime()));
		toBeAdded.setEndDate(formatDate(toBeAdded.getEndTime()));
		toBeAdded.setDurationText(formatDurationHm(toBeAdded.getEndTime(), toBeAdded.getStartTime()));
		toBeAdded.setDuration(parseHourMinutes(toBeAdded.getDurationText()));
		// The replacement is used only when its length is positive; otherwise the original first
		// entry stays.
		if (toBeAdded.getDuration() > 0 && !toBeAdded.getDurationText().contains("-")
				&& !toBeAdded.getDurationText().contains("00:00")){
			activities.set(0, toBeAdded);
		}
		// Only the last entry is copied. Earlier entries, including a replaced first one, are
		// shared and kept when their duration is valid.
		for (TimeRecord activity : activities){
			if (count == (activities.size() - 1)){
				TimeRecord modifiedActivity = new TimeRecord();
				modifiedActivity.setStatus(activity.getStatus());
				modifiedActivity.setStartText(formatTime(activity.getStartTime()));
				modifiedActivity.setEndText(formatTime(dtcoEnd));
				modifiedActivity.setLabel("");
				modifiedActivity.setCountryCode(activity.getCountryCode());
				modifiedActivity.setPlate(activity.getPlate());
				modifiedActivity.setDriver("00");
				modifiedActivity.setStartTime(activity.getStartTime());
				modifiedActivity.setEndTime(dtcoEnd);
				modifiedActivity.setStartFormatted(formatDateTime(modifiedActivity.getStartTime()));
				modifiedActivity.setStartDate(formatDate(modifiedActivity.getStartTime()));
				modifiedActivity.setEndDate(formatDate(modifiedActivity.getEndTime()));
				modifiedActivity.setDurationText(formatDurationHm(modifiedActivity.getEndTime(), modifiedActivity.getStartTime()));
				modifiedActivity.setDuration(parseHourMinutes(modifiedActivity.getDurationText()));
				if (modifiedActivity.getDurationText().contains("-") || modifiedActivity.getDurationText().contains("00:00")
						|| modifiedActivity.getDuration() <= 0){
					;
				} else{
					editedActivities.add(modifiedActivity);
				}
			}
			else {
				if (activity.getDurationText().contains("-") ||
						activity.getDurationText().contains("00:00") ||
						activity.getDuration() <= 0){
					;
				} else{
					editedActivities.add(activity);
				}
			}

			count++;
		}
		refreshActivitiesAndCommand(editedActivities);
	}
	/**
	 * Handles the three editor results: 101 appends a new entry, 102 carries a reminder time and
	 * reopens the editor, and 133 replaces the list with an edited one. Other request codes and
	 * cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	
		if ((requestCode == 101) && (resultCode == RESULT_OK))
		{

			// Everything for 101 runs inside one try block. Any exception, such as a missing or
			// non-numeric datetime, stops processing silently, and fields already changed keep
			// their new values.
			try{
				showingEdited = false;
				Bundle extras = data.getExtras();
				long timestamp = Long.parseLong(extras.getString("datetime"));
				String status = extras.getString("activity_type");
				String countryCode = extras.getString("country");
				String regionCode = extras.getString("region");
				String duration = extras.getString("duration");
				long endtime = extras.getLong("endtime");
				long starttime = extras.getLong("starttime");
				int durationValue = extras.getInt("duration_value");
				// A zero-length result hides the untracked-period line.
				if (endtime == starttime){
					leftInfoView.setVisibility(View.GONE);
				}
				// minTime follows the first entry, or the new entry's start when the list is
				// empty; maxTime only grows.
				if (activities.size() > 0) {
					minTime = activities.get(0).getStartTime();
				}
				else {
					minTime = starttime;
				}
				if (maxTime < endtime) {
					maxTime = endtime;
				}
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			timeFormat.setTimeZone(TimeZone.getDefault());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			formatter.setTimeZone(TimeZone.getDefault());
			SimpleDateFormat displayFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			displayFormatter.setTimeZone(TimeZone.getDefault());
			// A new entry is added only with a non-zero end timestamp, a status and a country.
			if ((timestamp != 0) && (status != null) && (countryCode != null)) {
				TimeRecord newActivity = new TimeRecord();
				PrintSummary p = new PrintSummary();
				newActivity.setStatus(status);
				// The first entry starts at the editor's starttime. Later entries start at the
				// previous entry's end, rebuilt from its date and its HH:mm text.
				if (activities.size() == 0) {
					newActivity.setStartText(timeFormat.format(new Date(starttime)));
					newActivity.setStartFormatted(displayFormatter.format(new Date(starttime)));
					p.setUpdatedAt(reminderTime);
				} else {
					newActivity.setStartText(activities.get(activities.size() - 1).getEndText());
					newActivity.setStartFormatted(displayFormatter.format(new Date(timestamp)));
					String pendingStartLocalFormat = activities.get(activities.size() - 1).getEndText();
					// Joins the "yyyy-MM-dd" date of the previous entry's end with its HH:mm.
					// If the previous end was 23:30 on day X-1 and the new end is 01:00 on day X,
					// the start reads day X-1 23:30.
					String statusUpdateDate = formatter.format(new Date(activities.get(activities.size() - 1).getEndTime())).substring(0, 10);
					String statustupdate = statusUpdateDate + " " + pendingStartLocalFormat;
					long status_update_time = formatter.parse(statustupdate).getTime();
					newActivity.setElapsedMs(status_update_time);
					newActivity.setStartFormatted(displayFormatter.format(new Date(status_update_time)));
					p.setUpdatedAt(status_update_time);
				}
				// The new end becomes the proposed start for the next entry.
				currentStartTime = timestamp;
				p.setCode(countryCode);
				p.setTitle("00");
				p.setValue(regionCode);
				newActivity.setDurationText(duration);
				newActivity.setEndText(timeFormat.format(new Date(timestamp)));
				newActivity.setCountryCode(countryCode);
				// The country code also fills the plate field, which insertActivityRecord stores
				// as end_country.
				newActivity.setPlate(countryCode);
				newActivity.setDuration(durationValue);
				newActivity.setRemark(regionCode);
				newActivity.setStartDate(dateFormat.format(new Date(starttime)));
				newActivity.setEndDate(dateFormat.format(new Date(endtime)));
				
				// The first entry is stored and kept with timestamp as its end; later entries use
				// the editor's endtime. The database row is written before the list changes.
				if (activities.size() == 0){
					insertActivityRecord(status, starttime + "", timestamp + "", "", newActivity.getCountryCode(), newActivity.getPlate(), p.getTitle(), p.getValue());
					newActivity.setStartTime(starttime);
					newActivity.setEndTime(timestamp);
				}
				else{
					insertActivityRecord(status, starttime + "", endtime + "", "", newActivity.getCountryCode(), newActivity.getPlate(), p.getTitle(), p.getValue());
					newActivity.setStartTime(starttime);
					newActivity.setEndTime(endtime);
				}
				activities.add(newActivity);
				details.add(p);
				if (currentStartTime == maxTime) {
					updateTimeLabels(currentStartTime, maxTime);
				} else {
					updateTimeLabels(currentStartTime, maxTime);
				}
				// After the list grows, the bar, the button state and command, and the list view
				// are refreshed in that order. The adapter is created here on the first entry if
				// initViews did not create one.
				buildTimelineBar(activities, (maxTime - minTime) / 60000);
				refreshActivitiesAndCommand(activities);
				if (adapter == null) {
					adapter = new PrintEntryAdapter(this, R.layout.manual_entry_item, activities, this);
					activitiesList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		}catch(Exception e){
				Log.getStackTraceString(e);
			}
		}
		else if ((requestCode == 102) && (resultCode == RESULT_OK))
		{
			// An empty reminder time resets the proposed start to 0 and opens nothing. Any other
			// value opens the editor with it as the start, and that result comes back as 101.
			String offtime = data.getStringExtra("reminder_time");
			if (offtime.equals("")){
				currentStartTime = Long.parseLong("0");
			}
			else {
				currentStartTime = Long.parseLong(offtime);
				reminderTime = Long.parseLong(offtime);
				Intent i = new Intent(this, SetActivityDateTime.class);
				i.putExtra("activity_start", currentStartTime);
				startActivityForResult(i, 101);
			}
		}
		else if ((requestCode == 133) && (resultCode == RESULT_OK))
		{
			// The edit result rebuilds the list with DtcoUtils.adjustTimeSegments from the edited
			// position and the start and end shifts. The database is then rewritten from that
			// list, and the bar, command, labels and adapter are renewed.
			showingEdited = true;
			Bundle extras = data.getExtras();
			int position = extras.getInt("position", 0);
			long startDiffMillis = extras.getLong("starttimediff", 0);
			long endDiffMillis = extras.getLong("endtimediff", 0);
			String activityStatus = extras.getString("activity_type");
			// This local variable shadows the countriesSelected field, which is left as it was.
			String countriesSelected = extras.getString("country");
			String regionCode = extras.getString("region");
		    long endTime = extras.getLong("endtime");
		    long startTime = extras.getLong("starttime");
		    // An edit may move the start earlier, which widens the window.
		    if (startTime < minTime) {
		    	minTime = startTime;
			}
		    // Online mode edits the clipped list, then aliases both lists to the result. It also
		    // resets the window to the DTCO window and rewrites the database from the list, each row
		    // with its own region.
		    if (onlineSession != null){
				activities = DtcoUtils.adjustTimeSegments(editedActivities, position, startDiffMillis, endDiffMillis,
						activityStatus, countriesSelected, maxTime, regionCode);
				editedActivities = activities;
				currentStartTime = editedActivities.get(editedActivities.size()-1).getEndTime();
				minTime = dtcoStart;
				maxTime = dtcoEnd;
				ManualEntryDatabase.getInstance(this).deleteManualEntries();
				for (TimeRecord a : activities){
					insertActivityRecord(a.getStatus(), a.getStartTime() + "", a.getEndTime() + "", a.getLabel(),
							a.getCountryCode(), a.getPlate(), "00", a.getRemark());
				}
				adapter = new PrintEntryAdapter(this, R.layout.manual_entry_item, activities, this);
			}
			else {
				// In offline mode, editing the last entry moves maxTime to its new end; the check
				// compares object identity.
				if (activities.get(activities.size() - 1) == activities.get(position)) {
					maxTime = endTime;
				}
				SimpleDateFormat displayFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				displayFormatter.setTimeZone(TimeZone.getDefault());
				activities = DtcoUtils.adjustTimeSegments(activities, position, startDiffMillis, endDiffMillis,
						activityStatus, countriesSelected, maxTime, regionCode);
				currentStartTime = activities.get(activities.size() > 0 ? activities.size() - 1 : 0).getEndTime();
				adapter = new PrintEntryAdapter(this, R.layout.manual_entry_item, activities, this);
				// The table is emptied and refilled, so the stored rows follow the edited list;
				// each row's label goes into card_number.
				ManualEntryDatabase.getInstance(this).deleteManualEntries();
				for (TimeRecord a : activities) {
					insertActivityRecord(a.getStatus(), a.getStartTime() + "", a.getEndTime() + "", a.getLabel(),
							a.getCountryCode(), a.getPlate(), "00", a.getRemark());
				}
			}
			buildTimelineBar(activities, (maxTime - minTime) / 60000);
			refreshActivitiesAndCommand(activities);
			updateTimeLabels(currentStartTime, maxTime);
			activitiesList.setAdapter(adapter);
		}
	}

	/**
	 * Closes the dialog tagged "dialog" if one is open. showMessageDialog is the only place in
	 * this class that adds this tag.
	 */
	public void dismissDialog()
	{
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			((DtcoMessageDialog) prev).dismiss();
		}
	}
	/**
	 * Clears confirmPending and closes the dialog, then finishes this screen and opens
	 * EntryDriverActivity with show_loading set to "1".
	 */
	public void dismissAndRestart()
	{
		confirmPending = false;
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			((DtcoMessageDialog) prev).dismiss();
		}
		Intent intent = new Intent(OfflineActivity.this,
				EntryDriverActivity.class);
		intent.putExtra("show_loading", "1");
		finish();
		startActivity(intent);
	}
	/**
	 * Turns "HH:mm" into minutes: "01:30" gives 90 and "-1:-30" gives -90. Text without a colon
	 * throws ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	private static int parseHourMinutes(String s)
	{
		String str = s;
		String[] values = str.split(":");

		String hours = values[0];
		String minutes = values[1];
		int totalMinutes = Integer.parseInt(hours) * 60 + Integer.parseInt(minutes);
		return totalMinutes;
	}
	/**
	 * Shows a message only when no fragment tagged "dialog" exists, so a message that arrives
	 * while another is open is dropped, not queued.
	 */
	private void showMessageDialog(String message)
	{
		Object prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev == null) {
			DtcoMessageDialog newFragment = DtcoMessageDialog.newInstance(message);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}
	/**
	 * Stops the poll before leaving; unbinding and closing the session happen in onDestroy.
	 */
	@Override
	public void onBackPressed()
	{
		active = false;
		if (h != null)
		{
			h.removeCallbacksAndMessages(null);
		}
		String session = onlineSession;
		super.onBackPressed();
	}

	/**
	 * Opens the editor for a tapped row with request 133. It passes the row's own start and end
	 * for display and the screen window as limits.
	 */
	@Override
	public void onRecordSelected(TimeRecord activity, int position)
	{
		// Once the DTCO window is known, maxTime is cut back to its end, so the editor receives
		// dtcoEnd as its upper limit.
		if ((dtcoEnd != 0) && (maxTime > dtcoEnd)) {
			maxTime = dtcoEnd;
		}
		BtUtils.writeLog("\n From offline(Click on activity) \n Activity End Duration max : "
				+ BtUtils.formatTimestamp(maxTime)
				+ " \n Activity End Display : " + BtUtils.formatTimestamp(activity.getEndTime()), "hmi_changes.txt");
		Intent intent = new Intent(this, SetActivityDateTime.class);
		intent.putExtra("position", position);
		intent.putExtra("formodification", "true");
		intent.putExtra("activity_start", activity.getStartTime());
		intent.putExtra("activity_start_disp", activity.getStartTime());
		intent.putExtra("activity_end_disp", activity.getEndTime());
		intent.putExtra("countries_selected", activity.getCountryCode());
		intent.putExtra("activity_type", activity.getStatus());
		intent.putExtra("activity_max", maxTime);
		intent.putExtra("activity_min", minTime);
		String mode = "offline";
		if (onlineSession != null)
		{
			mode = "online";
		}
		intent.putExtra("mode", mode);
		startActivityForResult(intent, 133);
	}

	/**
	 * Rotation is handled here rather than by recreating the activity. In online mode the
	 * connection is torn down first. Then the layout for the new orientation is set and initViews
	 * runs, which in online mode binds the service again and so repeats the query and the clipping
	 * in onPacket.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
          if (onlineSession!=null){
        	active = false;  
  			if (h != null){
  				h.removeCallbacksAndMessages(null);
  			}
  			if (serviceBound){
  				unbindService(serviceConnection);
  				serviceBound = false;
  			}
  			// The session reference is dropped here without closing it; onServiceConnected opens a
  			// new session after the rebind.
  			if (client!=null){
  				client=null;
  				mService=null;
  			}
		}
		
		// Orientation 2 is ORIENTATION_LANDSCAPE and 1 is ORIENTATION_PORTRAIT. Any other value
		// keeps the old layout and layoutMode, and initViews is not called.
		if (newConfig.orientation == 2)
		{
			setContentView(R.layout.offline_activity_land);
			layoutMode = 1;
			initViews();
		} else if (newConfig.orientation == 1)
		{
			setContentView(R.layout.offline_activities);
			layoutMode = 0;
			initViews();
		}
		boolean dateBasedOnState = showingEdited;
        // Button state and command are rebuilt from activities, even when showingEdited is true.
        refreshActivitiesAndCommand(activities);
        setLenierLayoutVisibility(View.GONE);
		smartLinkOnOffIcon = (ImageView)findViewById(R.id.sl_on_off);
		smartLinkOnOffIcon.setVisibility(View.GONE);
	}
	private void setLenierLayoutVisibility(int visibility){
		View lenierlayout = findViewById(R.id.lenierlayout);
		lenierlayout.setVisibility(visibility);
	}

	@Override
	public void onConnected(DeviceSession session)
	{

	}

	/**
	 * Both disconnect callbacks only switch the icon to offline; client is kept.
	 */
	@Override
	public void onDisconnected(DeviceSession session)
	{
		setSmartLinkIcon(false);
	}

	@Override
	public void onConnectionLost(DeviceSession session)
	{
		setSmartLinkIcon(false);
	}

	@Override
	public void onClosed(DeviceSession session)
	{
		DeviceSession current = client;
	}

	/**
	 * Called for each packet from the device, and all handling is posted with runOnUiThread. The
	 * hex text loses 10 characters at the front and 2 at the end. The rest is matched with equals
	 * or contains against fixed hex patterns, and each branch writes again, shows a dialog or
	 * takes the DTCO window.
	 */
	@Override
	public void onPacket(DeviceSession session, Packet packet)
	{

		String packetHex = packet.toHexString();
		// A packet hex shorter than 12 characters makes substring throw here, before anything is
		// posted.
		final String lastReceivedData = packetHex.substring(10, packetHex.length() - 2);
		BtUtils.writeLog(lastReceivedData, "offtoon.txt");
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				String status = lastReceivedData.substring(0, 2);
				// "7E" writes SharedState.buffer again, with SharedState.writeCount as the tag.
				if (lastReceivedData.equalsIgnoreCase("7E"))
				{
					client.sendTagged(client.write(SharedState.buffer), SharedState.writeCount);
				}
				else if (lastReceivedData.contains("7101F00001")){
					// Replies containing 7101F00001 are ignored while active is true, that is,
					// until entries have been sent. After that, characters 10 and 11 select one of
					// three messages.
					if (active){
						return;
					}
					else {
						if (lastReceivedData.substring(10, 12).equals("00")) {
							if (isFinishing()) {
								return;
							}
							showMessageDialog(getResources().getString(R.string.hmi_manual_entry_pos_00));
						}
						else if (lastReceivedData.substring(10, 12).equals("01")){
							if (isFinishing()) {
								return;
							}
							showMessageDialog(getResources().getString(R.string.hmi_manual_entry_pos_01));
						}
						else if (lastReceivedData.substring(10, 12).equals("02")){
							if (isFinishing()) {
								return;
							}
							showMessageDialog(getResources().getString(R.string.hmi_manual_entry_pos_02));
						}
					}
				}
				else if (lastReceivedData.equals("7101F000")){
					return;
				}
				else if (lastReceivedData.contains("7103F00002"))
				{
					// Only a reply whose characters 10 and 11 are "10" carries the window, as two
					// 8-digit hex second counts. For example, "6553F100" gives 1700000000000 ms.
					if (lastReceivedData.substring(10, 12).equals("10"))
					{
						String dtcoStartTimeInHex = lastReceivedData.substring(12, 20);
						String dtcoEndTimeInHex = lastReceivedData.substring(20, 28);
						parsedStart = 1000L * Long.parseLong(dtcoStartTimeInHex, 16);
						parsedEnd = 1000L * Long.parseLong(dtcoEndTimeInHex, 16);
						
						dtcoStart = parsedStart;
						dtcoEnd = parsedEnd;
						SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
						formatter.setTimeZone(TimeZone.getDefault());
						// The window dialog appears only before any configuration change and only
						// while the screen is not finishing.
						if ((layoutMode == -1) && (!isFinishing())) {
							showMessageDialog(
									getResources().getString(R.string.hmi_manual_entry_date_time_10) + "\n\n  " +
											getResources().getString(R.string.from) + ":"+ formatter.format(parsedStart) + "\n  " + getResources().getString(R.string.to) +":"+
											formatter.format(parsedEnd));
						}

						try {
							startTimeView.setText(DtcoUtils.formatDateTime(parsedStart));
							endTimeView.setText(DtcoUtils.formatDateTime(parsedEnd));

							// This poll reposts itself every 30 s, even while it is not sending.
							// It stops only when h.removeCallbacksAndMessages(null) runs, which
							// happens on send, back press, configuration change and destroy.
							Runnable pollTask = new Runnable()
							{
								public void run()
								{
									if ((active) && (client != null))
									{
										client.sendTagged(client.write(BtUtils.hexToBytes(pollCommand)), 2);
									}
									h.postDelayed(this, 30000L);
								}
							};
							h.postDelayed(pollTask, 30000L);

							BtUtils.writeLog("DTCO time start :" + formatTime(dtcoStart) + "|" + dtcoStart, "offline_time.txt");
							BtUtils.writeLog("DTCO time end :" + formatTime(dtcoEnd) + "|" + dtcoEnd, "offline_time.txt");
							BtUtils.writeLog("Offline time start :" + formatTime(offlineStartTime) + "|" + offlineStartTime, "offline_time.txt");
							BtUtils.writeLog("Offline time end :" + formatTime(offlineEndTime) + "|" + offlineEndTime, "offline_time.txt");
							// editedActivities starts as a copy of activities, and it keeps that
							// copy when none of the four cases below matches. That happens, for
							// example, when no rows were loaded, both offline bounds are still 0
							// and dtcoStart is positive.
							editedActivities = new ArrayList<TimeRecord>(activities);
							// Cases are tried in order, so shared bounds go to the earliest case
							// that matches; an offline period equal to the window is case 1.
							if ((offlineStartTime >= dtcoStart) && dtcoEnd >= offlineEndTime) {
								BtUtils.writeLog("Case 1", "offline_time.txt");
								clipToBothBounds(activities);
							} else if ((offlineStartTime <= dtcoStart) && dtcoEnd <= offlineEndTime) {
								BtUtils.writeLog("Case 2", "offline_time.txt");
								clipLeadingActivity(activities);
							} else if ((offlineStartTime <= dtcoStart) && (offlineEndTime <= dtcoEnd) && offlineEndTime > dtcoStart) {
								BtUtils.writeLog("Case 3", "offline_time.txt");
								clipTrailingActivity(activities);
							} else if ((offlineStartTime >= dtcoStart) && (dtcoEnd <= offlineEndTime) && offlineStartTime < dtcoEnd) {
								BtUtils.writeLog("Case 4", "offline_time.txt");
								clipAllToWindow(activities);
							}

						}catch (ArrayIndexOutOfBoundsException e){
							// An ArrayIndexOutOfBoundsException during clipping, such as one from
							// parseHourMinutes, discards all stored entries, marks offline data as
							// "false" and restarts at EntryDriverActivity.
							ManualEntryDatabase.getInstance(OfflineActivity.this).deleteManualEntries();
							Preferences.putString(OfflineActivity.this, "offline_data", "false");

							Intent intent = new Intent(OfflineActivity.this, EntryDriverActivity.class);
							intent.putExtra("show_loading", "1");
							startActivity(intent);
							finish();
							sendEntriesButton.setEnabled(false);
						}
					// The untracked-period line is hidden once the device window is known.
					leftInfoView.setVisibility(View.GONE);
						// After a change to landscape, a new footer with its own buttons is added
						// to the list, and in both layouts the list and bar then show
						// editedActivities over the DTCO window. Only the landscape path rebuilds
						// the button state here, since the clip methods already call
						// refreshActivitiesAndCommand.
						if (layoutMode == 1) {
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View headerRow = inflater.inflate(R.layout.footer_layout, null, false);
							changeButton = (Button) headerRow.findViewById(R.id.change_button);
							changeButton.setOnClickListener(OfflineActivity.this);
							sendEntriesButton = (Button) headerRow.findViewById(R.id.send_multiple_entries);
							sendEntriesButton.setOnClickListener(OfflineActivity.this);
							sendEntriesButton.setVisibility(View.GONE);
							activitiesList.addFooterView(headerRow);
							adapter = new PrintEntryAdapter(OfflineActivity.this, R.layout.manual_entry_item, editedActivities, OfflineActivity.this);
							activitiesList.setAdapter(adapter);
							buildTimelineBar(editedActivities, (dtcoEnd - dtcoStart) / 60000);
							refreshActivitiesAndCommand(!showingEdited ? activities : editedActivities);
						} else {
							adapter = new PrintEntryAdapter(OfflineActivity.this, R.layout.manual_entry_item, editedActivities, OfflineActivity.this);
							activitiesList.setAdapter(adapter);
							buildTimelineBar(editedActivities, (dtcoEnd - dtcoStart) / 60000);
						}
					}
				}
				else if (lastReceivedData.contains("7103F00003"))
				{
					// Replies to the send: when characters 10 and 11 are "20", "21" or "22", each
					// shows its own message.
					if ((lastReceivedData.substring(10, 12).equals("20"))	&& !isFinishing())
					{
						showMessageDialog(getResources().getString(R.string.press_ok));
					}
					else if ((lastReceivedData.substring(10, 12).equals("21")) &&
							(!isFinishing()))
					{
						showMessageDialog(getResources().getString(R.string.hmi_manual_entry_pos_21));
					}
					else if ((lastReceivedData.substring(10, 12).equals("22")) &&
							(!isFinishing()))
					{
						showMessageDialog(getResources().getString(R.string.hmi_manual_entry_pos_22));
					}
				} else if (!status.equals("71"))
				{
					// Any other reply that does not start with "71" is checked at characters 4 and
					// 5. Replies shorter than 6 characters are ignored, and "78" or an unlisted
					// code shows nothing.
					if (lastReceivedData.length() < 6) {
						return;
					}
					String statusOff = lastReceivedData.substring(4, 6);
					if (statusOff.equals("22") && (!isFinishing()))
					{
						showMessageDialog(getResources().getString(R.string.hmi_manual_entry_neg_22));
					}
					else if (statusOff.equals("21") && (!isFinishing()))
					{
						showMessageDialog(getResources().getString(R.string.hmi_manual_entry_neg_21));
					}
					else if (statusOff.equals("31") && (!isFinishing()))
					{
						showMessageDialog(getResources().getString(R.string.hmi_manual_entry_neg_31));
					}
					else if ((statusOff.equals("24")) && (!isFinishing()))
					{
						showMessageDialog(getResources().getString(R.string.hmi_manual_entry_neg_24));
					}
					else if ((statusOff.equals("78")) && (!isFinishing())) {
						;
					}
					else if ((statusOff.equals("93")) && (!isFinishing()))
					{
						showMessageDialog(getResources().getString(R.string.hmi_manual_entry_neg_93));
					}
				}
			}
		});
	}

	@Override
	public void onStatus(DeviceSession session, int reason)
	{

	}

	/**
	 * Errors are only logged with their code; the icon and the session are left as they are.
	 */
	@Override
	public void onError(DeviceSession session, SmartLinkError error)
	{
		BtUtils.writeLog(""+error.getErrorCode(),"offtoon.txt");
	}

	/**
	 * Posts the icon change to the UI thread so that session callbacks can call it. True shows the
	 * online icon and false the offline one, and a null icon view is skipped.
	 */
	private void setSmartLinkIcon(final boolean status)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (smartLinkStatusIcon != null) {
					(status ? smartLinkStatusIcon : smartLinkStatusIcon).setImageResource(
							status ? R.drawable.smartlink_online_small : R.drawable.smartlink_offline_small);
				}
			}
		});
	}

	/**
	 * Before pausing, sets offline_data to "true" when the database still holds entries; it never
	 * sets it to "false" here.
	 */
	@Override
	protected void onPause()
	{
		Cursor cursor = ManualEntryDatabase.getInstance(this).queryManualEntries();
		if ((cursor != null) && (cursor.getCount() > 0))
		{
			Preferences.putString(OfflineActivity.this, "offline_data", "true");
			cursor.close();
		}
		super.onPause();
	}

	/**
	 * In online mode the title changes to the confirm text. The button state and command are then
	 * rebuilt from the list currently in use.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (onlineSession != null)
		{
			headTitle.setText(this.getResources().getString(R.string.confirm_activities));
		}
		refreshActivitiesAndCommand(!showingEdited ? activities : editedActivities);
	}

	/**
	 * Stops the poll, unbinds the service if this screen bound it, and detaches and closes the
	 * session.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		active = false;
		if (h != null)
		{
			h.removeCallbacksAndMessages(null);
		}
		if (onlineSession!=null){
			BtUtils.writeLog("UNBINDING SERVICE - OfflineActivity " , "binder.txt");
			if (serviceBound){
				unbindService(serviceConnection);
				serviceBound = false;
			}
		}
		if (client!=null){
			client.removeListener(this);
			client.close();
			client=null;
			mService=null;
		}

	}
	/**
	 * Bound from initViews in online mode. On connection it opens a session with the decrypted
	 * address and PIN, registers this activity as listener and sends the query ending with
	 * cardSlot. The reply arrives in onPacket.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			BtUtils.writeLog("SERVICE BINDING - OfflineActivity " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			mService = ((SmartLinkService.LocalBinder)binder).getService();
			if (mService !=null ){
				try {
					// An IOException while opening the session is only logged and leaves client as
					// it was, normally null, so the poll and the send button do not write.
					client = mService
							.openSession(deviceAddress, devicePin, true);
					client.setNotifying(true);
					client.addListener(OfflineActivity.this);
					if (client != null) {
						client.sendTagged(client.write(BtUtils.hexToBytes
								("3103F00002" +
										cardSlot)), 2);
					}
				} catch (IOException e) {
					BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(),
							"Datasend_To_TisWeb.txt");
					Log.getStackTraceString(e);
				}
			}
		}

		// When the service is lost, both references are dropped, so the send button and the poll
		// stop writing until a new bind.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
			client=null;
			mService=null;
		}
	};
}
