package de.solraria.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The checks of SetActivityDateTime on the times and countries of one entry. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityDateTimeChecksTest {

    /** Today 10:30, inside the date wheel's days. */
    private static final long END;
    static {
        // The default calendar uses the phone's zone and today's date; only the time of day is
        // fixed.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        END = c.getTimeInMillis();
    }
    /**
     * One hour in milliseconds, the step that all test times are built from.
     */
    private static final long HOUR = 3600000L;

    /**
     * Start and displayed start always share one value, and the mode is always "online".
     */
    private static Intent entry(long start, long end) {
        return new Intent(RuntimeEnvironment.getApplication(), SetActivityDateTime.class)
                .putExtra("activity_start", start).putExtra("activity_start_disp", start)
                .putExtra("activity_end_disp", end).putExtra("mode", "online");
    }

    /** Opens the screen, lets its wheels settle, optionally moves the minute wheel and confirms. */
    private static String confirm(Intent intent, int minutesLater) {
        // setup() takes the activity through creation, start and resume, and idling the main
        // looper for 100 ms lets the wheels settle on the given times.
        Activity screen = Robolectric.buildActivity(SetActivityDateTime.class, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        if (minutesLater != 0) {
            WheelView minutes = (WheelView) screen.findViewById(R.id.minute);
            // Moves the minute wheel forward by the given number of items and then scrolls it by
            // zero.
            minutes.setCurrentItem(minutes.getCurrentItem() + minutesLater);
            minutes.scroll(0, 0);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // Clearing the toasts first means a toast shown while the screen opens can't pass for
        // confirm's answer.
        ShadowToast.reset();
        screen.findViewById(R.id.confirmactivities_button).performClick();
        // A refused entry must leave the screen open.
        assertFalse(screen.isFinishing());
        // Returns null when confirm showed no toast.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void missingEndEndBeforeOrAtStartAndEndPastTheWindowAreRefused() {
        // An end of 0 counts as no end chosen.
        assertEquals(text(R.string.select_end_time), confirm(entry(0, 0), 0));
        // The start is an hour after the end, so the order is refused.
        assertEquals(text(R.string.end_time_less_then_start), confirm(entry(END + HOUR, END), 0));
        // An end equal to the start is refused with its own message.
        assertEquals(text(R.string.end_time_equals_start_time), confirm(entry(END, END), 0));
        // The end is moved one minute later on the wheel, past END, and the message names END as
        // the latest allowed time.
        assertEquals(text(R.string.not_allowed) + DtcoUtils.formatDateTime(END), confirm(entry(END - HOUR, END), 1));
    }

    @Test
    public void anEditedEntryKeepsInsideTheWindow() {
        // In an edit, the start two hours before END lies before activity_min, an hour before END,
        // so the first refusal names activity_min.
        Intent edit = entry(END - 2 * HOUR, END).putExtra("formodification", "true").putExtra("position", 1)
                .putExtra("activity_min", END - HOUR).putExtra("activity_max", END).putExtra("activity_type", "02");
        assertEquals(text(R.string.not_allowed_from) + DtcoUtils.formatDateTime(END - HOUR), confirm(edit, 0));
        // The same Intent is reused with the start moved to half an hour before END, inside the
        // window. Then one more minute on the wheel passes activity_max, so the refusal names END.
        edit.putExtra("activity_start", END - HOUR / 2).putExtra("activity_start_disp", END - HOUR / 2);
        assertEquals(text(R.string.not_allowed) + DtcoUtils.formatDateTime(END), confirm(edit, 1));
    }

    @Test
    public void aSixthCountryIsRefused() {
        // Five countries are already chosen, written as semicolon-separated codes.
        Intent intent = entry(END - HOUR, END).putExtra("countries_selected", "01;02;03;04;05");
        Activity screen = Robolectric.buildActivity(SetActivityDateTime.class, intent).setup().get();
        screen.findViewById(R.id.select_country).performClick();
        // The screen started by select_country is answered with "DE", as if the user chose it
        // there, and this sixth country is refused.
        Shadows.shadowOf(screen).receiveResult(Shadows.shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("country", "DE"));
        assertEquals(text(R.string.max_countries), ShadowToast.getTextOfLatestToast());
    }
}
