import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Interface with the persistent data store.  All calls to
 * the underlying store must be done through this object.
 */
public final class RecordStorage extends TimerTask
{
  /**
   * Used both as the first delay and as the period of the save timer.
   */
  public static int saveIntervalMs = 2000;

  public static String preferencesStoreName = "WEXT_PREFERENCES";

  public static String inboxStoreName = "WEXT_INBOX";
  public static String draftboxStoreName = "WEXT_DRAFTBOX";
  public static String outboxStoreName = "WEXT_OUTBOX";
  public static String sentboxStoreName = "WEXT_SENTBOX";
  public static String reportboxStoreName = "WEXT_REPORTBOX";

  public static String messageboxStoreName = "WEXT_MESSAGEBOX";

  private static Hashtable storeTable; // maps string name to store
  /**
   * Put in storeTable for stores known to exist but not yet opened. It is compared by reference,
   * and getStore swaps it for the opened store.
   */
  private static String emptyMarker = new String("");   // marks stores that aren't opened

  private static Timer saveTimer = null;
  public static Object lock = new Object();
  /**
   * Guarded by lock; run() saves only while it is set.
   */
  public static boolean savePending = false;                           //we set it to true when setting anything



  // Preferences
  private static Hashtable preferences;


  /**
   * Returns the amount of memory available in the persistent store.
   * Not protected by a lock, race condition is not important.
   */
  public static long getAvailableSize() throws Exception
  {
    // The preferences store serves as the probe and is opened if necessary.
    RecordStore prefs = getStore(preferencesStoreName);
    return prefs.getSizeAvailable();
  }

  /**
   * Calculates the total used memory by looping through all opened stores and
   * adding up their size.
   */
  public static long getTotalSize() throws Exception
  {
    long size = 0;

    for (Enumeration e = storeTable.keys(); e.hasMoreElements();)
    {
      String store = (String) e.nextElement();
      Object obj = storeTable.get(store);

      if (obj != emptyMarker)
      {
        RecordStore stor = (RecordStore) obj;
        size += stor.getSize();
      }
    }

    return size;
  }

  /**
   * Clear all the stores.
   */
  public static void deleteAll() throws Exception
  {
    for (Enumeration e = storeTable.keys(); e.hasMoreElements();)
    {
      try
      {
        String store = (String) e.nextElement();
        Object obj = storeTable.get(store);

        if (obj != emptyMarker)
        {
          RecordStore stor = (RecordStore) obj;
          try
          {
            stor.closeRecordStore();
          }
          catch (Exception ee)
          {
            ee.toString();
          }
        }

        RecordStore.deleteRecordStore(store);
      }
      catch (Exception ee)
      {
        ee.toString();
      }
    }

    // With the preferences store gone, this takes the first-run path and recreates all seven
    // stores empty; the preferences are read again from the empty store.
    preferences = null;
    initStores();
  }

  /**
   * Called at the beginning of execution, loads all of the record
   * stores.
   */
  public static void initStores() throws Exception
  {
    // find out if any Stores exist
    boolean isFirstTime = true;
    try
    {
      RecordStore pt = RecordStore.openRecordStore(preferencesStoreName, false);
      if (pt != null)
      {
        // Closed again so the probe leaves no extra open count.
        pt.closeRecordStore();
      }
      isFirstTime = false;
    }
    catch (RecordStoreNotFoundException e)
    {
      ;  // first time running the program
    }

    storeTable = new Hashtable();

    if (isFirstTime == true)
    {
      storeTable.put(RecordStorage.inboxStoreName, RecordStore.openRecordStore(inboxStoreName, true));
      storeTable.put(RecordStorage.draftboxStoreName, RecordStore.openRecordStore(draftboxStoreName, true));
      storeTable.put(RecordStorage.outboxStoreName, RecordStore.openRecordStore(outboxStoreName, true));
      storeTable.put(RecordStorage.sentboxStoreName, RecordStore.openRecordStore(sentboxStoreName, true));
      storeTable.put(RecordStorage.reportboxStoreName, RecordStore.openRecordStore(reportboxStoreName, true));
      storeTable.put(RecordStorage.messageboxStoreName, RecordStore.openRecordStore(messageboxStoreName, true));
      storeTable.put(RecordStorage.preferencesStoreName, RecordStore.openRecordStore(preferencesStoreName, true));
    }
    else
    {
      // Not null here, because the preferences store was just found.
      String[] stores = RecordStore.listRecordStores();
      for (int i = 0; i < stores.length; i++)
      {
        // known store, opened lazily on first use
        storeTable.put(stores[i], RecordStorage.emptyMarker);
      }
    }
  }

