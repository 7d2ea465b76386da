package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;
import org.microemu.midp.media.audio.PCTonePlayer;

/**
 * Stand-in for MicroEmulator's Manager, which has no camera: "capture://video" gives the camera
 * stand-in, CameraPlayer. Tones go to MicroEmulator's own tone classes, as its Manager does. Only
 * the members the project calls.
 */
public final class Manager
{
  private static PCTone tone = new PCTone();

  public static Player createPlayer(String locator) throws IOException, MediaException
  {
    if (locator.equals("capture://video")) return new CameraPlayer();
    if (locator.equals("device://tone")) return new PCTonePlayer();
    return null;
  }

  public static synchronized void playTone(int note, int duration, int volume) throws MediaException
  {
    tone.play(note, duration, volume);
  }
}
