/*
 * Shows a read-only form with a message's sent date and returns to the previous MessageViewer when
 * Back is chosen.
 */
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class DetailsForm extends Form implements CommandListener
{
  private Display display;
  private Message message = null;
  private MessageViewer previousScreen;
  private Command backCommand = new Command("Back", Command.BACK, 1);


  public DetailsForm(MessageViewer previous, Message msg, Display d)
  {
    super("Wext details");
    message = msg;
    previousScreen = previous;
    display = d;
    addCommand(backCommand);
    setCommandListener(this);

    buildDetails();
  }

  /**
   * Only the Back command is handled; any other command is ignored.
   */
  public final void commandAction(Command c, Displayable s)
  {
    if (c == backCommand)
    {
      display.setCurrent(previousScreen);
    }
  }

  private void buildDetails()
  {

    // The SDT header must hold the send time as a decimal string of milliseconds since the epoch,
    // so "0" shows the epoch. A value that isn't a decimal long makes parseLong throw, and the
    // constructor fails with it.
    String sentTime = new Date(Long.parseLong((String)message.headers.get("SDT"))).toString();
    String details =  ("Date: " + sentTime);
   details += ("\nPriority Level: put here");

    append(new StringItem(null, details));
  }
}
