/*
 * Runs the messaging app's screens. The constructor builds the setup, main, options and per-folder
 * lists, creates the MessageClient, loads every folder, picks the setup or main screen from
 * store.needsRegistration and then connects. A single commandAction serves all these screens and
 * branches on the code held in state, which each branch updates as it calls display.setCurrent.
 * The store reports back through the AppController methods, which insert, re-icon, remove or clear
 * entries in the TaggedList kept for a box name, and which change the main list title or the
 * ticker. Viewers and the composer receive this object so they can return to previousScreen or
 * mainList.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;

public class Wextlet extends MIDlet implements CommandListener, AppController {
    /**
     * showOffline puts this title on the main list, and showMain and showRegistered replace it
     * with onlineTitle.
     */
    private static String offlineTitle = "Wext  (Offline)";
    private static String onlineTitle = "Wext  (Online)";
    private MessageClient store;
    private Display display;
    /**
     * These lists are public so other screens can return to them; for example, the composer
     * switches straight back to mainList.
     */
    public List setupList;
    public List mainList;
    public List optionsList;
	private String alias;

    // current screen state code
    public String state;
    /**
     * openMessage saves the state and screen here before showing a viewer, and states "10" and
     * "11" restore both on any command.
     */
    public String previousState;
    public Displayable previousScreen;

    /**
     * Maps each box name from RecordStorage.getBoxNames to its TaggedList, and every callback
     * looks a folder up by that name.
     */
    private Hashtable folderLists;

    private TextBox aliasBox;
    private TextBox passcodeBox;
    private TextBox receivedBox;

	/**
	 * A single composer is built once and cleared with reset each time New Wext is chosen.
	 */
	private MessageComposer composer;
	/**
	 * addMessage plays its tone only when this is true.
	 */
	private boolean initialized;
    private TextBox wextBox;
	/**
	 * Both icons stay null if either image fails to load, and list entries then show no icon.
	 */
	private Image oldImage;
	private Image newImage;

    /**
     * The commands are shared by several screens, and commandAction tells them apart by identity
     * and by the current state.
     */
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command sendCommand = new Command("Send...", Command.OK, 1);
    private static final Command    deleteCommand = new Command("Delete",Command.ITEM,  2);

    private static final Command    deleteAllCommand = new Command("Delete All",Command.ITEM,  3);

    private static final Command    okCommand = new Command("Submit...",Command.OK,  1);


    public Wextlet() {
        try {
            display = Display.getDisplay(this);

            String setupText[] = {"Request Registration", "Confirm Registration"};

            setupList = new List("WextMobile Setup 1", List.IMPLICIT, setupText, null);
            setupList.addCommand(exitCommand);
            setupList.setCommandListener(this);



            optionsList = new List("Options", List.IMPLICIT);
            optionsList.append("Connect", null);
            optionsList.append("Disconnect", null);
            optionsList.append("Reset Data", null);
            optionsList.append("Reregister", null);
            optionsList.append("Preferences", null);
            optionsList.addCommand(backCommand);
            optionsList.setCommandListener(this);


            // define main menu
            mainList = new List(offlineTitle, List.IMPLICIT);
            // A missing icon resource makes createImage throw, which reaches the outer catch and
            // ends the app.
            mainList.append(" New Wext", Image.createImage("/wi0062-16.png"));
            mainList.append(" Inbox", Image.createImage("/ei0021-16.png"));
            mainList.append(" Outbox", Image.createImage("/wi0054-16.png"));
            mainList.append(" Sent", Image.createImage("/sent-16.png"));
            mainList.append(" Reports", Image.createImage("/reports-16.png"));
            mainList.append(" Options", null);
            mainList.append(" Exit", null);
			
			try {
	            newImage = Image.createImage("/new_wext.png");
				oldImage = Image.createImage("/old_wext.png");
			} catch (Exception e) {
				newImage = null;
				oldImage = null;
			}

            mainList.setCommandListener(this);

            aliasBox = new TextBox("Alias:", "", 15, TextField.ANY);
            aliasBox.addCommand(backCommand);
            aliasBox.addCommand(sendCommand);
            aliasBox.setCommandListener(this);

            passcodeBox = new TextBox("passcode:", "", 15, TextField.ANY);
            passcodeBox.addCommand(backCommand);
            passcodeBox.addCommand(sendCommand);
            passcodeBox.setCommandListener(this);

            receivedBox = new TextBox("Recieved:", "", 3000, TextField.ANY);
            receivedBox.addCommand(backCommand);
            receivedBox.setCommandListener(this);

            wextBox = new TextBox("Wext recieved", "", 1000, TextField.ANY);
            wextBox.addCommand(backCommand);
            wextBox.setCommandListener(this);

            // message store
            store = new MessageClient(this);
            store.initialize();

            folderLists = new Hashtable();

            // initialized stays false while the folders load, so addMessage plays no tone for
            // the inbox messages they hold.
            initialized = false;
            // Each folder list gets a display title for the known box names and falls back to the
            // raw name for others; its tag stays the box name so handlers can pass it back to the
            // store.
            String folderNames[] = RecordStorage.getBoxNames();
            for (int i = 0; i < folderNames.length; i++) {
                TaggedList t;
                if (folderNames[i].compareTo(RecordStorage.inboxStoreName) == 0)
                    t = new TaggedList("Inbox", List.IMPLICIT, folderNames[i]);
                else if (folderNames[i].compareTo(RecordStorage.draftboxStoreName) == 0)
                    t = new TaggedList("Draft", List.IMPLICIT, folderNames[i]);
                else if (folderNames[i].compareTo(RecordStorage.outboxStoreName) == 0)
                    t = new TaggedList("Outbox", List.IMPLICIT, folderNames[i]);
                else if (folderNames[i].compareTo(RecordStorage.sentboxStoreName) == 0)
                    t = new TaggedList("Sent", List.IMPLICIT, folderNames[i]);
                else if (folderNames[i].compareTo(RecordStorage.reportboxStoreName) == 0)
                    t = new TaggedList("Report", List.IMPLICIT, folderNames[i]);
                else
                    t = new TaggedList(folderNames[i], List.IMPLICIT, folderNames[i]);

                t.addCommand(backCommand);
                t.addCommand(deleteCommand);
                t.addCommand(deleteAllCommand);

                t.setCommandListener(this);

                folderLists.put(folderNames[i], t);
                loadFolder(folderNames[i]);
            }

            initialized = true;

            // show main menu unless registration is needed
            if (!store.needsRegistration) {
                // The starting state is chosen together with the screen, because commandAction
                // interprets the next command by state alone.
                display.setCurrent(mainList);
                state = "2";
            } else {
                display.setCurrent(setupList);
                state = "1";
            }

            // connect runs only after a screen is current, so a "Connecting..." ticker from
            // showConnecting has a screen to attach to.
            store.connect();

            // The composer is built last and receives whatever state was just chosen.
            composer = new MessageComposer(this, display, this, store, state);

        } catch (Exception ex) {
            // Any failure during construction ends the app at once through notifyDestroyed.
            destroyApp(true);
        }
    }


    /**
     * All setup happens in the constructor, so starting or resuming the app needs no further work.
     */
    public final void startApp() {

    }


    public final void pauseApp() {

    }


    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable d) {
        try {

        if (state == "1") {
            if (c == List.SELECT_COMMAND) {
                // The indexes follow the order of setupText: 0 asks for an alias and 1 asks for
                // the passcode.
                switch (((List) d).getSelectedIndex()) {
                    case 0:
                        display.setCurrent(aliasBox);
                        state = "1.1";
                        break;

                    case 1:
                        display.setCurrent(passcodeBox);
                        state = "1.2";
                        break;

                }
            } else if (c == exitCommand) {
                destroyApp(true);
            }
        } else if ((state == "1.1" || state == "1.2") && c == backCommand) {
            state = "1";
            display.setCurrent(setupList);
        } else if (state == "1.1") {
            alias = aliasBox.getString().trim();
            if (alias.length() > 0) {
                store.requestRegistration(alias);
	            state = "1";
                display.setCurrent(setupList);
            }
        } else if (state == "1.2") {
            String pc = passcodeBox.getString().trim();
            if (pc.length() > 0) {
                // The passcode is registered against the alias kept from the 1.1 step of this run.
                store.register(alias, pc);
                display.setCurrent(setupList);
	            state = "1";
            }
        } else if (state == "2") {
            if (c == List.SELECT_COMMAND) {
                List t;
                // The indexes follow the append order of mainList: 0 New Wext, 1 Inbox, 2 Outbox,
                // 3 Sent, 4 Reports, 5 Options, 6 Exit.
                switch (((List) d).getSelectedIndex()) {
                    case 0:
						// reset clears the previous draft, and addRecipientField then adds one
						// "To:" field and the message field; from here on the composer handles its
						// own commands.
						composer.reset();
						composer.addRecipientField();
						display.setCurrent(composer);
						state = "2.1";
                        break;

                    case 1:
                        t = (List) folderLists.get(RecordStorage.inboxStoreName);
                        display.setCurrent(t);
						state = "2.2";
                        break;

                    case 2:
                        t = (List) folderLists.get(RecordStorage.outboxStoreName);
                        display.setCurrent(t);
						state = "2.4";
                        break;

                    case 3:
                        t = (List) folderLists.get(RecordStorage.sentboxStoreName);
                        display.setCurrent(t);
						state = "2.5";
                        break;

                    case 4:
                        t = (List) folderLists.get(RecordStorage.reportboxStoreName);
                        display.setCurrent(t);
						state = "2.6";
                        break;

                    case 5:
                        display.setCurrent(optionsList);
                        state = "3";
                        break;

                    case 6:
                        destroyApp(true);
                        break;


                }
            } else if (c == exitCommand) {
                destroyApp(true);
            }
        } else if (state == "3") {
            if (c == List.SELECT_COMMAND) {
                // The indexes follow the append order of optionsList, from Connect at 0 to
                // Preferences at 4.
                switch (((List) d).getSelectedIndex()) {
                    case 0:
                        store.connect();
                        break;

                    case 1:
                        store.disconnect();
                        break;

                    case 2:
                        store.resetSubscriber();
                        display.setCurrent(setupList);
                        state = "1";
                        break;

                    case 3:
                        // Reregister only sets the flag and reconnects; the screen and the state
                        // stay as they are.
                        store.needsRegistration = true;
                        store.connect();
                        break;
                    case 4:
                        PreferencesForm2 pf = new PreferencesForm2(this, store);
                        display.setCurrent(pf);
						// No branch below handles "4.1"; goBack is the method that resets state to
						// "3" and shows the options list.
						state = "4.1";
                        break;

                }
            } else if (c == backCommand) {
				display.setCurrent(mainList);
				state = "2";
            }
        } else if (state == "2.1") {
            // the composer handles its own commands
        } else if (state == "2.2" || state == "2.4" || state == "2.5" || state == "2.6") {
            if (c == List.SELECT_COMMAND) {
                // outbox messages are not opened
                if (state != "2.4") {
                    TaggedList t = (TaggedList) d;
                    openMessage(t, t.getSelectedIndex());
                }
            } else if (c == deleteCommand) {
                TaggedList t = (TaggedList) d;
                if (t.getSelectedIndex() > -1) {
                    // The store is given the folder's box name and the selected key; the list
                    // entry is removed only when removeMessage is called.
                    store.deleteMessage((String) t.tag, (String) t.getSelectedItem());
                }
            } else if (c == deleteAllCommand) {
                TaggedList t = (TaggedList) d;
                if (t.size() > 0) {
                    deleteFolderMessages(t);
                }
            } else {
                display.setCurrent(mainList);
                state = "2";
            }
        } else if (state == "2.1.1") {
            // the camera view handles its own commands
        } else if (state == "99") {
            // State "99" and the viewer states both restore whatever screen and state were saved
            // before leaving them.
            display.setCurrent(previousScreen);
            state = previousState;
        } else if (state == "10"
				|| state == "11") {
	         display.setCurrent(previousScreen);
	         state = previousState;
        }
	    } catch (Exception ex) {
			showError("Error handling UI command" + ex.toString());
		}
    }



    /**
     * Loads the selected message and shows it in a viewer. In the inbox and report folders, an
     * unopened message is also passed to store.markOpened. On a load failure the list stays
     * shown with an error ticker, and previousState is left untouched.
     */
    private void openMessage(TaggedList source, int index) {
        Message msg = null;
        try {
            Object key = source.getItem(index);

            msg = MessageClient.loadMessage(key);
			String kind;

            if ((kind = (String)source.tag).compareTo(RecordStorage.inboxStoreName) == 0
					|| kind.compareTo(RecordStorage.reportboxStoreName) == 0) {
	            if (!msg.opened) {
		            store.markOpened(kind, key);
	            }
            }
        } catch (Exception ex) {
            showError("Failed to retrieve message data.." + ex.toString());
            return;
        }

		// This state and screen are saved only after a successful load, so that the viewer's
		// commands can bring the user back to the same folder.
		previousState = state;
		previousScreen = display.getCurrent();
		Form f;
		// Messages with domain 1 and action 9 or 10, which showMessageSummary lists as profile and
		// "NTF:" entries, open in a BlogViewer under state "11"; every other message opens in a
		// MessageViewer under state "10".
		if (msg.domain == 1 &&
				(msg.action == 9
					|| msg.action == 10)) {
			state = "11";
			f = new BlogViewer(msg, this, display);
		} else {
			state = "10";
			f = new MessageViewer(msg, this, display, this, composer);
		}
	    display.setCurrent(f);
    }

	public static void showMessageSummary(TaggedList t, Message msg, Object key, Image icon) {
		String text = null;
		try {
			// Chooses the one-line text by the (domain, action) pair; for example, domain 2 with
			// action 2 gives the "From" header, a colon and the first payload decoded with
			// ByteStream.charset.
			if (msg.domain == 2 && msg.action == 2) {
				text = msg.headers.get("From") + ":" + new String(msg.payloads[0].data, ByteStream.charset);
			} else if (msg.domain == 1 && msg.action == 10) {
				text = "NTF: " + new String(msg.payloads[0].data, ByteStream.charset);
			} else if (msg.domain == 1 && msg.action == 9) {
				text = "Profile infowext ";
			} else if (msg.domain == 2 && msg.action == 1) {
				text = msg.headers.get("Recipients") + "-" + new String(msg.payloads[0].data, ByteStream.charset);
			} else if (msg.domain == 2 && msg.action == 4) {
				text = "RECEIPT FROM " + msg.headers.get("R");
			} else if (msg.domain == 1 && msg.action == 0) {
				text = "SYS ERROR: " + msg.headers.get("ErrorText");
			} else if (msg.domain == 2 && msg.action == 0) {
				text = "SEND ERROR: " + msg.headers.get("ErrorText");
			} else if (msg.domain == 1 && msg.action == 1) {
				text = "AUTH ERROR (" + msg.headers.get("ErrorCode") + ") : "
						+ msg.headers.get("ErrorText");
			} else {
				// totally unknown, just show the control data
				text = "Ukn Type: " + new Byte(msg.domain).toString() + "-" + new Byte(msg.action).toString();
			}
		} catch (Exception ex) {
			// Any failure while building the text, such as a message with no payloads, still lists
			// the entry under this fixed text.
			text = "Error Parsing Message";
		}
		// The entry is stored with its key, and setItemImage, removeItem and openMessage later
		// find it by that key.
		t.insertItem(text, icon, key);
	}

    /**
     * Inbox entries get oldImage when opened and newImage otherwise. Entries in other folders
     * get no icon.
     */
    private void routeMessage(String tag, Message msg, Object key) {
        // The tag must be one of the box names registered in the constructor.
        TaggedList t = (TaggedList) folderLists.get(tag);
		// show a summary
		if (tag.compareTo(RecordStorage.inboxStoreName) == 0) {
			if (msg.opened) {
				showMessageSummary(t, msg, key, oldImage);
			} else {
				showMessageSummary(t, msg, key, newImage);
			}
		} else {
			showMessageSummary(t, msg, key, null);
		}

    }


    // load the given folder into its list
    private void loadFolder(String boxName) throws Exception {
        store.loadFolder(boxName);
    }


    //--------------------------------------------------------------------------
    // -- overriding functions (from AppController)
    //--------------------------------------------------------------------------
    public final void showMain() {
        // When registration is needed, the setup list is brought up; otherwise only the title
        // changes and the current screen stays.
        if (store.needsRegistration) {
            state = "1";
            display.setCurrent(setupList);
        } else {
            mainList.setTitle(onlineTitle);
        }
    }

    public final void showConnecting() {
        // The ticker goes on whichever screen is current at the time of the call; right after
        // start-up, while setCurrent is still pending, there is none yet.
        if (display.getCurrent() != null) {
            display.getCurrent().setTicker(new Ticker("Connecting..."));
        }
    }

    public final void showOffline() {
        mainList.setTitle(offlineTitle);
    }

    public final void showRegistered() {
        // Completing registration always lands on the main menu with the online title.
        state = "2";
        display.setCurrent(mainList);
        mainList.setTitle(onlineTitle);
    }

    public final void showConfirm() {

    }
	
	/**
	 * Inbox arrivals play middle C for 2000 ms at volume 100, but only after the constructor has
	 * finished loading the folders. A failure to play the tone is ignored.
	 */
	public final void addMessage(String tag, Message msg, Object key) {
		routeMessage(tag, msg, key);
		try {
			if (initialized && tag.compareTo(RecordStorage.inboxStoreName) == 0) {
				Manager.playTone(ToneControl.C4, 2000, 100);
			}
		} catch (Exception ex) {
			
		}
	}
	
	public final void updateMessage(String tag, Message msg, Object id) {
		try {
			TaggedList t = (TaggedList) folderLists.get(tag);

			// Only inbox entries carry read or unread icons, so updates for other folders change
			// nothing on screen.
			if (tag.compareTo(RecordStorage.inboxStoreName) != 0) {
				return;
			}

			if (!msg.opened) {
				t.setItemImage(id, newImage);
			} else {
				 t.setItemImage(id, oldImage);
			}
		} catch (Exception ex) {
			showError("Failed to update display on message update ("
				+ tag + " " + ex.toString());
		}
	}

    /**
     * Removes the entry with this key from the folder's list.
     */
    public final void removeMessage(String tag, Object key) {
        try {
            TaggedList t = (TaggedList) folderLists.get(tag);
            t.removeItem(key);
        } catch (Exception ex) {
            showError("Failed to update display on message deletion ("
				+ tag + " " + ex.toString());
        }
    }

    /**
     * Passes every tag of the list to the store. The list itself is not changed here.
     */
    public final void deleteFolderMessages(TaggedList t) throws Exception {
		    String[] tags = t.getItemTags();
			store.deleteMessages((String)t.tag, tags);
    }

    public final void clearFolder(String tag) {
        try {
            TaggedList t = (TaggedList) folderLists.get(tag);
            // Only the on-screen list is emptied; the stored messages are left to the store.
            t.deleteAll();
        } catch (Exception ex) {
            showError("Failed to update display on store clear ("
				+ tag + " " + ex.toString());
        }
    }

	public final void showAlert(String text) {
		showError(text);	
	}
	
    public final void showError(String text) {
        // The error replaces any ticker on the current screen and stays there until another ticker
        // is set.
        display.getCurrent().setTicker(new Ticker(text));

    }

    public final void showProfileSaved() {

    }


    //--------------------------------------------------------------------------
    public final void goBack() {
		// Returning from a form opened from the options menu always restores the options list and
		// state "3".
		state =  "3";
		display.setCurrent(optionsList);
    }


	public final boolean openUrl(String urlSpec) throws Exception {
		// platformRequest returns true when the device requires the app to exit before it can
		// handle the request.
		return platformRequest(urlSpec);
		
	}

}
