/*
 * Shows a driver's manually entered activity periods, stored in ManualEntryDatabase, as a list and
 * as a coloured proportional bar, and in online mode (the "send_commands_active" extra is present)
 * sends them to the device as a hex command over a SmartLink DeviceSession. onCreate loads the
 * stored rows into activities and activityDetails and derives minTime and maxTime, then bindViews
 * wires the current layout and binds SmartLinkService when the device address and PIN decrypt. New
 * and edited entries come back through onActivityResult, which persists them, redraws the bar and
 * rebuilds commandPayload through updateSendButtons. Device replies arrive in onPacket: a range
 * reply sets rangeStart and rangeEnd and picks one of four methods that trim activities into
 * filteredActivities, commandStep decides which data the next checksum reply carries, and a
 * success reply clears the database and opens EntryDriverActivity3_Dot_0.
 */
package de.solraria.DTCO_3_DOT_0;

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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import de.solraria.DTCO_3_DOT_0.Notifier.MessageListener;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.crypto.AesCipher;
import de.solraria.hmi.BarSegment;
import de.solraria.hmi.PrintSummary;
import de.solraria.hmi.RecordListener;
import de.solraria.hmi.SetActivityDateTime;
import de.solraria.hmi.TimeRecord;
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

/*
 * Screen for entering activities manually for an untracked period and sending them to the device.
 */
public class OfflineActivity_3_Dot_0 extends android.support.v4.app.FragmentActivity implements OnClickListener, SessionListener, MessageListener, RecordListener {

    /**
     * Both buttons are reassigned to copies inside an inflated list footer in landscape (bindViews
     * and the range handler in onPacket), so later visibility and enablement changes reach
     * whichever pair was bound last.
     */
    private Button sendButton, changeButton;

    /**
     * rangeStart and rangeEnd hold the device-reported window in milliseconds and stay zero until
     * a range reply arrives; firstActivityStart and lastActivityEnd are the start of the first and
     * end of the last stored row, and onPacket compares the two pairs to choose a trimming method.
     */
    private long rangeStart = 0, rangeEnd = 0, firstActivityStart = 0, lastActivityEnd = 0;
    private LinearLayout horizontalBar;
    /**
     * Rebuilt on every drawSegmentBar call; the capacity of 5 is only an initial size, and the
     * list grows with the number of records plus one filler segment.
     */
    private ArrayList<BarSegment> segmentViews = new ArrayList<>(5);
    private ActivityListAdapter listAdapter;
    private ListView activityList;
    /**
     * Entries in the order they were loaded or added; the trimming methods remove records from
     * this list and change its first and last records in place.
     */
    private ArrayList<TimeRecord> activities = new ArrayList<>();
    /**
     * Set to true by a modification result (request 133) and to false by a new-entry result
     * (request 101); it decides whether the change button, onResume and the landscape range
     * handler work on filteredActivities or on activities.
     */
    private boolean editingMode = false;
    private TextView leftInfoView;
    private TextView startTimeView, endTimeView;
    /**
     * LinkedHashSet keeps summaries in insertion order, which is the order their blocks enter the
     * payload; whether two summaries count as duplicates depends on PrintSummary's equals and
     * hashCode.
     */
    private Set<PrintSummary> activityDetails = new LinkedHashSet<>();
    /**
     * Semicolon-terminated list of summary codes built by buildCommandPayload and handed to the
     * entry screen as "countries_selected".
     */
    private String countriesSelected = "";
    /**
     * Decrypted in bindViews; if decryption throws, both keep their empty initial values and the
     * service is not bound.
     */
    private String deviceAddress = "", devicePin = "";
    /**
     * Hex command built by updateSendButtons or buildCommandPayload and passed to sendWithChecksum
     * at step 3.
     */
    private String commandPayload = "";
    /**
     * Non-null means online mode; onCreate overwrites the initial value with the intent extra
     * before bindViews reads it, so without the extra it becomes null.
     */
    private String sendCommandsActive = "";
    private ImageView smartLinkStatusIcon;

    private TextView headerView;
    private ImageView smartLinkToggleIcon;

    /**
     * reminderTime comes from request 102; selectedStart is the suggested start for the next
     * entry; minTime and maxTime bound the bar's time span and the labels.
     */
    private long reminderTime = 0, selectedStart = 0, minTime = 0, maxTime = 0;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Defaults to "00" and is replaced in online mode by the "card_slot" intent extra when that
     * extra is present.
     */
    private String cardSlot = "00";

    /**
     * selectedRangeStart and selectedRangeEnd copy the device range; lastEndTime is the end of the
     * last stored row and can extend maxTime in offline mode.
     */
    private long selectedRangeStart = 0, selectedRangeEnd = 0, lastEndTime = 0;
    /**
     * Trimmed view of activities for the device range; the list adapter shows it once a range
     * reply has arrived, and it is replaced by a fresh list in several places, so no reference to
     * it should be kept across calls.
     */
    private ArrayList<TimeRecord> filteredActivities = new ArrayList<>();
    /**
     * -1 until onConfigurationChanged sets 1 for landscape or 0 for portrait; the range dialog is
     * shown only at -1, and at 1 the range handler builds a footer with the buttons.
     */
    private int orientationMode = -1;


    /**
     * Runs the 30-second status loop; onServiceConnected replaces it with a new Handler and
     * onDestroy clears its callbacks.
     */
    private Handler uiHandler = new Handler();

    /**
     * Data answered at step 2; set from cardSlot in onCreate and on each send click.
     */
    private String cardSlotCommand = "";

    /**
     * Set when send is pressed; success replies act only while it is true, and a negative reply or
     * finishAndOpenEntry clears it.
     */
    public boolean sendPending = false;

    /**
     * 1 after the session opens, 2 after each periodic request, 3 after a send click; the first
     * matching checksum reply consumes the step and resets it to 0.
     */
    private int commandStep = 0;
    private SharedPreferences preferences;
    /**
     * Null while no session is open; onClick, onMessage and the status loop check it before
     * writing.
     */
    private DeviceSession smartLinkClient = null;
    private SmartLinkService smartLinkService = null;

    /**
     * Rebuilds commandPayload from recordList: header constants, card slot, two-digit hex record
     * count, then for each record its start as hex Unix seconds followed by its status code, then
     * the summary count and one block per summary. It also records in the "offline_data"
     * preference whether any entries exist. With an empty list commandPayload keeps its previous
     * value and only countriesSelected is reset.
     */
    private void buildCommandPayload(ArrayList<TimeRecord> recordList) {
        countriesSelected = "";
        if (recordList.size() > 0) {
            Preferences.putString(OfflineActivity_3_Dot_0.this, "offline_data", "true");
            // Pads the count to two hex digits: 3 records give "03", 26 give "1a"; above 255 the
            // count takes three digits, though the change button calls this only with at most 50
            // records.
            String hexAmount = Integer.toHexString(recordList.size()).length() < 2 ? "0" + Integer.toHexString(recordList.size()) : Integer.toHexString(recordList.size());
            commandPayload = "";
            commandPayload = HexCodes.hexThirtyOne + HexCodes.hexOne + HexCodes.hexF000 + cardSlot + hexAmount;
            String recordData = "";
            for (TimeRecord activityRecord : recordList) {
                // Fields are joined without separators; Long.toHexString drops leading zeros, so
                // for times between 1978 and 2106 each timestamp is eight hex digits, and the
                // device has to split the string by those fixed widths.
                recordData += toTimestampHex(activityRecord.getStartFormatted()) + activityRecord.getStatus();
            }
            commandPayload += recordData;

            // The summary count is padded the same way as the record count and is taken from
            // activityDetails, not from recordList.
            String detailAmount = Integer.toHexString(activityDetails.size()).length() < 2 ?
                    "0" + Integer.toHexString(activityDetails.size()) : Integer.toHexString(activityDetails.size());
            String printSummaryData = "";
            for (PrintSummary summaryDetail : activityDetails) {
                String startTime = "";
                if (recordList.size() > 0) {
                    // Each summary block uses the start of recordList's first record rather than
                    // the summary's own time; the size check is already true in this branch.
                    startTime = toTimestampHex(recordList.get(0).getStartFormatted());
                }
                printSummaryData += startTime + summaryDetail.getTitle() + summaryDetail.getCode() + summaryDetail.getValue();
                countriesSelected += summaryDetail.getCode() + ";";
            }

            commandPayload += detailAmount + printSummaryData;
        } else {
            Preferences.putString(OfflineActivity_3_Dot_0.this, "offline_data", "false");
        }
    }

    /**
     * Shows or hides the layout with id lenierlayout; onCreate and onConfigurationChanged both
     * hide it after the content view is set.
     */
    private void setLayoutVisibility(int isVisible) {
        findViewById(R.id.lenierlayout).setVisibility(isVisible);
    }

    /**
     * Formats a millisecond time in the device's default time zone with this method's pattern;
     * callers store the result as a record's start or end text.
     */
    private String formatTime(long dateInMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("");
        dateFormat.setTimeZone(TimeZone.getDefault());
        String dateString = dateFormat.format(new Date(dateInMillis));
        return dateString;
    }

