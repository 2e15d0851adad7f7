/*
 * Checks how RestSplitter divides a window's gap. Up to 45 minutes becomes one rest. A longer gap
 * becomes work, rest, work, with the configured working period and the current rest deciding the
 * lengths. The test also reads the packet field to check the command built for a short gap.
 */
package de.solraria.trip;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import de.solraria.hmi.TimeRecord;
import de.solraria.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** RestSplitter: how the gap of a manual-entry window is split, and the entries command it builds. */
@RunWith(RobolectricTestRunner.class)
public class RestSplitterTest {

    private static final long START = 1797310800000L; // a whole minute

    private final Application app = RuntimeEnvironment.getApplication();

    private static String window(long start, long end) {
        return String.format("7103F0000210%08X%08X0D00", start / 1000, end / 1000);
    }

    private static String types() {
        StringBuilder sb = new StringBuilder();
        for (TimeRecord r : RestSplitter.records) {
            // Lists each record as status:duration in minutes, e.g. 02:240 00:120 02:240.
            sb.append(r.getStatus()).append(':').append(r.getDuration()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void aGapOfAtMost45MinutesIsOneRestAndItsCommandStartsThere() throws Exception {
        RestSplitter splitter = new RestSplitter(window(START, START + 45 * 60000L), app);

        assertEquals("00:45", types());
        Field packet = RestSplitter.class.getDeclaredField("packet");
        packet.setAccessible(true);
        String start = Long.toHexString(START / 1000);
        // The command carries the window's start, in hex seconds, in both of its time fields.
        assertEquals("3101F0000001" + start + "00" + "01" + start + "00" + "0D" + "00", packet.get(splitter));
    }

    @Test
    public void aLongerGapIsWorkRestWorkAfterTheWorkingPeriodAndCurrentRest() {
        Preferences.putInt(app, "configurable_work_period", 240);
        new RestSplitter(window(START, START + 600 * 60000L), app);
        // 600 minutes with a 240-minute period: 240 of work at each end leaves 120 of rest.
        assertEquals("02:240 00:120 02:240", types());

        Preferences.putString(app, "duration_current_rest", "30");
        new RestSplitter(window(START, START + 400 * 60000L), app);
        // With a 30-minute current rest, 400 minutes become 130 of work, 30 of rest and 240 of
        // work.
        assertEquals("02:130 00:30 02:240", types());

        new RestSplitter(window(START, START + 100 * 60000L), app);
        // 100 minutes can't hold the period, so 30 of rest is followed by the 70 left as work,
        // ending at the window's end.
        assertEquals("00:30 02:70", types());
        assertEquals(START + 100 * 60000L, RestSplitter.records.get(1).getEndTime());
    }
}
