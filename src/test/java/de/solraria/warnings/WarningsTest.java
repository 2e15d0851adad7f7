package de.solraria.warnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.solraria.DTCO_3_DOT_0.Notifier;
import de.solraria.DTCO_3_DOT_0.warnings_3_Dot_0.Warnings_3_Dot_0;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class WarningsTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // The static link state is reset before each test so every test starts with no link.
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /** A 2.2 DTCO holding warnings 03 and 0A, and a code 00 that names no text. */
    private void startWithWarnings() throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        state.setProperty("phone.dtco.version", "2.2");
        state.setProperty("warnings.codes", "03 0A 00");
        phone.start(state);
        // the service polls once Home's link is up
        for (int i = 0; i < 50 && !(phone.top() instanceof Warnings); i++) {
            phone.advance(100);
        }
        phone.settle();
    }

    @Test
    public void pollReplyOpensTheWarningsWithTheirTexts() throws Exception {
        startWithWarnings();

        assertTrue(phone.top() instanceof Warnings);
        ListView list = (ListView) phone.top().findViewById(R.id.warnings_list);
        String[] texts = phone.top().getResources().getStringArray(R.array.fault_data);
        assertEquals(2, list.getAdapter().getCount());
        // The text index is the code minus one: 03 gives texts[2], and 0A, which is ten, gives
        // texts[9]. Code 00 has no text and is left out, so the list has two rows.
        assertEquals(texts[2], list.getAdapter().getItem(0));
        assertEquals(texts[9], list.getAdapter().getItem(1));
    }

    @Test
    public void acknowledgingAWarningClearsItOnTheDtco() throws Exception {
        startWithWarnings();
        phone.step("tap:warning_delete");
        phone.step("tap:ok_ack");

        assertEquals("", phone.standIn().get("warnings.codes"));
        assertTrue(phone.top() instanceof Home);
    }

    @Test
    public void aMessageForThe30WarningsBeforeTheirLinkIsUpIsDropped() {
        Warnings_3_Dot_0 screen = Robolectric.buildActivity(Warnings_3_Dot_0.class).create().get();
        // There is no assertion: the test passes as long as delivering to a screen that is only
        // created, before its link is up, throws nothing.
        Notifier.getInstance().deliver(screen, "22FD02");
    }
}
