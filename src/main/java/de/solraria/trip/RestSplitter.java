/*
 * Turns one incoming hex packet that describes a time gap into one to three activity records and a
 * reply packet built from them. The constructor reads the gap's start and end seconds. A short gap
 * stays one rest record; a longer one is split into work, rest and work using the configured work
 * period and the current rest duration. The records go into a static list shared by all instances,
 * and the reply is assembled in the same pass. launchChangeActivity later passes the gap's bounds
 * on and needs a Home context.
 */
package de.solraria.trip;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;
import de.solraria.hmi.ChangeActivity;
import de.solraria.hmi.TimeRecord;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RestSplitter 
{
	/**
	 * Static, so every instance shares this list; each construction clears it and refills it,
	 * replacing the previous gap's records.
	 */
	public static ArrayList<TimeRecord> records = new ArrayList<TimeRecord>(5);
	long startMs;
	long endMs;
	private String packet = "";
	private String cardSlot = "00";
	private String[] countryHexCodes;
	private String[] countryNames;
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	int restMinutes = 0;

	private String driverName = "";
	Context context;
	
	public RestSplitter(String packet, Context context)
	{
		this.context = context;
		this.dateFormat.setTimeZone(TimeZone.getDefault()); //setting time zone

		countryHexCodes = this.context.getResources().getStringArray(R.array.countries_hex);
		countryNames = this.context.getResources().getStringArray(R.array.countries);

		// Characters 12 to 19 and 20 to 27 are eight hex digits each, read as seconds and scaled
		// to milliseconds; for example, 00000E10 is 3600 s, or 3,600,000 ms. A packet shorter than
		// 28 characters throws StringIndexOutOfBoundsException.
		String sTempStartDateHex = packet.substring(12,20); 
		String sTempEndDateHex = packet.substring(20,28); 

		//start and end datetime in milliseconds
		startMs = Long.parseLong(sTempStartDateHex, 16)* 1000;
		endMs = Long.parseLong(sTempEndDateHex, 16)* 1000;
		
		String countryHex = packet.substring(28,30);
		packet.substring(30,32);
	
		try{
			Arrays.asList(countryHexCodes).indexOf(countryHex);
		}
		catch(Exception e)
		{
			Log.getStackTraceString(e);
		}
		
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		timeFormat.setTimeZone(TimeZone.getDefault()); //setting time zone
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		dateTimeFormat.setTimeZone(TimeZone.getDefault()); //setting time zone
		
		// Whole minutes of the gap, truncated; this field value chooses the short-gap branch
		// below.
		restMinutes = (int) ((endMs-startMs) / 60000);
		//working time period in minutes
		int workingPeriod = Preferences.getInt2(context, "configurable_work_period");
		//duration of current rest period in minutes
		int currentRestDuration = 0;
	
		try{
			// A stored value that is not a number leaves this at 0, and a value above 60000 is
			// also reset to 0.
			currentRestDuration = Integer.parseInt(Preferences.getString2(context,"duration_current_rest"));
			if(currentRestDuration > 60000)
				currentRestDuration = 0;
		}
		catch(Exception e)
		{
			Log.getStackTraceString(e);
		}
	
		records.clear(); //deletes any element present in the arraylist.
		
		TimeRecord record3;
		TimeRecord record2;
		TimeRecord record1;
		
		// A gap of 45 minutes or less becomes one rest record that covers the whole gap. Its
		// status is 00 when the stored rest setting is 1 and 04 otherwise.
		if (restMinutes <= 45) 
		{
			//a difference of at most 45 minutes is not split
			int restDifferenceHours = restMinutes / 60;
			int restDifferenceMinutes = restMinutes % 60;
			
			int defaultRestCode = Preferences.getIntOrOne(this.context, MessagingConstants.HexCodes.restStatusKey);
			
			
			TimeRecord restRecord = new TimeRecord();
			restRecord.setStatus(defaultRestCode == 1 ? "00" : "04");
			
			restRecord.setStartText(timeFormat.format(new Date(startMs)));
			restRecord.setEndText(timeFormat.format(new Date(endMs)));
			restRecord.setStartFormatted(dateTimeFormat.format(new Date(startMs)));
			
			restRecord.setDurationText(String.format("%02d:%02d", restDifferenceHours, restDifferenceMinutes));

			restRecord.setStartDate(dateFormat.format(Long.valueOf(startMs)));
			restRecord.setEndDate(dateFormat.format(Long.valueOf(endMs)));
			
			restRecord.setDuration(restMinutes);
			
			restRecord.setStartTime(startMs);
			restRecord.setEndTime(endMs);
			
			String countryName = Preferences.getString2(context, "start_country");
			restRecord.setCountryCode(DtcoUtils.getCountryHex(countryName, context));
			
			records.add(restRecord);

		}
		else 
		{
			long totalDifference = restMinutes;
			BtUtils.writeLog("Total Time Difference " + totalDifference + "\nDuration of Current Rest " + currentRestDuration + "\nWorking time Settings " + workingPeriod + " ----  " + BtUtils.getTimestamp(), "default_split.txt");
			
			// The three segments always add up to the gap, because rest is whatever the two work
			// segments leave. With a 600-minute gap, 45 minutes of current rest and a 240-minute
			// period, 555 is at least 480, so the split is work 240, rest 120, final work 240.
			// With a 400-minute gap, 355 lies between 240 and 480, so the split is work 115, rest
			// 45, final work 240.
			long workMinutes = 0;
			// This local shadows the field of the same name, so inside this branch restMinutes
			// means the rest segment, while the field keeps the whole gap.
			long restMinutes = 0;
			
			
			//split the difference into work, rest and a final work period
			if((totalDifference-currentRestDuration)>=(2*workingPeriod))
			{
				workMinutes = workingPeriod;
			}
			
			else 
			{
				if((totalDifference-currentRestDuration)>workingPeriod)
				{
					workMinutes = totalDifference - (currentRestDuration + workingPeriod);
				}
				else
				{
					// When the remainder fits in one period, the period itself shrinks to that
					// remainder and no leading work is made. For example, a 200-minute gap with 45
					// minutes of rest gives final work 155, rest 45 and an empty first segment.
					workingPeriod = (int)(totalDifference - currentRestDuration);
					workMinutes = 0;
				}
					
			}
			// Rest is the leftover; in both lower cases it works out to exactly the current rest
			// duration.
			restMinutes = totalDifference - (workMinutes + workingPeriod);
			
			int defaultRestCode = Preferences.getIntOrOne(this.context, MessagingConstants.HexCodes.restStatusKey);
			int restHours = 0;
			int restMins = 0;
			int workHours = (int)workMinutes / 60;
			int workMins = (int)workMinutes % 60;
			
			record1 = new TimeRecord();
			record1.setStatus("02");
		
			record1.setStartText(timeFormat.format(new Date(startMs)));
			record1.setEndText(timeFormat.format(new Date(startMs + workMinutes * 60000)));
			record1.setStartFormatted(dateTimeFormat.format(new Date(startMs)));
			
			record1.setDurationText(String.format("%02d:%02d", workHours, workMins));

			record1.setStartDate(dateFormat.format(Long.valueOf(startMs)));
			record1.setEndDate(dateFormat.format(Long.valueOf(startMs + workMinutes * 60000)));
			
			record1.setDuration((int)workMinutes);
			
			record1.setStartTime(startMs);
			record1.setEndTime(startMs + workMinutes * 60000);
			
			String temp = Preferences.getString2(context, "start_country");
			temp = DtcoUtils.getCountryHex(temp, context);
			record1.setCountryCode(temp);
			
	
	    	restHours = (int)restMinutes / 60;
			restMins = (int)restMinutes % 60;
		
			record2 = new TimeRecord();
	    	record2.setStatus((defaultRestCode == 1 ? "00" : "04"));

			// Each segment starts at the previous segment's end, so the records tile the gap
			// without holes.
			record2.setStartText(timeFormat.format(new Date(record1.getEndTime())));
			record2.setEndText(timeFormat.format(new Date(record1.getEndTime() + restMinutes * 60000)));
			record2.setStartFormatted(dateTimeFormat.format(new Date(record1.getEndTime())));
			
			record2.setDurationText(String.format("%02d:%02d", restHours, restMins));

			record2.setStartDate(dateFormat.format(Long.valueOf(record1.getEndTime())));
			record2.setEndDate(dateFormat.format(Long.valueOf(record1.getEndTime() + restMinutes * 60000)));
			
			record2.setDuration((int)restMinutes);
			
			record2.setStartTime(record1.getEndTime());
			record2.setEndTime(record1.getEndTime() + restMinutes * 60000);
			
			String country = Preferences.getString2(context, "start_country");
			country = DtcoUtils.getCountryHex(country, context);
			record2.setCountryCode(country);

			workHours = (int)workingPeriod / 60;
			workMins = (int)workingPeriod % 60;
	        
	        record3 = new TimeRecord();
	        record3.setStatus("02");
		
	        record3.setStartText(timeFormat.format(new Date(record2.getEndTime())));
	        record3.setEndText(timeFormat.format(new Date(record2.getEndTime() + workingPeriod * 60000L)));
	        record3.setStartFormatted(dateTimeFormat.format(new Date(record2.getEndTime())));
			
	        record3.setDurationText(String.format("%02d:%02d", workHours, workMins));

	        record3.setStartDate(dateFormat.format(Long.valueOf(record2.getEndTime())));
	        record3.setEndDate(dateFormat.format(Long.valueOf(record2.getEndTime() + workingPeriod * 60000L)));
			
	        record3.setDuration(workingPeriod);
			
	        record3.setStartTime(record2.getEndTime());
	        record3.setEndTime(record2.getEndTime() + workingPeriod * 60000L);
			
			temp = DtcoUtils.getCountryHex(Preferences.getString2(context, "start_country"), context);
			record3.setCountryCode(temp);
	        
	        // Work segments of zero minutes are left out, but the rest segment is always added,
	        // even at zero minutes.
	        if(record1.getDuration()>0)
	        {
	        	records.add(record1);
	        }
	        
	        records.add(record2);
	        
	        if(record3.getDuration()>0)
	        {
	        	records.add(record3);
	        }
	       
		}

		//build the packet from the records
		if(records.size() > 0) 
		{
			// Record count as at least two hex digits; for example, 3 becomes 03.
			String numRecord = Integer.toHexString(records.size());
			if (numRecord.length() < 2)
				numRecord = "0" + Integer.toHexString(records.size());
			else
				numRecord = Integer.toHexString(records.size());
			
			this.packet = "";
			
			
			this.packet = MessagingConstants.HexCodes.hexThirtyOne + 
					MessagingConstants.HexCodes.hexOne + 
					MessagingConstants.HexCodes.hexF000 + 
					"00" + 
					numRecord;
			
			String c_packet = "";
			
			for(TimeRecord rec:records) 
			{
				String statusHexValue = rec.getStatus();
				// Each entry is the record's start in hex seconds followed by its status code. The
				// start is re-read from its minute-precision text, so seconds are dropped; a start
				// at 10:15:30 is sent as 10:15:00.
				String entry = toHexTimestamp(rec.getStartFormatted()) + statusHexValue;
				c_packet += entry;
				
			}
			
			this.packet += c_packet;
			
			// Encodes the gap's start, not its end, as hex seconds without zero padding. The
			// trailer is 01, this value, 00, the start-country hex and 00.
			String endhex = "" + Long.toHexString(startMs/1000);

			String suffix = endhex + "00" + DtcoUtils.getCountryHex(Preferences.getString2(context, "start_country"), context) + "00";
			
			this.packet += "01" + suffix;
			
		}

	}
	
	/**
	 * Parses a dd.MM.yyyy HH:mm text in the default time zone and returns epoch seconds as
	 * unpadded lowercase hex. If parsing fails, the calendar keeps the current time it was created
	 * with, so the result is the moment of the call.
	 */
	private String toHexTimestamp(String startFormatted) 
	{
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		df.setTimeZone(TimeZone.getDefault()); //setting time zone
		
		Calendar calendar = Calendar.getInstance();
		
		try 
		{
			calendar.setTime(df.parse(startFormatted));
		}
		catch (ParseException e) 
		{
			Log.getStackTraceString(e);
		}
		catch(Exception e)
		{
			Log.getStackTraceString(e);
		}
		
		return ""+Long.toHexString(calendar.getTimeInMillis()/1000);
		
	}
	
	/**
	 * method to activate the Change screen
	 * */
	public void launchChangeActivity()
	{
		((Home) context).dismissProgressDialog();
				
		// The Home cast above means a context that is not a Home throws ClassCastException before
		// this intent is built.
		Intent intent = new Intent(context, ChangeActivity.class);
		intent.putExtra("card_slot", cardSlot);
		intent.putExtra("driver_name", driverName);
		intent.putExtra("start_time", startMs);
		intent.putExtra("end_time", endMs);
		context.startActivity(intent);
	}


	
}
