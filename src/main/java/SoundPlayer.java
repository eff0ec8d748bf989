/*
 * Wraps a prefetched media Player loaded from a class resource, choosing AMR or MIDI by the path
 * suffix. A static enabled flag gates all playback, and a static current reference tracks the one
 * sound treated as playing. play interrupts a running sound only when its own priority is higher.
 * Changing the flag stops the current sound first.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
  private static boolean enabled = true;
  
  public static final boolean isEnabled()
  {
    return enabled;
  }
  
  public static final void setEnabled(boolean enable)
  {
    stopCurrent();
    enabled = enable;
  }
  
  public static final void toggleEnabled()
  {
    stopCurrent();
    enabled = !enabled;
  }
  
  private Player player = null;
  
  private int priority;
  
  private static SoundPlayer current = null;
  
  public SoundPlayer() {}
  
  public SoundPlayer(String path, int priority)
  {
    InputStream is = getClass().getResourceAsStream(path);
    // Any failure here leaves player null, so play and stop on this instance do nothing.
    try
    {
      String mime = "audio/midi";
      if (path.endsWith(".amr")) {
        mime = "audio/amr";
      }
      player = Manager.createPlayer(is, mime);
      player.prefetch();
    }
    catch (Exception e) {}
    this.priority = priority;
  }
  
  public static final void stopCurrent()
  {
    if (current != null)
    {
      current.stop();
      // Clearing current means later play calls see no running sound to compare priorities
      // against.
      current = null;
    }
  }
  
  public final void stop()
  {
    if (player == null) {
      return;
    }
    try
    {
      if (player.getState() == Player.STARTED) {
        player.stop();
      }
    }
    catch (Exception e) {}
  }
  
  public final void play()
  {
    if (!enabled) {
      return;
    }
    if (player == null) {
      return;
    }
    // A sound that is still playing is not interrupted by one of equal or lower priority
    if ((current != null) && (current.player != null) && (current.player.getState() == Player.STARTED))
    {
      if (current.priority >= priority) {
        return;
      }
    }
    stopCurrent();
    try
    {
      player.start();
      // current is set only after start succeeds, so a failed start is not recorded as playing.
      current = this;
    }
    catch (Exception e) {}
  }
}
