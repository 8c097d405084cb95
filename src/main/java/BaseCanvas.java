import javax.microedition.lcdui.Canvas;

// The canvas the game draws on: full-screen, so that getWidth() and getHeight() give the whole screen.
public abstract class BaseCanvas extends Canvas {
  public BaseCanvas() {
    setFullScreenMode(true);
  }
}
