package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

/**
 * Stand-in for a phone camera (MicroEmulator has none): a blank viewfinder, and snapshots that
 * are blank JPEG pictures of the size asked for.
 */
final class CameraPlayer extends BasicPlayer implements VideoControl
{
  public Control getControl(String type)
  {
    // Only the short name matches, unlike JSR-135, which also accepts the fully qualified name.
    return "VideoControl".equals(type) ? this : null;
  }

  public Control[] getControls()
  {
    return new Control[] {this};
  }

  public String getContentType()
  {
    return "video/x-camera";
  }

  public void close()
  {
    setState(CLOSED);
  }

  public Object initDisplayMode(int mode, Object arg)
  {
    return new ImageItem(null, Image.createImage(160, 120), Item.LAYOUT_DEFAULT, "viewfinder");
  }

  /**
   * imageType as "encoding=jpeg&width=W&height=H"; 160 x 120 where a size is not given.
   */
  public byte[] getSnapshot(String imageType) throws MediaException
  {
    int width = 160;
    int height = 120;
    String[] options = (imageType == null) ? new String[0] : imageType.split("&");
    for (int i = 0; i < options.length; i++)
    {
      if (options[i].startsWith("width=")) width = Integer.parseInt(options[i].substring(6));
      if (options[i].startsWith("height=")) height = Integer.parseInt(options[i].substring(7));
    }
    try
    {
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
      return jpeg.toByteArray();
    }
    catch (Exception e)
    {
      throw new MediaException(e.toString());
    }
  }
}
