package de.solraria.util.hourglass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

/** The hour glass's segments for a given set of times (J17). */
public class SegmentPlannerTest {

    private static String plan(int mode, long green, long red, long redBlock, long redTotal) {
        HourGlassParams p = new HourGlassParams();
        p.mode = mode;
        p.greenTime = green;
        p.redTime = red;
        p.redBlockTime = redBlock;
        p.redTotalTime = redTotal;
        StringBuilder sb = new StringBuilder();
        List<TimeSegment> segments = SegmentPlanner.build(p);
        for (TimeSegment s : segments) {
            sb.append(s.red == null ? "?" : s.red ? "R" : "G").append(s.duration).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void segmentsFillTheBudgetTopDown() {
        // green, first driving block, the 45 break, the rest of the driving, green to the end
        assertEquals("G195 R80 G45 R120 G100", plan(3, 100, 0, 120, 200));
        // no driving beyond the first block: the rest is undetermined
        assertEquals("?320 R120 G100", plan(3, 100, 0, 120, 120));
        // clipped at the budget of 540
        assertEquals("R40 G500", plan(3, 500, 0, 120, 120));
        assertEquals("G540", plan(3, 540, 0, 0, 0));
        // red first, its block ending the total red: no red after the 45 green
        assertEquals("G275 R0 G45 R60 G100 R60", plan(1, 100, 60, 60, 120));
    }
}
