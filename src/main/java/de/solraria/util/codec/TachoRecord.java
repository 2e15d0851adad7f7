package de.solraria.util.codec;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A record passed between components as a Parcel. Forty-two strings travel as one array, followed
 * by the primitives, the complete flag, the remarks and the two nested objects.
 */
public class TachoRecord implements Parcelable {

	/**
	 * Only this constructor creates the totals and names objects. remarks stays null until
	 * setRemarks is called.
	 */
	public TachoRecord() {
		dailyTotals = new ActivityTotals();
		activityNames = new ActivityNames();
	}

	private ArrayList<String> remarks;

	private int recordType = 0;

	/**
	 * @return the text38
	 */
	public String getText38() {
		return text38;
	}

	/**
	 * @param text23
	 *            the text23 to set
	 */
	public void setText23(String text23) {
		this.text23 = text23;
	}

	/**
	 * @return the remarks
	 */
	public ArrayList<String> getRemarks() {
		return remarks;
	}

	/**
	 * @param text38
	 *            the text38 to set
	 */
	public void setText38(String text38) {
		this.text38 = text38;
	}

	/**
	 * @return the recordType
	 */
	public int getRecordType() {
		return recordType;
	}

	/**
	 * @param recordType
	 *            the recordType to set
	 */
	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @param dailyTotals
	 *            the dailyTotals to set
	 */
	public void setDailyTotals(ActivityTotals dailyTotals) {
		this.dailyTotals = dailyTotals;
	}

	/**
	 * @param activityNames
	 *            the activityNames to set
	 */
	public void setActivityNames(ActivityNames activityNames) {
		this.activityNames = activityNames;
	}

	/**
	 * @param odometer
	 *            the odometer to set
	 */
	public void setOdometer(String odometer) {
		this.odometer = odometer;
	}

	/**
	 * @param remarks
	 *            the remarks to set
	 */
	public void setRemarks(ArrayList<String> remarks) {
		this.remarks = remarks;
	}

	/**
	 * @param complete
	 *            the complete to set
	 */
	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * @return the driverId
	 */
	public String getDriverId() {
		return driverId;
	}

	/**
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * @param driverId
	 *            the driverId to set
	 */
	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	/**
	 * @param header
	 *            the header to set
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * @return the dailyTotals
	 */
	public ActivityTotals getDailyTotals() {
		return dailyTotals;
	}

	/**
	 * @param placeCode2
	 *            the placeCode2 to set
	 */
	public void setPlaceCode(String placeCode2) {
		// Stores into placeCode; only the parameter name differs.
		this.placeCode = placeCode2;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param country
	 *            the country to set
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * readStringArray fills this array in place, so its length must equal the number of strings
	 * writeToParcel packs, 42. To add a text field, change this size, the assignments below and
	 * the array in writeToParcel together.
	 */
	public TachoRecord(Parcel in) {
		String[] data = new String[42];

		// This must be the first read, because the string array is the first thing writeToParcel
		// puts into the Parcel.
		in.readStringArray(data);

		// the order needs to be the same as in writeToParcel() method
		this.header = data[0];
		this.driverId = data[1];
		this.date = data[2];
		this.placeCode = data[3];
		this.vehicleReg = data[4];
		this.country = data[5];
		this.odometer = data[6];
		this.text7 = data[7];
		this.text8 = data[8];
		this.text9 = data[9];
		this.text10 = data[10];
		this.text11 = data[11];
		this.text12 = data[12];
		this.text13 = data[13];
		this.text14 = data[14];
		this.text15 = data[15];
		this.text16 = data[16];
		this.text17 = data[17];
		this.text18 = data[18];
		this.text19 = data[19];
		this.text20 = data[20];
		this.text21 = data[21];
		this.text22 = data[22];
		this.text23 = data[23];
		this.text24 = data[24];
		this.text25 = data[25];
		this.text26 = data[26];
		this.text27 = data[27];
		this.text28 = data[28];
		this.text29 = data[29];
		this.text30 = data[30];
		this.text31 = data[31];
		this.text32 = data[32];
		this.text33 = data[33];
		this.text34 = data[34];
		this.text35 = data[35];
		this.text36 = data[36];
		this.text37 = data[37];
		this.text38 = data[38];
		this.text39 = data[39];
		this.text40 = data[40];
		this.text41 = data[41];

		// Read in the order written after the array: two longs, then distance, then recordType.
		// Swapping a long read with an int read would shift every later value.
		this.startTime = in.readLong();
		this.endTime =  in.readLong();
		this.distance = in.readInt();
		this.recordType = in.readInt();

		boolean[] data2 = new boolean[1];
		in.readBooleanArray(data2);
		this.complete = data2[0];

		this.remarks = in.createStringArrayList();

		this.dailyTotals = (ActivityTotals) in.readValue(ActivityTotals.class.getClassLoader());
		this.activityNames = (ActivityNames) in.readValue(ActivityNames.class.getClassLoader());
	

	}

	/**
	 * @param vehicleReg
	 *            the vehicleReg to set
	 */
	public void setVehicleReg(String vehicleReg) {
		this.vehicleReg = vehicleReg;
	}

	/**
	 * @return the activityNames
	 */
	public ActivityNames getActivityNames() {
		return activityNames;
	}

	/**
	 * These six, plus text7 and text8, start as "". odometer and text9 to text41 start as null.
	 * Null strings pass through the Parcel as null.
	 */
	private String header = "";
	private String driverId = "";
	private String date = "";
	private String placeCode = "";
	private String vehicleReg = "";
	private String country = "";
	private String odometer;
	private String text7 = "";
	private String text8 = "";
	private String text9;
	private String text10;
	private String text11;
	private String text12;
	private String text13;
	private String text14;
	private String text15;
	private String text16;
	private String text17;
	private String text18;
	private String text19;
	private String text20;
	private String text21;
	private String text22;
	private String text23;
	private String text24;
	private String text25;
	private String text26;
	private String text27;
	private String text28;
	private String text29;
	private String text30;
	private String text31;
	private String text32;
	private String text33;
	private String text34;
	private String text35;
	private String text36;
	private String text37;
	private String text38;
	private String text39;
	private String text40;
	private String text41;

	/**
	 * Times and distance stay zero when never set.
	 */
	private long startTime =0;
	private long endTime =0;
	private int distance = 0;
	

	
	private boolean complete = false;
	/**
	 * Set by the no-arg constructor. The Parcel constructor reads both this and activityNames
	 * from the Parcel.
	 */
	private ActivityTotals dailyTotals;
	private ActivityNames activityNames;


	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}

