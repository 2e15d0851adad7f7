package de.solraria.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import de.solraria.DialogFragments.DatePickerFragment;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.Preferences;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/**
 * J12, the driver printout, from Home's remote-control cell through the hub's printout row, the
 * print settings dialog and the date picker, against the SmartLink stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class PrintDriverTest {

    /**
     * JUnit builds a new test instance per test, so each test drives its own Launcher.
     */
    private final Launcher phone = new Launcher();

    @After
    public void phoneOff() {
        // Stops the launcher after each test so the next test can start from a fresh one.
        phone.stop();
    }

    /** Connected at Home with a card reported in the given slot ("" none), then on the driver printout's list. */
    private void openDriverPrintout(String cardSlot) throws Exception {
        // The field is static and keeps its value between tests in the same process, so each test
        // sets it back to 0 before starting.
        Home.connectionState = 0;
        // the card that the DTCO reported for the slot, as the driver history or the counter stores it
        Preferences.putString(RuntimeEnvironment.getApplication(), cardSlot.equals("00")
                ? MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey : MessagingConstants.DtcoIdentifiers.dtcoCoDriverCardNumberKey,
                cardSlot.isEmpty() ? "" : "DF00000123456700");
        // The phone starts with the state read from the shared properties file; every date the
        // tests expect comes from that state.
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        // Cells and rows are tapped by their visible label, resolved from the app's own strings,
        // so the test follows any change of wording.
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.printout_dlg_title_driver_day));
        // Proves that the second tap landed on the printout list before any test goes on.
        assertTrue(phone.top() instanceof PrintDriver);
    }

    /**
     * Reads the text of one view in the most recent dialog, or returns null once that dialog is
     * closed, so an assertion on a dismissed dialog fails instead of reading stale text.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The id must name a TextView inside that dialog, otherwise the cast or the lookup fails
        // with an exception.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    /** Turns the picker's wheels as a user does, year first, then month, then day. */
    private void turnWheels(int day, int month, int year) throws Exception {
        // The picker exists only after "change" was tapped; without it, picker is null and the
        // next line throws.
        DatePickerFragment picker = (DatePickerFragment) ((PrintDriver) phone.top()).getSupportFragmentManager()
                .findFragmentByTag("StartDatePickerDialogTag");
        // Maps the date to wheel item indices: the year wheel counts from 2000 and month and day
        // count from zero. For example, day 20 and month 11 become items 19 and 10, and year 2027
        // becomes item 27.
        int[][] wheels = {{R.id.year, year - 2000}, {R.id.month, month - 1}, {R.id.day, day - 1}};
        for (int[] wheel : wheels) {
            WheelView view = (WheelView) picker.getDialog().findViewById(wheel[0]);
            // Scrolls by the distance from the current item, so the wheel lands on the target
            // whichever item it showed before.
            view.scroll(wheel[1] - view.getCurrentItem(), 0);
            // Settling after each wheel lets the picker check the new value before the next wheel
            // turns. Because the year is set first, the day check sees the new year, which is what
            // the leap-year cases rely on.
            phone.settle();
        }
    }

    @Test
    public void dayPrintoutInUtcIsPrintedForTheNewestDay() throws Exception {
        openDriverPrintout("00");
        phone.step("tap:" + phone.top().getString(R.string.day));
        // the printable days of the state, shown in the phone's zone
        assertEquals(DtcoUtils.formatDate(LocalDate.of(2026, 11, 16).toEpochDay() * 86400000L), dialogText(R.id.start_date));
        assertEquals(DtcoUtils.formatDate(LocalDate.of(2026, 12, 14).toEpochDay() * 86400000L), dialogText(R.id.end_date));

        phone.step("tap:confirm_button");

        // An unchanged dialog sends UTC and the newest day, the end of the range shown above; the
        // recorded request is a code, the zone and the day.
        assertEquals("01 UTC 2026-12-14", phone.standIn().get("print.last"));
        assertEquals(phone.top().getString(R.string.hmi_print_started), dialogText(R.id.msg));
    }

    @Test
    public void chosenDayInLocalTimeIsPrinted() throws Exception {
        openDriverPrintout("00");
        // The graphical activities printout takes the same dialog, but this test changes both the
        // day and the zone, so the request carries its own code and "local".
        phone.step("tap:" + phone.top().getString(R.string.graphicalactivities));
        phone.step("tap:change");
        turnWheels(20, 11, 2026);
        phone.step("tap:save");
        phone.step("tap:local");
        phone.step("tap:confirm_button");

        assertEquals("05 local 2026-11-20", phone.standIn().get("print.last"));
        assertEquals(phone.top().getString(R.string.hmi_print_started), dialogText(R.id.msg));
    }

    @Test
    public void dayOutsideThePrintableRangeIsRefused() throws Exception {
        openDriverPrintout("00");
        phone.step("tap:" + phone.top().getString(R.string.day));
        phone.step("tap:change");
        // This is one day before the first printable day asserted in the first test, so save is
        // refused with a toast.
        turnWheels(15, 11, 2026);
        phone.step("tap:save");
        assertEquals(phone.top().getString(R.string.selected_date_wrong), ShadowToast.getTextOfLatestToast());

        // After the refusal the picker is still open, so turnWheels finds the same fragment and
        // the first printable day is then accepted.
        turnWheels(16, 11, 2026);
        phone.step("tap:save");
        phone.step("tap:confirm_button");
        assertEquals("01 UTC 2026-11-16", phone.standIn().get("print.last"));
    }

    @Test
    public void impossibleDatesAreRefusedInThePicker() throws Exception {
        openDriverPrintout("00");
        phone.step("tap:" + phone.top().getString(R.string.day));
        phone.step("tap:change");

        // In a leap year, February still has no 30th, and the picker refuses it with the February
        // message.
        turnWheels(30, 2, 2028);
        assertEquals(phone.top().getString(R.string.month_feb), ShadowToast.getTextOfLatestToast());
        // A year that isn't a leap year has no 29 February, and this case has its own message.
        turnWheels(29, 2, 2027);
        assertEquals(phone.top().getString(R.string.month_29), ShadowToast.getTextOfLatestToast());
        // April has 30 days, so the 31st gets the third message.
        turnWheels(31, 4, 2026);
        assertEquals(phone.top().getString(R.string.month_31), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slotWithNoCardIsNotPrinted() throws Exception {
        // An empty slot argument isn't "00", so an empty card number is stored under the co-driver
        // key.
        openDriverPrintout("");
        phone.step("tap:" + phone.top().getString(R.string.day));
        // With no card mapped, the dialog reports it as soon as the printout is chosen, before
        // anything is sent.
        assertEquals(phone.top().getString(R.string.hmi_unmapped), dialogText(R.id.msg));
        phone.step("tap:confirm_button");

        // slot 2 of the state holds no card: the tachograph refuses the printout
        Preferences.putString(phone.top(), "card_slot", "01");
        // Going back and reopening the printout list makes the screen read the new card_slot
        // value.
        phone.step("back");
        phone.step("tap:" + phone.top().getString(R.string.printout_dlg_title_driver_day));
        phone.step("tap:" + phone.top().getString(R.string.day));
        assertEquals(phone.top().getString(R.string.hmi_print_error_22), dialogText(R.id.msg));
        assertEquals("", phone.standIn().get("print.last"));
    }
}
