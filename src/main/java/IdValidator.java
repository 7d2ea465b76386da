/**
 * Checks a string against fixed id constants. isValidId is true only when the string equals idA,
 * idB, idC or idD.
 */
public final class IdValidator
{
  public static String idA = "95aa2ed77fb940bbbce583cdd1fcc236";
  public static String idB = "12a3acbfc3b94fc2a986d1bcdcda821a";
  public static String idC = "11b7a9a2a5a64bd38fd9ac9420accde2";
  public static String idD = "a6f70baf9ec5487ea6c14785ac35fef5";
  public static String idE = "cc4dcfc36a1c45038a8318461a254b11";
  public static String idF = "9cdac9f18c9d496eb3642a01e1b9087e";


  public static boolean isValidId(String id)
  {
    // A null id throws NullPointerException from compareTo.
    if (id.compareTo(idA) != 0
      && id.compareTo(idB) != 0
      && id.compareTo(idC) != 0
      && id.compareTo(idD) != 0 )

      return false;

    return true;
  }
}
