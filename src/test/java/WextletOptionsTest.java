/*
 * Runs folders, Options and Exit for one subscriber, olive, in name order through a shared static
 * MIDlet. a_ leaves the client disconnected, which b_ relies on when it expects the main list to
 * read Offline. c_ only exits. The helpers open screens from the main list, whatever its Online or
 * Offline title.
 */
import static org.junit.Assert.*;


import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Folders, Options and Exit in order, for one registered subscriber.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WextletOptionsTest {

    static MIDlet w;

    static void send(String to, String text) throws Exception {
        Emulator.select(Emulator.mainList(w), "New Wext");
        MessageComposer c = (MessageComposer) Emulator.screen(w, "New wext");
        ((javax.microedition.lcdui.TextField) c.get(0)).setString(to);
        c.messageField.setString(text);
        Emulator.press(c, "Send");
    }

    static void option(String row) throws Exception {
        Emulator.select(Emulator.mainList(w), "Options");
        Emulator.select(Emulator.screen(w, "Options"), row);
    }

    @Test
    public void a_foldersOpenDeleteAndDeleteAll() throws Exception {
        Emulator.startServer();
        w = Emulator.start("Wextlet");
        Emulator.register(w, "olive");
        send("zed", "hi");
        List sent = Emulator.folder(w, RecordStorage.sentboxStoreName);
        List reports = Emulator.folder(w, RecordStorage.reportboxStoreName);
        Emulator.row(reports, "SEND ERROR: Unknown recipient zed");
        // An unknown recipient yields a send-error report, yet the wext is still listed in Sent.
        Emulator.row(sent, "zed-hi");

        option("Disconnect");
        Emulator.press(Emulator.current(w), "Back");
        // Sent while disconnected, so the wext stays in Outbox. Selecting an Outbox row keeps the
        // list current instead of opening a viewer.
        send("bob", "later");
        Emulator.select(Emulator.mainList(w), "Outbox");
        List outbox = (List) Emulator.screen(w, "Outbox");
        Emulator.select(outbox, "bob-later");
        assertSame(outbox, Emulator.current(w));
        Emulator.press(outbox, "Delete");
        assertEquals(-1, indexOf(outbox, "bob-later"));
        Emulator.press(outbox, "Back");

        Emulator.select(Emulator.mainList(w), "Sent");
        Emulator.select(Emulator.screen(w, "Sent"), "zed-hi");
        Displayable viewer = Emulator.screen(w, "Wext");
        // The Sent viewer has no "From:" line, unlike the Inbox viewer.
        assertEquals("Recipients: zed\nWext message:\nhi", ((StringItem) ((MessageViewer) viewer).get(0)).getText());
        Emulator.press(viewer, "Back");
        Emulator.press(Emulator.screen(w, "Sent"), "Delete");
        assertEquals(-1, indexOf(sent, "zed-hi"));
        Emulator.press(sent, "Back");

        Emulator.select(Emulator.mainList(w), "Reports");
        Emulator.press(Emulator.screen(w, "Report"), "Delete All");
        assertEquals(0, reports.size());
        Emulator.press(reports, "Back");
    }

    @Test
    public void b_optionsConnectPreferencesResetAndReregister() throws Exception {
        MessageClient client = (MessageClient) Emulator.field(w, "store");
        assertEquals("Wext  (Offline)", Emulator.mainList(w).getTitle());
        option("Connect");
        List main = (List) Emulator.field(w, "mainList");
        Emulator.waitFor(() -> main.getTitle().equals("Wext  (Online)"));

        Emulator.select(Emulator.current(w), "Preferences");
        PreferencesForm2 prefs = (PreferencesForm2) Emulator.screen(w, "Preferences");
        assertEquals("127.0.0.1", prefs.serverIpField.getString());
        assertEquals("15", prefs.ackTimeoutField.getString());
        assertEquals("25", prefs.pingIntervalField.getString());
        prefs.ackTimeoutField.setString("");
        Emulator.press(prefs, "Update");
        // An empty ack timeout is rejected with a ticker error and nothing is applied.
        assertTrue(Emulator.ticker(w).startsWith("Error on updating values..."));
        prefs.ackTimeoutField.setString("20");
        prefs.pingIntervalField.setString("5");
        Emulator.press(prefs, "Update");
        Emulator.screen(w, "Options");
        assertEquals(20000, client.getAckTimeout());
        // Conversions: 20 seconds gives 20 × 1000 = 20000 ms, and 5 minutes gives 5 × 60000 =
        // 300000 ms.
        assertEquals(300000, client.getPingInterval());
        Emulator.select(Emulator.current(w), "Preferences");
        Emulator.press(Emulator.screen(w, "Preferences"), "Back");
        Emulator.press(Emulator.screen(w, "Options"), "Back");

        option("Reset Data");
        Emulator.screen(w, "WextMobile Setup 1");
        assertNull(RecordStorage.getBytes("Wext.SubscriberID", null));
        // Reset Data clears the stored subscriber id and restores the 15000 ms ack timeout as
        // well.
        assertEquals(15000, client.getAckTimeout());
        Emulator.register(w, "olive");

        option("Disconnect");
        Emulator.select(Emulator.current(w), "Reregister");
        Emulator.screen(w, "WextMobile Setup 1");
        Emulator.register(w, "olive");
    }

    @Test
    public void c_exit() throws Exception {
        Emulator.select(Emulator.mainList(w), "Exit");
        Emulator.waitFor(() -> Emulator.ended(w));
    }

    /**
     * Matches the whole row text exactly and gives -1 when it is absent, so a deleted row can be
     * asserted gone.
     */
    static int indexOf(List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                return i;
            }
        }
        return -1;
    }
}