  /**
   * Returns array of all mailboxes, other than the message box and prefs
   */
  public static String[] getBoxNames()
  {
    // Sized for the five mailbox stores. Fewer leaves trailing nulls, and more throws. The order
    // follows Hashtable enumeration.
    String[] boxes = new String[5];

    int i = 0;
    for (Enumeration e = storeTable.keys(); e.hasMoreElements();)
    {
      String store = (String) e.nextElement();

      if (!store.equals(messageboxStoreName) && ! store.equals(preferencesStoreName))
        boxes[i++] = store;
    }

    return boxes;
  }

  /**
   * Records for all mailboxes have a keyLow that corresponds to the
   * message id in the Messagebox.  The keyHigh uniquely identifies
   * the record in the mailbox.
   */
  public static void addMessage(String boxName, Message msg) throws Exception
  {
    RecordStore mailbox = getStore(boxName);
    RecordStore messagebox = getStore(RecordStorage.messageboxStoreName);

    // lock both boxes together while we write the message
    synchronized (mailbox)
    {
      synchronized (messagebox)
      {
        // first add message to messagebox
        msg.keyHigh = messagebox.getNextRecordID();
        byte[] msgbody = msg.encode(1);
        messagebox.addRecord(msgbody, 0, msgbody.length);

        // then add a record to the mailbox
        msg.keyLow = msg.keyHigh;
        msg.keyHigh = mailbox.getNextRecordID();
        msgbody = msg.encodeCompact();
        mailbox.addRecord(msgbody, 0, msgbody.length);
      }
    }
  }

  /**
   * addMessage assumes that the message does not already exist in
   * the message box.  Use this when it is known to exist.
   */
  public static void appendRecord(String boxName, Message msg) throws Exception
  {
    RecordStore mailbox = getStore(boxName);

    // lock the mailbox while we write the record
    synchronized (mailbox)
    {
      // add a record
      msg.keyHigh = mailbox.getNextRecordID();
      byte[] msgbody = msg.encodeCompact();
      mailbox.addRecord(msgbody, 0, msgbody.length);
    }
  }

  /**
   * Update an existing mailbox record.
   */
  public static void updateRecord(String boxName, Message msg) throws Exception
  {
    RecordStore mailbox = getStore(boxName);

    synchronized (mailbox)
    {
      byte[] msgbody = msg.encodeCompact();

      try
      {
        // keyHigh is the mailbox record id. An unknown id is silently ignored.
        mailbox.setRecord(msg.keyHigh, msgbody, 0, msgbody.length);
      }
      catch( InvalidRecordIDException e )
      {
      }
    }
  }

  /**
   * Takes an index in the format box_record_id-message_record_id.
   */
  public static void deleteMessage(String boxName, String index) throws Exception
  {
    RecordStore mailbox = getStore(boxName);
    RecordStore messagebox = getStore(RecordStorage.messageboxStoreName);

    try
    {
      int dash = index.indexOf("-");

      int boxRecordId = Integer.parseInt(index.substring(0, dash));
      int messageRecordId = Integer.parseInt(index.substring(dash + 1));

      mailbox.deleteRecord(boxRecordId);
      messagebox.deleteRecord(messageRecordId);
    }
    catch (Exception e) { ; }
  }

