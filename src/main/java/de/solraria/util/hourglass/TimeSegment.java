package de.solraria.util.hourglass;

public class TimeSegment {

	public static boolean RED = true;
	/**
	 * true - RED<br />
	 * false - GREEN
	 */
	public static boolean GREEN = false;
	
	/**
	 * true - RED<br />
	 * false - GREEN
	 */
	public Boolean red = null;
	public long duration = 0;
	/**
	 * DrivingTimeFragment shows the duration in red for true, in green for false, and keeps the
	 * previous text for null. SegmentPlanner leaves it null.
	 */
	public Boolean overtime = null;
	
	
	/**
	 * A null red marks an undetermined segment; HourGlassView paints it white.
	 */
	public TimeSegment(Boolean red, long duration) {	
		this.red = red;
		this.duration = duration;
	}
	
	
}
