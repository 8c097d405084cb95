import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator in this JVM, as the phone does, and presses its keys.
public class Phone {
  static GameCanvas canvas;

  // Starts the MIDlet in a new emulator, with an empty record store.
  static GameCanvas start() throws Exception {
    // Statics outlive a MIDlet in this JVM, so they are set back to what a fresh VM would have.
    freshStatics();
    // The system class loader makes the MIDlet's classes the tests' own, so the statics the tests
    // read and set are the game's.
    Headless.main(new String[] {"--appclassloader", "system", "tr"});
    return started();
  }

  // Starts the MIDlet again in the same emulator, so with the same record store, as after a new start of the phone's VM.
  static GameCanvas restart() throws Exception {
    // The old game thread must end first, or it could write the statics that were just reset.
    stop();
    freshStatics();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return started();
  }

  static void stop() throws Exception {
    // Nothing is done when no MIDlet started or its thread has already ended. The wait is at most
    // 5 s.
    if (tr.midlet != null && canvas.thread.isAlive()) {
      tr.quit();
      canvas.thread.join(5000);
    }
  }

  // The values the classes have when a VM loads them.
  static void freshStatics() {
    tr.midlet = null;
    GameData.soundOn = true;
    GameData.vibrationOn = true;
    GameData.level = 1;
    GameData.maxLevel = 1;
    GameData.savedGame = 0;
    GameData.savedLevel = 0;
    GameData.saveBuffer = null;
    GameCanvas.difficulty = 0;
    GameCanvas.totalKills = 0;
    GameCanvas.freshStart = true;
    GameCanvas.menuActive = false;
    GameCanvas.texts = null;
    GameCanvas.soundClips = null;
    GameCanvas.invincible = false;
  }

  private static GameCanvas started() throws Exception {
    waitFor(() -> tr.midlet != null && tr.midlet.canvas != null);
    canvas = tr.midlet.canvas;
    // The menu shows while the first level loads behind it.
    waitFor(() -> GameCanvas.menuActive && canvas.menu != null && !GameCanvas.freshStart);
    return canvas;
  }

  // Chooses the main menu's first item, New game while no game is saved, and waits for play.
  static void newGame() throws Exception {
    tap(-5);
    waitFor(() -> canvas.playing);
  }

  // Whether the screen, as paint() draws it now, shows the colour anywhere.
  static boolean shows(int rgb) {
    Image image = Image.createImage(canvas.canvasWidth, canvas.canvasHeight);
    canvas.paint(image.getGraphics());
    int[] pixels = new int[canvas.canvasWidth * canvas.canvasHeight];
    image.getRGB(pixels, 0, canvas.canvasWidth, 0, 0, canvas.canvasWidth, canvas.canvasHeight);
    for (int i = 0; i < pixels.length; i++) {
      // The alpha byte is masked off.
      if ((pixels[i] & 0xFFFFFF) == rgb) {
        return true;
      }
    }
    return false;
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // Fails after 10 s, checking every 20 ms.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  // A key pressed and released, then time for the game to act on it.
  static void tap(int key) throws Exception {
    canvas.keyPressed(key);
    // The menu keeps a press until its next update, so even a press shorter than its 99 ms wait is
    // seen. The 250 ms after the release allow more than two updates.
    Thread.sleep(40);
    canvas.keyReleased(key);
    Thread.sleep(250);
  }

  static void hold(int key, long millis) throws Exception {
    canvas.keyPressed(key);
    Thread.sleep(millis);
    canvas.keyReleased(key);
    Thread.sleep(150);
  }

  // Calls one of the game's own methods, private ones too.
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method method : target.getClass().getDeclaredMethods()) {
      // Methods are matched by name and argument count only, and the first such method is called.
      // Boxed int arguments are unboxed for int parameters.
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }
}
