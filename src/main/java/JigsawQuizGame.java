/*
 * Runs a quiz-and-jigsaw game and a scripted tile-map scene engine from one shared state object.
 * Ticks enter through updateFrame and drawing through paint, and both dispatch on the mode byte
 * kept in slot 0 of statCounters. Mode 6 runs the level menu (subState 0 is the level grid, 1 the
 * level page), and mode 4 runs a level whose `state` moves from 0 (intro) to 1 (quiz), 2 (placing
 * a piece), 3 (swapping and rotating) and 4 (won). Key handlers only start animations by setting
 * transitionFrame, and updateGame or updateIntro finishes them on later ticks. The projection
 * helpers return results in the shared viewport array, and progress is stored as one record in the
 * "EXPO" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Quiz and jigsaw game. Correct answers raise the score; once all questions
// of a round are answered and the score is high enough, the player places
// the next piece of the level picture on an NxN board, and finally swaps and
// rotates the pieces into the solved image. The class also drives the
// scripted tile-map scenes (scripts, collision and projection helpers).
public final class JigsawQuizGame implements Constants {

    //
    // Map layout / viewport
    //

    public SlotCanvas screen;
    /**
     * Written first in the save record and restored by loadProgress; nothing else in this class
     * changes it.
     */
    private boolean soundEnabled = true;
    /**
     * Visible sprites ordered by getDepth so that nearer ones are drawn later; rebuilt in
     * updateFrame when bit 2 of dirtyFlag is set, and after a map switch in runScript.
     */
    public Vector drawQueue;
    public short[] tileBuffer;
    /**
     * Map layout descriptor: index 0 is the layout type, indices 1 to 5 are the bit shifts of
     * packed cell fields 0 to 4, indices 6 to 9 are the projection coefficients and indices 10 and
     * 11 are the on-screen cell width and height.
     */
    public byte[] layoutParams;
    /**
     * Collision cell size in map units; loadLevel recomputes it per layout type, and findBlocker
     * and screenToGrid scale by it.
     */
    public byte[] cellSize = {24, 24};
    /**
     * Width masks of the packed cell fields; maskBits[f] is always paired with the shift in
     * layoutParams[f + 1], and a zero mask means the field does not exist.
     */
    public int[] maskBits;
    /**
     * Wall shapes indexed by (wall field * 2) - 1; the value 15 blocks a whole cell, and any other
     * nonzero value blocks only the quarters whose bits are set.
     */
    public short[] tileFlags;
    /**
     * Row 0 maps a terrain value minus one to a tile id, and row 1 does the same for sprite
     * values; tileIds[1][0] is the player's own tile.
     */
    public byte[][] tileIds;
    /**
     * labels[0] supplies the text strings for the current map's local script.
     */
    public String[][] labels;
    /**
     * eventData[0] is the current map's local script; the array length plus one sets how many
     * state bytes each map gets.
     */
    public int[][] eventData;
    /**
     * One packed int per map cell, indexed [row][col]; each field is read as (word >>
     * layoutParams[f + 1]) & maskBits[f].
     */
    public int[][] gridData;
    /**
     * Twelve shorts: 0 and 1 hold scratch results of the projection methods, 2 to 5 the visible
     * cell range (first column, first row, end column, end row), 6 and 7 the scroll offset, 8 and
     * 9 the map size in pixels, and 10 and 11 the map size in cells.
     */
    public short[] viewport;
    /**
     * Redraw bit mask. 127 asks for everything, paint clears it to 0, scrollView sets bit 1, and
     * bit 2 makes updateFrame rebuild drawQueue.
     */
    public byte dirtyFlag = 127;
    /**
     * Drawing area as left, top, right, bottom; the constructor sets it to the whole screen, and
     * scrollView clamps against it.
     */
    private short[] screenBounds;

    //
    // State / timing
    //

    private boolean idle = true;
    /**
     * State bytes per map id, created with every entry set to 1 on a map's first load and kept
     * afterwards, so changes survive leaving and re-entering a map.
     */
    private byte[][] cellStates;
    /**
     * 32 words give 1024 flag bits, which matches the 10-bit flag index of script action 10 (index
     * 1023 lands in word 31, bit 31).
     */
    private int[] flagBits = new int[32];
    /**
     * [0] counts ticks, [1] packs four byte slots and [2] two 16-bit slots, all read and written
     * through statValue; slot 0 is the mode, 1 the script id, 2 the current map, and 4 and 5 are
     * countdown timers.
     */
    public int[] statCounters = new int[3];
    public PlayerSprite player;
    public Vector pieces;
    private Random rng = new Random();
    private boolean transitioning = false;
    /**
     * Unit step (dx, dy) per direction: 0 is +y, 1 is +x, 2 is -y and 3 is -x.
     */
    public static byte[][] directions;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Running score of untimed play; it is saved and compared against nextScore to decide when the
     * next piece is earned.
     */
    public int score = 0;
    public boolean hintEnabled = true;
    public boolean timed = false;
    public boolean showingIntro = false;
    public int animFrame = 0;
    public boolean finished = false;
    public boolean showResult = false;
    public int timeLimit = 0;
    public int timeLeft = 0;
    public int totalScore = 0;
    public int scoreEarned = 0;
    public int correctCount = 0;
    public int wrongCount = 0;
    public int streak = 0;
    public int streakBonus = 0;
    public int maxStreak = 0;
    public int streakBreaks = 0;
    /**
     * Level phase: 0 intro, 1 quiz, 2 placing a piece, 3 swapping and rotating, 4 won.
     */
    public int state = 0;
    public String propFile = null;
    public String questionFile = null;
    public int gridSize = 0;
    public boolean rotate = false;
    public Image picture = null;
    /**
     * Piece id placed in each cell, or -1 when empty; a piece's id is row * gridSize + col of the
     * cell it belongs to, so with gridSize 3 piece 5 belongs at row 1, column 2.
     */
    public int[][] board;
    /**
     * Quarter turns per cell; the picture is solved only when every cell holds its own piece with
     * rotation 0.
     */
    public int[][] rotations;
    public int cellWidth;
    public int cellHeight;
    public int curRow;
    public int curCol;
    /**
     * Piece ids still waiting to be placed; pickNextPiece draws from it without replacement.
     */
    public Vector freeCells = new Vector<Integer>();
    public int pieceIndex = 0;
    public int pieceRotation = 0;
    public int totalQuestions = 0;
    public int answeredCount = 0;
    public int levelIndex = 0;
    public int winFrame = 0;
    /**
     * Board top edge: the layout is designed for a 204-pixel-high area and centred vertically, so
     * a 320-pixel screen gives 28 + 58 = 86.
     */
    public int boardTop = 28 + (SlotCanvas.screenHeight - 204) / 2;
    public int animTick = 0;
    public boolean rotating = false;
    public int selRow;
    public int selCol;
    public boolean introShown = false;
    public boolean tipShown = false;
    public int questionCount = 0;
    public String[] topics;
    public String[] asks;
    /**
     * Question indexes not yet asked in this cycle; pickQuestionIndex refills it when it runs out,
     * so no question repeats before all have been asked.
     */
    public Vector questionOrder = new Vector<Integer>();
    public int questionIndex = 0;
    public String[] questionText;
    public boolean[] isImageQuestion;
    public Image questionImage;
    public String[] answers;
    /**
     * Shuffled display order: answerOrder[i] is the index in `answers` of the answer shown in slot
     * i, and index 0 in `answers` is always the correct one.
     */
    public int[] answerOrder;
    public int selectedAnswer = 0;
    /**
     * Score needed before the next piece may be placed, taken from levelScoreTables for the
     * selected level and the number of pieces already earned.
     */
    public int nextScore = 0;
    /**
     * Count of answers already revealed; paintQuiz reveals one more per paint, and the answer can
     * be confirmed only once all are shown.
     */
    public int visibleAnswers = 0;
    public int popFrame = 0;
    public boolean showFeedback = false;
    public boolean correct = false;
    public boolean pendingAdvance = false;
    public int feedbackTimer = 0;
    private Vector menuSprites = new Vector<Object>();
    private Vector introSprites = new Vector<Object>();
    private Vector correctSprites = new Vector<Object>();
    /**
     * Zero when no animation runs; otherwise the current frame of a selection, flash or placement
     * animation, which an update method advances and finishes.
     */
    public int transitionFrame = 0;
    /**
     * Menu page in mode 6: 0 is the level grid and 1 the page of the chosen level.
     */
    public int subState = 0;
    private Vector questionSprites = new Vector<Object>();
    public Vector cloudSprites = new Vector<Object>();
    private Vector cursorSprites = new Vector<Object>();
    private Vector titleSprites = new Vector<Object>();
    private Vector backgroundSprites = new Vector<Object>();
    private Vector levelSprites = new Vector<Object>();
    private Vector lockSprites = new Vector<Object>();
    private Vector levelNameSprites = new Vector<Object>();
    private Vector headerSprites = new Vector<Object>();
    private Vector winSprites = new Vector<Object>();
    private Vector loseSprites = new Vector<Object>();
    /**
     * Per-level lock state: 0 locked, 1 open, 2 completed; saved in level order after the score.
     */
    public int[] unlocked = new int[levelFrames.length];
    public int selectedLevel = 0;
    public int animTicks = 0;
    public int menuCursor = 0;
    private Vector tipSprites = new Vector<Object>();
    private Vector panelSprites = new Vector<Object>();
    private Vector timerSprites = new Vector<Object>();
    private Vector barSprites = new Vector<Object>();
    private Vector flashSprites = new Vector<Object>();
    private Vector highlightSprites = new Vector<Object>();
    private Vector bonusSprites = new Vector<Object>();
    private Vector comboSprites = new Vector<Object>();
    private Vector perfectSprites = new Vector<Object>();

    /**
     * Fills the direction table once when the class loads, before any movePoint call reads it.
     */
    static
    {
        byte[][] table = new byte[4][];
        byte[] down = new byte[2];
        down[1] = 1;
        table[0] = down;
        byte[] right = new byte[2];
        right[0] = 1;
        table[1] = right;
        byte[] up = new byte[2];
        up[1] = -1;
        table[2] = up;
        byte[] left = new byte[2];
        left[0] = -1;
        table[3] = left;
        directions = table;
    }

    /**
     * Loads the resource files first and sizes cellStates by mapCount, so every map id later
     * passed to loadLevel or cellValue must be below mapCount.
     */
    public JigsawQuizGame(SlotCanvas screen, int mapCount)
    {
        loadResources();
        this.screen = screen;
        viewport = new short[12];
        tileIds = new byte[2][];
        screenBounds = new short[4];
        screenBounds[0] = 0;
        screenBounds[1] = 0;
        screenBounds[2] = SlotCanvas.screenWidth;
        screenBounds[3] = SlotCanvas.screenHeight;
        cellStates = new byte[mapCount][];
        pieces = new Vector<Object>();
        drawQueue = new Vector<Object>();
        player = new PlayerSprite(this);
        // Seeds the generator with the current time so that randomInt differs between runs.
        rng.setSeed(System.currentTimeMillis());
    }

    //
    // Run every script entry whose trigger equals the given one and whose
    // optional target id matches id (or altId when bit 27 of the entry is
    // set). Returns true when a trigger of type 4 fired.
    //
    public final boolean runScript(int[] script, int trigger, int id, int altId, String[] strings, Sprite target)
    {
        // An id of 7 is the value cellValue returns for an unknown map or index, so fireTrigger
        // then runs nothing; a null script also returns false.
        if (script != null && id != 7)
        {
            boolean fired = false;

            for (int entry = 0; entry < script.length; ++entry)
            {
                // Entry layout: bits 28 to 31 hold the trigger, bits 24 to 26 the target id, bit
                // 27 picks altId instead of id, bits 20 to 23 the action and the low 20 bits its
                // arguments. For example, 0x41200000 is trigger 4, id 1, action 2; the masks
                // discard the sign bits that >> carries in.
                int entryTrigger = script[entry] >> 28 & 15;

                if (entryTrigger == trigger)
                {
                    int entryId = script[entry] >> 24 & 7;

                    // A target id of 0 matches every caller.
                    if ((entryId == 0 || (((script[entry] >> 27 & 1) != 0) ? entryId == altId : entryId == id)))
                    {
                        // Trigger 4 freezes the player in the action found in player.state[9] and
                        // drops pending input, and the return value reports that such an entry
                        // ran.
                        if (trigger == 4)
                        {
                            player.setAction(player.state[9], 0);
                            screen.resetInput();
                            fired = true;
                        }

                        switch (script[entry] >> 20 & 15)
                        {
                            case 0:
                                // Action 0: bits 10 to 17 select a string, and each of its lines
                                // is shown as a separate message, optionally with the speaker's
                                // last frame.
                                int textIndex = script[entry] >> 10 & 255;
                                String[] lines = screen.splitLines(strings[textIndex]);

                                for (int line = 0; line < lines.length; ++line)
                                {
                                    short[] speaker = null;
                                    char marker;

                                    // '@' marks a line spoken by the target, '^' one spoken by the player
                                    if ((marker = lines[line].charAt(0)) == '@' && target != null)
                                    {
                                        speaker = target.getLastFrame();
                                        lines[line] = lines[line].substring(1);
                                    }
                                    else if (marker == '^')
                                    {
                                        speaker = player.getLastFrame();
                                        lines[line] = lines[line].substring(1);
                                    }

                                    screen.showMessage(lines[line], speaker);
                                }

                                break;

                            case 1:
                                // Action 1 switches maps: bits 12 to 19 give the map, bits 7 to 11
                                // and 2 to 6 the start cell, and bits 0 to 1 the player's action.
                                // It returns at once because the script and pieces it loops over
                                // belong to the map being replaced.
                                int mapId = script[entry] >> 12 & 255;
                                int startX = script[entry] >> 7 & 31;
                                int startY = script[entry] >> 2 & 31;
                                int action = script[entry] & 3;
                                // Trigger 3 and event 3 reach the old map's local script and
                                // pieces before loadLevel replaces them.
                                fireTrigger(3, true);
                                sendToPieces(3, 0);
                                // Makes paint skip drawing until the next updateFrame plays the
                                // transition and clears the flag.
                                transitioning = true;
                                loadLevel(mapId, startX, startY, action);
                                scrollView(startX, startY, true, true);
                                drawQueue.removeAllElements();
                                insertSorted(player);
                                dirtyFlag = 127;
                                return true;

                            case 2:
                                // Action 2 takes its value from the low 20 bits. With a target it
                                // becomes the target's position[2] as a short. Otherwise it starts
                                // timer slot 5 for the local script or slot 4 for a global one,
                                // which updateFrame counts down to fire trigger 8 on the matching
                                // script.
                                int value = script[entry] & 1048575;

                                if (target != null)
                                {
                                    target.position[2] = (short)value;
                                }
                                else if (script == eventData[0])
                                {
                                    statValue(5, value, true);
                                }
                                else
                                {
                                    statValue(4, value, true);
                                }

                                break;

                            case 3:
                                // The map field is stored plus one, so a stored 0 becomes -1,
                                // which cellValue reads as the current map; bits 4 to 11 give the
                                // index and bits 0 to 3 the value.
                                int mapIndex = (script[entry] >> 12 & 255) - 1;
                                cellValue(mapIndex, script[entry] >> 4 & 255, script[entry] & 15, true);

                                break;

                            case 5:
                                if (target != null)
                                {
                                    // The middle byte is stored with an offset of 25, so stored
                                    // values 0 to 255 give -25 to 230.
                                    target.setTimer(script[entry] >> 12 & 255, (script[entry] >> 8 & 255) - 25, player.state[5]);
                                    target.setAction(script[entry] & 7, 0);
                                }

                                break;

                            case 6:
                                break;

                            case 7:
                                break;

                            case 8:
                                // Action 8 writes a state byte (a 0 value leaves it unchanged)
                                // and, when that map is loaded now, sets state[7] to -1 on every
                                // piece whose state[8] is that index.
                                int currentMap = statValue(2, 0, false);
                                int stateMap = script[entry] >> 10 & 255;
                                int stateIndex = script[entry] & 31;
                                int stateValue = script[entry] >> 5 & 31;

                                if (cellStates[stateMap] != null)
                                {
                                    if (stateValue > 0)
                                    {
                                        cellStates[stateMap][stateIndex] = (byte)stateValue;
                                    }

                                    if (stateMap == currentMap)
                                    {
                                        for (int pieceIdx = 0; pieceIdx < pieces.size(); ++pieceIdx)
                                        {
                                            Sprite piece;

                                            if ((piece = (Sprite)pieces.elementAt(pieceIdx)).state[8] == stateIndex)
                                            {
                                                piece.state[7] = -1;
                                            }
                                        }
                                    }
                                }

                                break;

                            case 9:
                                saveProgress(script[entry] & 255);
                                break;

                            case 10:
                                // Action 10 sets one flag bit. The 10-bit index and the 1-bit
                                // value map to a word and a bit, so index 37 is word 1, bit 5; the
                                // bit is cleared first so a value of 0 also takes effect.
                                int flagIndex = script[entry] >> 1 & 1023;
                                int flagValue = script[entry] & 1;
                                int flagWord = flagIndex / 32;
                                int flagBit = flagIndex % 32;
                                flagBits[flagWord] &= ~(1 << flagBit);
                                flagBits[flagWord] |= flagValue << flagBit;
                                break;

                            case 11:
                                // Action 11 asks a yes or no question. A positive count also
                                // requires player.canEnter with the negated count, and the answer
                                // runs this script's trigger 9 entries or, otherwise, its trigger
                                // 10 entries.
                                int confirmText = script[entry] >> 14 & 63;
                                int confirmItem = script[entry] >> 8 & 63;
                                int confirmCount = script[entry] & 255;

                                if ((confirmCount <= 0 || player.canEnter(confirmItem, -confirmCount, false)) && screen.confirm(strings[confirmText]))
                                {
                                    runScript(script, 9, id, altId, strings, target);
                                }
                                else
                                {
                                    runScript(script, 10, id, altId, strings, target);
                                }

                                break;

                            case 12:
                                // Action 12: the string's first line is the question and the
                                // remaining lines the options, so at least two lines are needed.
                                // The chosen index becomes both id and altId for this script's
                                // trigger 11 entries, and a negative result from showChoice runs
                                // nothing.
                                int choiceText = script[entry] >> 14 & 63;
                                int choiceItem = script[entry] >> 8 & 63;
                                int choiceCount = script[entry] & 255;
                                String[] choiceLines;

                                if ((choiceCount <= 0 || player.canEnter(choiceItem, choiceCount, false)) && (choiceLines = screen.splitLines(strings[choiceText])).length > 1)
                                {
                                    String question = choiceLines[0];
                                    String[] options = new String[choiceLines.length - 1];

                                    for (int option = 0; option < options.length; ++option)
                                    {
                                        options[option] = choiceLines[option + 1];
                                    }

                                    int choice;

                                    if ((choice = screen.showChoice(question, options)) >= 0)
                                    {
                                        runScript(script, 11, choice, choice, strings, target);
                                    }
                                }

                                break;

                            case 13:
                                // Action 13 moves the player to a cell with 6-bit coordinates and
                                // recomputes its screen position from that cell.
                                byte cellX = (byte)(script[entry] >> 10 & 63);
                                byte cellY = (byte)(script[entry] >> 4 & 63);
                                player.state[0] = cellX;
                                player.state[1] = cellY;
                                gridToScreen(cellX, cellY, player.position);
                                break;

                            case 14:
                                // Action 14 writes packed field bits 7 to 9 of the cell at bits 15
                                // to 19 and 10 to 14, using the 7-bit value at bits 0 to 6.
                                int fieldCol = script[entry] >> 15 & 31;
                                int fieldRow = script[entry] >> 10 & 31;
                                int field = script[entry] >> 7 & 7;
                                int fieldValue = script[entry] & 127;
                                setCellValue(fieldCol, fieldRow, field, fieldValue);
                                break;
                        }
                    }
                }
            }

            return fired;
        }
        else
        {
            return false;
        }
    }

    //
    // Load a map, size its cells for the layout type, place the player and
    // create a sprite for every cell that holds one.
    //
    private boolean loadLevel(int mapId, int startX, int startY, int action)
    {
        // On failure it shows texts[9] formatted with the map id and stops the game loop by
        // setting idle.
        if (!screen.loadMap(mapId, this, true))
        {
            String[] args = new String[]{mapId + ""};
            screen.showMessage(screen.formatString(screen.texts[9], args), null);
            idle = true;
            return false;
        }
        else
        {
            // Scales layoutParams[10] so that each layout's nominal cell width becomes 24
            // collision units: layout 2 with width 44 gives 24, and with width 22 gives 22 * 24 /
            // 44 = 12.
            switch (layoutParams[0])
            {
                case 2:
                    cellSize[0] = cellSize[1] = (byte)(layoutParams[10] * 24 / 44);
                    break;

                case 3:
                    cellSize[0] = cellSize[1] = (byte)(layoutParams[10] * 24 / 42);
                    break;

                case 4:
                    cellSize[0] = cellSize[1] = (byte)(layoutParams[10] * 24 / 33);
                    break;

                case 5:
                    cellSize[0] = cellSize[1] = layoutParams[10];
                    break;

                default:
                    cellSize[0] = layoutParams[10];
                    cellSize[1] = layoutParams[11];
                    break;
            }

            // Records the new map in slot 2; clearing statCounters[2] stops both countdown timers
            // (slots 4 and 5).
            statValue(2, mapId, true);
            statCounters[2] = 0;

            // The player uses the first sprite tile. A negative startX keeps the player's cell and
            // action and swaps only its frames and flags.
            if (tileIds[1].length > 0)
            {
                byte playerTile = tileIds[1][0];

                if (startX >= 0)
                {
                    player.init(startX, startY, screen.layouts[playerTile], screen.layerIds[playerTile], 0, null);
                    player.setAction(action, 0);
                }
                else
                {
                    player.frames = screen.layouts[playerTile];
                    player.flags = screen.layerIds[playerTile];
                }
            }

            pieces.removeAllElements();

            // The first visit allocates state bytes set to 1 and writes mode 2, and a later visit
            // writes mode 1; updateFrame runs no mode handler for either.
            if (cellStates[mapId] == null)
            {
                cellStates[mapId] = new byte[eventData.length + 1];

                for (int index = 0; index < cellStates[mapId].length; ++index)
                {
                    cellStates[mapId][index] = 1;
                }

                statValue(0, 2, true);
            }
            else
            {
                statValue(0, 1, true);
            }

            for (int row = 0; row < gridData.length; ++row)
            {
                for (int col = 0; col < gridData[row].length; ++col)
                {
                    // Each cell with a nonzero sprite or action field gets a Sprite. An
                    // action-only cell gets null frames and layer 0, and all of them share this
                    // map's state bytes.
                    int spriteTile = gridData[row][col] >> layoutParams[3] & maskBits[2];
                    int spriteAction = gridData[row][col] >> layoutParams[4] & maskBits[3];

                    if (spriteTile > 0 || spriteAction > 0)
                    {
                        Sprite piece = new Sprite(this, 0, 0);
                        int layer = 0;
                        short[][] frames = null;

                        if (spriteTile > 0)
                        {
                            byte tile = tileIds[1][spriteTile - 1];
                            layer = screen.layerIds[tile];
                            frames = screen.layouts[tile];
                        }

                        piece.init(col, row, frames, layer, spriteAction, cellStates[mapId]);
                        pieces.addElement(piece);
                    }
                }
            }

            return true;
        }
    }

    //
    // Test a box of the given half size around a screen point against the
    // sprites and the map. Returns the sprite hit, `self` for walls or areas
    // outside the map, or null when the area is free.
    //
    public final Sprite findBlocker(int x, int y, int halfWidth, int halfHeight, Sprite self, boolean needsFrames)
    {
        // The point is converted into collision units, where one cell spans cellSize. The result
        // aliases the shared viewport array, so the coordinates are copied into locals before
        // other code writes to viewport.
        short[] point = screenToGrid(x, y, null, false);
        short pointX = point[0];
        short pointY = point[1];
        int cellX = point[0] / cellSize[0];
        int cellY = point[1] / cellSize[1];
        short[] box;

        // A box reaching outside the map is treated as blocked, and the caller gets `self` back.
        if ((box = new short[] {(short)(point[0] - halfWidth), (short)(point[1] - halfHeight), (short)(point[0] + halfWidth), (short)(point[1] + halfHeight)})[0] >= 0 && box[1] >= 0 && box[2] < viewport[10] * cellSize[0] && box[3] < viewport[11] * cellSize[1])
        {
            // The player is tested first, unless the moving sprite is the player itself.
            if (self != player && player.hitTest(box, cellX, cellY))
            {
                return player;
            }
            else
            {
                for (int index = 0; index < pieces.size(); ++index)
                {
                    Sprite piece;

                    if ((piece = (Sprite)pieces.elementAt(index)) != self && piece.hitTest(box, cellX, cellY))
                    {
                        // When needsFrames is set, a piece without frames blocks only if its
                        // advance(4, 0) returns true.
                        if (!needsFrames || piece.frames != null)
                        {
                            return piece;
                        }

                        if (piece.advance(4, 0))
                        {
                            return piece;
                        }
                    }
                }

                // The offset from the cell centre picks the 2x2 block of cells nearest the point.
                // With cellSize 24, x = 30 lies in cell 1 left of its centre 36, so columns 0 and
                // 1 are tested and left = 0; x = 40 tests columns 1 and 2 with left = 24.
                byte halfCellW = (byte)(cellSize[0] >> 1);
                byte halfCellH = (byte)(cellSize[1] >> 1);
                int offsetX = pointX - (cellX * cellSize[0] + halfCellW);
                int offsetY = pointY - (cellY * cellSize[1] + halfCellH);
                int stepX = -1;
                int stepY = -1;
                int left = (cellX - 1) * cellSize[0];
                int top = (cellY - 1) * cellSize[1];

                if (offsetX > 0)
                {
                    ++stepX;
                    left += cellSize[0];
                }

                if (offsetY > 0)
                {
                    ++stepY;
                    top += cellSize[1];
                }

                // offsets of the four quarters of a cell
                byte[][] quarters = new byte[][] {{0, 0}, {halfCellW, 0}, {halfCellW, halfCellH}, {0, halfCellH}};

                for (int row = 0; row < 2; ++row)
                {
                    for (int col = 0; col < 2; ++col)
                    {
                        int tileX;
                        int tileY;

                        if ((tileX = cellX + stepX + col) >= 0 && tileX < viewport[10] && (tileY = cellY + stepY + row) >= 0 && tileY < viewport[11])
                        {
                            int terrain;

                            // Terrain tiles whose info bits 4 to 9 are zero block the whole cell;
                            // other tiles block a box around the cell centre with half sizes taken
                            // from info bits 16 to 23 and 24 to 31.
                            if ((terrain = gridData[tileY][tileX] >> layoutParams[2] & maskBits[1]) > 0)
                            {
                                byte tile = tileIds[0][terrain - 1];
                                int tileInfo;

                                if (((tileInfo = screen.layerIds[tile]) >> 4 & 63) == 0)
                                {
                                    short[] cellBox = new short[4];
                                    cellBox[0] = (short)(left + col * cellSize[0]);
                                    cellBox[1] = (short)top;
                                    cellBox[2] = (short)(cellBox[0] + cellSize[0]);
                                    cellBox[3] = (short)(cellBox[1] + cellSize[1]);

                                    if (SlotCanvas.intersectsRect(box, cellBox))
                                    {
                                        return self;
                                    }
                                }
                                else
                                {
                                    int radiusX = tileInfo >> 16 & 255;
                                    int radiusY = tileInfo >> 24 & 255;
                                    int centerX = left + (cellSize[0] >> 1) + col * cellSize[0];
                                    int centerY = top + (cellSize[1] >> 1);

                                    if (SlotCanvas.intersectsRect(box, new short[] {(short)(centerX - radiusX), (short)(centerY - radiusY), (short)(centerX + radiusX), (short)(centerY + radiusY)}))
                                    {
                                        return self;
                                    }
                                }
                            }

                            short[] cellBox = new short[4];
                            cellBox[0] = (short)(left + col * cellSize[0]);
                            cellBox[1] = (short)top;
                            cellBox[2] = (short)(cellBox[0] + cellSize[0]);
                            cellBox[3] = (short)(cellBox[1] + cellSize[1]);

                            if (SlotCanvas.intersectsRect(box, cellBox))
                            {
                                int wallIndex;

                                // The wall field times two indexes tileFlags; a field of 0 gives
                                // an index below 2 and blocks any box that overlaps the cell.
                                if ((wallIndex = (gridData[tileY][tileX] >> layoutParams[1] & maskBits[0]) * 2) < 2)
                                {
                                    return self;
                                }

                                if (tileFlags[wallIndex - 1] == 15)
                                {
                                    return self;
                                }

                                if (tileFlags[wallIndex - 1] != 0)
                                {
                                    // each set bit blocks one quarter of the cell
                                    for (int quarter = 0; quarter < 4; ++quarter)
                                    {
                                        // Quarters are taken in the order of the quarters table
                                        // (top-left, top-right, bottom-right, bottom-left), and
                                        // each box is inset by 2 units on every side.
                                        if ((tileFlags[wallIndex - 1] >> quarter & 1) != 0)
                                        {
                                            short[] quarterBox = new short[4];
                                            quarterBox[0] = (short)(left + col * cellSize[0] + quarters[quarter][0] + 2);
                                            quarterBox[1] = (short)(top + quarters[quarter][1] + 2);
                                            quarterBox[2] = (short)(quarterBox[0] + halfCellW - 4);
                                            quarterBox[3] = (short)(quarterBox[1] + halfCellH - 4);

                                            if (SlotCanvas.intersectsRect(box, quarterBox))
                                            {
                                                return self;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Moves to the next row of the 2x2 block after both of its columns are tested.
                    top += cellSize[1];
                }

                return null;
            }
        }
        else
        {
            return self;
        }
    }

    //
    // Write one field (0-4) of a cell's packed word; the value is masked
    // to the field's width.
    //
    public final boolean setCellValue(int col, int row, int field, int value)
    {
        // Only fields 0 to 4 exist, matching the five shift slots in layoutParams[1..5].
        if (field >= 0 && field <= 4)
        {
            int mask;

            if ((mask = maskBits[field]) == 0)
            {
                return false;
            }
            else
            {
                byte shift = layoutParams[field + 1];

                if (col >= 0 && row >= 0 && row < gridData.length && col < gridData[row].length)
                {
                    // The value is masked to the field's width and the old bits are cleared first.
                    // With mask 15 and shift 4, the value 0x13 becomes 3, stored in bits 4 to 7
                    // without touching the neighbouring fields.
                    value &= mask;
                    gridData[row][col] &= ~(mask << shift);
                    gridData[row][col] |= value << shift;
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }
    }

    //
    // Move a screen point by the given distance in one of the four
    // directions, projected through the map layout. The result is written
    // to the shared viewport array.
    //
    public final short[] movePoint(int x, int y, int distance, int dir)
    {
        // The step is turned into a screen offset through coefficients 6 to 9 divided by
        // layoutParams[11], with each term truncated on its own. The result overwrites viewport[0]
        // and viewport[1], so a caller must copy it before the next projection call.
        int dx = distance * directions[dir][0];
        int dy = distance * directions[dir][1];
        int screenDx = dx * layoutParams[6] / layoutParams[11] + dy * layoutParams[9] / layoutParams[11];
        int screenDy = dy * layoutParams[8] / layoutParams[11] + -dx * layoutParams[7] / layoutParams[11];
        viewport[0] = (short)(x + screenDx);
        viewport[1] = (short)(y + screenDy);
        return viewport;
    }

    //
    // Convert a cell coordinate to the screen point of the cell's center.
    // Writes to the viewport array when no output array is given.
    //
    public final short[] gridToScreen(int col, int row, short[] out)
    {
        if (out == null)
        {
            out = viewport;
        }

        // Columns feed x through coefficient 6 and y through coefficient 7 counted from the last
        // column (viewport[10] - col - 1), and rows feed y through 8 and x through 9. On a plain
        // grid (6 = 8 = 10 = 11 = 24, 7 = 9 = 0), column 2 and row 3 give (60, 84) after the
        // half-cell offset.
        out[0] = (short)(layoutParams[6] * col + layoutParams[9] * row);
        out[1] = (short)(layoutParams[8] * row + layoutParams[7] * (viewport[10] - col - 1));

        // Layout 5 adds a second half-cell horizontal shift; screenToGrid removes it again.
        if (layoutParams[0] == 5)
        {
            out[0] = (short)(out[0] + (layoutParams[10] >> 1));
        }

        out[0] = (short)(out[0] + (layoutParams[10] >> 1));
        out[1] = (short)(out[1] + (layoutParams[11] >> 1));
        return out;
    }

    //
    // Invert the layout projection. With inCells the result is a cell
    // coordinate (-1 per axis when the point lies before the map),
    // otherwise it is scaled by the cell size.
    //
    public final short[] screenToGrid(int x, int y, short[] out, boolean inCells)
    {
        if (out == null)
        {
            out = viewport;
        }

        // Inverse of gridToScreen without the centre offset, which truncation absorbs. On the
        // plain grid, y = 84 gives 24 * 84 / 576 = 3 and x = 60 gives 1440 / 576 = 2, the same
        // cell that was put in.
        int rowValue = layoutParams[7] * x + layoutParams[6] * y - viewport[10] * layoutParams[7] * layoutParams[6];

        if (!inCells)
        {
            rowValue *= cellSize[1];
        }

        // Integer division truncates toward zero, so a point just before the map would round to
        // cell 0; in cell mode negative values are reported as -1 instead.
        if (rowValue < 0 && inCells)
        {
            out[1] = -1;
        }
        else
        {
            out[1] = (short)(rowValue / (layoutParams[7] * layoutParams[9] + layoutParams[6] * layoutParams[8]));
        }

        if (layoutParams[0] == 5)
        {
            x -= layoutParams[10] >> 1;
        }

        int colValue = layoutParams[8] * x - layoutParams[9] * y + layoutParams[9] * layoutParams[7] * viewport[10];

        if (!inCells)
        {
            colValue *= cellSize[0];
        }

        if (colValue < 0 && inCells)
        {
            out[0] = -1;
        }
        else
        {
            out[0] = (short)(colValue / (layoutParams[6] * layoutParams[8] + layoutParams[9] * layoutParams[7]));
        }

        return out;
    }

    //
    // Center the view on a point (a cell when fromGrid is set), clamped to
    // the map, and recompute the visible cell range. Returns false when the
    // view did not move and force is not set.
    //
    public final boolean scrollView(int x, int y, boolean fromGrid, boolean force)
    {
        if (fromGrid)
        {
            gridToScreen(x, y, viewport);
            x = viewport[0];
            y = viewport[1];
        }

        short oldX = viewport[6];
        short oldY = viewport[7];
        // Offset that puts the point at the screen centre, clamped so the map edges stay on or
        // beyond the screen edges. With width 240 and a 480-pixel map, x = 100 gives 20, clamped
        // to 0, and x = 400 gives -280, clamped to -240.
        viewport[6] = (short)((screenBounds[2] + screenBounds[0] >> 1) - x);

        if (viewport[6] > screenBounds[0])
        {
            viewport[6] = screenBounds[0];
        }

        if (screenBounds[2] - viewport[6] > viewport[8])
        {
            viewport[6] = (short)(screenBounds[2] - viewport[8]);
        }

        viewport[7] = (short)((screenBounds[3] + screenBounds[1] >> 1) - y);

        if (viewport[7] > screenBounds[1])
        {
            viewport[7] = screenBounds[1];
        }

        if (screenBounds[3] - viewport[7] > viewport[9])
        {
            viewport[7] = (short)(screenBounds[3] - viewport[9]);
        }

        // Without force, an unchanged offset returns false and leaves the visible range and
        // dirtyFlag alone.
        if (!force && oldX == viewport[6] && oldY == viewport[7])
        {
            return false;
        }
        else
        {
            // Layout types below 2 get the visible cell range from the offset, with the end
            // rounded up by adding the cell size minus one and every bound clamped to the map; the
            // other layouts always cover the whole map.
            if (layoutParams[0] < 2)
            {
                viewport[2] = (short)((screenBounds[0] - viewport[6]) / layoutParams[10]);
                viewport[4] = (short)((screenBounds[2] - viewport[6] + layoutParams[10] - 1) / layoutParams[10]);
                viewport[3] = (short)((screenBounds[1] - viewport[7]) / layoutParams[11]);
                viewport[5] = (short)((screenBounds[3] - viewport[7] + layoutParams[11] - 1) / layoutParams[11]);

                if (viewport[2] < 0)
                {
                    viewport[2] = 0;
                }

                if (viewport[3] < 0)
                {
                    viewport[3] = 0;
                }

                if (viewport[5] > viewport[11])
                {
                    viewport[5] = viewport[11];
                }

                if (viewport[4] > viewport[10])
                {
                    viewport[4] = viewport[10];
                }
            }
            else
            {
                viewport[3] = 0;
                viewport[2] = 0;
                viewport[4] = viewport[10];
                viewport[5] = viewport[11];
            }

            dirtyFlag |= 1;
            return true;
        }
    }

    //
    // Insert a visible sprite into the draw queue, kept sorted by depth
    // through a binary search.
    //
    private boolean insertSorted(Sprite sprite)
    {
        // Sprites outside screenBounds never enter the queue.
        if (!sprite.checkVisible(screenBounds))
        {
            return false;
        }
        else
        {
            if (drawQueue.size() == 0)
            {
                drawQueue.addElement(sprite);
            }
            else
            {
                int depth = sprite.getDepth(layoutParams[0]);
                int low = 0;
                int high = drawQueue.size() - 1;
                int mid = (low + high) / 2;

                // Depths at or below the first entry go to the front and depths at or above the
                // last go to the end, so the binary search only runs for depths strictly between
                // the two.
                if (depth <= ((Sprite)drawQueue.elementAt(0)).getDepth(layoutParams[0]))
                {
                    drawQueue.insertElementAt(sprite, 0);
                }
                else if (depth >= ((Sprite)drawQueue.elementAt(high)).getDepth(layoutParams[0]))
                {
                    drawQueue.insertElementAt(sprite, high + 1);
                }
                else
                {
                    while (high - low > 1)
                    {
                        int midDepth = ((Sprite)drawQueue.elementAt(mid)).getDepth(layoutParams[0]);

                        // An equal depth stops the search, and the sprite is inserted just after
                        // that entry.
                        if (depth == midDepth)
                        {
                            low = mid;
                            break;
                        }

                        if (depth > midDepth)
                        {
                            low = mid;
                        }
                        else
                        {
                            high = mid;
                        }

                        mid = (low + high) / 2;
                    }

                    drawQueue.insertElementAt(sprite, low + 1);
                }
            }

            return true;
        }
    }

    //
    // Pass an event to the pieces until one of them handles it.
    //
    private void sendToPieces(int event, int arg)
    {
        for (int index = 0; index < pieces.size(); ++index)
        {
            // Stops at the first piece that handles the event, so later pieces never see it.
            if (((Sprite)pieces.elementAt(index)).advance(event, arg))
            {
                break;
            }
        }
    }

    //
    // Fire a trigger on the current map's scripts (local) or on the
    // global scripts.
    //
    private void fireTrigger(int trigger, boolean local)
    {
        // Slot 1 holds the script id. Local scripts use the current map's state byte 0 as the id
        // and the script id as altId; global scripts use the script id for both.
        int scriptId = statValue(1, 0, false);

        if (local)
        {
            if (eventData != null)
            {
                runScript(eventData[0], trigger, cellValue(-1, 0, 0, false), scriptId, labels[0], null);
            }
        }
        else
        {
            runScript(screen.flags, trigger, scriptId, scriptId, screen.texts, null);
        }
    }

    //
    // One game tick: handle the key for the active mode, count down the
    // two timers (firing trigger 8 when one runs out) and rebuild the draw
    // queue when needed. Returns true while idle.
    //
    public final boolean updateFrame(int key)
    {
        if (idle)
        {
            return true;
        }
        else
        {
            // Counts every active tick, including ticks in modes that run no handler.
            ++statCounters[0];
            int mode = statValue(0, 0, false);

            // Plays the transition after a map switch and clears the flag, so paint draws again
            // from this tick on.
            if (transitioning)
            {
                screen.playTransition(-1);
                transitioning = false;
                screen.playTransition(1);
                screen.resetInput();
            }

            switch (mode)
            {
                case 4:
                    handleKey(key);
                    updateGame();
                    break;

                case 5:
                    // Mode 5 returns before the timers count down or anything is redrawn.
                    return false;

                case 6:
                    handleMenuKey(key);
                    updateIntro();
                    break;
            }

            // Slots 4 and 5 count down once per tick while above zero; a value of 3 reaches 0 on
            // the third tick and then fires trigger 8 on the local script (slot 5) or the global
            // one (slot 4).
            for (int timer = 4; timer <= 5; ++timer)
            {
                int remaining;

                if ((remaining = statValue(timer, 0, false)) > 0)
                {
                    statValue(timer, --remaining, true);

                    if (remaining <= 0)
                    {
                        fireTrigger(8, timer == 5);
                    }
                }
            }

            if (dirtyFlag != 0)
            {
                // Bit 2 rebuilds the draw queue from the player and all pieces, and any nonzero
                // flag asks the canvas to repaint.
                if ((dirtyFlag & 2) != 0)
                {
                    drawQueue.removeAllElements();
                    insertSorted(player);

                    for (int index = 0; index < pieces.size(); ++index)
                    {
                        insertSorted((Sprite)pieces.elementAt(index));
                    }
                }

                screen.flushRepaint();
            }

            return false;
        }
    }

    public final void updateGame()
    {
        switch (state)
        {
            case 1:
                // In timed play the opening animation runs first and blocks everything else until
                // its last frame.
                if (timed && showingIntro)
                {
                    ++animFrame;

                    if (animFrame > screen.getSecondElementLength(comboSprites) - 1)
                    {
                        showingIntro = false;
                        animFrame = 0;
                    }

                    return;
                }

                // The answer flash runs until its last frame, and only then is the chosen answer
                // judged.
                if (transitionFrame != 0)
                {
                    screen.flushRepaint();
                    ++transitionFrame;

                    if (transitionFrame > screen.getSecondElementLength(flashSprites) - 1)
                    {
                        transitionFrame = 0;

                        // answer 0 of the shuffled list is the correct one
                        if (answerOrder[selectedAnswer] == 0)
                        {
                            correct = true;
                            GameUtil.playEffect(10);

                            // Timed scoring adds 100 plus 100 per answer of the current streak, so
                            // a third answer in a row (streak 2) adds 300 to totalScore and 200 to
                            // streakBonus. Because timeLeft counts elapsed time, a correct answer
                            // takes 60, 40 or 20 ticks back as more answers are given, but never
                            // below 0.
                            if (timed)
                            {
                                streakBonus += 100 * streak;
                                scoreEarned += 100;
                                totalScore += 100 + 100 * streak;

                                if (answeredCount < 11)
                                {
                                    timeLeft -= 60;
                                }
                                else if (answeredCount < 21)
                                {
                                    timeLeft -= 40;
                                }
                                else
                                {
                                    timeLeft -= 20;
                                }

                                timeLeft = timeLeft < 0 ? 0 : timeLeft;
                                maxStreak = Math.max(maxStreak, streak + 1);
                                ++streak;
                                ++correctCount;
                                ++answeredCount;
                            }
                            else
                            {
                                // Untimed play scores 100 per level number counted from 1, so
                                // level index 2 adds 300. answeredCount grows only on correct
                                // answers here, so a round needs totalQuestions correct answers.
                                score += (selectedLevel + 1) * 100;
                                ++answeredCount;
                            }
                        }
                        else
                        {
                            correct = false;
                            GameUtil.playEffect(11);

                            if (timed)
                            {
                                // A wrong timed answer costs 40 ticks and ends any running streak,
                                // which counts one streak break.
                                timeLeft += 40;

                                if (streak > 0)
                                {
                                    ++streakBreaks;
                                    streak = 0;
                                }

                                ++wrongCount;
                            }
                        }

                        popFrame = 0;
                        showFeedback = true;
                    }
                }

                // The timer fills by one tick per update unless feedback or the flash is on
                // screen; reaching timeLimit caps it one below the limit and shows the result
                // overlay.
                if (timed && !showFeedback && transitionFrame == 0)
                {
                    ++timeLeft;

                    if (timeLeft >= timeLimit && !finished)
                    {
                        timeLeft = timeLimit - 1;
                        showResult = true;
                    }
                }

                break;

            case 2:
                try
                {
                    if (transitionFrame != 0)
                    {
                        ++transitionFrame;

                        if (transitionFrame > screen.getSecondElementLength(correctSprites) - 1)
                        {
                            // After the placement animation, the floating piece is written into
                            // the cursor cell together with the rotation the player gave it.
                            transitionFrame = 0;
                            board[curRow][curCol] = pieceIndex;
                            rotations[curRow][curCol] = pieceRotation;
                            System.out.println("curPiece1: " + pieceIndex);

                            if (curRow * board[0].length + curCol == pieceIndex && pieceRotation == 0)
                            {
                                System.out.println("curPiece: " + pieceIndex);
                            }

                            // With no pieces left, the game goes to the win state if the picture
                            // is already solved, and otherwise to the swap-and-rotate state; with
                            // pieces left it returns to the intro to earn the next one.
                            if (!pickNextPiece())
                            {
                                if (isSolved())
                                {
                                    showWin();
                                }
                                else
                                {
                                    state = 3;
                                }
                            }
                            else
                            {
                                state = 0;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;
        }
    }

    public final void updateIntro()
    {
        switch (subState)
        {
            case 0:
                if (transitionFrame != 0)
                {
                    ++transitionFrame;

                    // This waits one more frame than the other animations (no minus one), then
                    // opens the level page with its own sprites and music.
                    if (transitionFrame > screen.getSecondElementLength(correctSprites))
                    {
                        transitionFrame = 0;
                        subState = 1;
                        menuCursor = 0;
                        screen.loadUiSprites(16 + selectedLevel, levelSprites, false);
                        screen.loadUiSprites(3, backgroundSprites, true);

                        if (hintEnabled)
                        {
                            screen.showPopup(screen.texts[9]);
                        }

                        screen.startMusic(2);
                    }
                }

                break;
        }
    }

    //
    // True unless the quiz/jigsaw mode (4) is active.
    //
    public final boolean isOutsideLevel()
    {
        return statValue(0, 0, false) != 4;
    }

    public final boolean startGame()
    {
        // A new game locks every level except the first and immediately saves, which replaces any
        // earlier save record.
        idle = false;
        timed = false;
        hintEnabled = true;
        introShown = false;
        tipShown = false;
        finished = false;
        score = 0;
        resetUnlocks();
        showLevelMenu();
        saveProgress(0);
        return true;
    }

    public final void reloadMenu()
    {
        timed = false;
        finished = false;
        // Restores saved settings, score and unlocks before showing the menu.
        loadProgress(false);
        showLevelMenu();
    }

    public final void startTimedLevel()
    {
        idle = false;
        loadTimedSprites();
        // Timed play uses question set 7 and a limit of 400 ticks; `timed` is set before
        // nextQuestion, so no level score threshold is loaded.
        loadQuestionSet(7);
        statValue(0, 4, true);
        state = 1;
        answeredCount = 0;
        timed = true;
        nextQuestion();
        finished = false;
        showingIntro = true;
        showResult = false;
        SlotCanvas.showOverlay = true;
        animFrame = 0;
        timeLimit = 400;
        timeLeft = 0;
        totalScore = 0;
        scoreEarned = 0;
        correctCount = 0;
        wrongCount = 0;
        streak = 0;
        streakBonus = 0;
        maxStreak = 0;
        streakBreaks = 0;
        screen.showPopup(screen.texts[14]);
    }

    public final boolean confirmLeave(boolean ask)
    {
        // Only when the player confirms does it fire trigger 3 on both global and local scripts
        // and send event 3 to the pieces.
        if (ask && screen.confirm(screen.getTextLine(7, -1)))
        {
            fireTrigger(3, false);
            fireTrigger(3, true);
            sendToPieces(3, 0);
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean saveProgress(int slot)
    {
        boolean saved = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try
        {
            try
            {
                // Record layout: sound flag, hint flag, score, then one int per level, which is 6
                // + 4 * n bytes for n levels; loadProgress reads the same fields in the same
                // order.
                out.writeBoolean(soundEnabled);
                out.writeBoolean(hintEnabled);
                out.writeInt(score);

                for (int index = 0; index < unlocked.length; ++index)
                {
                    out.writeInt(unlocked[index]);
                }

                // Deleting the store first means the reopened store is normally empty and gets a
                // new record. A failed delete is ignored, and the record is then overwritten
                // through setRecord.
                RecordStore.deleteRecordStore("EXPO");
            }
            catch (Exception e)
            {
            }

            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;

            if ((store = RecordStore.openRecordStore("EXPO", true)).getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            saved = true;
        }
        catch (Exception e)
        {
        }

        return saved;
    }

    public final boolean loadProgress(boolean unused)
    {
        boolean loaded = false;

        try
        {
            RecordStore store = RecordStore.openRecordStore("EXPO", true);
            int recordId = 1;

            // Scans record ids from 1, skipping empty ones, and reads only the first non-empty
            // record. With no records the store is just closed.
            while (true)
            {
                if (recordId < store.getNextRecordID())
                {
                    byte[] record;

                    if (store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null)
                    {
                        ++recordId;
                        continue;
                    }

                    ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
                    DataInputStream in = new DataInputStream(bytes);

                    try
                    {
                        soundEnabled = in.readBoolean();
                        hintEnabled = in.readBoolean();
                        score = in.readInt();

                        // Hints off also counts the intro and tip popups as already shown, so they
                        // stay hidden.
                        if (!hintEnabled)
                        {
                            introShown = true;
                            tipShown = true;
                        }

                        for (int index = 0; index < unlocked.length; ++index)
                        {
                            unlocked[index] = in.readInt();
                        }

                        // loaded and idle change only after every field has been read; a short
                        // record leaves them alone, though the fields read before the failure keep
                        // their new values.
                        loaded = true;
                        idle = false;
                    }
                    catch (Exception e)
                    {
                    }

                    in.close();
                }

                store.closeRecordStore();
                break;
            }
        }
        catch (Exception e)
        {
        }

        return loaded;
    }

    public final boolean hasSavedProgress()
    {
        try
        {
            RecordStore store;

            // Opening with create set makes an empty store when none exists, and that case returns
            // false.
            if ((store = RecordStore.openRecordStore("EXPO", true)).getNumRecords() <= 0)
            {
                store.closeRecordStore();
                return false;
            }
            else
            {
                store.closeRecordStore();
                return true;
            }
        }
        catch (RecordStoreFullException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public final int randomInt(int bound)
    {
        // A bound of zero or less returns the raw absolute value unreduced.
        int value = Math.abs(rng.nextInt());

        if (bound > 0)
        {
            value %= bound;
        }

        return value;
    }

    //
    // Draw the active mode: 4 is the quiz/jigsaw, 6 the level menu.
    //
    public final void paint(Graphics g)
    {
        if (transitioning)
        {
            return;
        }
        else
        {
            // Clearing the flag here marks the pending redraw as done; while a transition is
            // pending, nothing is drawn and the flag stays set.
            dirtyFlag = 0;

            switch (statValue(0, 0, false))
            {
                case 4:
                    paintMain(g);
                    return;

                case 6:
                    paintTitle(g);
                    break;
            }
        }
    }

    //
    // Read or (when write is set) change entry `index` of a map's state
    // bytes; a negative map id means the current map. Returns 7 for an
    // unknown map or index.
    //
    public final byte cellValue(int mapId, int index, int value, boolean write)
    {
        if (mapId < 0)
        {
            mapId = statValue(2, 0, false);
        }

        byte[] states;

        // A map that has never been loaded has no state bytes and reads as 7.
        if ((states = cellStates[mapId]) == null)
        {
            return 7;
        }
        else if (index >= 0 && index < states.length)
        {
            if (states == null)
            {
                return 0;
            }
            else if (write)
            {
                // Writes always return 0, so callers cannot tell a write from a stored 0.
                states[index] = (byte)value;
                return 0;
            }
            else
            {
                return states[index];
            }
        }
        else
        {
            return 7;
        }
    }

    //
    // Read or (when write is set) change a packed slot: slots 0-3 are the
    // bytes of statCounters[1], higher slots half-words of statCounters[2].
    //
    public final int statValue(int slot, int value, boolean write)
    {
        int result = 0;

        if (write)
        {
            // Slots 0 to 3 shift by 8 per slot into statCounters[1]. Slots 4 and upward shift by
            // 16 per slot, and because Java keeps only the low five bits of an int shift, slot 4
            // shifts by 64, which is 0 (low half), and slot 5 by 80, which is 16 (high half).
            if (slot < 4)
            {
                int shift = slot * 8;
                statCounters[1] &= ~(255 << shift);
                statCounters[1] |= value << shift;
            }
            else
            {
                int shift = slot * 16;
                statCounters[2] &= ~(65535 << shift);
                statCounters[2] |= value << shift;
            }
        }
        else if (slot < 4)
        {
            result = statCounters[1] >> slot * 8 & 255;
        }
        else
        {
            result = statCounters[2] >> slot * 16 & 65535;
        }

        return result;
    }

    //
    // Read the jigsaw and question definition files.
    //
    public final void loadResources()
    {
        propFile = GameUtil.readResource("/Jigsaw.prop");
        questionFile = GameUtil.readResource("/Question.lib");
    }

    public final void loadQuestion(int level)
    {
        state = 0;
        // The level's section is read from the tag "J" + level; "num" sets the grid size and
        // "qusNum" the correct answers needed per piece.
        String section = GameUtil.getTagContent(propFile, "J" + level);
        gridSize = GameUtil.getIntValue(section, "num");
        totalQuestions = GameUtil.getIntValue(section, "qusNum");
        int sizeIndex = 0;

        // Grid sizes 2, 3 and 4 choose matching cursor and placement sprite sets; any other size
        // uses the set for 2.
        switch (gridSize)
        {
            case 2:
                sizeIndex = 0;
                break;

            case 3:
                sizeIndex = 1;
                break;

            case 4:
                sizeIndex = 2;
                break;
        }

        screen.loadUiSprites(40 + sizeIndex, cursorSprites, false);
        screen.loadUiSprites(37 + sizeIndex, correctSprites, false);
        answeredCount = 0;
        levelIndex = 0;
        rotate = GameUtil.getBoolValue(section, "rotate");
        loadQuestionSet(GameUtil.getIntValue(section, "question"));
        screen.loadUiSprites(10 + level, questionSprites, true);
        picture = screen.images[GameUtil.getIntValue(section, "img")];
        // Cells divide the picture evenly, so a 180-pixel picture on a 3x3 grid gives 60-pixel
        // cells; any remainder of the width or height is never drawn.
        cellWidth = picture.getWidth() / gridSize;
        cellHeight = picture.getHeight() / gridSize;
        board = new int[gridSize][gridSize];
        rotations = new int[gridSize][gridSize];
        freeCells.removeAllElements();
        int pieceId = 0;

        for (int row = 0; row < board.length; ++row)
        {
            for (int col = 0; col < board[0].length; ++col)
            {
                board[row][col] = -1;

                // With rotation on, every cell gets a random starting turn that becomes the
                // rotation of the piece belonging there.
                if (rotate)
                {
                    rotations[row][col] = GameUtil.randomInt(3);
                }
                else
                {
                    rotations[row][col] = 0;
                }

                // Piece ids are added in row-major order and so equal their home cell's index.
                freeCells.addElement(new Integer(pieceId++));
            }
        }

        // The first piece is chosen now so paintPuzzle has one to show; the cursor starts
        // top-left.
        pickNextPiece();
        curCol = 0;
        curRow = 0;
    }

    public final boolean pickNextPiece()
    {
        if (freeCells.size() == 0)
        {
            return false;
        }
        else
        {
            // Picks a random remaining piece. On a 3x3 board, piece 7 belongs at row 2, column 1,
            // and its rotation is read from that cell.
            int index = GameUtil.randomInt(freeCells.size());
            pieceIndex = (Integer)freeCells.elementAt(index);
            int col = pieceIndex % board[0].length;
            int row = pieceIndex / board[0].length;
            pieceRotation = rotations[row][col];
            freeCells.removeElementAt(index);
            return true;
        }
    }

    public final void paintMain(Graphics g)
    {
        g.setColor(-1);
        g.fillRect(0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

        switch (state)
        {
            case 0:
                paintIntro(g);
                break;

            case 1:
                paintQuiz(g);
                break;

            case 2:
                paintPuzzle(g);
                break;

            case 3:
                try
                {
                    paintRotate(g);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;

            case 4:
                paintWin(g);
                break;
        }

        // The bottom-left softkey is hidden on the timed result overlay and the statistics screen.
        if (!finished && !showResult)
        {
            screen.drawBottomLeft(g);
        }
    }

    public final void paintWin(Graphics g)
    {
        drawBoard(g, (SlotCanvas.screenWidth - picture.getWidth()) / 2, boardTop, false);
        screen.drawSpriteVector(g, headerSprites, 50, SlotCanvas.screenHeight / 2, winFrame, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

        // The win header animates for ten paints, each requesting another repaint, and then stays
        // on its last frame.
        if (winFrame < 10)
        {
            ++winFrame;
            screen.flushRepaint();
        }
    }

    public final void paintRotate(Graphics g)
    {
        int left = (SlotCanvas.screenWidth - picture.getWidth()) / 2;
        int top = boardTop;
        drawBoard(g, left, top, true);
        screen.drawSpriteVector(g, cursorSprites, curCol * cellWidth + left, curRow * cellHeight + top, animTick, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

        // During a swap the highlight marks the cell that will be exchanged with the cursor cell.
        if (rotating)
        {
            g.setColor(65280);
            screen.drawSpriteVector(g, highlightSprites, selCol * cellWidth + left, selRow * cellHeight + top, animTick, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
            g.setColor(0);
            g.drawString("\u63090\u952e\u53ef\u65cb\u8f6c\u56fe\u5757", SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void paintPuzzle(Graphics g)
    {
        int left = (SlotCanvas.screenWidth - picture.getWidth()) / 2;
        int top = boardTop;
        drawBoard(g, left, top, true);
        // The piece waiting to be placed floats under the cursor with the rotation chosen so far.
        drawPiece(g, curCol * cellWidth + left, curRow * cellHeight + top, pieceIndex, pieceRotation);
        screen.drawSpriteVector(g, cursorSprites, curCol * cellWidth + left, curRow * cellHeight + top, animTick, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

        if (transitionFrame != 0)
        {
            screen.drawSpriteVector(g, correctSprites, curCol * cellWidth + left, curRow * cellHeight + top, transitionFrame, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
        }

        screen.drawSpriteVector(g, highlightSprites, curCol * cellWidth + left, curRow * cellHeight + top, animTick, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
        g.setColor(0);
        g.drawString("\u63090\u952e\u53ef\u65cb\u8f6c\u56fe\u5757", SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void paintIntro(Graphics g)
    {
        drawBoard(g, (SlotCanvas.screenWidth - picture.getWidth()) / 2, boardTop, true);
        screen.drawSpriteVector(g, tipSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2 - 20, animTick, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

        if (hintEnabled && screen.popupLines != null)
        {
            screen.drawSpriteVector(g, introSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2 + 60, animTick, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
        }
    }

    public final void drawPiece(Graphics g, int x, int y, int piece, int rotation)
    {
        // The piece id gives its source rectangle in the picture; the rotation is handed to
        // GameUtil for drawing.
        int col = piece % board[0].length;
        int row = piece / board[0].length;
        GameUtil.drawTransformedImage(g, picture, x, y, col * cellWidth, row * cellHeight, cellWidth, cellHeight, 0, rotation);
    }

    public final void drawBoard(Graphics g, int left, int top, boolean drawGrid)
    {
        // animTick advances once per board draw, so board animations run at the repaint rate.
        ++animTick;
        g.setColor(70, 189, 235);
        g.fillRect(0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
        screen.drawSpriteVector(g, backgroundSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, animTick, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

        for (int row = 0; row < board.length; ++row)
        {
            for (int col = 0; col < board[0].length; ++col)
            {
                if (picture != null && -1 != board[row][col])
                {
                    drawPiece(g, col * cellWidth + left, row * cellHeight + top, board[row][col], rotations[row][col]);
                }

                if (drawGrid)
                {
                    g.setColor(0);
                    g.drawRect(col * cellWidth + left, row * cellHeight + top, cellWidth, cellHeight);
                }
            }
        }

        drawTitleLogo(g);
    }

    public final boolean isSolved()
    {
        for (int row = 0; row < board.length; ++row)
        {
            for (int col = 0; col < board[0].length; ++col)
            {
                // Each cell must hold its own id with rotation 0; on a 2x2 board that is {{0, 1},
                // {2, 3}} with no turns.
                if (row * board[0].length + col != board[row][col] || rotations[row][col] != 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    //
    // Swap the piece and rotation at (row, col) with those under the cursor.
    //
    private void swapPieces(int row, int col)
    {
        // Swaps the piece and its rotation together, so each piece keeps its orientation.
        int piece = board[row][col];
        board[row][col] = board[curRow][curCol];
        board[curRow][curCol] = piece;
        int rotation = rotations[row][col];
        rotations[row][col] = rotations[curRow][curCol];
        rotations[curRow][curCol] = rotation;
    }

    public final void handleKey(int key)
    {
        switch (state)
        {
            case 0:
                handleIntroKey(key);
                return;

            case 1:
                handleQuizKey(key);
                return;

            case 2:
                handlePlaceKey(key);
                return;

            case 3:
                try
                {
                    handleMoveKey(key);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return;

            case 4:
                handleResultKey(key);
                break;
        }
    }

    public final void handleResultKey(int key)
    {
        switch (key)
        {
            case Canvas.KEY_NUM5:
                SlotCanvas.showOverlay = false;
                unlockLevel(selectedLevel);
                int wonLevel = selectedLevel;
                showLevelMenu();
                SlotCanvas.showOverlay = true;
                selectedLevel = wonLevel + 1;

                if (selectedLevel > unlocked.length - 1)
                {
                    selectedLevel = 0;
                }

                screen.resetInput();
                break;
        }

        screen.flushRepaint();
    }

    public final void handleMoveKey(int key)
    {
        switch (key)
        {
            // Key codes -4, -3, -2 and -1 are handled like 6, 4, 8 and 2. Moves are clamped: a
            // step past the last column undoes itself.
            case -4:
            case Canvas.KEY_NUM6:
                if (rotating)
                {
                    selCol = ++selCol >= board[0].length ? selCol - 1 : selCol;
                }
                else
                {
                    curCol = ++curCol >= board[0].length ? curCol - 1 : curCol;
                }

                screen.resetInput();
                break;

            case -3:
            case Canvas.KEY_NUM4:
                if (rotating)
                {
                    selCol = --selCol < 0 ? 0 : selCol;
                }
                else
                {
                    curCol = --curCol < 0 ? 0 : curCol;
                }

                screen.resetInput();
                break;

            case -2:
            case Canvas.KEY_NUM8:
                if (rotating)
                {
                    selRow = ++selRow >= board.length ? selRow - 1 : selRow;
                }
                else
                {
                    curRow = ++curRow >= board.length ? curRow - 1 : curRow;
                }

                screen.resetInput();
                break;

            case -1:
            case Canvas.KEY_NUM2:
                if (rotating)
                {
                    selRow = --selRow < 0 ? 0 : selRow;
                }
                else
                {
                    curRow = --curRow < 0 ? 0 : curRow;
                }

                screen.resetInput();
                break;

            // Rotation applies only to the highlighted cell during a swap and wraps after four
            // turns.
            case Canvas.KEY_NUM0:
                if (rotating)
                {
                    rotations[selRow][selCol] = ++rotations[selRow][selCol] % 4;
                }

                screen.resetInput();
                break;

            // The first 5 marks the cursor cell and starts moving the highlight; the second swaps
            // the highlighted cell with the marked one and moves the cursor there. Each press
            // checks for a solved board.
            case Canvas.KEY_NUM5:
                if (!rotating)
                {
                    rotating = true;
                    selRow = curRow;
                    selCol = curCol;
                }
                else
                {
                    swapPieces(selRow, selCol);
                    curRow = selRow;
                    curCol = selCol;
                    rotating = false;
                }

                if (isSolved())
                {
                    showWin();
                }

                screen.resetInput();
                break;
        }

        screen.flushRepaint();
    }

    public final void handlePlaceKey(int key)
    {
        // Keys are ignored while the placement animation runs.
        if (transitionFrame == 0)
        {
            switch (key)
            {
                case -4:
                case Canvas.KEY_NUM6:
                    curCol = ++curCol >= board[0].length ? curCol - 1 : curCol;
                    screen.resetInput();
                    break;

                case -3:
                case Canvas.KEY_NUM4:
                    curCol = --curCol < 0 ? 0 : curCol;
                    screen.resetInput();
                    break;

                case -2:
                case Canvas.KEY_NUM8:
                    curRow = ++curRow >= board.length ? curRow - 1 : curRow;
                    screen.resetInput();
                    break;

                case -1:
                case Canvas.KEY_NUM2:
                    curRow = --curRow < 0 ? 0 : curRow;
                    screen.resetInput();
                    break;

                case Canvas.KEY_NUM0:
                    // Turns the floating piece a quarter, wrapping from 3 back to 0.
                    pieceRotation = ++pieceRotation % 4;
                    screen.resetInput();
                    break;

                case Canvas.KEY_NUM5:
                    // A piece can be dropped only on an empty cell; the animation starts here, and
                    // updateGame writes the piece when it ends.
                    if (-1 == board[curRow][curCol])
                    {
                        if (transitionFrame == 0)
                        {
                            ++transitionFrame;
                        }

                        screen.resetInput();
                    }
                    else
                    {
                        screen.resetInput();
                    }

                    break;
            }
        }

        screen.flushRepaint();
    }

    public final void showWin()
    {
        System.out.println("win~~~~~~");
        state = 4;
        GameUtil.playEffect(12);
    }

    public final void handleIntroKey(int key)
    {
        switch (key)
        {
            case Canvas.KEY_NUM5:
                // Loads the quiz sprites, restarts the correct-answer count for this piece and
                // shows the quiz introduction once if hints are on.
                screen.loadUiSprites(29, winSprites, false);
                screen.loadUiSprites(30, loseSprites, false);
                screen.loadUiSprites(28, headerSprites, false);
                screen.loadUiSprites(44, panelSprites, false);
                screen.loadUiSprites(25, timerSprites, false);
                screen.loadUiSprites(31, barSprites, false);
                screen.loadUiSprites(49, flashSprites, false);
                state = 1;
                answeredCount = 0;
                nextQuestion();

                if (hintEnabled && !introShown)
                {
                    screen.showPopup(screen.texts[12]);
                    introShown = true;
                }

                screen.resetInput();
                break;
        }

        screen.flushRepaint();
    }

    public final void loadQuestionSet(int set)
    {
        String section = GameUtil.getTagContent(questionFile, "Q" + set);
        // Counts questions by splitting the section on "topic", one fewer than the parts; keys
        // topic1 to topicN and ask1 to askN hold the question and its answers.
        questionCount = GameUtil.split(section, "topic").length - 1;
        System.out.println("numQus: " + questionCount);
        topics = new String[questionCount];
        asks = new String[questionCount];
        questionOrder.removeAllElements();

        for (int index = 0; index < questionCount; ++index)
        {
            topics[index] = GameUtil.getValueOrSpace(section, "topic" + (index + 1));
            asks[index] = GameUtil.getValueOrSpace(section, "ask" + (index + 1));
            questionOrder.addElement(new Integer(index));
        }
    }

    public final void nextQuestion()
    {
        visibleAnswers = 0;
        pickQuestionIndex();
        int question = questionIndex;
        System.out.println("nq:" + question);
        String[] parts;

        // "text[image]text" embeds an image between two text parts
        if (1 == (parts = GameUtil.split(topics[question], "[")).length)
        {
            questionText = parts;
            isImageQuestion = new boolean[1];
            isImageQuestion[0] = false;
        }
        else
        {
            questionText = new String[3];
            questionText[0] = parts[0];
            String[] rest = GameUtil.split(parts[1], "]");

            try
            {
                questionImage = Image.createImage(rest[0] + ".png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            questionText[1] = rest[0];
            questionText[2] = rest[1];
            isImageQuestion = new boolean[3];
            isImageQuestion[0] = false;
            isImageQuestion[1] = true;
            isImageQuestion[2] = false;
        }

        // Answers are separated by "|", and the first one is correct. Drawing indexes one by one
        // from the remaining list gives a shuffled display order.
        answers = GameUtil.split(asks[question], "|");
        answerOrder = new int[answers.length];
        Vector remaining = new Vector<Integer>();

        for (int index = 0; index < answers.length; ++index)
        {
            remaining.addElement(new Integer(index));
        }

        for (int index = 0; index < answerOrder.length; ++index)
        {
            int pick = GameUtil.randomInt(remaining.size());
            answerOrder[index] = (Integer)remaining.elementAt(pick);
            remaining.removeElementAt(pick);
        }

        selectedAnswer = 0;

        // Untimed play takes the threshold for the next piece from row selectedLevel, column
        // levelIndex, and keeps the old value outside the table.
        if (!timed && selectedLevel < levelScoreTables.length && levelIndex < levelScoreTables[0].length)
        {
            nextScore = levelScoreTables[selectedLevel][levelIndex];
        }

        System.out.println("nextJigsawScore: " + nextScore);
    }

    public final boolean pickQuestionIndex()
    {
        // When all questions have been asked, the full list is restored and a new cycle starts.
        if (questionOrder.size() == 0)
        {
            for (int index = 0; index < questionCount; ++index)
            {
                questionOrder.addElement(new Integer(index));
            }
        }

        int pick = GameUtil.randomInt(questionOrder.size());
        questionIndex = (Integer)questionOrder.elementAt(pick);
        questionOrder.removeElementAt(pick);
        return true;
    }

    //
    // Draw the quiz screen, or the statistics once a timed round is over.
    //
    public final void paintQuiz(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

        if (finished)
        {
            int y = 30 + (SlotCanvas.screenHeight - 204) / 2;
            SlotCanvas.drawShadowText("\u83b7\u5f97\u5206\u6570\uff1a", 10, y, g, -1, 16711680);
            screen.drawNumber(g, scoreEarned, SlotCanvas.screenWidth - 10, y, screen.overlaySprites, 0);
            y += Constants.fontHeight + 2;
            SlotCanvas.drawShadowText("\u8fde\u7eed\u56de\u7b54\u5956\u52b1\uff1a", 10, y, g, -1, 16711680);
            screen.drawNumber(g, streakBonus, SlotCanvas.screenWidth - 10, y, screen.overlaySprites, 0);
            y += Constants.fontHeight + 2;
            SlotCanvas.drawShadowText("\u603b\u5171\u5f97\u5206\uff1a", 10, y, g, -1, 16711680);
            screen.drawNumber(g, totalScore, SlotCanvas.screenWidth - 10, y, screen.overlaySprites, 0);
            y += Constants.fontHeight + 2;
            SlotCanvas.drawShadowText("\u56de\u7b54\u9898\u6570\uff1a", 10, y, g, -1, 16711680);
            screen.drawNumber(g, correctCount + wrongCount, SlotCanvas.screenWidth - 10, y, screen.overlaySprites, 0);
            y += Constants.fontHeight + 2;
            SlotCanvas.drawShadowText("\u56de\u7b54\u6b63\u786e\uff1a", 10, y, g, -1, 16711680);
            screen.drawNumber(g, correctCount, SlotCanvas.screenWidth - 10, y, screen.overlaySprites, 0);
            y += Constants.fontHeight + 2;
            SlotCanvas.drawShadowText("\u8fde\u7eed\u7b54\u5bf9\u6b21\u6570\uff1a", 10, y, g, -1, 16711680);
            screen.drawNumber(g, maxStreak, SlotCanvas.screenWidth - 10, y, screen.overlaySprites, 0);
            y += Constants.fontHeight + 2;
            SlotCanvas.drawShadowText("\u6b63\u786e\u7387\uff1a", 10, y, g, -1, 16711680);

            // Accuracy is an integer percentage, so 7 correct and 3 wrong shows 70; with no
            // answers it shows 0 instead of dividing by zero.
            if (correctCount + wrongCount == 0)
            {
                screen.drawNumber(g, 0, SlotCanvas.screenWidth - 10, y, screen.overlaySprites, 0);
            }
            else
            {
                screen.drawNumber(g, correctCount * 100 / (correctCount + wrongCount), SlotCanvas.screenWidth - 10, y, screen.overlaySprites, 0);
            }

            screen.drawBottomLeftOnly(g);
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
            screen.drawSpriteVector(g, panelSprites, 4, 0, 1, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
            g.setColor(255);
            g.setFont(font);
            int textTop = 4 + (SlotCanvas.screenHeight - 204) / 2;
            int textHeight = 0;

            for (int part = 0; part < questionText.length; ++part)
            {
                if (!isImageQuestion[part])
                {
                    int extraHeight = 0;
                    String[] lines = screen.wrapText(questionText[part], SlotCanvas.screenWidth - 20);

                    for (int line = 0; line < lines.length; ++line)
                    {
                        // Question lines are clipped to a 58-pixel band. Multi-line parts push the
                        // following text down by one line height plus 2 per line.
                        g.setClip(0, 4, SlotCanvas.screenWidth, 58);
                        SlotCanvas.drawShadowText(lines[line], 10, textTop + textHeight + scrollY, g, -1, 16711680);

                        if (lines.length > 1)
                        {
                            textTop += Constants.fontHeight + 2;
                            extraHeight += Constants.fontHeight + 2;
                        }
                    }

                    textHeight += Constants.fontHeight + extraHeight;

                    // long questions scroll upwards
                    if (textHeight > 3 * Constants.fontHeight)
                    {
                        if (!screen.busy)
                        {
                            --scrollY;
                        }

                        if (scrollY < -textHeight)
                        {
                            scrollY = 50;
                        }
                    }
                }
                else
                {
                    g.drawImage(questionImage, 10, textTop + textHeight, 0);
                    textHeight += questionImage.getHeight();
                }
            }

            int answersTop = 70 + (SlotCanvas.screenHeight - 204) / 2;
            int answerOffset = 0;

            // reveal the answers one at a time
            if (visibleAnswers < answers.length && screen.popupLines == null)
            {
                if (visibleAnswers != 0)
                {
                    screen.pause(500);
                }

                visibleAnswers = ++visibleAnswers > answers.length ? answers.length : visibleAnswers;
            }

            for (int answer = 0; answer < visibleAnswers; ++answer)
            {
                screen.drawSpriteVector(g, panelSprites, 4, answersTop + answer * 30, 0, selectedAnswer == answer ? 1 : 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

                if (transitionFrame != 0)
                {
                    screen.drawSpriteVector(g, flashSprites, 20, answersTop + selectedAnswer * 30 + 10, transitionFrame, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                }

                String[] lines = screen.wrapText(answers[answerOrder[answer]], 600);
                // Display slots are lettered from 'A' by adding the slot index to 65.
                lines[0] = (char)(65 + answer) + "." + lines[0];
                String fullText = "";

                for (int line = 0; line < lines.length; ++line)
                {
                    fullText = fullText + lines[line];
                }

                for (int line = 0; line < lines.length; ++line)
                {
                    g.setClip(20, answersTop + answerOffset, 145, 25);
                    int textWidth;

                    // answers too wide for the panel scroll sideways
                    if ((textWidth = font.stringWidth(fullText)) - lines[line].length() > 120)
                    {
                        if (!screen.busy)
                        {
                            --scrollX;
                        }

                        if (scrollX < -190)
                        {
                            scrollX = 156;
                        }

                        SlotCanvas.drawShadowText(lines[line], 20 + scrollX, answersTop + answerOffset + 4, g, selectedAnswer == answer ? 16637336 : -1, 16711680);
                    }
                    else
                    {
                        SlotCanvas.drawShadowText(lines[line], 20, answersTop + answerOffset + 4, g, selectedAnswer == answer ? 16637336 : -1, 16711680);
                    }

                    // after a wrong answer the correct one is marked in red
                    if (!correct && showFeedback && !timed && answerOrder[answer] == 0)
                    {
                        if (textWidth - lines[line].length() > 120)
                        {
                            if (!screen.busy)
                            {
                                --scrollX;
                            }

                            if (scrollX < -190)
                            {
                                scrollX = 156;
                            }

                            SlotCanvas.drawShadowText(lines[line], 20 + scrollX, answersTop + answerOffset + 2, g, 16711680, 16711680);
                        }
                        else
                        {
                            SlotCanvas.drawShadowText(lines[line], 20, answersTop + answerOffset + 2, g, 16711680, 16711680);
                        }

                        g.setClip(20, answersTop + answerOffset, 145, 4 + 25);
                    }
                }

                answerOffset += 30;
            }

            g.setClip(0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

            if (timed)
            {
                screen.drawSpriteVector(g, timerSprites, 62, SlotCanvas.screenHeight - 10 - 20, 0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                // The timer bar grows with elapsed time: 200 of 400 ticks gives 109 * 200 / 400 =
                // 54 pixels.
                int barWidth = 109 * timeLeft / timeLimit;

                if (screen.images[69] != null)
                {
                    GameUtil.drawTransformedImage(g, screen.images[69], 65, SlotCanvas.screenHeight - 10 + 3 - 20, 0, 0, barWidth, 5, 0, 0);
                }

                screen.drawSpriteVector(g, barSprites, 62 + barWidth, SlotCanvas.screenHeight - 10 - 20, animTicks++, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                screen.drawNumber(g, totalScore, 62, SlotCanvas.screenHeight - 10 + 4 - 20, screen.overlaySprites, 1);
            }
            else
            {
                int barY = SlotCanvas.screenHeight - 3 + 4 + (SlotCanvas.screenHeight - 204) / 2 - 20;
                int progress;

                if (totalQuestions == 0)
                {
                    progress = 0;
                }
                else
                {
                    // Untimed progress is the share of required correct answers, capped at the
                    // 109-pixel bar, with the remaining count shown above it.
                    progress = 109 * answeredCount / totalQuestions;
                }

                int barWidth = progress > 109 ? 109 : progress;

                if (screen.images[69] != null)
                {
                    GameUtil.drawTransformedImage(g, screen.images[69], 50, barY + 3, 0, 8, barWidth, 16, 0, 0);
                }

                int labelX = (SlotCanvas.screenWidth - font.stringWidth("\u8fd8\u9700\u8981\u7b54\u5bf9\u9898") + 8) / 2;
                int labelY = barY - Constants.fontHeight;
                SlotCanvas.drawShadowText("\u8fd8\u9700\u8981\u7b54\u5bf9", labelX, labelY, g, -1, 16711680);
                int countX = (SlotCanvas.screenWidth - font.stringWidth("\u8fd8\u9700\u8981\u7b54\u5bf9\u9898") + Constants.cjkCharWidth) / 2 + font.stringWidth("\u8fd8\u9700\u8981\u7b54\u5bf9");
                g.setColor(2416112);
                g.drawString(String.valueOf(totalQuestions - answeredCount), countX, labelY, 0);
                SlotCanvas.drawShadowText("\u9898", countX + Constants.cjkCharWidth, labelY, g, -1, 16711680);
            }

            if (showingIntro)
            {
                screen.drawSpriteVector(g, comboSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, animFrame, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
            }

            if (showFeedback)
            {
                int lastFrame;

                if (correct)
                {
                    screen.drawSpriteVector(g, winSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, popFrame, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    lastFrame = screen.getSecondElementLength(winSprites) - 1;
                }
                else
                {
                    screen.drawSpriteVector(g, loseSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, popFrame, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    lastFrame = screen.getSecondElementLength(loseSprites) - 1;
                }

                // The feedback animation stops on its last frame instead of looping.
                if (popFrame < lastFrame)
                {
                    ++popFrame;
                }

                // While feedback shows, each paint re-arms pendingAdvance, so the next 5 key in
                // handleQuizKey moves on.
                if (feedbackTimer < 15)
                {
                    pendingAdvance = true;
                }
            }

            if (showResult)
            {
                showFeedback = false;
                screen.drawSpriteVector(g, perfectSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, popFrame, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
            }
        }
    }

    public final void advanceLevel()
    {
        // Untimed rounds go on until enough correct answers are given. Then the piece is granted
        // only if the score reaches the threshold; otherwise another question is asked.
        if (answeredCount < totalQuestions)
        {
            nextQuestion();
            showFeedback = false;
        }
        else if (score >= nextScore)
        {
            ++levelIndex;
            state = 2;
            curCol = 0;
            curRow = 0;
            showFeedback = false;

            if (hintEnabled && !tipShown)
            {
                tipShown = true;
                screen.showPopup(screen.texts[13]);
            }

            // put the cursor on the first empty cell
            for (int row = 0; row < board.length; ++row)
            {
                for (int col = 0; col < board[0].length; ++col)
                {
                    if (-1 == board[row][col])
                    {
                        curRow = row;
                        curCol = col;
                        screen.flushRepaint();
                        screen.resetInput();
                        return;
                    }
                }
            }
        }
        else
        {
            showFeedback = false;
            nextQuestion();
        }
    }

    public final void resetQuestion()
    {
        nextQuestion();
        showFeedback = false;
    }

    public final void handleQuizKey(int key)
    {
        // Keys are handled by priority: the timed result overlay, then the statistics screen, then
        // pending feedback, then choosing an answer.
        if (showResult)
        {
            switch (key)
            {
                case -6:
                case Canvas.KEY_NUM5:
                    finished = true;
                    showResult = false;
                    screen.resetInput();
                    break;
            }

            scrollY = 0;
            scrollX = 0;
            screen.flushRepaint();
            return;
        }

        if (finished)
        {
            switch (key)
            {
                case -6:
                case Canvas.KEY_NUM5:
                    scrollY = 0;
                    scrollX = 0;
                    // Leaving the statistics fires trigger 3 on the local script and event 3 on
                    // the pieces before returning to the main menu.
                    fireTrigger(3, true);
                    sendToPieces(3, 0);
                    screen.resetToMainMenu();
                    screen.resetInput();
                    break;
            }

            screen.flushRepaint();
            return;
        }

        if (pendingAdvance)
        {
            switch (key)
            {
                case Canvas.KEY_NUM5:
                    scrollY = 0;
                    scrollX = 0;

                    if (timed)
                    {
                        resetQuestion();
                    }
                    else
                    {
                        advanceLevel();
                    }

                    screen.resetInput();
                    break;
            }

            // Any key dismisses the pending advance, but only 5 moves to the next question.
            pendingAdvance = false;
            screen.flushRepaint();
            return;
        }

        if (transitionFrame == 0)
        {
            switch (key)
            {
                case -2:
                case Canvas.KEY_NUM8:
                    // Selection wraps around: with four answers, moving down from slot 3 goes to
                    // slot 0.
                    selectedAnswer = ++selectedAnswer % answers.length;
                    screen.resetInput();
                    break;

                case -1:
                case Canvas.KEY_NUM2:
                    selectedAnswer = --selectedAnswer < 0 ? answers.length - 1 : selectedAnswer;
                    screen.resetInput();
                    break;

                case Canvas.KEY_NUM5:
                    scrollY = 0;
                    scrollX = 0;

                    // An answer can be chosen only after all answers are revealed; updateGame
                    // judges it when the flash ends.
                    if (visibleAnswers == answers.length && transitionFrame == 0)
                    {
                        ++transitionFrame;
                    }

                    screen.resetInput();
                    break;
            }
        }

        screen.flushRepaint();
    }

    //
    // Enter the level menu: load its sprites and switch to mode 6.
    //
    public final void showLevelMenu()
    {
        // Releases level sprites before loading the menu sprites and resets the selection to the
        // first level.
        releaseLevelSprites();
        idle = false;
        subState = 0;
        loadMenuSprites();
        screen.loadUiSprites(34, introSprites, false);
        screen.loadUiSprites(8, titleSprites, false);
        screen.loadUiSprites(22, levelSprites, false);
        screen.loadUiSprites(26, lockSprites, false);
        screen.loadUiSprites(27, levelNameSprites, false);
        screen.loadUiSprites(9, backgroundSprites, true);
        selectedLevel = 0;
        statValue(0, 6, true);
        SlotCanvas.showOverlay = true;

        if (hintEnabled)
        {
            screen.showPopup(screen.texts[8]);
        }

        screen.startMusic(1);
    }

    public final void loadMenuSprites()
    {
        screen.loadUiSprites(48, menuSprites, false);
        screen.loadUiSprites(7, cursorSprites, false);
        screen.loadUiSprites(43, correctSprites, false);
        transitionFrame = 0;
    }

    public final void releaseMenuSprites()
    {
        screen.releaseVectorImages(menuSprites);
        screen.releaseVectorImages(cursorSprites);
        screen.releaseVectorImages(correctSprites);
    }

    //
    // Only the first level is open.
    //
    public final void resetUnlocks()
    {
        for (int index = 1; index < unlocked.length; ++index)
        {
            // Every level except the first is locked; the first is open but not completed.
            unlocked[index] = 0;
        }

        unlocked[0] = 1;
    }

    public final void paintTitle(Graphics g)
    {
        if (idle)
        {
            return;
        }
        else
        {
            short[] titleSize = screen.getSpriteSize(null, titleSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, 0, 0);
            g.setColor(164, 217, 229);
            g.fillRect(0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
            ++animTicks;

            if (titleSize != null)
            {
                // The clouds drift back and forth by up to three pixels as animTicks advances.
                screen.drawSpriteVector(g, cloudSprites, (SlotCanvas.screenWidth - titleSize[0]) / 2 + titleSize[0] + 10 - animTicks % 4, 2, 0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                screen.drawSpriteVector(g, cloudSprites, (SlotCanvas.screenWidth - titleSize[0]) / 2 - 30 + animTicks % 4, 2, 0, 1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
            }

            switch (subState)
            {
                case 0:
                    if (titleSize != null)
                    {
                        screen.drawSpriteVector(g, titleSprites, (SlotCanvas.screenWidth - titleSize[0]) / 2, 2, animTicks, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    }

                    int listTop = 26 + (SlotCanvas.screenHeight - 204) / 2;

                    // levels are laid out in two columns
                    for (int level = 0; level < levelFrames.length; ++level)
                    {
                        // Levels fill two columns 78 pixels apart and rows 39 pixels apart, so
                        // level 3 sits in column 1, row 1, at x = 94.
                        screen.drawSpriteVector(g, levelSprites, 16 + level % 2 * 78, listTop + 4 + level / 2 * 39, levelFrames[level], level == selectedLevel ? 0 : 1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

                        // Locked levels show lock frame 0 and completed levels frame 1; open
                        // levels get no overlay.
                        if (unlocked[level] != 1)
                        {
                            screen.drawSpriteVector(g, lockSprites, 16 + level % 2 * 78, listTop + 4 + level / 2 * 39, 0, unlocked[level] == 0 ? 0 : 1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                        }
                    }

                    screen.drawSpriteVector(g, cursorSprites, 12 + selectedLevel % 2 * 78, listTop + selectedLevel / 2 * 39, animTicks, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    screen.drawSpriteVector(g, menuSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight - 45, 0, selectedLevel, SlotCanvas.screenWidth, SlotCanvas.screenHeight);

                    if (transitionFrame != 0)
                    {
                        screen.drawSpriteVector(g, correctSprites, 12 + selectedLevel % 2 * 78, listTop + selectedLevel / 2 * 39, transitionFrame, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    }

                    break;

                case 1:
                    g.setColor(164, 217, 229);
                    g.fillRect(0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    screen.drawSpriteVector(g, backgroundSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, 2, -1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    drawTitleLogo(g);

                    if (menuCursor > 1)
                    {
                        screen.drawSpriteVector(g, levelSprites, 0, 36 + (SlotCanvas.screenHeight - 204) / 2, 0, menuCursor - 2, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    }
                    else
                    {
                        screen.drawSpriteVector(g, levelSprites, 0, 36 + (SlotCanvas.screenHeight - 204) / 2, 0, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    }

                    // The button under menuCursor (0 or 1) is found by its anchor in the
                    // background sprites and framed with drifting clouds.
                    short[] anchor = screen.getAnchorPosition(null, backgroundSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, 0, 1 + menuCursor);
                    short[] buttonSize = screen.getSpriteSize(null, backgroundSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, 0, 1);

                    if (anchor != null)
                    {
                        screen.drawSpriteVector(g, backgroundSprites, anchor[0] - buttonSize[0] / 2, anchor[1] - buttonSize[1] / 2, 1, menuCursor, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                        screen.drawSpriteVector(g, cloudSprites, anchor[0] - buttonSize[0] / 2 - 10 - animTicks % 4, anchor[1] - 6, 1, 0, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                        screen.drawSpriteVector(g, cloudSprites, anchor[0] + buttonSize[0] / 2 + 4 + animTicks % 4, anchor[1] - 6, 1, 1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
                    }

                    break;
            }

            screen.drawSideLeftRight(g);
        }
    }

    public final void drawTitleLogo(Graphics g)
    {
        short[] titleSize = screen.getSpriteSize(null, titleSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, 0, 0);
        screen.drawSpriteVector(g, titleSprites, (SlotCanvas.screenWidth - titleSize[0]) / 2, 2, 0, 1, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
        short[] nameSize = screen.getSpriteSize(null, levelNameSprites, SlotCanvas.screenWidth / 2, SlotCanvas.screenHeight / 2, 0, selectedLevel);
        screen.drawSpriteVector(g, levelNameSprites, (SlotCanvas.screenWidth - nameSize[0]) / 2, 2, 0, selectedLevel, SlotCanvas.screenWidth, SlotCanvas.screenHeight);
    }

    public final void unlockLevel(int level)
    {
        // Completing a level marks it 2, opens the next one, turns hints off and saves; a level
        // already completed changes nothing.
        if (2 != unlocked[level])
        {
            unlocked[level] = 2;

            if (level + 1 < unlocked.length)
            {
                unlocked[level + 1] = 1;
            }

            hintEnabled = false;
            saveProgress(0);
        }
    }

    public final void handleMenuKey(int key)
    {
        switch (subState)
        {
            case 0:
                handleLevelMenuKey(key);
                return;

            case 1:
                handleLevelSelectKey(key);
                break;
        }
    }

    public final void handleLevelSelectKey(int key)
    {
        switch (key)
        {
            // Key -7 returns to the level grid with its sprites and music.
            case -7:
                subState = 0;
                screen.loadUiSprites(22, levelSprites, false);
                screen.loadUiSprites(9, backgroundSprites, true);
                screen.startMusic(1);
                screen.resetInput();
                break;

            case -6:
            case Canvas.KEY_NUM5:
                // Cursor 0 starts the level; cursor 1 shows the level's description text, texts[15
                // + level].
                if (menuCursor == 0)
                {
                    screen.releaseVectorImages(levelSprites);
                    enterLevel();
                    screen.resetInput();
                }
                else if (1 == menuCursor)
                {
                    screen.showPopup(screen.texts[15 + selectedLevel]);
                }

                screen.resetInput();
                break;

            case -4:
            case Canvas.KEY_NUM6:
                // Only two buttons exist, so left and right both toggle between 0 and 1.
                menuCursor = ++menuCursor % 2;
                screen.resetInput();
                break;

            case -3:
            case Canvas.KEY_NUM4:
                menuCursor = --menuCursor < 0 ? 1 : menuCursor;
                screen.resetInput();
                break;
        }

        screen.flushRepaint();
    }

    public final void loadLevelSprites()
    {
        screen.loadUiSprites(29, winSprites, false);
        screen.loadUiSprites(30, loseSprites, false);
        screen.loadUiSprites(28, headerSprites, false);
        screen.loadUiSprites(44, panelSprites, false);
        screen.loadUiSprites(25, timerSprites, false);
        screen.loadUiSprites(31, barSprites, false);
        screen.loadUiSprites(49, flashSprites, false);
        screen.loadUiSprites(23, backgroundSprites, false);
        screen.loadUiSprites(36, tipSprites, false);
        screen.loadUiSprites(54, highlightSprites, false);
    }

    public final void releaseLevelSprites()
    {
        screen.releaseVectorImages(winSprites);
        screen.releaseVectorImages(loseSprites);
        screen.releaseVectorImages(headerSprites);
        screen.releaseVectorImages(questionSprites);
        screen.releaseVectorImages(backgroundSprites);
        screen.releaseVectorImages(tipSprites);
        screen.releaseVectorImages(panelSprites);
        screen.releaseVectorImages(timerSprites);
        screen.releaseVectorImages(barSprites);
        screen.releaseVectorImages(flashSprites);
        screen.releaseVectorImages(highlightSprites);
    }

    public final void loadTimedSprites()
    {
        screen.loadUiSprites(29, winSprites, false);
        screen.loadUiSprites(30, loseSprites, false);
        screen.loadUiSprites(28, headerSprites, false);
        screen.loadUiSprites(44, panelSprites, false);
        screen.loadUiSprites(25, timerSprites, false);
        screen.loadUiSprites(31, barSprites, false);
        screen.loadUiSprites(50, bonusSprites, false);
        screen.loadUiSprites(33, comboSprites, false);
        screen.loadUiSprites(52, perfectSprites, false);
        screen.loadUiSprites(49, flashSprites, true);
    }

    public final void releaseTimedSprites()
    {
        screen.releaseVectorImages(winSprites);
        screen.releaseVectorImages(loseSprites);
        screen.releaseVectorImages(headerSprites);
        screen.releaseVectorImages(panelSprites);
        screen.releaseVectorImages(timerSprites);
        screen.releaseVectorImages(barSprites);
        screen.releaseVectorImages(bonusSprites);
        screen.releaseVectorImages(comboSprites);
        screen.releaseVectorImages(perfectSprites);
        screen.releaseVectorImages(flashSprites);
    }

    public final void enterLevel()
    {
        // Menu sprites are swapped for level sprites before the level is loaded, then mode 4 is
        // set so updateFrame and paint run the level.
        releaseMenuSprites();
        loadLevelSprites();
        loadQuestion(selectedLevel);
        statValue(0, 4, true);

        if (hintEnabled)
        {
            screen.showPopup(screen.texts[10]);
            screen.showPopup(screen.texts[11]);
        }
    }

    public final void handleLevelMenuKey(int key)
    {
        int previousLevel = selectedLevel;

        switch (key)
        {
            // Key -7 releases all menu sprites and makes the game idle.
            case -7:
                screen.releaseVectorImages(levelSprites);
                screen.releaseVectorImages(cursorSprites);
                screen.releaseVectorImages(titleSprites);
                screen.releaseVectorImages(backgroundSprites);
                releaseMenuSprites();
                idle = true;
                screen.startMusic(0);
                screen.resetInput();
                break;

            case -6:
            case Canvas.KEY_NUM5:
                // Only unlocked levels start the selection animation; updateIntro finishes it and
                // opens the level page.
                if (unlocked[selectedLevel] != 0 && transitionFrame == 0)
                {
                    ++transitionFrame;
                }

                screen.resetInput();
                break;

            case -4:
            case Canvas.KEY_NUM6:
                // Moving right from an even index goes to the odd one beside it; from an odd index
                // the step lands on an even one and is undone, so 2 goes to 3 and 3 stays 3.
                selectedLevel = ++selectedLevel % 2 == 0 ? selectedLevel - 1 : selectedLevel;
                screen.resetInput();
                break;

            case -3:
            case Canvas.KEY_NUM4:
                // Moving left from an odd index goes to the even one; from an even index the
                // result is odd and is undone. From 0 the step gives -1, and -1 % 2 is -1 in Java,
                // so the clamp returns it to 0.
                selectedLevel = --selectedLevel % 2 == 1 ? selectedLevel + 1 : selectedLevel;
                selectedLevel = selectedLevel < 0 ? 0 : selectedLevel;
                screen.resetInput();
                break;

            case -2:
            case Canvas.KEY_NUM8:
                // Up and down move by a whole row of two, and a step past either end is undone.
                selectedLevel += 2;

                if (selectedLevel > levelFrames.length - 1)
                {
                    selectedLevel -= 2;
                }

                screen.resetInput();
                break;

            case -1:
            case Canvas.KEY_NUM2:
                selectedLevel -= 2;

                if (selectedLevel < 0)
                {
                    selectedLevel += 2;
                }

                screen.resetInput();
                break;
        }

        // locked levels cannot be selected
        if (unlocked[selectedLevel] == 0)
        {
            selectedLevel = previousLevel;
        }

        screen.flushRepaint();
    }
}
