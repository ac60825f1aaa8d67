/*
 * Sprite driven by key codes passed from Sprite.advance: the first press of a direction only turns
 * the sprite (state[9]), a second press in the same direction starts movement (action 1) and marks
 * a redraw, and key 0 returns it to idle. Keys 3, 5 and 7 ask the canvas to load a frame cache and
 * clear input instead of moving.
 */
import javax.microedition.lcdui.Canvas;

public final class PlayerSprite
  extends Sprite
{
  private SlotCanvas canvas;
  
  public PlayerSprite(JigsawQuizGame world)
  {
    super(world, 0, 0);
    this.canvas = world.screen;
  }
  
  public final void reset() {}
  
  public final boolean canEnter(int x, int y, boolean check)
  {
    return true;
  }
  
  public final void onKey(int key, boolean initial)
  {
    if (key == 0)
    {
      // Key 0 stops the sprite only on a tick where its animation advanced and it isn't already
      // idle.
      if ((initial) && (this.state[10] != 0))
      {
        setAction(this.state[9], 0);
        return;
      }
    }
    else
    {
      // During action 4, the timed hold counted down by state[4] in Sprite.advance, all non-zero
      // keys are ignored.
      if (this.state[10] == 4) {
        return;
      }
      int direction = -1;
      switch (key)
      {
      // Direction codes follow Sprite.computeDirections: 0 is +y, 1 is +x, 2 is -y, 3 is -x.
      case -1: 
        direction = 2;
        break;
      case -4: 
        direction = 1;
        break;
      case -3: 
        direction = 3;
        break;
      case -2: 
        direction = 0;
        break;
      case Canvas.KEY_NUM3: 
      case Canvas.KEY_NUM5: 
        this.canvas.loadFrameCache(3, 4);
        
        this.canvas.resetInput();
        return;
      // Key 7 loads the cache and leaves direction at -1, so nothing else happens.
      case Canvas.KEY_NUM7: 
        this.canvas.loadFrameCache(3, 3);
        
        this.canvas.resetInput();
      }
      if (direction >= 0) {
        if (this.state[9] != direction)
        {
          setAction(direction, this.state[10]);
        }
        else
        {
          // Already moving this way, so holding the key doesn't restart the walk animation.
          if (this.state[10] == 1) {
            return;
          }
          setAction(direction, 1);
          
          // Starts the walk on frame 1 rather than the frame 0 that setAction chose, and sets
          // dirty bit 1, the same bit a frame step sets.
          this.state[6] = 1;
          this.world.dirtyFlag |= 0x1;
        }
      }
    }
  }
}
