/*
 * MIDlet entry point: the constructor stores itself in a static field and sets the canvas url,
 * startApp shows the SlotCanvas (creating one if the field is null), and exit() ends the
 * application through that static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID
  extends MIDlet
{
  public static CatMID instance;
  private SlotCanvas canvas = new SlotCanvas();
  
  public CatMID()
  {
	  instance = this;
      canvas.url="http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";

	  }

  public final void startApp()
  {
    if (canvas == null) {
      canvas = new SlotCanvas();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }
  
  public final void pauseApp() {}
  
  public final void destroyApp(boolean paramBoolean) {}
  
  /**
   * Requires a constructed instance, since it dereferences the static field; the field is cleared
   * afterwards.
   */
  public static final void exit()
  {
    instance.notifyDestroyed();
    instance = null;
  }
}
