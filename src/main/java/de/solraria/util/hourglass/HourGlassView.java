/*
 * Draws a two-part bar from a list of TimeSegments. The upper half is cut into equal bands, each
 * painted red, green or white by the next segment's red flag. The lower half is white down to a
 * marker and filled with the mode color below it, the colored share being duration/540.
 * updatePrediction stores a working queue and a saved copy; onDraw drains the working queue while
 * painting, then refills it from the copy.
 */
package de.solraria.util.hourglass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;

public class HourGlassView extends View {

	Paint paint = new Paint();
	Paint paint2 = new Paint();
	
	private Path upperPath;

	private Path lowerPath;

	Point topRight;

	Point bottomRight;
	
	Point bottomLeft;
	Point topLeft;
	
	
	private int width = 0;
	private int height = 0;

	private long durationMs = 0;
	int queueSize = 0;
	int halfHeight = 0;

	private Canvas canvas;
	
	private float ratio = 0f;
	private int markerY = 0;
	private int mode = 0;
	
	private int steps = 0;

	private float minPart = 0f;

	private float maxPart = 0f;
	
	private Handler h = new Handler();
	/**
	 * Draws the dots at the current step on the stored canvas and reposts itself every 1000 ms,
	 * resetting the step at 5.
	 */
	private Runnable animationTask = new Runnable(){
		public void run() {
			if (steps == 5) {steps = 0; h.removeCallbacks(animationTask);}
			canvas.drawCircle(width / 2, halfHeight + steps * halfHeight / 4 + 5, 5, paint2);
			canvas.drawCircle(width / 2, halfHeight + steps * halfHeight / 4 + 20, 5, paint2);
			canvas.drawCircle(width / 2, halfHeight + steps * halfHeight / 4 + 35, 5, paint2);
			
			steps++;
			
			h.postDelayed(this, 1000);
		}
	};
	
	private LinkedList<TimeSegment> predictionQueue = null;

	private TimeSegment blankSegment = new TimeSegment(null, 0);


