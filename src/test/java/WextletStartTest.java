/*
 * Runs the app from first start to a registered restart, in name order through a shared static
 * MIDlet. The first run opens the setup screen yet still connects, flagged as needing
 * registration. An alias is requested and the passcode read from the emulated server is confirmed.
 * After exiting and starting again, the main list shows Online directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In order: a first run, registration, then a registered run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WextletStartTest {

    static MIDlet w;

    @Test
    public void a_firstRunShowsSetupAndLogsIn() throws Exception {
        Emulator.startServer();
        w = Emulator.start("Wextlet");
        Emulator.screen(w, "WextMobile Setup 1");
        MessageClient client = (MessageClient) Emulator.field(w, "store");
        Emulator.waitFor(() -> client.connected);
        assertTrue(client.needsRegistration);
    }

    @Test
    public void b_requestRegistrationTextsAPasscode() throws Exception {
        Emulator.select(Emulator.screen(w, "WextMobile Setup 1"), "Request Registration");
        TextBox alias = (TextBox) Emulator.screen(w, "Alias:");
        Emulator.press(alias, "Send...");
        // An empty alias is not sent, so the TextBox stays current. The same TextBox object is
        // shown again on the next request.
        assertSame(alias, Emulator.current(w));
        alias.setString("ghost");
        Emulator.press(alias, "Back");
        Emulator.select(Emulator.screen(w, "WextMobile Setup 1"), "Request Registration");
        alias.setString("alice");
        Emulator.press(alias, "Send...");
        Emulator.screen(w, "WextMobile Setup 1");
        assertNotNull(Emulator.passcode("alice"));
        // Backing out with "ghost" typed must not request a passcode, so the server output has no
        // "SMS to ghost".
        assertFalse(Emulator.serverOutput.toString().contains("SMS to ghost"));
    }

    @Test
    public void c_confirmRegistration() throws Exception {
        Emulator.select(Emulator.screen(w, "WextMobile Setup 1"), "Confirm Registration");
        TextBox pass = (TextBox) Emulator.screen(w, "passcode:");
        Emulator.press(pass, "Back");
        Emulator.select(Emulator.screen(w, "WextMobile Setup 1"), "Confirm Registration");
        pass.setString("wrong");
        Emulator.press(pass, "Send...");
        // A wrong passcode is answered with an error whose text, "Wrong passcode", appears in the
        // ticker.
        Emulator.waitFor(() -> Emulator.ticker(w).equals("Wrong passcode"));

        Emulator.select(Emulator.screen(w, "WextMobile Setup 1"), "Confirm Registration");
        pass.setString(Emulator.passcode("alice"));
        Emulator.press(pass, "Send...");
        Emulator.screen(w, "Wext  (Online)");
        // The server hands out 16-byte subscriber ids.
        assertEquals(16, RecordStorage.getBytes("Wext.SubscriberID", null).length);
    }

    @Test
    public void d_registeredRunShowsMainMenuOnline() throws Exception {
        // The sleep gives the preferences time to be saved before Exit, so the restarted app finds
        // itself registered.
        Thread.sleep(2500); // the preferences are written every 2 s
        Emulator.select(Emulator.current(w), "Exit");
        Emulator.waitFor(() -> Emulator.ended(w));
        MIDlet again = Emulator.start("Wextlet");
        assertSame(Emulator.field(again, "mainList"), Emulator.screen(again, "Wext  (Online)"));
    }
}
