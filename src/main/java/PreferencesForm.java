/*
 * Collects a phone number and password, and hands them to MessageClient.register when OK is
 * chosen, while a status item reports progress. Other code can replace that status text through
 * setStatus. Cancel returns through controller.goBack. Exceptions from these steps land in the
 * status item instead of closing the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/*
 Class Creates a Two-field dialog for 
 the user to enter phone & password for activation
 It also shows the 'status' of the activation process.*/
public final class PreferencesForm extends Form implements CommandListener {
   
	private AppController controller;
	
    //Command objects for Form
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    
    private MessageClient client; 
    
    //Form items
    public TextField phoneField;
    public TextField passwordField;
    public StringItem infoItem;
    public StringItem statusItem;

    
    /** Creates a new instance of PreferencesForm */
    public PreferencesForm(AppController controller, 
    		MessageClient client,
    		String phone, Display display) throws Exception 
    {        
        super("Preferences");
        this.controller = controller;
        this.client = client;
        
        //Create Items & Initialize Form
        infoItem = new StringItem( "I recieved the SMS with my temporary password, to continue: ","" );                
    	statusItem = new StringItem("","");        
        
        
        //Phone & Password
        append(infoItem);    	        
        // Starts with "+", accepts at most 19 characters under the PHONENUMBER constraint, and is
        // overwritten by the given phone when one is passed.
        phoneField = new TextField("Phone Number:", "+", 19, TextField.PHONENUMBER);
        if ( phone != null )
        	phoneField.setString(phone);
        
        passwordField = new TextField("Password:", "", 50, TextField.ANY);
        append( phoneField );
        append( passwordField );        
        //Status Items                
        append( statusItem );
        
        //Assign Command objects
        addCommand(cancelCommand);                
        addCommand(okCommand);
        setCommandListener(this); 
        
        // Puts focus on the password field; setCurrentItem also makes this form the current screen
        // on the display.
        display.setCurrentItem(passwordField);	
    }
	                              
	/**
	 * Lets other code report progress or results in the status line; it changes only the text, not
	 * the form's fields.
	 */
	public final void setStatus(String message)
	{
		statusItem.setText(message);
	}       

    
    public final void commandAction(Command c, Displayable d)  {
    	try
    	{
    		if ( c == okCommand ) {
	   
    			// The waiting text is set before register runs, so it stays visible while register
    			// works. It is later replaced through setStatus, or by the error text if register
    			// throws.
    			statusItem.setText("Validating password. Please wait...");    			
    			client.register(phoneField.getString(), passwordField.getString());
    			return;
    		}
    	    if ( c == cancelCommand ) {    	    				    	    
    	    	//Exit Preferences form
    	    	controller.goBack();
    	    	return;
       	    }
    	} catch (Exception e)
    	{
    		// Errors are shown in the status line and the form stays open, so the user can correct
    		// the fields and press OK again.
    		statusItem.setText("Error on updating values..."+e.toString());    		
    	}            
    }
           
}
