import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the one GameCanvas on the main menu and ends when the game asks.
public class tr extends MIDlet {
  static tr midlet;
  GameCanvas canvas;

  protected void startApp() {
    if (canvas != null) {
      return;
    }
    midlet = this;
    // MicroEmulator calls showNotify() before a screen becomes current, and GameCanvas.showNotify()
    // repaints at once, which needs a current screen: give the display one first.
    Display.getDisplay(this).setCurrent(new Form(""));
    GameData.load();
    canvas = new GameCanvas();
    GameCanvas.menuActive = true;
    canvas.launch();
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.quitting = true;
      canvas.running = false;
    }
  }

  static void quit() {
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }
}
