/*
 * Reads every row of the manual-entry table into per-row TimeRecord and PrintSummary objects and
 * keeps the start of the first row and the end of the last row. openOfflineActivity then compares
 * that record span with the offline window passed to the constructor. When the two overlap, it
 * opens OfflineActivity_3_Dot_0 with fixed extras. Otherwise it clears the manual entries, resets
 * the offline flag and hands control back to Home. The constructor must run first, and the context
 * must be a Home, because openOfflineActivity casts it.
 */
package de.solraria.DTCO_3_DOT_0;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import evnoria.continental.dtco.bt.activities.BtUtils;
import de.solraria.calendar.database.ManualEntryDatabase;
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

public class OfflineSessionChecker {

    private long offlineStart = 0;
    private long offlineEnd = 0;
    /**
     * Stays 0, like lastRecordEnd, when the cursor is null or empty. With window 1000–5000 and
     * both at 0, no overlap branch matches (0<=1000 but 5000<=0 fails, and 1000<0 fails), so the
     * entries are cleared.
     */
    private long firstRecordStart = 0;
    private long lastRecordEnd = 0;
    private Context context;
    private String screenName;

    public OfflineSessionChecker(Context context, long start, long end, String screenName){
        this.screenName = screenName;
        this.context = context;
        this.offlineStart = start;
        this.offlineEnd = end;

        Set<PrintSummary> printSummaryList = new LinkedHashSet<>();
        ArrayList<TimeRecord> recordList = new ArrayList<>();

        ManualEntryDatabase manualEntryDatabase = ManualEntryDatabase.getInstance(this.context);
        // Columns 2 and 3 hold epoch milliseconds as text and are parsed with Long.parseLong, so a
        // non-numeric value throws NumberFormatException out of the constructor.
        Cursor cursor = manualEntryDatabase.queryManualEntries();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("");
        sdf2.setTimeZone(TimeZone.getDefault());

        if (cursor != null) {
            // On an empty cursor isAfterLast() is already true, so the loop body never runs.
            cursor.moveToFirst();
            int count = 0;
            while (!cursor.isAfterLast()) {
                PrintSummary printSummary = new PrintSummary();
                TimeRecord timeRecord = new TimeRecord();

                timeRecord.setStatus(cursor.getString(1));
                timeRecord.setStartText(cursor.getString(2));
                timeRecord.setEndText(cursor.getString(3));
                timeRecord.setLabel(cursor.getString(4));
                timeRecord.setCountryCode(cursor.getString(5));
                timeRecord.setPlate(cursor.getString(6));
                timeRecord.setDriver(cursor.getString(7));
                timeRecord.setRemark(cursor.getString(8));
                timeRecord.setStartTime(Long.parseLong(cursor.getString(2)));
                timeRecord.setEndTime(Long.parseLong(cursor.getString(3)));

                // Taken from whichever row the query returns first, so this is the earliest start
                // only if the query orders rows by start time.
                if(count == 0)
                    firstRecordStart = Long.parseLong(cursor.getString(2));

                // Only the final row matches count == getCount()-1; with a single row, that row
                // sets both bounds.
                if(count == cursor.getCount()-1)
                    lastRecordEnd= Long.parseLong(cursor.getString(3));

                timeRecord.setStartFormatted(sdf.format(new Date(Long.parseLong(timeRecord.getEndText()))));
                timeRecord.setElapsedMs(Long.parseLong(timeRecord.getEndText()));

                Long.parseLong(timeRecord.getEndText());

                printSummary.setUpdatedAt(Long.parseLong(timeRecord.getStartText()));
                // Whole minutes between start and end, with seconds dropped by integer division:
                // start 0 and end 5,400,000 ms give 90, so hours=1 and minutes=30.
                int diffMinutes = (int) ((Long.parseLong(timeRecord.getEndText()) - Long.parseLong(timeRecord.getStartText())) / (60 * 1000));
                int hours = diffMinutes / 60;
                int minutes = diffMinutes % 60;
                timeRecord.setStartFormatted(sdf.format(new Date(Long.parseLong(timeRecord.getStartText()))));

                SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
                timeRecord.setStartDate(sdfDate.format(new Date(Long.parseLong(timeRecord.getStartText()))));
                timeRecord.setEndDate(sdfDate.format(new Date(Long.parseLong(timeRecord.getEndText()))));
                timeRecord.setDurationText(String.format("", hours, minutes));
                timeRecord.setStartText(sdf2.format(new Date(Long.parseLong(timeRecord.getStartText()))));
                timeRecord.setEndText(sdf2.format(new Date(Long.parseLong(timeRecord.getEndText()))));
                timeRecord.setDuration(diffMinutes);

                printSummary.setCode(cursor.getString(5));
                printSummary.setTitle("00");

                printSummary.setValue(timeRecord.getRemark());

                printSummaryList.add(printSummary);
                recordList.add(timeRecord);

                cursor.moveToNext();
                count++;
            }
        }
    }

    /**
     * Assumes context is a Home, since it is cast to call dismissProgressDialog and
     * startDtco3Task.
     */
    public void openOfflineActivity(){
        ((Home)context).dismissProgressDialog();
        Intent intent;
        if(firstRecordStart>=offlineStart && offlineEnd >= lastRecordEnd ){
            intent = new Intent(context,OfflineActivity_3_Dot_0.class);
        }
        else if(firstRecordStart<=offlineStart && offlineEnd<=lastRecordEnd){
            intent = new Intent(context,OfflineActivity_3_Dot_0.class);
        }
        else if(firstRecordStart>=offlineStart && offlineEnd<=lastRecordEnd && firstRecordStart<offlineEnd) {
            intent = new Intent(context,OfflineActivity_3_Dot_0.class);
        }
        else if(firstRecordStart<=offlineStart && offlineEnd>=lastRecordEnd && offlineStart<lastRecordEnd){
            intent = new Intent(context,OfflineActivity_3_Dot_0.class);
        }
        else {
            // No overlap with the offline period
            BtUtils.writeLog("Case 5","offline_time.txt");
            ManualEntryDatabase.getInstance(context).deleteManualEntries();
            Preferences.putString(context, "offline_data", "false");
            ((Home)context).startDtco3Task(screenName);
            return;
        }
        // These extras reach OfflineActivity_3_Dot_0 only through the four overlap branches.
        intent.putExtra("send_commands_active", "true");
        intent.putExtra("card_slot", "00");
        context.startActivity(intent);
    }


}
