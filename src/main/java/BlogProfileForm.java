/*
 * Lets the user enter a user name and a blog title and submit them to the message store, reporting
 * progress and errors in a status line at the bottom of the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Collects a user name and a blog title. OK sends them through store.sendProfile, and Cancel
 * hands control back through goBack.
 */
public final class BlogProfileForm extends Form implements CommandListener {

	private AppController listener;
	private MessageClient store;
	private static final Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.BACK, 1);

	public TextField userNameField;
	public TextField blogTitleField;

	public StringItem infoItem;
	public StringItem statusItem;


	public BlogProfileForm(AppController listener, MessageClient store) {
		super("Preferences");

		this.listener = listener;
		this.store = store;

		infoItem = new StringItem("Enter your Blog information:", "");
		statusItem = new StringItem("", "");

		this.append(infoItem);

		// The user name is capped at 15 characters and the blog title at 50, and both accept any
		// text.
		userNameField = new TextField("User Name:", "", 15, TextField.ANY);
		blogTitleField = new TextField("Blog Title", "", 50, TextField.ANY);

		this.append(userNameField);
		this.append(blogTitleField);

		this.append(statusItem);


		addCommand(cancelCommand);
		addCommand(okCommand);

		setCommandListener(this);
	}

	public final void setStatus(String statusMsg) {
		statusItem.setText(statusMsg);
	}

    public final void commandAction(Command c, Displayable d) {
	    try {
	        // Commands are compared by identity, so only these two Command objects are recognised,
	        // and any other command does nothing.
	        if (c == okCommand) {
	            // -- update the info in store
				String nameStr = userNameField.getString().trim();
				String titleStr = blogTitleField.getString().trim();
				// Both values are trimmed first, so a field holding only spaces, such as "   ",
				// becomes "" and is rejected, and sendProfile is not called.
				if (nameStr.compareTo("") == 0
						|| titleStr.compareTo("") == 0) {
					statusItem.setText("Invalid values!");
					return;
				}
				statusItem.setText("Updating profile. Please wait..");
				store.sendProfile(nameStr, titleStr);

	        } else if (c == cancelCommand) {
	            this.listener.goBack();
	        }
	    } catch (Exception ex) {
			// A failure in sendProfile or goBack is shown in the status item's label together with
			// the exception text.
			statusItem.setLabel("Error on updating values..." + ex.toString());
		}
    }

}