  /**
   * Array format is the same as deleteMessage().
   */
  public static void deleteMessages(String boxName, String[] indices) throws Exception
  {
    RecordStore mailbox = getStore(boxName);
    RecordStore messagebox = getStore(RecordStorage.messageboxStoreName);

    synchronized (mailbox)
    {
      for (int i = 0; i < indices.length; i++)
      {
        try
        {
          int dash = indices[i].indexOf("-");

          int boxRecordId = Integer.parseInt(indices[i].substring(0, dash));
          int messageRecordId = Integer.parseInt(indices[i].substring(dash + 1));

          mailbox.deleteRecord(boxRecordId);
          messagebox.deleteRecord(messageRecordId);
        }
        catch (Exception e)
        {
          ;
        }
      }
    }
  }

  /**
   * Delete a record from the given box.
   */
  public static void deleteRecord(String boxName, int index) throws Exception
  {
    RecordStore store = getStore(boxName);

    try
    {
      store.deleteRecord(index);
    }
    catch (Exception e) { ; }
  }

  /**
   * Load the full message from the message box, given an index in the
   * format of deleteMessage().
   */
  public static Message loadMessage(String index) throws Exception
  {
    int dash = index.indexOf("-");

    int boxRecordId = Integer.parseInt(index.substring(0, dash));
    int messageRecordId = Integer.parseInt(index.substring(dash + 1));

    RecordStore messagebox = getStore(messageboxStoreName);

    Message msg = new Message();
    msg.read(new ByteStream(messagebox.getRecord(messageRecordId)), 1);

    return msg;
  }

  /**
   * Open a record from a box given its index.
   */
  public static Message loadRecord(String boxName, int index) throws Exception
  {
    RecordStore mailbox = getStore(boxName);
    Message msg = new Message();
    msg.readCompact(new ByteStream(mailbox.getRecord(index)));

    return msg;
  }

  /**
   * Call the handler's onReceive() function for each record of the box,
   * in the order given by the comparator.
   */
  public static void forEachRecord(String boxName, MessageClient handler) throws Exception
  {
    RecordStore mailbox = getStore(boxName);

    // keepUpdated is false, so records added during the loop are not visited.
    RecordEnumeration enumm = mailbox.enumerateRecords(null, new TimestampComparator(), false);

    while (enumm.hasNextElement())
    {
      // An unreadable record is skipped and the loop continues.
      try
      {
        Message msg = new Message();
        msg.readCompact(new ByteStream(enumm.nextRecord()));
        boolean[] stop = new boolean[1];
        handler.onReceive(msg, stop);

        if (stop[0]) break;
      }
      catch (Exception e)
      {
        // go through rest of records
      }
    }
    enumm.destroy();
  }

  /**************************************************************************************************************************************
   *
   * Accessor and mutator methods for the preferences store.
   *
   *
   */

  public static byte[] getBytes(String key, byte[] defaultValue) throws Exception
  {
    if (RecordStorage.preferences == null) loadPreferences();

    Object ret = RecordStorage.preferences.get(key);

    if (ret == null || ret == "") return defaultValue;
      else
        return (byte[]) ret;
  }
  /**
   * Get a user preference.
   */
  public static long getLong(String key, long defaultValue) throws Exception
  {
    if (RecordStorage.preferences == null) loadPreferences();

    Object ret = RecordStorage.preferences.get(key);

    if (ret == null) return defaultValue;
      else
      return ByteStream.bytesToLong((byte[]) ret);
  }

  public static String getString(String key, String defaultValue) throws Exception
  {
    if (RecordStorage.preferences == null) loadPreferences();

    Object ret = RecordStorage.preferences.get(key);

    if (ret == null) return defaultValue;
      else
      return (String) ret;
  }

  /**
   * Values are 4-byte little-endian arrays from putInt.
   */
  public static int getInt(String key, int defaultValue) throws Exception
  {
    if (RecordStorage.preferences == null) loadPreferences();

    Object ret = RecordStorage.preferences.get(key);

    if (ret == null) return defaultValue;
      else
      return ByteStream.bytesToInt((byte[]) ret);
  }

  /**
   * Set a user preference.  This is not immediately saved to the store
   * as it is too slow, instead we have a 2 second delay.
   */
  public static void putLong(String key, long l) throws Exception
  {
    put(key, ByteStream.longToBytes(l));
  }

  public static void putInt(String key, int l) throws Exception
  {
    put(key, ByteStream.intToBytes(l));
  }

