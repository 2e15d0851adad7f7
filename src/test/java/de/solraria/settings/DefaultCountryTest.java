package de.solraria.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import de.solraria.hmi.Regions;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.trip.RestSplitter;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J4: the default start and end country, chosen in the settings and used where gaps are filled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class DefaultCountryTest {

    private final Launcher phone = new Launcher();

    @After
    public void phoneOff() {
        phone.stop();
    }

    /**
     * Reads the description text of a settings list row. getChildAt only reaches rows that are
     * laid out, so position counts from the first visible row. WorkingTimeTest uses this helper
     * too.
     */
    static String row(Activity settings, int position) {
        ListView rows = (ListView) settings.findViewById(R.id.command_list_setfront);
        return ((TextView) rows.getChildAt(position).findViewById(R.id.desc)).getText().toString();
    }

    /** A gap of 30 minutes from 0x60000000 seconds, as Home hands it to RestSplitter. */
    static final String SHORT_GAP = "000000000000" + "60000000" + "60000708" + "0D00";

    @Test
    public void chosenCountryIsShownStoredAndUsedForGaps() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.settings));
        assertEquals("no country stored: the default 0D", phone.top().getString(R.string.germany), row(phone.top(), 0));

        phone.step("tap:" + phone.top().getString(R.string.country));
        phone.step("pick:begcountry_command_list=" + phone.top().getString(R.string.belgium));

        assertTrue(phone.top() instanceof ApplicationSettingsFront);
        assertEquals(phone.top().getString(R.string.belgium), row(phone.top(), 0));
        assertEquals("BE", Preferences.getString2(phone.top(), "start_country"));
        assertEquals("BE", Preferences.getString2(phone.top(), "end_country"));
        // RestSplitter.records is static and refilled by each construction, so records.get(0) is
        // the first record of this gap; the splitter is built after the choice, so it sees the
        // stored setting.
        new RestSplitter(SHORT_GAP, phone.top());
        // Before the choice the row showed the default; after it, the filled gap's record carries
        // 06.
        assertEquals("06", RestSplitter.records.get(0).getCountryCode());
    }

    @Test
    public void spainAsksForTheRegion() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.settings));
        phone.step("tap:" + phone.top().getString(R.string.country));
        ((ListView) phone.top().findViewById(R.id.begcountry_command_list)).setSelection(14);
        // The setSelection call above scrolls the country list so that Spain's row is among the
        // laid-out children, and advancing 100 ms lets the scroll take effect before the pick.
        phone.advance(100);
        phone.step("pick:begcountry_command_list=" + phone.top().getString(R.string.spain));
        assertTrue(phone.top() instanceof Regions);

        // The Regions screen uses the same begcountry_command_list id for its list.
        phone.step("pick:begcountry_command_list=" + phone.top().getString(R.string.an));

        assertTrue(phone.top() instanceof ApplicationSettingsFront);
        assertEquals(phone.top().getString(R.string.spain), row(phone.top(), 0));
        assertEquals("ES", Preferences.getString2(phone.top(), "start_country"));
        // The region is kept as its hex code 01, while the region key stays empty.
        assertEquals("01", Preferences.getString2(phone.top(), MessagingConstants.HexCodes.regionHexKey));
        assertEquals("", Preferences.getString2(phone.top(), MessagingConstants.HexCodes.regionKey));
    }
}
