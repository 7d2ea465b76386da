/*
 * Displays one Message and offers actions on it. The constructor chooses commands from the
 * message: View Image when a second payload exists, Reply and possibly Reply All only for domain 2
 * action 2, and Forward and details always; addBody picks the text the same way. Reply, Reply All
 * and Forward all reuse one shared MessageComposer, cleared before each use.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class MessageViewer extends Form implements CommandListener {

	private Display display;
	private Message message = null;
	private CommandListener listener;
	private Wextlet wextlet;
	private MessageComposer replyForm;

	private Command viewImageCommand = new Command("View Image", Command.ITEM, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command replyCommand = new Command("Reply...", Command.ITEM, 1);
	private Command replyAllCommand = new Command("Reply All...", Command.ITEM, 1);
	private Command forwardCommand = new Command("Forward...", Command.ITEM, 1);
	private Command detailsCommand = new Command("Wext details", Command.ITEM, 1);
	
	public MessageViewer(
			Message message, 
			CommandListener listener, 
			Display display, 
			Wextlet wextlet,
			MessageComposer replyForm) {
		super("Wext");
		
		this.wextlet = wextlet;
		this.message = message;
		this.listener = listener;
		this.display = display;
		this.replyForm = replyForm;
	
		addCommand(backCommand);
		if ((message.payloads != null) && (message.payloads.length > 1)) 
		{
			addCommand(viewImageCommand);
		}
		// Message domain, received action
		if ((message.domain == 2) && (message.action == 2)) {
			addCommand(replyCommand);
			// Reply All is offered only when countRecipients reports more than one.
			int recipients = message.countRecipients();
			if (recipients > 1) 
			{
				addCommand(replyAllCommand);
			}
		}
		addCommand(forwardCommand);
		addCommand(detailsCommand);
		
		setCommandListener(this);
		
		addBody();
	}

	public final void commandAction(Command command, Displayable display) {
		try {
			if (command == backCommand) 
			{
				// Back is passed on to the owning listener with this viewer as the displayable.
				listener.commandAction(command, display);
			}
			else if (command == replyCommand) 
			{
				// The composer is shared between messages, so reset drops the last recipients and
				// text before new ones are added.
				replyForm.reset();
				replyForm.addRecipientWithText(message.getFrom());
				this.display.setCurrent(replyForm);
			}
			else if (command == replyAllCommand) 
			{
				replyForm.reset();
				replyForm.setRecipients(message.getRecipients());
				this.display.setCurrent(replyForm);
			}
			else if (command == forwardCommand) 
			{
				replyForm.reset();
				replyForm.addForwardRecipient(message.getText());
				this.display.setCurrent(replyForm);
			}
			else if (command == viewImageCommand) 
			{		
				// Index 1 exists because this command is only added when there is more than one
				// payload.
				Displayable imageViewer = new ImageViewer(message.payloads[1].data, this);
				this.display.setCurrent(imageViewer);
			}
			else if (command == detailsCommand) 
			{		
				Displayable details = new DetailsForm(this, message, this.display);
				this.display.setCurrent(details);
			}
			else 
			{
				// The ImageViewer's Done, forwarded here, lands in this branch and redisplays the
				// message.
				this.display.setCurrent(this);
			}
		}
		catch(Exception e) 
		{
			wextlet.showError("Error in message viewer..." + e.toString());
		}
	}

	private void addBody() 
	{
		String body = "";
		// Domain 2 action 2 shows describe, domain 2 action 1 shows only its recipients, and
		// anything else falls back to toString.
		if ((message.domain == 2) && (message.action == 2)) 
		{
			body = message.describe();
		} 
		else if ((message.domain == 2) && (message.action == 1)) 
		{
			body = message.describeRecipients();
		}
		else 
		{
			body = message.toString();
		}
		
		StringItem bodyItem = new StringItem(null, body);
		append(bodyItem);
	}

}