    /**
     * Used when the stored entries start at or after rangeStart and the range ends at or before
     * the last entry's end. Records wholly outside the range are removed, the first record is
     * replaced by one running from rangeStart to its end, and the last record is copied with its
     * end moved to rangeEnd. Middle records are kept only with a positive duration, and the result
     * goes to updateSendButtons.
     */
    private void fillActivityGaps(ArrayList<TimeRecord> activityList) {
        filteredActivities.clear();
        for (Iterator<TimeRecord> recordIterator = activityList.iterator(); recordIterator.hasNext(); ) {
            TimeRecord record = recordIterator.next();
            // A record survives when it overlaps the range or touches it: one ending exactly at
            // rangeStart is kept, while one ending a minute before it is removed.
            if (record.getEndTime() < rangeStart || record.getStartTime() > rangeEnd) {
                recordIterator.remove();
            }
        }
        // Takes the status of the first kept record; when none is left it falls back to "00" if
        // the rest-status preference equals 1 and to "04" otherwise.
        String cardState = activityList.size() > 0 ? activityList.get(0).getStatus() : Preferences.getIntOrOne(OfflineActivity_3_Dot_0.this, HexCodes.restStatusKey) == 1 ? "00" : "04";
        final TimeRecord timeRecord = new TimeRecord();
        timeRecord.setStatus(cardState);
        timeRecord.setStartText(formatTime(rangeStart));
        // With no records left, the replacement first record covers the whole range from
        // rangeStart to rangeEnd.
        long stopTime = activityList.size() > 0 ? activityList.get(0).getEndTime() : rangeEnd;
        timeRecord.setEndText(formatTime(stopTime));
        timeRecord.setLabel("");
        timeRecord.setCountryCode(activityList.size() > 0 ? activityList.get(0).getCountryCode() : "");
        timeRecord.setPlate(activityList.size() > 0 ? activityList.get(0).getPlate() : "");
        timeRecord.setDriver("00");
        timeRecord.setStartTime(rangeStart);
        timeRecord.setEndTime(activityList.size() > 0 ? activityList.get(0).getEndTime() : rangeEnd);
        timeRecord.setStartFormatted(formatDateTime(timeRecord.getStartTime()));
        timeRecord.setStartDate(formatDateDdMmYyyy(timeRecord.getStartTime()));
        timeRecord.setEndDate(formatDateDdMmYyyy(timeRecord.getEndTime()));

        // Duration text and minutes come from the same span; formatDuration works in whole
        // minutes, so a span under one minute gives zero and fails the duration check below.
        timeRecord.setDurationText(formatDuration(timeRecord.getEndTime(), timeRecord.getStartTime()));
        timeRecord.setDuration(parseHourMinute(timeRecord.getDurationText()));
        // The first record is swapped only when its duration is positive and the text passes the
        // "-" and "00:00" checks; a negative span, such as an end before rangeStart, leaves the
        // original first record in place.
        if (timeRecord.getDuration() > 0 && !timeRecord.getDurationText().contains("-") && !timeRecord.getDurationText().contains("00:00"))
            activityList.set(0, timeRecord);


        int recordIndex = 0;
        for (TimeRecord record : activityList) {
            TimeRecord rec = null;
            // The last record is never added as it stands; a copy ending at rangeEnd takes its
            // place, and that copy is dropped when its span is not positive.
            if (recordIndex == activityList.size() - 1) {
                rec = new TimeRecord();
                rec.setStatus(record.getStatus());
                rec.setStartText(formatTime(record.getStartTime()));
                rec.setEndText(formatTime(rangeEnd));
                rec.setLabel("");
                rec.setCountryCode(record.getCountryCode());
                rec.setPlate(record.getPlate());
                rec.setDriver("00");
                rec.setStartTime(record.getStartTime());
                rec.setEndTime(rangeEnd);
                rec.setStartFormatted(formatDateTime(rec.getStartTime()));
                rec.setStartDate(formatDateDdMmYyyy(rec.getStartTime()));
                rec.setEndDate(formatDateDdMmYyyy(rec.getEndTime()));
                rec.setDurationText(formatDuration(rec.getEndTime(), rec.getStartTime()));
                rec.setDuration(parseHourMinute(rec.getDurationText()));
                if (!rec.getDurationText().contains("-") && !rec.getDurationText().contains("00:00") && rec.getDuration() > 0)
                    filteredActivities.add(rec);
            } else if (!record.getDurationText().contains("-") && !record.getDurationText().contains("00:00") && record.getDuration() > 0) {
                filteredActivities.add(record);
            }
            recordIndex++;
        }

        updateSendButtons(filteredActivities);
    }

    /**
     * Used when the range covers all stored entries: the first record is stretched back to
     * rangeStart and the last forward to rangeEnd, so edge gaps are absorbed by the edge
     * activities. Example: entries 08:00-09:00 and 09:00-10:00 with range 07:30-10:30 become
     * 07:30-09:00 (90 minutes) and 09:00-10:30 (90 minutes). The list must hold at least one
     * record, since get(0) on an empty list throws.
     */
    private void fitActivitiesToRange(ArrayList<TimeRecord> activityList) {
        filteredActivities.clear();

        // firstRecord is the stored object, not a copy, so these setters change the record in
        // activities directly; re-reading get(0) returns the same object and the set(0) call
        // stores it back unchanged.
        final TimeRecord firstRecord = activityList.get(0);
        firstRecord.setStatus(activityList.get(0).getStatus());
        firstRecord.setStartText(formatTime(rangeStart));
        firstRecord.setEndText(formatTime(activityList.get(0).getEndTime()));
        firstRecord.setLabel("");
        firstRecord.setCountryCode(activityList.get(0).getCountryCode());
        firstRecord.setPlate(activityList.get(0).getPlate());
        firstRecord.setDriver("00");
        firstRecord.setStartTime(rangeStart);
        firstRecord.setEndTime(activityList.get(0).getEndTime());
        firstRecord.setStartFormatted(formatDateTime(firstRecord.getStartTime()));
        firstRecord.setStartDate(formatDateDdMmYyyy(firstRecord.getStartTime()));
        firstRecord.setEndDate(formatDateDdMmYyyy(firstRecord.getEndTime()));
        firstRecord.setDurationText(formatDuration(firstRecord.getEndTime(), firstRecord.getStartTime()));
        firstRecord.setDuration(parseHourMinute(firstRecord.getDurationText()));

        activityList.set(0, firstRecord);

        // With a single record this is the same object as firstRecord, so it ends up spanning
        // rangeStart to rangeEnd.
        final TimeRecord lastRecord = activityList.get(activityList.size() - 1);
        lastRecord.setStatus(activityList.get(activityList.size() - 1).getStatus());
        lastRecord.setStartText(formatTime(activityList.get(activityList.size() - 1).getStartTime()));
        lastRecord.setEndText(formatTime(rangeEnd));
        lastRecord.setLabel("");
        lastRecord.setCountryCode(activityList.get(activityList.size() - 1).getCountryCode());
        lastRecord.setPlate(activityList.get(activityList.size() - 1).getPlate());
        lastRecord.setDriver("00");
        lastRecord.setStartTime(activityList.get(activityList.size() - 1).getStartTime());
        lastRecord.setEndTime(rangeEnd);
        lastRecord.setStartFormatted(formatDateTime(lastRecord.getStartTime()));
        lastRecord.setStartDate(formatDateDdMmYyyy(lastRecord.getStartTime()));
        lastRecord.setEndDate(formatDateDdMmYyyy(lastRecord.getEndTime()));
        lastRecord.setDurationText(formatDuration(lastRecord.getEndTime(), lastRecord.getStartTime()));
        lastRecord.setDuration(parseHourMinute(lastRecord.getDurationText()));

        activityList.set(activityList.size() - 1, lastRecord);

        // Unlike the other three trimming methods, every record is copied without a duration
        // filter.
        for (TimeRecord record : activityList) {
            filteredActivities.add(record);
        }

        updateSendButtons(filteredActivities);
    }

    /**
     * Used when the entries start at or before rangeStart and end inside the range. Records ending
     * before rangeStart are removed; the first kept record is copied with its start moved to
     * rangeStart, or, when it is the only one, a copy spanning the whole range is made. The last
     * record is then moved to end at rangeEnd and written into the last slot of
     * filteredActivities, and records with no positive duration are swept out.
     */
    private void clipActivitiesToRange(ArrayList<TimeRecord> activityList) {
        filteredActivities.clear();
        for (Iterator<TimeRecord> recordIterator = activityList.iterator(); recordIterator.hasNext(); ) {
            // The test is strict, so a record ending exactly at rangeStart is kept; the
            // first-record copy then has a zero span and fails the duration check.
            if (recordIterator.next().getEndTime() < rangeStart) recordIterator.remove();
        }

        TimeRecord rec;
        int recordIndex = 0;
        for (TimeRecord record : activityList) {
            if (activityList.size() == 1 && recordIndex == 0) {
                rec = new TimeRecord();
                rec.setStatus(record.getStatus());
                rec.setStartText(formatTime(rangeStart));
                rec.setEndText(formatTime(record.getEndTime()));
                rec.setLabel("");
                rec.setCountryCode(record.getCountryCode());
                rec.setPlate(record.getPlate());
                rec.setDriver("00");
                rec.setStartTime(rangeStart);
                rec.setEndTime(rangeEnd);
                rec.setStartFormatted(formatDateTime(rec.getStartTime()));
                rec.setStartDate(formatDateDdMmYyyy(rec.getStartTime()));
                rec.setEndDate(formatDateDdMmYyyy(rec.getEndTime()));
                rec.setDurationText(formatDuration(rec.getEndTime(), rec.getStartTime()));
                // Minutes come straight from the millisecond span here instead of from the
                // duration text: 5,400,000 ms gives 90; Math.abs makes a reversed span positive,
                // so the duration-text checks are what reject it.
                rec.setDuration(Math.abs((int) ((rec.getEndTime() - rec.getStartTime()) / (60 * 1000))));
                if (rec.getDuration() > 0 && !rec.getDurationText().equals("00:00") && !rec.getDurationText().contains("-"))
                    filteredActivities.add(rec);
            } else if (recordIndex == 0) {
                rec = new TimeRecord();
                rec.setStatus(record.getStatus());
                rec.setStartText(formatTime(rangeStart));
                rec.setEndText(formatTime(record.getEndTime()));
                rec.setLabel("");
                rec.setCountryCode(record.getCountryCode());
                rec.setPlate(record.getPlate());
                rec.setDriver("00");
                rec.setStartTime(rangeStart);
                rec.setEndTime(record.getEndTime());
                rec.setStartFormatted(formatDateTime(rec.getStartTime()));
                rec.setStartDate(formatDateDdMmYyyy(rec.getStartTime()));
                rec.setEndDate(formatDateDdMmYyyy(rec.getEndTime()));
                rec.setDurationText(formatDuration(rec.getEndTime(), rec.getStartTime()));
                rec.setDuration(Math.abs((int) ((rec.getEndTime() - rec.getStartTime()) / (60 * 1000))));
                if (rec.getDuration() > 0 && !rec.getDurationText().equals("00:00") && !rec.getDurationText().contains("-"))
                    filteredActivities.add(rec);
            } else if (!record.getDurationText().contains("00:00") && !record.getDurationText().contains("-") && record.getDuration() > 0) {
                filteredActivities.add(record);
            }
            recordIndex++;

        }

        // Runs only with more than one record; the stored last record is changed in place to end
        // at rangeEnd and overwrites whatever occupies the last slot of filteredActivities.
        if (activityList.size() > 1) {
            TimeRecord record = activityList.get(activityList.size() - 1);
            record.setStatus(activityList.get(activityList.size() - 1).getStatus());
            record.setStartText(formatTime(activityList.get(activityList.size() - 1).getStartTime()));
            record.setEndText(formatTime(rangeEnd));
            record.setLabel("");
            record.setCountryCode(activityList.get(activityList.size() - 1).getCountryCode());
            record.setPlate(activityList.get(activityList.size() - 1).getPlate());
            record.setDriver("00");
            record.setStartTime(activityList.get(activityList.size() - 1).getStartTime());
            record.setEndTime(rangeEnd);
            record.setStartFormatted(formatDateTime(record.getStartTime()));
            record.setStartDate(formatDateDdMmYyyy(record.getStartTime()));
            record.setEndDate(formatDateDdMmYyyy(record.getEndTime()));
            record.setDurationText(formatDuration(record.getEndTime(), record.getStartTime()));
            record.setDuration(parseHourMinute(record.getDurationText()));
            filteredActivities.set(filteredActivities.size() - 1, record);
        }

        // Final sweep: any record whose minutes are zero or negative is removed, including a
        // stretched last record whose start lies after rangeEnd.
        for (Iterator<TimeRecord> rIt = filteredActivities.iterator(); rIt.hasNext(); ) {
            if (rIt.next().getDuration() <= 0) rIt.remove();
        }

        updateSendButtons(filteredActivities);


    }

