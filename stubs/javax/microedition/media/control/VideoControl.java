package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135's VideoControl, which MicroEmulator 2.0.4 does not ship: only the members
 * CameraForm uses.
 */
public interface VideoControl extends Control
{
  int USE_GUI_PRIMITIVE = 0;

  Object initDisplayMode(int mode, Object arg);

  byte[] getSnapshot(String imageType) throws MediaException;
}
