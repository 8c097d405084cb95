/*
 * Checks the game's rules one step at a time. Each test builds a GameCanvas without starting it,
 * loads a level by calling the private loadLevel through reflection, sets fields by hand, and
 * calls one private step such as groundAt, applyGravity, checkContacts, shotHitsTile,
 * checkLevelEnd or saveGame. The class-level setup boots the emulator once, so that record stores
 * and JAR resources are readable, and then stops its game thread. Before each test the record is
 * deleted and the statics are reset, so no test sees another's settings or save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, each on a level loaded as the game loads it, with no game thread running.
public class RulesTest {
  @BeforeClass
  public static void phone() throws Exception {
    // Only the emulator is needed here; the canvases these tests build have no thread running.
    Phone.start();
    Phone.stop();
  }

  // As on a first start: no record, the classes' first values.
  @Before
  public void firstStart() throws Exception {
    try {
      // The store is missing after a previous delete, so that exception is expected and ignored.
      RecordStore.deleteRecordStore("snow");
    } catch (RecordStoreNotFoundException e) {}
    Phone.freshStatics();
  }

  static GameCanvas level(int number) throws Exception {
    GameData.level = number;
    GameCanvas canvas = new GameCanvas();
    Phone.call(canvas, "loadLevel");
    canvas.lastEndCheck = 0;
    return canvas;
  }

  // Only the player is left, at the given place.
  static GameCanvas alone(int number, int x, int y) throws Exception {
    GameCanvas canvas = level(number);
    // Setting kind 0 on every column but 0 removes all units except the player.
    for (int i = 1; i < canvas.maxUnits; i++) {
      canvas.units[0][i] = 0;
    }
    canvas.units[1][0] = x;
    canvas.units[2][0] = y;
    return canvas;
  }

  @Test
  public void aSavedGameIsRestoredExactly() throws Exception {
    // A spread of fields is changed, including two tiles. A fresh canvas of the same level then
    // loads the save, and all 18 unit rows, scroll, kills, weapon, ammo and tiles must match.
    GameCanvas canvas = level(3);
    canvas.units[1][0] = 300;
    canvas.units[12][0] = 55;
    canvas.units[0][2] = -3;
    canvas.units[6][4] = -20;
    canvas.killCounts[2] = 4;
    canvas.weapon = 2;
    canvas.ammo[1] = 7;
    canvas.ammo[2] = 13;
    canvas.scrollX = 250;
    canvas.scrollY = 20;
    canvas.levelTiles[28][11] = 0;
    canvas.levelTiles[28][12] = 43;
    Phone.call(canvas, "saveGame");
    GameCanvas loaded = level(3);
    assertFalse((Boolean) Phone.call(loaded, "loadSavedGame"));
    for (int field = 0; field < 18; field++) {
      assertArrayEquals(canvas.units[field], loaded.units[field]);
    }
    assertEquals(250, loaded.scrollX);
    assertEquals(20, loaded.scrollY);
    assertArrayEquals(canvas.killCounts, loaded.killCounts);
    assertEquals(2, loaded.weapon);
    assertArrayEquals(canvas.ammo, loaded.ammo);
    assertEquals(0, loaded.levelTiles[28][11]);
    assertEquals(43, loaded.levelTiles[28][12]);
  }

  @Test
  public void packedTilesUnpackToTheSame() {
    // Trace: 43, then 299 zeros packed as 0,255,0,44, then 43 and -5, then 398 zeros packed as
    // 0,255,0,143. That is 11 bytes. unpack stops at a 0 0 pair, so two zero bytes are appended.
    byte[] tiles = new byte[700];
    tiles[0] = 43;
    tiles[300] = 43;
    tiles[301] = -5;
    byte[] packed = GameData.pack(tiles);
    assertTrue(packed.length < 16);
    assertArrayEquals(tiles, GameData.unpack(Arrays.copyOf(packed, packed.length + 2)));
  }

  @Test
  public void resourcesAreReadToTheLengthAskedAndInGroups() {
    // A name with no resource gives a zero-filled array of the length asked for, and "st" gives
    // four groups of strings.
    byte[] heights = GameData.resources.readBytes("pl", 30);
    assertEquals(1, heights[0]);
    assertEquals(0, heights[29]);
    assertArrayEquals(new byte[4], GameData.resources.readBytes("none", 4));
    String[][] texts = GameData.resources.readStrings("st");
    assertEquals(4, texts.length);
    assertEquals(8, texts[2].length);
    assertEquals(3, texts[3].length);
  }

  @Test
  public void groundFollowsFlatTilesAndSlopes() throws Exception {
    GameCanvas canvas = level(2);
    // Tiles are 16 pixels wide. Index 1 of the result is the ground's y: flat at 176, 172 on the
    // rising slope and 164 on the falling one. From y 120 over flat ground the ground found lies
    // more than a tile below.
    int[] flat = (int[]) Phone.call(canvas, "groundAt", 5 * 16, 176);
    assertEquals(176, flat[1]);
    assertEquals(37, flat[4]);
    int[] up = (int[]) Phone.call(canvas, "groundAt", 15 * 16, 176);
    assertEquals(172, up[1]);
    assertEquals(1000, up[4]);
    int[] down = (int[]) Phone.call(canvas, "groundAt", 22 * 16, 160);
    assertEquals(164, down[1]);
    int[] air = (int[]) Phone.call(canvas, "groundAt", 5 * 16, 120);
    assertTrue(air[1] > 120 + 16);
  }

  @Test
  public void fallingOffTheMapKillsThePlayer() throws Exception {
    // Column 37 of level 3 has no ground under it. Gravity steps run until health is no longer
    // positive, and the test expects -100 and scroll clamping off.
    GameCanvas canvas = alone(3, 37 * 16, 176);
    for (int i = 0; i < 40 && canvas.units[12][0] > 0; i++) {
      Phone.call(canvas, "applyGravity", 0);
    }
    assertEquals(-100, canvas.units[12][0]);
    assertFalse(canvas.clampScroll);
  }

  @Test
  public void contactHurtsOnceAWhileAndLandingOnAnEnemyKillsIt() throws Exception {
    // At difficulty 1 an enemy eight pixels away costs 34 health. The second check straight after
    // costs nothing more, and the enemy is unhurt. With the player 10 pixels higher and the last
    // argument true, the enemy dies at -100.
    GameCanvas.difficulty = 1;
    GameCanvas canvas = alone(1, 100, 176);
    canvas.units[0][1] = 4;
    canvas.units[1][1] = 108;
    canvas.units[2][1] = 176;
    canvas.units[12][1] = 60;
    Phone.call(canvas, "checkContacts", 0, false);
    Phone.call(canvas, "checkContacts", 0, false);
    assertEquals(100 - 34, canvas.units[12][0]);
    assertEquals(60, canvas.units[12][1]);
    canvas.units[2][0] = 166;
    Phone.call(canvas, "checkContacts", 0, true);
    assertEquals(-100, canvas.units[12][1]);
  }

  @Test
  public void theHazardTileHurtsThePlayerStandingOnIt() throws Exception {
    // One gravity step on level 4's column 56 records tile 43 in row 22 and takes 2 health.
    GameCanvas canvas = alone(4, 56 * 16, 176);
    Phone.call(canvas, "applyGravity", 0);
    assertEquals(43, canvas.units[22][0]);
    assertEquals(98, canvas.units[12][0]);
  }

  @Test
  public void pickupsGiveHealthAndAmmo() throws Exception {
    GameCanvas canvas = alone(1, 100, 176);
    canvas.units[12][0] = 40;
    // Three 10 by 10 pickups are placed where the player stands. -2 raises health to 100, while -3
    // and -5 each give 20 ammo and leave weapon 2 chosen. All three are then removed.
    int[] pickups = {-2, -3, -5};
    for (int i = 0; i < pickups.length; i++) {
      canvas.units[0][i + 1] = pickups[i];
      canvas.units[1][i + 1] = 100;
      canvas.units[2][i + 1] = 176;
      canvas.units[10][i + 1] = 10;
      canvas.units[11][i + 1] = 10;
    }
    Phone.call(canvas, "checkContacts", 0, false);
    assertEquals(100, canvas.units[12][0]);
    assertEquals(2, canvas.weapon);
    assertEquals(20, canvas.ammo[1]);
    assertEquals(20, canvas.ammo[2]);
    assertEquals(0, canvas.units[0][1] | canvas.units[0][2] | canvas.units[0][3]);
  }

  @Test
  public void shotsBreakDestructibleTiles() throws Exception {
    GameCanvas canvas = level(3);
    shootAt(canvas, 28, 11);
    assertEquals(0, canvas.levelTiles[28][11]);
    assertEquals(43, canvas.levelTiles[28][12]);
    shootAt(canvas, 52, 11);
    assertEquals(0, canvas.levelTiles[52][10]);
    assertEquals(43, canvas.levelTiles[52][11]);
  }

  static void shootAt(GameCanvas canvas, int cellX, int cellY) throws Exception {
    // The shot is placed 5 and 6 pixels inside the cell. The values in rows 0 and 5 to 7 are those
    // the tests give every shot.
    canvas.shots[0][0] = 96;
    canvas.shots[1][0] = cellX * 16 + 5;
    canvas.shots[2][0] = cellY * 16 + 6;
    canvas.shots[5][0] = 6;
    canvas.shots[6][0] = 3;
    canvas.shots[7][0] = 0;
    Phone.call(canvas, "shotHitsTile", 0);
  }

  @Test
  public void levelsAreWonLostAndTheGameCompleted() throws Exception {
    // With no enemies left, level 1 is won, and both level and maxLevel move to 2. A player of
    // kind -1 ends the level without a win, and the level stays.
    GameCanvas won = alone(1, 16, 176);
    Phone.call(won, "checkLevelEnd");
    assertTrue(won.levelWon);
    assertTrue(won.continueAvailable);
    assertEquals(2, GameData.level);
    assertEquals(2, GameData.maxLevel);
    GameCanvas lost = level(2);
    lost.units[0][0] = -1;
    Phone.call(lost, "checkLevelEnd");
    assertTrue(lost.levelEnded);
    assertFalse(lost.levelWon);
    assertEquals(2, GameData.level);
    GameData.maxLevel = 9;
    GameData.savedGame = 1;
    GameCanvas.difficulty = 2;
    // Winning level 9 completes the game: level returns to 1, maxLevel stays 9, and both the save
    // and the difficulty are cleared.
    GameCanvas last = alone(9, 16, 176);
    Phone.call(last, "checkLevelEnd");
    assertTrue(last.gameCompleted);
    assertFalse(last.continueAvailable);
    assertEquals(1, GameData.level);
    assertEquals(9, GameData.maxLevel);
    assertEquals(0, GameData.savedGame);
    assertEquals(0, GameCanvas.difficulty);
  }

  @Test
  public void continueIsOfferedOnlyWithASavedGame() throws Exception {
    // load() is called first so that saveBuffer exists for the save that each choice makes. -5 on
    // offset 0 is New game without a save, leaving level 3, and Continue with one, taking
    // savedLevel 5.
    GameData.load();
    GameMenu menu = new GameMenu(new GameCanvas());
    GameData.level = 3;
    menu.showPage();
    menu.handleKeyPress(-5);
    menu.update();
    assertEquals(3, GameData.level);
    GameData.savedGame = 1;
    GameData.savedLevel = 5;
    menu.showPage();
    menu.handleKeyPress(-5);
    menu.update();
    assertEquals(5, GameData.level);
  }

  @Test
  public void aFirstStartHasTheDefaultsAndALaterLoadKeepsChanges() throws Exception {
    // With no record the defaults stay, and a second load keeps the changed sound setting.
    GameData.load();
    assertTrue(GameData.soundOn);
    assertTrue(GameData.vibrationOn);
    assertEquals(1, GameData.level);
    assertEquals(1, GameData.maxLevel);
    assertEquals(0, GameData.savedGame);
    GameData.soundOn = false;
    GameData.load();
    assertFalse(GameData.soundOn);
  }
}
