/*
 * Drives the Bloglet MIDlet in MicroEmulator through the Emulator helpers, the way a user would,
 * from first connection to Reset State. JUnit runs the tests in name order, and they share the
 * static MIDlet and the server. Each test therefore starts on the screen, stored settings and
 * messages left by the one before it. Tests j_ and k_ end the MIDlet, so k_ and l_ start a fresh
 * instance that reads the settings already saved.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
 * Bloglet from its start to Reset State, in order, for one blogger.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlogletTest {

    /**
     * Alias for every passcode request and prefix of every line the server pushes; the preferences
     * form and the About text are checked against it.
     */
    static final String phone = "+15550001111";
    /**
     * Holds the running MIDlet across tests; k_ and l_ replace it because j_ and k_ end the
     * instance before them.
     */
    static MIDlet b;

    /**
     * Reads the MIDlet's private field once, then polls until that very object is current. Because
     * it compares by identity, another screen with the same title never matches, and a miss fails
     * after the 30 s wait.
     */
    static Displayable shown(String field) throws Exception {
        Object screen = Emulator.field(b, field);
        return (Displayable) Emulator.waitFor(() -> Emulator.current(b) == screen ? screen : null);
    }

    /**
     * Waits for any Alert to be current and gives its text. It does not check which alert, so
     * callers use it right after the action that raises one.
     */
    static String alert() throws Exception {
        return ((Alert) Emulator.waitFor(() -> Emulator.current(b) instanceof Alert ? Emulator.current(b) : null)).getString();
    }

    /**
     * A listener that accepts and never answers keeps the connecting screen up long enough to
     * press CANCEL. The real server then takes the same port for the retry from connectList.
     */
    @Test
    public void a_startConnectsThenShowsSetup() throws Exception {
        // a server that takes the connection and says nothing keeps the connecting screen up
        ServerSocket silent = new ServerSocket(16001, 5, InetAddress.getByName("127.0.0.1"));
        b = Emulator.start("Bloglet");
        // Blocks until the MIDlet connects, so CANCEL is pressed only once a connection is really
        // pending.
        Socket held = silent.accept();
        Emulator.press(shown("connectingForm"), "CANCEL");
        List connect = (List) shown("connectList");
        // Closing the listener frees port 16001 so that startServer can bind it; the accepted
        // socket stays open until setupList shows.
        silent.close();
        Emulator.startServer();
        Emulator.select(connect, "Connect");
        shown("setupList");
        held.close();
    }

    @Test
    public void b_needAPassword() throws Exception {
        // The first visit only checks that Cancel returns to the setup list. The second visit
        // submits a number.
        Emulator.select(shown("setupList"), "I need a password");
        PhoneNumberForm form = (PhoneNumberForm) Emulator.screen(b, "PhoneNumberForm");
        Emulator.press(form, "Cancel");
        Emulator.select(shown("setupList"), "I need a password");
        form = (PhoneNumberForm) Emulator.screen(b, "PhoneNumberForm");
        form.phoneField.setString("+1555");
        Emulator.press(form, "OK");
        // No wait is needed: the length check sets the status during the press itself.
        assertEquals("Invalid phone number...", form.statusItem.getText());
        // Clears the server log so passcode() scans only output from this request onward.
        Emulator.serverOutput.reset();
        form.phoneField.setString(phone);
        Emulator.press(form, "OK");
        shown("setupList");
        // passcode waits until the server has printed an SMS line with digits for this alias.
        assertNotNull(Emulator.passcode(phone));
    }

    @Test
    public void c_gotSmsPassword() throws Exception {
        // The form comes pre-filled with the number from b_; a wrong passcode is answered
        // asynchronously, hence the wait on the status text.
        Emulator.select(shown("setupList"), "Got SMS password");
        PreferencesForm form = (PreferencesForm) Emulator.screen(b, "PreferencesForm");
        assertEquals(phone, form.phoneField.getString());
        form.passwordField.setString("nope");
        Emulator.press(form, "OK");
        Emulator.waitFor(() -> form.statusItem.getText().equals("Wrong passcode"));
        form.passwordField.setString(Emulator.passcode(phone));
        Emulator.press(form, "OK");
        shown("profileForm");
    }

    @Test
    public void d_blogProfile() throws Exception {
        // A user name alone is rejected on the spot. With a title added, the profile is saved and
        // the main menu shows online.
        BlogProfileForm form = (BlogProfileForm) shown("profileForm");
        form.userNameField.setString("pat");
        Emulator.press(form, "OK");
        assertEquals("Invalid values!", form.statusItem.getText());
        form.blogTitleField.setString("Pat's days");
        Emulator.press(form, "OK");
        List main = (List) shown("mainList");
        assertEquals("PocketPost  (Online)", main.getTitle());
        assertEquals("pat", MessageClient.getBlogId());
        assertEquals("Pat's days", MessageClient.getBlogTitle());
        // The session's maximum text length is read here after the profile is accepted.
        assertEquals(180, ((MessageClient) Emulator.field(b, "session")).getMaxTextLength());
    }

    /**
     * Opens a compose screen from the main menu; shared by e_, g_ and k_.
     */
    static ComposeForm compose() throws Exception {
        Emulator.select(shown("mainList"), "New blog");
        return (ComposeForm) shown("composeForm");
    }

    @Test
    public void e_newBlogWithAPhoto() throws Exception {
        ComposeForm form = compose();
        // An empty compose form does not send: it stays current.
        Emulator.press(form, "Send");
        assertSame(form, Emulator.current(b));
        Emulator.press(form, "Snap-a-pic...");
        Form camera = (Form) Emulator.screen(b, "Take a picture");
        // Waits for the camera form to hold two items before capturing. The compose form then
        // gains a second item once the picture is attached.
        Emulator.waitFor(() -> camera.size() == 2);
        Emulator.press(camera, "Capture Medium");
        Emulator.waitFor(() -> form.size() == 2);
        assertNotNull(form.pictureBytes);
        form.bodyField.setString("First post from the beach");
        Emulator.press(form, "Send");
        shown("mainList");
        List unsent = Emulator.folder(b, RecordStorage.outboxStoreName);
        List blogs = Emulator.folder(b, RecordStorage.sentboxStoreName);
        // The outbox row shows the body cut to 15 characters ("First post from"). It is read
        // without waiting; the message then moves to the sent list and leaves the outbox.
        assertEquals("First post from", unsent.getString(0));
        Emulator.row(blogs, "First post from");
        assertEquals(0, unsent.size());
    }

    @Test
    public void f_goOfflineAndOnline() throws Exception {
        List main = (List) shown("mainList");
        MessageClient session = (MessageClient) Emulator.field(b, "session");
        // the reconnect in a_ left "Go Online" on the menu; online, it swaps back
        Emulator.press(main, "Go Online");
        assertNotNull(Emulator.command(main, "Go Offline"));
        Emulator.press(main, "Go Offline");
        // Going offline takes effect at once: the flag, the title and the ticker are checked
        // straight after the press.
        assertFalse(session.connected);
        assertEquals("PocketPost  (Offline)", main.getTitle());
        assertEquals("Disconnected.", Emulator.ticker(b));
        Emulator.press(main, "Go Online");
        // Going online is asynchronous, so the test waits for both the title and the swapped
        // command.
        Emulator.waitFor(() -> main.getTitle().equals("PocketPost  (Online)") && Emulator.command(main, "Go Offline") != null);
    }

    @Test
    public void g_unsentAndMyBlogs() throws Exception {
        Emulator.select(shown("mainList"), "Comments");
        // Empty Comments and Unsent folders raise alerts instead of opening a list.
        assertEquals("No comments", alert());
        Emulator.select(shown("mainList"), "Unsent");
        assertEquals("No unsent blogs", alert());

        Emulator.select(shown("mainList"), "Read My blogs");
        List blogs = (List) Emulator.screen(b, "My Blogs");
        Emulator.select(blogs, "First post from");
        BlogViewer viewer = (BlogViewer) Emulator.screen(b, "Blog");
        // Item 1 of the viewer holds the body text; h_ finds a comment's text at item 0.
        assertEquals("First post from the beach", ((StringItem) viewer.get(1)).getText());
        Emulator.press(viewer, "View Image");
        ImageViewer image = (ImageViewer) Emulator.screen(b, "View picture");
        // The 320-pixel width is what the "Capture Medium" photo taken in e_ yields.
        assertEquals(320, image.image.getWidth());
        Emulator.press(image, "Done");
        Emulator.press(Emulator.screen(b, "Blog"), "Back");
        // Delete All empties the sent list, which is why "Read My blogs" later gives "No Blogs".
        Emulator.press(Emulator.screen(b, "My Blogs"), "Delete All");
        assertEquals(0, blogs.size());
        Emulator.press(blogs, "Back");

        Emulator.press(shown("mainList"), "Go Offline");
        // While offline, a sent message stays in the outbox, so Unsent lists it.
        compose().bodyField.setString("Not yet");
        Emulator.press(shown("composeForm"), "Send");
        Emulator.select(shown("mainList"), "Unsent");
        List unsent = (List) Emulator.screen(b, "Unsent");
        // Choosing an unsent row returns to the main menu; Delete on the Unsent screen then leaves
        // the list empty.
        Emulator.select(unsent, "Not yet");
        shown("mainList");
        Emulator.select(shown("mainList"), "Unsent");
        Emulator.press(Emulator.screen(b, "Unsent"), "Delete");
        assertEquals(0, unsent.size());
        Emulator.press(unsent, "Back");
        Emulator.select(shown("mainList"), "Read My blogs");
        assertEquals("No Blogs", alert());
        Emulator.press(shown("mainList"), "Go Online");
        Emulator.waitFor(() -> ((MessageClient) Emulator.field(b, "session")).connected);
    }

    @Test
    public void h_pushedComments() throws Exception {
        // The server pushes a comment line addressed to this phone. It lands in the inbox marked
        // with newIcon.
        Emulator.server.push(phone + " 1 10 - Lovely beach");
        List comments = Emulator.folder(b, RecordStorage.inboxStoreName);
        assertSame(Emulator.field(b, "newIcon"), comments.getImage(Emulator.row(comments, "Lovely beach")));
        Emulator.select(shown("mainList"), "Comments");
        Emulator.select(Emulator.screen(b, "Comments"), "Lovely beach");
        BlogViewer viewer = (BlogViewer) Emulator.screen(b, "Blog");
        assertEquals("Lovely beach", ((StringItem) viewer.get(0)).getText());
        // Opening the comment swaps its row, now row 0, to oldIcon.
        assertSame(Emulator.field(b, "oldIcon"), comments.getImage(0));
        Emulator.press(viewer, "Back");
        Emulator.press(Emulator.screen(b, "Comments"), "Back");
    }

    @Test
    public void i_about() throws Exception {
        Emulator.press(shown("mainList"), "About...");
        Form about = (Form) Emulator.screen(b, "About...");
        String text = ((StringItem) about.get(0)).getText();
        // Memory and storage figures vary between runs, so only the fixed prefix and a later
        // fragment are matched.
        assertTrue(text, text.startsWith("PocketPost Version 1.0.0.5\nNumber: " + phone + "\nBlogger: pat (Pat's days)\nMemory: "));
        assertTrue(text, text.contains(" K\nStorage Space: "));
        Emulator.press(about, "Back");
        shown("mainList");
    }

    @Test
    public void j_updateOffer() throws Exception {
        // An update offer pushed as a comment is listed under the app name and version.
        Emulator.server.push(phone + " 1 124 Application=PocketPost;Version=1.0.0.6;Features=Albums;URL=http://127.0.0.1/pp.jad");
        List comments = Emulator.folder(b, RecordStorage.inboxStoreName);
        Emulator.row(comments, "PocketPost 1.0.0.6");
        // The first pass presses Cancel and the offer can still be opened again. The second pass
        // presses Install, which ends the MIDlet.
        for (int i = 0; i < 2; i++) {
            Emulator.select(shown("mainList"), "Comments");
            Emulator.select(Emulator.screen(b, "Comments"), "PocketPost 1.0.0.6");
            InstallForm form = (InstallForm) Emulator.screen(b, "Ready to Install");
            assertTrue(((StringItem) form.get(0)).getText().startsWith("A new version of 'PocketPost (1.0.0.6)' is ready to be installed. Features:\nAlbums"));
            Emulator.press(form, i == 0 ? "Cancel" : "Install");
        }
        Emulator.waitFor(() -> Emulator.ended(b));
    }

    @Test
    public void k_registeredRunAndServiceCodes() throws Exception {
        // The settings saved earlier take the fresh instance straight to the main menu, which then
        // comes online.
        b = Emulator.start("Bloglet");
        List main = (List) shown("mainList");
        Emulator.waitFor(() -> main.getTitle().equals("PocketPost  (Online)"));

        // A code typed as the body is acted on at Send: this one opens PreferencesForm2, and
        // backing out of it passes through Comments.
        compose().bodyField.setString("*020682-99#");
        Emulator.press(shown("composeForm"), "Send");
        Emulator.press(Emulator.screen(b, "PreferencesForm2"), "Back");
        Emulator.press(Emulator.screen(b, "Comments"), "Back");

        compose().bodyField.setString("*032275-11#");
        Emulator.press(shown("composeForm"), "Send");
        // The second code ends the MIDlet and clears both the blog id and the stored subscriber
        // id.
        Emulator.waitFor(() -> Emulator.ended(b));
        assertEquals("", MessageClient.getBlogId());
        assertNull(RecordStorage.getBytes("Wext.SubscriberID", null));
    }

    @Test
    public void l_resetStateAndExit() throws Exception {
        b = Emulator.start("Bloglet");
        // An alias is stored first so that the test can see Reset State clear it.
        RecordStorage.putString("Wext.Alias", phone);
        Emulator.select(shown("setupList"), "Reset State");
        Emulator.waitFor(() -> Emulator.ended(b));
        assertEquals("", MessageClient.getAlias());

        // After the reset, a new start opens the setup list again, and its Exit command ends the
        // MIDlet.
        b = Emulator.start("Bloglet");
        Emulator.press(shown("setupList"), "Exit");
        Emulator.waitFor(() -> Emulator.ended(b));
    }
}
