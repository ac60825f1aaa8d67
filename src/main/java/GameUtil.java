/*
 * Static helpers shared by the game: random numbers, parsing of line-based key/value text and
 * tagged strings, logging gated by debugOutput, clipped drawing of an image region with rotation
 * or flip on a 240x320 screen, and MIDI playback. Music state lives in static fields: selectTrack
 * records the track and loop flag and plays only when soundEnabled is set, playTrack replaces any
 * existing player, and update() counts pendingDelay down and then performs one pending action.
 * Sound effects use a separate array of reusable players.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameUtil
{
  public static boolean debugOutput = true;
  public static final Random random = new Random();
  
  /**
   * Gives 0..range-1 for a positive range, because nextInt() % range keeps the sign and abs folds
   * negatives over; zero returns 0 instead of dividing by zero. Example: nextInt() = -17, range 5
   * gives -2, then 2.
   */
  public static final int randomInt(int range)
  {
    if (range == 0) {
      return 0;
    }
    return Math.abs(random.nextInt() % range);
  }
  
  /**
   * Returns the text between the first <tag> and the first </tag>; when either is missing, or the
   * close tag comes first so substring throws, the exception is caught and the whole input comes
   * back. Example: ("<a>hi</a>", "a") gives "hi".
   */
  public static final String getTagContent(String srcStr, String tag)
  {
    try
    {
      String openTag = "<" + tag + ">";
      String closeTag = "</" + tag + ">";
      int start = srcStr.indexOf(openTag);
      int end = srcStr.indexOf(closeTag);
      if ((end == -1) || (start == -1)) {
        throw new Exception("parse err!!!namespace not found");
      }
      srcStr = srcStr.substring(start + openTag.length(), end);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return srcStr;
  }
  
  /**
   * Sizes the buffer from available() and reads it in one readFully call, then decodes as UTF-8;
   * returns null when an IOException is thrown before the buffer is allocated.
   */
  public static final String readResource(String path)
  {
    DataInputStream din = null;
    byte[] bufferBytes = null;
    try
    {
      din = new DataInputStream("".getClass().getResourceAsStream(path));
      bufferBytes = new byte[din.available()];
      din.readFully(bufferBytes, 0, bufferBytes.length);
      din.close();
    }
    catch (IOException e) {}finally
    {
      // Runs after every read, successful or not, yielding and requesting garbage collection.
      Thread.yield();
      System.gc();
    }
    if (bufferBytes != null)
    {
      String tmp = null;
      try
      {
        tmp = new String(bufferBytes, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      return tmp;
    }
    return null;
  }
  
  /**
   * A missing key gives 0; unparsable text also gives 0, after the inputs are logged.
   */
  public static final int getIntValue(String context, String key)
  {
    int result = 0;
    String rs = getValue(context, key);
    if (rs == null) {
      return 0;
    }
    try
    {
      result = Integer.parseInt(rs);
    }
    catch (Exception e)
    {
      log("getStringToInteger!");
      log(context);
      log(key);
      log(rs);
      logInt(result);
      e.printStackTrace();
    }
    return result;
  }
  
  public static final String getValueOrSpace(String content, String key)
  {
    // Null content gives a single space rather than null; otherwise the result is getValue's.
    if (content == null) {
      return " ";
    }
    return getValue(content, key);
  }
  
  /**
   * Only "true" in any letter case, after trimming, gives true; null content, a missing key or any
   * other text gives false.
   */
  public static final boolean getBoolValue(String content, String key)
  {
    boolean result = false;
    if (content == null) {
      return false;
    }
    String tmp = getValue(content, key);
    if (tmp == null) {
      return false;
    }
    tmp = tmp.toLowerCase();
    if (tmp.equals("true")) {
      result = true;
    } else if (tmp.equals("false")) {
      result = false;
    }
    return result;
  }
  
  /**
   * Finds the first occurrence of key anywhere in src, skips the one separator character after it,
   * and returns the trimmed rest of that line, up to '\n' or the end of the text. Matching is by
   * substring, so the first occurrence wins. Example: src "level=3\nspeed=2", key "level" gives
   * "3".
   */
  public static final String getValue(String src, String key)
  {
    String tmp = null;
    int start = 0;
    int end = 0;
    try
    {
      start = src.indexOf(key);
      if (start <= -1) {
        return null;
      }
      start = start + key.length() + 1;
      end = src.indexOf('\n', start);
      if (end == -1) {
        end = src.length();
      }
      tmp = src.substring(start, end);
    }
    catch (RuntimeException ex) {
      ex.printStackTrace();
    }
    return tmp.trim();
  }
  
  /**
   * Keeps empty fields: "a,,b" on "," gives [a, "", b], a trailing separator adds a trailing empty
   * string, and text without the separator gives a one-element array.
   */
  public static final String[] split(String original, String separator)
  {
    Vector nodes = new Vector();
    int fromIndex = 0;
    boolean done = false;
    while (!done)
    {
      int index = original.indexOf(separator, fromIndex);
      if (index == -1)
      {
        index = original.length();
        done = true;
      }
      nodes.addElement(original.substring(fromIndex, index));
      fromIndex = index + separator.length();
    }
    String[] result = new String[nodes.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((String)nodes.elementAt(i));
    }
    nodes.removeAllElements();
    return result;
  }
  
  public static final void log(String s)
  {
    if (debugOutput) {
      System.out.println(s);
    }
  }
  
  public static final void logInt(int value)
  {
    if (debugOutput) {
      System.out.println(value);
    }
  }
  
  // transform: 0 none, 1/2/3 rotate by 90/180/270, 4 horizontal flip, 5 vertical flip
  public static final void drawTransformedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int reserved, int transform)
       {
    if (image == null) {
      return;
    }
    int srcW = w;
    int srcH = h;
    // Centre of the destination box; rotations by 90 or 270 swap width and height around this
    // point so the turned region stays centred. Example: x 10, y 20, w 40, h 10 gives centre
    // (30,25); with transform 1 the box becomes 10x40 at (25,5).
    int cx = x + (w >> 1);
    int cy = y + (h >> 1);
    // Screen bounds as left, top, right, bottom; the same 240x320 size is used by the final
    // setClip.
    int[] clipParams = new int[4];
    clipParams[0] = (clipParams[1] = 0);
    clipParams[2] = 240;
    clipParams[3] = 320;
    if (image == null) {
      return;
    }
    int imgW = image.getWidth();
    int imgH = image.getHeight();
    
    if ((transform == 1) || (transform == 3))
    {
      w = srcH;
      h = srcW;
    }
    int ox = cx - (w >> 1);
    int oy = cy - (h >> 1);
    
    int clipLeft = ox;
    int clipTop = oy;
    int clipRx = w + clipLeft;
    int clipBy = h + clipTop;
    // Returns before any drawing when the destination box lies wholly off screen horizontally, and
    // below, vertically.
    int cliptx = (short)Math.max(clipLeft, clipParams[0]);
    int clipRx2 = (short)Math.min(clipRx, clipParams[2]);
    if (clipRx2 <= cliptx) {
      return;
    }
    int clipty = (short)Math.max(clipTop, clipParams[1]);
    int clipBy2 = (short)Math.min(clipBy, clipParams[3]);
    if (clipBy2 <= clipty) {
      return;
    }
    if (clipLeft < clipParams[0]) {
      clipLeft = clipParams[0];
    }
    if (clipTop < clipParams[1]) {
      clipTop = clipParams[1];
    }
    if (clipRx > clipParams[2]) {
      clipRx = clipParams[2];
    }
    if (clipBy > clipParams[3]) {
      clipBy = clipParams[3];
    }
    if ((clipRx <= clipLeft) || (clipBy <= clipTop)) {
      return;
    }
    if ((clipRx <= 0) || (clipBy <= 0)) {
      return;
    }
    // A region that starts left of or above the image is cropped: its size shrinks by the overhang
    // and the drawing origin moves right or down by the same amount.
    if (srcX < 0)
    {
      srcW += srcX;
      ox -= srcX;
      srcX = 0;
    }
    if (srcY < 0)
    {
      srcH += srcY;
      oy -= srcY;
      srcY = 0;
    }
    // Trims the region to the image's right and bottom edges.
    if (srcX + srcW > imgW) {
      srcW = imgW - srcX;
    }
    if (srcY + srcH > imgH) {
      srcH = imgH - srcY;
    }
    // The clip limits output to the destination box, so drawing the whole image, offset by the
    // region's position, shows only the region.
    g.setClip(clipLeft, clipTop, clipRx - clipLeft, clipBy - clipTop);
    
    DirectGraphics dg = null;
    // DirectGraphics is fetched only for transforms 1-5; a transform outside 0-5 draws nothing but
    // still resets the clip.
    if (transform != 0) {
      dg = DirectUtils.getDirectGraphics(g);
    }
    // Each case offsets the whole transformed image so the region's corner lands at (ox, oy);
    // after a 180 rotation the region's top-left comes from the image's far side, hence
    // imgW-srcX-srcW and imgH-srcY-srcH, and flips mirror one axis only. Example: imgW 100, srcX
    // 20, srcW 30 with a horizontal flip puts the region 50 px from the flipped image's left edge.
    switch (transform)
    {
    case 0: 
      g.drawImage(image, ox - srcX, oy - srcY, Graphics.TOP | Graphics.LEFT);
      break;
    case 1: 
      dg.drawImage(image, ox - srcY, oy - (imgW - srcX - srcW), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
      break;
    case 2: 
      dg.drawImage(image, ox - (image.getWidth() - srcX - srcW), oy - (image.getHeight() - srcY - srcH), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
      break;
    case 3: 
      dg.drawImage(image, ox - (imgH - srcY - srcH), oy - srcX, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
      break;
    case 4: 
      dg.drawImage(image, ox - (image.getWidth() - srcX - srcW), oy - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
      break;
    case 5: 
      dg.drawImage(image, ox - srcX, oy - (image.getHeight() - srcY - srcH), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
    }
    // Restores the full-screen clip, replacing any clip the caller had set before the call.
    g.setClip(0, 0, 240, 320);
  }
  
  private static String[] midiPaths = Constants.midiPaths;
  /**
   * Level 0-100 applied through VolumeControl to each music player.
   */
  private static int volume = 80;
  private static Player currentPlayer = null;
  public static boolean soundEnabled = false;
  public static int currentTrack = 0; // 当前模式音乐索引 (0-3)
  private static boolean loopTrack = false;
  /**
   * Deferred actions that update() performs once pendingDelay counts down to zero.
   */
  private static boolean playPending = false;
  private static int pendingDelay = 0;
  private static boolean stopPending = false;
  private static boolean volumePending = false;
  private static boolean resumePending = false;
  /**
   * Out-of-range indexes fall back to track 0. Re-selecting the track that is already playing
   * returns early so it isn't restarted. With sound disabled the track and loop flag are still
   * recorded, so a later playTrack plays that choice.
   */
  public static final void selectTrack(int trackIdx, boolean loop, boolean force)
  {
    if ((trackIdx < 0) || (trackIdx >= midiPaths.length)) {
      trackIdx = 0;
    }
    if ((trackIdx == currentTrack) && (currentPlayer != null) && (currentPlayer.getState() == Player.STARTED)) {
      return;
    }
    currentTrack = trackIdx;
    loopTrack = loop;
    if (!soundEnabled) {
      return;
    }
    playTrack();
  }
  
  /**
   * Tears down the previous player before creating a new one; realize comes before setting the
   * loop count and reading VolumeControl, since controls are obtained after realization, and
   * prefetch and start follow. A failure is only printed and can leave currentPlayer null or
   * unstarted.
   */
  public static final void playTrack()
  {
    if (currentTrack < 0) {
      return;
    }
    try
    {
      closePlayer(currentPlayer);
      currentPlayer = null;
      currentPlayer = Manager.createPlayer("".getClass().getResourceAsStream(midiPaths[currentTrack]), "audio/midi");
      currentPlayer.realize();
      if (loopTrack) {
        // A loop count of -1 repeats the track indefinitely.
        currentPlayer.setLoopCount(-1);
      }
      VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");
      vc.setLevel(volume);
      currentPlayer.prefetch();
      currentPlayer.start();
      System.out.println("sound_play2");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Releases in the order stop, deallocate, close; null is ignored and exceptions go to the
   * caller.
   */
  private static final void closePlayer(Player p)
        throws Exception
  {
    if (p == null) {
      return;
    }
    p.stop();
    p.deallocate();
    p.close();
  }
  
  /**
   * Meant to be called repeatedly. When pendingDelay reaches zero, exactly one action runs, by
   * priority stop, play, volume, resume; other set flags stay pending but won't run until
   * pendingDelay is made positive again. Example: delay 2 with play and volume pending plays the
   * track on the second call and leaves volumePending set.
   */
  public static final void update()
  {
    if (pendingDelay > 0)
    {
      pendingDelay--;
      if (pendingDelay <= 0)
      {
        if (stopPending)
        {
          stopPending = false;
          stopPlayer();
          return;
        }
        if (playPending)
        {
          playPending = false;
          playTrack();
          return;
        }
        if (volumePending)
        {
          volumePending = false;
          applyVolume();
          return;
        }
        if (resumePending)
        {
          resumePending = false;
          resumeTrack();
        }
      }
    }
  }
  
  private static void stopPlayer()
  {
    try
    {
      closePlayer(currentPlayer);
      currentPlayer = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private static void applyVolume()
  {
    if (currentPlayer != null)
    {
      VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");
      vc.setLevel(volume);
    }
  }
  
  /**
   * Restarts the track only when sound is on and the track loops, so a one-shot track isn't
   * replayed; with sound off the player is released.
   */
  private static void resumeTrack()
  {
    try
    {
      if (soundEnabled)
      {
        if (loopTrack) {
          playTrack();
        }
      }
      else {
        closePlayer(currentPlayer);
        currentPlayer = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Stops at once and cancels any deferred stop so update() won't repeat it.
   */
  public static final void stopMusic()
  {
    stopPending = false;
    stopPlayer();
  }
  
  /**
   * One reusable player per effect: effect id n uses slot n-10 and resource "/n.mid", so ids run
   * 10-18.
   */
  public static Player[] effectPlayers = new Player[9];
  
  /**
   * Lazily creates and prefetches the effect's player, recreating it after it has been closed; an
   * effect already playing is not restarted. Every exception, including an id outside 10-18, is
   * swallowed.
   */
  public static final void playEffect(int effectId)
  {
    if (!soundEnabled) {
      return;
    }
    try
    {
    	if(effectPlayers[effectId-10]==null||effectPlayers[effectId-10].getState()==Player.CLOSED)
    	{
    		effectPlayers[effectId-10] = Manager.createPlayer("".getClass().getResourceAsStream("/" + effectId + ".mid"), "audio/midi");
    		effectPlayers[effectId-10].realize();
    		effectPlayers[effectId-10].prefetch();
    	}
    	if(effectPlayers[effectId-10].getState()==Player.STARTED)return;
    	System.out.println("sdf");
    	// A loop count of 1 plays the effect once per start.
    	effectPlayers[effectId-10].setLoopCount(1);
    	effectPlayers[effectId-10].start();
  		Thread.sleep(10);
    
    }
    catch (Exception e) {}
  }
}
