/*
 * Asks the user for a phone number, checks its length and passes it to the MessageClient's
 * registration request. Progress and errors appear in a status line, and Cancel hands control back
 * to the AppController.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Collects the phone number and hands it to client.requestRegistration.
 */
public final class PhoneNumberForm extends Form implements CommandListener

{

  /**
   * Static, so every form shares one OK command; commandAction compares it by identity.
   */
  private static final Command okCommand = new Command("OK", Command.OK, 1);
  private Command cancelCommand = new Command("Cancel", Command.BACK, 1);


  public StringItem promptItem;
  public TextField phoneField;
  public StringItem statusItem;

  public String phoneNumber;
  public MessageClient client;

  private AppController owner;

  public PhoneNumberForm(AppController owner, MessageClient client, Display d) throws Exception
  {
    super("Preferences");
    this.owner = owner;
    this.client = client;

    promptItem = new StringItem("Please enter your mobile phone number in International format,  for example +15553334444.  You will recieve  a Text message with a temporary password.", "");
    statusItem = new StringItem("", "");

      append(promptItem);
      // Starts with "+" because the prompt asks for international format. Input is limited to 19
      // characters under the phone-number constraint.
      phoneField = new TextField("Phone Number:", "+", 19, TextField.PHONENUMBER);
      append(phoneField);
   

    
    append(statusItem);


    addCommand(cancelCommand);
    addCommand(okCommand);

    setCommandListener(this);

    // set focus on the text field
    d.setCurrentItem(phoneField);

  }

  public final void setStatus(String s)
  {
    statusItem.setText(s);
  }

  public final void commandAction(Command c, Displayable s)
  {
    try
    {
 

      if (c == PhoneNumberForm.okCommand)
      {
        String number = phoneField.getString().trim();

        // The trimmed length must exceed 8. "+1555333" has 8 characters and is rejected;
        // "+15553334444" has 12 and is sent.
        if (number.length() > 8)
        {
          statusItem.setText("Sending registration request...");
          // Stored before sending, so it holds the number even if requestRegistration throws.
          phoneNumber = number;
          client.requestRegistration(number);
        }
        else
          statusItem.setText("Invalid phone number...");
      }
      else if (c == cancelCommand)
      {
        owner.goBack();
      }
    }
    catch (Exception e)
    {
      // Any exception from requestRegistration or goBack is shown as text in the status line
      // rather than propagated.
      statusItem.setText(e.toString());
    }
  }

}
