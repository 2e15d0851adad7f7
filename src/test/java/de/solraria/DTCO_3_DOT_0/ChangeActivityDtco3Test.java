/*
 * Drives the app through the Launcher on a DTCO reporting version 3.0.43 and checks the counter
 * screen around the change-activity tap. The spinner appears on the tap; seven seconds later the
 * counter is still on top and the spinner is hidden.
 */
package de.solraria.DTCO_3_DOT_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.vdocounter.VdoCounter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;

/**
 * J18 and J19 on a 3.0 DTCO: the counter's change-activity tap starts ChangeActivityService,
 * whose card check is an empty request in this checkout; the DTCO refuses it, and neither the
 * change screen nor the pairing opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class ChangeActivityDtco3Test {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // Home.connectionState is static and outlives a test, so each test starts from 0 as a
        // fresh process would.
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    @Test
    public void changeActivityTapRunsTheServiceAsFarAsItsEmptyCardCheck() throws Exception {
        // Reuses VdoCounterReadTest.openCounter so that this test begins on the same counter
        // screen, where the change button must be visible.
        de.solraria.vdocounter.VdoCounterReadTest.openCounter(phone, "3.0.43");
        View change = phone.top().findViewById(R.id.change_activity);
        assertEquals(View.VISIBLE, change.getVisibility());

        phone.step("tap:change_activity");
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.spinnerImg).getVisibility());
        // the phone (the launcher) runs the service that the tap started
        phone.step("wait:7");

        // After the wait the spinner is cleared, yet no screen has replaced VdoCounter.
        assertTrue(phone.top() instanceof VdoCounter);
        assertEquals(View.GONE, phone.top().findViewById(R.id.spinnerImg).getVisibility());
    }
}
