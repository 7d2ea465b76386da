/*
 * Groups a Hashtable, a boolean flag and a byte array as public fields.
 */
import java.util.Hashtable;

public final class Snapshot
{
  public Hashtable table;
  public boolean flag;
  public byte[] data;
}
