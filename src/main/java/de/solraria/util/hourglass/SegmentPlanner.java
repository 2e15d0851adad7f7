/*
 * Splits a budget of 540 into a chain of red, green and undetermined (null) TimeSegments from
 * HourGlassParams. build resets the shared static budget and list, then starts with fillPrefix or
 * buildSegments, chosen by mode, times and level versus limit. buildSegments may pass on to
 * fillPrefix, fillPrefix may pass on to fillLeading, and fillLeading ends in fillTrailing. Red and
 * green segments are cut to what remains and charged to it, and later pushes stop once
 * isExhausted; a null segment takes the rest as the last one. push adds at the head, so the list
 * runs from the last segment built to the first.
 */
package de.solraria.util.hourglass;

import java.util.LinkedList;

public class SegmentPlanner {

	/**
	 * Budget still to hand out, read and lowered by the helpers directly.
	 */
	private static long remaining = 540;
	private static LinkedList<TimeSegment> segments = new LinkedList<TimeSegment>();
	
	public static LinkedList<TimeSegment> build(HourGlassParams params) {

		// Reset on each call so no budget or segments carry over from the previous one.
		remaining = 540;
		segments = new LinkedList<TimeSegment>();
		
		
		// In modes 1 and 2, red comes first via fillPrefix for mode 2 with no greenTime or mode 1
		// with some redTime; in other modes, it does when level exceeds limit.
		if (params.mode==2||params.mode==1) {
			
			if ((params.mode==2&&params.greenTime==0)||(params.mode==1&&params.redTime!=0))
			segments = fillPrefix(segments, params);
			else segments = buildSegments(segments, params);
			
		} else if (params.level>params.limit) segments = fillPrefix(segments, params);
		else segments = buildSegments(segments, params);
		
		return segments;
	}
	
	
	private static LinkedList<TimeSegment> fillLeading(HourGlassParams params, LinkedList<TimeSegment> segments) {
		
		
		// The head is the latest push, which coming from fillPrefix is its red segment; a green of
		// greenTime follows red, otherwise a green of 45.
		if (segments.peekFirst().red) {
						
			if (!isExhausted()) {
				TimeSegment gs = new TimeSegment(TimeSegment.GREEN, params.greenTime);
				// Cut to what is left: remaining 30 and greenTime 100 give a green of 30 and
				// remaining 0, so isExhausted stops later pushes.
				if (gs.duration > remaining) {
					gs.duration = remaining;
					remaining = 0l;
				} else 
					remaining -= gs.duration;
				
				segments.push(gs);
			}
					
		} else {
			
			if (!isExhausted()) {
				TimeSegment gs = new TimeSegment(TimeSegment.GREEN, 45);
				if (gs.duration > remaining) {
					gs.duration = remaining;
					remaining = 0l;
				} else 
					remaining -= gs.duration;
				
				segments.push(gs);
			}
			
			
		}
		
		return fillTrailing(params,segments);
		
	}


	private static LinkedList<TimeSegment> buildSegments(LinkedList<TimeSegment> segments, HourGlassParams params) {

		TimeSegment ts = null;
		
		// Example: greenTime 100, redTime 0, redBlockTime 200 and redTotalTime 300 yield green
		// 100, red 200, green 45, red 100 and green 95, filling 540; the list holds them in
		// reverse.
		if (params.greenTime<540) {
						
			ts = new TimeSegment(TimeSegment.GREEN, params.greenTime);
				// No cap needed: build has just reset remaining to 540, and greenTime is below
				// that.
				remaining -= ts.duration;
			segments.push(ts);
			
			
			if (params.redTime>0) {
				segments = fillPrefix(segments,params);
			return segments;	
			} else if (!isExhausted()) {
				ts = new TimeSegment(TimeSegment.RED, params.redBlockTime);
				if (ts.duration > remaining) {
					ts.duration = remaining;
					remaining = 0l;
				} else 
					remaining -= ts.duration;
				segments.push(ts);
			}
			
			// If all red fits in one block, a null segment takes the rest without lowering
			// remaining.
			if (params.redTotalTime<=params.redBlockTime) {
				if (!isExhausted()) {
					ts = new TimeSegment(null, remaining);
					segments.push(ts);
				}
			} else if (!isExhausted()) {
				ts = new TimeSegment(TimeSegment.GREEN, 45);
				if (ts.duration > remaining) {
					ts.duration = remaining;
					remaining = 0l;
				} else 
					remaining -= ts.duration;
				segments.push(ts);
				
				if (!isExhausted()) {
					ts = new TimeSegment(TimeSegment.RED, params.redTotalTime-params.redBlockTime);
					if (ts.duration > remaining) {
						ts.duration = remaining;
						remaining = 0l;
					} else 
						remaining -= ts.duration;
					segments.push(ts);
					
					if (!isExhausted()) {
						ts = new TimeSegment(TimeSegment.GREEN, remaining);
						if (ts.duration > remaining) {
							ts.duration = remaining;
							remaining = 0l;
						} else 
							remaining -= ts.duration;
						segments.push(ts);
					}
					
				}
			}
		}
		
		else {
			
			if (isExhausted())
				return segments;
					
			ts = new TimeSegment(TimeSegment.GREEN, 540);
			if (ts.duration > remaining) {
				ts.duration = remaining;
				remaining = 0l;
			} else 
				remaining -= ts.duration;
			segments.push(ts);
			
		}
		
		return segments;
	}

