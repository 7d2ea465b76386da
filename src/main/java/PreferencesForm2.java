/*
 * Edits the connection settings: server address and port, ack timeout and ping interval. Fields
 * are shown in seconds and minutes but stored in milliseconds; Update writes all four then returns
 * to the owner, while Back returns without writing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PreferencesForm2 extends Form implements CommandListener {

	private AppController owner;
	private MessageClient settings;

	private static final Command updateCommand = new Command("Update", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	
	public TextField serverIpField;
	public TextField serverPortField;
	public TextField ackTimeoutField;
	public TextField pingIntervalField;

	public PreferencesForm2(AppController owner, MessageClient settings) throws Exception 
	{
		super("Preferences");
		this.owner = owner;
		this.settings = settings;
		
		serverIpField = new TextField("Server IP", this.settings.getServerIp(), 15, TextField.ANY);
		serverPortField = new TextField("Server Port", new Integer(this.settings.getServerPort()).toString(), 6, TextField.NUMERIC);
		// Milliseconds become whole seconds for display, e.g. 5000 shows as 5; any remainder is
		// dropped.
		ackTimeoutField = new TextField("Ack Timeout (S)", new Integer(this.settings.getAckTimeout()/1000).toString(), 4, TextField.NUMERIC);
		pingIntervalField = new TextField("Ping Interval (M)", new Long(this.settings.getPingInterval()/(60*1000)).toString(), 4, TextField.NUMERIC);

		append(serverIpField);
		append(serverPortField);
		append(ackTimeoutField);
		append(pingIntervalField);

		addCommand(backCommand);
		addCommand(updateCommand);
		
		setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable display) {
		try 
		{
			if (command == updateCommand) 
			{
				// Values go through static MessageClient setters in this order, so if a later
				// field fails to parse, the earlier ones are already set and the error is shown
				// instead of going back.
				MessageClient.setServerIp(serverIpField.getString());
				MessageClient.setServerPort(Integer.parseInt(serverPortField.getString()));
				MessageClient.setAckTimeout(Integer.parseInt(ackTimeoutField.getString()) * 1000);
				// The 4 digit limit keeps the product in int range: 9999 * 60000 is 599940000.
				MessageClient.setPingInterval(Integer.parseInt(pingIntervalField.getString()) * (60 * 1000));
				owner.goBack();
			}
			else if (command == backCommand) 
			{
				owner.goBack();
			}
		}
		catch (Exception e) 
		{
			owner.showError("Error on updating values..." + e.toString());
		}
	}
}