    /**
     * Used when the range lies inside the stored span. Only records overlapping the open range are
     * kept; the first is copied with its start moved to rangeStart and its end capped at rangeEnd,
     * and the last is copied with its end moved to rangeEnd. Example: entries 06:00-08:00 and
     * 08:00-12:00 with range 07:00-11:00 give 07:00-08:00 (60 minutes) and 08:00-11:00 (180
     * minutes).
     */
    private void filterActivitiesInRange(ArrayList<TimeRecord> activityList) {
        filteredActivities.clear();
        for (Iterator<TimeRecord> recordIterator = activityList.iterator(); recordIterator.hasNext(); ) {
            TimeRecord record = recordIterator.next();
            // Both comparisons are strict, so a record that only touches rangeStart or rangeEnd is
            // removed.
            if (record.getEndTime() > rangeStart && record.getStartTime() < rangeEnd) continue;
            else recordIterator.remove();
        }

        TimeRecord tr = null;
        int recordIndex = 0;
        for (TimeRecord record : activityList) {
            // With a single record this branch wins over the last-record branch because of the
            // else-if, which is why the end is capped at rangeEnd here as well.
            if (recordIndex == 0 && record.getStartTime() != rangeStart) {
                tr = new TimeRecord();
                tr.setStatus(record.getStatus());
                tr.setStartText(formatTime(rangeStart));
                tr.setLabel("");
                tr.setCountryCode(record.getCountryCode());
                tr.setPlate(record.getPlate());
                tr.setDriver("00");
                tr.setStartTime(rangeStart);

                // Caps the copy's end: a record running 08:00-12:00 with rangeEnd 11:00 ends at
                // 11:00.
                tr.setEndTime(record.getEndTime() > rangeEnd ? rangeEnd : record.getEndTime());
                tr.setEndText(formatTime(tr.getEndTime()));

                tr.setStartFormatted(formatDateTime(tr.getStartTime()));
                tr.setStartDate(formatDateDdMmYyyy(tr.getStartTime()));
                tr.setEndDate(formatDateDdMmYyyy(tr.getEndTime()));
                tr.setDurationText(formatDuration(tr.getEndTime(), tr.getStartTime()));
                tr.setDuration(Math.abs((int) ((tr.getEndTime() - tr.getStartTime()) / (60 * 1000))));
                if (!tr.getDurationText().contains("00:00") && !tr.getDurationText().contains("-") && tr.getDuration() > 0)
                    filteredActivities.add(tr);
            } else if (recordIndex == activityList.size() - 1 && lastActivityEnd != rangeEnd) {
                tr = new TimeRecord();
                tr.setStatus(record.getStatus());
                tr.setStartText(formatTime(record.getStartTime()));
                tr.setEndText(formatTime(rangeEnd));
                tr.setLabel("");
                tr.setCountryCode(record.getCountryCode());
                tr.setPlate(record.getPlate());
                tr.setDriver("00");
                tr.setStartTime(record.getStartTime());
                tr.setEndTime(rangeEnd);
                tr.setStartFormatted(formatDateTime(tr.getStartTime()));
                tr.setStartDate(formatDateDdMmYyyy(tr.getStartTime()));
                tr.setEndDate(formatDateDdMmYyyy(tr.getEndTime()));
                tr.setDurationText(formatDuration(tr.getEndTime(), tr.getStartTime()));
                tr.setDuration(Math.abs((int) ((tr.getEndTime() - tr.getStartTime()) / (60 * 1000))));
                if (!tr.getDurationText().contains("00:00") && !tr.getDurationText().contains("-") && tr.getDuration() > 0)
                    filteredActivities.add(tr);
            } else {
                if (!record.getDurationText().contains("00:00") && !record.getDurationText().contains("-") && record.getDuration() > 0) {
                    filteredActivities.add(record);
                }
            }
            recordIndex++;
        }

        updateSendButtons(filteredActivities);

    }

    /**
     * Returns the day, month and four-digit year separated by slashes in the default time zone;
     * used for a record's start and end dates.
     */
    private String formatDateDdMmYyyy(long dateInMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        dateFormat.setTimeZone(TimeZone.getDefault());
        String dateString = dateFormat.format(new Date(dateInMillis));
        return dateString;
    }

    /**
     * Returns day.month.year hours:minutes on a 24-hour clock; toTimestampHex parses this exact
     * pattern, so the two must change together.
     */
    private String formatDateTime(long dateInMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        dateFormat.setTimeZone(TimeZone.getDefault());
        String dateString = dateFormat.format(new Date(dateInMillis));
        return dateString;
    }

    /**
     * Splits on the colon and returns hours*60 + minutes: "01:30" gives 90, and "-1:-30" gives
     * -90. A string without a colon makes hhmm[1] throw ArrayIndexOutOfBoundsException, the type
     * the range handler in onPacket catches around the trimming methods; non-numeric parts throw
     * NumberFormatException.
     */
    private static int parseHourMinute(String timeString) {
        String[] hhmm = timeString.split(":");
        String hours = hhmm[0];
        String minutes = hhmm[1];
        int totalMinutes = Integer.parseInt(hours) * 60 + Integer.parseInt(minutes);
        return totalMinutes;
    }

    /*
     * Formats the time between start and end as hours and minutes.
     */
    private static String formatDuration(long end, long start) {
        int hours = 0, minutes = 0;
        // Works in whole minutes: 5,400,000 ms gives 90 minutes, so 1 hour and 30 minutes. Java
        // division truncates toward zero, so -5,400,000 ms gives -1 and -30, which is what the "-"
        // checks in the trimming methods look for.
        long diff = end - start;
        hours = (int) ((diff / (1000 * 60)) / 60);
        minutes = (int) ((diff / (1000 * 60)) % 60);

        return String.format("", hours, minutes);
    }

    /**
     * Parses a day.month.year hours:minutes string in the default time zone and returns Unix
     * seconds as lowercase hex without leading zeros, such as 1,700,000,000 seconds giving
     * "6553f100". If parsing fails, the Calendar keeps the current time from getInstance, so the
     * current moment is encoded instead.
     */
    private String toTimestampHex(String formattedDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        dateFormat.setTimeZone(TimeZone.getDefault());
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(dateFormat.parse(formattedDate));
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
        long epoh = cal.getTimeInMillis();
        // Dividing by 1000 turns milliseconds into seconds; the pattern has no seconds field, so
        // results are whole minutes.
        epoh = epoh / 1000;
        return Long.toHexString(epoh) + "";
    }