	/**
	 * @param text7
	 *            the text7 to set
	 */
	public void setText7(String text7) {
		this.text7 = text7;
	}

	/**
	 * @return the vehicleReg
	 */
	public String getVehicleReg() {
		return vehicleReg;
	}

	/**
	 * @param text8
	 *            the text8 to set
	 */
	public void setText8(String text8) {
		this.text8 = text8;
	}

	/**
	 * @return the text9
	 */
	public String getText9() {
		return text9;
	}

	/**
	 * @param text9
	 *            the text9 to set
	 */
	public void setText9(String text9) {
		this.text9 = text9;
	}

	/**
	 * @return the text10
	 */
	public String getText10() {
		return text10;
	}

	/**
	 * @param text10
	 *            the text10 to set
	 */
	public void setText10(String text10) {
		this.text10 = text10;
	}

	/**
	 * @return the text11
	 */
	public String getText11() {
		return text11;
	}

	/**
	 * @param text11
	 *            the text11 to set
	 */
	public void setText11(String text11) {
		this.text11 = text11;
	}

	/**
	 * @return the text12
	 */
	public String getText12() {
		return text12;
	}

	/**
	 * @param text12
	 *            the text12 to set
	 */
	public void setText12(String text12) {
		this.text12 = text12;
	}

	/**
	 * @return the text13
	 */
	public String getText13() {
		return text13;
	}

	/**
	 * @param text13
	 *            the text13 to set
	 */
	public void setText13(String text13) {
		this.text13 = text13;
	}

	/**
	 * @return the text14
	 */
	public String getText14() {
		return text14;
	}

	/**
	 * @param text14
	 *            the text14 to set
	 */
	public void setText14(String text14) {
		this.text14 = text14;
	}

	/**
	 * @return the text15
	 */
	public String getText15() {
		return text15;
	}

	/**
	 * @param text15
	 *            the text15 to set
	 */
	public void setText15(String text15) {
		this.text15 = text15;
	}

	/**
	 * @return the text16
	 */
	public String getText16() {
		return text16;
	}

	/**
	 * @param text16
	 *            the text16 to set
	 */
	public void setText16(String text16) {
		this.text16 = text16;
	}

	/**
	 * @return the text17
	 */
	public String getText17() {
		return text17;
	}

	/**
	 * @param text17
	 *            the text17 to set
	 */
	public void setText17(String text17) {
		this.text17 = text17;
	}

	/**
	 * @return the text18
	 */
	public String getText18() {
		return text18;
	}

	/**
	 * @param text18
	 *            the text18 to set
	 */
	public void setText18(String text18) {
		this.text18 = text18;
	}

	/**
	 * @return the text19
	 */
	public String getText19() {
		return text19;
	}

	/**
	 * @param text19
	 *            the text19 to set
	 */
	public void setText19(String text19) {
		this.text19 = text19;
	}

	/**
	 * @return the text 20
	 */
	public String getText20() {
		return text20;
	}

	/**
	 * @param text20
	 *            the text20 to set
	 */
	public void setText20(String text20) {
		this.text20 = text20;
	}

	/**
	 * @return the text21
	 */
	public String getText21() {
		return text21;
	}

	/**
	 * @param text21
	 *            the text21 to set
	 */
	public void setText21(String text21) {
		this.text21 = text21;
	}

	/**
	 * @return the text22
	 */
	public String getText22() {
		return text22;
	}

