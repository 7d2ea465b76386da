import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator (headless, in-memory record stores) against the stand-in server
 * on 127.0.0.1:16001, and works its screens as a user does: select a row, press a command.
 */
public final class Emulator {

    static StubServer server;
    static final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();

    static synchronized void startServer() throws Exception {
        if (server == null) {
            PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    serverOutput.write(b);
                    out.write(b);
                }
            }, true));
            server = new StubServer(16001);
            new Thread(server).start();
        }
    }

    /** The passcode the server "texted" last to this alias. */
    static String passcode(String alias) throws Exception {
        return waitFor(() -> {
            Matcher m = Pattern.compile("SMS to " + Pattern.quote(alias) + ": (\\d+)").matcher(serverOutput.toString());
            String code = null;
            while (m.find()) {
                code = m.group(1);
            }
            return code;
        });
    }

    static MIDlet start(String name) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", name});
        return waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != before && m != null && m.getClass().getName().equals(name) ? m : null;
        });
    }

    /** True once the MIDlet has ended and the emulator's launcher has taken over. */
    static boolean ended(MIDlet midlet) {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting");
        return null;
    }

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for a screen with this title, or whose class has this name. */
    static Displayable screen(MIDlet midlet, String title) throws Exception {
        return waitFor(() -> {
            Displayable d = current(midlet);
            return d != null && (title.equals(d.getTitle()) || d.getClass().getName().equals(title)) ? d : null;
        });
    }

    /** Waits for the MIDlet's main menu. */
    static List mainList(MIDlet midlet) throws Exception {
        Object main = field(midlet, "mainList");
        return (List) waitFor(() -> current(midlet) == main ? main : null);
    }

    static String ticker(MIDlet midlet) {
        Displayable d = current(midlet);
        Ticker t = d == null ? null : d.getTicker();
        return t == null ? "" : t.getString();
    }

    static Object call(Object target, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The command with this label on the screen, or null. */
    static Command command(Displayable d, String label) throws Exception {
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /** Presses the command with this label on the screen, as its soft key does. */
    static void press(Displayable d, String label) throws Exception {
        Command c = command(d, label);
        assertNotNull("no command " + label + " on " + d.getTitle(), c);
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
    }

    /** The on-screen list of a MIDlet's folder. */
    static List folder(MIDlet midlet, String store) throws Exception {
        return (List) ((Hashtable) field(midlet, "folderLists")).get(store);
    }

    /** Selects the row with this text in a list. */
    static void select(Displayable d, String row) throws Exception {
        List list = (List) d;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).trim().equals(row)) {
                list.setSelectedIndex(i, true);
                ((CommandListener) call(d, "getCommandListener")).commandAction(List.SELECT_COMMAND, d);
                return;
            }
        }
        fail("no row " + row + " in " + d.getTitle());
    }

    /** Waits for a row starting with this text in the list, and gives its index. */
    static int row(List list, String start) throws Exception {
        return waitFor(() -> {
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).startsWith(start)) {
                    return i;
                }
            }
            return null;
        });
    }

    /** Registers an alias in Wextlet from its setup list, through to the main menu online. */
    static void register(MIDlet w, String alias) throws Exception {
        serverOutput.reset();
        select(screen(w, "WextMobile Setup 1"), "Request Registration");
        TextBox box = (TextBox) screen(w, "Alias:");
        box.setString(alias);
        press(box, "Send...");
        String code = passcode(alias);
        select(screen(w, "WextMobile Setup 1"), "Confirm Registration");
        box = (TextBox) screen(w, "passcode:");
        box.setString(code);
        press(box, "Send...");
        screen(w, "Wext  (Online)");
    }

    /** Options, Reset Data: back to Wextlet's setup list. */
    static void resetData(MIDlet w) throws Exception {
        select(screen(w, "Wext  (Online)"), "Options");
        select(screen(w, "Options"), "Reset Data");
        screen(w, "WextMobile Setup 1");
    }
}
