/**
 * Holds a byte type tag and a long timestamp as plain public fields.
 */
public final class Header
{
  public byte type;
  public long timestamp;
}
