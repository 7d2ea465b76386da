import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New Wext, Snap-a-pic, Inbox and server pushes in order, by one Wextlet playing several
 * subscribers in turn (Reset Data, register again); the server queues what an offline subscriber
 * is sent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WextletMessagingTest {

    /**
     * Only a_ assigns this. b_ to d_ depend on it and on the subscriber a_ ends as (bob).
     */
    static MIDlet w;

    static MessageComposer compose() throws Exception {
        Emulator.select(Emulator.screen(w, "Wext  (Online)"), "New Wext");
        return (MessageComposer) Emulator.screen(w, "New wext");
    }

    /**
     * MIDP does not fire ItemStateListener for programmatic setString, so the change is reported
     * by hand. The composer adds and removes recipient fields in response, as the size asserts
     * below trace.
     */
    static void type(MessageComposer c, int item, String text) {
        TextField field = (TextField) c.get(item);
        field.setString(text);
        c.itemStateChanged(field);
    }

    /** From the main menu: a folder, then its row starting with this text. */
    static MessageViewer open(String title, String row) throws Exception {
        Emulator.select(Emulator.screen(w, "Wext  (Online)"), title);
        List list = (List) Emulator.screen(w, title);
        Emulator.select(list, list.getString(Emulator.row(list, row)));
        return (MessageViewer) Emulator.screen(w, "Wext");
    }

    @Test
    public void a_newWextGoesOutboxToSentAndToEachRecipient() throws Exception {
        // Registering bob and carol first makes them known recipients. Each Reset Data returns the
        // app to setup, and the app ends registered as alice.
        Emulator.startServer();
        w = Emulator.start("Wextlet");
        Emulator.register(w, "bob");
        Emulator.resetData(w);
        Emulator.register(w, "carol");
        Emulator.resetData(w);
        Emulator.register(w, "alice");

        MessageComposer c = compose();
        assertEquals(2, c.size());
        c.messageField.setString("hello");
        Emulator.press(c, "Send");
        assertSame(c, Emulator.current(w));

        // Trace: 2 items to start (one recipient field plus the message field). Filling "bob" adds
        // an empty field (3). Filling "dave" and then "carol" brings it to 5. Clearing "dave"
        // removes that field (4), and "carol" shifts to index 1.
        type(c, 0, "bob");
        assertEquals(3, c.size());
        type(c, 1, "dave");
        type(c, 2, "carol");
        assertEquals(5, c.size());
        type(c, 1, "");
        assertEquals(4, c.size());
        assertEquals("carol", ((TextField) c.get(1)).getString());

        c.messageField.setString("  ");
        Emulator.press(c, "Send");
        assertSame(c, Emulator.current(w));
        c.messageField.setString("hello");
        Emulator.press(c, "Send");
        Emulator.screen(w, "Wext  (Online)");

        List outbox = Emulator.folder(w, RecordStorage.outboxStoreName);
        List sent = Emulator.folder(w, RecordStorage.sentboxStoreName);
        // Read straight after Send, the wext heads Outbox. Once it shows in Sent, no Outbox row
        // may still begin "bob,carol", so it was moved rather than copied. The cleared "dave" is
        // not among the recipients.
        assertEquals("bob,carol-hello", outbox.getString(0));
        Emulator.row(sent, "bob,carol-hello");
        for (int i = 0; i < outbox.size(); i++) {
            assertFalse(outbox.getString(i).startsWith("bob,carol"));
        }

        Thread.sleep(2500);
        Emulator.resetData(w);
        Emulator.register(w, "bob");
        List inbox = Emulator.folder(w, RecordStorage.inboxStoreName);
        // The wext alice sent while bob was offline was queued by the server and is expected as
        // the first Inbox row once bob registers.
        assertEquals(0, Emulator.row(inbox, "alice:hello"));
    }

    @Test
    public void b_snapAPicAttachesAPictureThatTravels() throws Exception {
        MessageComposer c = compose();
        Emulator.press(c, "Snap-a-pic...");
        Form camera = (Form) Emulator.screen(w, "Take a picture");
        Emulator.waitFor(() -> camera.size() == 2);
        Emulator.press(camera, "Cancel");
        assertSame(c, Emulator.screen(w, "New wext"));
        assertNull(c.attachedImage);

        Emulator.press(c, "Snap-a-pic...");
        Form again = (Form) Emulator.screen(w, "Take a picture");
        Emulator.waitFor(() -> again.size() == 2);
        Emulator.press(again, "Capture Small");
        Emulator.waitFor(() -> c.attachedImage != null);
        Emulator.screen(w, "New wext");
        // The message text is then overwritten, yet c_ checks that alice receives a 160-pixel-wide
        // picture, so the attachment is held apart from the text.
        assertEquals("  Image Attached", c.messageField.getString());
        type(c, 0, "alice");
        c.messageField.setString("a picture");
        Emulator.press(c, "Send");
        Emulator.row(Emulator.folder(w, RecordStorage.sentboxStoreName), "alice-a picture");
    }

    @Test
    public void c_inboxViewerRepliesForwardsAndShowsDetails() throws Exception {
        List inbox = Emulator.folder(w, RecordStorage.inboxStoreName);
        int row = Emulator.row(inbox, "alice:hello");
        assertSame(Emulator.field(w, "newImage"), inbox.getImage(row));
        MessageViewer viewer = open("Inbox", "alice:hello");
        assertTrue(((StringItem) viewer.get(0)).getText().startsWith("From: alice\nRecipients: bob,carol\nWext message:\nhello"));
        // Opening the row swaps its icon from newImage to oldImage, so viewing marks the wext
        // read.
        assertSame(Emulator.field(w, "oldImage"), inbox.getImage(Emulator.row(inbox, "alice:hello")));

        Emulator.press(viewer, "Reply...");
        MessageComposer c = (MessageComposer) Emulator.screen(w, "New wext");
        assertEquals("alice", ((TextField) c.get(0)).getString());
        Emulator.press(c, "Back");
        Emulator.press(open("Inbox", "alice:hello"), "Reply All...");
        // The same composer c is asserted after Reply All and Forward, so the app is expected to
        // reuse one instance. Reply All takes the Recipients line (bob, carol), not the sender
        // alice.
        assertEquals("bob", ((TextField) c.get(0)).getString());
        assertEquals("carol", ((TextField) c.get(1)).getString());
        c.messageField.setString("to all");
        Emulator.press(c, "Send");
        Emulator.row(Emulator.folder(w, RecordStorage.sentboxStoreName), "bob,carol-to all");
        Emulator.press(open("Inbox", "alice:hello"), "Forward...");
        assertEquals("", ((TextField) c.get(0)).getString());
        assertEquals("hello", c.messageField.getString());
        Emulator.press(c, "Back");

        viewer = open("Inbox", "alice:hello");
        Emulator.press(viewer, "Wext details");
        Form details = (Form) Emulator.screen(w, "Wext details");
        assertTrue(((StringItem) details.get(0)).getText().startsWith("Date: "));
        Emulator.press(details, "Back");
        assertSame(viewer, Emulator.screen(w, "Wext"));
        Emulator.press(viewer, "Back");
        Emulator.press(Emulator.screen(w, "Inbox"), "Back");

        Thread.sleep(2500);
        Emulator.resetData(w);
        Emulator.register(w, "alice");
        MessageViewer pictured = open("Inbox", "bob:a picture");
        Emulator.press(pictured, "View Image");
        ImageViewer image = (ImageViewer) Emulator.screen(w, "View picture");
        assertEquals(160, image.image.getWidth());
        Emulator.press(image, "Zoom In");
        assertEquals(2, image.zoomLevel);
        Emulator.press(image, "Zoom Out");
        Emulator.press(image, "Zoom Out");
        assertEquals(0, image.zoomLevel);
        Emulator.press(image, "Done");
        assertSame(pictured, Emulator.screen(w, "Wext"));
    }

    @Test
    public void d_serverPushesLandInInboxOrReports() throws Exception {
        // These Backs leave c_'s picture viewer and alice's Inbox.
        Emulator.press(Emulator.screen(w, "Wext"), "Back");
        Emulator.press(Emulator.screen(w, "Inbox"), "Back");
        List reports = Emulator.folder(w, RecordStorage.reportboxStoreName);
        // Bob read alice's "hello" in a_. The acknowledgement produced a receipt naming bob, which
        // was held until alice registered again in c_.
        Emulator.row(reports, "RECEIPT FROM bob");

        Emulator.server.push("alice 2 0 ErrorCode=4;ErrorText=Undeliverable");
        Emulator.server.push("alice 1 1 ErrorCode=3;ErrorText=Rejected");
        Emulator.server.push("alice 1 10 - Your friends miss you");
        Emulator.row(reports, "SEND ERROR: Undeliverable");
        Emulator.row(reports, "AUTH ERROR (3) : Rejected");
        List inbox = Emulator.folder(w, RecordStorage.inboxStoreName);
        assertSame(Emulator.field(w, "newImage"), inbox.getImage(Emulator.row(inbox, "NTF: Your friends mi")));

        Emulator.select(Emulator.screen(w, "Wext  (Online)"), "Inbox");
        Emulator.select(Emulator.screen(w, "Inbox"), "NTF: Your friends mi");
        Form notice = (Form) Emulator.screen(w, "Blog");
        assertEquals("Your friends miss you", ((StringItem) notice.get(0)).getText());
        Emulator.press(notice, "Back");
        Emulator.screen(w, "Options");

        Emulator.server.push("alice 1 0 ErrorCode=9;ErrorText=Busy");
        Emulator.waitFor(() -> Emulator.ticker(w).equals("Busy"));
    }
}
