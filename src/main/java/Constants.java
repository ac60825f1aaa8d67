/*
 * Shared constants: a small system font and its metrics, level frame ids, six ascending score
 * tables grouped into one array, and the resource paths of four MIDI tracks.
 */
import javax.microedition.lcdui.Font;

public interface Constants
{
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Measures one CJK ideograph in the chosen font, a fixed per-character width for text made of
   * such glyphs.
   */
  public static final int cjkCharWidth = font.charWidth('\u4e00');
  public static final int fontHeight = font.getHeight();
  
  public static final int[] levelFrames = { 0, 1, 2, 3, 4, 5 };
  
  public static final int[] levelScoreTable1 = { 100, 200, 300, 400 };
  public static final int[] levelScoreTable2 = { 600, 900, 1100, 1500 };
  public static final int[] levelScoreTable3 = { 2000, 2500, 3000, 3600, 4200, 4800, 5500, 6200, 6900 };
  public static final int[] levelScoreTable4 = { 7600, 8300, 9000, 9800, 10600, 11400, 12300, 13200, 14100 };
  public static final int[] levelScoreTable5 = { 15200, 16300, 17400, 18500, 19800, 21100, 22400, 23700, 25100, 26500, 27900, 29300, 30800, 32300, 33800, 35300 };
  public static final int[] levelScoreTable6 = { 36800, 38300, 39800, 41300, 42900, 44500, 46100, 47700, 49400, 51100, 52800, 54500, 56300, 58100, 59900, 62000 };
  
  /**
   * Indexed first by table (0-5), then by entry; the tables have 4, 4, 9, 9, 16 and 16 entries, so
   * the inner index must be bounded per table.
   */
  public static final int[][] levelScoreTables = { levelScoreTable1, levelScoreTable2, levelScoreTable3, levelScoreTable4, levelScoreTable5, levelScoreTable6 };
  
  /**
   * Index order matches GameUtil.currentTrack, which selectTrack keeps within 0-3 by falling back
   * to 0.
   */
  public static final String[] midiPaths = {"/1.mid", "/2.mid", "/3.mid", "/4.mid" };
}
