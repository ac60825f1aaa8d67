/**
 * Grid-based animated object whose per-tick driver is advance(): a non-negative event runs the
 * sprite's script through the world and returns its result, otherwise the animation steps at a
 * pace set by the frame delay times speed and the current action runs, moving one step and
 * updating the grid cell, holding, or handing over to handleState when a cycle ends. handleState
 * picks the next action, chasing the player in the order computeDirections gives. frames is
 * indexed by frame set, which setAction ties to direction; subclasses override onKey and reset.
 */
public class Sprite
{
  public JigsawQuizGame world;
  /**
   * [0] and [1] are screen coordinates; [2] is a countdown that fires event 8 in advance() when it
   * reaches zero.
   */
  public short[] position;
  /**
   * One frame list per frame set, chosen by state[7]; null marks a sprite that is laid out,
   * hit-tested and shown by grid cell instead of frame bounds.
   */
  public short[][] frames;
  // bits 0-3 frame delay, 4-9 behaviour, 10-15 step, 16-23 half width, 24-31 half height
  public int flags;
  /**
   * Multiplier on the frame delay, reloaded for each frame by setFrameSpeed.
   */
  public byte speed;
  /**
   * When longer than the current frame list, its length sets the animation cycle length.
   */
  public short[] path;
  public boolean visible;
  /**
   * Indices: 0-1 grid cell, 2-3 spawn cell, 4 hold counter, 5 timer, 6 frame index, 7 frame set
   * (-1 inactive), 8 script index, 9 direction, 10 action, 11 turns to wait before chasing.
   */
  public byte[] state;
  /**
   * Script run by advance() for sprites whose state[8] is not positive.
   */
  public static int[] defaultScript = { 273678753, 689963808, -1991245422 };
  
  /**
   * Non-positive sizes fall back to 3 position slots and 12 state bytes; state[7] = -1 means no
   * active frame set, which isReady treats as ready.
   */
  public Sprite(JigsawQuizGame world, int posSize, int stateCount)
  {
    this.world = world;
    if (posSize <= 0) {
      posSize = 3;
    }
    if (stateCount <= 0) {
      stateCount = 12;
    }
    this.position = new short[posSize];
    this.state = new byte[stateCount];
    this.state[7] = -1;
    this.speed = 1;
  }
  
