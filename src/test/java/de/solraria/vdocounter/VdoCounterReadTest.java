/*
 * Starts the app on the DTCO state that SmartLinkStandIn loads from stubs/smartlink.properties,
 * opens the VDO counter from Home and checks the driver name, the stored card number and the times
 * on its tabs. openCounter is shared with SendDataCardCheckTest: it lays key=value overrides and
 * the DTCO version over the loaded properties before start, then taps the vdo entry. The test
 * reads each value from the activity that is on top after that tap.
 */
package de.solraria.vdocounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J17: Home's counter cell reads the chain of counters from the DTCO and shows them on the tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class VdoCounterReadTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /** Starts the app with the DTCO version (major.minor.patch) that a former connection stored, and opens the counter. */
    public static Launcher openCounter(Launcher phone, String version, String... set) throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        // Each extra argument is split at its first '=', so a value may itself hold '='; an
        // argument without '=' makes indexOf give -1 and substring throw.
        for (String s : set) {
            state.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        // Set after the overrides, so a phone.dtco.version entry passed in set is always replaced
        // by version.
        state.setProperty("phone.dtco.version", version);
        phone.start(state);
        // The Home entry is found by its text, the R.string.vdo label, not by an id.
        phone.step("tap:" + phone.top().getString(R.string.vdo));
        return phone;
    }

    private static String text(Activity a, int id) {
        // Casts without a check, so the id must name a TextView on that activity.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void counterCellShowsDriverAndCountersOfTheDtco() throws Exception {
        Activity counter = openCounter(phone, "2.2.43").top();
        phone.report("counter");

        assertTrue(counter instanceof VdoCounter);
        assertEquals("MUSTERMANN MAX", text(counter, R.id.drivername));
        // The card number must also have been written to Preferences under the DTCO identifiers
        // key, not only shown on screen.
        assertEquals("DF00000123456700", Preferences.getString2(counter, MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey));
        // current tab: consumed and remaining driving time, next break
        assertEquals("02:30", text(counter, R.id.consumedTime));
        assertEquals("00:45", text(counter, R.id.durationofnextrestbreak));
        // daily and weekly tabs
        assertEquals("06:30", text(counter, R.id.remainingCurrentDailyDrivingTime));
        assertEquals("55:00", text(counter, R.id.cumualtedDrivingTimePreviousAndCurrentWeek));
        assertEquals("39:00", text(counter, R.id.remainingDrivingTimeTillNextWeeklyRestPeriod));
    }
}