	public HourGlassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		predictionQueue = new LinkedList<TimeSegment>();
		
		
	}
	
	private void init(){
		width = getMeasuredWidth();
		height = getMeasuredHeight();

		topLeft = new Point(0, 0);
		topRight = new Point(width, 0);

		bottomLeft = new Point(0, height);
		bottomRight = new Point(width, height);

		upperPath = new Path();
		lowerPath = new Path();
		
		halfHeight = height / 2;

		blankSegment = new TimeSegment(null, 0);
	}
	
	ArrayList<Float> breakpoints = new ArrayList<Float>();
	
	// Splits the upper half into one band per queued segment and computes the fill marker of the lower half.
	private void computeBreakpoints(){

		if (predictionQueue == null || predictionQueue.size() <=0) return;
		breakpoints.clear();
		// Before layout halfHeight is 0; if init still reads 0, the loop adds only breakpoint 0
		// and stops.
		if (halfHeight == 0) init();

		float y = 0;
		while (y<=halfHeight){
			
			breakpoints.add(y);
			// Integer step: halfHeight 200 with 3 segments gives 66 and breakpoints 0, 66, 132,
			// 198, so three bands; the floor of 1 keeps the loop advancing.
			y+=Math.max(1, halfHeight/predictionQueue.size());
			
			if (halfHeight == 0){
				init();
				break;
			}
			
		}
		
		
		
		// The colored share is duration/540: halfHeight 200 and duration 135 give ratio 0.75 and
		// markerY 350, so rows 350 to 400 take the mode color.
		ratio = (540f-durationMs)/540f;
		markerY = (int) (halfHeight+ratio*halfHeight);
	
	}

	private void setPredictionQueue(LinkedList<TimeSegment> predictionQueue) {
		this.predictionQueue.clear();
		// A fresh list, so draining it in onDraw leaves originalQueue intact.
		this.predictionQueue = new LinkedList<TimeSegment>();
		this.predictionQueue.addAll(predictionQueue);

		computeBreakpoints();
	}

	private LinkedList<TimeSegment> originalQueue;

	public void updatePrediction(LinkedList<TimeSegment> predictionList, long duration, int mode) {
		this.predictionQueue.clear();
		this.predictionQueue = new LinkedList<TimeSegment>();
		this.predictionQueue.addAll(predictionList);
		
		this.originalQueue = new LinkedList<TimeSegment>();
		this.originalQueue.addAll(predictionQueue);
		
		if (predictionQueue != null) {
			queueSize = predictionQueue.size();
		}

		// Keeps ratio at 0 or above, so the marker never rises above halfHeight.
		if (duration > 540) {
			this.durationMs = 540;
		} else {
			this.durationMs = duration;
		}
		
		this.mode = mode;
		
		computeBreakpoints();
	}

	private int currentColor = Color.TRANSPARENT;
	
	@Override
	public void onDraw(Canvas canvas) {
		
		this.canvas = canvas;
		
		// Draws nothing until updatePrediction supplies a nonempty list, which also sets
		// originalQueue for the restore at the end.
		if (predictionQueue == null || predictionQueue.size() <=0) return;
		
		
		paint.setColor(Color.TRANSPARENT);
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		float breakY = 0;
		
		// Upper half: one band per segment, red or green by its state, white when undetermined
		for (Float y : breakpoints){
			if (predictionQueue.size() > 0){
				// Each band takes the next segment from the head; once the queue is empty, later
				// bands keep the last color.
				TimeSegment current = predictionQueue.removeFirst();
				if (current.red != null){
					if (current.red) currentColor = Color.RED; else currentColor = Color.parseColor("#07a30e");
				} else {
					currentColor = Color.WHITE;
				}
			}

			paint.setColor(currentColor);

			
			if (breakpoints.indexOf(y) < breakpoints.size() -1){
			for (breakY = y; breakY < breakpoints.get(breakpoints.indexOf(y)+1);breakY+=0.1){
				canvas.drawLine(0, breakY, width, breakY, paint);
			}
			}
	}
		
		// Lower half: white above the marker, the mode's color below it
		breakpoints.clear();
		// The list now holds the lower-half edges: white from halfHeight+1 to markerY, then the
		// mode color from markerY to height.
		breakpoints.add((float) (halfHeight + 1));
		breakpoints.add((float) markerY);
		breakpoints.add((float) height);
		
		currentColor = Color.WHITE;
		int color = Color.WHITE;
		
		for (Float y : breakpoints){
			paint2.setColor(color);
			
			if (breakpoints.indexOf(y) < breakpoints.size() -1){
			for (breakY = y; breakY < breakpoints.get(breakpoints.indexOf(y)+1);breakY+=0.1){
				canvas.drawLine(0, breakY, width, breakY, paint2);
			}
			}
			
		int nextcolor;
		if (mode == 1 || mode == 2){
			if (mode == 1){nextcolor = Color.RED;}else{nextcolor = Color.parseColor("#07a30e");};
		}else{
			nextcolor = Color.BLUE;
		}
		color = nextcolor;
		currentColor = (currentColor == Color.BLUE || currentColor == Color.parseColor("#07a30e") || currentColor == Color.RED) ? Color.WHITE:nextcolor;
		}
		
		if (steps == 5) steps = 0;
		
		// paint2 keeps the mode color from the loop above; with halfHeight 200, step 2 puts the
		// dots at 305, 320 and 335.
		canvas.drawCircle(width / 2, halfHeight + steps * halfHeight / 4 + 5, 5, paint2);
		canvas.drawCircle(width / 2, halfHeight + steps * halfHeight / 4 + 20, 5, paint2);
		canvas.drawCircle(width / 2, halfHeight + steps * halfHeight / 4 + 35, 5, paint2);
		steps ++;
		
		
		// Drawing emptied the working queue and overwrote breakpoints, so both are rebuilt for the
		// next draw.
		setPredictionQueue(originalQueue);
		

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		width = w;
		height = h;
		init();
		computeBreakpoints();

		super.onSizeChanged(w, h, oldw, oldh);
	}

}
