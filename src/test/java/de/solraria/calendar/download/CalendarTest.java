/*
 * Robolectric tests of the card-activity calendar. Three tests open it from Home through Launcher
 * steps against the DTCO state in stubs/smartlink.properties, with a download, from stored data
 * without a pairing, and with an empty card slot. cellOf and changesShownOn find a day's cell in
 * the month grid and read its count of activity changes. The last test builds Calendar_Main
 * directly and counts the days that CalendarDayAdapter shows for several months.
 */
package de.solraria.calendar.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class CalendarTest {

    private final Launcher phone = new Launcher();
    /**
     * Set to now when the test instance is built; the Before method moves it back one day.
     */
    private final Calendar yesterday = Calendar.getInstance();

    @Before
    public void freshProcess() {
        // Home.connectionState is static, so each test starts unconnected.
        Home.connectionState = 0;
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /** The month grid's position of a day of the shown month. */
    private static int cellOf(ListAdapter days, int day) {
        for (int i = 0; i < days.getCount(); i++) {
            // Cell items are "-"-separated, day first; cells marked GREY belong to a neighbouring
            // month and are skipped, so e.g. a grey 31 of the last month is not taken for the
            // shown month's 31.
            String[] cell = ((String) days.getItem(i)).split("-");
            if (cell[0].equals(String.valueOf(day)) && !cell[1].equals("GREY")) {
                return i;
            }
        }
        // No matching cell means the day is missing from the shown month.
        throw new AssertionError("no day " + day);
    }

    /** Shows the day's month, this month or the one before, and answers the number of activity changes shown on the day. */
    private String changesShownOn(Calendar day) throws Exception {
        // Yesterday lies in the previous month when the test runs on the 1st, e.g. on 1 March it
        // pages back to February.
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            phone.step("tap:prevMonth");
        }
        GridView grid = (GridView) phone.top().findViewById(R.id.calendar);
        int cell = cellOf(grid.getAdapter(), day.get(Calendar.DAY_OF_MONTH));
        // getView builds the cell's view, so its count can be read without the cell being on
        // screen.
        return ((TextView) grid.getAdapter().getView(cell, null, grid).findViewById(R.id.num_events_per_day)).getText().toString();
    }

    @Test
    public void downloadedCardActivityShowsTheMonthAndADayOpensItsDetails() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.calendar));
        // Confirms the download prompt, after which the calendar shows the downloaded card
        // activity.
        phone.step("tap:alert_button_yes");

        // today, the newest day at the end of the card's ring: rest, work, driving
        assertEquals("3", changesShownOn(Calendar.getInstance()));
        // yesterday: rest, work, driving, available, driving, rest
        assertEquals("6", changesShownOn(yesterday));
        GridView grid = (GridView) phone.top().findViewById(R.id.calendar);
        int cell = cellOf(grid.getAdapter(), yesterday.get(Calendar.DAY_OF_MONTH));
        // getChildAt counts only visible children, so the first visible position is subtracted
        // from the adapter position.
        grid.getChildAt(cell - grid.getFirstVisiblePosition()).findViewById(R.id.calendar_day_gridcell).performClick();
        phone.settle();
        assertTrue(phone.top() instanceof Calendar_Detail);
    }

    @Test
    public void storedCalendarOpensWithoutAConnection() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.calendar));
        phone.step("tap:alert_button_yes");
        phone.step("back");
        // the phone forgets the adapter: nothing binds
        Preferences.putString(phone.top(), "device address", "");
        phone.step("tap:" + phone.top().getString(R.string.calendar));

        // Yesterday still shows six changes, read from the data stored by the first download.
        assertEquals("6", changesShownOn(yesterday));
    }

    @Test
    public void withoutACardTheCalendarSaysSoAndDownloadsNothing() throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        state.setProperty("slot.1.card", "");
        // Without card number and driver, the calendar opens with the dni_text message and stores
        // no calendar data.
        state.setProperty("slot.1.driver", "");
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.calendar));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(phone.top().getString(R.string.dni_text),
                ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        assertEquals("", Preferences.getCalendarData(phone.top()));
    }

    @Test
    public void monthGridHoldsTheDaysOfEachMonth() throws Exception {
        // Only created, not resumed, so the activity serves as the enclosing instance of the
        // adapters.
        Activity calendar = org.robolectric.Robolectric.buildActivity(Calendar_Main.class).create().get();
        // Rows are {month, year, days}; February 2028 is a leap year and has 29 days.
        int[][] monthYearDays = {{1, 2026, 31}, {2, 2026, 28}, {2, 2028, 29}, {4, 2026, 30}, {12, 2026, 31}};
        for (int[] m : monthYearDays) {
            ListAdapter grid = ((Calendar_Main) calendar).new CalendarDayAdapter(calendar, R.id.calendar_day_gridcell, m[0], m[1]);
            int days = 0;
            for (int i = 0; i < grid.getCount(); i++) {
                // Counts the cells that are not grey, i.e. the days of the shown month.
                days += ((String) grid.getItem(i)).contains("-GREY-") ? 0 : 1;
            }
            assertEquals("days of " + m[0] + "/" + m[1], m[2], days);
        }
    }
}
