/**
 * Holds a ToneControl tone sequence.
 */
public final class Tones
{
  /**
   * Builds a new array on each call, so callers may change it freely.
   */
  public static byte[] getTone()
  {
    return new byte[]{-2, 1, -8, 100, 67, 16, 69, 16, 67, 8, 65, 8, 64, 48, 62, 8, 60, 8, 59, 16, 57, 16, 59, 32, 59, 32};  //randomtone
  }

}
