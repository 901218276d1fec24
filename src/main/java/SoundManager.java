/*
 * Plays short game sounds through one Player at a time. storeSound caches up to three clips by
 * resource id. playSound stops whatever is playing, finds the clip, builds a Player from its bytes
 * with a MIME type chosen from the first byte, and starts it. player and playingId are the shared
 * state; stopSound and stopCurrent close that one Player and clear both. In queue mode (state 1),
 * requests made while a sound plays are held, and processQueue, called each frame, passes them
 * back to playSound.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
  /**
   * 0 replaces the playing sound at once, 1 queues requests, and other values drop requests while
   * a sound plays.
   */
  private static int state = 0;

  private static Player player = null;
  static byte[][] soundData = new byte[3][];
  static int[] soundIds = new int[3];
  static int soundCount = 0;
  static Vector queue = new Vector();
  static int queueSize = 0;

  private static int baseVolume = 100;
  public static int volume = baseVolume;
  static boolean wavSupported = false;
  static int lastId = -1;
  static int playingId = -1;
  static int loopCount = 1;
  static byte[] pendingData = null;
  /**
   * Building this at class load fills soundIds with -1 and sets wavSupported.
   */
  public static SoundManager instance = new SoundManager();
  static String[] supportedTypes = null;

  private SoundManager()
  {
    instance = this;
    for (int i = 0; i < 3; i++)
    {
      soundIds[i] = -1;
    }
    // null asks for the content types of every protocol.
    supportedTypes = Manager.getSupportedContentTypes(null);
    for (int i = 0; i < supportedTypes.length; i++)
      if (supportedTypes[i].compareTo("audio/x-wav") == 0)
      {
        wavSupported = true;
        return;
      }
  }

  static boolean enabled = true;

  public static void setLoopCount(int n)
  {
    loopCount = n;
  }

  static void loadData(int resId)
  {
    pendingData = ResourceLoader.readEntryBytes(resId);
  }

  /**
   * Picks the type from a clip's first byte; an unknown byte gives null.
   */
  static String mimeTypeFor(byte id)
  {
    String str = null;
    switch (id)
    {
    case 77:
      str = "audio/midi";
      break;
    case 82:
      if (wavSupported)
        str = "audio/x-wav";
      else
        str = "audio/wav";
      break;
    case 35:
      str = "audio/amr";
    }

    return str;
  }

  public static void setVolumeScale(int vol, int maxVol)
  {
    // Uses integer division: vol 3 of maxVol 5 gives 60. maxVol must not be 0.
    volume = baseVolume * vol / maxVol;

    Player localPlayer = null;
    if (playingId == -1)
      return;
    localPlayer = getPlayer(playingId);

    if (localPlayer == null)
    {
      return;
    }
  }

  /**
   * Ids already cached are ignored; a new clip fills the first empty slot, and if all three slots
   * are taken nothing is loaded.
   */
  public static void storeSound(int resId)
  {
    for (int i = 0; i < 3; i++)
      if (soundIds[i] == resId)
        return;

    for (int i = 0; i < 3; i++)
    {
      if (soundIds[i] != -1)
        continue;
      loadData(resId);
      soundIds[i] = resId;

      if (soundData[i] == null)
      {
        soundData[i] = new byte[pendingData.length];
        System.arraycopy(pendingData, 0, soundData[i], 0, pendingData.length);
      }
      break;
    }

    pendingData = null;
    System.gc();
  }

  public static void processQueue()
  {
    if (state == 1)
    {
      if (queueSize == 0)
        return;
      playSound(((Integer)queue.elementAt(0)).intValue());
      queue.removeElementAt(0);
      queueSize -= 1;
    }
  }

  public static int getPlayingId()
  {
    return playingId;
  }

  /**
   * Uses the last slot that holds soundId; an id that is not cached plays nothing. Each step has
   * its own catch, so a failed create or prefetch still tries start, and playingId is set only
   * once start returns.
   */
  private static void startSound(int soundId)
  {
    int dataIndex = -1;
    for (int i = 0; i < 3; i++)
    {
      if (soundId != soundIds[i])
        continue;
      dataIndex = i;
    }

    if (dataIndex == -1)
      return;

    String mime = mimeTypeFor(soundData[dataIndex][0]);

   try {
       player = Manager.createPlayer(new ByteArrayInputStream(soundData[dataIndex]),
                                     mime);
   }
   catch (Exception ex) {}
   try {
       player.realize();
       player.prefetch();
       // Short pause after prefetch, before the loop count is set and playback begins.
       Thread.sleep(200L);
   }
   catch (Exception ex1) {}
   try {
       // Only -1, which loops without end, is passed to the Player; any other count leaves it
       // playing once.
       if (loopCount == -1) {
           player.setLoopCount(loopCount);
       }

   }
   catch (Exception ex2) {}
   try {
       player.start();

       playingId = soundId;
   }
   catch (Exception ex3) {}

}

  public static void playSound(int soundId)
  {
	if(!enabled)return;
    // This local shadows the field of the same name.
    int playingId = getPlayingId();

    if (playingId != -1)
    {
      // in queue mode the sound waits until the current one is processed
      if (state == 1)
      {
        queueSize += 1;
        queue.addElement(new Integer(soundId));
      }
      if (state != 0)
      {
        return;
      }
    }

    // Reached when nothing is playing or in state 0: the current player is closed first, so only
    // one sound plays at a time.
    stopSound(playingId);
    startSound(soundId);
}
private static Player getPlayer(int soundId) {
    return player;
}

/**
 * The id is not used; the single shared player is the one stopped.
 */
public static void stopSound(int soundId) {
    // A Player whose start failed is still closed, though no id was set for it.
    if (playingId == -1 && player == null) {
        return;
    }
    try {
        Player lplayer = player;
        if (lplayer == null) {
            return;
        }
        // Each call has its own catch, so a failure in stop still lets deallocate and close run.
        try {
            lplayer.stop();
        }
        catch (Exception ex) {}
        try {
            lplayer.deallocate();
        }
        catch (Exception ex1) {}
        try {
            lplayer.close();
        }
        catch (Exception ex2) {}
    }
    catch (Exception ex3) {}

   player = null;
   playingId = -1;
}
public static void stopCurrent()
{
  int soundId = getPlayingId();
  if (soundId == -1)
    return;
  stopSound(soundId);
}

public static void vibrate(int vibrateTime) {
	  // Vibrates for vibrateTime milliseconds using the MIDlet's display.
	  Display.getDisplay(SDKMIDlet.instance).vibrate(vibrateTime);
  }

  public static void setEnabled(boolean b) {
    // Turning sound off also stops what is playing; turning it back on does not restart it.
    enabled = b;
    if(!b){
      stopCurrent();
    }
  }
}
