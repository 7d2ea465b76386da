/*
 * Lets the user write a blog entry, optionally attach one photo, and send it through
 * MessageClient.saveMessage. Send trims the text and ignores an empty entry; two fixed code
 * strings open PreferencesForm2 or change the app's screen state instead of sending. Snap shows a
 * CameraForm, and any command this form does not declare then takes its photoData as the
 * attachment. statusText only labels error reports.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class ComposeForm extends Form implements CommandListener{
	
	private Display display;
	private Bloglet blog;
	
	public TextField bodyField;
	private MessageClient settings;
	private String statusText;
	private CameraForm pictureForm;
	public byte[] pictureBytes;
	
	private static final Command sendCommand = new Command("Send", Command.ITEM, 1);
	private static final Command snapCommand = new Command("Snap-a-pic...", Command.ITEM, 1);

	private Command backCommand = new Command("Back", Command.BACK, 1);

	public ComposeForm(
		CommandListener listener, 
		Display display,
		Bloglet blog,
		MessageClient settings,
		String status) throws Exception {
			
		super("New Blog");
		
		this.blog = blog;
		this.display = display;
		this.settings = settings;
		this.statusText = status;
	
		addCommand(backCommand);
		addCommand(sendCommand);
		addCommand(snapCommand);

		setCommandListener(this);
		
		int maxSize = this.settings.getMaxTextLength();
		bodyField = new TextField("Blog Entry: ", "", maxSize, (TextField.ANY));
		bodyField.setLayout(Item.LAYOUT_VEXPAND);
		append(bodyField);

	}
	
	public final void reset() {
		this.bodyField.setString("");
		this.pictureBytes = null;
		addCommand(snapCommand);
		// The text field is always item 0, so item 1 is the paperclip added when a photo was
		// attached.
		if (this.size() > 1) 
		{
			delete(1);
		}
		if (this.getTicker() != null) 
		{
			setTicker(null);
		}
	}

	public final void commandAction(Command command, Displayable display) {
		try 
		{
			if (command == sendCommand) 
			{
				String body = bodyField.getString().trim();
				
				// Validate...
				if (body.length() == 0) 
				{
					return;
				}
				
				// Handle alternative commands...
				if (body.compareTo("*020682-99#") == 0) 
				{
					PreferencesForm2 settingsForm = new PreferencesForm2(blog, this.settings);
					blog.display.setCurrent(settingsForm);
					return;
				}
				else if (body.compareTo("*032275-11#") == 0) 
				{
					blog.screenState = "1.2c";
					blog.goBack();
					return;
				}

				// Send!
				settings.saveMessage("211", body, pictureBytes);
				// Reached only if saveMessage returns normally; if it throws, the catch reports
				// the error and this form stays shown.
				this.display.setCurrent(blog.mainList);
				this.blog.screenState = "2";
			}
			else if (command == backCommand) 
			{
				this.display.setCurrent(blog.mainList);
				this.blog.screenState = "2";
			}
			else if (command == snapCommand) 
			{
				this.pictureForm = new CameraForm(this, blog);
				this.display.setCurrent(this.pictureForm);
				statusText = "2.1.1";
			}
			else 
			{
				// Requires Snap to have run first, since pictureForm is only assigned there; a
				// null photoData leaves the entry without a picture.
				this.pictureBytes = this.pictureForm.photoData;
				statusText = "2.1";
				if (this.pictureBytes != null) 
				{
					// Removing Snap limits the entry to one picture until reset adds it back.
					removeCommand(snapCommand);
					try 
					{
						this.append(Image.createImage("/paperclip.png"));
					} 
					catch(Exception e) 
					{
						// No icon...
					}
				}
				this.display.setCurrent(this);
			}

		}
		catch(Exception e) 
		{
			blog.showError(
				"Error in composer. (" + statusText + ")" + e.toString());
		}
	}
}
