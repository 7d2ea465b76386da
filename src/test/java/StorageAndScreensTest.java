/*
 * Tests RecordStorage and several screens with the Wextlet MIDlet running in MicroEmulator, used
 * only for its record stores and display. No server runs, so actions that need a connection fail.
 * All tests share the one MIDlet and its record stores, started once before the class. They cover
 * preference persistence, message keys across boxes, TaggedList row-and-tag alignment,
 * MessageComposer recipient fields, ImageViewer zoom levels and PhoneNumberForm's length rule.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RecordStorage's rules and the screens' own rules, in MicroEmulator (no server: the MIDlet only
 * provides the record stores and the display).
 */
public class StorageAndScreensTest {

    /**
     * Started once; its Display is passed to the composer and the phone form.
     */
    static MIDlet midlet;

    @BeforeClass
    public static void startEmulator() throws Exception {
        midlet = Emulator.start("Wextlet");
    }

    @Test
    public void preferencesSurviveAReloadAndDeleteAllClearsEverything() throws Exception {
        RecordStorage.putString("Wext.Alias", "zoe");
        RecordStorage.putInt("Wext.ServerPort", 16009);
        RecordStorage.putBytes("Wext.SubscriberID", new byte[] {4, 5});
        // run writes the preferences to the store. The test then nulls the private static cache by
        // reflection, so the next reads must load from the record store.
        new RecordStorage().run();
        Field cache = RecordStorage.class.getDeclaredField("preferences");
        cache.setAccessible(true);
        cache.set(null, null);
        assertEquals("zoe", RecordStorage.getString("Wext.Alias", ""));
        assertEquals(16009, RecordStorage.getInt("Wext.ServerPort", 0));
        assertArrayEquals(new byte[] {4, 5}, RecordStorage.getBytes("Wext.SubscriberID", null));
        // A key that was never stored returns the given default.
        assertArrayEquals(new byte[] {6}, RecordStorage.getBytes("Wext.NeverStored", new byte[] {6}));

        Message m = MessageFactory.createAliasRequest("zoe");
        RecordStorage.addMessage(RecordStorage.inboxStoreName, m);
        // deleteAll clears the preferences and the messages: loading the earlier key then throws
        // InvalidRecordIDException.
        RecordStorage.deleteAll();
        assertEquals("", RecordStorage.getString("Wext.Alias", ""));
        assertNull(RecordStorage.getBytes("Wext.SubscriberID", null));
        try {
            RecordStorage.loadMessage(m.getKey());
            fail();
        } catch (InvalidRecordIDException e) {
        }
    }

    @Test
    public void messageKeysJoinTheBoxRecordAndTheMessageRecord() throws Exception {
        Message first = MessageFactory.createAliasRequest("one");
        Message second = MessageFactory.createAliasRequest("two");
        RecordStorage.addMessage(RecordStorage.reportboxStoreName, first);
        RecordStorage.addMessage(RecordStorage.sentboxStoreName, second);
        // keyLow counts up across boxes: the second message gets the next number even though it is
        // stored in a different box.
        assertEquals(first.keyLow + 1, second.keyLow);
        assertEquals("two", RecordStorage.loadMessage(second.getKey()).headers.get("Alias"));
        // keyHigh is the message's record in its box, so loading that record from the sent box
        // gives back the same key.
        assertEquals(second.getKey(), RecordStorage.loadRecord(RecordStorage.sentboxStoreName, second.keyHigh).getKey());

        RecordStorage.deleteMessage(RecordStorage.reportboxStoreName, first.getKey());
        // Deleting the first message from its box leaves the second one loadable.
        assertEquals("two", RecordStorage.loadMessage(second.getKey()).headers.get("Alias"));
        try {
            RecordStorage.loadMessage(first.getKey());
            fail();
        } catch (InvalidRecordIDException e) {
        }
    }

    @Test
    public void taggedListKeepsTagsAndRowsAligned() throws Exception {
        TaggedList t = new TaggedList("t", List.IMPLICIT, "box");
        t.append("plain", null);
        // Tagged rows go in at the top: after the two inserts the order is b (2-2), a (1-1),
        // plain, so index 1 is "1-1".
        t.insertItem("a", null, "1-1");
        t.insertItem("b", null, "2-2");
        t.setSelectedIndex(1, true);
        assertEquals("1-1", t.getSelectedItem());
        t.removeItem("1-1");
        assertEquals("plain", t.getString(1));
        // The untagged appended row keeps a null tag, in step with its position.
        assertArrayEquals(new String[] {"2-2", null}, t.getItemTags());
        try {
            // An unknown tag throws and removes no row.
            t.removeItem("9-9");
            fail();
        } catch (Exception e) {
            assertEquals("Invalid list item tag", e.getMessage());
        }
        assertEquals(2, t.size());
    }

    @Test
    public void blankingTheFirstRecipientSlidesTheOthersUp() throws Exception {
        MessageComposer c = new MessageComposer(null, Display.getDisplay(midlet), null, new MessageClient(null), "2");
        c.reset();
        c.addRecipientField();
        String[] names = {"a", "b", ""};
        for (int i = 0; i < 3; i++) {
            TextField field = (TextField) c.get(i);
            field.setString(names[i]);
            // itemStateChanged is called by hand for each field, as the display would after an
            // edit.
            c.itemStateChanged(field);
        }
        assertEquals(4, c.size());
        TextField first = (TextField) c.get(0);
        first.setString("");
        // Blanking the first field moves "b" up into it, drops one field, and brings the message
        // field up to index 2.
        c.itemStateChanged(first);
        assertEquals(3, c.size());
        assertEquals("b", first.getString());
        assertEquals("", ((TextField) c.get(1)).getString());
        assertSame(c.messageField, c.get(2));
    }

    @Test
    public void imageViewerZoomsByDoublingAndHalvesOnce() throws Exception {
        InputStream in = getClass().getResourceAsStream("/paperclip.png");
        byte[] png = new byte[in.available()];
        in.read(png);
        ImageViewer v = new ImageViewer(png, null);
        // Zoom Out at level 0 stays at 0, Zoom In doubles from 1 up to 4, and Zoom Out halves. The
        // image is 8 pixels wide at level 0 and 16 at every other level tested.
        int[] levels = {0, 0, 1, 2, 4, 2, 1};
        String[] presses = {"Zoom Out", "Zoom Out", "Zoom In", "Zoom In", "Zoom In", "Zoom Out", "Zoom Out"};
        for (int i = 0; i < presses.length; i++) {
            Emulator.press(v, presses[i]);
            assertEquals(presses[i] + " " + i, levels[i], v.zoomLevel);
            assertEquals(levels[i] == 0 ? 8 : 16, ((ImageItem) Emulator.field(v, "imageItem")).getImage().getWidth());
        }
    }

    @Test
    public void phoneNumbersNeedMoreThanEightCharacters() throws Exception {
        PhoneNumberForm form = new PhoneNumberForm(null, new MessageClient(null), Display.getDisplay(midlet));
        // After trimming, this number has 8 characters, which is rejected; phoneNumber stays null.
        form.phoneField.setString(" +1234567 ");
        Emulator.press(form, "OK");
        assertEquals("Invalid phone number...", form.statusItem.getText());
        assertNull(form.phoneNumber);
        // Nine characters are accepted. The request that follows fails because the MessageClient
        // was never connected, and the status shows that exception.
        form.phoneField.setString("+12345678");
        Emulator.press(form, "OK");
        assertEquals("+12345678", form.phoneNumber);
        assertEquals("java.lang.Exception: Must be connected for this operation", form.statusItem.getText());
    }
}