  /**
   * Ready when no frame set is active or the action is 5; with strict set, behaviour values of 6
   * and up also count.
   */
  public final boolean isReady(boolean strict)
  {
    if (this.state[7] < 0) {
      return true;
    }
    if (this.state[10] == 5) {
      return true;
    }
    if (strict)
    {
      int behaviour = this.flags >> 4 & 0x3F;
      if (behaviour >= 6) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Tests a box of the half extents around the sprite's grid-converted position; frameless sprites
   * use half the layoutParams[10] and [11] sizes plus 2, and framed sprites that are ready never
   * hit. Example: layoutParams[10] = 20 gives halfBodyW 12.
   */
  public final boolean hitTest(short[] clipRect, int offX, int offY)
  {
    int halfBodyW = this.flags >> 16 & 0xFF;
    int halfBodyH = this.flags >> 24 & 0xFF;
    if (this.frames == null)
    {
      halfBodyW = (this.world.layoutParams[10] >> 1) + 2;
      halfBodyH = (this.world.layoutParams[11] >> 1) + 2;
    }
    else if (isReady(false))
    {
      return false;
    }
    short[] gridPos = this.world.screenToGrid(this.position[0], this.position[1], null, false);
    
    return SlotCanvas.intersectsRect(clipRect, new short[] { (short)(gridPos[0] - halfBodyW), (short)(gridPos[1] - halfBodyH), (short)(gridPos[0] + halfBodyW), (short)(gridPos[1] + halfBodyH) });
  }
  
  /**
   * A direction above 3 picks a random one of 0-3. Framed sprites restart at frame 0 of the frame
   * set equal to the direction and reload speed for that frame; frameless ones stay inactive.
   */
  public final void setAction(int direction, int actionType)
  {
    if (direction > 3) {
      direction = this.world.randomInt(4);
    }
    this.state[9] = ((byte)direction);
    this.state[10] = ((byte)actionType);
    this.path = null;
    if (this.frames == null)
    {
      this.state[7] = -1;
    }
    else
    {
      this.state[6] = 0;
      this.state[7] = this.state[9];
      setFrameSpeed(this.state[7], this.state[6]);
    }
  }
  
  /**
   * A positive type is stored as is. Otherwise defaultVal is used, a non-zero randomize adds a
   * random -1..3, and a positive randomize is added too. Example: defaultVal 10, randomize 2,
   * random draw 4 gives 10 + 3 + 2 = 15.
   */
  public final void setTimer(int type, int randomize, int defaultVal)
  {
    this.state[5] = ((byte)type);
    if (this.state[5] <= 0)
    {
      this.state[5] = ((byte)defaultVal);
      if (randomize != 0) {
        this.state[5] = ((byte)(this.state[5] + (this.world.randomInt(5) - 1)));
      }
      if (randomize < 1) {
        return;
      }
      this.state[5] = ((byte)(this.state[5] + randomize));
    }
  }
  
  /**
   * Copies the spawn cell into both the current and spawn slots and converts it to a screen
   * position through the world. A non-null entryList installs frames and flags and sets a two-turn
   * wait before chasing; a null one leaves earlier frames and flags in place.
   */
  public final void init(int spawnX, int spawnY, short[][] entryList, int flagsInit, int extraInt, byte[] extraArg)
  {
    this.state[0] = (this.state[2] = (byte)spawnX);
    this.state[1] = (this.state[3] = (byte)spawnY);
    this.visible = false;
    this.path = null;
    this.world.gridToScreen(this.state[2], this.state[3], this.position);
    
    this.state[8] = ((byte)extraInt);
    this.state[7] = -1;
    if (entryList != null)
    {
      this.flags = flagsInit;
      this.frames = entryList;
      this.state[11] = 2;
    }
    this.position[2] = 0;
  }
  
  /**
   * Modes 0-1 sort by screen y; other modes use row*100 + 100 - column, so higher rows sort later
   * and, within a row, smaller columns later. Example: column 3, row 2 gives 297.
   */
  public final int getDepth(int mode)
  {
    if (mode < 2) {
      return this.position[1];
    }
    return (this.state[1] * 100 + 100 - this.state[0]);
  }
  
  /**
   * Framed sprites with an active frame set are visible when the current frame's bounds, offset by
   * layoutParams[6] and [7] with the frame index clamped to the list, meet clipRect; framed
   * sprites without one are never visible. A change fires event 5 on appearing or 12 on
   * disappearing (only with an active frame set) and sets dirty flag 4.
   */
  public final boolean checkVisible(short[] clipRect)
  {
    boolean willBeVisible = (this.state[7] >= 0) || (this.frames == null);
    if (willBeVisible)
    {
      if (this.frames != null)
      {
        short[] composite = new short[4];
        int px = this.position[0] + this.world.layoutParams[6];
        int py = this.position[1] + this.world.layoutParams[7];
        short[] frameEntry = this.frames[this.state[7]];
        int safeIndex = Math.min(this.state[6], frameEntry.length - 1);
        this.world.screen.getObjectBounds(px, py, frameEntry[safeIndex], composite, -1);
        
        willBeVisible = SlotCanvas.intersectsRect(clipRect, composite);
      }
      else
      {
        // Frameless sprites count as visible within one cell of the column range
        // layoutParams[2]..[4] and row range [3]..[5].
        willBeVisible = (this.state[0] >= this.world.layoutParams[2] - 1) && (this.state[0] < this.world.layoutParams[4] + 1) && (this.state[1] >= this.world.layoutParams[3] - 1) && (this.state[1] < this.world.layoutParams[5] + 1);
      }
    }
    if (this.visible != willBeVisible)
    {
      if (this.state[7] >= 0)
      {
        if (willBeVisible) {
          advance(5, 0);
        } else {
          advance(12, 0);
        }
      }
      this.world.dirtyFlag |= 4;
      
      this.visible = willBeVisible;
    }
    return willBeVisible;
  }
  
  public final short[] getLastFrame()
  {
    if (this.frames == null) {
      return null;
    }
    return this.frames[(this.frames.length - 1)];
  }
  
  public void onKey(int key, boolean initial) {}
  
  /**
   * Deactivates the frame set; advance calls this when an action-5 animation finishes.
   */
  public void reset()
  {
    this.state[7] = -1;
  }
  
  /**
   * Fills four directions in preference order: the major axis toward the target, the minor axis
   * toward it, the minor axis away, the major axis away. The target is projected ten times farther
   * out before grid conversion so small screen offsets still give a direction; ties favour x and
   * zero deltas count as negative. Example: dx 3, dy -1 gives 1, 2, 0, 3.
   */
  public final void computeDirections(byte[] directions, int targetX, int targetY)
  {
    int projectedX = this.position[0] + (targetX - this.position[0]) * 10;
    int projectedY = this.position[1] + (targetY - this.position[1]) * 10;
    short[] targetGrid = this.world.screenToGrid(projectedX, projectedY, null, true);
    
    int deltaX = targetGrid[0] - this.state[0];
    int deltaY = targetGrid[1] - this.state[1];
    if (Math.abs(deltaY) > Math.abs(deltaX))
    {
      if (deltaY > 0)
      {
        directions[0] = 0;
        directions[3] = 2;
      }
      else
      {
        directions[0] = 2;
        directions[3] = 0;
      }
      if (deltaX > 0)
      {
        directions[1] = 1;
        directions[2] = 3;
      }
      else
      {
        directions[1] = 3;
        directions[2] = 1;
      }
    }
    else
    {
      if (deltaX > 0)
      {
        directions[0] = 1;
        directions[3] = 3;
      }
      else
      {
        directions[0] = 3;
        directions[3] = 1;
      }
      if (deltaY > 0)
      {
        directions[1] = 0;
        directions[2] = 2;
      }
      else
      {
        directions[1] = 2;
        directions[2] = 0;
      }
    }
  }
  
  /**
   * Mode 0 goes idle. Otherwise a visible sprite waits out state[11] turns, then starts moving in
   * the first of its four chase directions whose step is blocked by nothing, by the player or by
   * an inactive sprite; if all are blocked its action is unchanged. An invisible sprite idles and
   * resets the wait to 2.
   */
  private void handleState(int mode)
  {
    if (this.frames == null) {
      return;
    }
    switch (mode)
    {
    case 0: 
      setAction(this.state[9], 0);
      return;
    }
    if (this.visible)
    {
      if (this.state[11] > 0)
      {
        this.state[11] -= 1;
        return;
      }
      byte[] dirBuffer = new byte[4];
      computeDirections(dirBuffer, this.world.player.position[0], this.world.player.position[1]);
      
      int step = this.flags >> 10 & 0x3F;
      
      for (int n = 0; n < dirBuffer.length; n++)
      {
        short[] nextPos = this.world.movePoint(this.position[0], this.position[1], step, dirBuffer[n]);
        short nx = nextPos[0];
        short ny = nextPos[1];
        Sprite blocker = this.world.findBlocker(nx, ny, this.flags >> 16 & 0xFF, this.flags >> 24 & 0xFF, this, true);
        if ((blocker == null) || (blocker == this.world.player) || (blocker.state[7] < 0))
        {
          setAction(dirBuffer[n], 1);
          return;
        }
      }
    }
    else
    {
      setAction(this.state[9], 0);
      this.state[11] = 2;
    }
  }
  
  public final boolean advance(int gameEvent, int keyState)
  {
    int stateValue = this.flags >> 4 & 0x3F;
    // Framed sprites with behaviour 0 ignore events; otherwise the script comes from eventData and
    // labels at state[8] when positive, or defaultScript and labels[0].
    if (gameEvent >= 0)
    {
      if ((stateValue <= 0) && (this.frames != null)) {
        return false;
      }
      if (this.state[8] > 0) {
        return this.world.runScript(this.world.eventData[this.state[8]], gameEvent, this.world.cellValue(-1, this.state[8], 0, false), this.world.cellValue(-1, 0, 0, false), this.world.labels[this.state[8]], this);
      }
      return this.world.runScript(defaultScript, gameEvent, 1, this.world.cellValue(-1, 0, 0, false), this.world.labels[0], this);
    }
    boolean advanced = false;
    
    boolean animDone = false;
    int animTime;
    // The frame step happens each tick when delay times speed is below 2, otherwise when
    // statCounters[0] is a multiple of it. Example: delay 3, speed 2 steps on counts 0, 6, 12.
    if ((this.state[7] >= 0) && (this.frames != null) && (((animTime = (this.flags & 0xF) * this.speed) < 2) || (this.world.statCounters[0] % animTime == 0)))
    {
      int totalFrames = this.frames[this.state[7]].length;
      if ((this.path != null) && (totalFrames < this.path.length)) {
        totalFrames = this.path.length;
      }
      // Wraps to frame 0 and sets animDone at the end of each cycle; most action handlers below
      // act only then.
      if (this.state[6] + 1 < totalFrames)
      {
        this.state[6] = ((byte)(this.state[6] + 1));
      }
      else
      {
        this.state[6] = 0;
        animDone = true;
      }
      setFrameSpeed(this.state[7], this.state[6]);
      this.world.dirtyFlag |= 1;
      
      advanced = true;
    }
    switch (this.state[10])
    {
    // Idle: counts state[4] down; at cycle end a remaining count switches to action 4, else a
    // non-zero behaviour picks the next action.
    case 0: 
      if (this.state[4] > 0) {
        this.state[4] = ((byte)(this.state[4] - 1));
      }
      if (!animDone) {
        break;
      }
      if (this.state[4] > 0) {
        setAction(this.state[9], 4);
      } else if (stateValue > 0) {
        handleState(stateValue);
      }
      break;
    // Actions 6, 3 and 2 play one cycle, then let handleState choose.
    case 6: 
      if (animDone) {
        handleState(stateValue);
      }
      break;
    case 5: 
      if (animDone) {
        reset();
      }
      break;
    // Moving: steps by the flags' step size in the current direction every tick, not only on frame
    // steps, and checks for a blocker at the target using the sprite's half extents.
    case 1: 
      if (this.frames != null)
      {
        int step = this.flags >> 10 & 0x3F;
        short[] nextPos = this.world.movePoint(this.position[0], this.position[1], step, this.state[9]);
        short nx = nextPos[0];
        short ny = nextPos[1];
        Sprite obstacle = this.world.findBlocker(nx, ny, this.flags >> 16 & 0xFF, this.flags >> 24 & 0xFF, this, true);
        // Behaviour 0, the one that scrolls the view, stops at a frameless blocker or when the
        // blocker's event-4 script returns true; other behaviours switch to action 3 toward their
        // first chase direction. Frameless blockers are then dropped, so non-zero behaviours pass
        // through them, while framed blockers keep the sprite in place.
        if ((obstacle != null) && (obstacle != this))
        {
          if (stateValue == 0)
          {
            if (obstacle.frames == null) {
              return true;
            }
            if (obstacle.advance(4, 0)) {
              return true;
            }
          }
          else
          {
            byte[] avoidDirs = new byte[4];
            computeDirections(avoidDirs, this.world.player.position[0], this.world.player.position[1]);
            setAction(avoidDirs[0], 3);
          }
          if (obstacle.frames == null) {
            obstacle = null;
          }
        }
        // Commits the move: new screen position, re-derived grid cell, view scroll for behaviour
        // 0, and dirty flag 2.
        if (obstacle == null)
        {
          this.position[0] = nx;
          this.position[1] = ny;
          short[] gridPos = this.world.screenToGrid(this.position[0], this.position[1], null, true);
          this.state[0] = ((byte)gridPos[0]);
          this.state[1] = ((byte)gridPos[1]);
          if (stateValue == 0) {
            this.world.scrollView(this.position[0], this.position[1], false, false);
          }
          this.world.dirtyFlag |= 2;
        }
      }
      if (animDone)
      {
        if (stateValue != 0) {
          handleState(stateValue);
        }
      }
      break;
    case 3: 
      if (!animDone) {
        break;
      }
      handleState(stateValue);
      break;
    case 2: 
      if (animDone) {
        handleState(stateValue);
      }
      break;
    // Hold: counts state[4] down each tick, then goes idle.
    case 4: 
      if (this.state[4] > 0)
      {
        this.state[4] = ((byte)(this.state[4] - 1));
      }
      else
      {
        setAction(this.state[9], 0);
      }
      break;
    }
    // onKey runs only for actions below 3; the advanced flag tells it whether a frame step
    // happened this tick.
    if (this.state[10] < 3) {
      onKey(keyState, advanced);
    }
    // When the countdown reaches zero, event 8 fires and its script result is returned.
    if (this.position[2] > 0)
    {
      this.position[2]--;
      if (this.position[2] <= 0) {
        return advance(8, 0);
      }
    }
    return false;
  }
  
  /**
   * Speed defaults to 1; when the canvas gives a flag word other than -1 for the frame's last
   * entry, bits 26-29 set it. A speed of 0 makes animTime 0 in advance, so frames step every tick.
   */
  public final boolean setFrameSpeed(int direction, int frameIndex)
  {
    this.speed = 1;
    int flagsValue;
    if ((flagsValue = this.world.screen.getFlagOfLastEntry(this.frames[direction][frameIndex])) != -1)
    {
      this.speed = ((byte)(flagsValue >> 26 & 0xF));
      return true;
    }
    return false;
  }
}
