/*
 * Runs a phone application for posting blog entries and reading comments, built on MIDP screens.
 * The constructor builds every screen, starts the message client, creates one list per known
 * record store, loads each store and then connects. User commands all go through commandAction,
 * which handles the global commands first and then branches on the string screenState.
 * screenState, returnState and returnScreen together record which screen is shown and where alerts
 * and message viewers go back to. The message client calls back through the AppController methods
 * (showMain, showOffline, addMessage, removeMessage and others) to change titles, tickers, menus
 * and folder rows.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as the MIDlet, as the command listener for every screen it builds and as the AppController
 * handed to MessageClient and the forms, so their callbacks and user commands all meet in this one
 * object.
 */
public class Bloglet
  extends MIDlet
  implements CommandListener, AppController
{
  /**
   * These titles are swapped onto mainList by showMain, showProfileSaved and showOffline to show the
   * connection status.
   */
  private static String offlineTitle = "PocketPost  (Offline)";
  private static String onlineTitle = "PocketPost  (Online)";
  /**
   * The length passed to StringUtils.truncate for row summaries in updateRowSummary.
   */
  private static int summaryLength = 15;
  /**
   * Created in the constructor and shared with the forms; its connected and needsRegistration
   * flags decide which menu command and which start screen are shown.
   */
  private MessageClient session;
  public Display display;
  public List setupList;
  public List mainList;
  public List optionsList;

  private String phoneNumber;
  /**
   * A string code for the current screen: "0" for the connect screens, "1" setup list, "1.1" phone
   * number form, "1.2b" password form, "x1" profile form, "2" main list, "2.1" compose, "2.2",
   * "2.4" and "2.5" the comment, unsent and sent lists, "10" and "11" message viewers, "a1" an
   * alert.
   */
  public String screenState;
  
  /**
   * Saved by showAlertHere, showAlertReturningTo and openMessage before they switch screens;
   * restored by commandAction in states "10", "11" and "a1", and by goBack in states "10" and
   * "11".
   */
  public String returnState;
  public Displayable returnScreen;

  /**
   * Maps a store name to its TaggedList, whose tag is the store name and whose row tags are
   * message ids. Only the inbox, outbox and sentbox names get an entry, so a lookup for any other
   * store returns null.
   */
  private Hashtable folderLists;
  private TextBox mobileNumberBox;

  private TextBox passwordBox;

  private TextBox receivedBox;

  private ComposeForm composeForm;
  private BlogProfileForm profileForm; 
  private PhoneNumberForm phoneNumberForm;
  private PreferencesForm passwordForm; 
  private Gauge connectGauge;
  private Form connectingForm;
  private List connectList;

  private boolean ready;
  /**
   * Both stay null if either image fails to load, and inbox rows then show no icon.
   */
  private Image oldIcon;
  private Image newIcon;
  // the comment tone's player, closed when the next tone starts
  private Player tonePlayer;
  
  private static final Command exitCommand = new Command("Exit", Command.EXIT, 1); //$NON-NLS-1$
  private static final Command backCommand = new Command("Back", Command.BACK, 1); //$NON-NLS-1$
  private static final Command cancelCommand = new Command("CANCEL", Command.BACK, 1); //$NON-NLS-1$
  
  private static final Command sendCommand = new Command("Send...", Command.OK, 1); //$NON-NLS-1$
  private static final Command deleteCommand = new Command("Delete", Command.ITEM, 2); //$NON-NLS

  private static final Command deleteAllCommand = new Command("Delete All", Command.ITEM, 3); //$NON-NLS
  private static final Command aboutCommand = new Command("About...", Command.OK, 1); 
  private static final Command goOfflineCommand = new Command("Go Offline", Command.OK, 1); 
  private static final Command goOnlineCommand = new Command("Go Online", Command.OK, 1); 
  
  /**
   * One Ticker is shared by all screens; showTicker replaces its text and attaches it to whichever
   * screen is current, and clearTicker detaches it.
   */
  static private Ticker ticker = new Ticker("");

  /**
   * All setup happens in the constructor, so there is nothing to start here and resuming after a
   * pause rebuilds nothing.
   */
  public final void startApp()
  {
  	
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean unconditional)
  {
    // Ends the MIDlet directly; the unconditional flag is not consulted. The exit command and the
    // reset paths call this method themselves.
    notifyDestroyed();
  }

  /**
   * The order of steps matters: the client must exist before profileForm and before any store is
   * loaded, and each list must be in folderLists before its store loads. Any exception stops the
   * rest of the setup and shows an alert.
   */
  public Bloglet ()
  {
	  String[] folders; 
	  TaggedList lc;
	  boolean ok;
	  int i = 0;
	  
	  try {
		  
		  display = Display.getDisplay(this);
		  String[] connectItems = {"Connect"}; 
		  connectList = new List("PocketPost Setup", List.IMPLICIT, connectItems, null); 
		  connectList.addCommand(exitCommand);
		  connectList.setCommandListener(this);
		 
		  connectingForm = new Form("Connecting"); 
		  // An indefinite, continuously running gauge animates with no progress value while the
		  // connection is pending.
		  connectGauge = new Gauge("Please wait while we connect...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING); 
		  connectingForm.append(connectGauge);
		  connectingForm.addCommand(cancelCommand);
		  connectingForm.setCommandListener(this);

		  // Set before the client is created, so a showError raised during initialize or connect
		  // shows an alert that returns to connectList.
		  screenState = "0";
		  
		  String[] setupItems = {"I need a password", "Got SMS password", "Reset State"}; 
	     
	      setupList = new List("PocketPost Setup", List.IMPLICIT, setupItems, null); 
	      setupList.addCommand(exitCommand);
	      setupList.setCommandListener(this);
	      
	      optionsList = new List("Options", List.IMPLICIT); 
	      optionsList.append("Go Offline", null); 
	      optionsList.append("Disconnect", null); 
	      optionsList.append("Reset Data", null); 
	      optionsList.append("Reregister", null); 
	      optionsList.append("Preferences", null); 
	      optionsList.addCommand(backCommand);
	      optionsList.setCommandListener(this);
	      
	      mainList = new List(offlineTitle, List.IMPLICIT); 
	      // The row order here is the index order that commandAction switches on in state "2": 0
	      // compose, 1 comments, 2 unsent, 3 sent blogs.
	      mainList.append(" New blog", Image.createImage("/wi0062-16.png")); 
	      mainList.append(" Comments", Image.createImage("/ei0021-16.png")); 
	      mainList.append(" Unsent", Image.createImage("/wi0054-16.png")); 
	      mainList.append(" Read My blogs", Image.createImage("/wi0009-16.png")); 
	      mainList.addCommand(exitCommand);
	      mainList.addCommand(goOfflineCommand);
	      mainList.addCommand(aboutCommand);
	      try{
	    	  newIcon = Image.createImage("/new_wext.png");
	    	  oldIcon = Image.createImage("/old_wext.png");
	      } catch(Exception e) { newIcon = null; oldIcon = null; } 
      	  mainList.setCommandListener(this);

	      
	      // Holds up to 18 characters and starts with "+" for the international prefix.
	      mobileNumberBox = new TextBox("My Mobile Number (an SMS text message will be sent with your temporary password):", "+", 18, TextField.ANY ); 
	      mobileNumberBox.addCommand(backCommand);
	      mobileNumberBox.addCommand(sendCommand);
	      mobileNumberBox.setCommandListener(this);

	      passwordBox = new TextBox("password (I recieved via SMS): ", "", 20, TextField.ANY ); 
	      passwordBox.addCommand(backCommand);
	      passwordBox.addCommand(sendCommand);
	      passwordBox.setCommandListener(this);
	
	      receivedBox = new TextBox("Recieved:", "", 3000, TextField.ANY ); 
	      receivedBox.addCommand(backCommand);
	      receivedBox.setCommandListener(this);

	      
	      session = new MessageClient(this);
	      profileForm = new BlogProfileForm(this, session);
	      // Runs only after profileForm exists, since the client may call back into this class
	      // while initializing.
	      session.initialize();
	      
		  // ready stays false until every folder list is registered. addMessage calls that arrive
		  // while folders are opened still add rows but play no notification tone.
		  folderLists = new Hashtable();
		  ready = false;
		  folders = RecordStorage.getBoxNames();
		  // A store name that matches none of the three known stores gets no list and is not
		  // loaded.
		  for(i=0; i < folders.length; i++ )
		  {
			    lc = null;
			    ok = true;
			    if(folders[i].compareTo(RecordStorage.inboxStoreName) == 0 ) lc = new TaggedList("Comments", List.IMPLICIT, folders[i]);
			    	else if(folders[i].compareTo(RecordStorage.outboxStoreName) == 0) lc = new TaggedList("Unsent", List.IMPLICIT, folders[i]); 
			    		else if(folders[i].compareTo(RecordStorage.sentboxStoreName) == 0 ) lc = new TaggedList("My Blogs", List.IMPLICIT, folders[i]);
			    			else {
			    					ok = false;
			    			}
			    if(ok) { 
				  		lc.addCommand(backCommand);
				  		lc.addCommand(deleteCommand );
				  		lc.addCommand(deleteAllCommand);
		  				lc.setCommandListener(this);
		  				folderLists.put(folders[i], lc);
		  				// The list is registered before the store loads, so rows reported through
		  				// addMessage during the load find their list.
		  				openStore(folders[i]);
			    }
		  }
		  
		  // The form receives the value of screenState at this point, which is "0".
		  composeForm = new ComposeForm(this, display, this, session, screenState);
		  ready = true;
		  
		  // Starts connecting before choosing the first screen; the connection status arrives
		  // later through showMain or showOffline.
		  session.connect();		
		  showStartScreen();
	  }catch(Exception e) { showAlertHere("Error during initialization..."+e.toString()); }
  }
  
  /**
   * Clears any ticker on the current screen, handles the global commands whatever the state, then
   * the commands of the current state. A path that does not return falls to the bottom and shows
   * the main list in state "2". Any exception is reported through showError.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
	  int selection;
	  List comments;
	  List dest; TaggedList lc; int size;
  	
	 try { 
	  clearTicker();
	  
	  // Function quick-keys
	  if(command == exitCommand) { destroyApp(true); return; } 
	  if(command == goOnlineCommand) { 
		 // When already connected, only the menu is brought back into line with the real state.
		 if(!session.connected) session.connect(); else showOfflineMenu();
		 return; 
		}
	  if(command == goOfflineCommand)  {
		  if(session.connected) session.disconnect(); else showOnlineMenu();
		  return;
	  }
	  if(command == aboutCommand) {
		  Form about = new Form("About..."); //$NON-NLS
		// Memory figures are in thousands of bytes: with a 2,048,000 byte heap and 1,024,000 bytes
		// free, used is "1024" and total is "2048". Storage shows the store's total size over
		// total plus available; 50,000 used and 150,000 available give "50 of 200".
		String used = new Long((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1000).toString();
		String total = new Long( Runtime.getRuntime().totalMemory()/1000).toString();
		String cfree = new Long(RecordStorage.getTotalSize()/1000).toString();
		String ctotal = new Long((RecordStorage.getTotalSize() + RecordStorage.getAvailableSize())/1000).toString();
		  about.append("PocketPost Version " + Message.version+"\n"+ //$NON-NLS
			"Number: " + MessageClient.getAlias()+"\n"+ //$NON-NLS
			"Blogger: " + MessageClient.getBlogId() + " ("+MessageClient.getBlogTitle()+")\n"+ //$NON-NLS
			"Memory: "+used+" of "+total+" K\n"+ //$NON-NLS
			"Storage Space: "+cfree+" of "+ ctotal+" K\n\n" +  //$NON-NLS
			"To learn more about blogging or to view your blog, go to: \n" + //$NON-NLS
			"http://www.pocketpost.example/"+MessageClient.getBlogId()); //$NON-NLS
		about.append("\n\nCopyright www.pocketpost.example 2006"); //$NON-NLS
		about.addCommand(backCommand);
		about.setCommandListener(this);
		display.setCurrent(about); return; 
	  }
	  
	  // Screen specific operations
	  if(screenState == "0")
	  {
	      // In state "0", Cancel on the connecting form goes back to connectList, and selecting
	      // Connect shows the gauge and connects; any other selection falls through to the main
	      // list.
	      if (command == cancelCommand)
	      {
	    	  display.setCurrent(connectList);
	    	  return;
	      } else 
	      {
	      if (command == List.SELECT_COMMAND)
	      {
	         switch (((List)displayable).getSelectedIndex())
	         {
		         case 0:           
			          display.setCurrent(connectingForm);
			          session.connect();
		        	  return;
		          default:
	          }
          }
	      }
	    } else if (screenState == "1")
	    { 
	      if (command == List.SELECT_COMMAND)
	      {
	         // The indices follow setupItems: 0 requests a password, 1 enters the password
	         // received by SMS, 2 resets state.
	         switch (((List)displayable).getSelectedIndex())
		          {
			          case 0:
			        	  phoneNumberForm = new PhoneNumberForm(this, session, display); 
					      display.setCurrent(phoneNumberForm); 
			        	  screenState = "1.1";
			        	  return;	
			        	  
			          case 1:
			        	  // phoneNumber is whatever showConfirm last stored, and is still null if
			        	  // no number has been entered in this run.
			        	  passwordForm = new PreferencesForm(this, session, phoneNumber, display); 
					      display.setCurrent(passwordForm); 
			        	  screenState = "1.2b";
						  return;
			          case 2:
			        	  // Reset clears the subscriber data through the client and then exits the
			        	  // application at once.
			        	  session.resetSubscriber();
			        	  destroyApp(true);
			        	  return;
			          default:
			        	  return;
		          }
	      } else if(command == exitCommand) { destroyApp(true); return; }
	      
	} else if (screenState == "2")
	{
		 	if (command == List.SELECT_COMMAND)
		 	{
		    	switch (((List)displayable).getSelectedIndex())
			    {
		        	case 0: composeForm.reset();
		        			display.setCurrent(composeForm);
	                        screenState = "2.1"; 
						    return;
                    // Lists are fetched by store name. An empty list shows an alert instead, and
                    // the state stays "2".
                    case 1: comments = (List)this.folderLists.get(RecordStorage.inboxStoreName);
			                if(comments.size() > 0) 
				   			{
			                	display.setCurrent(comments); 
				        		screenState = "2.2";
		                    } else { showAlertHere("No comments"); }
		                    return;
                    case 3:	dest = (List)this.folderLists.get(RecordStorage.sentboxStoreName);
		                    if(dest.size() > 0) 
				   			{
			        			this.display.setCurrent(dest);
				        		this.screenState = "2.5"; 
		                    } else { showAlertHere("No Blogs"); }
                            return;
                    case 2: dest = (List)this.folderLists.get(RecordStorage.outboxStoreName);
		                    if(dest.size() > 0) 
				   			{
			        			this.display.setCurrent(dest);
				        		this.screenState = "2.4";  
		                    } else { showAlertHere("No unsent blogs"); }
                            return;
		            default:
		    	        break;
		    	}
		    }
		 	if(command == backCommand )
		    {
		       this.display.setCurrent(mainList);
		       this.screenState = "2";
		       return; 
		    }
		  } else 
		if (screenState == "2.2" || screenState == "2.4" || screenState == "2.5" || screenState == "2.6")
		{
		    	// Selecting a row opens it in states "2.2" and "2.5". In "2.4" (unsent) nothing
		    	// happens here, so control falls to the bottom and returns to the main list.
		    	if (command == List.SELECT_COMMAND)
			    {
		    		if(screenState != "2.4") {
		    		      lc = (TaggedList)displayable;
		    		      openMessage(lc, lc.getSelectedIndex()); 
		    		      return;
		    		}
			   	} else if(command == deleteCommand)
		   	    {
	    	      lc = (TaggedList)displayable;
	    	      selection = lc.getSelectedIndex();
	    	      if(selection > -1) 
	    	      {
	    	    	  // The selected row's tag is passed as the message key, together with the
	    	    	  // list's store tag.
	    	    	  session.deleteMessage((String)lc.tag, (String)lc.getSelectedItem());
	    	    	  return;
	    	      }
		   	    } else if(command == deleteAllCommand)
		   	    {
	    	      lc = (TaggedList)displayable;
	    	      size = lc.size();
	    	      // Every row tag in the list is sent as an id in one call. Nothing is sent for
	    	      // an empty list.
	    	      if(size > 0) deleteFolderMessages(lc);
	    	      return;
		   	    } else {
		   	    	display.setCurrent(mainList);
		   	    	screenState = "2";
		   	    	return;
		   	    }
		   	} else if (screenState == "10" || screenState == "11" || screenState == "a1") {
			    	  // from alert or message view
			 display.setCurrent(returnScreen);
			 screenState = returnState; 
			 return;
			    }
		   } catch(Exception e) { showError("Error handling UI command (" + screenState+") "+e.toString() ); return; }
		   // Reached by any command that no branch above consumed.
		   screenState = "2";
		   display.setCurrent(mainList); 
  }

  /**
   * Saves the current state and screen as the return target, then shows an alert that times out
   * after 3000 ms.
   */
  private void showAlertHere(String msg)
  {
	  Alert errorAlert = new Alert("", msg, null, null); 
      errorAlert.setTimeout(3000);
      errorAlert.setCommandListener(this);
      returnState = screenState;
      returnScreen = display.getCurrent();
      display.setCurrent(errorAlert);
      screenState = "a1";
  }

  /**
   * Works like showAlertHere, except that the caller chooses the return state and screen.
   */
  private void showAlertReturningTo(String msg, String state, Displayable thisScreen)
  {
	  Alert errorAlert = new Alert("", msg, null, null); 
      errorAlert.setTimeout(3000);
      errorAlert.setCommandListener(this);
      returnState = state;
      returnScreen = thisScreen;
      
      display.setCurrent(errorAlert);
      screenState = "a1";
  }

/**
 * Loads the message whose id is the row tag, marks inbox and report messages as opened, saves the
 * return target and then picks a form by domain and action. If the load fails, an error is shown
 * and neither the screen nor the state changes.
 */
private void openMessage(TaggedList aList, int selection) {
	Message aMessage;
	String box;
	Object id = aList.getItem(selection);
	Form aForm;
	
	box = (String)aList.tag;
	try {
		aMessage = MessageClient.loadMessage(id);
		if(box.compareTo(RecordStorage.inboxStoreName) == 0 ||
				box.compareTo(RecordStorage.reportboxStoreName ) == 0)
		{
			// This is called only for inbox or report messages whose opened flag is false.
			if(!aMessage.opened) session.markOpened(box, id);
		}
	} catch(Exception e) { showError("Failed to retrieve message data.."+e.toString()); return; }
	
	returnState = screenState;
	returnScreen = display.getCurrent();
	
    if(aMessage.domain == 1 && aMessage.action == 10 )
    {
    	screenState = "11";
    	aForm = new BlogViewer(aMessage, this, display);
    } else if(aMessage.domain == 1 && aMessage.action == 124 )
    {
    	// The install form does not change screenState, so the list state (for example "2.2")
    	// stays in force while it is shown.
    	aForm = new InstallForm(aMessage, this, display, session, (String)id, box);
    } else {
    	screenState = "10";
    	aForm = new BlogViewer(aMessage, this, display );
    }

    display.setCurrent(aForm);
    
  }

  /**
   * Builds a one-line summary from the message's domain and action and inserts it into the list
   * with id as the row tag. Text messages use their first payload, decoded with ByteStream.charset
   * and cut to summaryLength by StringUtils.truncate with a "..." suffix. Any pair not listed
   * returns without adding a row, and a parsing exception inserts "Error Parsing Message" instead.
   */
  public static void updateRowSummary(TaggedList aRow, Message aMessage,  Object id, Image icon)
  {
	  String message = null;
	  try {
		  if(aMessage.domain == 2 && aMessage.action == 2)
		  {
			  message = StringUtils.truncate(new String(aMessage.payloads[0].data, ByteStream.charset), summaryLength, "...");
		  } else if(aMessage.domain == 1 && aMessage.action == 10) {
			  message = StringUtils.truncate(new String(aMessage.payloads[0].data, ByteStream.charset), summaryLength, "..."); 
		  } else if(aMessage.domain == 1 && aMessage.action == 9) {
			  message = "Profile info" + "wext ";
		  } else if(aMessage.domain == 2 && aMessage.action == 1) {
			  message = StringUtils.truncate(new String(aMessage.payloads[0].data, ByteStream.charset), summaryLength, "..."); 
		  } else if(aMessage.domain == 1 && aMessage.action == 0) {
			  message = "SYS ERROR: "+ aMessage.headers.get("ErrorText"); 
		  } else if(aMessage.domain == 2 && aMessage.action == 0) {
			  message = "SEND ERROR: "+ aMessage.headers.get("ErrorText"); 
		  } else if(aMessage.domain == 1 && aMessage.action == 1) {
			  message = "AUTH ERROR ("+ aMessage.headers.get("ErrorCode") +") : "+ aMessage.headers.get("ErrorText");
		  } else if(aMessage.domain == 1 && aMessage.action == 124) {
			  message = aMessage.headers.get("Application") + " " + aMessage.headers.get("Version"); 
		  } else return;      
	 } catch(Exception e) { message = "Error Parsing Message"; }
	 aRow.insertItem(message, icon, id);
  } 

private void refreshRow(String folder, Message aMessage, Object id) {
	 // The list is looked up by store name, so the store must be one of the three registered in
	 // the constructor.
	 TaggedList lc = (TaggedList)folderLists.get(folder);
	 if(folder.compareTo(RecordStorage.inboxStoreName ) == 0)
	 {
		 // Only inbox rows get icons: newIcon when opened is false, oldIcon when it is true.
		 if(aMessage.opened) updateRowSummary(lc, aMessage, id, oldIcon); else updateRowSummary(lc, aMessage, id, newIcon);
	 } else updateRowSummary(lc, aMessage, id, null); 
}


  /**
   * Hands the loading of one store to the client; nothing is returned here.
   */
  private void openStore(String store) throws Exception
  {
	 session.loadFolder(store);
  }
  
  /**
   * Puts Go Offline in place of Go Online on the main list; it is used when the session is
   * connected.
   */
  private void showOfflineMenu()
  {
	  mainList.removeCommand(goOnlineCommand);
	  mainList.addCommand(goOfflineCommand);
  }

  /**
   * Puts Go Online in place of Go Offline; it is used when the session is offline.
   */
  private void showOnlineMenu()
  {
	  mainList.removeCommand(goOfflineCommand);
	  mainList.addCommand(goOnlineCommand);
  }
  
  /**
   * The condition reduces to "needs registration or has no blog id": either one leads to the
   * connecting form in state "0", and otherwise the main list is shown in state "2". For example,
   * needsRegistration false with blog id "abc" shows the main list. A storage read failure shows
   * an alert and exits.
   */
  private void showStartScreen()
  {
	  String id = "";
	  try {
			 id = MessageClient.getBlogId();
	  } catch(Exception e) { showAlertHere("Fatal error reading storage.  Must terminate program!"); 
	    										destroyApp(true); return; }
	   if((!session.needsRegistration)&&(id.compareTo("") == 0)|| (session.needsRegistration) || (id.compareTo("") == 0)){
       	display.setCurrent(connectingForm); screenState = "0";
	  } else { display.setCurrent(mainList); screenState = "2"; }
  }
  
  /**
   * There are three outcomes. Registered with no blog id shows the profile form in state "x1".
   * Registered with an id marks the main list online and shows "Connected!" only if the main list
   * is the current screen, without switching screens. Otherwise the setup list is shown in state
   * "1".
   */
  public final void showMain()
  {
      String id;
	  try {
			 id = MessageClient.getBlogId();
	  } catch(Exception e) { showAlertHere("Fatal error reading storage.  Must terminate program!"); 
	    										destroyApp(true); return; }
	   if((!session.needsRegistration)&&(id.compareTo("") == 0)){
    	display.setCurrent(profileForm); 
    	screenState = "x1";
    	} else if(!session.needsRegistration&&(id.compareTo("") != 0)) {
    	  	mainList.setTitle(onlineTitle);  
    	  	showOfflineMenu(); 
    	  	if(screenState == "2") { showTicker("Connected!"); }
    	} else {
    		display.setCurrent(setupList); screenState = "1"; }
  }

  public final void showConnecting()
  {
  	// The ticker appears only while the main list is the current screen.
  	if(screenState == "2") showTicker("Connecting...");
  }

  public final void showOffline()
  {
	// During setup and profile entry, losing the connection returns to connectList in state "0".
	// Otherwise the current screen stays and only the ticker, the menu command and the title
	// change.
	if(screenState == "1" || screenState == "x1" || screenState == "1.2b")
	{
	  	screenState = "0"; 
      	display.setCurrent(connectList); 
	} else { 
		showTicker("Disconnected."); 
		showOnlineMenu();
		mainList.setTitle( offlineTitle); 
	}
  }
  
  /**
   * Always moves to the profile form in state "x1", whatever screen is current.
   */
  public final void showRegistered()
  {
      screenState = "x1";
      try {
      display.setCurrent(profileForm);
      } catch(Exception e) { showError("OnRegistered: "+e.toString()); }
  }

  
  private void clearTicker()
  {
  	// Each null check guards the step after it, since there may be no display, no current screen
  	// or no ticker yet.
  	if( (display == null) || (display.getCurrent() == null) || (display.getCurrent().getTicker() == null)) 
  	{
  		return;
  	} else {
  		display.getCurrent().setTicker(null);
  	}
  }
  
  private void showTicker(String text)
  {
  	if( (display == null) || (display.getCurrent() == null)) return;
	  // Moving the one shared ticker onto the current screen leaves earlier screens without it
	  // only if they were cleared through clearTicker.
	  ticker.setString(text);
	  display.getCurrent().setTicker(ticker);
  }

    
  public final void addMessage(String store, Message aMessage, Object id)
  { 
	  // The row is added before the ready check, so messages loaded in the constructor still
	  // appear without a tone.
	  refreshRow(store, aMessage, id); 
	  try {
		  if(!ready) return;
		  if(store.compareTo(RecordStorage.inboxStoreName) != 0) return;
		  // play a notification tone for a new comment
		  try {
		      
		      Player p;
		      // The previous tone's player is closed first, so at most one tone player is held at
		      // a time. A tone failure is ignored, and the row added above stays.
		      if (tonePlayer != null) tonePlayer.close();
		      tonePlayer = p = Manager.createPlayer("device://tone");
		      p.realize();
		
		      ToneControl c = (ToneControl)p.getControl("ToneControl");
		      VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
		      // The volume control is optional and is set to its maximum, 100, only when it is
		      // present.
		      if (vc != null) {
		          vc.setLevel(100);
		      } 
		      c.setSequence(Tones.getTone());
		      p.start();
		  } catch(Exception e) { return; }
		  
	  } catch(Exception e) { return; }
  }
  
  public final void updateMessage(String folder, Message aMessage, Object id)
  {
  try {
	  // Only inbox rows carry icons, so for other folders the lookup happens and then nothing
	  // changes.
	  TaggedList aList = (TaggedList)folderLists.get(folder);

	  if(folder.compareTo(RecordStorage.inboxStoreName) != 0) return;
	  if(!aMessage.opened) aList.setItemImage(id, newIcon); else aList.setItemImage(id, oldIcon);

  } catch(Exception e) { showError("Failed to update display on message update ("+folder+" "+e.toString()); return; }
  }

  public final void removeMessage(String store, Object id)
  {
	  try {
		  // A store without a list or an unknown id ends in the catch and is ignored without a
		  // message.
		  TaggedList list = (TaggedList)folderLists.get(store);
		  list.removeItem(id);
	  } catch(Exception e) { return; }
  }

 public final void deleteFolderMessages(TaggedList selectList) throws Exception
 {
	 // Every row tag is collected and sent to the client in a single delete call with the list's
	 // store name.
	 String[] ids = selectList.getItemTags();
     session.deleteMessages((String)selectList.tag, ids);
 }
  
  public final void clearFolder(String store)
  {
      try {
		  // Empties the displayed list only; a failure is reported through showError.
		  TaggedList list = (TaggedList)folderLists.get(store);
		  list.deleteAll();
	  } catch(Exception e) { showError("Failed to update display on store clear ("+store+" "+e.toString()); return; }
  }

  public final void showError(String text)
  {
  	// During setup and connect states, errors appear as an alert that leads back to connectList in
  	// state "0"; otherwise they appear as ticker text on the current screen.
  	if(screenState == "1" || screenState == "x1" || screenState == "1.2b" || screenState== "0")
  	{
  		showAlertReturningTo(text, "0", connectList); 
  	} else {
  		showTicker(text);
  	}
  }
  
  public final void showAlert(String text)
  {
	  // Sends the status text to the form that belongs to the current setup state; in any other
	  // state the text is dropped.
	  if ( screenState.compareTo("x1") == 0) 
	  {
		  profileForm.setStatus(text);
	  } else
	  if ( screenState.compareTo("1.2b") == 0) 
	  {
		  passwordForm.setStatus(text);
	  } else
	  if ( screenState.compareTo("1.1") == 0) 
	  {
		  phoneNumberForm.setStatus(text);
	  }
  }
  
  /**
   * Moves from a form back to the screen that its state implies. In state "x1" nothing happens, so
   * the profile form stays until it is saved.
   */
  public final void goBack()
  {
		  if ( screenState == "x1" ) { return;
	      } else 
         if ( screenState.compareTo("1.1") == 0) 
	      {
	             screenState = "1";
			     this.display.setCurrent(this.setupList);
	      } else
         if ( screenState.compareTo("1.2b") == 0) 
	      {
		        screenState = "1";
			    this.display.setCurrent(this.setupList);
	      } else
	     if ( screenState.compareTo("1.2c") == 0) 
		    {
		  		// Reset clears the subscriber and exits. The lines after the catch run only if the
		  		// reset throws, and they return to the main list.
		  		try {
		  		  screenState = "1";
		  		  display.setCurrent(setupList);
		          session.resetSubscriber();
				  destroyApp(true);		  		          
		  		  return; 
		          } catch(Exception e) { showError("Data reset failed..." + e.toString()); }
		          screenState = "2";
		          display.setCurrent(mainList);
		          return;
		    } else
		  if ( screenState.compareTo("2.1") == 0) 
		  {
			     // Leaving compose always shows the comment list in state "2.2", even when compose
			     // was opened from the main list.
			     TaggedList returnList = (TaggedList)this.folderLists.get(RecordStorage.inboxStoreName);
	             screenState = "2.2";
			     display.setCurrent(returnList);
		  } else
		  if ( screenState.compareTo("10") == 0 || screenState.compareTo("11") == 0) 
		  {
			     display.setCurrent(returnScreen);
			     screenState = returnState; 
		  } else {
			     screenState = "2";
			     display.setCurrent(mainList);
		  }

  }
  
  public final void showProfileSaved()
  {
      // After the profile is saved, the main list is shown with the online title in state "2".
      mainList.setTitle(onlineTitle);  
      display.setCurrent(mainList);
      screenState = "2";
  }

public final boolean openUrl(String url) throws Exception
{
	// platformRequest returns true when the MIDlet must exit before the device can handle the
	// request.
	return platformRequest(url);
}

public final void showConfirm()
{
	  // The entered phone number is kept in phoneNumber, which is passed to the next
	  // PreferencesForm.
	  if(phoneNumberForm != null) phoneNumber = phoneNumberForm.phoneNumber;
	  // Returns to the setup list in state "1" so the user can go on to enter the SMS password.
	  display.setCurrent(this.setupList);
	  screenState = "1";
}
 
}
