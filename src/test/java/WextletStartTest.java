import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class WextletStartTest {

    @Test
    public void firstRunShowsSetupThenRegisteredRunShowsMainOnline() throws Exception {
        Emulator.startServer();
        MIDlet w = Emulator.start("Wextlet");
        Displayable setup = Emulator.screen(w, "WextMobile Setup 1");
        MessageClient client = (MessageClient) Emulator.field(w, "store");
        Emulator.waitFor(() -> client.connected);

        Emulator.select(setup, "Request Registration");
        TextBox alias = (TextBox) Emulator.screen(w, "Alias:");
        alias.setString("alice");
        Emulator.press(alias, "Send...");
        String code = Emulator.passcode("alice");
        Emulator.select(Emulator.screen(w, "WextMobile Setup 1"), "Confirm Registration");
        TextBox pass = (TextBox) Emulator.screen(w, "passcode:");
        pass.setString(code);
        Emulator.press(pass, "Send...");
        Emulator.screen(w, "Wext  (Online)");
        Thread.sleep(3000);
        Emulator.select(Emulator.current(w), "Exit");
        Emulator.waitFor(() -> Emulator.ended(w));

        MIDlet again = Emulator.start("Wextlet");
        Emulator.screen(again, "Wext  (Online)");
    }
}
