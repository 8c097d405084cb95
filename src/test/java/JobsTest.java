/*
 * Plays each feature of the game end to end in MicroEmulator through Phone. Each test starts the
 * MIDlet, presses keys with pauses long enough for the game loop to act, and polls GameCanvas
 * fields until the expected state arrives or ten seconds pass. As the tests use it, the units
 * table keeps one column per unit with the player in column 0; row 0 is the kind, with 0 for gone,
 * rows 1 and 2 are x and y, and row 12 is health. The @After step ends the game thread, so each
 * test begins with a fresh start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// One test for each job the game offers, played with the phone's keys.
public class JobsTest {
  /**
   * This is the colour (0, 93, 175) that GameMenu.draw fills the item box with, so finding it
   * means a menu is on screen.
   */
  static final int MENU_BLUE = 0x005DAF;
  GameCanvas canvas;

  @After
  public void stop() throws Exception {
    // Ending the thread here keeps one test's game loop from running into the next test.
    Phone.stop();
  }

  @Test
  public void startShowsTheMainMenuOnTheWholeScreen() throws Exception {
    canvas = Phone.start();
    Phone.waitFor(() -> Display.getDisplay(tr.midlet).getCurrent() == canvas);
    // These are the emulator's screen size; getting the full size shows the canvas took the whole
    // screen.
    assertEquals(176, canvas.canvasWidth);
    assertEquals(220, canvas.canvasHeight);
    assertTrue(Phone.shows(MENU_BLUE));
  }

  @Test
  public void newGameStartsTheChosenLevelAndDifficulty() throws Exception {
    canvas = Phone.start();
    // With maxLevel 3 the Level item can move past 1. Down then select moves from New game to
    // Level and changes 1 to 2. Then 8 and 5 change Difficulty from 0 to 1, and two steps up
    // return to New game.
    GameData.maxLevel = 3;
    Phone.tap(-2);
    Phone.tap(-5);
    Phone.tap(Canvas.KEY_NUM8);
    Phone.tap(Canvas.KEY_NUM5);
    Phone.tap(-1);
    Phone.tap(Canvas.KEY_NUM2);
    Phone.newGame();
    assertEquals(2, GameData.level);
    assertEquals(1, GameCanvas.difficulty);
    // These are the values level 2 loads with.
    assertEquals(51, canvas.mapMaxX);
    assertEquals(16, canvas.units[1][0]);
  }

  @Test
  public void continueResumesTheGameSavedBeforeTheMidletClosed() throws Exception {
    canvas = Phone.start();
    GameCanvas.invincible = true;
    Phone.newGame();
    // The player walks right, then # opens the pause menu. Six steps down reach the item that ends
    // the MIDlet, and the thread's end shows that it quit.
    Phone.hold(Canvas.KEY_NUM6, 700);
    Phone.tap(Canvas.KEY_POUND);
    int x = canvas.units[1][0];
    for (int i = 0; i < 6; i++) {
      Phone.tap(Canvas.KEY_NUM8);
    }
    Phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> !canvas.thread.isAlive());
    canvas = Phone.restart();
    // A game is now saved, so the menu's first item is Continue, and newGame() resumes the game at
    // the recorded x.
    Phone.newGame();
    assertEquals(x, canvas.units[1][0]);
  }

  @Test
  public void settingsAreKeptAcrossStarts() throws Exception {
    canvas = Phone.start();
    // Three steps down from New game reach Sound (item 1+3), and one more reaches Vibration; both
    // are switched off.
    for (int i = 0; i < 3; i++) {
      Phone.tap(-2);
    }
    Phone.tap(-5);
    Phone.tap(-2);
    Phone.tap(-5);
    canvas = Phone.restart();
    assertFalse(GameData.soundOn);
    assertFalse(GameData.vibrationOn);
    Phone.newGame();
    // In play, # 8 5 reaches the pause menu's sound switch and turns sound back on.
    Phone.tap(Canvas.KEY_POUND);
    Phone.tap(Canvas.KEY_NUM8);
    Phone.tap(Canvas.KEY_NUM5);
    assertTrue(GameData.soundOn);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    canvas = Phone.start();
    // Five steps down from New game reach Exit (item 1+5).
    for (int i = 0; i < 5; i++) {
      Phone.tap(-2);
    }
    Phone.tap(-5);
    Phone.waitFor(() -> !canvas.thread.isAlive());
    assertNotSame(tr.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void playerWalksJumpsCrouchesAndFires() throws Exception {
    canvas = Phone.start();
    GameCanvas.invincible = true;
    Phone.newGame();
    Phone.hold(Canvas.KEY_NUM6, 2000);
    // Holding 6 for two seconds moves the player right and scrolls the view with them.
    assertTrue(canvas.units[1][0] > 60);
    assertTrue(canvas.scrollX > 0);
    int x = canvas.units[1][0];
    Phone.tap(Canvas.KEY_NUM2);
    // The test waits for the player to rise above y 150, then land back on the ground at y 176.
    Phone.waitFor(() -> canvas.units[2][0] < 150);
    Phone.waitFor(() -> canvas.units[2][0] == 176);
    // A jump goes the way the player faces.
    assertTrue(canvas.units[1][0] > x);
    // A short press of 4 turns the player left, so the next jump must end left of where it began.
    Phone.hold(Canvas.KEY_NUM4, 100);
    x = canvas.units[1][0];
    Phone.tap(Canvas.KEY_NUM2);
    Phone.waitFor(() -> canvas.units[2][0] < 150);
    Phone.waitFor(() -> canvas.units[2][0] == 176);
    assertTrue(canvas.units[1][0] < x);
    canvas.keyPressed(Canvas.KEY_NUM8);
    // Row 5 reaching 4 is the crouch this test waits for.
    Phone.waitFor(() -> canvas.units[5][0] == 4);
    canvas.keyReleased(Canvas.KEY_NUM8);
    canvas.keyPressed(Canvas.KEY_NUM5);
    // 96 in row 0 of a shot column is the value RulesTest also gives a shot in flight.
    Phone.waitFor(() -> canvas.shots[0][0] == 96 || canvas.shots[0][1] == 96);
    canvas.keyReleased(Canvas.KEY_NUM5);
    assertTrue(Phone.shows(0xFF0000));
  }

  @Test
  public void aShotEnemyLeavesAmmoThatThePlayerCollects() throws Exception {
    canvas = Phone.start();
    GameCanvas.invincible = true;
    Phone.newGame();
    int enemy = 2;
    // Column 2 starts as kind 3 on level 1. It is moved 40 pixels in front of the player so that
    // shots reach it.
    assertEquals(3, canvas.units[0][enemy]);
    canvas.units[1][enemy] = canvas.units[1][0] + 40;
    canvas.keyPressed(Canvas.KEY_NUM5);
    // Kind -3 is what the shot enemy turns into, and walking into it clears it to 0.
    Phone.waitFor(() -> canvas.units[0][enemy] == -3);
    canvas.keyReleased(Canvas.KEY_NUM5);
    canvas.keyPressed(Canvas.KEY_NUM6);
    Phone.waitFor(() -> canvas.units[0][enemy] == 0);
    canvas.keyReleased(Canvas.KEY_NUM6);
    assertEquals(1, canvas.weapon);
    assertEquals(20, canvas.ammo[1]);
  }

  @Test
  public void lookModeScrollsTheViewAndReturnsToPlay() throws Exception {
    canvas = Phone.start();
    GameCanvas.invincible = true;
    Phone.newGame();
    // * enters look mode. Holding 6 then scrolls the view while the player's x stays put, and #
    // returns to play.
    Phone.tap(Canvas.KEY_STAR);
    int x = canvas.units[1][0];
    Phone.hold(Canvas.KEY_NUM6, 500);
    assertTrue(canvas.lookMode);
    assertTrue(canvas.scrollX > 0);
    assertEquals(x, canvas.units[1][0]);
    Phone.tap(Canvas.KEY_POUND);
    assertFalse(canvas.lookMode);
    assertFalse(canvas.paused);
    Phone.waitFor(() -> canvas.playing);
  }

  @Test
  public void pauseMenuResumesSwitchesSoundSavesAndRestarts() throws Exception {
    canvas = Phone.start();
    GameCanvas.invincible = true;
    Phone.newGame();
    // -7 pauses and shows the menu box, and 5 on its first item resumes play.
    Phone.tap(-7);
    assertTrue(canvas.paused);
    assertTrue(Phone.shows(MENU_BLUE));
    Phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> canvas.playing);
    Phone.tap(Canvas.KEY_POUND);
    // Each # 8 5 in turn reaches the next pause item. The test checks that item's effect: sound
    // off, game saved, saved place loaded, level restarted with the save cleared, and the main
    // menu reached.
    Phone.tap(Canvas.KEY_NUM8);
    Phone.tap(Canvas.KEY_NUM5);
    assertFalse(GameData.soundOn);
    Phone.tap(Canvas.KEY_NUM8);
    Phone.tap(Canvas.KEY_NUM5);
    assertEquals(1, GameData.savedGame);
    int x = canvas.units[1][0];
    Phone.hold(Canvas.KEY_NUM6, 500);
    Phone.tap(Canvas.KEY_POUND);
    Phone.tap(Canvas.KEY_NUM8);
    Phone.tap(Canvas.KEY_NUM5);
    assertEquals(x, canvas.units[1][0]);
    Phone.tap(Canvas.KEY_POUND);
    Phone.tap(Canvas.KEY_NUM8);
    Phone.tap(Canvas.KEY_NUM5);
    assertEquals(0, GameData.savedGame);
    Phone.hold(Canvas.KEY_NUM6, 500);
    Phone.tap(Canvas.KEY_POUND);
    Phone.tap(Canvas.KEY_NUM8);
    Phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> GameCanvas.menuActive);
    // Leaving for the main menu saves the game, so Continue is offered again.
    assertEquals(GameMenu.CONTINUE, canvas.menu.firstItem);
  }

  @Test
  public void winningGoesOnToTheNextLevelAndDyingRetriesIt() throws Exception {
    canvas = Phone.start();
    Phone.newGame();
    // Every live enemy, those with a positive kind, is killed through the game's own kill method,
    // so the level is won without playing it.
    for (int i = 1; i < canvas.maxUnits; i++) {
      if (canvas.units[0][i] > 0) {
        Phone.call(canvas, "kill", i);
      }
    }
    Phone.waitFor(() -> canvas.bannerReady);
    assertTrue(canvas.levelWon);
    // 5 on the win banner starts the next level, and maxLevel follows it.
    Phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> canvas.playing);
    assertEquals(2, GameData.level);
    assertEquals(2, GameData.maxLevel);
    // Killing column 0 kills the player. The banner then retries the same level, and the player
    // has health 100 again.
    Phone.call(canvas, "kill", 0);
    Phone.waitFor(() -> canvas.bannerReady);
    assertFalse(canvas.levelWon);
    Phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> canvas.playing);
    assertEquals(2, GameData.level);
    assertEquals(100, canvas.units[12][0]);
  }

  @Test
  public void winningTheLastLevelShowsTheKillsAndReturnsToTheMenu() throws Exception {
    canvas = Phone.start();
    // Level 9 is taken as the last level. Winning it shows page 1 of the main menu with the kills
    // counted across the game. Any key then returns to page 0.
    GameData.level = 9;
    GameData.maxLevel = 9;
    Phone.newGame();
    int enemies = 0;
    for (int i = 1; i < canvas.maxUnits; i++) {
      if (canvas.units[0][i] > 0) {
        Phone.call(canvas, "kill", i);
        enemies++;
      }
    }
    Phone.waitFor(() -> canvas.bannerReady);
    assertTrue(canvas.gameCompleted);
    Phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> GameCanvas.menuActive);
    assertEquals(1, canvas.menu.page);
    assertEquals(enemies, GameCanvas.totalKills);
    Phone.tap(Canvas.KEY_NUM5);
    assertEquals(0, canvas.menu.page);
  }

  @Test
  public void soundPlaysWhileOnAndThePhoneVibratesWhenThePlayerDies() throws Exception {
    canvas = Phone.start();
    // The menu music is started at launch, and 5 in play starts clip 0.
    assertEquals(Player.STARTED, GameCanvas.soundClips[GameCanvas.musicCount].player.getState());
    Phone.newGame();
    Phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> GameCanvas.soundClips[0].player.getState() == Player.STARTED);
    Vector vibrations = new Vector();
    // The emulator's device is swapped for a proxy that records every vibrate argument and passes
    // each call through. The finally block puts the real device back, so later tests are
    // unaffected.
    Field field = DeviceFactory.class.getDeclaredField("device");
    field.setAccessible(true);
    Device device = DeviceFactory.getDevice();
    field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, method, args) -> {
      if (method.getName().equals("vibrate")) {
        vibrations.addElement(args[0]);
      }
      return method.invoke(device, args);
    }));
    try {
      Phone.call(canvas, "kill", 0);
    } finally {
      field.set(null, device);
    }
    // Death vibrates for 110 first, and the game thread keeps running afterwards.
    assertEquals(110, vibrations.elementAt(0));
    assertTrue(canvas.thread.isAlive());
  }
}
