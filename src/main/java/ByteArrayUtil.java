/**
 * Compares byte arrays by length, then element by element; a null argument makes them unequal.
 */
public final class ByteArrayUtil
{
  public static boolean arraysEqual(byte[] a1, byte[] a2)
  {
    if (a1 == null || a2 == null) return false;

    if (a1.length != a2.length) return false;

    for (int i = 0, l = a1.length; i < l; i++)
    {
      if (a1[i] != a2[i]) return false;
    }

    return true;
  }
}
