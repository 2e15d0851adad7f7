/*
 * Loads every stored manual entry into display records and summaries, then decides whether those
 * entries overlap a requested time range. The constructor does all the reading at once and records
 * the first row's start and the last row's end as the stored span. openOfflineScreen compares that
 * span with the requested range. On overlap it opens the offline screen; otherwise it wipes the
 * stored entries and starts a fresh offline read, which needs the context to be a Home activity.
 */
package de.solraria.trip;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import evnoria.continental.dtco.bt.activities.BtUtils;
import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.hmi.OfflineActivity;
import de.solraria.hmi.PrintSummary;
import de.solraria.hmi.TimeRecord;
import de.solraria.main.activity.Home;
import de.solraria.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

public class OfflineSession {

	long rangeStart = 0;
	long rangeEnd = 0;
	/**
	 * Span of the stored entries: the first row's start and the last row's end, in cursor order.
	 * Both stay 0 when the cursor is null or empty.
	 */
	long earliestStart = 0;
	long latestEnd = 0;
	long firstRecordStart = 0;
	long lastRecordEnd = 0;
	long lastStart = 0;
	Set<PrintSummary> uniqueEntries = new LinkedHashSet<PrintSummary>();
	private long pendingStart = 0;
	private long lastEndMs = 0;
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	Set<PrintSummary> entries = new LinkedHashSet<PrintSummary>();
	ArrayList<TimeRecord> records = new ArrayList<TimeRecord>();

	String sourceName;

	private String cardSlot = "00";
	Context context;

	private Cursor cursor;

	public OfflineSession(Context context, long date_start, long date_end, String sourceName) {
		
		this.sourceName = sourceName;
		this.context = context;
		this.rangeEnd = date_end;
		this.rangeStart = date_start;
		
		ManualEntryDatabase manualEntryDatabase = ManualEntryDatabase.getInstance(this.context);
		cursor = manualEntryDatabase.queryManualEntries();
		
		dateTimeFormat.setTimeZone(TimeZone.getDefault());
		timeFormat.setTimeZone(TimeZone.getDefault());
		
		int i = 0;
		
		if (cursor != null) 
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) 
			{
				PrintSummary summary = new PrintSummary();

				TimeRecord r = new TimeRecord();
				r.setStatus(cursor.getString(1)); //status
				r.setStartText(cursor.getString(2)); //startText
				r.setEndText(cursor.getString(3)); //endText
				r.setLabel(cursor.getString(4));
				r.setCountryCode(cursor.getString(5)); //country
				r.setPlate(cursor.getString(6)); //plate
				r.setDriver(cursor.getString(7)); //driver
				r.setRemark(cursor.getString(8)); //remark
				// Columns 2 and 3 must hold epoch milliseconds as decimal text; any other value
				// throws NumberFormatException and aborts construction.
				r.setStartTime(Long.parseLong(cursor.getString(2)));
				r.setEndTime(Long.parseLong(cursor.getString(3)));
				
				//get extreme data and last end
				if(i == 0)
				{
					firstRecordStart = Long.parseLong(cursor.getString(2));
					earliestStart = firstRecordStart;
				}
				
				// Compared with the row count so that only the last row's end becomes the upper
				// bound of the stored span.
				if(i == (cursor.getCount() - 1))
				{
					lastRecordEnd = Long.parseLong(cursor.getString(3));
					latestEnd = lastRecordEnd;
				}
				
				r.setStartFormatted(dateTimeFormat.format(new Date(Long.parseLong(r.getEndText()))));
				r.setElapsedMs(Long.parseLong(r.getEndText()));
				lastEndMs = Long.parseLong(r.getEndText());
				
				summary.setUpdatedAt(Long.parseLong(r.getStartText()));
				
				
				// Whole minutes between end and start, truncated. For example, a span of 9,000,000
				// ms gives 150 minutes, which becomes the text 02:30 below.
				int totalMinutes = (int) ((Long.parseLong(r.getEndText()) - Long.parseLong(r.getStartText())) / 60000);
				int hours = totalMinutes / 60;
				int minutes = totalMinutes % 60;
				
				r.setStartFormatted(dateTimeFormat.format(new Date(Long.parseLong(r.getStartText()))));
				r.setStartDate(dateFormat.format(new Date(Long.parseLong(r.getStartText()))));
				r.setEndDate(dateFormat.format(new Date(Long.parseLong(r.getEndText()))));
				
				r.setDurationText(String.format("%02d:%02d", hours, minutes));
				
				Date startDate = new Date(Long.parseLong(r.getStartText()));
				String startDateString = timeFormat.format(startDate);
				
				Date endDate = new Date(Long.parseLong(r.getEndText()));
				String endDateString = timeFormat.format(endDate);
				
				// The start and end texts are replaced by HH:mm only after every parse of their
				// numeric values above; doing it earlier would make those parses throw.
				r.setStartText(startDateString);
				r.setEndText(endDateString);
				
				r.setDuration(totalMinutes);
				summary.setCode(cursor.getString(5));
				summary.setTitle("00");
				summary.setValue(r.getRemark());
				
				entries.add(summary);
				records.add(r);
				
				i++;
				
				cursor.moveToNext();
			}
		}
	}

	
	/**
	 * Opens the OfflineActivity for the stored manual entries, or deletes them and restarts the offline read
	 * */
	public void openOfflineScreen() {
		
		((Home) context).dismissProgressDialog();

		Intent intent;

		// Four overlap shapes open the screen: span inside the range, range inside the span, span
		// starting before and ending inside, and span starting inside and ending after. Example: a
		// range of 100 to 200 with a span of 50 to 90 matches none and falls through to the reset.
		if(earliestStart >= rangeStart && rangeEnd >= latestEnd)
		{
			intent = new Intent(context, OfflineActivity.class);
		}
		else if(earliestStart <= rangeStart && rangeEnd <= latestEnd)
		{
			intent = new Intent(context, OfflineActivity.class);
		}
		else if(earliestStart <= rangeStart && latestEnd <= rangeEnd && latestEnd > rangeStart)
		{
			intent = new Intent(context, OfflineActivity.class);
		}
		else if(earliestStart >= rangeStart && rangeEnd <= latestEnd && earliestStart < rangeEnd)
		{
			intent = new Intent(context, OfflineActivity.class);
		}

		else
		{
			// No overlap: the stored entries are deleted, the flag is cleared and a new read takes
			// over, so no screen opens here. An empty table with a positive range always lands
			// here, because both bounds are 0.
			BtUtils.writeLog("Case 5", "offline_time.txt");
			
			ManualEntryDatabase.getInstance(context).deleteManualEntries();
			Preferences.putString(context, "offline_data", "false");
			
			((Home) context).startOfflineRead(sourceName);
			
			return;
		}
		
		intent.putExtra("send_commands_active", "true");
		intent.putExtra("card_slot", cardSlot);
		context.startActivity(intent);
	}
		
	
}