    /**
     * Replaces the bar's children with one segment per record, weighted by its minutes over total,
     * followed by a transparent filler when the weights do not add up to 1. Example: total 480
     * with records of 120 and 240 minutes gives weights 0.25 and 0.5 and a filler of 0.25, so
     * three quarters of the bar is coloured. An empty list leaves the bar empty, because the
     * filler is added only inside the loop.
     */
    private void drawSegmentBar(ArrayList<TimeRecord> timeRecords, long total) {

        segmentViews.clear();
        if (horizontalBar.getChildCount() > 0) horizontalBar.removeAllViews();
        float weightCount = 0;
        for (TimeRecord record : timeRecords) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            BarSegment segmentView = new BarSegment(OfflineActivity_3_Dot_0.this);
            float activityWeight = record.getDuration() / (float) total;
            weightCount += activityWeight;
            params.weight = activityWeight;

            segmentView.setLayoutParams(params);
            // Status "00" is green, "01" yellow, "02" blue and "04" grey; any other status keeps
            // the view's default background.
            if (record.getStatus().equals("00")) segmentView.setBackgroundColor(0xff00ff00);
            else if (record.getStatus().equals("01")) segmentView.setBackgroundColor(0xffffff00);
            else if (record.getStatus().equals("02")) segmentView.setBackgroundColor(0xff0000ff);
            else if (record.getStatus().equals("04")) segmentView.setBackgroundColor(0xff888888);
            segmentViews.add(segmentView);

            // Fill the rest of the bar with a transparent segment
            if (segmentViews.size() == timeRecords.size() && weightCount != 1) {
                BarSegment emptySegment = new BarSegment(OfflineActivity_3_Dot_0.this);
                LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                // Math.abs means weights summing above 1 still get a filler: a sum of 1.2 adds a
                // filler of 0.2. Float rounding can also add a tiny filler when the sum is meant
                // to be exactly 1.
                float emptyWeight = Math.abs(1 - weightCount);
                emptyParams.weight = emptyWeight;
                emptySegment.setLayoutParams(emptyParams);
                emptySegment.setBackgroundColor(Color.TRANSPARENT);
                segmentViews.add(emptySegment);
            }
        }

