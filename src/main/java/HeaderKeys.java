/**
 * Names of the blog profile headers; MessageClient sends and reads them behind "A_".
 */
public final class HeaderKeys
{
  public static String blogId = "BlogID";
  public static String blogTitle = "BlogTitle";
}
