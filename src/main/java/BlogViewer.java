/*
 * Shows one Message read-only: its details text in a bold proportional font and, when it has more
 * than one payload, a paperclip icon and a View Image command. Back goes to the AppController, and
 * View Image opens an ImageViewer on the second payload's bytes with this form as its listener.
 * Any other command, such as that viewer's forwarded Done, puts this form back on screen.
 * Exceptions while handling a command are shown through the controller's showError.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class BlogViewer extends Form implements CommandListener {

	private Display display;
	private Message blog = null;
	private AppController listener;

	private Command viewImageCommand = new Command("View Image", Command.ITEM, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	
	public BlogViewer(
			Message blog, 
			AppController listener, 
			Display display) {
		super("Blog");
		
		this.listener = listener;
		this.blog = blog;
		this.display = display;
	
		addCommand(backCommand);
		// Index 1 is what View Image reads, so the command is only offered when it exists; a null
		// array is checked first.
		if ((blog.payloads != null) && (blog.payloads.length > 1)) 
		{
			addCommand(viewImageCommand);
			try 
			{
				append(Image.createImage("/paperclip.png"));
			} 
			catch(Exception e) 
			{
				// No icon...
			}
		}
		setCommandListener(this);
		
		addBody();
	}

	public final void commandAction(Command command, Displayable display) {
		try {
			if (command == backCommand) 
			{
				listener.goBack();
			}
			else if (command == viewImageCommand) 
			{
				Displayable viewForm = new ImageViewer(blog.payloads[1].data, this);
				this.display.setCurrent(viewForm);
			}
			else 
			{
				this.display.setCurrent(this);
			}
		}
		catch(Exception e) 
		{
			listener.showError("Error in notification viewer..." + e.toString());
		}
	}

	private void addBody() 
	{
		String body = blog.getDetails();
		StringItem bodyItem = new StringItem(null, body);
		bodyItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		append(bodyItem);
	}

}
