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
	 * A null red marks an undetermined segment; HourGlassView paints it white.
	 */
	public TimeSegment(Boolean red, long duration) {	
		this.red = red;
		this.duration = duration;
	}
	
	
}
