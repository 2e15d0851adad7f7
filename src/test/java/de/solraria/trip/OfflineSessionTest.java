/*
 * Checks which screen follows when the DTCO reports a manual-entry window while one offline entry
 * is stored. Entries that overlap the window in any way are kept and sent on to OfflineActivity.
 * An entry wholly before the window is deleted, the offline flag is cleared, and ChangeActivity
 * opens at the window's start.
 */
package de.solraria.trip;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;

import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.hmi.ChangeActivity;
import de.solraria.hmi.OfflineActivity;
import de.solraria.main.activity.Home;
import de.solraria.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** OfflineSession: stored offline entries that overlap the DTCO's window go to the offline screen. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSessionTest {

    /**
     * S is a timestamp in milliseconds, and H is one hour in milliseconds.
     */
    static final long S = 1797310800000L, H = 3600000L;

    /** Stores one offline entry from..to and lets the window s..e arrive; returns the screen opened. */
    public static Intent windowAfterEntry(Home home, long from, long to, long s, long e, boolean dtco3) {
        ManualEntryDatabase db = ManualEntryDatabase.getInstance(home);
        // Each call starts from an empty table, so exactly one entry is present.
        db.deleteManualEntries();
        ContentValues row = new ContentValues();
        row.put("activity_type", "02");
        row.put("start_time", "" + from);
        row.put("end_time", "" + to);
        row.put("start_country", "0D");
        db.insertManualEntry(row);
        Preferences.putString(home, "offline_data", "true");
        // The window's start and end go in as eight hex digits of whole seconds.
        String reply = String.format("7103F0000210%08X%08X0D00", s / 1000, e / 1000);
        if (dtco3) {
            new de.solraria.DTCO_3_DOT_0.OfflineSessionChecker(home, s, e, reply).openOfflineActivity();
        } else {
            new OfflineSession(home, s, e, reply).openOfflineScreen();
        }
        // getNextStartedActivity also takes the intent off the queue, so repeated calls on the
        // same Home each see only their own intent.
        return Shadows.shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void entriesInsideAroundOrAcrossTheWindowAreSentAndOthersDropped() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Against the window S to S+3H, these are an entry inside it, one covering it, one across
        // its start and one across its end.
        long[][] overlapping = {{S + H, S + 2 * H}, {S - H, S + 4 * H}, {S - H, S + H}, {S + H, S + 4 * H}};
        for (long[] entry : overlapping) {
            Intent next = windowAfterEntry(home, entry[0], entry[1], S, S + 3 * H, false);
            assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("true", next.getStringExtra("send_commands_active"));
            assertEquals(1, ManualEntryDatabase.getInstance(home).queryManualEntries().getCount());
        }

        Intent next = windowAfterEntry(home, S - 3 * H, S - 2 * H, S, S + 3 * H, false);
        assertEquals(ChangeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(S, next.getLongExtra("start_time", 0));
        assertEquals(0, ManualEntryDatabase.getInstance(home).queryManualEntries().getCount());
        assertEquals("false", Preferences.getString2(home, "offline_data"));
    }
}