  public static void putBytes(String key, byte[] b) throws Exception
  {
    put(key, b);
  }

  public static void putString(String key, String k) throws Exception
  {
    put(key, k);
  }

  // starts timer 2 seconds after
  private static void scheduleSave() throws Exception
  {
    if (saveTimer == null)
    {
      saveTimer = new Timer();
      RecordStorage storage = new RecordStorage();

      // save periodically
      saveTimer.schedule(storage, saveIntervalMs, RecordStorage.saveIntervalMs);

    }

    // different threads may set savePending to true
    synchronized (lock)
    {
      savePending = true;
    }
  }

  // called by the timer task
  public final void run()
  {
    synchronized (lock)
    {
      // only save if something has changed
      if (savePending)
      {
        try
        {
          writePreferences();
        }
        catch (Exception e) { ; }

        // Cleared even when the write failed, so that change is not written until the next put.
        savePending = false;
      }
    }
  }

  private static void put(String key, Object value) throws Exception
  {
    if (RecordStorage.preferences == null) loadPreferences();

    // Hashtable rejects null values, so null is stored and saved as an empty string.
    if (value == null) value = "";

    synchronized (RecordStorage.preferences)
    {
      RecordStorage.preferences.put(key, value);
    }
    scheduleSave();
  }

  //  just write out the preferences
  private static void writePreferences() throws Exception
  {
    RecordStore store = getStore(RecordStorage.preferencesStoreName);
    ByteStream serial;

    int size = RecordStorage.preferences.size();
    serial = new ByteStream(size * 2 * 30);

    // write out size
    serial.writeInt(size);

    // write out each key
    for (Enumeration e = RecordStorage.preferences.keys(); e.hasMoreElements();)
    {
      String key = (String) e.nextElement();
      Object value = RecordStorage.preferences.get(key);

      // write out the key, then a type tag and the value
      serial.writeString(key);

      if (value instanceof byte[])
      {
        serial.writeByte((byte) 0);
        serial.writeInt(((byte[]) value).length);
        serial.writeBytes((byte[]) value);
      }
      else
      {
        serial.writeByte((byte) 1);

        String str = (String) value;
        serial.writeString(str);
      }

    }

    byte[] buf = serial.toByteArray();

    // The store holds a single record, added once and overwritten after that.
    if (store.getNumRecords() == 0)
    {
      // populate empty record store
      store.addRecord(buf, 0, buf.length);
    }
    else
    {
    RecordEnumeration enumm = store.enumerateRecords(null, null, false);
    int recordId = enumm.nextRecordId();

    store.setRecord(recordId, buf, 0, buf.length);
    }
  }

  /**
   * The table is set before reading, so an empty store yields an empty table. A failed read leaves
   * it partly filled, and it is not reloaded.
   */
  private static void loadPreferences() throws Exception
  {
    RecordStorage.preferences = new Hashtable();

    RecordStore prefs = getStore(RecordStorage.preferencesStoreName);
    if (prefs.getNumRecords() == 0) return;

    RecordEnumeration enumm = prefs.enumerateRecords(null, null, false);
    ByteStream buf = new ByteStream(enumm.nextRecord());

    int numkeys = buf.readInt();
    for (int i = 0; i < numkeys; i++)
    {
      String key = buf.readString();
      byte type = buf.readByte();

      // Tag 0 gives byte[]; any other tag is read as a string.
      if (type == 0)
      {
        int len = buf.readInt();
        byte[] b = buf.readBytes(len);
        RecordStorage.preferences.put(key, b);

      }
      else
      {
        String s = buf.readString();
        RecordStorage.preferences.put(key, s);
      }
    }
  }

  /**
   * Return a reference to the given record store, opening it first
   * if necessary
   */
  private static RecordStore getStore(String name) throws Exception
  {
    RecordStore store = null;
    Object obj = storeTable.get(name);

    // the store hasn't been opened yet
    if (obj == emptyMarker)
    {
      store = RecordStore.openRecordStore(name, false);
      storeTable.put(name, store);
    }
    else
      store = (RecordStore) obj;

    return store;
  }
}
