package de.solraria.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.trip.RestSplitter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J15: a card inserted after a gap; the hub finds it, the gap is filled in and sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class ManualEntriesAfterCardInsertTest {

    private final Launcher phone = new Launcher();

    @After
    public void phoneOff() {
        phone.stop();
        // This class resets connectionState after each test rather than before it.
        Home.connectionState = 0;
    }

    @Test
    public void theGapSinceWithdrawalIsEditedSentAndStoredByTheDtco() throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        // Floors the clock to the whole minute, then goes 30 minutes back; 12:34:56 becomes
        // 12:04:00. Only a minute-exact value survives the HH:mm string written below and still
        // equals the start_time extra.
        long withdrawn = System.currentTimeMillis() / 60000 * 60000 - 30 * 60000L;
        state.setProperty("manual.slot", "1");
        state.setProperty("manual.withdrawn", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(withdrawn)));
        phone.start(state);

        // With a card waiting for entries, the remote-control tap opens ChangeActivity directly,
        // and its start_time extra is the withdrawal time.
        phone.step("tap:Remote control");
        assertTrue(phone.top() instanceof ChangeActivity);
        assertEquals(withdrawn, phone.top().getIntent().getLongExtra("start_time", 0));

        phone.step("pick:activities=0");
        phone.step("tap:working");
        phone.step("tap:confirmactivities_button");
        phone.step("tap:send_multiple_entries");
        String stored = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(withdrawn)) + " 02";
        assertEquals(stored, phone.standIn().get("manual.entries"));
        assertEquals("", phone.standIn().get("manual.slot"));
        assertEquals(phone.top().getString(R.string.hmi_manual_entry_pos_00), dialogText());

        // Each OK closes the current dialog; after the second, the hub asks again for the driver's
        // OK on the DTCO.
        phone.step("button:OK");
        assertEquals(phone.top().getString(R.string.press_ok), dialogText());
        phone.step("button:OK");
        // the hub asks again: the DTCO holds the entries for the driver's OK
        assertTrue(phone.top() instanceof EntryDriverActivity);
        assertEquals(phone.top().getString(R.string.press_ok), dialogText());
    }

    @Test
    public void noEntryIsAddedPast50() {
        // RestSplitter.records is a static list that ChangeActivity reads. It is cleared first,
        // then filled with 51 consecutive one-minute records, which is past the limit of 50.
        RestSplitter.records.clear();
        for (int i = 0; i < 51; i++) {
            TimeRecord r = new TimeRecord();
            r.setStatus("00");
            r.setStartTime(i * 60000L);
            r.setEndTime(i * 60000L + 60000L);
            r.setStartFormatted("01.01.1970 00:00");
            r.setCountryCode("0D");
            RestSplitter.records.add(r);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeActivity.class)
                .putExtra("card_slot", "00").putExtra("start_time", 0L).putExtra("end_time", 3600000L);
        ChangeActivity screen = Robolectric.buildActivity(ChangeActivity.class, intent).setup().get();
        screen.findViewById(R.id.change_button).performClick();
        assertEquals(screen.getString(R.string.max_activities), ShadowToast.getTextOfLatestToast());
        // When the list is full, the change button only shows the max_activities toast and starts
        // no activity.
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theHubsButtonsOpenTheChangeScreensWhenItsLayoutShowsThem() {
        EntryDriverActivity hub = Robolectric.buildActivity(EntryDriverActivity.class,
                new Intent().putExtra("card_slot", "01")).setup().get();
        // The hub's content is replaced by the default screen layout so that both change buttons
        // exist to click.
        hub.setContentView(R.layout.entry_driver_default_screen);
        hub.findViewById(R.id.changeactivities_button).performClick();
        assertEquals("01", Shadows.shadowOf(hub).getNextStartedActivity().getStringExtra("card_slot"));

        hub.findViewById(R.id.change_button).performClick();
        Intent countries = Shadows.shadowOf(hub).getNextStartedActivity();
        ChangeCountry picker = Robolectric.buildActivity(ChangeCountry.class, countries).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.begcountry_command_list);
        // The picker shows one row per countries entry. Clicking row 1 returns country_code[1], so
        // the two arrays line up by index.
        assertEquals(picker.getResources().getStringArray(R.array.countries).length, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(picker.getResources().getStringArray(R.array.country_code)[1],
                Shadows.shadowOf(picker).getResultIntent().getStringExtra("country"));
    }

    @Test
    public void aCountryWithRegionsAsksForTheRegion() {
        ChangeCountry picker = Robolectric.buildActivity(ChangeCountry.class,
                new Intent().putExtra("from_set_activity", "1")).setup().get();
        ListView countries = (ListView) picker.findViewById(R.id.begcountry_command_list);
        // The row is found by its code in countries_hex, not by a fixed position.
        int withRegions = java.util.Arrays.asList(picker.getResources().getStringArray(R.array.countries_hex)).indexOf("0F");
        countries.getAdapter().getView(withRegions, null, countries).performClick();
        Intent ask = Shadows.shadowOf(picker).getNextStartedActivity();
        Regions regions = Robolectric.buildActivity(Regions.class, ask).setup().get();
        ListView list = (ListView) regions.findViewById(R.id.begcountry_command_list);
        list.getAdapter().getView(0, null, list).performClick();
        // The Regions activity is built on its own, so its result code and intent are handed to
        // the picker by hand.
        Shadows.shadowOf(picker).receiveResult(ask, Shadows.shadowOf(regions).getResultCode(),
                Shadows.shadowOf(regions).getResultIntent());
        assertEquals("ES", Shadows.shadowOf(picker).getResultIntent().getStringExtra("country"));
        // The region of row 0 comes back under the extra key "selected_reigon", spelled exactly as
        // the key is used.
        assertEquals(regions.regionHex[0], Shadows.shadowOf(picker).getResultIntent().getStringExtra("selected_reigon"));
    }

    private static String dialogText() {
        // Walks the shown dialogs from newest to oldest and returns the text of the first one
        // still showing, so a dismissed later dialog does not hide the one on screen. Returns null
        // if none is showing.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing()) {
                return ((TextView) dialog.findViewById(R.id.msg)).getText().toString();
            }
        }
        return null;
    }
}
