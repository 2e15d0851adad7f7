/*
 * Drives the app under Robolectric with a shadowed socket from Home to the driver history screen,
 * then reads the remarks text of every list row. The DTCO state comes from a properties file
 * loaded through SmartLinkStandIn. The tests check the values shown and the driver card number
 * that Preferences holds afterwards. Home.connectionState is static, so it is reset before each
 * test, and the launcher is stopped after each one.
 */
package de.solraria.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class DriverHistoryTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // Home.connectionState is a static field and outlives a test in the same JVM; setting it
        // back to 0 lets each test start like a fresh process instead of seeing the link the
        // previous test left.
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /** The values of the history list, from the Home cell with the DTCO in the given state. */
    private List<String> openHistory(Properties state) throws Exception {
        phone.start(state);
        // The "tap:" command matches a visible label, so the label is resolved from the top
        // activity's own resources rather than written out.
        phone.step("tap:" + phone.top().getString(R.string.driver_history));
        assertTrue(phone.top() instanceof DriverHistory);
        ListView list = (ListView) phone.top().findViewById(R.id.list_driver_history);
        ListAdapter rows = list.getAdapter();
        List<String> values = new ArrayList<String>();
        // Every row is built through getView with no recycled view, so all adapter rows are read
        // even if the list has not laid them out.
        for (int i = 0; i < rows.getCount(); i++) {
            values.add(((TextView) rows.getView(i, null, list).findViewById(R.id.ioslistrow_remarks)).getText().toString());
        }
        return values;
    }

    @Test
    public void driverTotalsReadFromTheDtcoAreShown() throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        List<String> values = openHistory(state);

        assertEquals(11, values.size());
        assertFalse(values.contains("--:--"));
        assertEquals(state.getProperty("slot.1.card"), Preferences.getString2(phone.top(),
                MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey));
    }

    @Test
    public void withoutACardTheTotalsStayEmptyAndTheStoredCardIsCleared() throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        state.setProperty("slot.1.card", "");
        state.setProperty("slot.1.driver", "");
        Preferences.putString(org.robolectric.RuntimeEnvironment.getApplication(),
                MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, "DF00000999999900");
        List<String> values = openHistory(state);

        assertEquals("--:--", values.get(0));
        assertEquals("", Preferences.getString2(phone.top(), MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey));
    }
}