	/**
	 * @param text22
	 *            the text22 to set
	 */
	public void setText22(String text22) {
		this.text22 = text22;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int paramInt) {

		// Position in this array is the wire index. The Parcel constructor maps data[i] back to
		// the same field, so the two lists must match entry for entry.
		String[] data = new String[] {

		header, this.driverId, this.date, this.placeCode, this.vehicleReg,
				this.country, this.odometer, this.text7, this.text8, this.text9, this.text10, this.text11,
				this.text12, this.text13, this.text14, this.text15, this.text16, this.text17, this.text18, this.text19,
				this.text20, this.text21, this.text22, this.text23, this.text24, this.text25, this.text26, this.text27,
				this.text28, this.text29, this.text30, this.text31, this.text32, this.text33, this.text34, this.text35,
				this.text36, this.text37, this.text38, this.text39, this.text40, this.text41 };

		// The write order below is the read order the Parcel constructor must follow.
		dest.writeStringArray(data);
		dest.writeLong(this.startTime);
		dest.writeLong(this.endTime);
		dest.writeInt(distance);
		dest.writeInt(this.recordType);

		// writeBooleanArray takes an array, so the single flag is wrapped in one.
		boolean[] data2 = { this.complete };

		dest.writeBooleanArray(data2);

		dest.writeStringList(this.remarks);

		dest.writeValue(this.dailyTotals);
		dest.writeValue(this.activityNames);

	}

	/**
	 * Android looks up a public static field named CREATOR to rebuild instances, so renaming it
	 * stops unparceling.
	 */
	public static final Parcelable.Creator<TachoRecord> CREATOR = new Parcelable.Creator<TachoRecord>() {

		@Override
		public TachoRecord createFromParcel(Parcel in) {
			return new TachoRecord(in);

		}

		@Override
		public TachoRecord[] newArray(int arg0) {
			// The returned array holds only nulls; the caller fills it.
			return new TachoRecord[arg0];
		}

	};

	/**
	 * @return the text26
	 */
	public String getText26() {
		return text26;
	}

	/**
	 * @param text26
	 *            the text26 to set
	 */
	public void setText26(String text26) {
		this.text26 = text26;
	}

	/**
	 * @return the text27
	 */
	public String getText27() {
		return text27;
	}

	/**
	 * @param text27
	 *            the text27 to set
	 */
	public void setText27(String text27) {
		this.text27 = text27;
	}

	/**
	 * @return the text24
	 */
	public String getText24() {
		return text24;
	}

	/**
	 * @param text24
	 *            the text24 to set
	 */
	public void setText24(String text24) {
		this.text24 = text24;
	}

	/**
	 * @return the consumed driving time: text11, the first FD8F duration, which DriverHistory
	 *         labels the continuous driving time
	 */
	public String getConsumedTime() {
		return text11;
	}

	/**
	 * @return the counters of the FD8F reply, read from this record's text fields
	 */
	public Counters getCounters() {
		return new Counters();
	}

	/**
	 * @return the times of the hour glass
	 */
	public HourGlassTimes getHourGlassTimes() {
		return new HourGlassTimes();
	}

	/**
	 * The FD8F durations (text12 to text21 but text18/19) under the names the counter tabs show
	 * them by. DriverHistory labels the same fields, which gives the names of text12 and text16.
	 */
	public class Counters {

		public String getRemainingCurrentDailyDrivingTime() {
			return text12;
		}

		// Assumed: text13 and text14 are the two further driving times, taken in parse order
		public String getRemainingTimeTillNextRestBreak() {
			return text13;
		}

		public String getDurationOfNextDrivingPeriod() {
			return text14;
		}

		// Assumed: text15, the cumulated break time, goes with the next break
		public String getDurationOfNextRestBreak() {
			return text15;
		}

		/**
		 * @return text16, the field VdoCounter also stores raw as "duration_current_rest"
		 */
		public String getRemainingCurrentDuration() {
			return text16;
		}

		// Assumed: text17, the current rest period, goes with the next daily rest period
		public String getDurationOfNextDailyRestPeriod() {
			return text17;
		}

		// Assumed: text20 (daily working time) and text21 take the two remaining names in order
		public String getRemainingTimeTillNextDailyRestPeriod() {
			return text20;
		}

		public String getTimeBeforeStartOfNextDrivingPeriod() {
			return text21;
		}

		public Exceptions getExceptions() {
			return new Exceptions();
		}
	}

	/**
	 * The two one-byte counts of the FD8F reply (text18, text19).
	 */
	public class Exceptions {

		// Assumed: text18 first, as DrivingTimeFragment reads the reduced rests first
		public String getReducedRests() {
			return text18;
		}

		public String getExtendedDays() {
			return text19;
		}
	}

	/**
	 * Times for the hour glass. Only the start time has a field in this record; no reply parsed
	 * in this tree carries the others, so they stay 0.
	 */
	public class HourGlassTimes {

		public long getStartTime() {
			return startTime;
		}

		public long getDrivingTime() {
			return 0;
		}

		public long getBreakTime() {
			return 0;
		}

		public long getRestTime() {
			return 0;
		}

		public long getWorkTime() {
			return 0;
		}

		public long getAvailabilityTime() {
			return 0;
		}

		public long getRemainingTime() {
			return 0;
		}
	}

}
