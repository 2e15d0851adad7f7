/*
 * Plain holder with public fields and no behavior: the caller assigns fields directly before
 * passing the object to SegmentPlanner.build, and any long left unset stays 0.
 */
package de.solraria.util.hourglass;

/**
 * Input of SegmentPlanner.build. DrivingTimeFragment fills the times of the counter and the
 * current activity; mode is the activity in HourGlassView's numbering (1 driving/red, 2
 * rest/green).
 */
public class HourGlassParams {

	// Times of the counter, as DrivingTimeFragment reads them
	public long startTime;
	public long drivingTime;
	public long breakTime;
	public long restTime;
	public long workTime;
	public long availabilityTime;
	public long remainingTime;
	public int activity;

	// Read by SegmentPlanner
	public int mode;
	public long greenTime;
	public long redTime;
	public long redBlockTime;
	public long redTotalTime;
	public long level;
	public long limit;
}
