package de.solraria.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.Preferences;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J16: activities logged with no adapter, then sent when a card waits for entries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class OfflineActivityLogTest {

    /**
     * Not final, because the first test stops this launcher and replaces it to start the app a
     * second time with changed state.
     */
    private Launcher phone = new Launcher();

    @After
    public void phoneOff() {
        phone.stop();
        // The static link state is reset after each test here, since this class has no @Before
        // method.
        Home.connectionState = 0;
    }

    @Test
    public void activitiesLoggedOfflineAreSentToTheDtcoLater() throws Exception {
        // The database is a singleton over the application, so rows from earlier tests are removed
        // first.
        ManualEntryDatabase.getInstance(RuntimeEnvironment.getApplication()).deleteManualEntries();
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        // An empty PIN leaves the phone unpaired, so remote control lands on the offline screen.
        state.setProperty("phone.pin", "");
        phone.start(state);
        phone.step("tap:Remote control");
        assertTrue(phone.top() instanceof OfflineActivity);
        phone.step("tap:change_button");
        WheelView days = (WheelView) phone.top().findViewById(R.id.date);
        // Moves the date wheel one item back from its current item, so the activity is logged on
        // the previous day.
        phone.step("pick:date=" + (days.getCurrentItem() - 1));
        phone.step("tap:working");
        phone.step("tap:confirmactivities_button");
        Activity log = phone.top();
        assertEquals(1, ((ListView) log.findViewById(R.id.activities)).getAdapter().getCount());
        phone.step("back");
        Cursor rows = ManualEntryDatabase.getInstance(log).queryManualEntries();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // Column 1 holds the stored activity code and column 2 the start time in milliseconds,
        // stored as text.
        assertEquals("02", rows.getString(1));
        long loggedFrom = Long.parseLong(rows.getString(2));
        assertEquals("true", Preferences.getString2(log, "offline_data"));
        phone.stop();

        // later the adapter is paired and a card waits for the entries since two days
        state.setProperty("phone.pin", "123456");
        state.setProperty("manual.slot", "1");
        long withdrawn = (loggedFrom - 24 * 3600000L) / 60000 * 60000;
        state.setProperty("manual.withdrawn", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(withdrawn)));
        phone = new Launcher();
        phone.start(state);
        phone.step("tap:Remote control");
        assertTrue(phone.top() instanceof OfflineActivity);
        assertEquals("true", phone.top().getIntent().getStringExtra("send_commands_active"));
        ListAdapter entries = ((ListView) phone.top().findViewById(R.id.activities)).getAdapter();
        // The first entry in the list starts at the withdrawal time, ahead of the logged activity.
        assertEquals(withdrawn, ((TimeRecord) entries.getItem(0)).getStartTime());
        // Dismisses the dialog shown on opening, before the send button is tapped.
        phone.step("button:OK");
        phone.step("tap:send_multiple_entries");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(withdrawn)) + " 02",
                phone.standIn().get("manual.entries"));
        // Sending removes the stored rows from the table.
        assertEquals(0, ManualEntryDatabase.getInstance(log).queryManualEntries().getCount());
        // OK returns to the hub, which finds the entries held for the driver's OK on the DTCO
        phone.step("button:OK");
        assertTrue(phone.top() instanceof EntryDriverActivity);
        assertEquals(phone.top().getString(R.string.press_ok), BeginCountryTest.dialogText(phone));
    }

    @Test
    public void fiftyLoggedActivitiesAreTheMostAndClearDropsThem() {
        // Fifty one-minute entries fill the log, so the change button refuses to add another and
        // shows a toast instead.
        ManualEntryDatabase db = logged(50, 60000L);
        OfflineActivity log = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        log.findViewById(R.id.change_button).performClick();
        assertEquals(log.getString(R.string.max_activities), ShadowToast.getTextOfLatestToast());

        log.findViewById(R.id.clear).performClick();
        assertEquals(0, ((ListView) log.findViewById(R.id.activities)).getAdapter().getCount());
        assertEquals(0, db.queryManualEntries().getCount());
    }

    @Test
    public void editingOneLoggedActivityKeepsTheRegionOfTheOthers() {
        assertEquals(Arrays.asList("09", "02"), regionsAfterEditingTheFirstOfTwo(OfflineActivity.class));
    }

    /** Replaces the stored entries with count back-to-back rest activities, the i-th in region i + 1. */
    static ManualEntryDatabase logged(int count, long millisEach) {
        ManualEntryDatabase db = ManualEntryDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.deleteManualEntries();
        for (int i = 0; i < count; i++) {
            ContentValues row = new ContentValues();
            row.put("activity_type", "00");
            // Entry i runs from the base time plus i steps to the base plus i + 1 steps, so each
            // entry ends where the next begins. With millisEach 3600000, entry 1 covers base +
            // 3600000 to base + 7200000 and gets region 02.
            row.put("start_time", "" + (1797310800000L + i * millisEach));
            row.put("end_time", "" + (1797310800000L + (i + 1) * millisEach));
            row.put("start_country", "0D");
            row.put("region", String.format("%02d", i + 1));
            db.insertManualEntry(row);
        }
        return db;
    }

    /**
     * Logs two activities in regions 01 and 02, taps the first on the given screen and returns an
     * edit to region 09 from the time screen; gives the regions then stored.
     */
    public static List<String> regionsAfterEditingTheFirstOfTwo(Class<? extends Activity> screen) {
        ManualEntryDatabase db = logged(2, 3600000L);
        Activity log = Robolectric.buildActivity(screen).setup().get();
        ListView list = (ListView) log.findViewById(R.id.activities);
        // Builds the view for row 0 and clicks its row area, which starts the edit activity that
        // is picked up below.
        list.getAdapter().getView(0, null, list).findViewById(R.id.row).performClick();
        // The edit result carries position 0, an end time half an hour earlier, code 02 and region
        // 09.
        Intent edit = new Intent().putExtra("position", 0).putExtra("endtimediff", -1800000L)
                .putExtra("activity_type", "02").putExtra("country", "0D").putExtra("region", "09");
        // Hands RESULT_OK for the started activity straight to the log screen, since the edit
        // screen itself never runs here.
        Shadows.shadowOf(log).receiveResult(Shadows.shadowOf(log).getNextStartedActivity(), Activity.RESULT_OK, edit);
        List<String> regions = new ArrayList<>();
        // Column 8 holds the region, and the rows are read in the cursor's order.
        for (Cursor rows = db.queryManualEntries(); rows.moveToNext(); ) regions.add(rows.getString(8));
        return regions;
    }
}
