/*
 * Robolectric tests that store an upload card number, open the VDO counter through
 * VdoCounterReadTest.openCounter and tap send. A number other than the DTCO's card must show the
 * cards_not_match dialog, whose button leaves the counter. The DTCO's own card must instead
 * disable the send button and show no dialog.
 */
package de.solraria.vdocounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;

/** J27: the counter's send button checks that the upload card is the card in the DTCO. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class SendDataCardCheckTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // Home.connectionState is static, so it can carry over between tests; resetting it makes
        // each test start like a new app process.
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        // Runs after each test, failed or not, so the Launcher is always stopped before the next
        // one starts.
        phone.stop();
    }

    @Test
    public void anotherUploadCardShowsCardsNotMatchAndClosesTheCounter() throws Exception {
        // Stored before the counter opens, so the tap compares against it; DF00000999999900
        // differs from DF00000123456700, the card VdoCounterReadTest reads from the DTCO.
        Preferences.putString(RuntimeEnvironment.getApplication(), "driverUploadCardNumber", "DF00000999999900:::");
        VdoCounterReadTest.openCounter(phone, "2.2.43");
        phone.step("tap:sendDataBtn");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(phone.top().getString(R.string.cards_not_match),
                ((TextView) dialog.findViewById(R.id.dni_text)).getText().toString());
        // The dialog's button must finish the counter, so the top activity is no longer a
        // VdoCounter.
        phone.step("button:dni_button");
        assertFalse(phone.top() instanceof VdoCounter);
    }

    @Test
    public void theDtcoCardLocksTheSendButton() throws Exception {
        // Here the stored value holds DF00000123456700, the same card the DTCO reports.
        Preferences.putString(RuntimeEnvironment.getApplication(), "driverUploadCardNumber", ":::DF00000123456700");
        VdoCounterReadTest.openCounter(phone, "2.2.43");
        phone.step("tap:sendDataBtn");

        assertTrue(phone.top() instanceof VdoCounter);
        assertFalse(phone.top().findViewById(R.id.sendDataBtn).isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog was shown in this test, so both null and a
        // closed dialog count as no dialog.
        assertTrue(dialog == null || !dialog.isShowing());
    }
}
