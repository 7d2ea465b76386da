import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Message entry form. Recipient fields occupy form items 0 to n-1 in the same order as
 * recipientFields, with the message field after them, so a vector index is also a form index.
 */
public final class MessageComposer extends Form implements CommandListener,
	ItemStateListener {

	private Display display;
	private Wextlet owner;
    public TextField messageField;
	private Vector recipientFields;
    private MessageClient store;
	private String currentState;
	private CameraForm cameraView;
	private boolean forwarded = false;
	public byte[] attachedImage;


	private static final Command sendCommand = new Command("Send", Command.ITEM, 1);
    private static final Command snapCommand = new Command("Snap-a-pic...", Command.ITEM, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);

	public MessageComposer(CommandListener listener, Display display, Wextlet owner, MessageClient store, String state) {
		super("New wext");
		this.owner = owner;
		this.display = display;
		this.store = store;
		currentState = state;

		recipientFields = new Vector();
		setItemStateListener(this);

		addCommand(backCommand);
        addCommand(sendCommand);
		addCommand(snapCommand);
        setCommandListener(this);
	}

	/**
	 * Must run before any recipient is added so that recipients start again at form index 0.
	 */
	public final void reset() {
		deleteAll();
		recipientFields = new Vector();
		attachedImage = null;
		forwarded = false;
	}

	public final void addRecipientField() throws Exception {

		TextField tf = new TextField("To: ", "", 50, TextField.PHONENUMBER);
		append(tf);
		this.recipientFields.addElement(tf);
		addMessageField();
	}

	public final void addForwardRecipient(String text) throws Exception {
		forwarded = true;
		TextField tf = new TextField("To: ", "", 50, TextField.PHONENUMBER);
		append(tf);
		this.recipientFields.addElement(tf);
		setMessageBody(text);

	}


	/**
	 * Use for adding a set of recipients. Expecting an intial elements that is filled
	 * with data.
	 * @param recipients
	 * @throws Exception
	 */
	public final void setRecipients(Vector recipients) throws Exception {
		addRecipient("To: ", (String)recipients.elementAt(0));
		for (int i = 1; i < recipients.size(); i++) {
			addBlankRecipient((String)recipients.elementAt(i));
		}
		// the trailing blank field that the send loop leaves out
		addBlankRecipient("");
		addMessageField();

	}

	private void addRecipient(String prompt, String text) {
		TextField tf = new TextField(prompt, text, 50, TextField.PHONENUMBER);
		append(tf);
		this.recipientFields.addElement(tf);

	}


	private void addBlankRecipient(String text) {
		TextField tf = new TextField(null, text, 50, TextField.PHONENUMBER);
		append(tf);
		this.recipientFields.addElement(tf);

	}

	public final void addRecipientWithText(String text) throws Exception {

		TextField tf = new TextField("To: ", text, 50, TextField.PHONENUMBER);
		append(tf);
		this.recipientFields.addElement(tf);
		addMessageField();
	}

    public final void commandAction(Command c, Displayable d) {
			try {
		        if (c == sendCommand) {

					// The last recipient field is taken as the trailing blank one. For example,
					// fields "1", "2", "" give count 2 and list "1,2". With a single field, count
					// is 0 and only the first is sent.
					int count = recipientFields.size() - 1;
					String list = ((TextField)recipientFields.elementAt(0)).getString().trim();
					// An empty first recipient or an empty body sends nothing and leaves the
					// composer shown.
					if (list.length() == 0) {
						return;
					}

					String msgText;
					if ((msgText = messageField.getString().trim()).length() == 0) {
						return;
					} else {
						if (forwarded) {
							// The forward prefix is added only after the emptiness check, so it
							// never makes an empty body sendable.
							msgText = "Forwarded message attached:\n" + msgText;
						}
					}
					// the last field is the trailing blank one
					for (int i = 1; i < count; i++) {
						list += "," + ((TextField)recipientFields.elementAt(i)).getString().trim();
					}

					// Return to the main menu after asking the message store to send
					// the message
					store.saveMessage(list, msgText, attachedImage);
					owner.state = "2";
					display.setCurrent(owner.mainList);

		        } else if (c == backCommand) {
					// Go back without sending anything
			        owner.state = "2";
					display.setCurrent(owner.mainList);

		        } else if (c == snapCommand) {
			        currentState = "2.1.1";
					System.out.println("MessageCompser: going to bring up CameraView. currentDisplay:"
						+ currentState);
			        cameraView = new CameraForm(this, owner);

		            display.setCurrent(cameraView);
					

		        } else {
					// returning from the camera view
					attachedImage = cameraView.photoData;
			        currentState = "2.1";
					if (attachedImage != null) {
						messageField.insert("  Image Attached", messageField.size());
					}
			        display.setCurrent(this);
		        }
			} catch (Exception ex) {
				System.out.println("Threw an exception: " + ex.toString());
			}
    }


	private void setMessageBody(String msgText) throws Exception {
		// Forwarded text is cut to 20 below the store maximum, and the field is capped at the same
		// limit. For example, a maximum of 160 gives a limit of 140.
		int limit = store.getMaxTextLength() - 20;
		if (msgText.length() > limit) {
			msgText = msgText.substring(0, limit);
		}
		messageField = new TextField("Message: ", msgText, limit, TextField.ANY);
	    messageField.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
		append(messageField);
	}

	private void addMessageField() throws Exception {
		messageField = new TextField("Message: ", "", store.getMaxTextLength(),
			TextField.ANY);
	    messageField.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
		append(messageField);
	}

	// Act when changing values of elements
	public final void itemStateChanged(Item i) {

		int which = -1;
		for (int x = 0; x < recipientFields.size(); x++) {
			if (i == (TextField)recipientFields.elementAt(x)) {
				which = x;
				break;
			}
		}
		// accept only from the recipient elements
		if (which == -1) {
			return;
		}

		TextField tf = (TextField)i;
		String val;
		if ((val = tf.getString()).length() == 0) {
			// If this field was left blank then eliminate it from the form
			// unless it is the last
			if (recipientFields.size() <= 1 || which >= recipientFields.size() - 1) {
				return;
			}

			if (which != 0) {
				// remove the blanked field
				delete(which);
				recipientFields.removeElementAt(which);
			} else {
				// Special case to keep the highest element rather than remove it:
				// slide the values up and drop the last field
				for (int i2 = 0; i2 < recipientFields.size(); i2++) {
					if (i2 < recipientFields.size() - 1) {
						((TextField)recipientFields.elementAt(i2))
								.setString(((TextField)recipientFields.elementAt(i2+1)).getString());
					} else {
						recipientFields.removeElementAt(i2);
						delete(i2);
					}
				}
			}
		} else {
			// Dropping to new element if the text has entered any text
			// only for the last in list
			if (which != recipientFields.size() - 1) {
				return;
			}

			// Added fields have no label, and only the first shows "To: ".
			TextField tfNew = new TextField(null, null, 50, TextField.PHONENUMBER);
			insert(which + 1, tfNew);
			recipientFields.addElement(tfNew);

		}
	}

}
