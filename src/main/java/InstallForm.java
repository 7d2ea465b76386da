/*
 * Shows a form with an update description built from the message's headers, and handles its
 * Install and Cancel commands in commandAction. Cancel returns through controller.goBack. Install
 * passes the message and controller to MessageClient.openUrl, then calls destroyApp(true) and
 * goBack on the controller. Any exception in these steps is reported through showError, and the
 * form stays open.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InstallForm  extends Form implements CommandListener  {

	private AppController controller;
	private Message message = null;	
	private MessageClient installer;

	private Command installCommand = new Command("Install", Command.OK, 1);	
	private Command cancelCommand = new Command("Cancel", Command.BACK, 1);	

	public InstallForm( Message message, AppController controller, 
			Display display, MessageClient installer, String contactId, String fromId) 
	{							
		super("Ready to Install");			
		this.controller = controller;	
		this.message = message;			
		this.installer = installer;
		
		addCommand(installCommand);
		addCommand(cancelCommand);	
		setCommandListener(this);	
		
		addUpdateText();
		

	}
	
	public final void commandAction( Command c,  Displayable displayable)
	{
		try
		{				
		    if (c == cancelCommand)
			{				
		    	controller.goBack();		        
			   return;
		    }		
		    
		    if (c == installCommand )
		    {		    	
	    		// openUrl runs first, so destroyApp is reached only when openUrl returned without
	    		// throwing.
	    		MessageClient.openUrl(message, controller);
	    		
	    		controller.destroyApp(true);
	    		controller.goBack();
		    }		    					
			
		}
		catch ( Exception e )
		{	
			//don't close dialog
			controller.showError("Error during Installation..." + e.toString() );
		}
		
	}		

	private void addUpdateText()
	{
		String text = message.getUpdateMessage();
		append( new StringItem(null, text));			
		
	}               
}
