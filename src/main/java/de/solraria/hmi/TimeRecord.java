/*
 * Holds one activity period as plain fields: raw start and end times, their display texts, a
 * duration in minutes with its text form, plus status, country, plate, driver and remark strings.
 * Callers fill it through setters and read it back for display or for building messages. Ordering
 * uses only start time, then end time. Equality and hashing compare every field, so two records
 * can compare as zero and still be unequal.
 */
package de.solraria.hmi;

public class TimeRecord implements Comparable {

	/**
	 * Status code string; the callers in this document store two-digit codes such as the work or
	 * rest codes.
	 */
	private String status;
	
	private String label;

	private String startFormatted;

	private String endDate;

	private String startDate;

	private String durationText;

	/**
	 * Length in whole minutes as set by callers; RestSplitter reads it to decide whether a
	 * zero-length work segment is dropped.
	 */
	private int duration;

	private String plate;

	private String endText;
	
	private String startText;

	/**
	 * Start instant; callers here store epoch milliseconds. It defaults to 0, so an unset record
	 * sorts before any record with a positive start.
	 */
	private long startTime = 0;

	private long endTime = 0;

	private String countryCode;

	private long sequence;

	private String code;

	private String remark;

	/**
	 * OfflineSession sets this to the end instant in epoch milliseconds; it takes part in equals
	 * and hashCode.
	 */
	private long elapsedMs;

	private String driver;

	/**
	 * Orders by start time and uses end time only to break ties; other fields are ignored, so
	 * records that differ only in text return 0. Example: equal starts of 1000 with ends 5000 and
	 * 3000 give 1. A null argument throws NullPointerException.
	 */
	public int compareWith(TimeRecord other) {

		if (getStartTime() > other.getStartTime())
			return 1;
		else if (getStartTime() < other.getStartTime())
			return -1;

		if (getEndTime() > other.getEndTime())
			return 1;
		else if (getEndTime() < other.getEndTime())
			return -1;

		return 0;
	}

	public String getLabel() {
		return label;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setElapsedMs(long elapsedMs) {
		this.elapsedMs = elapsedMs;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPlate() {
		return plate;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}
	
	public String getStartText()
	{
		return startText;
	}
	
	public void setStartText(String startText)
	{
		this.startText = startText;
	}
	
	public String getEndText() {
		return endText;
	}

	public void setEndText(String endText) {
		this.endText = endText;
	}

	/**
	 * Raw Comparable, so an argument that is not a TimeRecord fails with ClassCastException at the
	 * cast.
	 */
	@Override
	public int compareTo(Object other) {

		return compareWith((TimeRecord) other);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStartFormatted() {
		return startFormatted;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getDurationText() {
		return durationText;
	}

	public void setStartFormatted(String startFormatted) {
		this.startFormatted = startFormatted;
	}

	public int getDuration() {
		return duration;
	}

	public void setDurationText(String durationText) {
		this.durationText = durationText;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance is never equal to a plain
	 * TimeRecord. Each string field is compared null-safely, where two nulls match, and each
	 * numeric field by value; the first differing field returns false.
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		TimeRecord other = (TimeRecord) obj;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status))
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (startFormatted == null) {
			if (other.startFormatted != null)
				return false;
		} else if (!startFormatted.equals(other.startFormatted))
			return false;
		if (endDate == null) {
			if (other.endDate != null)
				return false;
		} else if (!endDate.equals(other.endDate))
			return false;
		if (startDate == null) {
			if (other.startDate != null)
				return false;
		} else if (!startDate.equals(other.startDate))
			return false;
		if (sequence != other.sequence)
			return false;
		if (durationText == null) {
			if (other.durationText != null)
				return false;
		} else if (!durationText.equals(other.durationText))
			return false;
		if (duration != other.duration)
			return false;
		if (plate == null) {
			if (other.plate != null)
				return false;
		} else if (!plate.equals(other.plate))
			return false;
		if (endText == null) {
			if (other.endText != null)
				return false;
		} else if (!endText.equals(other.endText))
			return false;
		if (endTime != other.endTime)
			return false;
		if (elapsedMs != other.elapsedMs)
			return false;
		if (remark == null) {
			if (other.remark != null)
				return false;
		} else if (!remark.equals(other.remark))
			return false;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		if (countryCode == null) {
			if (other.countryCode != null)
				return false;
		} else if (!countryCode.equals(other.countryCode))
			return false;
		if (startText == null) {
			if (other.startText != null)
				return false;
		} else if (!startText.equals(other.startText))
			return false;
		if (startTime != other.startTime)
			return false;
		if (driver == null) {
			if (other.driver != null)
				return false;
		} else if (!driver.equals(other.driver))
			return false;
		return true;
	}

	/**
	 * Mixes the same eighteen fields as equals in the usual multiply-by-31 chain, so equal records
	 * always hash alike; a null string contributes 0.
	 */
	@Override
	public int hashCode() {
		
		final int prime = 31;
		int result = 1;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + ((startFormatted == null) ? 0 : startFormatted.hashCode());
		result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
		result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
		// Long values are folded into an int by XOR-ing the high 32 bits onto the low 32, the same
		// fold Long.hashCode uses.
		result = prime * result + (int) (sequence ^ (sequence >>> 32));
		result = prime * result + ((durationText == null) ? 0 : durationText.hashCode());
		result = prime * result + duration;
		result = prime * result + ((plate == null) ? 0 : plate.hashCode());
		result = prime * result + ((endText == null) ? 0 : endText.hashCode());
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
		result = prime * result + (int) (elapsedMs ^ (elapsedMs >>> 32));
		result = prime * result + ((remark == null) ? 0 : remark.hashCode());
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((countryCode == null) ? 0 : countryCode.hashCode());
		result = prime * result + ((startText == null) ? 0 : startText.hashCode());
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		result = prime * result + ((driver == null) ? 0 : driver.hashCode());
		return result;
	}

	
}
