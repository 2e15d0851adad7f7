/*
 * Feeds TachoParser hand-built hex replies and checks what it decodes. The cases are names in a
 * code page given per block, a card number, activity codes mapped to record types, counter
 * durations including the unavailable value, and weekly fields by slot. The last test checks which
 * stored DTCO versions count as able to read the activity.
 */
package de.solraria.util.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.solraria.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TachoParser's decoding of the replies that the counter chain reads (J17). */
@RunWith(RobolectricTestRunner.class)
public class TachoParserCounterRepliesTest {

    /**
     * Builds one name block: the code-page byte, then 35 characters as two hex digits each, padded
     * with 00. Each character must fit in one byte, as Ü (0xDC) does.
     */
    private static String block(String codePage, String text) {
        StringBuilder sb = new StringBuilder(codePage);
        for (int i = 0; i < 35; i++) {
            sb.append(String.format("%02X", i < text.length() ? (int) text.charAt(i) : 0));
        }
        return sb.toString();
    }

    @Test
    public void driverNameCardNumberAndActivityReplies() {
        // The two blocks, surname then first name, are joined with a space.
        assertEquals("MÜLLER JÖRG", TachoParser.decodeText("62F931" + block("01", "MÜLLER") + block("01", "JÖRG")));
        // the code page is a byte like the rest: 0D is ISO-8859-13, where DE is Ž
        assertEquals("ŽILINSKAS JONAS", TachoParser.decodeText("62F931" + block("0D", "\u00DEILINSKAS") + block("0D", "JONAS")));
        // decodeHexString turns the hex after the header into ASCII text.
        assertEquals("DF00000123456700", TachoParser.decodeHexString("62F916" + "44463030303030313233343536373030"));
        // F903 activity codes to the record types that the counter shows: rest, availability, work, driving
        assertEquals(2, TachoParser.parseActivityType("62F90300"));
        assertEquals(4, TachoParser.parseActivityType("62F90301"));
        assertEquals(3, TachoParser.parseActivityType("62F90302"));
        assertEquals(1, TachoParser.parseActivityType("62F90303"));
        // A reply without the activity byte gives 0.
        assertEquals(0, TachoParser.parseActivityType("62F903"));
    }

    @Test
    public void counterDurationsAndTheUnavailableValue() {
        String fd8f = "62FD8F" + "0096" + "0186" + "FFFF";
        // Durations are minutes: 0x0096 = 150 gives 02:30 and 0x0186 = 390 gives 06:30. parseHex
        // reads the characters between the two offsets.
        assertEquals("02:30", TachoParser.formatDuration(TachoParser.parseHex(fd8f, 6, 10)));
        assertEquals("06:30", TachoParser.formatDuration(TachoParser.parseHex(fd8f, 10, 14)));
        // Hours are not wrapped at 24: 6005 minutes give 100:05.
        assertEquals("100:05", TachoParser.formatDuration(6005));
        // FFFF: no value, shown empty
        assertEquals("", TachoParser.formatDuration(TachoParser.parseHex(fd8f, 14, 18)));
    }

    @Test
    public void weeklyFieldsGoToTheirSlotsOutOfOrder() {
        StringBuilder fd8d = new StringBuilder("62FD8D");
        for (int i = 1; i <= 15; i++) {
            // Field i holds i hours, so each getter's result shows which field it reads.
            fd8d.append(String.format("%04X", i * 60));
        }
        fd8d.append("0000");
        ActivityNames names = TachoParser.parseActivityNames(fd8d.toString());
        assertEquals("01:00", names.getDurationOfNextWeeklyRestPeriod());
        assertEquals("04:00", names.getRemainingTimeTillNextWeeklyRestPeriod());
        assertEquals("05:00", names.getOpenCompensationInTheLastWeek());
        assertEquals("10:00", names.getOpenCompensationInTheSecondWeekBeforeLast());
        // Slot 6 of the daily totals holds field 4, which is 240 minutes.
        assertEquals(240, TachoParser.parseDailyTotals(fd8d.toString()).getSlot6());
    }

    @Test
    public void versionsThatReadTheActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // Each row is major, minor, build and the expected answer: 2.0 needs build 39 or later,
        // 2.1 is accepted, and 1.4.99 and 3.0 are refused.
        String[][] versions = {{"2", "0", "38", "false"}, {"2", "0", "39", "true"}, {"2", "1", "0", "true"},
                {"1", "4", "99", "false"}, {"3", "0", "", "false"}};
        for (String[] v : versions) {
            Preferences.putString(context, "DTCOVersion1", v[0]);
            Preferences.putString(context, "DTCOVersion2", v[1]);
            Preferences.putString(context, "DTCOVersion3", v[2]);
            assertEquals(v[0] + "." + v[1] + "/" + v[2], Boolean.parseBoolean(v[3]), TachoParser.isVersionSupported(context));
        }
    }
}
