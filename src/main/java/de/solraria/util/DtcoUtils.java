/*
 * Decodes hex-encoded records from the device into epoch milliseconds, status records and number
 * strings, formats times for display, maps country codes through parallel resource arrays, and
 * runs the firmware update flow. The update path runs from checkFirmwareVersion, which stores the
 * server reply in the static versionInfo and versionCheckSucceeded, to handleVersionResult, which
 * offers the upgrade. Accepting it starts startFirmwareLoader, whose FirmwareLoader writes
 * firmware.bin and sets firmwareDownloaded. prepareFirmwareData then splits that file into hex
 * blocks for the callback. The dialog helpers keep the current dialog in static fields so their
 * click listeners can close it, and all shared state is static with no synchronisation.
 */
package de.solraria.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtDeviceListActivity;

import com.google.gson.Gson;

import de.solraria.c.NetworkUtils;
import de.solraria.callbacks.CallbackDispatcher;
import de.solraria.callbacks.CallbackDispatcher.Callback;
import de.solraria.callbacks.IntentDispatcher;
import de.solraria.hmi.TimeRecord;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.messaging.VersionCheckResponseBean;
import de.solraria.net.HttpFetchTask;
import de.solraria.net.ResultCallback;
import de.solraria.vdocounter.VdoCounter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class DtcoUtils {


    /**
     * Dialog shown by showCardMismatchDialog; it is kept static so its button's listener can
     * dismiss it and clear the field.
     */
    static Dialog cardMismatchDialog;
    /**
     * Last parsed version-check reply; handleVersionResult compares its Key and FirmwareLoader
     * downloads from its Path.
     */
    static VersionCheckResponseBean versionInfo = new VersionCheckResponseBean();
    static Gson gson = new Gson();
    /**
     * Only ever set to true, in checkFirmwareVersion's success handler; once true,
     * handleVersionResult takes the comparison branch using the last stored versionInfo.
     */
    static boolean versionCheckSucceeded = false;
    /**
     * Full URL of the latest version-check request, with the encoded JSON query appended.
     */
    static String versionCheckUrl;
    /**
     * Upgrade prompt; an earlier one still showing is closed before a new one is built, so at most
     * one is open.
     */
    static Dialog firmwareDialog = null;
    /**
     * Appended to versionInfo.Path by FirmwareLoader to form the download URL; the leading slash
     * supplies the path separator.
     */
    static String firmwareFileName = "/firmware.bin";
    /**
     * Set by FirmwareLoader after the file is written; onLoadFinished in startFirmwareLoader reads
     * this flag instead of the loader's result, which is always null.
     */
    static boolean firmwareDownloaded = false;
    /**
     * Loader id for the firmware download; initLoader reuses an existing loader with the same id
     * in the activity's LoaderManager.
     */
    static int firmwareLoaderId = 100;
    /**
     * Last PIN typed into showPinEntryDialog, trimmed; it is stored even when it is rejected as
     * too short.
     */
    static String pinCode = "";
    /**
     * Message dialog currently on screen; each showMessageDialog call replaces it.
     */
    static Dialog messageDialog;


    /**
     * Returns the current time truncated to the whole minute in the device time zone, by
     * formatting to a minute-precision pattern and parsing it back. For example 14:37:52.123
     * becomes 14:37:00.000 of the same day. A failed parse yields 0.
     */
    public static long getNowMillis() {
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        String nowstring = simpleDateFormat2.format(new Date());
        Date date = null;
        try {
            date = simpleDateFormat2.parse(nowstring);
        } catch (ParseException pe) {
            Log.getStackTraceString(pe);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }


        long now_in_millis;
        if (date != null) {
            now_in_millis = date.getTime();
        } else {
            now_in_millis = 0;
        }
        return now_in_millis;
    }

    /**
     * Decodes a hex timestamp into epoch milliseconds, one byte per field: characters 6–8 seconds,
     * 8–10 minutes, 10–12 hours, 12–14 month, 14–16 day, 16–18 year offset. Substring and
     * hex-parse failures happen outside the try block and propagate; only a failed date parse
     * returns 0.
     */
    public static long parseHexDateTime(String dtcoHexDateTime) {
        // The year is the byte plus 1985, and the day byte is divided by 4 and rounded up, so 0x3C
        // (60) gives 15 and 0x3D (61) gives 16. The pieces are joined as yyyyMMdd so the fixed
        // offsets below can split them again.
        String hex_input_date =
                "" + (Integer.parseInt(dtcoHexDateTime.substring(16, 18), 16) + 1985) +
                        "" + String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(12, 14), 16)) +
                        "" + String.format("%02d", (int) (Math.ceil(Integer.parseInt(dtcoHexDateTime.substring(14, 16), 16) / 4f)));

        String hex_input_time =
                String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(10, 12), 16)) +
                        "" + String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(8, 10), 16));

        // The seconds byte is divided by 4 with integer division, so 0x78 (120) and 0x79 (121)
        // both give 30.
        int sec = (int) Math.floor(Integer.parseInt(dtcoHexDateTime.substring(6, 8), 16) / 4);

        String hex_input_date_time = "" + Integer.parseInt(hex_input_time.substring(0, 2)) + ":" + Integer.parseInt(hex_input_time.substring(2, 4));
        int year = Integer.parseInt(hex_input_date.substring(0, 4));
        int month = Integer.parseInt(hex_input_date.substring(4, 6));
        int day = Integer.parseInt(hex_input_date.substring(6, 8));

        // Built as H:m:s d/M/yyyy without padding, which SimpleDateFormat still accepts when
        // parsing.
        hex_input_date_time = hex_input_date_time + ":" + sec + " " + day + "/" + month + "/" + year;


        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
        // Parsing in UTC makes the returned millis stand for the decoded fields as UTC;
        // formatDateTimeWithPattern, which also formats in UTC, shows the same fields again.
        simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        long ret_time;
        try {
            date = simpleDateFormat2.parse(hex_input_date_time);
            ret_time = date.getTime();

        } catch (Exception e) {
            Log.getStackTraceString(e);
            ret_time = 0;
        }


        return ret_time;
    }

    /**
     * Format minutes into hours:minutes
     *
     * @param minutes
     */
    public static String formatMinutes(int minutes) {
        // Splits minutes into hours and remainder and pads both to at least two digits, e.g. 125
        // gives "02:05" and 6000 gives "100:00". The text 1092:15 is what 65535 minutes formats
        // to, and that value returns an empty string instead.
        int hours = minutes / 60;
        int remaining_minutes = minutes % 60;

        String disp_remaining_minutes = String.valueOf(remaining_minutes);
        // Integer division by 10 is 0 for remainders 0–9, exactly the ones that need a leading
        // zero.
        if (remaining_minutes / 10 == 0) {
            disp_remaining_minutes = "0" + remaining_minutes;
        }
        String output;

        if (String.valueOf(hours).length() == 1) {

            output = String.valueOf(0) + hours + ":" + disp_remaining_minutes;
            //improper output from driver corresponding to decimal 69615 (1092:15)
            if (output.equals("1092:15")) {
                output = "";
            }
            return output;

        } else {
            output = hours + ":" + disp_remaining_minutes;
            //improper output from driver corresponding to decimal 69615 (1092:15)
            if (output.equals("1092:15")) {
                output = "";
            }
            return output;
        }
    }

    /**
     * Joins major and minor with a dot and appends a letter chosen by the upgrade code: 19, 13 or
     * 39 give "a", 14 or 46 give "u", 21 gives "s", 25 gives "b", and 43 gives "a" for major 1 or
     * "u1" for major 2. Any other code adds nothing, e.g. (3, 2, 7) gives "3.2". getDtcoVersion
     * applies the same table to stored values.
     */
    public static String buildVersionString(int major, int minor, int upgrade) {
        String versionNumber = major + "." + minor;
        String productIdentifier = "";
        if (String.valueOf(upgrade).equals("19") || String.valueOf(upgrade).equals("13") || String.valueOf(upgrade).equals("39"))
            productIdentifier = "a";
        else if (String.valueOf(upgrade).equals("14") || String.valueOf(upgrade).equals("46"))
            productIdentifier = "u";
        else if (String.valueOf(upgrade).equals("21"))
            productIdentifier = "s";
        else if (String.valueOf(upgrade).equals("25"))
            productIdentifier = "b";
        else if (String.valueOf(upgrade).equals("43"))
            if (String.valueOf(major).equals("1"))
                productIdentifier = "a";
            else if (String.valueOf(major).equals("2"))
                productIdentifier = "u1";

        versionNumber += productIdentifier;
        return versionNumber;
    }


    /**
     * Formats in the device time zone, unlike formatDateTimeWithPattern, which uses UTC; the two
     * give different text for the same millis unless the device zone is UTC.
     */
    public static String formatDateTime(long date) {
        SimpleDateFormat output = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        output.setTimeZone(TimeZone.getDefault());
        return output.format(new Date(date));

    }

    /**
     * Uses UTC, so millis from the parseHex methods, which parse in UTC, show the same hour and
     * minute that were decoded.
     */
    public static String formatDateTimeWithPattern(String pattern,long date) {
        SimpleDateFormat output = new SimpleDateFormat(pattern);
        output.setTimeZone(TimeZone.getTimeZone("UTC"));
        return output.format(new Date(date));

    }


    /**
     * Formats the current time using the device's date-order and 12/24-hour system settings,
     * defaulting to day-first and 24-hour when a setting is unset. A day-first or month-first
     * setting selects that order; any other stored value falls through to year-first. Any time
     * setting other than "24" yields hh, a 12-hour clock with no AM/PM marker. lang and country
     * only set the formatting locale.
     */
    public static String formatNowLocalized(String lang, String country, Context context) {
        String locale_now = "";
        String timeformat = "";
        String dateformat = "";

        timeformat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        dateformat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        if (dateformat == null) dateformat = "dd-MM-yyyy";
        if (timeformat == null) timeformat = "24";

        String now;
        Locale locale = new Locale(lang, country);
        SimpleDateFormat sdf = null;
        if (dateformat.equals("dd-MM-yyyy")) {
            if (timeformat.equals("24")) {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", locale);
            } else if (timeformat.equals("12")) {
                sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm", locale);
            } else {
                sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm", locale);
            }

        } else if (dateformat.equals("MM-dd-yyyy")) {
            if (timeformat.equals("24")) {
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", locale);
            } else if (timeformat.equals("12")) {
                sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm", locale);
            } else {
                sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm", locale);
            }

        } else {

            if (timeformat.equals("24")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
            } else if (timeformat.equals("12")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm", locale);
            } else {
                sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm", locale);
            }
        }

        Date now1 = new Date();
        now = sdf.format(now1);
        locale_now = now;
        return locale_now;
    }

    public static ArrayList<ConfigRecord> parseStatusEntries(ArrayList<String> statusEntries) {

        //sort entries
        Collections.sort(statusEntries, new Comparator() {
            // Sorts the caller's list in place by the byte at characters 34–36. Characters 4–8 of
            // its binary string are parsed as a decimal number; for a byte with the top bit set
            // that is the low nibble as four binary digits, so ordering by the number matches
            // ordering by the nibble. Collections.sort is stable, so equal keys keep their input
            // order.
            public int compareStatus(String entry1, String entry2) {
                int counter = 0;
                if (Integer.parseInt(Long.toBinaryString(Long.parseLong(entry1.substring(34, 36), 16)).substring(4, 8)) <
                        Integer.parseInt(Long.toBinaryString(Long.parseLong(entry2.substring(34, 36), 16)).substring(4, 8))) {
                    counter = -1;
                } else if (Integer.parseInt(Long.toBinaryString(Long.parseLong(entry1.substring(34, 36), 16)).substring(4, 8)) >
                        Integer.parseInt(Long.toBinaryString(Long.parseLong(entry2.substring(34, 36), 16)).substring(4, 8))) {
                    counter = 1;
                } else {
                    counter = 0;
                }
                return counter;
            }

            // Bridges the raw Comparator interface to compareStatus by casting both elements to
            // String.
            @Override
            public int compare(Object o1, Object o2) {
                return compareStatus((String) o1, (String) o2);
            }
        });

        // rec_count and seq_count both start at 1, rise together for every record and are not
        // reset between entries. Each record's name and region therefore hold the same running
        // number, and records removed by the filter below leave gaps.
        ArrayList<ConfigRecord> final_entries = new ArrayList<ConfigRecord>();
        int rec_count = 1;
        int seq_count = 1;
        for (String s : statusEntries) {
            boolean first = true;
            String sig = "";

            ArrayList<String> entries = new ArrayList<String>(10);
            ArrayList<Long> decimal_values = new ArrayList<Long>(10);
            ArrayList<String> binary_values = new ArrayList<String>(10);

            // Keeps the 8 data bytes at characters 34–50; a shorter entry throws
            // StringIndexOutOfBoundsException.
            s = s.substring(34, 50);
            for (int i = 0; i < s.length(); i = i + 2) {
                entries.add(s.substring(i, i + 2));
            }

            for (String value : entries) {
                decimal_values.add(Long.parseLong(value, 16));

            }

            // Pads each byte to exactly eight binary digits so the fixed bit positions below line
            // up, e.g. 0x13 becomes "00010011".
            for (long dvalue : decimal_values) {
                String padded = "";

                if (Long.toBinaryString(dvalue).length() < 8) {
                    int diff = 8 - Long.toBinaryString(dvalue).length();
                    padded = "00000000".substring(0, diff);
                    padded += Long.toBinaryString(dvalue);
                } else {
                    padded = Long.toBinaryString(dvalue);
                }
                binary_values.add(padded);
            }

            for (String binaryValue : binary_values) {

                ConfigRecord conrec = new ConfigRecord();
                // For the first byte, bits 1–3 give the status and bits 4–7 the code shared by
                // every record from this entry; 0x13 gives status "001" (RED) and code "0011"
                // ("3"). Bit 0 is not read.
                if (first == true) {
                    String mod_status = binaryValue.substring(1, 4);
                    sig = binaryValue.substring(4, 8);
                    conrec.setCode(binaryToDigit(sig));
                    conrec.setName("" + rec_count);
                    conrec.setRegion("" + seq_count);
                    conrec.setLabel(decodeStatus(mod_status));
                    final_entries.add(conrec);
                    seq_count++;
                    rec_count++;

                } else {
                    // Each following byte gives two records, first from bits 5–7 and then from
                    // bits 1–3, both with the first byte's code; bits 0 and 4 are not read. An
                    // entry therefore yields 1 + 7 × 2 = 15 records before filtering.
                    String status_code1 = binaryValue.substring(1, 4);
                    String status_code2 = binaryValue.substring(5, 8);

                    conrec.setCode(binaryToDigit(sig));
                    conrec.setName("" + rec_count);
                    conrec.setLabel(decodeStatus(status_code2));
                    conrec.setRegion("" + seq_count);
                    seq_count++;
                    final_entries.add(conrec);
                    rec_count++;


                    ConfigRecord cr = new ConfigRecord();
                    cr.setCode(binaryToDigit(sig));
                    cr.setName("" + rec_count);
                    cr.setLabel(decodeStatus(status_code1));
                    cr.setRegion("" + seq_count);
                    seq_count++;
                    final_entries.add(cr);
                    rec_count++;

                }

                first = false;
            }


        }


        // Only RED and YELLOW records are returned, and OFF, INFO, RESERVED and NA are dropped.
        // Removing through the iterator avoids ConcurrentModificationException during the
        // traversal.
        Iterator<ConfigRecord> iterator = final_entries.iterator();
        while (iterator.hasNext()) {
            ConfigRecord rec = iterator.next();
            if (!(rec.getLabel().equals("RED") || rec.getLabel().equals("YELLOW"))) {
                iterator.remove();
            }

        }


        return final_entries;
    }

    /**
     * Moves the start and end of the record at currentIndex by modified_start and modified_end
     * milliseconds, sets its status and display fields, and shifts its neighbours so they meet the
     * new edges. When both offsets are 0, only the status changes, on the caller's list, which is
     * returned as is. Otherwise the records are changed in place and a new list in the set's order
     * is returned. Records whose start is not before their end are left out.
     */
    public static ArrayList<TimeRecord> adjustTimeSegments(ArrayList<TimeRecord> mainList, int currentIndex, long modified_start, long modified_end, String status, String sleepMode, long totalDuration, String travelMode) {

        ArrayList<TimeRecord> modifiedList = new ArrayList<>();

        if (modified_start == 0 && modified_end == 0) {
            mainList.get(currentIndex).setStatus(status);
            return mainList;
        }


        // Every display string below uses the device time zone; the stored millis are not affected
        // by formatting.
        SimpleDateFormat hour_minute_formater = new SimpleDateFormat("HH:mm");
        hour_minute_formater.setTimeZone(TimeZone.getDefault());

        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        date_format.setTimeZone(TimeZone.getDefault());

        SimpleDateFormat date_minute_formater = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        date_minute_formater.setTimeZone(TimeZone.getDefault());

        SimpleDateFormat periodFormat = new SimpleDateFormat("dd/MM/yyyy");
        periodFormat.setTimeZone(TimeZone.getDefault());

        // The set orders by TimeRecord's natural ordering and keeps one of any records that
        // compare equal, so duplicates in mainList collapse to one.
        NavigableSet<TimeRecord> modifiedItem = new TreeSet<>();

        for (TimeRecord r : mainList) {
            modifiedItem.add(r);
        }

        // floor finds the set's element for the current record, or the nearest lower one; lower
        // and higher are its neighbours, taken before any times change.
        TimeRecord adjustedDuration = modifiedItem.floor(mainList.get(currentIndex));
        TimeRecord timeRecordUnderMin = modifiedItem.lower(adjustedDuration);
        TimeRecord timeRecordUpperMax = modifiedItem.higher(adjustedDuration);
        // Removed before its times change and re-added afterwards, so a change to fields used by
        // the ordering cannot leave the element misplaced in the set.
        modifiedItem.remove(adjustedDuration);


        adjustedDuration.setStartTime(adjustedDuration.getStartTime() + modified_start);
        adjustedDuration.setEndTime(adjustedDuration.getEndTime() + modified_end);
        adjustedDuration.setStatus(status);
        // Whole minutes, truncated: a 95-minute span gives 95, shown as "01:35".
        int mins = (int) ((adjustedDuration.getEndTime() - adjustedDuration.getStartTime()) / (60 * 1000));
        int hours_disp = mins / 60;
        int minutes_disp = mins % 60;


        adjustedDuration.setStartText(hour_minute_formater.format(new Date(adjustedDuration.getStartTime())));
        adjustedDuration.setStartFormatted(date_minute_formater.format(new Date(adjustedDuration.getStartTime())));
        adjustedDuration.setDurationText(String.format("%02d:%02d", hours_disp, minutes_disp));
        adjustedDuration.setEndText(hour_minute_formater.format(new Date(adjustedDuration.getEndTime())));
        // sleepMode is stored as both country code and plate, and travelMode as remark.
        adjustedDuration.setCountryCode(sleepMode);
        adjustedDuration.setRemark(travelMode);
        adjustedDuration.setPlate(sleepMode);
        adjustedDuration.setDuration(mins);

        //setting periods here
        adjustedDuration.setStartDate(periodFormat.format(new Date(adjustedDuration.getStartTime())));
        adjustedDuration.setEndDate(periodFormat.format(new Date(adjustedDuration.getEndTime())));


        // An offset that makes the start reach or pass the end drops the edited record entirely.
        if (adjustedDuration.getStartTime() < adjustedDuration.getEndTime()) {
            modifiedItem.add(adjustedDuration);
        }

        // Walks backwards: the lower neighbour's end moves by modified_start so it meets the new
        // start. For example, moving the start 10 minutes earlier (−600000) also ends the
        // neighbour 10 minutes earlier.
        while (timeRecordUnderMin != null) {
            modifiedItem.remove(timeRecordUnderMin);

            timeRecordUnderMin.setEndTime(timeRecordUnderMin.getEndTime() + modified_start);

            timeRecordUnderMin.setStatus(timeRecordUnderMin.getStatus());
            int undermax_mins = (int) ((timeRecordUnderMin.getEndTime() - timeRecordUnderMin.getStartTime()) / (60 * 1000));
            int undermax_hours_disp = undermax_mins / 60;
            int undermax_minutes_disp = undermax_mins % 60;

            timeRecordUnderMin.setDurationText(String.format("%02d:%02d", undermax_hours_disp, undermax_minutes_disp));
            timeRecordUnderMin.setStartText(hour_minute_formater.format(new Date(timeRecordUnderMin.getStartTime())));
            timeRecordUnderMin.setStartFormatted(date_minute_formater.format(new Date(timeRecordUnderMin.getStartTime())));
            timeRecordUnderMin.setEndText(hour_minute_formater.format(new Date(timeRecordUnderMin.getEndTime())));
            timeRecordUnderMin.setCountryCode(timeRecordUnderMin.getCountryCode());
            timeRecordUnderMin.setRemark(timeRecordUnderMin.getRemark());
            timeRecordUnderMin.setPlate(timeRecordUnderMin.getPlate());
            timeRecordUnderMin.setDuration(undermax_mins);
            timeRecordUnderMin.setStartDate(periodFormat.format(new Date(timeRecordUnderMin.getStartTime())));
            timeRecordUnderMin.setEndDate(periodFormat.format(new Date(timeRecordUnderMin.getEndTime())));

            // The neighbour still has positive length, so it is re-added and the walk stops.
            if (timeRecordUnderMin.getStartTime() < timeRecordUnderMin.getEndTime()) {
                modifiedItem.add(timeRecordUnderMin);
                timeRecordUnderMin = null;
            } else if (timeRecordUnderMin.getStartTime() > timeRecordUnderMin.getEndTime()) {
                TimeRecord under_record = modifiedItem.lower(adjustedDuration);
                // stop once the next lower record starts together with the adjusted one
                if (under_record != null && adjustedDuration.getStartTime() == under_record.getStartTime()) {
                    timeRecordUnderMin = null;
                } else {
                    timeRecordUnderMin = under_record;
                    if (under_record != null) {
                        modified_start = adjustedDuration.getStartTime() - under_record.getEndTime();
                    }
                }
            } else {
                // Exactly zero length: the neighbour is dropped and the walk stops.
                timeRecordUnderMin = null;
            }
        }

        // Same walk forwards: the upper neighbour's start moves by modified_end. For example,
        // extending the end by 15 minutes (+900000) starts the neighbour 15 minutes later.
        while (timeRecordUpperMax != null) {
            modifiedItem.remove(timeRecordUpperMax);
            timeRecordUpperMax.setStartTime(timeRecordUpperMax.getStartTime() + modified_end);


            timeRecordUpperMax.setStatus(timeRecordUpperMax.getStatus());
            int upper_max_mins = (int) ((timeRecordUpperMax.getEndTime() - timeRecordUpperMax.getStartTime()) / (60 * 1000));
            int upper_max_hours_disp = upper_max_mins / 60;
            int upper_max_minutes_disp = upper_max_mins % 60;

            timeRecordUpperMax.setDurationText(String.format("%02d:%02d", upper_max_hours_disp, upper_max_minutes_disp));
            timeRecordUpperMax.setStartText(hour_minute_formater.format(new Date(timeRecordUpperMax.getStartTime())));
            timeRecordUpperMax.setStartFormatted(date_minute_formater.format(new Date(timeRecordUpperMax.getStartTime())));
            timeRecordUpperMax.setEndText(hour_minute_formater.format(new Date(timeRecordUpperMax.getEndTime())));
            timeRecordUpperMax.setCountryCode(timeRecordUpperMax.getCountryCode());
            timeRecordUpperMax.setRemark(timeRecordUpperMax.getRemark());
            timeRecordUpperMax.setPlate(timeRecordUpperMax.getPlate());
            timeRecordUpperMax.setDuration(upper_max_mins);
            timeRecordUpperMax.setStartDate(periodFormat.format(new Date(timeRecordUpperMax.getStartTime())));
            timeRecordUpperMax.setEndDate(periodFormat.format(new Date(timeRecordUpperMax.getEndTime())));

            // Kept only if it still has positive length and reaches past the adjusted end.
            // Otherwise it counts as covered and is dropped, and the next higher record gets
            // modified_end set to the adjusted end minus its start, so its start moves onto the
            // adjusted end.
            if (timeRecordUpperMax.getStartTime() < timeRecordUpperMax.getEndTime() && timeRecordUpperMax.getEndTime() > adjustedDuration.getEndTime()) {
                modifiedItem.add(timeRecordUpperMax);
                timeRecordUpperMax = null;
            } else if (timeRecordUpperMax.getStartTime() > timeRecordUpperMax.getEndTime() || timeRecordUpperMax.getEndTime() <= adjustedDuration.getEndTime()) {
                TimeRecord upper_max_record = modifiedItem.higher(adjustedDuration);
                // stop once the next higher record starts where the adjusted one ends
                if (upper_max_record != null && adjustedDuration.getEndTime() == upper_max_record.getStartTime()) {
                    timeRecordUpperMax = null;
                } else {
                    timeRecordUpperMax = upper_max_record;
                    if (upper_max_record != null) {
                        modified_end = adjustedDuration.getEndTime() - upper_max_record.getStartTime();
                    }

                }

            } else {
                timeRecordUpperMax = null;
            }

        }

        // TreeSet iteration yields ascending order, which the overlap pass below relies on.
        for (TimeRecord tr : modifiedItem) {
            modifiedList.add(tr);
        }
        //logic for non overlapping time record

        for (int i = modifiedList.size() - 1; i > 0; i--) {
            // Scanning from the end, when a record starts before the previous one ends, the
            // previous record is removed, so the later record wins any remaining overlap.
            if (modifiedList.get(i).getStartTime() < modifiedList.get(i - 1).getEndTime()) {
                modifiedList.remove(modifiedList.get(i - 1));
            }

        }

        return modifiedList;

    }

    /**
     * Applies the system's language, without its country, to the activity's base resources.
     * context must be an Activity or the cast throws ClassCastException.
     */
    public static void applySystemLanguage(Context context) {
        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        Locale locale = new Locale(lang);

        Configuration config = new Configuration();
        config.locale = locale;

        Activity activity = (Activity) context;
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

    }

    /**
     * Shows a non-cancellable notice that the cards do not match; the only way out is its button,
     * which dismisses it and finishes the screen. cs2 must be an Activity, and the button's cast
     * requires a VdoCounter.
     */
    public static void showCardMismatchDialog(final Context cs2, int type) {
        cardMismatchDialog = new Dialog(cs2, R.style.dialog_notitle2);
        cardMismatchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cardMismatchDialog.setContentView(R.layout.dialog_dni);
        TextView textView = (TextView) cardMismatchDialog.findViewById(R.id.dni_text);
        cardMismatchDialog.setCanceledOnTouchOutside(false);
        cardMismatchDialog.setCancelable(false);

        textView.setText(cs2.getResources().getString(R.string.cards_not_match));

        Button button = (Button) cardMismatchDialog.findViewById(R.id.dni_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardMismatchDialog.dismiss();
                cardMismatchDialog = null;
                ((VdoCounter) cs2).finish();
            }
        });

        // Showing a dialog on a finishing activity can fail with a bad window token, so it is
        // skipped then.
        if (!((Activity) cs2).isFinishing()) {
            cardMismatchDialog.show();
        }

    }

    /**
     * Stores the device address from the intent under "device address" and asks for a PIN. A PIN
     * shorter than six characters after trimming clears the stored address and shows a toast;
     * otherwise the intent and PIN go to IntentDispatcher with the callback. The dialog closes
     * after either outcome, and cancelling it also clears the stored address. The intent must
     * carry extras, since getExtras() is dereferenced directly.
     */
    public static void showPinEntryDialog(final Context context, final Intent intent, final IntentDispatcher.IntentCallback callback) {
        String btConnectDeviceAddress = intent.getExtras().getString(BtDeviceListActivity.EXTRA_DEVICE_ADDRESS);

        Preferences.putString(context, "device address", btConnectDeviceAddress);
        final Dialog myDialog = new Dialog(context, R.style.licence_theme_no_border);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //set content by layout
        myDialog.setContentView(R.layout.sl_pin_entry);
        final EditText pincode = (EditText) myDialog.findViewById(R.id.editSlPin);
        pincode.setText("");
        Button ok = ((Button) myDialog.findViewById(R.id.button1));

        myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Preferences.putString(context, "device address", "");
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Home.connectionState = 0;
                pinCode = pincode.getText().toString().trim();
                if (pinCode.length() < 6) {
                    Preferences.putString(context, "device address", "");
                    Toast.makeText(context, context.getResources().getString(R.string.pincannotbeempty), Toast.LENGTH_LONG).show();

                } else {

                    if (Home.connectionState == 0) {
                        IntentDispatcher.getInstance().dispatch(callback, intent, pinCode);

                    }

                }
                myDialog.dismiss();
            }
        });

        if (!myDialog.isShowing()) {
            myDialog.show();
        } else {
            myDialog.cancel();
        }
    }

    /**
     * Replaces any visible message dialog with a new one showing message; its button only
     * dismisses it. Every failure, including a context that can no longer show windows, is logged
     * and swallowed.
     */
    public static void showMessageDialog(String message, Context context) {
        try {
            if (messageDialog != null && messageDialog.isShowing()) {
                try {
                    messageDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
                messageDialog = null;
            }

            messageDialog = new Dialog(context);
            messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            messageDialog.setContentView(R.layout.dialog_message_from_dtco);

            TextView message_text = (TextView) messageDialog.findViewById(R.id.msg);
            message_text.setText(message);

            Button confirm = (Button) messageDialog.findViewById(R.id.confirm_button);

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });

            // Showing Alert Message
            messageDialog.show();

        } catch (Exception e) {
            Log.getStackTraceString(e);
        }


    }

    /**
     * To Check current Firmware version against the firmware present in server.
     *
     * @param macid
     * @param key
     * @param activityContext
     * @param callback
     * @throws UnsupportedEncodingException
     */
    public static void checkFirmwareVersion(String macid, String key, Context activityContext, Callback callback) throws UnsupportedEncodingException {
        // Sends the MAC code and the current firmware key, with Flag "1", as a URL-encoded JSON
        // query to the versioncheck URL. The reply goes to handleVersionResult, which compares key
        // with the reply's Key as integers. The request runs through HttpFetchTask.
        final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activityContext);
        final Context context = activityContext;
        String url = context.getResources().getString(R.string.versioncheck);

        HashMap<String, String> mapObject = new HashMap<String, String>();
        mapObject.put("MAC_Code", macid);
        mapObject.put("Flag", "1");
        mapObject.put("Key", key);

        String url_data = gson.toJson(mapObject).toString();
        // Encoding lets the JSON braces and quotes travel in the query string, e.g. {"Flag":"1"}
        // becomes %7B%22Flag%22%3A%221%22%7D.
        url_data = URLEncoder.encode(url_data, "UTF-8");

        url += url_data;
        versionCheckUrl = url;
        final String firmware_url = key;
        final Callback cb = callback;

        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    String json = "";
                    // Text before the first '{' is skipped so a prefixed reply still parses. A
                    // reply with no '{' makes indexOf return −1 and substring throw, which the
                    // empty catch absorbs.
                    if (!result.equals("")) {
                        json = result.substring(result.indexOf('{'));
                        versionInfo = gson.fromJson(json, VersionCheckResponseBean.class);
                        versionCheckSucceeded = true;
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        long today_date = Calendar.getInstance().getTimeInMillis();
                        // Records under "today_date" when the last successful check happened, in
                        // epoch millis.
                        editor.putLong("today_date", today_date);
                        editor.commit();
                    }

                } catch (Exception e) {

                } finally {
                    // finally makes handleVersionResult run even when parsing fails. With error 1
                    // and no earlier success, that path reports the firmware as up to date.
                    handleVersionResult(firmware_url, context, cb, 1);
                }
            }

            @Override
            public void onError(Exception e) {
                handleVersionResult(firmware_url, context, cb, -1);
            }
        };

        HttpFetchTask task = new HttpFetchTask(context, resultCallback, -1);
        try {
            URL targetUrl = new URL(url);
            task.execute(targetUrl);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when at least 90 minutes have passed since the epoch-millis value stored under
     * "last privelege read"; now_string is also epoch millis. A missing value reads as −123, and
     * any negative value counts as not expired. For example, a stored 0 and a now of 5,400,000
     * give 90 minutes and true, while 5,399,999 gives 89 and false.
     */
    public static boolean isPrivilegeExpired(long now_string, Context context) {
        long last_read;
        long milli_diff;
        long min_diff;
        long hr_diff;
        boolean val;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        last_read = sharedPreferences.getLong("last privelege read", -123);
        if (last_read >= 0) {
            milli_diff = now_string - last_read;
            min_diff = milli_diff / (60 * 1000);
            hr_diff = min_diff / 60;
            if (milli_diff / (1000 * 60) >= 90) {
                val = true;
            } else {
                val = false;
            }
        } else {
            val = false;
        }
        return val;
    }

    /**
     * Called when isPrivilegeExpired holds: the calling screen is closed, so nothing is started
     * past it.
     */
    public static void onPrivilegeExpired(Context context) {
        // Contexts that are not activities are left untouched.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Like getNowMillis but adds seven days: 7 × 86,400,000 = 604,800,000 fits in an int, so the
     * product does not overflow before it is widened to long. A failed parse returns 0, not one
     * week.
     */
    public static long getNowPlusWeekMillis() {
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        String nowstring = simpleDateFormat2.format(new Date());
        Date date = null;
        try {
            date = simpleDateFormat2.parse(nowstring);
        } catch (ParseException pe) {
            Log.getStackTraceString(pe);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        long now_in_millis;
        if (date != null) {
            now_in_millis = date.getTime() + 7 * 86400000;
        } else {
            now_in_millis = 0;
        }
        return now_in_millis;
    }

    /**
     * Decodes the same date and time bytes as parseHexDateTimeUtc at minute precision, then
     * adjusts the time by the byte at characters 18–20 before parsing in UTC.
     */
    public static long parseHexScheduledTime(String dtcoHexDateTime) {
        String hex_input_date =
                "" + (Integer.parseInt(dtcoHexDateTime.substring(16, 18), 16) + 1985) +
                        "" + String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(12, 14), 16)) +
                        "" + String.format("%02d", (int) (Math.ceil(Integer.parseInt(dtcoHexDateTime.substring(14, 16), 16) / 4f)));

        String hex_input_time =
                String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(10, 12), 16)) +
                        "" + String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(8, 10), 16));

        int converted_time_hour = Integer.parseInt(hex_input_time.substring(0, 2));
        int converted_time_minutes = Integer.parseInt(hex_input_time.substring(2, 4));

        String printscreentime = "";

        // One code keeps the time, one subtracts 30 minutes and one adds 30, so 08:15 becomes
        // 07:45 with "5F" and 08:45 with "9B". Any other byte leaves the time text empty; the
        // parse then fails and 0 is returned.
        if (dtcoHexDateTime.substring(18, 20).equals("7D")) {
            printscreentime = converted_time_hour + ":" + converted_time_minutes;
        } else if (dtcoHexDateTime.substring(18, 20).equals("5F")) {
            int total_minutes = converted_time_hour * 60 + converted_time_minutes;
            total_minutes = total_minutes - 30;
            int hours = total_minutes / 60;
            int minutes = total_minutes % 60;
            printscreentime = String.format("%02d:%02d", hours, minutes);
        } else if (dtcoHexDateTime.substring(18, 20).equals("9B")) {
            int total_minutes = converted_time_hour * 60 + converted_time_minutes;
            total_minutes = total_minutes + 30;
            int hours = total_minutes / 60;
            int minutes = total_minutes % 60;
            printscreentime = String.format("%02d:%02d", hours, minutes);
        }

        int year = Integer.parseInt(hex_input_date.substring(0, 4));
        int month = Integer.parseInt(hex_input_date.substring(4, 6));
        int day = Integer.parseInt(hex_input_date.substring(6, 8));

        String hex_input_date_time = printscreentime + " " + day + "/" + month + "/" + year;

        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        long ret_time;
        try {
            date = simpleDateFormat2.parse(hex_input_date_time);
            ret_time = date.getTime();

        } catch (Exception e) {
            Log.getStackTraceString(e);
            ret_time = 0;
        }

        return ret_time;
    }

    public static String formatDate(long date) {
        SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy");
        output.setTimeZone(TimeZone.getDefault());
        return output.format(new Date(date));

    }

    /**
     * Maps a hex country code to its name through the parallel arrays countries_hex and countries,
     * which must list their entries in the same order. An unknown code makes indexOf return −1 and
     * the array access throw, and the string "0D" is returned rather than a name.
     */
    public static String getCountryName(String countryhex, Context context) {
        String country;
        try {
            country = context.getResources().getStringArray(R.array.countries)[Arrays.asList(context.getResources().getStringArray(R.array.countries_hex)).indexOf(countryhex)];
        } catch (Exception ep) {
            Log.getStackTraceString(ep);
            country = "0D";
        }

        return country;
    }

    /**
     * Language-only locale from the app's stored preference, with no country.
     */
    public static Locale getLocale(Context contextl) {
        String lang = Preferences.getLanguage(contextl);
        Locale locale = new Locale(lang);

        return locale;
    }

    /**
     * Runs after every version check. With a stored reply, a higher server Key opens a confirm
     * dialog: OK starts the download, and Cancel shows a toast and notifies the callback.
     * Otherwise it reports the firmware as current and notifies. Without a stored reply, error −1
     * shows the failure message and any other value the up-to-date message.
     */
    private static void handleVersionResult(final String firmware_url, final Context context, final Callback callback, int error) {

        if (versionCheckSucceeded) {

            try {

                // Compared as integers, so a current "99" counts as older than a server "100", the
                // opposite of what a string comparison would give.
                if (Integer.parseInt(firmware_url) < Integer.parseInt(versionInfo.Key)) {

                    if (firmwareDialog != null && firmwareDialog.isShowing()) {
                        firmwareDialog.cancel();
                        firmwareDialog.dismiss();
                        firmwareDialog = null;
                    }

                    firmwareDialog = new Dialog(context, R.style.dialog_notitle2);
                    firmwareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    firmwareDialog.setContentView(R.layout.alert_view_title);
                    firmwareDialog.setCanceledOnTouchOutside(false);

                    TextView alertTitle = (TextView) firmwareDialog.findViewById(R.id.alert_title);
                    TextView alertMessageView = (TextView) firmwareDialog.findViewById(R.id.alert_message);
                    Button yesButton = (Button) firmwareDialog.findViewById(R.id.alert_button_yes);
                    Button noButton = (Button) firmwareDialog.findViewById(R.id.alert_button_no);

                    alertTitle.setText(context.getString(R.string.firmwareupgradeprogresstitle));
                    alertMessageView.setText(context.getString(R.string.firmwareupgradedialog));
                    yesButton.setText(context.getString(R.string.ok));
                    noButton.setText(context.getString(R.string.cancel));

                    yesButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Dismissed before the loader starts; the loader's completion later
                            // notifies the callback through onLoadFinished or prepareFirmwareData.
                            firmwareDialog.dismiss();
                            startFirmwareLoader(context, callback);
                        }
                    });

                    noButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Toast.makeText(context, context.getResources().getString(R.string.unable_to_download_firmware), Toast.LENGTH_LONG).show();
                            firmwareDialog.dismiss();
                            CallbackDispatcher.getInstance().notifyDone(callback);
                        }
                    });

                    if (firmwareDialog != null) {
                        try {
                            firmwareDialog.show();
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                        }
                    }


                } else {
                    Toast.makeText(context, context.getString(R.string.firmware_up_to_date), Toast.LENGTH_LONG).show();
                    CallbackDispatcher.getInstance().notifyDone(callback);
                }

            } catch (Exception e) {
                Log.getStackTraceString(e);
            }


        } else {

            String push_up = "";
            if (error == -1) {
                push_up = context.getResources().getString(R.string.check_fw_fail);
            } else {
                push_up = context.getString(R.string.firmware_up_to_date);
            }

            Toast.makeText(context, push_up, Toast.LENGTH_LONG).show();
            CallbackDispatcher.getInstance().notifyDone(callback);
        }


    }

    /**
     * Same decoding as parseHexDateTime but ignores the seconds byte, so results fall on whole
     * minutes in UTC. Returns 0 only when the final parse fails; bad hex or a short string throws.
     */
    public static long parseHexDateTimeUtc(String dtcoHexDateTime) {
        String hex_input_date =
                "" + (Integer.parseInt(dtcoHexDateTime.substring(16, 18), 16) + 1985) +
                        "" + String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(12, 14), 16)) +
                        "" + String.format("%02d", (int) (Math.ceil(Integer.parseInt(dtcoHexDateTime.substring(14, 16), 16) / 4f)));

        String hex_input_time =
                String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(10, 12), 16)) +
                        "" + String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(8, 10), 16));
        String hex_input_date_time = "" + Integer.parseInt(hex_input_time.substring(0, 2)) + ":" + Integer.parseInt(hex_input_time.substring(2, 4));
        int year = Integer.parseInt(hex_input_date.substring(0, 4));
        int month = Integer.parseInt(hex_input_date.substring(4, 6));
        int day = Integer.parseInt(hex_input_date.substring(6, 8));

        hex_input_date_time = hex_input_date_time + " " + day + "/" + month + "/" + year;


        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        long ret_time;
        try {
            date = simpleDateFormat2.parse(hex_input_date_time);
            ret_time = date.getTime();

        } catch (Exception e) {
            Log.getStackTraceString(e);
            ret_time = 0;
        }


        return ret_time;
    }

    /**
     * Current moment with millisecond precision in the device zone.
     */
    public static String formatCurrentTimestamp() {
        SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        output.setTimeZone(TimeZone.getDefault());
        return output.format(new Date());

    }

    /**
     * Hour and minute only, in the device zone, so it pairs with formatDate for separate date and
     * time text.
     */
    public static String formatTime(long time) {
        SimpleDateFormat output = new SimpleDateFormat("HH:mm");
        output.setTimeZone(TimeZone.getDefault());
        return output.format(new Date(time));

    }

    /**
     * Looks the value up in country_code and returns the name at the same index in countries. When
     * it is not found, it falls back to getCountryName("0D"), which is the name listed against
     * "0D" in countries_hex, or "0D" itself if that lookup fails too.
     */
    public static String getCountryNameFromCode(String countryhex, Context context) {

        String country;
        try {

            country = context.getResources().getStringArray(R.array.countries)[Arrays.asList(context.getResources().getStringArray(R.array.country_code)).indexOf(countryhex)];

        } catch (Exception ep) {
            Log.getStackTraceString(ep);
            country = getCountryName("0D", context);
        }

        return country;
    }

    /**
     * Starts the firmware download in the activity's LoaderManager; context must be a
     * FragmentActivity. forceLoad makes a loader reused under the same id fetch again instead of
     * only redelivering its last result. onLoadFinished runs on the main thread and reads
     * firmwareDownloaded, because FirmwareLoader always returns null.
     */
    private static void startFirmwareLoader(final Context context, final Callback callback) {
        final Context thisActivity = context;

        ((FragmentActivity) context).getSupportLoaderManager().initLoader(firmwareLoaderId, null,
                new LoaderManager.LoaderCallbacks<String>() {
                    @Override
                    public Loader<String> onCreateLoader(int loaderid, Bundle bundle) {
                        // The same context serves as the loader's context and as the one
                        // FirmwareLoader uses for resources and the files directory.
                        return new FirmwareLoader(thisActivity, context);
                    }

                    @Override
                    public void onLoaderReset(Loader<String> loader) {
                    }

                    @Override
                    public void onLoadFinished(Loader<String> loader, String dummy) {
                        // After a successful download the file is split and delivered through the
                        // callback; otherwise a toast is shown and the callback is notified as
                        // done.
                        if (firmwareDownloaded) {
                            prepareFirmwareData(thisActivity, callback);
                        } else {
                            Toast.makeText(thisActivity, thisActivity.getString(R.string.unable_to_download_firmware), Toast.LENGTH_LONG).show();
                            CallbackDispatcher.getInstance().notifyDone(callback);
                        }
                    }
                }
        ).forceLoad();
    }

    /**
     * True when getActiveNetworkInfo returns any network; a null result means there is no default
     * network.
     */
    public static boolean isNetworkConnected(Context vdoContext) {
        ConnectivityManager cm = (ConnectivityManager) vdoContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;

    }

    public static int getSdkVersion() {

        return android.os.Build.VERSION.SDK_INT;

    }

    /**
     * Reads fixed positions: hours 0–2, minutes 3–5, day 5–7, month 8–10, year 11–15. Input
     * shorter than 15 characters throws outside the try, and hours containing "--" mean no value
     * and return 0. The parse uses the device's default zone, and the Calendar round trip returns
     * the same millis, so the result is that local time. Parse failures return 0.
     */
    public static long parseDashedDateTime(String dtcoDashedDateTime) {
        String hours_str = dtcoDashedDateTime.substring(0, 2);
        String minutes_str = dtcoDashedDateTime.substring(3, 5);
        String day_str = dtcoDashedDateTime.substring(5, 7);
        String month_str = dtcoDashedDateTime.substring(8, 10);
        String year_str = dtcoDashedDateTime.substring(11, 15);

        long ret_time = 0;
        if (!hours_str.contains("--")) {
            String complete_str = hours_str + ":" + minutes_str + " " + day_str + "/" + month_str + "/" + year_str;

            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm dd/MM/yyyy");
            try {
                Date date = simpleDateFormat2.parse(complete_str);
                long date_time = date.getTime();
                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
                c.setTimeInMillis(date_time);
                ret_time = c.getTimeInMillis();
            } catch (ParseException e) {
                Log.getStackTraceString(e);
            } catch (Exception e1) {
                Log.getStackTraceString(e1);
            }
            return ret_time;
        }
        return ret_time;
    }

    /**
     * Finds countryname in country_code and returns the entry at the same index in countries_hex,
     * or "0D" when the name is not listed.
     */
    public static String getCountryHex(String countryname, Context context) {

        String countryhex;
        try {

            countryhex = context.getResources().getStringArray(R.array.countries_hex)[Arrays.asList(context.getResources().getStringArray(R.array.country_code)).indexOf(countryname)];

        } catch (Exception ep) {
            Log.getStackTraceString(ep);
            countryhex = "0D";
        }

        return countryhex;
    }

    /**
     * Shows a slow-internet toast when connected and the link looks weak. On Wi-Fi it compares the
     * current connection's signal with the scan result whose BSSID matches, and a computed value
     * below 50 triggers the toast. On mobile the toast appears when NetworkUtils.isFastConnection
     * is false. Any exception is logged and ignored.
     */
    public static void showSlowInternetWarning(Context context) {
        try {
            if (NetworkUtils.isNetworkAvailable(context)) {
                if (NetworkUtils.isWifiConnection(context)) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    if (wifiManager.getWifiState() == wifiManager.WIFI_STATE_ENABLED) {
                        List<ScanResult> results = wifiManager.getScanResults();

                        for (ScanResult result : results) {
                            if (result.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) {
                                int strength = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), result.level);

                                int max = result.level;
                                strength = strength * 100 / max;
                                int signalQuality = 2;
                                if (strength < 100 && strength < 50) {
                                    signalQuality = 1;
                                }

                                if (signalQuality == 1) {
                                    Toast.makeText(context, context.getResources().getString(R.string.internet_slow), Toast.LENGTH_LONG).show();
                                }

                            }
                        }

                    }
                } else if (NetworkUtils.isMobileConnection(context)) {
                    if (!NetworkUtils.isFastConnection(context)) {
                        Toast.makeText(context, context.getResources().getString(R.string.internet_slow), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Turns files/firmware.bin into hex strings for transfer: one header line, then one line per
     * 256-byte block, delivered through CallbackDispatcher.notifyResult. The file must hold at
     * least 24 bytes because the addresses are read from bytes 16–23, and only IOException is
     * caught.
     */
    private static void prepareFirmwareData(final Context context, final Callback callback) {

        ArrayList<String> firmwareData = new ArrayList<String>(60);
        String savedLogsPath = context.getFilesDir().getAbsolutePath();
        File firmwareFile = new File(savedLogsPath, "firmware.bin");

        if (firmwareFile.exists()) {
            try {
                InputStream inputStream = new BufferedInputStream(new FileInputStream(firmwareFile));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int c;
                // Reads byte by byte into memory; the BufferedInputStream keeps each read() from
                // going to the file.
                while ((c = inputStream.read()) >= 0) {
                    byteArrayOutputStream.write(c);
                }

                byte[] fileBuffer = byteArrayOutputStream.toByteArray();

                inputStream.close();
                byteArrayOutputStream.close();

                // The block count rounds up: 1000 bytes give 3 full blocks plus a remainder, so 4.
                int numBuffers = fileBuffer.length / 256;
                boolean remBuffer = (fileBuffer.length % 256 != 0);

                if (remBuffer) {
                    numBuffers++;
                }


                // Bytes 16–19 are read in reverse into big-endian hex, so stored 78 56 34 12
                // become "12345678". %02X of a negative byte prints its two unsigned digits, e.g.
                // −16 as "F0". Bytes 20–23 give the end address the same way.
                byte a1 = fileBuffer[19], a2 = fileBuffer[18], a3 = fileBuffer[17], a4 = fileBuffer[16];
                String startAddress = String.format("%02X", a1) + String.format("%02X", a2) + String.format("%02X", a3) + String.format("%02X", a4);

                a1 = fileBuffer[23];
                a2 = fileBuffer[22];
                a3 = fileBuffer[21];
                a4 = fileBuffer[20];
                String endAddress = String.format("%02X", a1) + String.format("%02X", a2) + String.format("%02X", a3) + String.format("%02X", a4);


                long currentTimeMillis = System.currentTimeMillis();
                long epochTime = currentTimeMillis / 1000;
                // Current Unix time in seconds as eight hex digits.
                String date = String.format("%08X", epochTime);


                String typeIdentifier = "00";
                String sequenceNumber = "0000";
                // The header is "00", sequence "0000", the time, a four-digit block count, the end
                // address and then the start address.
                String firmwareHeader = typeIdentifier + sequenceNumber + date + String.format("%04X", numBuffers) + endAddress + startAddress;
                firmwareData.add(firmwareHeader);
                for (int i = 0; i < numBuffers; i++) {
                    typeIdentifier = "01";
                    // Each block's sequence number is the list size minus one for the header, so
                    // blocks count 0000, 0001 and so on. The last block may be shorter than 512
                    // hex characters.
                    sequenceNumber = String.format("%04X", firmwareData.size() - 1);
                    String firmwareBlock = typeIdentifier + sequenceNumber;
                    StringBuilder value = new StringBuilder(firmwareBlock);
                    int offset = 256 * i;
                    for (int j = offset; j < offset + 256 && j < fileBuffer.length; j++) {
                        byte val = fileBuffer[j];
                        value.append(String.format("%02X", val));
                    }
                    firmwareData.add(value.toString());
                }

                CallbackDispatcher.getInstance().notifyResult(callback, firmwareData);

            } catch (IOException e) {
                Log.getStackTraceString(e);
            }

        }
    }

    /**
     * Rebuilds the version text from the stored "DTCOVersion1", "DTCOVersion2" and "DTCOVersion3"
     * with the same suffix table as buildVersionString, then keeps only the first three
     * characters. For example "2", "1" and "14" give "2.1u" and then "2.1". A shorter result
     * returns an empty string. The third value must not be null, because equals is called on it.
     */
    public static String getDtcoVersion(final Context context) {
        String dtco_major = Preferences.getString2(context, "DTCOVersion1");
        String dtco_version_no = dtco_major;

        dtco_version_no = dtco_version_no + "." + Preferences.getString2(context, "DTCOVersion2");

        String macModeValue = Preferences.getString2(context, "DTCOVersion3");


        if (macModeValue.equals("19") || macModeValue.equals("13") || macModeValue.equals("39"))
            dtco_version_no = dtco_version_no + "a";
        else if (macModeValue.equals("14") || macModeValue.equals("46"))
            dtco_version_no = dtco_version_no + "u";
        else if (macModeValue.equals("21"))
            dtco_version_no = dtco_version_no + "s";
        else if (macModeValue.equals("25"))
            dtco_version_no = dtco_version_no + "b";
        else if (macModeValue.equals("43"))
            if (dtco_major.equals("1"))
                dtco_version_no = dtco_version_no + "a";
            else if (dtco_major.equals("2"))
                dtco_version_no = dtco_version_no + "u1";

        if (dtco_version_no.length() >= 3) {
            dtco_version_no = dtco_version_no.substring(0, 3);
        } else {
            dtco_version_no = "";
        }

        return dtco_version_no;
    }

    /**
     * Adds the two nibbles of the low byte, e.g. "3A" gives 3 + 10 = "13". Higher bytes are
     * ignored, so "13A" also gives "13".
     */
    public static String sumNibbles(String hexStr) {
        String binaryNumber = Integer.toBinaryString(Integer.parseInt(hexStr, 16));
        int result = (Integer.parseInt(binaryNumber, 2) >> 4 & 0xF) + (Integer.parseInt(binaryNumber, 2) & 0xF);
        return result + "";
    }

    /**
     * Sends the stored pin to the server.
     *
     * @param macid
     * @param context
     * @throws UnsupportedEncodingException
     */
    public static void sendPinUpdate(String macid, Context context) throws UnsupportedEncodingException {
        // Sends the stored "pin" preference, or an empty string when none is stored, with Flag "3"
        // as URL-encoded JSON to the pinupdate URL. Both success and error results are ignored.
        String url = context.getResources().getString(R.string.pinupdate);
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();

        HashMap<String, String> mapObject = new HashMap<String, String>();
        mapObject.put("MAC_Code", macid);
        mapObject.put("Flag", "3");
        mapObject.put("Key", sharedpreferences.getString("pin", ""));

        String url_data = gson.toJson(mapObject).toString();
        url_data = URLEncoder.encode(url_data, "UTF-8");
        url += url_data;

        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onError(Exception exception) {

            }

            @Override
            public void onSuccess(String result) {

            }
        };

        HttpFetchTask task = new HttpFetchTask(context, resultCallback, -1);
        try {
            URL targetUrl = new URL(url);
            task.execute(targetUrl);
        } catch (MalformedURLException e) {
            Log.getStackTraceString(e);
        }

    }

    /**
     * Returns the localized date pattern from the user's system settings; both returned formats
     * are cast to SimpleDateFormat.
     */
    public static String getLocalDatePattern(Context context) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        String datePattern = ((SimpleDateFormat) dateFormat).toLocalizedPattern();
        String timePattern = ((SimpleDateFormat) timeFormat).toLocalizedPattern();
        return datePattern;
    }

    /**
     * When the presence vector at characters 8–12 contains dtcoResponseFD09, reads payload bytes
     * 4–7 in reverse order as a little-endian millisecond count and returns it in seconds. For
     * example, bytes 10 27 00 00 become 0x00002710 = 10000 and give "10.0". Otherwise it returns
     * "".
     */
    public static String parseReversedHexSeconds(String dataLine) {
        String presence_vector = dataLine.substring(8, 12);

        if (presence_vector.contains(MessagingConstants.DtcoIdentifiers.dtcoResponseFD09)) {
            //get 8 bytes of data
            String payload = dataLine.substring(34, 50);

            ArrayList<String> payload_entries = new ArrayList<String>(10);
            for (int i = 8; i < payload.length(); i = i + 2) {
                payload_entries.add(payload.substring(i, i + 2));
            }


            //specific reversing of bytes
            Collections.reverse(payload_entries);

            String final_payload = "";
            for (String p : payload_entries) {
                final_payload += p;
            }
            long drive_time_in_millis = Long.parseLong(final_payload, 16);
            final_payload = "" + (drive_time_in_millis / (double) 1000);

            return final_payload;

        } else {
            return "";
        }
    }

    /**
     * Opens an HTTPS connection whose trust comes from a bundled BKS store: the tiswebdigi
     * resource on API 17 and later, tiswebdigi_v1 before. Any failure is printed and null is
     * returned, so callers must handle null.
     */
    public static HttpsURLConnection openDigiConnection(String url, Context context) {

        try {
            KeyStore localTrustStore = KeyStore.getInstance("BKS");
            InputStream in = null;

            if (android.os.Build.VERSION.SDK_INT >= 17) {
                in = context
                        .getResources().openRawResource(R.raw.tiswebdigi);
            } else {
                in = context
                        .getResources().openRawResource(R.raw.tiswebdigi_v1);
            }

            try {
                // The stream is closed in finally even when loading the store throws.
                localTrustStore.load(in, null);
            } finally {
                in.close();
            }

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(localTrustStore);

            // The TLS context gets only this factory's trust managers, so trust rests on the
            // bundled store alone.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            URL serverUrl = new URL(url);

            HttpsURLConnection urlConnection = (HttpsURLConnection) serverUrl
                    .openConnection();

            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify("www.fleet-portal.example", session);
                }
            });

            return urlConnection;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Concatenates ANDROID_ID and Build.SERIAL.
     */
    public static String getDeviceId(Context context) {
        String id_string = "";

        //try to get unique ID
        id_string = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID) + Build.SERIAL;

        //if id is null
        if (id_string == null) {
            id_string = android.os.Build.VERSION.RELEASE;
        }

        return id_string;
    }

    /**
     * For dtcoResponseF003, reads payload byte 1 as speed, byte × 4 / 10, so 0x32 = 50 gives
     * "20.0", and byte 2 as revolutions unchanged, so 0x0A gives "10.0". It always returns two
     * entries, both empty when the vector does not match.
     */
    public static ArrayList<String> parseMeasurements(String dataLine) {

        ArrayList<String> values = new ArrayList<String>(2);
        String str_speed = "";
        String str_revolutions = "";

        String presence_vector = dataLine.substring(8, 12);
        if (presence_vector.contains(MessagingConstants.DtcoIdentifiers.dtcoResponseF003)) {
            //get 8 bytes of data
            String payload = dataLine.substring(34, 50);

            ArrayList<String> payload_entries = new ArrayList<String>(10);
            for (int i = 2; i < 6; i = i + 2) {
                payload_entries.add(payload.substring(i, i + 2));
            }

            long speed = Long.parseLong(payload_entries.get(0), 16) * 4;
            str_speed = "" + speed / 10.0;


            long revolutions = Long.parseLong(payload_entries.get(1), 16) * 1;
            str_revolutions = "" + (double) revolutions / (double) 1;

        }

        values.add(str_speed);
        values.add(str_revolutions);

        return values;
    }

    /**
     * Same as openDigiConnection but with the tiswebquo stores; FirmwareLoader tries this
     * connection first.
     */
    public static HttpsURLConnection openQuoConnection(String url, Context context) {
        try {
            KeyStore localTrustStore = KeyStore.getInstance("BKS");
            InputStream in = null;

            if (android.os.Build.VERSION.SDK_INT >= 17) {
                in = context
                        .getResources().openRawResource(R.raw.tiswebquo);
            } else {
                in = context
                        .getResources().openRawResource(R.raw.tiswebquo_v1);
            }

            try {
                localTrustStore.load(in, null);
            } finally {
                in.close();
            }

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(localTrustStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            URL serverUrl = new URL(url);

            HttpsURLConnection urlConnection = (HttpsURLConnection) serverUrl
                    .openConnection();

            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify("www.fleet-portal.example", session);
                }
            });

            return urlConnection;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the four two-bit values, written as four binary digits, to "0"–"3"; any other pattern,
     * including one with a high bit set, gives "".
     */
    public static String binaryToDigit(String binary) {
        String digit = "";
        if (binary.equals("0000"))
            digit = "0";
        else if (binary.equals("0001"))
            digit = "1";
        else if (binary.equals("0010"))
            digit = "2";
        else if (binary.equals("0011"))
            digit = "3";

        return digit;
    }

    /**
     * Maps a three-bit status to a label: 100 and 110 give RESERVED, 101 and 111 give NA, and
     * anything that is not three binary digits also gives NA.
     */
    public static String decodeStatus(String mod_status) {

        String mode = "NA";
        if (mod_status.equals("000"))
            mode = "OFF";
        else if (mod_status.equals("001"))
            mode = "RED";
        else if (mod_status.equals("010"))
            mode = "YELLOW";
        else if (mod_status.equals("011"))
            mode = "INFO";
        else if (mod_status.equals("100") || mod_status.equals("110"))
            mode = "RESERVED";
        else if (mod_status.equals("111") || mod_status.equals("101"))
            mode = "NA";

        return mode;
    }

    /**
     * For dtcoResponseFE70, returns "" when all eight payload bytes are FF. Otherwise payload
     * bytes 2–3 are read little-endian, multiplied by 10 and divided by 1000, so E8 03 gives
     * 0x03E8 = 1000 and "10.0". String.format uses the default locale, so the decimal separator
     * may be a comma.
     */
    public static String parseFormattedValue(String dataLine) {
        String presence_vector = dataLine.substring(8, 12);
        if (presence_vector.contains(MessagingConstants.DtcoIdentifiers.dtcoResponseFE70)) {
            //get 8 bytes of data
            String payload = dataLine.substring(34, 50);

            if(payload.equalsIgnoreCase("ffffffffffffffff"))
                return "";
            else {
                ArrayList<String> payload_entries = new ArrayList<String>(10);
                for (int i = 4; i < 8; i = i + 2) {
                    payload_entries.add(payload.substring(i, i + 2));
                }

                //specific reversing of bytes
                Collections.reverse(payload_entries);

                String final_payload = "";
                for (String p : payload_entries) {
                    final_payload += p;
                }
                long hex_value = Long.parseLong(final_payload, 16);

                long data_value = hex_value * 10;
                return String.format("%.1f", data_value / 1000.0);
            }
        } else {
            return "";
        }
    }

    /**
     * Gives the same result as parseHexDateTimeUtc; only the catch blocks differ.
     */
    public static long parseHexTimestampQuiet(String dtcoHexDateTime) {
        String hex_input_date =
                "" + (Integer.parseInt(dtcoHexDateTime.substring(16, 18), 16) + 1985) +
                        "" + String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(12, 14), 16)) +
                        "" + String.format("%02d", (int) (Math.ceil(Integer.parseInt(dtcoHexDateTime.substring(14, 16), 16) / 4f)));

        String hex_input_time =
                String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(10, 12), 16)) +
                        "" + String.format("%02d", Integer.parseInt(dtcoHexDateTime.substring(8, 10), 16));

        String hex_input_date_time = "" + Integer.parseInt(hex_input_time.substring(0, 2)) + ":" + Integer.parseInt(hex_input_time.substring(2, 4));
        int year = Integer.parseInt(hex_input_date.substring(0, 4));
        int month = Integer.parseInt(hex_input_date.substring(4, 6));
        int day = Integer.parseInt(hex_input_date.substring(6, 8));

        hex_input_date_time = hex_input_date_time + " " + day + "/" + month + "/" + year;


        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        long ret_time;
        try {
            date = simpleDateFormat2.parse(hex_input_date_time);
            ret_time = date.getTime();

        } catch (ParseException pe) {
            Log.getStackTraceString(pe);
            ret_time = 0;
        } catch (Exception e) {
            Log.getStackTraceString(e);
            ret_time = 0;
        }


        return ret_time;
    }

    /**
     * Converts hex pairs to bytes. An odd length throws IllegalArgumentException and a non-hex
     * pair throws NumberFormatException. Values above 7F wrap negative, so "FF" gives −1.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString.length() % 2 != 0) {
            throw new IllegalArgumentException(
                    "Input string must contain an even number of characters");
        }

        final byte result[] = new byte[hexString.length() / 2];
        final char enc[] = hexString.toCharArray();
        for (int i = 0; i < enc.length; i += 2) {
            StringBuilder curr = new StringBuilder(2);
            curr.append(enc[i]).append(enc[i + 1]);
            result[i / 2] = (byte) Integer.parseInt(curr.toString(), 16);
        }
        return result;
    }

    /**
     * Skips the first two characters, then turns each following pair into one character, so
     * "0A4869" gives "Hi".
     */
    public static String hexToText(String hexMessage) {

        String message = "";
        for (int i = 2; i < hexMessage.length(); ) {
            int next_index = i + 2;
            if (next_index == hexMessage.length())
                message += (char) Integer.parseInt(hexMessage.substring(i), 16);
            else
                message += (char) Integer.parseInt(hexMessage.substring(i, next_index), 16);
            i = next_index;
        }

        return message;
    }






}