        for (View segment : segmentViews) horizontalBar.addView(segment);
    }

    /**
     * The summary line shows the untracked span from startTime, or a select-date prompt when it is
     * 0, to endTime, and is hidden when startTime is not before endTime. The start label shows
     * minTime rather than the startTime argument, and the end label shows maxTime.
     */
    private void updateTimeLabels(long startTime, long endTime) {
        leftInfoView.setText(getResources().getString(R.string.untracked) + " " +
                (startTime == 0 ? getResources().getString(R.string.select_from_date) : DtcoUtils.formatDateTime(startTime)) +
                " - " + DtcoUtils.formatDateTime(endTime));
        startTimeView.setText(startTime == 0 ? getResources().getString(R.string.select_from_date) : DtcoUtils.formatDateTime(minTime));
        endTimeView.setText(DtcoUtils.formatDateTime(maxTime));
        if (startTime == endTime || startTime > endTime) leftInfoView.setVisibility(View.GONE);
        else leftInfoView.setVisibility(View.VISIBLE);

        // Once entries exist, both labels are shown and the summary moves to the end side;
        // bindViews hides them again when the list is empty.
        if (activities.size() > 0) {
            startTimeView.setVisibility(View.VISIBLE);
            endTimeView.setVisibility(View.VISIBLE);
            leftInfoView.setGravity(Gravity.END);
        }
    }

    /**
     * Inserts one manual-entry row; start_time and end_time must be millisecond strings, since
     * onCreate reads them back with Long.parseLong from columns 2 and 3. Callers pass the record's
     * plate as the end-country value.
     */
    private void saveActivityToCalendar(String state, String startTime, String endTime, String cardNumber,
                                        String startCountry, String endCOuntry, String wrEntryType, String startRegion) {
        ContentValues cv = new ContentValues();
        cv.put("activity_type", state);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("card_number", cardNumber);
        cv.put("start_country", startCountry);
        cv.put("end_country", endCOuntry);

        cv.put("work_period_entry_type", wrEntryType);
        cv.put("region", startRegion);


        ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).insertManualEntry(cv);
    }

    /**
     * Sets button visibility and enablement from the list, then rebuilds commandPayload from it.
     * Send is enabled when the last record ends at rangeEnd or at maxTime, or when the last
     * filtered record ends at rangeEnd; otherwise change is highlighted so the driver adds the
     * next activity.
     */
    private void updateSendButtons(ArrayList<TimeRecord> list) {
        /*
         * Disables send button if no activities are created.
         */
        if (list.size() == 0) {
            // With an empty list send is hidden and change shown; commandPayload keeps its
            // previous value and only countriesSelected is cleared.
            sendButton.setVisibility(View.GONE);
            changeButton.setVisibility(View.VISIBLE);
        }
        /*
         * Enables/disables send and change buttons to highlight next valid button
         */
        if (list.size() > 0) {
            if (sendCommandsActive != null) {
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.GONE);
            }
            long lastFilteredEnd = 0;
            if (filteredActivities != null && filteredActivities.size() > 0) {
                lastFilteredEnd = filteredActivities.get(filteredActivities.size() - 1).getEndTime();
            }

            long stopTime = list.get(list.size() - 1).getEndTime();
            if (stopTime != rangeEnd && stopTime != maxTime && lastFilteredEnd != rangeEnd) {
                sendButton.setBackgroundResource(R.drawable.disabled_button);
                changeButton.setBackgroundResource(R.drawable.green_button_drawable);
                changeButton.setEnabled(true);
                sendButton.setEnabled(false);
            } else {
                sendButton.setBackgroundResource(R.drawable.blue_button_drawables);
                changeButton.setBackgroundResource(R.drawable.disabled_button);
                changeButton.setEnabled(false);
                sendButton.setEnabled(true);
            }

            // Offline override: send is enabled only when maxTime equals getNowPlusWeekMillis();
            // whenever that value is later than getNowMillis(), every other maxTime is either
            // after now or before that value, so the else-if disables send for it.
            if (sendCommandsActive == null) {
                if (maxTime == DtcoUtils.getNowPlusWeekMillis()) {
                    sendButton.setBackgroundResource(R.drawable.blue_button_drawables);
                    changeButton.setBackgroundResource(R.drawable.disabled_button);
                    changeButton.setEnabled(false);
                    sendButton.setEnabled(true);
                } else if (maxTime > DtcoUtils.getNowMillis() || maxTime < DtcoUtils.getNowPlusWeekMillis()) {
                    sendButton.setBackgroundResource(R.drawable.disabled_button);
                    changeButton.setBackgroundResource(R.drawable.green_button_drawable);
                    changeButton.setEnabled(true);
                    sendButton.setEnabled(false);
                }
            }
        }


        /*
         * Build the command to be issued for sending the created tasks.
         */
        countriesSelected = "";
        if (list.size() > 0) {
            Preferences.putString(OfflineActivity_3_Dot_0.this, "offline_data", "true");
            // Same two-digit padding as buildCommandPayload: 10 records give "0a".
            String hexAmount = Integer.toHexString(list.size()).length() < 2 ? "0" + Integer.toHexString(list.size()) : Integer.toHexString(list.size());

            commandPayload = "";
            commandPayload = HexCodes.hexThirtyOne + HexCodes.hexOne + HexCodes.hexF000 + cardSlot + hexAmount;

            String recordHex = "";
            for (TimeRecord record : list) {
                recordHex += toTimestampHex(record.getStartFormatted()) + record.getStatus();
            }
            commandPayload += recordHex;

            String startTimeStamp = "";
            if (list.size() > 0)
                startTimeStamp = toTimestampHex(list.get(0).getStartFormatted());
            // Picks the trailing region field from the first record: with a remark, an empty
            // country gives the stored region hex preference and a set country gives country plus
            // remark; without a remark, an empty country gives the region preference and a set
            // country gives country plus "00".
            String cc = list.get(0).getRemark() != null ?
                    list.get(0).getCountryCode().equals("") ?
                            list.get(0).getCountryCode() + Preferences.getString2(OfflineActivity_3_Dot_0.this, HexCodes.regionHexKey) :
                            list.get(0).getCountryCode() + list.get(0).getRemark() :
                    list.get(0).getCountryCode().equals("") ? "" + Preferences.getString2(OfflineActivity_3_Dot_0.this, HexCodes.regionHexKey) :
                            list.get(0).getCountryCode() + "00";

            // Unlike buildCommandPayload, this appends a single block with a fixed "01" count, the
            // first record's start timestamp, a fixed "00" and the region field, instead of one
            // block per summary.
            commandPayload += "01" + startTimeStamp + "00" + cc;

        }
    }

    /**
     * Looks up the "dialog" tag first, so only one DtcoMessageDialog is shown at a time and
     * messages arriving while it is open are dropped; dismissDialog and finishAndOpenEntry use the
     * same tag.
     */
    private void showDialog(String message) {
        if (getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            // Display the fragment as a dialog
            DtcoMessageDialog.newInstance(message).show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Finds the views of the current content view and wires their listeners; onCreate and
     * onConfigurationChanged call it after setContentView, because the old view references belong
     * to the replaced layout. Online mode reads the card slot and binds SmartLinkService, leaving
     * the list empty until a range reply arrives; offline mode fills the list and bar from
     * activities.
     */
    private void bindViews() {
        sendButton = (Button) findViewById(R.id.send_multiple_entries);
        changeButton = (Button) findViewById(R.id.change_button);
        Button clearButton = (Button) findViewById(R.id.clear);
        TextView driverName = (TextView) findViewById(R.id.driver_name);
        final TextView vrn = (TextView) findViewById(R.id.vrn);

        leftInfoView = (TextView) findViewById(R.id.leftinfo);
        startTimeView = (TextView) findViewById(R.id.start_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        activityList = (ListView) findViewById(R.id.activities);

        sendButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);


        horizontalBar = (LinearLayout) findViewById(R.id.horizontal_bar);
        horizontalBar.setOrientation(LinearLayout.HORIZONTAL);

        String dtcoDriverName = Preferences.getString2(OfflineActivity_3_Dot_0.this, DtcoIdentifiers.dtcoDriverNameKey);
        driverName.setText(dtcoDriverName.equals("") ? Preferences.getString2(OfflineActivity_3_Dot_0.this, "DriverNameServer") : dtcoDriverName);
        String vrnText = Preferences.getString2(OfflineActivity_3_Dot_0.this, "");
        vrn.setText(vrnText.equals("") ? "" : vrnText);

        // The start shown is the last chosen start when one exists, otherwise minTime.
        updateTimeLabels(selectedStart == 0 ? minTime : selectedStart, maxTime);

        /*
         * In online mode the entries are sent to the device over SmartLink.
         */
        if (sendCommandsActive != null) {
            changeButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            cardSlot = getIntent().getStringExtra("card_slot");
            if (cardSlot == null) cardSlot = "00";
            try {
                // Address and PIN are both decrypted with the device id as key; an exception skips
                // the rest of the block and leaves whatever the fields held before.
                deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(OfflineActivity_3_Dot_0.this), Preferences.getString2(OfflineActivity_3_Dot_0.this, "device address"));
                devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(OfflineActivity_3_Dot_0.this), Preferences.getString2(OfflineActivity_3_Dot_0.this, "pin"));
            } catch (Exception pkEx) {
                Log.getStackTraceString(pkEx);
            }
            if (!deviceAddress.equals("") && !devicePin.equals("")) {
                // BIND_AUTO_CREATE starts the service if needed;
                // serviceConnection.onServiceConnected then opens the session and starts the
                // request loop.
                bindService(new Intent(OfflineActivity_3_Dot_0.this, SmartLinkService.class), serviceConnection, BIND_AUTO_CREATE);
            }
        } else {
            changeButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the change and send buttons move into a footer added to the list;
                // the layout's own change button is hidden, and send stays hidden until
                // updateSendButtons shows it.
                View footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, null, false);
                if (changeButton != null) changeButton.setVisibility(View.GONE);
                changeButton = (Button) footer.findViewById(R.id.change_button);
                changeButton.setOnClickListener(this);
                sendButton = (Button) footer.findViewById(R.id.send_multiple_entries);
                sendButton.setOnClickListener(this);
                sendButton.setVisibility(View.GONE);
                activityList.addFooterView(footer);
            }
            if (activities.size() > 0) leftInfoView.setGravity(Gravity.END);
            else {
                leftInfoView.setGravity(Gravity.START);
                startTimeView.setVisibility(View.GONE);
                endTimeView.setVisibility(View.GONE);
            }
            listAdapter = new ActivityListAdapter(OfflineActivity_3_Dot_0.this, R.layout.manual_entry_item, activities, OfflineActivity_3_Dot_0.this);
            activityList.setAdapter(listAdapter);
            // The bar total is the span in minutes: 8 hours between minTime and maxTime gives 480.
            drawSegmentBar(activities, (maxTime - minTime) / (60 * 1000));
        }
    }

    @Override public void onConnected(DeviceSession client) {
    }

    @Override public void onStatus(DeviceSession client, int status) {

    }

    /**
     * Writes only the SmartLink error code to the "Offline_3_dot_0.txt" log; the screen state is
     * not changed.
     */
    @Override public void onError(DeviceSession deviceSession, SmartLinkError smartLinkError) {
        BtUtils.writeLog("" + smartLinkError.getErrorCode(), "Offline_3_dot_0.txt");
    }


    /**
     * Strips the frame from the reply, logs it and handles it on the UI thread because every
     * branch may touch views or start activities. Branches are tested in order and the first match
     * wins, so reordering them changes which handler a reply reaches. A reply shorter than 12 hex
     * characters makes the substring calls throw.
     */
    @Override public void onPacket(DeviceSession client, Packet packet) {
        String packetHex = packet.toHexString();
        // Drop the first 10 and the last 2 hex characters of the reply
        final String replyData = packetHex.substring(10, packetHex.length() - 2);
        BtUtils.writeLog("Reply Data was : " + replyData, "Offline_3_dot_0.txt");

        runOnUiThread(new Runnable() {
            @Override public void run() {
                // The first two hex characters of the reply; only the negative branch reads it.
                String opCode = replyData.substring(0, 2);
                if (replyData.contains("")) {
                    HmiCommandSender.handleSessionStatus(smartLinkClient, replyData, OfflineActivity_3_Dot_0.this);
                }
                else if (replyData.contains("") && smartLinkClient != null) {
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
                }
                /*
                 * For steps 1-3, calls sendWithChecksum with the data that belongs to the step.
                 */
                else if (replyData.contains("") && commandStep > 0 && commandStep < 4) {
                    if (commandStep == 1)
                        HmiCommandSender.sendWithChecksum(OfflineActivity_3_Dot_0.this, "" + cardSlot, replyData);
                    else if (commandStep == 2)
                        HmiCommandSender.sendWithChecksum(OfflineActivity_3_Dot_0.this, cardSlotCommand, replyData);
                    else if (commandStep == 3)
                        HmiCommandSender.sendWithChecksum(OfflineActivity_3_Dot_0.this, commandPayload, replyData);
                    // One reply consumes the step, so further replies of the same kind fall
                    // through to later branches until a new request sets the step again.
                    commandStep = 0;
                } else if (replyData.contains("")) {
                    // The characters at positions 10 to 12 select the positive message; values
                    // other than "00", "01" and "02" show nothing.
                    if (replyData.substring(10, 12).equals("00")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_pos_00));
                    } else if (replyData.substring(10, 12).equals("01")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_pos_01));
                    } else if (replyData.substring(10, 12).equals("02")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_pos_02));
                    }
                } else if (replyData.equals("")) {
                    // The sendPending check ensures the stored entries are cleared and the screen
                    // left only after the driver pressed send; the new EntryDriverActivity3_Dot_0
                    // gets "show_loading" set to "1".
                    if (!sendPending) return;
                    ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).deleteManualEntries();
                    Preferences.putString(OfflineActivity_3_Dot_0.this, "offline_data", "false");

                    Intent refreshIntent = new Intent(OfflineActivity_3_Dot_0.this, EntryDriverActivity3_Dot_0.class);
                    refreshIntent.putExtra("show_loading", "1");
                    finish();
                    startActivity(refreshIntent);
                    Toast.makeText(smartLinkService, getString(R.string.entries_saved), Toast.LENGTH_LONG).show();
                } else if (replyData.contains("")) {
                    // Sub-code "10" carries the device range: characters 12 to 20 are the start
                    // and 20 to 28 the end, each hex Unix seconds; "6553f100" becomes
                    // 1,700,000,000 seconds and then 1,700,000,000,000 ms.
                    if (replyData.substring(10, 12).equals("10")) {
                        String rangeStartHex = replyData.substring(12, 20);
                        String rangeEndHex = replyData.substring(20, 28);

                        long rangeStartMs = Long.parseLong(rangeStartHex, 16) * 1000;
                        long rangeEndMs = Long.parseLong(rangeEndHex, 16) * 1000;

                        selectedRangeStart = rangeStartMs;
                        selectedRangeEnd = rangeEndMs;
                        rangeStart = selectedRangeStart;
                        rangeEnd = selectedRangeEnd;

                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        dateFormat.setTimeZone(TimeZone.getDefault());

                        // The range dialog appears only while orientationMode is -1, that is
                        // before any configuration change, and only if the activity is not
                        // finishing.
                        if (orientationMode == -1 && !isFinishing())
                            showDialog(getResources().getString(R.string.hmi_manual_entry_date_time_10) + "\n\n" + "  " + getResources().getString(R.string.from) + ":" + dateFormat.format(selectedRangeStart) + "\n" + "  " + getResources().getString(R.string.to) + ":" + dateFormat.format(selectedRangeEnd));

                        try {

                            startTimeView.setText(DtcoUtils.formatDateTime(selectedRangeStart));
                            endTimeView.setText(DtcoUtils.formatDateTime(selectedRangeEnd));

                            // Starts as a copy of activities, so if none of the four cases
                            // matches, for example when the range lies wholly before or after the
                            // entries, the list shows every entry untouched.
                            filteredActivities = new ArrayList<>(activities);

                            // Cases are tried in order. With entries spanning 08:00-12:00: range
                            // 07:00-13:00 fits all, 09:00-11:00 filters inside, 09:00-13:00 clips
                            // (the entries end after 09:00), and 07:00-11:00 fills gaps (the
                            // entries start before 11:00). Each trimming method also changes
                            // activities itself.
                            if (firstActivityStart >= rangeStart && rangeEnd >= lastActivityEnd) fitActivitiesToRange(activities);
                            else if (firstActivityStart <= rangeStart && rangeEnd <= lastActivityEnd)
                                filterActivitiesInRange(activities);
                            else if (firstActivityStart <= rangeStart && lastActivityEnd <= rangeEnd && lastActivityEnd > rangeStart) {
                                clipActivitiesToRange(activities);
                            } else if (firstActivityStart >= rangeStart && rangeEnd <= lastActivityEnd && firstActivityStart < rangeEnd) {
                                fillActivityGaps(activities);
                            }
                        } catch (ArrayIndexOutOfBoundsException aice) {
                            ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).deleteManualEntries();
                            Preferences.putString(OfflineActivity_3_Dot_0.this, "offline_data", "false");
                            Intent refreshIntent = new Intent(OfflineActivity_3_Dot_0.this, EntryDriverActivity3_Dot_0.class);
                            refreshIntent.putExtra("show_loading", "1");
                            startActivity(refreshIntent);
                            finish();
                            sendButton.setEnabled(false);
                        }
                        // The untracked summary is hidden once a device range is known, since the
                        // range labels take its place.
                        leftInfoView.setVisibility(View.GONE);


                        // In landscape the buttons are recreated in a new footer before the
                        // adapter is set, and the buttons are recomputed from activities or
                        // filteredActivities depending on editingMode; portrait only swaps the
                        // adapter and redraws the bar over the range in minutes.
                        if (orientationMode == 1) {
                            View footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, null, false);
                            changeButton = (Button) footer.findViewById(R.id.change_button);
                            changeButton.setOnClickListener(OfflineActivity_3_Dot_0.this);
                            sendButton = (Button) footer.findViewById(R.id.send_multiple_entries);
                            sendButton.setOnClickListener(OfflineActivity_3_Dot_0.this);
                            sendButton.setVisibility(View.GONE);
                            activityList.addFooterView(footer);
                            listAdapter = new ActivityListAdapter(OfflineActivity_3_Dot_0.this, R.layout.manual_entry_item, filteredActivities, OfflineActivity_3_Dot_0.this);
                            activityList.setAdapter(listAdapter);
                            drawSegmentBar(filteredActivities, (rangeEnd - rangeStart) / (60 * 1000));
                            updateSendButtons(!editingMode ? activities : filteredActivities);
                        } else {
                            listAdapter = new ActivityListAdapter(OfflineActivity_3_Dot_0.this, R.layout.manual_entry_item, filteredActivities, OfflineActivity_3_Dot_0.this);
                            activityList.setAdapter(listAdapter);
                            drawSegmentBar(filteredActivities, (rangeEnd - rangeStart) / (60 * 1000));
                        }
                    }
                } else if (!replyData.contains("")) {
                    /*
                     * Negative responses are shown to the user through dialogs.
                     */
                    if (opCode.equals("71") || replyData.length() < 6) return;
                    // The negative code sits at characters 4 to 6; opcode "71" or a reply shorter
                    // than 6 characters is ignored. sendPending is cleared before the code checks,
                    // so a later success reply is ignored until send is pressed again, and
                    // unlisted codes show no dialog.
                    String negCode = replyData.substring(4, 6);
                    sendPending = false;
                    if (negCode.equals("22")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_neg_22));
                        return;
                    }
                    if (negCode.equals("21")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_neg_21));
                        return;
                    }
                    if (negCode.equals("31")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_neg_31));
                        return;
                    }
                    if (negCode.equals("24")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_neg_24));
                        return;
                    }
                    if (negCode.equals("78")) {
                        // Code "78" shows no dialog; while not finishing the handler returns here,
                        // otherwise it falls through to the "93" check, which does not match.
                        if (!isFinishing()) return;
                    }
                    if (negCode.equals("93")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_neg_93));
                        return;
                    }
                } else {
                    // Sub-code "20" is the second success path and runs only while not finishing;
                    // "21" and "22" show their messages and keep the screen open.
                    if (replyData.substring(10, 12).equals("20")) {
                        if (!isFinishing()) {
                            if (!sendPending) return;
                            ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).deleteManualEntries();
                            Preferences.putString(OfflineActivity_3_Dot_0.this, "offline_data", "false");

                            Intent refreshIntent = new Intent(OfflineActivity_3_Dot_0.this, EntryDriverActivity3_Dot_0.class);
                            refreshIntent.putExtra("show_loading", "1");
                            finish();
                            startActivity(refreshIntent);
                            Toast.makeText(smartLinkService, getString(R.string.entries_saved), Toast.LENGTH_LONG).show();
                        }
                    } else if (replyData.substring(10, 12).equals("21")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_pos_21));
                    } else if (replyData.substring(10, 12).equals("22")) {
                        if (!isFinishing()) showDialog(getResources().getString(R.string.hmi_manual_entry_pos_22));
                    }
                }
            }
        });
    }

    /**
     * Opens the device session when the service binds and drops the references when it
     * disconnects; once smartLinkClient is null, the status loop stops at its next run because the
     * runnable checks it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceDisconnected(ComponentName arg0) {
            BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
            smartLinkClient = null;
            smartLinkService = null;
        }

        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BtUtils.writeLog("SERVICE BINDING - OfflineActivity_3_Dot_0 " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
            try {
                smartLinkService = ((SmartLinkService.LocalBinder) iBinder).getService();
                if (smartLinkService != null) {
                    // In online mode anything still queued on the current handler is cleared
                    // before a new Handler replaces it, so a rebind after a configuration change
                    // does not leave an earlier status loop running on it.
                    if (sendCommandsActive != null && uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
                    // Opens the session with the decrypted address and PIN, turns on notifications
                    // and registers this activity, which makes onPacket and the other
                    // SessionListener callbacks start arriving.
                    smartLinkClient = smartLinkService.openSession(deviceAddress, devicePin, true);
                    smartLinkClient.setNotifying(true);
                    smartLinkClient.addListener(OfflineActivity_3_Dot_0.this);
                    uiHandler = new Handler();
                    // Repeat the empty request every 30 seconds
                    Runnable statusChecker = new Runnable() {
                        @Override public void run() {

                            if (smartLinkClient != null) {
                                smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
                                // Each periodic request sets commandStep to 2, so the next
                                // checksum reply is answered with cardSlotCommand.
                                commandStep = 2;
                                uiHandler.postDelayed(this, 30000);
                            }
                        }
                    };
                    uiHandler.postDelayed(statusChecker, 30000);
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
                    // The first request is sent at once and sets commandStep to 1, so the first
                    // checksum reply is answered with the card slot; the loop's first run follows
                    // 30 seconds later.
                    commandStep = 1;
                }
            } catch (IOException e) {
                BtUtils.writeLog("IO Exception while .. " + "Trying to fetch a client in activity OfflineActivity_3_Dot_0" + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
                Log.getStackTraceString(e);
            }
        }
    };

    /**
     * Handles three results: 101 adds a new entry, 102 returns a reminder time and may open the
     * entry screen, and 133 applies a modification of an existing entry at a list position.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new-entry result carries "datetime" as a millisecond string, the activity type,
        // country, region, duration text, "starttime", "endtime" and "duration_value" in minutes;
        // any exception in the block, such as a missing extra or a parse failure, is logged and
        // the entry is dropped.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            try {
                editingMode = false;
                Bundle dataBundle = data.getExtras();
                long timeInMillis = Long.parseLong(dataBundle.getString("datetime"));

                String state = dataBundle.getString("activity_type");
                String countryCode = dataBundle.getString("country");
                String region = dataBundle.getString("region");

                String duration = dataBundle.getString("duration");
                long end = dataBundle.getLong("endtime");
                long start = dataBundle.getLong("starttime");
                int durationMillis = dataBundle.getInt("duration_value");

                if (end == start) leftInfoView.setVisibility(View.GONE);
                // minTime stays anchored to the first entry's start, or to this entry's start when
                // the list is empty; maxTime only grows, to cover the new end.
                if (activities.size() > 0) minTime = activities.get(0).getStartTime();
                else minTime = start;
                if (maxTime < end) maxTime = end;

                SimpleDateFormat dateFormat = new SimpleDateFormat("");
                dateFormat.setTimeZone(TimeZone.getDefault());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                sdf.setTimeZone(TimeZone.getDefault());

                SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                dateFormat2.setTimeZone(TimeZone.getDefault());

                // An entry is built only when "datetime" is non-zero and both activity type and
                // country are present.
                if (timeInMillis != 0 && state != null && countryCode != null) {
                    TimeRecord record = new TimeRecord();
                    PrintSummary summary = new PrintSummary();
                    record.setStatus(state);

                    // The first entry starts at "starttime"; a later entry reuses the previous
                    // entry's end text and combines it with the yyyy-MM-dd part of "datetime",
                    // parsed with the yyyy-MM-dd HH:mm pattern, to set its elapsed time and
                    // formatted start.
                    if (activities.size() == 0) {
                        record.setStartText(dateFormat.format(new Date(start)));
                        record.setStartFormatted(dateFormat2.format(new Date(start)));
                        summary.setUpdatedAt(reminderTime);
                    } else {
                        record.setStartText(activities.get(activities.size() - 1).getEndText());
                        record.setStartFormatted(dateFormat2.format(new Date(timeInMillis)));
                        String endTime = activities.get(activities.size() - 1).getEndText();
                        String date = sdf.format(new Date(timeInMillis));
                        date = date.substring(0, 10) + " " + endTime;

                        long endInMillis = sdf.parse(date).getTime();
                        record.setElapsedMs(endInMillis);
                        record.setStartFormatted(dateFormat2.format(new Date(endInMillis)));
                        summary.setUpdatedAt(endInMillis);
                    }
                    selectedStart = timeInMillis;
                    summary.setCode(countryCode);
                    // Summaries always use title "00", matching the ones onCreate builds from
                    // stored rows.
                    summary.setTitle("00");
                    summary.setValue(region);

                    record.setDurationText(duration);
                    record.setEndText(dateFormat.format(new Date(timeInMillis)));
                    record.setCountryCode(countryCode);
                    // The plate is set to the country code, and it is this value that
                    // saveActivityToCalendar stores as the end country.
                    record.setPlate(countryCode);
                    record.setDuration(durationMillis);
                    record.setRemark(region);

                    record.setStartDate(this.dateFormat.format(new Date(start)));
                    record.setEndDate(this.dateFormat.format(new Date(end)));
                    // The first entry ends at "datetime", later ones at "endtime"; the row is
                    // saved to the database before the record joins the lists, so it is reloaded
                    // on the next onCreate even if a later step throws.
                    if (activities.size() == 0) {
                        saveActivityToCalendar(state, "" + start, timeInMillis + "", "", record.getCountryCode(), record.getPlate(), summary.getTitle(), summary.getValue());
                        record.setStartTime(start);
                        record.setEndTime(timeInMillis);
                    } else {
                        saveActivityToCalendar(state, "" + start, end + "", "", record.getCountryCode(), record.getPlate(), summary.getTitle(), summary.getValue());
                        record.setStartTime(start);
                        record.setEndTime(end);
                    }
                    activities.add(record);
                    activityDetails.add(summary);


                    if (selectedStart == maxTime) updateTimeLabels(selectedStart, maxTime);
                    else updateTimeLabels(selectedStart, maxTime);


                    // Redrawing and updateSendButtons follow the list change, so the bar, the
                    // buttons and commandPayload all reflect the new entry.
                    drawSegmentBar(activities, (maxTime - minTime) / (60 * 1000));
                    updateSendButtons(activities);

                    // The adapter is created here when bindViews set none, as in online mode
                    // before a range reply; otherwise the existing adapter over activities is
                    // refreshed.
                    if (listAdapter == null) {
                        listAdapter = new ActivityListAdapter(OfflineActivity_3_Dot_0.this, R.layout.manual_entry_item, activities, OfflineActivity_3_Dot_0.this);
                        activityList.setAdapter(listAdapter);
                    } else
                        listAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Log.getStackTraceString(ex);
            }

        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            /*
             * A reminder time was returned; when set, the entry screen is opened from it.
             */
            String remTime = data.getStringExtra("reminder_time");
            // An empty reminder time only resets selectedStart to 0; a set time becomes both the
            // suggested start and reminderTime and opens the entry screen with request 101.
            if (remTime.equals("")) {
                selectedStart = Long.parseLong("0");
            } else {
                selectedStart = Long.parseLong(remTime);
                reminderTime = Long.parseLong(remTime);


                Intent manualEntryIntent = new Intent(OfflineActivity_3_Dot_0.this, SetActivityDateTime.class);
                manualEntryIntent.putExtra("activity_start", selectedStart);
                startActivityForResult(manualEntryIntent, 101);
            }
        } else if (requestCode == 133 && resultCode == RESULT_OK) {
            /*
             * Result delivered by SetActivityDateTime after an existing activity was modified
             */

            editingMode = true;
            Bundle bundle = data.getExtras();
            // The position and the start and end differences are applied by
            // DtcoUtils.adjustTimeSegments, which returns the adjusted list used from here on.
            int position = bundle.getInt("position", 0);
            long newStartDifference = bundle.getLong("starttimediff", 0);
            long newEndDifference = bundle.getLong("endtimediff", 0);

            String state_dist = bundle.getString("activity_type");
            String countryCode = bundle.getString("country");
            String region = bundle.getString("region");


            long newEnd = bundle.getLong("endtime");
            long newStart = bundle.getLong("starttime");

            if (newStart < minTime) minTime = newStart;

            if (sendCommandsActive != null) {
                // In online mode the adjustment works on filteredActivities, and the result
                // becomes both lists; minTime and maxTime then take the device range so the bar
                // spans the range.
                activities = DtcoUtils.adjustTimeSegments(filteredActivities, position, newStartDifference, newEndDifference, state_dist, countryCode, maxTime, region);

                filteredActivities = activities;
                selectedStart = activities.get(activities.size() - 1).getEndTime();
                minTime = rangeStart;
                maxTime = rangeEnd;

                // The table is emptied and every adjusted record inserted again, so the stored
                // rows match the list; the record label is stored as the card number and "00" as
                // the entry type.
                ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).deleteManualEntries();
                for (TimeRecord r : activities) {
                    saveActivityToCalendar(r.getStatus(), r.getStartTime() + "", r.getEndTime() + "", r.getLabel(), r.getCountryCode(), r.getPlate(), "00", r.getRemark());
                }
                listAdapter = new ActivityListAdapter(OfflineActivity_3_Dot_0.this, R.layout.manual_entry_item, activities, OfflineActivity_3_Dot_0.this);

            } else {
                // When the last record is the one edited, maxTime moves to its new end before
                // adjustment, so adjustTimeSegments receives the new upper bound.
                if (activities.get(activities.size() - 1) == activities.get(position)) maxTime = newEnd;

                SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                dateFormat2.setTimeZone(TimeZone.getDefault());

                activities = DtcoUtils.adjustTimeSegments(activities, position, newStartDifference, newEndDifference, state_dist, countryCode, maxTime, region);

                // The next suggested start is the end of the last adjusted record.
                selectedStart = activities.size() > 0 ? activities.get(activities.size() - 1).getEndTime() : activities.get(0).getEndTime();
                listAdapter = new ActivityListAdapter(OfflineActivity_3_Dot_0.this, R.layout.manual_entry_item, activities, OfflineActivity_3_Dot_0.this);

                ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).deleteManualEntries();
                for (TimeRecord r : activities) {
                    saveActivityToCalendar(r.getStatus(), r.getStartTime() + "", r.getEndTime() + "", r.getLabel(), r.getCountryCode(), r.getPlate(), "00", r.getRemark());
                }
            }

            // Both branches end by redrawing the bar over minTime..maxTime in minutes, recomputing
            // buttons and payload, updating the labels and attaching the new adapter.
            drawSegmentBar(activities, (maxTime - minTime) / (60 * 1000));
            updateSendButtons(activities);
            updateTimeLabels(selectedStart, maxTime);
            activityList.setAdapter(listAdapter);
        }
    }

    /**
     * Dispatches the three buttons: send starts the device transfer, change opens the entry screen
     * for the next activity, and clear removes every stored entry.
     */
    @Override public void onClick(View view) {
        if (view.getId() == R.id.send_multiple_entries) {
            // Without a session nothing could be sent, so the stored entries stay.
            if (smartLinkClient == null) return;
            // Stored rows are deleted as soon as send is pressed, before any device reply; the
            // in-memory lists keep the entries.
            ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).deleteManualEntries();

            cardSlotCommand = cardSlot + "";
            /*
             * Start sending the entries to the device
             */
            if (smartLinkClient != null) {
                // Step 3 makes the next checksum reply be answered with commandPayload, and
                // sendPending lets the success reply clear state and leave the screen.
                commandStep = 3;
                smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("")), 2);
            }
            sendPending = true;
        }
        /*
         * Opens the entry screen for the next activity
         */
        else if (view.getId() == R.id.change_button) {
            Intent manualEntryIntent = null;
            String sendCommAct = null;
            if (editingMode) {
                // Up to 50 entries in the current list still open the entry screen; the editing
                // branch refreshes commandPayload and countriesSelected through updateSendButtons,
                // the other through buildCommandPayload, before countriesSelected goes into the
                // intent.
                if (filteredActivities.size() <= 50) {
                    updateSendButtons(filteredActivities);

                    manualEntryIntent = new Intent(OfflineActivity_3_Dot_0.this, SetActivityDateTime.class);
                    // With no minTime known, the suggested start is forced to 0; otherwise the
                    // next start is the end of the last entry, or selectedStart for an empty list.
                    if (minTime == 0) selectedStart = 0;
                    manualEntryIntent.putExtra("activity_start", filteredActivities.size() == 0 ? selectedStart : filteredActivities.get(filteredActivities.size() - 1).getEndTime());
                    manualEntryIntent.putExtra("activity_start_disp", minTime);
                    manualEntryIntent.putExtra("activity_end_disp", maxTime);
                    manualEntryIntent.putExtra("countries_selected", countriesSelected);
                    manualEntryIntent.putExtra("activity_max", maxTime);
                    manualEntryIntent.putExtra("activity_min", minTime);


                    sendCommAct = sendCommandsActive != null ? "online" : "offline";
                    manualEntryIntent.putExtra("mode", sendCommAct);
                    startActivityForResult(manualEntryIntent, 101);
                }
            } else {
                if (activities.size() <= 50) {
                    buildCommandPayload(activities);

                    manualEntryIntent = new Intent(OfflineActivity_3_Dot_0.this, SetActivityDateTime.class);
                    if (minTime == 0) selectedStart = 0;
                    manualEntryIntent.putExtra("activity_start", activities.size() == 0 ? selectedStart : activities.get(activities.size() - 1).getEndTime());
                    manualEntryIntent.putExtra("activity_start_disp", minTime);
                    manualEntryIntent.putExtra("activity_end_disp", maxTime);
                    manualEntryIntent.putExtra("countries_selected", countriesSelected);
                    manualEntryIntent.putExtra("activity_max", maxTime);
                    manualEntryIntent.putExtra("activity_min", minTime);

                    sendCommAct = sendCommandsActive != null ? "online" : "offline";
                    manualEntryIntent.putExtra("mode", sendCommAct);
                    startActivityForResult(manualEntryIntent, 101);
                }
            }
            /*
             * Show message to user indicating limit set in case of maximum entries in a given state.
             */
            if (activities.size() >= 50 || filteredActivities.size() >= 50) {
                Toast.makeText(OfflineActivity_3_Dot_0.this, getResources().getString(R.string.max_activities), Toast.LENGTH_LONG).show();
            }
        }
        /*
         * Clear ALL saved activities
         */
        else if (view.getId() == R.id.clear) {
            // Clears the stored rows and activities and refreshes the list; filteredActivities,
            // activityDetails, commandPayload and the bar keep their contents.
            ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).deleteManualEntries();
            activities.clear();
            if (listAdapter != null) listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unbinds the service and drops the session references without closing the session, then loads
     * the layout for the new orientation and calls bindViews, which binds again in online mode. An
     * unbind when not bound throws and is caught by the general catch.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        try {
            unbindService(serviceConnection);
            if (smartLinkClient != null) {
                smartLinkClient = null;
                smartLinkService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.offline_activity_land);
            orientationMode = 1;
            bindViews();
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.offline_activities);
            orientationMode = 0;
            bindViews();
        }

        boolean isInEditingMode = editingMode;
        // Buttons and payload are recomputed from activities regardless of editingMode, and the
        // extra layout and toggle icon are hidden again in the new layout.
        updateSendButtons(activities);
        setLayoutVisibility(View.GONE);
        smartLinkToggleIcon = ((ImageView) findViewById(R.id.sl_on_off));
        smartLinkToggleIcon.setVisibility(View.GONE);
    }

    /**
     * Requests the custom title before setContentView, as Android requires, then loads the stored
     * rows into activities and activityDetails, sets minTime from the last command or
     * card-withdrawal preference and maxTime from the current time, and calls bindViews once
     * sendCommandsActive is known.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isFeatureSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.offline_activities);
        SimpleDateFormat sdf = new SimpleDateFormat("");
        sdf.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf2.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        dateFormat2.setTimeZone(TimeZone.getDefault());

        dateFormat.setTimeZone(TimeZone.getDefault());

        Cursor cursor = ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).queryManualEntries();


        minTime = Preferences.getLong2(OfflineActivity_3_Dot_0.this, "time_last_command_sent");
        if (minTime == 0) minTime = Preferences.getLong2(OfflineActivity_3_Dot_0.this, "time_last_card_withdrawal");
        maxTime = DtcoUtils.getNowMillis();
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run and both lists stay empty.
            cursor.moveToFirst();
            int recordCount = 0;
            while (!cursor.isAfterLast()) {
                PrintSummary printSummary = new PrintSummary();

                TimeRecord record1 = new TimeRecord();
                record1.setStatus(cursor.getString(1));
                record1.setStartText(cursor.getString(2));
                record1.setEndText(cursor.getString(3));
                record1.setLabel(cursor.getString(4));
                record1.setCountryCode(cursor.getString(5));
                record1.setPlate(cursor.getString(6));
                record1.setDriver(cursor.getString(7));
                record1.setRemark(cursor.getString(8));

                // Columns 2 and 3 hold millisecond strings written by saveActivityToCalendar; a
                // value that is not a number throws NumberFormatException here.
                record1.setStartTime(Long.parseLong(cursor.getString(2)));
                record1.setEndTime(Long.parseLong(cursor.getString(3)));

                if (recordCount == 0) firstActivityStart = Long.parseLong(cursor.getString(2));
                // The last row is found by comparing the counter with the cursor count; its end
                // sets both lastActivityEnd and lastEndTime.
                if (recordCount == cursor.getCount() - 1) 
                	lastActivityEnd = lastEndTime = Long.parseLong(cursor.getString(3));


                record1.setStartFormatted(dateFormat2.format(new Date(Long.parseLong(record1.getEndText()))));
                record1.setElapsedMs(Long.parseLong(record1.getEndText()));
                selectedStart = Long.parseLong(record1.getEndText());
                printSummary.setUpdatedAt(Long.parseLong(record1.getStartText()));

                // Minutes are truncated: 5,400,000 ms gives 90, split into 1 hour and 30 minutes.
                // The start and end texts still hold milliseconds here and are reformatted only
                // further down, so the numeric reads must come first.
                long diff = Long.parseLong(record1.getEndText()) - Long.parseLong(record1.getStartText());
                int duration = (int) ((diff / 1000) / 60);
                int hours = duration / 60;
                int minutes = duration % 60;

                record1.setStartFormatted(dateFormat2.format(new Date(Long.parseLong(record1.getStartText()))));
                record1.setStartDate(dateFormat.format(new Date(Long.parseLong(record1.getStartText()))));
                record1.setEndDate(dateFormat.format(new Date(Long.parseLong(record1.getEndText()))));
                record1.setDurationText(String.format("", hours, minutes));
                record1.setStartText(sdf.format(new Date(Long.parseLong(record1.getStartText()))));
                record1.setEndText(sdf.format(new Date(Long.parseLong(record1.getEndText()))));
                record1.setDuration(duration);

                printSummary.setCode(cursor.getString(5));
                printSummary.setTitle("00");
                printSummary.setValue(record1.getRemark());
                activityDetails.add(printSummary);
                activities.add(record1);
                cursor.moveToNext();
                recordCount++;
            }
            // preferences is set only when a cursor was returned; the status icon's click handler
            // reads it.
            preferences = PreferenceManager.getDefaultSharedPreferences(OfflineActivity_3_Dot_0.this);
        }
        // With stored rows, minTime is the first row's start instead of the preference value.
        if (activities.size() > 0) 
        	minTime = activities.get(0).getStartTime();

        // Read before bindViews, which branches on it; in offline mode maxTime is then stretched
        // to the last stored end.
        sendCommandsActive = getIntent().getStringExtra("send_commands_active");
        /*
         * Offline mode: the range reaches at least to the end of the last stored entry.
         */
        if (sendCommandsActive == null)
            if (lastEndTime > maxTime) maxTime = lastEndTime;
        bindViews();

        smartLinkToggleIcon = (ImageView) findViewById(R.id.sl_on_off);
        smartLinkToggleIcon.setVisibility(View.GONE);


        if (isFeatureSupported) {
            // The custom title layout can be set only when the earlier feature request succeeded.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
        }
        Button menuButton = (Button) findViewById(R.id.edit_button_custom);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                openOptionsMenu();
            }
        });
        ImageView btnBack = (ImageView) findViewById(R.id.back_button_custom);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        smartLinkStatusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        headerView = (TextView) findViewById(R.id.head_custom);
        headerView.setText(getResources().getString(R.string.add_activities_title));
        headerView.setSelected(true);

        smartLinkStatusIcon.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(OfflineActivity_3_Dot_0.this, getResources().getString(R.string.lastupdatedon) + "  " + preferences.getString("connectionestablished", ""), Toast.LENGTH_LONG).show();
            }
        });

        setLayoutVisibility(View.GONE);
        // The status icon starts from the stored "is dtco connected" flag; session callbacks later
        // switch it to offline.
        setSmartLinkIcon(Preferences.getBoolean2(OfflineActivity_3_Dot_0.this, "is dtco connected"));
        cardSlotCommand = cardSlot + "";
    }

    /**
     * Stops the status loop, unbinds in online mode, removes this listener and closes the session;
     * unbinding a service that was never bound throws IllegalArgumentException, which is caught
     * here.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
        if (sendCommandsActive != null) {
            BtUtils.writeLog("UNBINDING SERVICE - OfflineActivity_3_Dot_0 ", "binder.txt");
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // the service was never bound
                Log.getStackTraceString(e);
            }
        }
        if (smartLinkClient != null) {
            smartLinkClient.removeListener(this);
            smartLinkClient.close();
            smartLinkClient = null;
            smartLinkService = null;
        }
    }

    @Override protected void onPause() {
        // Marks "offline_data" true whenever stored rows remain when the screen pauses; it is
        // never set to false here.
        Cursor cursor = ManualEntryDatabase.getInstance(OfflineActivity_3_Dot_0.this).queryManualEntries();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Preferences.putString(OfflineActivity_3_Dot_0.this, "offline_data", "true");
            }
            cursor.close();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (sendCommandsActive != null) headerView.setText(getResources().getString(R.string.confirm_activities));
        // Recomputes buttons and payload from the list the screen is working on, and in online
        // mode shows the confirmation title.
        updateSendButtons(!editingMode ? activities : filteredActivities);
    }

    /**
     * Posts to the UI thread so it can be called from session callbacks; nothing happens if the
     * icon has not been found yet.
     */
    private void setSmartLinkIcon(final boolean isConnected) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (smartLinkStatusIcon != null)
                    smartLinkStatusIcon.setImageResource(isConnected ? R.drawable.smartlink_online_small : R.drawable.smartlink_offline_small);
            }
        });
    }

    /**
     * Clears sendPending, dismisses an open message dialog and replaces this screen with
     * EntryDriverActivity3_Dot_0 showing its loading state.
     */
    public void finishAndOpenEntry() {
        sendPending = false;

        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment != null) {
            DtcoMessageDialog dialog = (DtcoMessageDialog) fragment;
            dialog.dismiss();
        }

        Intent serverEntryIntent = new Intent(OfflineActivity_3_Dot_0.this, EntryDriverActivity3_Dot_0.class);
        serverEntryIntent.putExtra("show_loading", "1");
        finish();
        startActivity(serverEntryIntent);
        Toast.makeText(smartLinkService, getString(R.string.entries_saved), Toast.LENGTH_LONG).show();
    }

    public void dismissDialog() {
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment != null) {
            DtcoMessageDialog dialog = (DtcoMessageDialog) fragment;
            dialog.dismiss();
        }
    }

    /**
     * Turns the received hex string into bytes and writes it tagged 2; it is dropped when no
     * session is open.
     */
    @Override public void onMessage(final String received) {
        /* Send the message on to the device.*/
        if (smartLinkClient != null) {
            smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes(received)), 2);
        }
    }

    @Override public void onDisconnected(DeviceSession deviceSession) {
        setSmartLinkIcon(false);
    }

    @Override public void onClosed(DeviceSession deviceSession) {
        setSmartLinkIcon(false);
    }

    @Override public void onConnectionLost(DeviceSession deviceSession) {
        if (smartLinkClient != null) {
        }
    }

    /**
     * Caps maxTime at rangeEnd once a device range is known, then opens the entry screen for the
     * selected record with request 133, so the result handler receives its position.
     */
    @Override public void onRecordSelected(TimeRecord record, int pos) {
        if (rangeEnd != 0 && maxTime > rangeEnd) maxTime = rangeEnd;
        BtUtils.formatTimestamp(maxTime);
        BtUtils.formatTimestamp(record.getEndTime());

        Intent activityTimeIntent = new Intent(OfflineActivity_3_Dot_0.this, SetActivityDateTime.class);
        activityTimeIntent.putExtra("position", pos);

        activityTimeIntent.putExtra("formodification", "true");
        activityTimeIntent.putExtra("activity_start", record.getStartTime());
        activityTimeIntent.putExtra("activity_start_disp", record.getStartTime());
        activityTimeIntent.putExtra("activity_end_disp", record.getEndTime());
        activityTimeIntent.putExtra("countries_selected", record.getCountryCode());
        activityTimeIntent.putExtra("activity_type", record.getStatus());

        activityTimeIntent.putExtra("activity_max", maxTime);
        activityTimeIntent.putExtra("activity_min", minTime);

        String sendCommAct = sendCommandsActive != null ? "online" : "offline";
        activityTimeIntent.putExtra("mode", sendCommAct);
        startActivityForResult(activityTimeIntent, 133);
    }
}