	private static boolean isExhausted() {
		if (remaining<=0)
			return true;
		return false;
	}
	
	/**
	 * Pushes a red block, then a 45 green, then red. That red is the part of redTotalTime beyond
	 * redTime plus redBlockTime (none when they are equal), or all of redTotalTime if it is below
	 * them. Green fills what is left.
	 */
	private static LinkedList<TimeSegment> fillTrailing(HourGlassParams params, LinkedList<TimeSegment> segments) {
		
		TimeSegment ts = null;
		
		if (!isExhausted()) {
			ts = new TimeSegment(TimeSegment.RED, params.redBlockTime);
			if (ts.duration > remaining) {
				ts.duration = remaining;
				remaining = 0l;
			} else 
				remaining -= ts.duration;
			segments.push(ts);
			
			if (!isExhausted()) {
				ts = new TimeSegment(TimeSegment.GREEN, 45);
				if (ts.duration > remaining) {
					ts.duration = remaining;
					remaining = 0l;
				} else 
					remaining -= ts.duration;
				segments.push(ts);	
				
				if (!isExhausted()) {
					
					
					// Example: redTime 60 and redBlockTime 90 with redTotalTime 200 give a red of
					// 50; with redTotalTime 120, below 150, the red is the full 120.
					if (params.redTotalTime>=params.redTime+params.redBlockTime) {
						ts = new TimeSegment(TimeSegment.RED, params.redTotalTime-(params.redTime+params.redBlockTime));
						if (ts.duration > remaining) {
							ts.duration = remaining;
							remaining = 0l;
						} else 
							remaining -= ts.duration;
						segments.push(ts);
					} else {
						ts = new TimeSegment(TimeSegment.RED, params.redTotalTime);
						if (ts.duration > remaining) {
							ts.duration = remaining;
							remaining = 0l;
						} else 
							remaining -= ts.duration;
						segments.push(ts);
					}
					
					if (!isExhausted()) {
						ts = new TimeSegment(TimeSegment.GREEN, remaining);
						if (ts.duration > remaining) {
							ts.duration = remaining;
							remaining = 0l;
						} else 
							remaining -= ts.duration;
						segments.push(ts);
					}
					
				}
 			}
		}
		
		
		
		return segments;
	}
	
	private static LinkedList<TimeSegment> fillPrefix(LinkedList<TimeSegment> segments, HourGlassParams params) {
		
		TimeSegment ts = null;
		// Built before the check, but pushed and charged only while budget remains.
		ts = new TimeSegment(TimeSegment.RED, params.redTime);
		
		if (!isExhausted()) {
						
			if (ts.duration > remaining) {
				ts.duration = remaining;
				remaining = 0l;
			} else 
				remaining -= ts.duration;
			segments.push(ts);
			
			// The branches below are tried in order and the first match decides; here redTime is
			// all the red, so green fills the rest.
			if (params.redTotalTime==params.redTime) {
				
				ts = new TimeSegment(TimeSegment.GREEN, remaining);
				
				if (!isExhausted()) {
				if (ts.duration > remaining) {
					ts.duration = remaining;
					remaining = 0l;
				} else 
					remaining -= ts.duration;
				segments.push(ts);
				}
				
			}
			
			else if (params.redTime>params.redBlockTime) {
				if (!isExhausted()) {
					ts = new TimeSegment(null, remaining);
					segments.push(ts);
				}
			}
			
			else if (params.redTime+params.redBlockTime<=params.redTotalTime) {
				// redTime plus redBlockTime fits within redTotalTime: fillLeading adds a green,
				// then fillTrailing plans the rest.
				return fillLeading(params,segments);
			}
			
			else if (params.redTotalTime<params.redBlockTime) {
				if (!isExhausted()) {
					ts = new TimeSegment(null, remaining);
					segments.push(ts);
				}
			}
			
			else if (!isExhausted()) {
				ts = new TimeSegment(TimeSegment.GREEN, 45);
				if (ts.duration > remaining) {
					ts.duration = remaining;
					remaining = 0l;
				} else 
					remaining -= ts.duration;
				segments.push(ts);
				
				if (!isExhausted()) {
					
					ts = new TimeSegment(TimeSegment.RED, params.redTotalTime-params.redTime);
					if (ts.duration > remaining) {
						ts.duration = remaining;
						remaining = 0l;
					} else 
						remaining -= ts.duration;
					segments.push(ts);
					
					if (!isExhausted()) {
						ts = new TimeSegment(TimeSegment.GREEN, remaining);
						if (ts.duration > remaining) {
							ts.duration = remaining;
							remaining = 0l;
						} else 
							remaining -= ts.duration;
						segments.push(ts);
					}
					
				}
			}
			
					
		}
		
		
		return segments;
		
	}
	
}
