import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * B1 to B11 in order, for one blogger.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlogletTest {

    static final String phone = "+15550001111";
    static MIDlet b;

    static Displayable shown(String field) throws Exception {
        Object screen = Emulator.field(b, field);
        return (Displayable) Emulator.waitFor(() -> Emulator.current(b) == screen ? screen : null);
    }

    static List folder(String store) throws Exception {
        return (List) ((Hashtable) Emulator.field(b, "folderLists")).get(store);
    }

    static String alert() throws Exception {
        return ((Alert) Emulator.waitFor(() -> Emulator.current(b) instanceof Alert ? Emulator.current(b) : null)).getString();
    }

    @Test
    public void a_startConnectsThenShowsSetup() throws Exception {
        // a server that takes the connection and says nothing keeps the connecting screen up
        ServerSocket silent = new ServerSocket(16001, 5, InetAddress.getByName("127.0.0.1"));
        b = Emulator.start("Bloglet");
        Socket held = silent.accept();
        Emulator.press(shown("connectingForm"), "CANCEL");
        List connect = (List) shown("connectList");
        silent.close();
        Emulator.startServer();
        Emulator.select(connect, "Connect");
        shown("setupList");
        held.close();
    }

    @Test
    public void b_needAPassword() throws Exception {
        Emulator.select(shown("setupList"), "I need a password");
        PhoneNumberForm form = (PhoneNumberForm) Emulator.screen(b, "PhoneNumberForm");
        Emulator.press(form, "Cancel");
        Emulator.select(shown("setupList"), "I need a password");
        form = (PhoneNumberForm) Emulator.screen(b, "PhoneNumberForm");
        form.phoneField.setString("+1555");
        Emulator.press(form, "OK");
        assertEquals("Invalid phone number...", form.statusItem.getText());
        Emulator.serverOutput.reset();
        form.phoneField.setString(phone);
        Emulator.press(form, "OK");
        shown("setupList");
        assertNotNull(Emulator.passcode(phone));
    }

    @Test
    public void c_gotSmsPassword() throws Exception {
        Emulator.select(shown("setupList"), "Got SMS password");
        PreferencesForm form = (PreferencesForm) Emulator.screen(b, "PreferencesForm");
        assertEquals(phone, form.phoneField.getString());
        form.passwordField.setString("nope");
        Emulator.press(form, "OK");
        Emulator.waitFor(() -> form.statusItem.getText().equals("Wrong passcode"));
        form.passwordField.setString(Emulator.passcode(phone));
        Emulator.press(form, "OK");
        shown("registerForm");
    }

    @Test
    public void d_blogProfile() throws Exception {
        BlogProfileForm form = (BlogProfileForm) shown("registerForm");
        form.userNameField.setString("pat");
        Emulator.press(form, "OK");
        assertEquals("Invalid values!", form.statusItem.getText());
        form.blogTitleField.setString("Pat's days");
        Emulator.press(form, "OK");
        List main = (List) shown("mainList");
        assertEquals("PocketPost  (Online)", main.getTitle());
        assertEquals("pat", MessageClient.getBlogId());
        assertEquals("Pat's days", MessageClient.getBlogTitle());
        assertEquals(180, ((MessageClient) Emulator.field(b, "session")).getMaxTextLength());
    }
}
