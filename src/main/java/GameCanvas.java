/*
 * Runs a side-scrolling action game on a MIDP canvas. A worker thread, started by launch, loops in
 * run: it loads a level from packed resource bytes, turns key events into movement, jumps and
 * attacks, and calls tick about every 99 ms to advance units, shots and snow and then repaint.
 * Game state lives in parallel int arrays indexed by field and then slot (units, shots, snow), and
 * slot 0 of units is the player. Painting and simulation share these arrays and the scroll
 * position; tick clamps the scroll before repainting and advances shots, jumps and attack
 * animations after it. While the static menuActive flag is set, painting, keys and the loop are
 * handed to a GameMenu instance, and level progress, the saved snapshot and sound switches go
 * through static fields of GameData.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends BaseCanvas implements Runnable {
  int canvasHeight;
  int menuKey;
  int canvasWidth;
  /**
   * String table read once in run; row 2 holds the pause menu labels, with its last entry used as
   * the sound-off label, and row 3 holds banner lines indexed 0 for a loss, 1 for a win and 2 for
   * the finished game.
   */
  static String[][] texts;
  Image arrowImage;
  int skyBottomBlue;
  int skyTopBlue;
  boolean doubleBuffered;
  boolean outlineSkipCorners;
  boolean dimBackground;
  int reservedMode;
  boolean fillSky;
  boolean outlineText;
  int dripSprite;
  /**
   * Six rows per tile, read field by field: 0 and 1 are the sheet position (read unsigned), 2 and
   * 3 the width and height, and 4 and 5 the draw offsets that drawTile and drawSprite add.
   */
  byte[][] tileFrames;
  boolean running;
  int scanPerFrame;
  int menuItemCount;
  int randomCounter;
  int pauseSelection;
  boolean paused;
  boolean menuDirty;
  /**
   * Same six-row layout as tileFrames, for unit frames; the block after the last unit type (from
   * mirrorOffset) describes shadow frames, and paintUnit also adds its heights per animation
   * state.
   */
  byte[][] unitFrames;
  int menuWidth;
  int scanX;
  int scanY;
  Image extraImage;
  boolean blinkSlow;
  int contactDamage;
  static byte difficulty;
  long lastBlinkSlow;
  int cameraLead;
  boolean clampScroll;
  Image bannerImage;
  int spareSmall;
  int spareMedium;
  int spareLarge;
  boolean quitting;
  /**
   * levelEnded, bannerDone and bannerReady are set in that order: checkLevelEnd ends the level,
   * paintBanner finishes the bar animation, and run marks it ready 777 ms later, after which
   * handleKey accepts a key to go on.
   */
  boolean levelEnded = false;
  boolean bannerDone = false;
  boolean bannerReady = false;
  int spareStep;
  boolean firstBannerPaint;
  int bannerWidth;
  int bannerY;
  Image headerImage;
  int skyMidBlue;
  int skyMidGreen;
  int skyMidRed;
  int lastProgressX;
  boolean gameCompleted;
  int viewHeight;
  boolean playing;
  int skyBottomGreen;
  static boolean freeMove;
  static boolean invincible;
  static boolean spareCheat;
  int skyTopGreen;
  byte gunnerType;
  byte[] headerData;
  boolean keyTapped;
  boolean keyHeld;
  int currentKey;
  int parallaxDivisor;
  /**
   * Animation states below attackState are idle, walk and jump frames; attackState up to
   * attackState + 3 is an attack, and deathState and above are hit or death frames.
   */
  int deathState;
  /**
   * Kill counts per unit type, indexed by type minus 1; they are saved with the game and summed
   * into totalKills when a level is won.
   */
  byte[] killCounts;
  int framesPerUnit;
  int unitTypeCount;
  int mirrorOffset;
  int unitFrameCount;
  int slopeSlowdown;
  boolean keyHandled;
  boolean releasePending;
  int unitSlots;
  static byte spareCount;
  int objectSlots;
  int tileCount;
  byte objectTemplateCount;
  static int musicCount;
  int progress;
  int progressTotal;
  int progressBlue;
  int progressGreen;
  int progressRed;
  int progressX;
  int progressY;
  int progressW;
  int progressH;
  int progressFill;
  int progressBase;
  int progressTop;
  int progressThickness;
  static int spareSizeSmall;
  byte flyerType;
  boolean flyerSkip;
  static int lastLevel;
  static int spareSizeLarge;
  static boolean firstRun;
  byte[][] spareGrid;
  /**
   * Map cells indexed [x][y], holding tile codes that include the tileBase offset; drawTile and
   * markUsedTiles subtract tileBase to reach an image index.
   */
  byte[][] levelTiles;
  byte[][] backTiles;
  /**
   * Surface height per cell, set only for the platform codes that loadTileHeights finds; groundAt
   * treats zero or less as an empty cell.
   */
  byte[][] tileHeights;
  byte[] levelData;
  // Unit rows: 0 type (negative once dead or a pickup), 1 x, 2 y, 3 jump step, 4 facing left,
  // 5 animation state, 6 dx, 7 dy, 8/9 previous position, 10 width, 11 height, 12 health,
  // 13/14 speed, 15 attack timer, 16 attack phase, 18 frames on screen, 19 grounded,
  // 20/21 cell, 22 ground tile.
  int[][] units;
  // Shot rows: 0 sprite, 1 x, 2 y, 3 dx, 4 dy, 5 width, 6 height, 7 frame offset (counts up once spent),
  // 8 frames alive, 9 damage.
  int[][] shots;
  /**
   * Flake rows: 0 size (negative while hidden), 1 x, 2 y, 3 dx, 4 dy, all in screen coordinates.
   */
  int[][] snow;
  int[] jumpTable;
  /**
   * Indexed by weapon number; weapon 0 is the default shot, and shotSprite and paintStatus read
   * ammo only for a weapon above 0.
   */
  byte[] ammo;
  static boolean menuActive;
  GameMenu menu;
  byte[] objectTemplates;
  int jumpLength;
  private Random random;
  int gradientTile;
  byte weapon;
  static String signature;
  int densityStep;
  /**
   * Stays true until the first loadLevel ends, so loadSavedGame ignores any stored snapshot on the
   * first level load after start.
   */
  static boolean freshStart = true;
  Image[] shadowImages;
  int snowIndex;
  int bannerHeight;
  int maxUnits;
  Image[] tileImages;
  int objectWidth;
  int objectHeight;
  boolean wasGrounded;
  long lastAttack;
  long lastSnowUpdate;
  public static SoundClip[] soundClips;
  static int totalKills;
  int scrollMargin;
  int snowDensity;
  int maxShots;
  boolean leaving;
  int headerHeight;
  boolean showHeader;
  boolean spareSwitch;
  int segmentWidth;
  int skyBottomRed;
  boolean continueAvailable;
  boolean redraw;
  boolean showProgress;
  boolean headerDirty;
  boolean spareOption;
  int skyTopRed;
  Graphics bufferGraphics;
  int shotMargin;
  boolean needsSave;
  boolean lookMode;
  Image buffer;
  /**
   * Mirrored copies of tiles from firstMirroredTile onward live at index + mirroredTiles; with 126
   * tiles and 50 copies tileImages holds 176 entries.
   */
  int mirroredTiles;
  boolean[] usedTiles;
  static int spareIndex;
  int unitMarginTop;
  int firstMirroredTile;
  boolean spareFlag;
  int backTileHeight;
  int backHalfHeight;
  int backTileWidth;
  int backHalfWidth;
  int cellH;
  int cellHalfH;
  int tileBase;
  int cellW;
  int cellHalfW;
  boolean createBuffer;
  long lastContact;
  boolean spareState;
  boolean clearScreen;
  Thread thread;
  long bannerTime;
  /**
   * Flips every tick; paintUnit skips the player on odd frames during a contact cooldown, which
   * makes it blink.
   */
  boolean oddFrame;
  boolean[] usedUnits;
  Image[] unitImages;
  boolean spareMarker;
  long lastEndCheck;
  int snowDrift;
  int spareUnit;
  int attackState;
  int moveStep;
  boolean blinkFast;
  int weaponCount;
  boolean levelWon = false;
  long lastBlinkFast;
  int cameraStep;
  int backColsVisible;
  int backCols;
  int widthCellsPlusOne;
  int widthCells;
  int mapMaxX;
  int backMaxX;
  int mapWidth;
  int scrollX;
  int backScrollX;
  int maxScrollX;
  int lastSnowX;
  int backRowsVisible;
  int backRows;
  int viewTop;
  int heightCellsPlusOne;
  int heightCells;
  int mapMaxY;
  int backMaxY;
  int mapHeight;
  int headerY;
  int scrollY;
  int backScrollY;
  int maxScrollY;
  int backTileRows;
  int lastSnowY;
  boolean gradientSky;
  /**
   * Set when the player touches an enemy; for 1700 ms after lastContact no further contact damage
   * is applied.
   */
  boolean contactCooldown;

  static {
    spareSizeLarge = 2048;
    spareSizeSmall = 1536;
    signature = "TXC";
    spareCount = 3;
    musicCount = 12;
    freeMove = false;
    invincible = false;
    spareCheat = false;
    difficulty = 0;
    totalKills = 0;
    lastLevel = 9;
    firstRun = true;
    menuActive = false;
    spareIndex = -1;
  }

  public GameCanvas() {
    this.gameCompleted = false;
    this.spareLarge = 250;
    this.spareMedium = 180;
    this.spareSmall = 10;
    this.tileBase = 32;
    this.backTileRows = 5;
    this.quitting = false;
    this.mapMaxX = 10;
    this.mapMaxY = 10;
    this.mapWidth = 0;
    this.mapHeight = 0;
    this.backMaxX = this.mapMaxX;
    this.backMaxY = this.mapMaxY;
    this.paused = false;
    this.outlineText = false;
    this.outlineSkipCorners = true;
    this.dimBackground = true;
    this.lookMode = false;
    this.showHeader = false;
    this.headerDirty = true;
    this.headerY = 0;
    this.viewTop = 0;
    this.spareSwitch = true;
    // loadLevel recomputes the cell and backdrop counts, adding the extra column or row only when
    // the canvas is not an exact multiple of the cell size.
    this.canvasWidth = this.getWidth();
    this.canvasHeight = this.getHeight();
    this.viewHeight = this.canvasHeight;
    this.headerHeight = 20;
    this.cellW = 16;
    this.cellH = 16;
    this.cellHalfW = cellW / 2;
    this.cellHalfH = cellH / 2;
    this.widthCells = canvasWidth / cellW;
    this.heightCells = viewHeight / cellH;
    this.widthCellsPlusOne = widthCells + 1;
    this.heightCellsPlusOne = heightCells + 1;
    this.scrollX = 0;
    this.scrollY = 0;
    this.backScrollX = scrollX;
    this.backScrollY = scrollY;
    this.maxScrollX = mapWidth;
    this.maxScrollY = mapHeight;
    this.spareFlag = false;
    this.backTileWidth = 20;
    this.backTileHeight = 40;
    this.backHalfWidth = backTileWidth / 2;
    this.backHalfHeight = backTileHeight / 2;
    this.backCols = canvasWidth / backTileWidth;
    this.backRows = viewHeight / backTileHeight;
    this.backColsVisible = backCols + 1;
    this.backRowsVisible = backRows + 1;
    this.gradientSky = true;
    this.fillSky = false;
    this.skyMidRed = 0;
    this.skyMidGreen = 100;
    this.skyMidBlue = 255;
    this.flyerType = 2;
    this.gunnerType = 5;
    this.weapon = 0;
    this.weaponCount = 3;
    // One entry longer than weaponCount so that index weaponCount can also be used as a weapon
    // number.
    this.ammo = new byte[weaponCount + 1];
    this.maxUnits = 30;
    // 23 rows cover unit fields 0 to 22, and maxUnits + 1 columns hold 31 slots, of which loops
    // use the first 30.
    this.units = new int[23][maxUnits + 1];
    this.maxShots = 19;
    this.shots = new int[10][maxShots + 1];
    this.random = new Random();
    this.segmentWidth = 5;
    this.progress = 0;
    this.progressTotal = 100;
    this.lastProgressX = -1;
    this.unitTypeCount = 5;
    this.framesPerUnit = 15;
    // 5 types times 15 frames gives 75, the offset of mirrored unit images in unitImages and of
    // the extra frame block in unitFrames.
    this.mirrorOffset = unitTypeCount * framesPerUnit;
    this.killCounts = new byte[unitTypeCount];
    this.unitFrameCount = unitTypeCount * framesPerUnit;
    this.skyTopRed = 0;
    this.skyTopGreen = 255;
    this.skyTopBlue = 0;
    this.skyBottomRed = 255;
    this.skyBottomGreen = 0;
    this.skyBottomBlue = 0;
    this.firstMirroredTile = 76;
    this.mirroredTiles = 50;
    this.gradientTile = 71;
    this.tileCount = 126;
    this.oddFrame = false;
    // Units up to two cells above the view are still painted, so tall sprites standing just above
    // the top edge stay visible.
    this.unitMarginTop = 2 * cellH;
    this.blinkFast = false;
    this.lastBlinkFast = 0L;
    this.blinkSlow = false;
    this.lastBlinkSlow = 0L;
    this.doubleBuffered = false;
    this.createBuffer = true;
    this.snowDrift = 10;
    this.spareUnit = 1;
    this.densityStep = -15;
    this.pauseSelection = 0;
    this.menuItemCount = 7;
    this.menuWidth = 0;
    this.menuDirty = true;
    this.bannerTime = 0L;
    this.bannerWidth = 0;
    this.bannerY = 0;
    this.bannerHeight = 0;
    this.reservedMode = 2;
    this.spareStep = 1;
    this.firstBannerPaint = true;
    this.clearScreen = true;
    this.showProgress = false;
    this.redraw = false;
    this.clampScroll = true;
    this.lastEndCheck = 0L;
    this.spareOption = true;
    this.spareState = true;
    this.playing = false;
    this.running = false;
    this.parallaxDivisor = 1;
    this.objectWidth = 3;
    this.objectHeight = 3;
    this.objectTemplateCount = 78;
    this.objectSlots = 200;
    this.unitSlots = 28;
    this.wasGrounded = false;
    this.attackState = 7;
    this.deathState = 10;
    this.shotMargin = 2 * cellW;
    this.scanPerFrame = 5;
    this.scanX = 0;
    this.scanY = 0;
    // 134 - 32 gives image index 102; drip effects and drip damage rules compare a shot's sprite
    // against this value.
    this.dripSprite = 134 - tileBase;
    this.lastAttack = 0L;
    this.flyerSkip = false;
    this.lastContact = 0L;
    this.contactCooldown = false;
    this.contactDamage = 17;
    this.moveStep = cellHalfW;
    this.slopeSlowdown = 0;
    this.scrollMargin = cellW;
    this.cameraStep = 2;
    // Extra camera steps per frame; on a 240-pixel-wide canvas 240 / 2 / 20 allows 6 more steps of
    // cameraStep pixels.
    this.cameraLead = canvasWidth / 2 / 20;
    this.menuKey = KEY_POUND;
    this.keyHeld = false;
    this.keyTapped = false;
    this.currentKey = 0;
    this.keyHandled = true;
    this.releasePending = false;
    this.spareMarker = false;
    this.continueAvailable = false;
    this.leaving = false;
    this.needsSave = true;
    this.randomCounter = 0;
    // The menu is set up before the canvas size is copied into it, so the GameMenu.screenWidth and
    // screenHeight assignments that follow come after init.
    GameMenu.init();
    this.canvasWidth = this.getWidth();
    this.canvasHeight = this.getHeight();
    this.viewHeight = this.canvasHeight;
    GameMenu.screenWidth = this.canvasWidth;
    GameMenu.screenHeight = this.canvasHeight;
    // Created here but started only in launch; a Thread can be started once, so launch must run at
    // most once per canvas.
    this.thread = new Thread(this);
  }

  /**
   * Runs one frame. While playing, the updates that can move the player or camera run before the
   * scroll clamp, so the painted frame never shows past the map edges; repaint plus
   * serviceRepaints then paint at once, and shots, jumps and attack animations advance afterwards
   * and show on the next frame. The rest of a 99 ms budget is slept away: 30 ms of work sleeps 69
   * ms, and over-long frames do not sleep.
   */
  private final void tick() {
    long start = System.currentTimeMillis();
    if (playing) {
      updateSnowfall();
      updateEnemies();
      followPlayer();
      keepPlayerInView();
      updateFalling();
      checkIdle();
      scanDrips();
    }
    if (scrollX < 0) {
      scrollX = 0;
    }
    if (scrollX > maxScrollX) {
      scrollX = maxScrollX;
    }
    if (scrollY < 0) {
      scrollY = 0;
    }
    // clampScroll is cleared when the player falls out of the map, letting the camera follow below
    // the bottom edge.
    if (clampScroll && scrollY > maxScrollY) {
      scrollY = maxScrollY;
    }
    // The backdrop scrolls slower by the divisor loadLevel derives, e.g. 4 gives a quarter of the
    // map scroll.
    backScrollX = scrollX / parallaxDivisor;
    backScrollY = scrollY / parallaxDivisor;
    repaint();
    serviceRepaints();
    updateBlinkFast();
    updateBlinkSlow();
    oddFrame = !oddFrame;
    if (playing) {
      ageShots();
      moveShots();
      updateJumps();
      updateAttacks();
    }
    long elapsed = System.currentTimeMillis() - start;
    long frameTime = 99L;
    if (elapsed < frameTime) {
      try {
        Thread.sleep(frameTime - elapsed);
      } catch (Exception e) {}
    }
  }

  /**
   * Reads a byte as 0 to 255, e.g. -56 becomes 200; level and frame data store coordinates this
   * way.
   */
  static final int unsigned(byte value) {
    int result = value;
    if (value < 0) {
      result = 256 + value;
    }
    return result;
  }

  /**
   * Each call moves the counter, giving a sequence that depends only on the level and the call
   * count, with values 0 to 100.
   */
  final byte nextRandomByte() {
    randomCounter++;
    return pseudoRandom(randomCounter, 1);
  }

  // Scans a few visible cells per frame and lets drip tiles (43) drop an effect.
  private final void scanDrips() {
    // Window of cells scanned: the visible cells plus one column and one row past them.
    int left = scrollX / cellW;
    int top = scrollY / cellH;
    int right = left + widthCellsPlusOne;
    int bottom = top + heightCellsPlusOne;
    for (int n = 0; n < scanPerFrame; n++) {
      byte tile = 0;
      // Cells outside the map read as 0, so the scan may walk past the map edge without failing.
      try {
        tile = levelTiles[scanX][scanY];
      } catch (Exception e) {}
      if (tile == 43) {
        addEffect(dripSprite, 0, scanX * cellW + cellHalfW, scanY * cellH + cellHalfH, 30, 0, cellH);
      }
      // The scan position persists between frames and walks row by row, jumping back to the
      // window's left edge past its right edge and to its top past its bottom, so a camera move
      // restarts it inside the new window; with scanPerFrame set to a eighteenth of the cells by
      // loadLevel, the window is covered in about 18 frames.
      scanX++;
      if (scanX > right | scanX < left) {
        scanX = left;
        scanY++;
      }
      if (scanY > bottom | scanY < top) {
        scanY = top;
      }
    }
  }

  /**
   * Eases the camera so the player sits a quarter of the width in from the side behind him: facing
   * left (row 4 above 0) puts him on the right, leaving the view ahead. Horizontal steps per frame
   * are capped at speed / cameraStep + 1 + cameraLead, e.g. speed 5 and step 2 with a lead of 6
   * allows 9 steps or 18 pixels. Vertically the target is three quarters down, or a quarter down
   * while key 8 is held, and at most 2 steps are made per frame.
   */
  private final void followPlayer() {
    int tolerance = cameraStep + 1;
    int targetX = canvasWidth / 4;
    if (units[4][0] > 0) {
      targetX = canvasWidth - targetX - cellW;
    }
    int screenX = units[1][0] - scrollX;
    int maxSteps = units[13][0] / cameraStep + 1 + cameraLead;
    int steps = 0;
    for (; Math.abs(screenX - targetX) > tolerance & steps < maxSteps; screenX = units[1][0] - scrollX, steps++) {
      if (screenX < targetX) {
        scrollLeft();
      } else {
        scrollRight();
      }
    }
    int targetY = viewHeight - viewHeight / 4 - cellH;
    if (currentKey == KEY_NUM8) {
      targetY = viewHeight / 4;
    }
    int screenY = units[2][0] - scrollY;
    int maxStepsY = 2;
    int stepsY = 0;
    for (; Math.abs(screenY - targetY) > tolerance & stepsY < maxStepsY; screenY = units[2][0] - scrollY, stepsY++) {
      if (screenY < targetY) {
        scrollUp();
      } else {
        scrollDown();
      }
    }
  }

  /**
   * Draws the pause box centred in the view; the box width comes once from the widest label, and
   * line spacing drops from font height + 3 to + 2 when 7 lines would not fit. The dark hatch and
   * the label outline are drawn only while menuDirty is set, which paintGame sets each time it
   * redraws the game underneath, so later frames repaint only the box over the already dimmed
   * picture.
   */
  private final void paintPauseMenu(Graphics graphics) {
    int itemCount = texts[2].length;
    if (this.menuWidth <= 0) {
      for (int i = 0; i < itemCount; i++) {
        int textWidth = GameMenu.font.stringWidth(texts[2][i]);
        if (textWidth > this.menuWidth) {
          this.menuWidth = textWidth;
        }
      }
    }
    int lineHeight = GameMenu.font.getHeight() + 3;
    int boxHeight = lineHeight * menuItemCount;
    int width = this.menuWidth;
    int left = (canvasWidth - width) / 2;
    if (boxHeight >= viewHeight) {
      lineHeight = GameMenu.font.getHeight() + 2;
      boxHeight = lineHeight * menuItemCount;
    }
    int y = viewTop + (viewHeight - boxHeight) / 2;
    graphics.setFont(GameMenu.systemFont);
    graphics.setClip(0, viewTop, canvasWidth, viewHeight);
    int color = graphics.getColor();
    if (menuDirty & dimBackground) {
      graphics.setColor(0);
      int size = canvasWidth;
      if (size < canvasHeight) {
        size = canvasHeight;
      }
      // Diagonal lines every 2 pixels from the top edge and from the left edge form a hatch; the
      // length is the larger canvas side, so the lines reach the far corner.
      for (int i = 0; i < canvasWidth; i += 2) {
        graphics.drawLine(i, 0, i + size, size);
      }
      for (int i = 0; i < canvasHeight; i += 2) {
        graphics.drawLine(0, i, size, i + size);
      }
    }
    int border = 7;
    graphics.setColor(0, 93, 175);
    graphics.fillRect(left - border, y - border, width + border + border, boxHeight + border + border);
    graphics.setColor(0);
    graphics.drawRect(left - border, y - border, width + border + border - 1, boxHeight + border + border - 1);
    if (arrowImage != null) {
      // The arrow is placed half past the right edge at the bottom of the view, so only its left
      // half shows.
      graphics.drawImage(arrowImage, canvasWidth - (arrowImage.getWidth() >> 1), viewTop + viewHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    for (int item = 0; item < menuItemCount; item++) {
      int textIndex = item;
      // The sound entry shows the last text when sound is off.
      if (item == 1 & !GameData.soundOn) {
        textIndex = itemCount - 1;
      }
      graphics.setColor(0);
      String label = texts[2][textIndex];
      if (menuDirty & outlineText) {
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            // Draws the label at the eight surrounding offsets, or at only the four edge offsets
            // when outlineSkipCorners is set, before the white label goes on top.
            if (!(dx == 0 & dy == 0) && !(outlineSkipCorners & dx != 0 & dy != 0)) {
              GameMenu.font.drawString(graphics, label, left + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
      if (item == pauseSelection) {
        graphics.setColor(0, 34, 69);
        // The selected line gets a darker band inside the box border, one pixel above the text.
        graphics.fillRect(left - border + 1, y - 1, width + border + border - 2, lineHeight - 1);
      }
      graphics.setColor(16777215);
      GameMenu.font.drawString(graphics, label, left, y, Graphics.TOP | Graphics.LEFT);
      y += lineHeight;
    }
    graphics.setColor(color);
    menuDirty = false;
  }

  /**
   * Loaded once per canvas: the early return keeps the table across levels. The resource stores
   * six bytes per tile one after another, and the loop turns it field by field so
   * tileFrames[field][tile] can be read directly.
   */
  private final void loadTileFrames() {
    if (tileFrames != null) {
      return;
    }
    int count = tileCount + 2;
    byte[] data = GameData.resources.readBytes("cc", count * 6);
    tileFrames = new byte[6][count + 2];
    int pos = 0;
    for (int i = 0; i < count; i++) {
      for (int field = 0; field < 6; field++) {
        tileFrames[field][i] = data[pos];
        pos++;
      }
    }
  }

  /**
   * Loaded once per canvas; it covers one more block than there are unit types, and that block
   * holds the shadow frames and per-state heights.
   */
  private final void loadUnitFrames() {
    if (unitFrames != null) {
      return;
    }
    int count = (unitTypeCount + 1) * framesPerUnit;
    unitFrames = new byte[6][count];
    byte[] data = GameData.resources.readBytes("cu", count * 6);
    int pos = 0;
    for (int i = 0; i < count; i++) {
      for (int field = 0; field < 6; field++) {
        unitFrames[field][i] = data[pos];
        pos++;
      }
    }
  }

  /**
   * Counts only images that are still to be loaded, so a level that keeps images loaded draws a
   * shorter bar; with both sets missing the total is 126 + 75 = 201 steps.
   */
  private final void resetProgress() {
    lastProgressX = -1;
    progress = 0;
    progressTotal = 0;
    if (tileImages == null) {
      progressTotal += tileCount;
    }
    if (unitImages == null) {
      progressTotal += unitTypeCount * framesPerUnit;
    }
  }

  /**
   * Cuts the shadow frames described by the extra unitFrames block out of one sheet, with mirrored
   * copies at i + framesPerUnit; a missing sheet, a zero size or any failure leaves the plain
   * entry null.
   */
  private final void loadShadows() {
    Image sheet = null;
    try {
      sheet = Image.createImage("/ng.png");
    } catch (Exception e) {}
    shadowImages = new Image[framesPerUnit * 2];
    for (int i = 0; i < framesPerUnit; i++) {
      int frame = i + unitTypeCount * framesPerUnit;
      try {
        int x = unsigned(unitFrames[0][frame]);
        int y = unsigned(unitFrames[1][frame]);
        byte width = unitFrames[2][frame];
        byte height = unitFrames[3][frame];
        if (width > 0 & height > 0) {
          shadowImages[i] = Image.createImage(sheet, x, y, width, height, Sprite.TRANS_NONE);
          shadowImages[i + framesPerUnit] = Image.createImage(sheet, x, y, width, height, Sprite.TRANS_MIRROR);
        } else {
          shadowImages[i] = null;
        }
      } catch (Exception e) {
        shadowImages[i] = null;
      }
    }
  }

  /**
   * Cuts each tile of the current level's sheet, chosen by level byte 2, into its own image. From
   * gradientTile onward the sheet switches to "/wp.png" for the rest of the tiles. Tile 0 and
   * tiles not marked in usedTiles end up without an image, and tiles from firstMirroredTile get a
   * mirrored copy at index + mirroredTiles. Each tile moves the progress bar one step, so
   * resetProgress must have counted tileCount first.
   */
  private final void loadTiles() {
    loadTileFrames();
    if (tileImages != null) {
      return;
    }
    int count = this.tileCount;
    int gradientIndex = this.gradientTile;
    Image sheet = null;
    tileImages = new Image[count + mirroredTiles];
    try {
      sheet = Image.createImage(new StringBuffer().append("/l").append(levelData[2]).append(".png").toString());
    } catch (Exception e) {}
    for (int i = 0; i < count; i++) {
      try {
        int x = unsigned(tileFrames[0][i]);
        int y = unsigned(tileFrames[1][i]);
        byte width = tileFrames[2][i];
        byte height = tileFrames[3][i];
        if (i == gradientIndex) {
          sheet = Image.createImage("/wp.png");
        }
        if (width > 0 & height > 0) {
          tileImages[i] = Image.createImage(sheet, x, y, width, height, Sprite.TRANS_NONE);
          if (i >= firstMirroredTile & mirroredTiles > 0) {
            tileImages[i + mirroredTiles] = Image.createImage(sheet, x, y, width, height, Sprite.TRANS_MIRROR);
          }
        } else {
          tileImages[i] = null;
        }
        if (usedTiles != null && !usedTiles[i]) {
          tileImages[i] = null;
        }
        if (i == 0) {
          tileImages[i] = null;
        }
      } catch (Exception e) {
        tileImages[i] = null;
      }
      advanceProgress();
    }
  }

  /**
   * Marks every tile image index the map or backdrop uses; codes are stored with the tileBase
   * offset, so 32 is subtracted and codes below 32 give negative indexes that the catch skips.
   * Codes that effects and hits draw or write at run time are marked even if the map lacks them:
   * 87 to 90 for the flicker column, 43, 47, 48, 98 and 99 for drips and broken tiles, and every
   * index from gradientTile to the end for the sky and shot sprites.
   */
  private final void markUsedTiles() {
    int count = this.tileCount;
    usedTiles = new boolean[count];
    for (int y = 0; y <= mapMaxY; y++) {
      for (int x = 0; x <= mapMaxX; x++) {
        int index = levelTiles[x][y] - tileBase;
        try {
          usedTiles[index] = true;
        } catch (Exception e) {}
      }
    }
    for (int y = 0; y <= backMaxY; y++) {
      for (int x = 0; x <= backMaxX; x++) {
        int index = backTiles[x][y] - tileBase;
        try {
          usedTiles[index] = true;
        } catch (Exception e) {}
      }
    }
    for (int tile = 87; tile <= 90; tile++) {
      usedTiles[tile - tileBase] = true;
    }
    usedTiles[43 - tileBase] = true;
    usedTiles[47 - tileBase] = true;
    usedTiles[48 - tileBase] = true;
    usedTiles[98 - tileBase] = true;
    usedTiles[99 - tileBase] = true;
    for (int i = 0; i < this.tileCount - gradientTile; i++) {
      usedTiles[i + gradientTile] = true;
    }
  }

  /**
   * Lazily allocates one slot per tune plus one; index musicCount uses a fixed path and every
   * other index loads "/<index>.mid". An existing clip is kept.
   */
  public static void loadSound(int index) {
    if (soundClips == null) {
      soundClips = new SoundClip[musicCount + 1];
    }
    if (soundClips[index] != null | isSoundDisabled(index)) {
      return;
    }
    String path = new StringBuffer().append("/").append(index).append(".mid").toString();
    if (index == musicCount) {
      path = "/mm.mid";
    }
    if (soundClips[index] == null) {
      soundClips[index] = new SoundClip(path);
    }
  }

  public static void loadAllSounds() {
    if (soundClips == null) {
      soundClips = new SoundClip[musicCount + 1];
    }
    for (int i = 0; i < soundClips.length; i++) {
      if (soundClips[i] == null) {
        loadSound(i);
      }
    }
  }

  // Paints the sky gradient into the background tiles.
  private final void buildGradient() {
    // With the gradient off, the backdrop tile images are cleared so paintTiles draws nothing
    // there.
    if (!gradientSky) {
      for (int i = 0; i < backTileRows; i++) {
        tileImages[i + this.gradientTile] = null;
      }
      return;
    }
    Graphics graphics = null;
    int currentTile = -1;
    int line = 0;
    // Must run after loadTiles, since it replaces those tile images, and after the level's sky
    // colours are read.
    int totalLines = backTileRows * backTileHeight;
    for (int row = 0; row < totalLines; row++) {
      try {
        int tile = row / backTileHeight + this.gradientTile;
        if (tile != currentTile) {
          tileImages[tile] = Image.createImage(backTileWidth, backTileHeight);
          graphics = tileImages[tile].getGraphics();
          line = 0;
          currentTile = tile;
        }
        graphics.setColor(skyTopRed + (skyBottomRed - skyTopRed) * row / totalLines,
            skyTopGreen + (skyBottomGreen - skyTopGreen) * row / totalLines,
            skyTopBlue + (skyBottomBlue - skyTopBlue) * row / totalLines);
        graphics.drawLine(0, line, backTileWidth, line);
      } catch (Exception e) {}
      line++;
    }
  }

  /**
   * Loads one sheet "/u<type>.png" per type and cuts its frames out, with mirrored copies at index
   * + 75. Types not marked in usedUnits get no sheet and null frames. The progress bar moves only
   * when every type is loaded, matching the unit count resetProgress added.
   */
  private final void loadUnits(int typeCount) {
    loadUnitFrames();
    if (unitImages != null) {
      return;
    }
    int total = unitTypeCount * framesPerUnit;
    unitImages = new Image[total * 2];
    for (int type = 0; type < typeCount; type++) {
      Image sheet = null;
      boolean wanted = true;
      if (usedUnits != null && !usedUnits[type]) {
        wanted = false;
      }
      if (wanted) {
        try {
          sheet = Image.createImage(new StringBuffer().append("/u").append(type).append(".png").toString());
        } catch (Exception e) {}
      }
      for (int frame = 0; frame < framesPerUnit; frame++) {
        int index = type * framesPerUnit + frame;
        try {
          int x = unsigned(unitFrames[0][index]);
          int y = unsigned(unitFrames[1][index]);
          byte width = unitFrames[2][index];
          byte height = unitFrames[3][index];
          if (width > 0 & height > 0 & sheet != null) {
            unitImages[index] = Image.createImage(sheet, x, y, width, height, Sprite.TRANS_NONE);
            unitImages[index + total] = Image.createImage(sheet, x, y, width, height, Sprite.TRANS_MIRROR);
          } else {
            unitImages[index] = null;
          }
          if (usedUnits != null && !usedUnits[type]) {
            unitImages[index] = null;
          }
        } catch (Exception e) {
          unitImages[index] = null;
        }
        if (typeCount > 1) {
          advanceProgress();
        }
      }
    }
  }

  /**
   * Unit records in the level data are three bytes, x, y and type, starting at byte 9, so the type
   * of slot i sits at 11 + 3i; type k marks usedUnits[k - 1].
   */
  private final void markUsedUnits() {
    usedUnits = new boolean[unitTypeCount];
    int pos = 9;
    try {
      for (int i = 0; i < unitSlots; i++) {
        pos++;
        pos++;
        byte type = levelData[pos];
        pos++;
        if (type > 0) {
          usedUnits[type - 1] = true;
        }
      }
    } catch (Exception e) {}
  }

  /**
   * Stores a sprite effect in the first free shot slot, and does nothing if all slots are in use.
   * Its size comes from the frame's tileFrames entry. A frame of 0 makes a moving shot that hits
   * units and tiles; a frame of 1 makes it spent at once, so it never moves and ageShots removes
   * it after three more ticks as row 7 counts 2, 3, 4.
   */
  private final void addEffect(int sprite, int frame, int x, int y, int damage, int dx, int dy) {
    int slot = 0;
    while (slot < maxShots) {
      if (shots[0][slot] > 0) {
        slot++;
        continue;
      }
      shots[0][slot] = sprite;
      shots[1][slot] = x;
      shots[2][slot] = y;
      shots[3][slot] = dx;
      shots[4][slot] = dy;
      shots[5][slot] = tileFrames[2][sprite + frame];
      shots[6][slot] = tileFrames[3][sprite + frame];
      shots[7][slot] = frame;
      shots[8][slot] = 0;
      shots[9][slot] = damage;
      break;
    }
  }

  /**
   * Flips at most once every 555 ms; paintUnit reads it to sink the idle player sprite.
   */
  private final void updateBlinkSlow() {
    long now = System.currentTimeMillis();
    if (now < lastBlinkSlow + 555L) {
      return;
    }
    lastBlinkSlow = now;
    blinkSlow = !blinkSlow;
  }

  private final void paintBannerClip(Graphics graphics) {
    if (firstBannerPaint) {
      firstBannerPaint = false;
    }
    // Limits later drawing in the frame to the view area.
    graphics.setClip(0, viewTop, canvasWidth, viewHeight);
  }

  /**
   * The first call, while bannerImage is null, sets up the banner: a 1x1 image marks setup as
   * done, the bar is centred vertically, the screen is blacked out unless the game is finished,
   * and unit slots from 1 on are reused as random falling decorations. Each call grows two bars by
   * 16 pixels from opposite sides and then thickens them by a pixel per frame; once they reach
   * barHeight, bannerTime is stored once and bannerDone is set, which starts the 777 ms wait in
   * run.
   */
  private final void paintBanner(Graphics graphics) {
    int black = 0;
    graphics.setClip(0, viewTop, canvasWidth, viewHeight);
    graphics.setColor(black);
    int barHeight = GameMenu.font.getHeight() + 5;
    try {
      if (bannerImage == null) {
        bannerImage = Image.createImage(1, 1);
        this.bannerY = (canvasHeight >> 1) - (barHeight >> 1);
        bannerWidth = 0;
        bannerHeight = 0;
        if (!gameCompleted) {
          graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        if (!gameCompleted) {
          redraw = false;
        }
        for (int i = 1; i < units[0].length; i++) {
          units[0][i] = 0;
          units[1][i] = Math.abs(random.nextInt() % canvasWidth);
          units[2][i] = Math.abs(random.nextInt() % viewHeight);
          // Shift binds weaker than modulo, so the horizontal speed is the remainder halved, -4 to
          // 3 with a half cell of 8; vertical speed is 2 to 9, so decorations fall downward.
          units[13][i] = random.nextInt() % cellHalfW >> 1;
          units[14][i] = 2 + Math.abs(random.nextInt() % cellHalfH);
        }
      }
      // The shift applies to the whole difference, giving (canvasWidth - 1) / 2 with the 1x1
      // image, e.g. 87 on a 176-pixel canvas.
      int textX = canvasWidth - bannerImage.getWidth() >> 1;
      int top = this.bannerY;
      graphics.setColor(255, 0, 0);
      if (levelWon) {
        graphics.setColor(0, 208, 242);
      }
      graphics.fillRect(0, top, bannerWidth, bannerHeight + 1);
      graphics.fillRect(canvasWidth - bannerWidth, top + barHeight - bannerHeight, bannerWidth, bannerHeight + 1);
      bannerWidth += 16;
      if (bannerWidth > canvasWidth) {
        bannerWidth = canvasWidth;
        bannerHeight++;
        if (bannerHeight > barHeight) {
          bannerHeight = barHeight;
          if (!bannerDone) {
            bannerTime = System.currentTimeMillis();
          }
          bannerDone = true;
          redraw = true;
        }
      }
      if (gameCompleted) {
        // After the last level the unit slots are reused as falling decorations.
        for (int i = 1; i < 20; i++) {
          // Slots whose speeds are both zero are treated as empty and are not drawn.
          if (!(units[13][i] == 0 & units[14][i] == 0)) {
            try {
              graphics.drawImage(tileImages[98], units[1][i], units[2][i] + viewTop, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {}
            units[1][i] += units[13][i];
            units[2][i] += units[14][i];
            if (units[2][i] < 0) {
              units[2][i] += viewHeight;
            }
            if (units[2][i] > viewHeight) {
              units[2][i] -= viewHeight;
            }
            if (units[1][i] < 0) {
              units[1][i] += canvasWidth;
            }
            if (units[1][i] > canvasWidth) {
              units[1][i] -= canvasWidth;
            }
          }
        }
      }
      int line = 0;
      if (levelWon) {
        line = 1;
        if (gameCompleted) {
          line++;
        }
      }
      String text = texts[3][line];
      // Centres the text: with textX 87 and a 60-pixel line, (4 + 60) >> 1 is 32, so the line
      // starts at 55 and is drawn 2 pixels further right.
      int x = textX - (4 + GameMenu.font.stringWidth(text) >> 1);
      graphics.setColor(black);
      graphics.setFont(GameMenu.systemFont);
      GameMenu.font.drawString(graphics, text, x + 2, this.bannerY + 3, Graphics.TOP | Graphics.LEFT);
    } catch (Exception e) {}
  }

  /**
   * quitting is set first so paint returns early and run leaves its loop; pending data is saved
   * before references are dropped for the garbage collector.
   */
  private final void shutdown() {
    quitting = true;
    releaseSounds();
    soundClips = null;
    running = false;
    if (needsSave) {
      saveData();
    }
    bannerImage = null;
    spareGrid = null;
    headerData = null;
    usedTiles = null;
    usedUnits = null;
    levelData = null;
    objectTemplates = null;
    units = null;
    shots = null;
    tileImages = null;
    unitImages = null;
    shadowImages = null;
    killCounts = null;
    ammo = null;
    tileHeights = null;
    levelTiles = null;
    backTiles = null;
    buffer = null;
    bufferGraphics = null;
    random = null;
  }

  final void closeMenu() {
    unitImages = null;
    menuActive = false;
    menu = null;
  }

  /**
   * Shows the canvas; if the menu flag was already set it opens the menu without saving, restores
   * needsSave, and then starts the game thread.
   */
  final void launch() {
    Display.getDisplay(tr.midlet).setCurrent(this);
    if (menuActive) {
      needsSave = false;
      openMenu();
      needsSave = true;
    }
    running = true;
    thread.start();
  }

  public void hideNotify() {
    super.hideNotify();
  }

  /**
   * Maps 128 to 255 to their signed byte values, e.g. 200 becomes -56.
   */
  static final byte toByte(int value) {
    int result = value;
    if (value > 127) {
      result = value - 256;
    }
    return (byte) result;
  }

  /**
   * While the menu is active, keys go straight to it. Otherwise codes -1 to -4 become keys 2, 8, 4
   * and 6, -5 and -6 become 5, and -7 the menu key. Keys that act once (5 when not playing, star,
   * the menu key, 0, and any key while paused) are marked tapped; all others are held and repeat
   * every loop pass until released.
   */
  protected final void keyPressed(int key) {
    if (menuActive) {
      menu.handleKeyPress(key);
      return;
    }
    if (key == -1) {
      key = KEY_NUM2;
    }
    if (key == -2) {
      key = KEY_NUM8;
    }
    if (key == -3) {
      key = KEY_NUM4;
    }
    if (key == -4) {
      key = KEY_NUM6;
    }
    if (key == -6 | key == -5) {
      key = KEY_NUM5;
    }
    if (key == -7) {
      key = menuKey;
    }
    // & binds tighter than |, so this reads as (5 and not playing) or star or menu key or 0 or
    // paused.
    if (key == KEY_NUM5 & !playing | key == KEY_STAR | key == menuKey | key == KEY_NUM0 | paused) {
      keyTapped = true;
      keyHeld = false;
    } else {
      keyHeld = true;
      keyTapped = false;
    }
    keyHandled = false;
    this.currentKey = key;
  }

  /**
   * A release before run handled the press only sets releasePending, so processKey still handles a
   * quick tap once before clearing the key.
   */
  protected final void keyReleased(int key) {
    if (menuActive) {
      menu.handleKeyRelease(key);
      return;
    }
    if (keyHandled) {
      currentKey = 0;
    } else {
      releasePending = true;
    }
  }

  /**
   * Handles keys on the pause menu and keeps the world stopped. Keys 2 and 8 move the selection
   * with wrap-around over 7 items. Key 5 acts on the item: 0 resume, 1 toggle sound, 2 save and
   * resume, 3 restart from the saved snapshot or a fresh spawn, 4 drop the saved game and restart
   * fresh, 5 save and open the menu, 6 save, shut down and quit.
   */
  private final void handlePauseKey() {
    playing = false;
    switch (currentKey) {
      case KEY_NUM2:
        pauseSelection--;
        if (pauseSelection < 0) {
          pauseSelection = menuItemCount - 1;
        }
        break;
      case KEY_NUM5:
        needsSave = true;
        switch (pauseSelection) {
          case 0:
            paused = false;
            break;
          case 1:
            GameData.soundOn = !GameData.soundOn;
            if (!GameData.soundOn) {
              releaseSounds();
            }
            break;
          case 2:
            saveGame();
            paused = false;
            break;
          case 3:
            restart(false, false);
            paused = false;
            break;
          case 4:
            GameData.savedGame = 0;
            saveData();
            restart(true, false);
            paused = false;
            break;
          case 5:
            saveGame();
            leaving = false;
            continueAvailable = false;
            openMenu();
            return;
          case 6:
            saveGame();
            leaving = true;
            shutdown();
            tr.quit();
            return;
          default:
            break;
        }
        redraw = true;
        break;
      case KEY_NUM8:
        pauseSelection++;
        if (pauseSelection >= menuItemCount) {
          pauseSelection = 0;
        }
        break;
      default:
        break;
    }
    if (!paused) {
      headerDirty = true;
    }
  }

  /**
   * Handles one key. After the level ends only 5 or the menu key count, and only once bannerReady
   * is set: a win with continueAvailable loads the next level, a finished game opens the menu on
   * page 1, and a loss restarts from the saved state. Star toggles look mode, and the menu key
   * leaves look mode before it toggles pause. Otherwise the key becomes one of eight directions or
   * the action.
   */
  private final void handleKey() {
    keyHandled = true;
    boolean wasPaused = this.paused;
    if (levelEnded) {
      if (bannerReady && (currentKey == KEY_NUM5 | currentKey == menuKey)) {
        if (levelWon) {
          if (continueAvailable) {
            restart(false, true);
          } else {
            openMenu();
            if (gameCompleted) {
              menu.page = 1;
              menu.showPage();
            }
          }
        } else {
          restart(false, false);
        }
      }
      return;
    }
    if (currentKey == KEY_STAR) {
      lookMode = !lookMode;
    }
    if (currentKey == menuKey) {
      if (lookMode) {
        lookMode = false;
        return;
      }
      this.paused = !this.paused;
    }
    if (wasPaused & !this.paused) {
      headerDirty = true;
    }
    if (this.paused) {
      handlePauseKey();
      return;
    }
    redraw = true;
    boolean left = false;
    boolean right = false;
    boolean up = false;
    boolean down = false;
    boolean action = false;
    switch (currentKey) {
      case KEY_NUM1:
        left = true;
        up = true;
        break;
      case KEY_NUM2:
        up = true;
        break;
      case KEY_NUM3:
        right = true;
        up = true;
        break;
      case KEY_NUM4:
        left = true;
        break;
      case KEY_NUM5:
        action = true;
        break;
      case KEY_NUM6:
        right = true;
        break;
      case KEY_NUM7:
        left = true;
        down = true;
        break;
      case KEY_NUM8:
        down = true;
        break;
      case KEY_NUM9:
        right = true;
        down = true;
        break;
      default:
        break;
    }
    if (lookMode) {
      // Look mode pans the camera by half a cell per key and leaves the player alone; tick's clamp
      // keeps the pan inside the map.
      if (left) {
        scrollX -= cellHalfW;
      }
      if (right) {
        scrollX += cellHalfW;
      }
      if (up) {
        scrollY -= cellHalfH;
      }
      if (down) {
        scrollY += cellHalfH;
      }
      return;
    }
    // Only a live player moves: a positive type and health above 0.
    if (units[0][0] > 0 & units[12][0] > 0) {
      if (left) {
        moveLeft(0);
      }
      if (right) {
        moveRight(0);
      }
      if (freeMove) {
        if (up) {
          units[2][0] = units[2][0] - units[13][0];
        }
        if (down) {
          // Setting the stored previous x to -1 makes checkIdle treat the unit as moved, so it
          // does not reset state 4 to idle on the same pass.
          units[8][0] = -1;
          units[5][0] = 4;
          units[2][0] = units[2][0] + units[13][0];
        }
      } else {
        // Jumps start only from the ground; later jump steps come from updateJumps.
        if (isGrounded(0) && up) {
          stepJump(0);
        }
        if (down) {
          units[8][0] = -1;
          units[5][0] = 4;
        }
      }
      // An attack starts only from states below attackState, so it does not restart an attack or
      // cut a hit or death animation short.
      if (action && units[5][0] < attackState) {
        units[8][0] = -1;
        units[5][0] = attackState;
      }
    }
  }

  private final void processKey() {
    handleKey();
    if (releasePending) {
      currentKey = 0;
      releasePending = false;
    }
  }

  /**
   * A hard bound run after followPlayer: keeps the player's cell box at least one cell from each
   * view edge, with at most 16 camera steps per axis per frame, i.e. 32 pixels.
   */
  private final void keepPlayerInView() {
    int marginLeft = this.scrollMargin;
    int marginRight = canvasWidth - this.scrollMargin;
    int left = units[1][0] - scrollX;
    int right = left + this.cellW;
    int maxSteps = this.cellW;
    int steps = 0;
    while (!(left >= marginLeft && right <= marginRight) & steps < maxSteps) {
      if (left < marginLeft) {
        scrollLeft();
      }
      if (right > marginRight) {
        scrollRight();
      }
      left = units[1][0] - scrollX;
      right = left + this.cellW;
      steps++;
    }
    int marginTop = this.cellH;
    int marginBottom = viewHeight - this.cellH;
    int top = units[2][0] - scrollY;
    int bottom = top + this.cellH;
    int maxStepsY = this.cellH;
    int stepsY = 0;
    while (!(top >= marginTop && bottom <= marginBottom) & stepsY < maxStepsY) {
      if (top < marginTop) {
        scrollUp();
      }
      if (bottom > marginBottom) {
        scrollDown();
      }
      top = units[2][0] - scrollY;
      bottom = top + this.cellH;
      stepsY++;
    }
  }

  // Every 100 ms one flake is shown or hidden according to the current density.
  private final void updateSnowfall() {
    long now = System.currentTimeMillis();
    if (now - lastSnowUpdate < 100L) {
      return;
    }
    lastSnowUpdate = now;
    if (snow == null) {
      return;
    }
    if (snow[0].length <= 0) {
      return;
    }
    // snowIndex walks the flakes. When it wraps after a full pass, the drift is re-rolled to -9..9
    // and the density moves by densityStep (±15) within 0 to 100; at a limit the step reverses
    // with 30% odds, plus 10% more at 100, e.g. 90 + 15 is clamped to 100.
    snowIndex++;
    if (snowIndex >= snow[0].length) {
      snowIndex = 0;
      snowDrift = random.nextInt() % 10;
      // While rising past 50 the density also has a 3% chance per pass to start falling again.
      if (randomPercent() < 3 & densityStep > 0 & snowDensity > 50) {
        densityStep = -densityStep;
      }
      snowDensity += densityStep;
      boolean atLimit = false;
      if (snowDensity < 0) {
        snowDensity = 0;
        atLimit = true;
      }
      if (snowDensity > 100) {
        snowDensity = 100;
        atLimit = true;
      }
      if (atLimit && (randomPercent() < 30 | snowDensity >= 100 & randomPercent() < 10)) {
        densityStep = -densityStep;
      }
    } else if (randomPercent() <= snowDensity) {
      // The size row's sign is the visibility flag: paintSnow draws only positive sizes.
      snow[0][snowIndex] = Math.abs(snow[0][snowIndex]);
    } else {
      snow[0][snowIndex] = -Math.abs(snow[0][snowIndex]);
    }
  }

  /**
   * Starts each level's snow at a random density of 0 to 49 and makes the step negative half the
   * time, then runs one update per flake, with the timer reset each time, so every flake starts
   * shown or hidden; the index starts at -1 so these updates cover slots 0 to the last without
   * wrapping.
   */
  private final void resetSnowfall() {
    if (snow == null | menuActive) {
      return;
    }
    snowIndex = -1;
    snowDrift = random.nextInt() % 10;
    if (randomPercent() < 50) {
      densityStep = -Math.abs(densityStep);
    }
    snowDensity = randomPercent() / 2;
    for (int i = 0; i < snow[0].length; i++) {
      lastSnowUpdate = 0L;
      updateSnowfall();
    }
  }

  final void afterFrame() {
  }

  /**
   * Reads the 60-byte header table, (12 + 3) × 4, once until restart clears it for the next level.
   */
  private final void loadHeaderData() {
    if (headerData == null) {
      headerData = GameData.resources.readBytes("hd", (musicCount + 3) * 4);
    }
  }

  // Returns true when there is no saved game for the current level.
  final boolean loadSavedGame() {
    GameData.load();
    byte[] save = GameData.saveBuffer;
    // Used only when the stored snapshot is for this level, is flagged in byte 8, and the game is
    // past its first load.
    if (save[9] != GameData.level | save[8] == 0 | freshStart) {
      return true;
    }
    releaseGradient();
    // From byte 10 come 30 slots × 18 fields × 2 bytes = 1080 bytes; fields 18 to 22 are not
    // stored and are rebuilt by isGrounded. Then come the scroll x and y, 5 kill counts, the
    // weapon and 3 ammo counts, so the packed tile data starts at byte 1103.
    int pos = 10;
    for (int slot = 0; slot < maxUnits; slot++) {
      for (int field = 0; field < 18; field++) {
        byte high = save[pos];
        pos++;
        byte low = save[pos];
        pos++;
        units[field][slot] = toShort(high, low);
      }
    }
    byte highX = save[pos];
    pos++;
    byte lowX = save[pos];
    pos++;
    scrollX = toShort(highX, lowX);
    byte highY = save[pos];
    pos++;
    byte lowY = save[pos];
    pos++;
    scrollY = toShort(highY, lowY);
    for (int i = 0; i < unitTypeCount; i++) {
      killCounts[i] = save[pos];
      pos++;
    }
    weapon = save[pos];
    pos++;
    for (int i = 0; i < weaponCount; i++) {
      ammo[i] = save[pos];
      pos++;
    }
    int remaining = save.length - pos;
    byte[] packed = new byte[remaining + 2];
    for (int n = 0; n < remaining; n++) {
      packed[n] = save[pos];
      pos++;
    }
    byte[] tiles = GameData.unpack(packed);
    int index = 0;
    for (int y = 0; y <= mapMaxY; y++) {
      int x = 0;
      for (; x <= mapMaxX && index < tiles.length; index++, x++) {
        byte tile = tiles[index];
        // saveGame records only code-43 cells, so only those overwrite the freshly built map;
        // placing one clears a 98 or 99 directly above, the same change shotHitsTile makes when it
        // breaks those tiles. Row 0 has no row above, and the catch skips that case.
        if (tile > 0) {
          try {
            levelTiles[x][y] = tile;
            if (levelTiles[x][y - 1] == 98 | levelTiles[x][y - 1] == 99) {
              levelTiles[x][y - 1] = 0;
            }
          } catch (Exception e) {}
        }
      }
    }
    // The gradient images freed at the start are rebuilt only if tile images exist; during
    // loadLevel they are built later.
    if (tileImages != null) {
      buildGradient();
    }
    return false;
  }

  /**
   * Resets the per-level flags and computes the visible cell and backdrop counts, then copies this
   * level's 996-byte block out of the level resource. Bytes 0 and 1 give the map size, byte 2 the
   * scenery sheet, 3 to 8 the sky colours, then 28 unit records from byte 9 and object records
   * from byte 93. The map is built, objects and heights applied, the saved snapshot or a fresh
   * spawn placed, and the images loaded last.
   */
  private final void loadLevel() {
    tileImages = null;
    unitImages = null;
    clearScreen = true;
    bannerImage = null;
    snow = null;
    headerDirty = true;
    clampScroll = true;
    continueAvailable = false;
    leaving = false;
    needsSave = true;
    bannerImage = null;
    levelEnded = false;
    bannerDone = false;
    bannerReady = false;
    levelWon = false;
    gameCompleted = false;
    headerImage = null;
    arrowImage = null;
    extraImage = null;
    redraw = false;
    if (!gradientSky) {
      fillSky = true;
    }
    widthCells = canvasWidth / cellW;
    heightCells = viewHeight / cellH;
    widthCellsPlusOne = widthCells;
    heightCellsPlusOne = heightCells;
    if (widthCells * cellW < canvasWidth) {
      widthCellsPlusOne = widthCells + 1;
    }
    if (heightCells * cellH < viewHeight) {
      heightCellsPlusOne = heightCells + 1;
    }
    backCols = canvasWidth / backTileWidth;
    backRows = viewHeight / backTileHeight;
    backColsVisible = backCols;
    backRowsVisible = backRows;
    if (backCols * backTileWidth < canvasWidth) {
      backColsVisible = backCols + 1;
    }
    if (backRows * backTileHeight < viewHeight) {
      backRowsVisible = backRows + 1;
    }
    int levels = lastLevel + 1;
    int levelSize = 996;
    // 996 / 3 - 28 - 3 = 301 object records, which with the 93 bytes before them fill the 996-byte
    // block exactly.
    objectSlots = levelSize / 3 - unitSlots - 1 - 2;
    byte[] allLevels = null;
    // Repeats the read, with a 17 ms pause, while the block's first byte comes back zero.
    for (byte first = 0; first == 0; first = allLevels[0]) {
      allLevels = GameData.resources.readBytes("ll", levelSize * levels);
      try {
        Thread.sleep(17L);
      } catch (Exception e) {}
      if (allLevels[0] > 0) {
        break;
      }
    }
    levelData = new byte[levelSize];
    // GameData.level counts from 1.
    int pos = levelSize * (GameData.level - 1);
    // One eighteenth of the window per frame, at least 1: 11 × 13 cells give 7.
    scanPerFrame = widthCellsPlusOne * heightCellsPlusOne / 18;
    if (scanPerFrame < 1) {
      scanPerFrame = 1;
    }
    for (int i = 0; i < levelSize; i++) {
      levelData[i] = allLevels[pos];
      pos++;
    }
    mapMaxX = unsigned(levelData[0]);
    mapMaxY = unsigned(levelData[1]);
    skyTopRed = unsigned(levelData[3]);
    skyTopGreen = unsigned(levelData[4]);
    skyTopBlue = unsigned(levelData[5]);
    skyBottomRed = unsigned(levelData[6]);
    skyBottomGreen = unsigned(levelData[7]);
    skyBottomBlue = unsigned(levelData[8]);
    try {
      skyMidRed = (skyTopRed + skyBottomRed) / 2;
      skyMidGreen = (skyTopGreen + skyBottomGreen) / 2;
      skyMidBlue = (skyTopBlue + skyBottomBlue) / 2;
    } catch (Exception e) {}
    backMaxX = 0;
    backMaxY = backTileRows - 1;
    mapWidth = (mapMaxX + 1) * cellW;
    mapHeight = (mapMaxY + 1) * cellH;
    int backHeight = backTileRows * backTileHeight;
    // Rounds up so the 200-pixel backdrop spans the map height, e.g. a 640-pixel map gives 3, then
    // 4 because 600 is short.
    parallaxDivisor = mapHeight / backHeight;
    if (parallaxDivisor * backHeight < mapHeight) {
      parallaxDivisor++;
    }
    if (parallaxDivisor < 1) {
      parallaxDivisor = 1;
    }
    maxScrollX = mapWidth - canvasWidth;
    maxScrollY = mapHeight - viewHeight;
    tileHeights = new byte[mapMaxX + 1][mapMaxY + 1];
    levelTiles = new byte[mapMaxX + 1][mapMaxY + 1];
    backTiles = new byte[backMaxX + 1][backMaxY + 1];
    resetProgress();
    // Order matters: loadTileHeights stamps the objects into the map before it reads platform
    // codes, and the saved tile changes must land on that finished map.
    fillBackTiles();
    loadTileHeights();
    if (loadSavedGame()) {
      spawnUnits();
    }
    // Centres the camera start on the player's position; tick clamps it into range before the
    // first paint.
    scrollX = units[1][0];
    scrollY = units[2][0];
    objectTemplates = null;
    // usedTiles and usedUnits must be filled from the finished map and unit data before the images
    // load, and are dropped right after.
    markUsedTiles();
    loadTiles();
    usedTiles = null;
    markUsedUnits();
    loadUnits(unitTypeCount);
    loadShadows();
    usedUnits = null;
    buildGradient();
    if (showHeader && headerImage == null) {
      try {
        headerImage = Image.createImage("/f.png");
      } catch (Exception e) {}
    }
    if (arrowImage == null) {
      try {
        arrowImage = Image.createImage("/ar.png");
      } catch (Exception e) {}
    }
    if (extraImage == null) {
      try {
        extraImage = Image.createImage("/d.png");
      } catch (Exception e) {}
    }
    // Pushing the timer 999 ms ahead delays the first end-of-level check by about 1.8 s (999 + 777
    // ms).
    lastEndCheck = System.currentTimeMillis() + 999L;
    freshStart = false;
    redraw = true;
  }

  /**
   * Drops the level images and snow, resets the view to the full canvas, saves if needed, and then
   * reuses or creates the menu; once menuActive is set, paint, keys and run all go to the menu.
   */
  private final void openMenu() {
    paused = false;
    firstRun = false;
    tileImages = null;
    unitImages = null;
    arrowImage = null;
    extraImage = null;
    snow = null;
    snowDrift = 0;
    viewTop = 0;
    viewHeight = canvasHeight;
    if (needsSave) {
      saveData();
    }
    if (menu == null) {
      menu = new GameMenu(this);
    } else {
      menu.reset();
    }
    menuActive = true;
    menu.show();
  }

  /**
   * Flips at most once every 250 ms; paintUnit uses it for the bobbing of pickups and dead units.
   */
  private final void updateBlinkFast() {
    long now = System.currentTimeMillis();
    if (now < lastBlinkFast + 250L) {
      return;
    }
    lastBlinkFast = now;
    blinkFast = !blinkFast;
  }

  /**
   * Cycles the walk frames 1, 2, 3, 1; any other state, such as idle 0 or jump states 4 to 6, goes
   * to 1. Units in attack or death states keep their state.
   */
  private final void stepWalkFrame(int unit) {
    int next;
    switch (units[5][unit]) {
      case 1:
        next = 2;
        break;
      case 2:
        next = 3;
        break;
      default:
        next = 1;
        break;
    }
    if (units[5][unit] < attackState) {
      units[5][unit] = next;
    }
  }

  /**
   * For live units in movement states: a unit that is not jumping, has not moved since the last
   * pass and is on the ground goes idle (state 0); otherwise its position is stored for the next
   * comparison.
   */
  private final void checkIdle() {
    for (int i = 0; i < maxUnits; i++) {
      if (units[0][i] > 0 & units[5][i] > 0 & units[5][i] < attackState) {
        if (units[3][i] <= 0 && units[1][i] == units[8][i] && units[2][i] == units[9][i]) {
          if (isGrounded(i)) {
            units[5][i] = 0;
          }
        } else {
          units[8][i] = units[1][i];
          units[9][i] = units[2][i];
        }
      }
    }
  }

  /**
   * Moves up to speed pixels, one at a time, but each step is allowed only if the position half a
   * cell further is free, so the unit stops short of walls and ledges. On a slope (ground code
   * 1000) the probe shrinks to 1 pixel and the bound drops by slopeSlowdown; the loop rereads
   * speed, so the change applies at once. Row 6 keeps the speed as the drift applyGravity uses in
   * the air, e.g. speed 5 gives -5.
   */
  private final void moveLeft(int unit) {
    int speed = units[13][unit];
    for (int step = 0; step < speed; step++) {
      int stepSize = this.moveStep;
      if (units[22][unit] == 1000) {
        stepSize = 1;
        speed = units[13][unit] - slopeSlowdown;
      }
      if (canMoveTo(unit, units[1][unit] - stepSize, units[2][unit], -stepSize)) {
        units[1][unit]--;
      }
    }
    units[4][unit] = 1;
    units[6][unit] = -speed;
    stepWalkFrame(unit);
  }

  /**
   * Mirror of moveLeft: faces right (row 4 = 0), probes half a cell ahead and stores a positive
   * drift.
   */
  private final void moveRight(int unit) {
    int speed = units[13][unit];
    for (int step = 0; step < speed; step++) {
      int stepSize = this.moveStep;
      if (units[22][unit] == 1000) {
        stepSize = 1;
        speed = units[13][unit] - slopeSlowdown;
      }
      if (canMoveTo(unit, units[1][unit] + stepSize, units[2][unit], stepSize)) {
        units[1][unit]++;
      }
    }
    units[4][unit] = 0;
    units[6][unit] = speed;
    stepWalkFrame(unit);
  }

  /**
   * Moves enemies within 277 pixels of the player in both axes that are alive and not attacking or
   * dying. Walkers go the way they face; flyers chase the player sideways and climb or sink to
   * hover three cells above him. Any type but 4 may then start an attack through tryAttack.
   */
  private final void updateEnemies() {
    int playerX = units[1][0];
    int playerY = units[2][0];
    for (int i = 1; i < maxUnits; i++) {
      if ((units[0][i] > 0 & units[5][i] < attackState)
          && (Math.abs(units[1][i] - playerX) < 277 & Math.abs(units[2][i] - playerY) < 277)) {
        if (units[0][i] != flyerType) {
          if (units[4][i] > 0) {
            moveLeft(i);
          } else {
            moveRight(i);
          }
        } else {
          if (units[1][i] > playerX) {
            units[1][i] -= units[13][i];
            stepWalkFrame(i);
          } else {
            units[1][i] += units[13][i];
            stepWalkFrame(i);
          }
          int climb = Math.abs(units[14][i]);
          // A flyer lower than three cells above the player climbs; one higher sinks, so it
          // settles around that height.
          if (units[2][i] > playerY - cellH - cellH - cellH) {
            climb = -climb;
          }
          units[2][i] = units[2][i] + climb;
        }
        // A walker that is on the ground and whose position equals what checkIdle stored on the
        // last pass turns around.
        if (units[0][i] != flyerType && (units[8][i] == units[1][i] & units[9][i] == units[2][i])
            && onGround(i)) {
          units[4][i]++;
          if (units[4][i] > 1) {
            units[4][i] = 0;
          }
        }
        if (units[0][0] > 0 & units[0][i] != 4) {
          int dx = units[1][i] - playerX;
          int dy = units[2][i] - playerY;
          // Flipping dx for right-facing units makes a positive dx mean the player is ahead, e.g.
          // an enemy at 100 facing left with the player at 60 gets dx 40, above the half cell of
          // 8.
          if (units[4][i] <= 0) {
            dx = -dx;
          }
          if (units[0][i] == flyerType) {
            // A flyer attacks when within a cell horizontally and no more than half a cell below
            // the player, up to a view height above him.
            if (Math.abs(dx) < cellW & dy < cellHalfH & dy >= -viewHeight) {
              tryAttack(i);
            }
          } else if (Math.abs(dy) < cellH & dx > cellHalfW & dx <= canvasWidth) {
            tryAttack(i);
          }
        }
      }
    }
    if (contactCooldown) {
      if (System.currentTimeMillis() < lastContact + 1700L) {
        return;
      }
      contactCooldown = false;
    }
  }

  /**
   * Returns false for every index, so no sound is skipped.
   */
  private static final boolean isSoundDisabled(int index) {
    return false;
  }

  private final void placeObjects() {
    // Object records follow the 28 unit records at byte 93; object value k stamps template k - 1
    // with its top-left at cell (x, y).
    int pos = 9 + unitSlots * 3;
    try {
      for (int i = 0; i < objectSlots; i++) {
        int x = unsigned(levelData[pos]);
        pos++;
        int y = unsigned(levelData[pos]);
        pos++;
        byte object = levelData[pos];
        pos++;
        if (object > 0) {
          placeObject(object - 1, x, y);
        }
      }
    } catch (Exception e) {}
  }

  /**
   * Frees the generated sky images; buildGradient must run again before the backdrop is drawn.
   */
  private final void releaseGradient() {
    if (gradientSky && tileImages != null) {
      for (int i = 0; i < backTileRows; i++) {
        tileImages[i + gradientTile] = null;
      }
    }
  }

  /**
   * Mixes the level, seed and salt into a byte, then XORs it |seed + salt| + 1 times. Its absolute
   * value is returned, with 101 to 128 scaled by 11/3 and capped at 100, so results lie in 0 to
   * 100, e.g. 128 gives 11 × 28 / 3 = 102, capped to 100.
   */
  final byte pseudoRandom(int seed, int salt) {
    int mask = 1365;
    int value = (byte) ((GameData.level ^ mask) * GameData.level + (seed ^ mask) * salt + (salt ^ mask) * seed);
    int rounds = Math.abs(seed + salt);
    for (int n = 0; n <= rounds; n++) {
      value ^= n ^ mask;
    }
    int result = Math.abs((byte) value);
    if (result > 100) {
      result = 11 * (result - 100) / 3;
    }
    int clamped = Math.abs(result);
    if (clamped > 100) {
      clamped = 100;
    }
    return (byte) clamped;
  }

  /**
   * The background is drawn only once after clearScreen is set. The menu, when active, paints
   * alone; otherwise the layers go progress bar, game frame, pause box, banner, banner clip and
   * arrow, each behind its own flag. Any exception ends the frame quietly.
   */
  public final void paint(Graphics graphics) {
    try {
      if (clearScreen) {
        try {
          GameMenu.paintBackground(graphics);
        } catch (Exception e) {}
        clearScreen = false;
      }
      if (menuActive) {
        try {
          menu.draw(graphics);
          return;
        } catch (Exception e) {
          return;
        }
      }
      if (quitting) {
        return;
      }
      if (showProgress) {
        paintProgress(graphics);
      }
      if (redraw) {
        paintGame(graphics);
      }
      if (paused) {
        paintPauseMenu(graphics);
      }
      if (levelEnded) {
        paintBanner(graphics);
      }
      if (bannerDone) {
        paintBannerClip(graphics);
      }
      if (bannerReady) {
        paintArrow(graphics);
      }
    } catch (Exception e) {}
  }

  // Result: [0] given y, [1] ground y, [2] cell x, [3] cell y, [4] ground tile (1000 on slopes).
  private final int[] groundAt(int x, int y) {
    int[] result = new int[5];
    result[1] = 1;
    try {
      // The column uses the unit's centre; the horizontal offset within that cell drives the slope
      // height.
      int cellX = (x + cellHalfW) / cellW;
      int cellY = y / this.cellH;
      result[2] = cellX;
      result[3] = cellY;
      int offsetX = x + cellHalfW - cellX * cellW;
      int tile = 0;
      int lift = this.cellH;
      int row = cellY;
      // Looks at the unit's row and up to two rows below for a cell with height; lift falls by a
      // cell per row skipped, so groundY is always the top a unit has when its feet rest on that
      // tile. E.g. y 40 (row 2) over a height-4 tile in row 3 gives 32 + 3 - 0 = 35, and feet at
      // 35 + 16 = 51, 3 pixels into row 3.
      if (row <= mapMaxY && tileHeights[cellX][row] <= 0) {
        row++;
        lift -= this.cellH;
      }
      if (row <= mapMaxY && tileHeights[cellX][row] <= 0) {
        row++;
        lift -= this.cellH;
      }
      byte height = 0;
      if (row <= mapMaxY) {
        height = tileHeights[cellX][row];
        tile = levelTiles[cellX][row];
      }
      int surface = height - 1;
      if (height <= 0) {
        // With no height in reach the ground is put two cells down, far enough below y that
        // isGrounded reports falling.
        surface = this.cellH + this.cellH;
      }
      boolean slope = false;
      // Codes 38 to 41, 49, 50, 58 and 59 lower the surface by half the offset from a half cell
      // down, so it rises across the cell; codes 33 to 36 and 51 to 54 lower it by half the offset
      // from the top. Either way the reported tile becomes 1000.
      if (tile >= 38 & tile <= 41 | tile == 49 | tile == 50 | tile == 58 | tile == 59) {
        surface = surface + cellHalfW - offsetX / 2;
        slope = true;
      }
      if (tile >= 33 & tile <= 36 | tile >= 51 & tile <= 54) {
        surface += offsetX / 2;
        slope = true;
      }
      if (slope) {
        tile = 1000;
      }
      result[4] = tile;
      int groundY = cellY * this.cellH + surface - lift;
      result[0] = y;
      result[1] = groundY;
    } catch (Exception e) {}
    return result;
  }

  private final int[] groundUnder(int unit) {
    return groundAt(units[1][unit], units[2][unit]);
  }

  private static final int soundIndex(int sound) {
    return sound;
  }

  /**
   * Marks the shot spent by moving row 7 from 0 to 1: moveShots stops moving it and ageShots
   * removes it three ticks later; a drip that ends plays sound 7. Shots already spent are left as
   * they are.
   */
  private final void endShot(int shot) {
    if (shots[0][shot] == dripSprite) {
      playSound(7);
    }
    if (shots[7][shot] <= 0) {
      shots[7][shot]++;
    }
  }

  /**
   * Spent shots count row 7 up each tick; reaching 4 frees the slot, and paintShots meanwhile
   * draws sprite + row 7, showing the following frames.
   */
  private final void ageShots() {
    for (int i = 0; i < maxShots; i++) {
      if (shots[0][i] > 0 && shots[7][i] > 0) {
        shots[7][i]++;
        if (shots[7][i] > 3) {
          shots[0][i] = 0;
        }
      }
    }
  }

  /**
   * Moves a live shot by its speed and ends it if it leaves the map horizontally or goes more than
   * two cells off screen. Sprite 116, the player's death effect from kill, hits nothing and ends
   * after four paints counted in row 8; every other shot tests units and then tiles.
   */
  private final void moveShot(int shot) {
    int x = shots[1][shot];
    int y = shots[2][shot];
    int newX = x + shots[3][shot];
    int newY = y + shots[4][shot];
    shots[1][shot] = newX;
    shots[2][shot] = newY;
    int screenX = newX - scrollX;
    if (newX < -cellW | newX > mapWidth | (screenX < -shotMargin | screenX > canvasWidth + shotMargin)) {
      endShot(shot);
    } else if (shots[0][shot] != 116) {
      shotHitsUnits(shot);
      shotHitsTile(shot);
    } else if (shots[8][shot] > 3) {
      endShot(shot);
    }
  }

  private final void moveShots() {
    for (int i = 0; i < maxShots; i++) {
      if (shots[0][i] > 0 & shots[7][i] <= 0) {
        moveShot(i);
      }
    }
  }

  /**
   * Tests the cell under the shot's centre. A drip ends on any cell with height. Tiles 98 and 99
   * hit directly, or 47 and 48 (whose breakable tile is one row up), are cleared, with code 43
   * written into the cell below; 98 and 47 also spawn a short effect. Shots from any unit break
   * these tiles.
   */
  private final void shotHitsTile(int shot) {
    if (shots[0][shot] <= 0 | shots[7][shot] > 0) {
      return;
    }
    int centerX = shots[1][shot] + shots[5][shot] / 2;
    int centerY = shots[2][shot] + shots[6][shot] / 2;
    int cellX = centerX / cellW;
    int cellY = centerY / cellH;
    byte tile = 0;
    byte height = 0;
    try {
      tile = levelTiles[cellX][cellY];
      height = tileHeights[cellX][cellY];
    } catch (Exception e) {}
    if (shots[0][shot] == dripSprite && height > 0) {
      endShot(shot);
      return;
    }
    if (tile == 98 | tile == 99 | tile == 47 | tile == 48) {
      endShot(shot);
      try {
        if (tile == 47 | tile == 48) {
          cellY--;
        }
        levelTiles[cellX][cellY] = 0;
        levelTiles[cellX][cellY + 1] = 43;
      } catch (Exception e) {}
      if (tile == 98 | tile == 47) {
        addEffect(140 - tileBase, 1, cellX * cellW, cellY * cellH, 100, 0, 0);
      }
      playSound(11);
    }
  }

  /**
   * Ends the shot, if there is one, then applies damage. Drip shots hurt only the player, and
   * damage to the player is multiplied by difficulty + 1, e.g. 30 becomes 60 at difficulty 1.
   * Health at or below zero kills; a surviving hit above 8 sets deathState, which updateAttacks
   * turns back to walking after one step because health is left.
   */
  private final void damage(int shot, int unit, int amount) {
    if (shot >= 0) {
      endShot(shot);
    }
    if (invincible & unit == 0) {
      return;
    }
    if (shot >= 0 && (shots[0][shot] == dripSprite & unit > 0)) {
      return;
    }
    if (unit == 0) {
      amount *= difficulty + 1;
    }
    if (units[12][unit] > 0) {
      units[12][unit] = units[12][unit] - amount;
    }
    if (units[12][unit] <= 0) {
      kill(unit);
    } else if (amount > 8) {
      units[5][unit] = deathState;
    }
  }

  /**
   * Resets the round flags, clears all shots, and takes away weapons and ammo. For the next level
   * everything is reloaded through loadLevel. For the same level the object templates are stamped
   * onto the map again and the sky rebuilt, then units come from a fresh spawn, or from the saved
   * snapshot when one exists, and the camera moves to the player.
   */
  private final void restart(boolean fresh, boolean nextLevel) {
    snow = null;
    headerDirty = true;
    clampScroll = true;
    continueAvailable = false;
    leaving = false;
    needsSave = true;
    levelEnded = false;
    bannerDone = false;
    bannerReady = false;
    levelWon = false;
    gameCompleted = false;
    bannerWidth = 0;
    bannerY = 0;
    bannerTime = 0L;
    bannerImage = null;
    for (int i = 0; i < maxShots; i++) {
      shots[0][i] = 0;
    }
    weapon = 0;
    for (int i = 0; i < weaponCount; i++) {
      ammo[i] = 0;
    }
    if (nextLevel) {
      clearScreen = true;
      usedTiles = null;
      usedUnits = null;
      tileImages = null;
      unitImages = null;
      redraw = false;
      playing = false;
      headerData = null;
      loadLevel();
      return;
    }
    releaseGradient();
    placeObjects();
    objectTemplates = null;
    buildGradient();
    if (fresh) {
      spawnUnits();
    } else if (loadSavedGame()) {
      spawnUnits();
    }
    scrollX = units[1][0];
    scrollY = units[2][0];
    this.lastEndCheck = System.currentTimeMillis() + 999L;
  }

  /**
   * Paints the world unless the banner has finished, where only the finished game keeps painting
   * it. While paused it paints once and clears redraw, so the dimmed picture under the pause box
   * stays. The layers go sky fill, backdrop, map tiles, units, shots, snow, look-mode frame and
   * status bars, into a buffer when doubleBuffered is set.
   */
  private final void paintGame(Graphics graphics) {
    if (bannerDone & !gameCompleted) {
      return;
    }
    menuDirty = true;
    if (paused) {
      redraw = false;
    }
    Graphics target = graphics;
    if (doubleBuffered) {
      if (createBuffer) {
        buffer = Image.createImage(canvasWidth, viewHeight);
        bufferGraphics = buffer.getGraphics();
        createBuffer = false;
      }
      target = bufferGraphics;
    }
    if (showHeader && headerDirty) {
      paintHeader(graphics);
      headerDirty = false;
    }
    target.setClip(0, viewTop, canvasWidth, viewHeight);
    if (fillSky) {
      target.setColor(skyMidRed, skyMidGreen, skyMidBlue);
      target.fillRect(0, viewTop, canvasWidth, viewHeight);
    }
    target.setColor(0, 150, 255);
    if (gradientSky) {
      paintTiles(target, true);
    }
    target.setColor(0);
    paintTiles(target, false);
    paintUnits(target);
    paintShots(target);
    paintSnow(target, levelData[2]);
    if (lookMode) {
      target.setColor(255, 255, 10);
      target.drawRect(0, viewTop, canvasWidth - 1, viewHeight - 1);
    }
    paintStatus(target);
    if (doubleBuffered) {
      graphics.setClip(0, 0, canvasWidth, viewHeight);
      graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws from column and row -1 through cols and rows so cells cut by every edge are covered,
   * e.g. scrollX 100 gives first column 6 with a 4-pixel offset, so drawing starts at x -20. The
   * backdrop uses its own tile size and the parallax scroll, always reading backdrop column 0 and
   * filling rows outside it with the top or bottom sky colour.
   */
  private final void paintTiles(Graphics graphics, boolean background) {
    int color = graphics.getColor();
    int startCol = -1;
    int startRow = -1;
    int cols = this.widthCellsPlusOne;
    int rows = this.heightCellsPlusOne;
    int firstCol = scrollX / cellW;
    int firstRow = scrollY / cellH;
    int offsetX = scrollX - firstCol * cellW;
    int offsetY = scrollY - firstRow * cellH;
    int firstBackCol = backScrollX / backTileWidth;
    int firstBackRow = backScrollY / backTileHeight;
    int backOffsetX = backScrollX - firstBackCol * backTileWidth;
    int backOffsetY = backScrollY - firstBackRow * backTileHeight;
    if (background) {
      cols = backColsVisible;
      rows = backRowsVisible;
    }
    int maxX = this.mapMaxX;
    int maxY = this.mapMaxY;
    int rowStartX = startCol * cellW - offsetX;
    int tileY = startRow * cellH - offsetY + viewTop;
    int backRowStartX = startCol * backTileWidth - backOffsetX;
    int backY = startRow * backTileHeight - backOffsetY + viewTop;
    for (int row = startRow; row <= rows; row++) {
      int tileX = rowStartX;
      int backX = backRowStartX;
      for (int col = startCol; col <= cols; col++) {
        if (background) {
          int mapRow = row + firstBackRow;
          int backCol = 0;
          if (backCol >= 0 & backCol <= backMaxX & mapRow >= 0 & mapRow <= backMaxY) {
            int tile = backTiles[backCol][mapRow];
            if (tile < 0) {
              tile += 256;
            }
            if (tile != 0) {
              drawTile(graphics, tile, backX, backY);
            }
          } else {
            if (mapRow < 0) {
              graphics.setColor(skyTopRed, skyTopGreen, skyTopBlue);
            } else {
              graphics.setColor(skyBottomRed, skyBottomGreen, skyBottomBlue);
            }
            graphics.fillRect(backX, backY, backTileWidth, backTileHeight);
          }
        } else {
          int mapCol = col + firstCol;
          int mapRow = row + firstRow;
          if (mapCol >= 0 & mapCol <= maxX & mapRow >= 0 & mapRow <= maxY) {
            int tile = levelTiles[mapCol][mapRow];
            if (tile < 0) {
              tile += 256;
            }
            if (tile != 0) {
              drawTile(graphics, tile, tileX, tileY);
            }
            // Tile 84 flickers a random column of tiles 87-90 above and below it.
            if (tile == 84) {
              int roll = randomPercent();
              if (roll < 7) {
                drawTile(graphics, 87, tileX, tileY - cellH);
                drawTile(graphics, 88, tileX, tileY);
                if (roll < 4) {
                  drawTile(graphics, 89, tileX, tileY + cellH);
                  if (roll < 2) {
                    drawTile(graphics, 90, tileX, tileY + cellH + cellH);
                  }
                }
              }
            }
          }
        }
        tileX += cellW;
        backX += backTileWidth;
      }
      tileY += cellH;
      backY += backTileHeight;
    }
    graphics.setColor(color);
  }

  /**
   * Every 777 ms counts live units: play goes on while the player and at least one enemy live.
   * Otherwise the level ends and is won only if the player lives. A win adds the kills of types 2
   * to 5 to totalKills and advances the level; passing lastLevel (9) marks the game finished and
   * resets the level, saved game and difficulty. Either way the result is saved.
   */
  private final void checkLevelEnd() {
    long now = System.currentTimeMillis();
    if (now - lastEndCheck >= 777L && !paused && !levelEnded && !quitting) {
      lastEndCheck = now;
      int players = 0;
      int enemies = 0;
      for (int i = 0; i < maxUnits; i++) {
        if (units[0][i] > 0) {
          if (i == 0) {
            players++;
          } else {
            enemies++;
          }
        }
      }
      if (players > 0 & enemies > 0) {
        return;
      }
      paused = false;
      levelEnded = true;
      levelWon = players > 0;
      if (levelWon) {
        int kills = 0;
        for (int type = 1; type < unitTypeCount; type++) {
          if (killCounts[type] > 0) {
            kills += killCounts[type];
          }
        }
        totalKills += kills;
        playSound(3);
        GameData.level++;
        if (GameData.level > GameData.maxLevel) {
          GameData.maxLevel = GameData.level;
        }
        if (GameData.maxLevel > lastLevel) {
          GameData.maxLevel = lastLevel;
          GameData.level = GameData.maxLevel;
          GameData.savedGame = 0;
          GameData.level = 1;
          GameData.savedLevel = 0;
          difficulty = 0;
          gameCompleted = true;
          continueAvailable = false;
        } else {
          gameCompleted = false;
          continueAvailable = true;
        }
      } else {
        playSound(4);
        continueAvailable = true;
      }
      needsSave = true;
      saveData();
    }
  }

  /**
   * Draws the health bar, 10 pixels narrower than the canvas, with the fill in proportion to
   * health clamped to 0..100, e.g. on 176 pixels 50 health fills 82 of 164 inner pixels. With a
   * weapon above 0 an ammo bar follows below, scaled to 20 rounds.
   */
  private final void paintStatus(Graphics graphics) {
    if (units[12][0] <= 0) {
      return;
    }
    graphics.setClip(0, viewTop, canvasWidth, viewHeight);
    graphics.setColor(0);
    int margin = 5;
    int top = 5;
    int barHeight = 5;
    int barWidth = canvasWidth - margin - margin;
    int y = viewTop + top;
    graphics.fillRect(margin, y, barWidth, barHeight);
    int health = units[12][0];
    if (health < 0) {
      health = 0;
    }
    if (health > 100) {
      health = 100;
    }
    int fill = (barWidth - 2) * health / 100;
    graphics.setColor(255, 0, 0);
    graphics.fillRect(margin + 1, y + 1, fill, barHeight - 2);
    if (weapon <= 0) {
      return;
    }
    graphics.setColor(0);
    int ammoY = y + barHeight + 2;
    graphics.fillRect(margin, ammoY, barWidth, barHeight);
    byte rounds = ammo[weapon];
    if (rounds < 0) {
      rounds = 0;
    }
    if (rounds > 20) {
      rounds = 20;
    }
    int ammoFill = (barWidth - 2) * rounds / 20;
    if (weapon == 2) {
      graphics.setColor(0, 255, 0);
    } else {
      graphics.setColor(250, 180, 10);
    }
    graphics.fillRect(margin + 1, ammoY + 1, ammoFill, barHeight - 2);
  }

  /**
   * Moves the loading bar one step, recomputing its geometry each call so it fits the canvas. The
   * width is a whole number of segment slots with the remainder split as margins, e.g. 176 pixels
   * give slots of 6, spare 14 and an inset of 7. A repaint happens only when the fill has passed
   * the next segment or the end is near, e.g. step 100 of 201 gives a fill of 7 + 100 × 161 / 200
   * = 87.
   */
  private final void advanceProgress() {
    int bottomGap = 17;
    int shrink = 0;
    // Canvases shorter than 81 pixels get a thinner bar, closer to the bottom.
    if (canvasHeight < 81) {
      bottomGap = 8;
      shrink = 6;
    }
    progressRed = 0;
    progressGreen = 208;
    progressBlue = 242;
    progressX = 0;
    progressY = 0;
    progressW = canvasWidth - 1;
    progressH = canvasHeight - 1;
    try {
      progressTop = 1;
      progressBase = canvasHeight - bottomGap;
      int spare = canvasWidth - (canvasWidth / (segmentWidth + 1) - 2) * (segmentWidth + 1);
      int inset = spare / 2;
      progressFill = inset + progress * (canvasWidth - (spare + 1)) / (progressTotal - 1);
      progressThickness = 7 - shrink;
      progressX = inset - 1;
      progressY = progressBase - 1;
      progressW = canvasWidth - spare + 2;
      progressH = progressThickness;
    } catch (Exception e) {}
    showProgress = true;
    if (progress > 0 & (progressFill > lastProgressX + segmentWidth + 1 | progress >= progressTotal - 2)) {
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(3L);
      } catch (Exception e) {}
      lastProgressX = progressFill;
    }
    showProgress = false;
    progress++;
  }

  private final void paintProgress(Graphics graphics) {
    graphics.setColor(progressRed, progressGreen, progressBlue);
    graphics.drawRect(progressX, progressY, progressW, progressH);
    // Segments take the bar colour up to the fill position and gray after it.
    for (int x = progressX + 2; x < progressX + progressW - 3; x += segmentWidth + 1) {
      if (x > progressFill) {
        graphics.setColor(77, 77, 77);
      }
      graphics.fillRect(x, progressY + 2, segmentWidth, progressH - 3);
    }
  }

  /**
   * Accepts codes with or without the tileBase offset: values of 32 or more are shifted down. A
   * missing image throws inside the try and is skipped.
   */
  private final void drawTile(Graphics graphics, int tile, int x, int y) {
    int index = tile;
    if (tile >= tileBase) {
      index = tile - tileBase;
    }
    try {
      int drawX = x + tileFrames[4][index];
      int drawY = y + tileFrames[5][index];
      graphics.drawImage(tileImages[index], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    } catch (Exception e) {}
  }

  /**
   * Takes an image index that already has no offset; mirrored drawing uses the copy at index +
   * mirroredTiles when one exists, otherwise the plain image, and negates the x offset either way.
   */
  private final void drawSprite(Graphics graphics, int index, int x, int y, boolean mirrored) {
    try {
      int mirrorShift = 0;
      int offsetX = tileFrames[4][index];
      if (mirrored) {
        offsetX = -offsetX;
        mirrorShift = mirroredTiles;
        if (tileImages[index + mirrorShift] == null) {
          mirrorShift = 0;
        }
      }
      graphics.drawImage(tileImages[index + mirrorShift], x + offsetX, y + tileFrames[5][index], Graphics.TOP | Graphics.LEFT);
    } catch (Exception e) {}
  }

  private final void paintHeader(Graphics graphics) {
    graphics.setClip(0, headerY, canvasWidth, headerHeight);
    graphics.setColor(30, 200, 200);
    graphics.fillRect(0, headerY, canvasWidth, headerHeight);
    try {
      if (headerImage != null) {
        graphics.drawImage(headerImage, 0, headerY, Graphics.TOP | Graphics.LEFT);
      }
    } catch (Exception e) {}
  }

  /**
   * Chooses frame (type - 1) × 15 + state, falling back to frame 1 when that image is missing. A
   * negative type (a dead unit or a pickup) uses frame 14 and bobs 2 pixels while blinkFast is
   * set. The height adds the state's entry in the extra frame block and sinks 3 pixels, or 5 for
   * the idle player on the slow blink. Facing left picks the mirrored frame and shadow.
   */
  private final void paintUnit(Graphics graphics, int unit, int x, int y) {
    try {
      int type = units[0][unit];
      if (type == 0) {
        return;
      }
      int state = units[5][unit];
      int bob = 0;
      if (type < 0) {
        state = 14;
        type = -type;
        if (blinkFast) {
          bob = -2;
        }
      }
      int frame = (type - 1) * framesPerUnit + state;
      if (state < 14 && unitImages[frame] == null) {
        frame = (type - 1) * framesPerUnit + 1;
      }
      int sink = 3;
      if (unit == 0 && state == 0 & blinkSlow) {
        sink = 5;
      }
      // The extra block row mirrorOffset + state gives an extra height per state, which raises the
      // sprite so its feet stay on the cell bottom.
      int spriteHeight = unitFrames[3][frame] + unitFrames[3][mirrorOffset + state] - sink;
      int offsetX = unitFrames[4][frame];
      byte offsetY = unitFrames[5][frame];
      // Dead enemies burst into three pieces flying apart.
      if (state > deathState & units[12][unit] <= 0 & units[0][unit] > 1) {
        int centerX = x + cellHalfW;
        int centerY = y + (cellH - spriteHeight);
        int pieces = (type - 1) * framesPerUnit + deathState + 1;
        int spread = state - (deathState - 1);
        int distance = 5;
        graphics.drawImage(unitImages[pieces], centerX - spread * distance, centerY - spread * distance, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(unitImages[pieces + 1], centerX + spread * distance, centerY - spread * distance, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(unitImages[pieces + 2], centerX, centerY + spread * distance * 2, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }
      int mirrorFrames = 0;
      int mirrorShadow = 0;
      if (units[4][unit] > 0) {
        mirrorFrames = mirrorOffset;
        mirrorShadow = framesPerUnit;
        offsetX = -offsetX;
      }
      // During the contact cooldown the player is skipped on odd frames unless attacking, which
      // shows the blink.
      if (unit == 0 && contactCooldown & oddFrame && units[5][unit] < attackState) {
        return;
      }
      int anchorX = x + cellHalfW;
      int shadowY = y + (cellH - spriteHeight) + unitFrames[3][frame] - sink;
      if (shadowImages[state] != null & type != flyerType & type != gunnerType) {
        graphics.drawImage(shadowImages[state + mirrorShadow], anchorX, shadowY, Graphics.TOP | Graphics.HCENTER);
      }
      int baseY = y + (cellH - spriteHeight);
      if (type == gunnerType) {
        baseY = y + (cellH - unitFrames[3][frame]);
      }
      int drawX;
      int drawY;
      // Enemies past deathState are drawn from the raw frame offsets at the cell's corner rather
      // than centred.
      if (unit > 0 & state > deathState) {
        drawX = x + unitFrames[4][frame];
        drawY = y + unitFrames[5][frame] + bob;
      } else {
        drawX = anchorX + offsetX;
        drawY = baseY + offsetY;
      }
      graphics.drawImage(unitImages[frame + mirrorFrames], drawX, drawY, Graphics.TOP | Graphics.HCENTER);
    } catch (Exception e) {}
  }

  /**
   * 0 to 99; the absolute value covers negative nextInt results.
   */
  final int randomPercent() {
    return Math.abs(random.nextInt() % 100);
  }

  /**
   * Splits into a high and a low byte, e.g. 300 gives 1 and 44.
   */
  static final byte[] toBytes(int value) {
    byte[] result = new byte[2];
    int high = value / 256;
    int low = value - 256 * high;
    result[0] = toByte(high);
    result[1] = toByte(low);
    return result;
  }

  static final int toUnsignedShort(byte high, byte low) {
    return 256 * unsigned(high) + unsigned(low);
  }

  /**
   * Negative values are wrapped into 0..65535 first, so toShort gets them back: -5 becomes 65531,
   * stored as -1 and -5.
   */
  static final byte[] toShortBytes(int value) {
    if (value < 0) {
      value = 65536 + value;
    }
    byte[] result = new byte[2];
    int high = value / 256;
    int low = value - 256 * high;
    result[0] = toByte(high);
    result[1] = toByte(low);
    return result;
  }

  /**
   * Reverses toShortBytes: 65531 becomes -5.
   */
  static final int toShort(byte high, byte low) {
    int value = 256 * unsigned(high) + unsigned(low);
    if (value > 32767) {
      value -= 65536;
    }
    return value;
  }

  /**
   * Reads the text table, opens the menu if it was already flagged, then runs the game. The inner
   * loop only updates the menu while it is active; when menuActive changes it breaks so the outer
   * loop loads the level again. Otherwise each pass sleeps 7 ms, handles the key, checks for the
   * level's end, works out whether the world may move, and runs tick, until quitting.
   */
  public final void run() {
    texts = GameData.resources.readStrings("st");
    if (menuActive) {
      needsSave = false;
      openMenu();
      needsSave = true;
      menu.update();
    }
    boolean wasMenu = menuActive;
    do {
      loadLevel();
      while (running) {
        if (menuActive) {
          wasMenu = menuActive;
          menu.update();
          continue;
        }
        if (menuActive != wasMenu) {
          wasMenu = menuActive;
          break;
        }
        try {
          Thread.sleep(7L);
        } catch (Exception e) {}
        // Reads as key set and (tapped or held); a tapped key is then cleared so it acts once,
        // while a held key repeats.
        if (currentKey != 0 && keyTapped | keyHeld) {
          processKey();
          keyTapped = false;
        }
        checkLevelEnd();
        playing = !(paused | lookMode | quitting | levelEnded | bannerDone | bannerReady);
        if (bannerDone) {
          playing = false;
          // The banner counts as ready 777 ms after it finished animating.
          if (!bannerReady && System.currentTimeMillis() > bannerTime + 777L) {
            bannerReady = true;
          }
        }
        if (quitting) {
          break;
        }
        tick();
        afterFrame();
      }
    } while (!quitting);
  }

  /**
   * Writes the snapshot loadSavedGame reads: a cleared buffer, byte 8 set to 1, byte 9 the level,
   * 18 fields of every slot as 2-byte pairs from byte 10, the scroll, kill counts, weapon and
   * ammo. The map snapshot keeps only code-43 cells, with all others zero, and is packed and cut
   * off at the buffer's end. The sky images are freed first and rebuilt after.
   */
  private final void saveGame() {
    releaseGradient();
    needsSave = false;
    byte[] save = GameData.saveBuffer;
    for (int i = 0; i < save.length; i++) {
      save[i] = 0;
    }
    save[8] = 1;
    save[9] = (byte) GameData.level;
    int pos = 10;
    for (int slot = 0; slot < maxUnits; slot++) {
      for (int field = 0; field < 18; field++) {
        byte[] pair = toShortBytes(units[field][slot]);
        save[pos] = pair[0];
        pos++;
        save[pos] = pair[1];
        pos++;
      }
    }
    byte[] pairX = toShortBytes(scrollX);
    save[pos] = pairX[0];
    pos++;
    save[pos] = pairX[1];
    pos++;
    byte[] pairY = toShortBytes(scrollY);
    save[pos] = pairY[0];
    pos++;
    save[pos] = pairY[1];
    pos++;
    for (int i = 0; i < unitTypeCount; i++) {
      save[pos] = killCounts[i];
      pos++;
    }
    save[pos] = weapon;
    pos++;
    for (int i = 0; i < weaponCount; i++) {
      save[pos] = ammo[i];
      pos++;
    }
    byte[] tiles = new byte[(mapMaxX + 1) * (mapMaxY + 1) + 2];
    int index = 0;
    for (int y = 0; y <= mapMaxY; y++) {
      for (int x = 0; x <= mapMaxX; x++) {
        byte tile = levelTiles[x][y];
        if (tile == 43) {
          tiles[index] = tile;
        }
        index++;
      }
    }
    byte[] packed = GameData.pack(tiles);
    int n = 0;
    for (; n < packed.length & pos < save.length; pos++, n++) {
      save[pos] = packed[n];
    }
    GameData.savedLevel = GameData.level;
    GameData.savedGame = 1;
    GameData.saveBuffer = save;
    GameData.save();
    buildGradient();
  }

  /**
   * Clears needsSave before writing, so callers that test it do not save twice.
   */
  private final void saveData() {
    needsSave = false;
    GameData.save();
  }

  /**
   * Gives each backdrop row its gradient code, gradientTile + tileBase + row, e.g. 103 to 107,
   * which drawTile maps back to images 71 to 75 from buildGradient.
   */
  private final void fillBackTiles() {
    for (int y = 0; y <= backMaxY; y++) {
      for (int x = 0; x <= backMaxX; x++) {
        backTiles[x][y] = (byte) (gradientTile + tileBase + y);
      }
    }
  }

  /**
   * Must follow the map build: placeObjects stamps the objects first, then each of the 27 platform
   * codes 33 to 59 gets height p from the resource on every cell with that code, e.g. code 38
   * takes entry 5.
   */
  private final void loadTileHeights() {
    placeObjects();
    int platformCount = 27;
    int firstPlatform = 1 + tileBase;
    byte[] heights = GameData.resources.readBytes("pl", platformCount);
    for (int p = 0; p < platformCount; p++) {
      for (int y = 0; y <= mapMaxY; y++) {
        for (int x = 0; x <= mapMaxX; x++) {
          if (levelTiles[x][y] == firstPlatform + p) {
            tileHeights[x][y] = heights[p];
          }
        }
      }
    }
  }

  /**
   * Clears kill counts and every unit slot, then spawns each non-empty record of x, y in cells and
   * type, converting cells to pixels. During loadLevel the unit images are not loaded yet, so
   * spawnUnit uses its default sizes there.
   */
  private final void spawnUnits() {
    int pos = 9;
    for (int i = 0; i < unitTypeCount; i++) {
      killCounts[i] = 0;
    }
    for (int i = 0; i < maxUnits; i++) {
      units[0][i] = 0;
    }
    try {
      for (int i = 0; i < unitSlots; i++) {
        int x = unsigned(levelData[pos]);
        pos++;
        int y = unsigned(levelData[pos]);
        pos++;
        byte type = levelData[pos];
        pos++;
        if (type > 0) {
          spawnUnit(type, x * cellW, y * cellH);
        }
      }
    } catch (Exception e) {}
  }

  /**
   * Loads the 78 three-by-three templates on first use, then copies one row by row with its
   * top-left at the given cell. Zero bytes leave the map cell unchanged, and cells outside the map
   * are skipped one by one.
   */
  private final void placeObject(int template, int cellX, int cellY) {
    int size = objectWidth * objectHeight;
    try {
      if (objectTemplates == null) {
        objectTemplates = GameData.resources.readBytes("obg0", objectTemplateCount * size);
      }
      int pos = template * size;
      for (int y = cellY; y < cellY + objectHeight; y++) {
        for (int x = cellX; x < cellX + objectWidth; x++) {
          byte tile = objectTemplates[pos];
          try {
            if (tile != 0) {
              levelTiles[x][y] = tile;
            }
          } catch (Exception e) {}
          pos++;
        }
      }
    } catch (Exception e) {}
  }

  /**
   * Forces the header and, when paused, the game frame to be drawn again, then runs a tick so the
   * canvas repaints at once.
   */
  public void showNotify() {
    super.showNotify();
    headerDirty = true;
    if (paused) {
      redraw = true;
    }
    tick();
  }

  /**
   * Damage by shot sprite: 84 gives 77, 90 gives 20 + 2 × level (30 on level 5), 96 gives 17, and
   * any other 30.
   */
  private final int shotDamage(int sprite) {
    int power = 30;
    switch (sprite) {
      case 84:
        power = 77;
        break;
      case 90:
        power = 20 + GameData.level * 2;
        break;
      case 96:
        power = 17;
        break;
      default:
        break;
    }
    return power;
  }

  /**
   * Does nothing with sound off; otherwise loads every clip on first use, then plays the requested
   * one.
   */
  public static final void playSound(int sound) {
    int index = soundIndex(sound);
    if (!GameData.soundOn) {
      return;
    }
    if (soundClips == null) {
      loadAllSounds();
    }
    if (isSoundDisabled(index)) {
      return;
    }
    if (soundClips[index] == null) {
      loadSound(index);
    }
    soundClips[index].play();
  }

  /**
   * Closes each clip and ignores failures per clip, so one bad clip does not keep the rest open.
   */
  public static void releaseSounds() {
    if (soundClips != null) {
      try {
        for (int i = 0; i < soundClips.length; i++) {
          try {
            soundClips[i].close();
          } catch (Exception e) {}
          soundClips[i] = null;
        }
      } catch (Exception e) {}
    }
    soundClips = null;
  }

  /**
   * Tests the shot box against each live unit's hit box, centred in its cell and resting on the
   * cell bottom. The loop does not stop at a hit, so every unit the shot overlaps in the same tick
   * takes the damage.
   */
  private final void shotHitsUnits(int shot) {
    int left = shots[1][shot];
    int top = shots[2][shot];
    int right = left + shots[5][shot];
    int bottom = top + shots[6][shot];
    for (int i = 0; i < maxUnits; i++) {
      if (units[0][i] > 0) {
        int unitLeft = units[1][i] + (cellW - units[10][i]) / 2;
        int unitTop = units[2][i] + cellH - units[11][i];
        if (left < unitLeft + units[10][i] & right > unitLeft & top < unitTop + units[11][i]
            & bottom > unitTop) {
          damage(shot, i, shots[9][shot]);
        }
      }
    }
  }

  /**
   * Tests a unit's box against the others. Outside a fall, contacts wait out the 1700 ms cooldown.
   * For an enemy the loop returns at the first other enemy, so only slot 0 is tested. A live enemy
   * not in a death state hurts the player once per cooldown; any negative-type unit the player
   * touches is removed, with types -5 and -3 giving weapons 2 and 1 with 20 rounds and -2 full
   * health.
   */
  private final void checkContacts(int unit, boolean falling) {
    if (contactCooldown & !falling) {
      if (System.currentTimeMillis() < lastContact + 1700L) {
        return;
      }
      contactCooldown = false;
    }
    boolean isEnemy = unit > 0;
    int left = units[1][unit];
    int top = units[2][unit] + cellH - units[11][unit];
    int right = left + units[10][unit];
    int bottom = top + units[11][unit];
    for (int other = 0; other < maxUnits; other++) {
      if (other != unit) {
        if (isEnemy & other > 0) {
          return;
        }
        if (units[0][other] != 0) {
          int otherLeft = units[1][other];
          int otherTop = units[2][other] + cellH - units[11][other];
          if (left < otherLeft + units[10][other] & right > otherLeft & top < otherTop + units[11][other]
              & bottom > otherTop) {
            if (units[0][other] > 0 & units[5][other] < deathState) {
              // Landing on top of a walking enemy kills it.
              if (falling & units[2][unit] < units[2][other] & units[0][other] != flyerType) {
                kill(other);
              } else {
                if (contactCooldown) {
                  return;
                }
                collide(unit, other);
                lastContact = System.currentTimeMillis();
                contactCooldown = true;
              }
            } else if (units[0][other] < 0 & unit == 0) {
              switch (units[0][other]) {
                case -5:
                  ammo[2] = 20;
                  // Collecting a weapon switches to it only if it is stronger than the current
                  // one.
                  if (weapon < 2) {
                    weapon = 2;
                  }
                  playSound(8);
                  break;
                case -3:
                  ammo[1] = 20;
                  if (weapon < 1) {
                    weapon = 1;
                  }
                  playSound(8);
                  break;
                case -2:
                  units[12][unit] = 100;
                  playSound(9);
                  break;
                default:
                  break;
              }
              units[0][other] = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Draws the arrow half past the left edge at the bottom of the canvas.
   */
  private final void paintArrow(Graphics graphics) {
    if (arrowImage != null) {
      graphics.setClip(0, 0, canvasWidth, canvasHeight);
      graphics.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), canvasHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Setting health to -100 marks the unit as dead, so repeated calls do not play sounds or count
   * kills again. A dying unit is put into deathState unless it is already further on. The player's
   * death also starts effect 116 moving half a cell per tick away from the way he faced and
   * upward, and vibrates.
   */
  private final void kill(int unit) {
    if (units[12][unit] != -100) {
      if (units[5][unit] < deathState) {
        units[5][unit] = deathState;
      }
      units[12][unit] = -100;
      if (unit == 0) {
        int offsetX = this.cellW;
        int speedX = this.cellHalfW;
        if (units[4][unit] > 0) {
          offsetX = -20;
          speedX = -speedX;
        }
        addEffect(148 - tileBase, 0, units[1][unit] + offsetX, units[2][unit], 0, speedX, -cellHalfH);
      }
      try {
        killCounts[units[0][unit] - 1]++;
      } catch (Exception e) {}
      if (unit == 0) {
        playSound(5);
        vibrate();
      } else {
        playSound(6);
      }
    }
  }

  /**
   * Advances attack and death animations. The timer gains 3 per tick in attack states and 1 in
   * death states, so attacks step every tick and deaths every second tick. An attack runs 7, 8, 9,
   * 10; reaching attackState + 3 fires and returns to 0. Death runs 10 up to 13, where phase below
   * 2 flips the type negative, leaving a body or pickup. Phase 3 runs the states backwards down to
   * 0, and an enemy then jumps.
   */
  private final void updateAttacks() {
    for (int i = 0; i < maxUnits; i++) {
      if (units[0][i] > 0) {
        if (units[5][i] >= attackState & units[5][i] <= deathState + 2) {
          units[15][i]++;
          if (units[5][i] < deathState) {
            units[15][i] = units[15][i] + 2;
          }
          if (units[15][i] <= 1) {
            continue;
          }
          units[15][i] = 0;
          if (units[16][i] != 3) {
            if (units[5][i] < deathState | units[12][i] <= 0) {
              units[5][i]++;
            } else {
              // A unit in a death state with health left ends its hit stagger by returning to walk
              // frame 1.
              units[5][i] = 1;
            }
          } else if (units[18][i] > 2 | i > 0) {
            units[5][i]--;
            if (units[5][i] < deathState) {
              units[5][i] = 0;
              units[16][i] = 0;
              if (i > 0) {
                stepJump(i);
                units[16][i] = 0;
              }
            }
          }
        }
        if (units[5][i] == attackState + 3 & units[16][i] != 3) {
          units[5][i] = 0;
          fire(i);
        }
        if (units[5][i] > deathState + 2) {
          if (units[16][i] < 2) {
            units[0][i] = -units[0][i];
          } else {
            units[5][i] = deathState + 2;
            units[16][i] = 3;
          }
        }
      }
    }
  }

  /**
   * Fills the first free slot, whose type is 0 or negative, so bodies and pickups can be
   * overwritten; only type 1 may take slot 0. Type 1 gets 100 health and speed 5 with 16-pixel
   * cells; other types get 60 and 4, the flyer 85 and 2, type 3 half of 4, i.e. 2, and the gunner
   * 16 / 8 = 2. The size comes from the type's first frame when loaded, otherwise 32 × 24, or 32 ×
   * 16 for the gunner.
   */
  private final void spawnUnit(int type, int x, int y) {
    int firstFrame = (type - 1) * framesPerUnit;
    int width = cellW + cellW;
    int height = cellH + cellHalfH;
    if (type == gunnerType) {
      height = cellH;
    }
    int health = 100;
    int speedX = cellW / 3;
    int speedY = cellH / 3;
    if (type > 1) {
      health = 60;
      speedX = cellW / 4;
      speedY = cellH / 4;
    }
    if (type == flyerType) {
      health = 85;
      speedX = 2;
      speedY = 2;
    }
    if (type == 3) {
      speedX /= 2;
      speedY /= 2;
    }
    if (type == gunnerType) {
      speedX = cellW / 8;
      speedY = cellH / 8;
    }
    try {
      width = unitImages[firstFrame].getWidth();
      height = unitImages[firstFrame].getHeight();
    } catch (Exception e) {}
    int firstSlot = 0;
    if (type > 1) {
      firstSlot = 1;
    }
    for (int slot = firstSlot; slot < maxUnits; slot++) {
      if (units[0][slot] <= 0) {
        for (int field = 0; field < units.length; field++) {
          units[field][slot] = 0;
        }
        units[0][slot] = type;
        units[1][slot] = x;
        units[2][slot] = y;
        // Enemies other than the flyer face left half the time, but not after the level has ended.
        if ((slot > 0 & type != flyerType) && (randomPercent() < 50 & !levelEnded)) {
          units[4][slot] = 1;
        }
        units[10][slot] = width;
        units[11][slot] = height;
        units[12][slot] = health;
        units[13][slot] = speedX;
        units[14][slot] = speedY;
        return;
      }
    }
  }

  /**
   * Contact damage, 17 × (difficulty + 1), is taken only by slot 0; either side is then killed if
   * its health is at or below zero.
   */
  private final void collide(int first, int second) {
    if (invincible) {
      return;
    }
    int hit = contactDamage * (difficulty + 1);
    if (first == 0) {
      units[12][first] = units[12][first] - hit;
      playSound(10);
    }
    if (second == 0) {
      units[12][second] = units[12][second] - hit;
      playSound(10);
    }
    if (units[12][first] <= 0) {
      kill(first);
    }
    if (units[12][second] <= 0) {
      kill(second);
    }
  }

  /**
   * Chooses the shot sprite: 78 by default, 90 for the flyer, 84 for the gunner, and for the
   * player 96 with no weapon, 78 with weapon 1 and 84 with weapon 2. Firing uses a round; running
   * below zero drops a weapon, and a second one if that one is empty too, e.g. weapon 2 at 0 with
   * no rounds for weapon 1 falls back to 96. With firing false nothing changes and no sound plays,
   * as paintUnits needs.
   */
  private final int shotSprite(int unit, boolean firing) {
    int sprite = 78;
    if (units[0][unit] == flyerType) {
      sprite = 90;
    }
    if (units[0][unit] == gunnerType) {
      sprite = 84;
    }
    if (unit == 0) {
      sprite = 96;
      if (weapon > 0) {
        if (firing) {
          ammo[weapon]--;
          if (ammo[weapon] < 0) {
            ammo[weapon] = 0;
            weapon--;
            if (weapon > 0 && ammo[weapon] <= 0) {
              weapon--;
            }
          }
        }
        if (weapon == 1) {
          sprite = 78;
        }
        if (weapon == 2) {
          sprite = 84;
        }
      }
    }
    if (firing) {
      int sound = 0;
      switch (sprite) {
        case 78:
          sound = 1;
          break;
        case 84:
          sound = 2;
          break;
        case 90:
          sound = 1;
          break;
        default:
          break;
      }
      playSound(sound);
    }
    return sprite;
  }

  // Jump table entries come in triples: dx, dy, animation state.
  private final void stepJump(int unit) {
    // Built on first use from the cell size: with 16-pixel cells each step moves 5 sideways and
    // rises 0, 15, 10, 10, 10, 5, 2 and 1 pixels, 53 in all over 8 steps.
    if (jumpTable == null) {
      int stepX = cellW / 3;
      int stepY = -cellH / 3;
      jumpTable = new int[]{0, 0, 4, stepX, 3 * stepY, 5, stepX, 2 * stepY, 5, stepX, 2 * stepY, 5, stepX, 2 * stepY, 5,
          stepX, stepY, 5, stepX, stepY / 2, 5, stepX, stepY / 4, 6};
      jumpLength = jumpTable.length;
    }
    // Row 3 holds the table index; a jump starts at 0, updateJumps continues it while it is above
    // 0, and passing the end sets it to 0 again.
    int index = units[3][unit];
    try {
      int dx = jumpTable[index];
      if (units[4][unit] > 0) {
        dx = -dx;
      }
      // The sideways move is mirrored when facing left and made only if canMove allows it; the
      // rise is applied unconditionally, and row 7 keeps it so a fall afterwards starts slow.
      if (canMove(unit, units[1][unit] + dx, units[2][unit])) {
        units[1][unit] = units[1][unit] + dx;
      }
      units[6][unit] = dx;
      index++;
      int dy = jumpTable[index];
      units[2][unit] = units[2][unit] + dy;
      units[7][unit] = jumpTable[index];
      index++;
      if (units[5][unit] < attackState) {
        units[5][unit] = jumpTable[index];
      }
      index++;
    } catch (Exception e) {}
    if (index >= jumpLength) {
      index = 0;
      units[16][unit] = 0;
    }
    units[3][unit] = index;
  }

  /**
   * Continues every live unit whose jump index is above 0; a jump started by stepJump already sits
   * at 3 after its first step.
   */
  private final void updateJumps() {
    for (int i = 0; i < maxUnits; i++) {
      if (units[0][i] > 0 & units[3][i] > 0) {
        stepJump(i);
      }
    }
  }

  /**
   * A grounded unit only checks hazards, and for the player contacts. Otherwise the fall speed
   * starts at |row 7|, at least 1, grows by 2 per tick (1, 3, 5, ...) and is capped at a cell; it
   * is applied pixel by pixel and stops on landing. Row 6 drifts the unit sideways where canMove
   * allows. Falling below the map kills, and for the player lets the camera follow past the
   * bottom.
   */
  private final void applyGravity(int unit) {
    if (isGrounded(unit)) {
      checkHazard(unit);
      if (unit == 0) {
        checkContacts(unit, false);
      }
      return;
    }
    int fall = Math.abs(units[7][unit]);
    if (fall <= 0) {
      fall = 1;
    }
    units[7][unit] = fall + 2;
    if (fall > cellH) {
      fall = cellH;
    }
    for (int step = 0; step < fall; step++) {
      if (!isGrounded(unit)) {
        units[2][unit]++;
      }
    }
    int dx = units[6][unit];
    if (dx != 0 && canMove(unit, units[1][unit] + dx, units[2][unit])) {
      units[1][unit] = units[1][unit] + dx;
    }
    if (unit == 0) {
      checkContacts(unit, true);
    }
    if (units[2][unit] > mapHeight) {
      kill(unit);
      if (unit == 0) {
        clampScroll = false;
      }
    }
  }

  /**
   * Applies gravity to non-flyers not in a jump, either within 277 pixels of the player or still
   * airborne by their last isGrounded result; in freeMove mode the player is skipped.
   */
  private final void updateFalling() {
    int playerX = units[1][0];
    int playerY = units[2][0];
    int first = 0;
    if (freeMove) {
      first = 1;
    }
    for (int i = first; i < maxUnits; i++) {
      if ((units[0][i] != 0 & units[3][i] <= 0 & units[0][i] != flyerType)
          && (Math.abs(units[1][i] - playerX) < 277 & Math.abs(units[2][i] - playerY) < 277 | !onGround(i))) {
        applyGravity(i);
      }
    }
  }

  /**
   * A unit is grounded when its top equals the ground top, and within 1 pixel it is snapped onto
   * it. The player's landing, meaning the change from not grounded, spawns one dust effect. The
   * cell, ground tile and grounded flag go into rows 20 to 22 and 19 for onGround and the movement
   * code.
   */
  private final boolean isGrounded(int unit) {
    int[] ground = groundUnder(unit);
    boolean grounded = ground[0] == ground[1];
    if (!grounded && Math.abs(ground[0] - ground[1]) < 2) {
      units[2][unit] = ground[1];
      grounded = true;
    }
    if (unit == 0) {
      if (grounded & !wasGrounded) {
        addEffect(144 - tileBase, 1, units[1][unit] + cellHalfW, units[2][unit] + cellHalfH, 100, 0, 0);
      }
      wasGrounded = grounded;
    }
    units[20][unit] = ground[2];
    units[21][unit] = ground[3];
    units[22][unit] = ground[4];
    if (grounded) {
      units[19][unit] = 1;
    } else {
      units[19][unit] = 0;
    }
    return grounded;
  }

  private final boolean onGround(int unit) {
    return units[19][unit] > 0;
  }

  /**
   * Only the live player is hurt by ground tile 43: 2 health per check, scaled by difficulty in
   * damage.
   */
  private final void checkHazard(int unit) {
    if (unit > 0 | units[12][unit] <= 0) {
      return;
    }
    switch (units[22][unit]) {
      case 43:
        damage(-1, unit, 2);
        break;
      default:
        break;
    }
  }

  /**
   * The unit's cell must stay within the map width. A higher floor up to half a cell is a step the
   * unit climbs at once, e.g. from y 100 to ground 95; a higher floor than that blocks. Enemies
   * are also blocked by a drop of more than half a cell, so they stay on their ledge; the player
   * can walk off.
   */
  private final boolean canMoveTo(int unit, int x, int y, int step) {
    boolean allowed = false;
    boolean isEnemy = unit > 0;
    if (x >= 0 & x + cellW <= mapWidth) {
      allowed = true;
      int currentY = units[2][unit];
      int[] ground = groundAt(x, y);
      units[22][unit] = ground[4];
      if (ground[1] < currentY | isEnemy & ground[1] > currentY) {
        if (Math.abs(currentY - ground[1]) <= cellHalfH) {
          if (ground[1] < currentY) {
            units[2][unit] = ground[1];
          }
        } else {
          allowed = false;
        }
      }
    }
    return allowed;
  }

  private final boolean canMove(int unit, int x, int y) {
    return canMoveTo(unit, x, y, 0);
  }

  /**
   * Vibrates 110 ms and blocks the calling thread for 100 ms.
   */
  final void vibrate() {
    if (GameData.vibrationOn) {
      try {
        Display.getDisplay(tr.midlet).vibrate(110);
        Thread.sleep(100L);
      } catch (Exception e) {}
    }
  }

  /**
   * Fires from the muzzle position. The size comes from the sprite image, or half a cell if that
   * fails; flyers shoot straight down at half a cell per tick, and units facing left shift the
   * shot left by its width and send it left. The first free slot is used, and the shot is dropped
   * if there is none.
   */
  private final void fire(int unit) {
    int sprite = shotSprite(unit, true);
    int power = shotDamage(sprite);
    int[] muzzle = muzzlePosition(unit);
    int x = muzzle[0];
    int y = muzzle[1];
    int dx = this.cellW;
    int dy = 0;
    int width = this.cellHalfW;
    int height = this.cellHalfH;
    try {
      width = tileImages[sprite].getWidth();
      height = tileImages[sprite].getHeight();
    } catch (Exception e) {}
    if (units[0][unit] == flyerType) {
      dx = 0;
      dy = this.cellHalfH;
    } else if (units[4][unit] > 0) {
      x -= width;
      dx = -dx;
    }
    int slot = 0;
    while (slot < maxShots) {
      if (shots[0][slot] > 0) {
        slot++;
        continue;
      }
      shots[0][slot] = sprite;
      shots[1][slot] = x;
      shots[2][slot] = y;
      shots[3][slot] = dx;
      shots[4][slot] = dy;
      shots[5][slot] = width;
      shots[6][slot] = height;
      shots[7][slot] = 0;
      shots[8][slot] = 0;
      shots[9][slot] = power;
      break;
    }
  }

  /**
   * Draws on-screen shots as sprite + row 7, mirrored when moving left, and counts paints in row 8
   * for every live shot, which moveShot uses to end sprite 116.
   */
  private final void paintShots(Graphics graphics) {
    for (int i = 0; i < maxShots; i++) {
      int sprite = shots[0][i];
      if (sprite > 0) {
        int x = shots[1][i] - scrollX;
        int y = shots[2][i] - scrollY + viewTop;
        if (x >= -cellW & x <= canvasWidth & y >= -cellH & y <= viewHeight + viewTop) {
          drawSprite(graphics, sprite + shots[7][i], x, y, shots[3][i] < 0);
        }
        shots[8][i]++;
      }
    }
  }

  /**
   * Creates flakes on first use, about 60 per 16384 square pixels, e.g. 176 × 208 gives 134.
   * Flakes live in screen space: each moves by its speed plus the shared drift, minus the camera's
   * movement since the last paint, so the snow follows the scrolled world, and wraps around the
   * view. Flakes whose speeds are both zero are never drawn.
   */
  final void paintSnow(Graphics graphics, int scenery) {
    if (snow == null) {
      snow = new int[5][60 * canvasWidth * viewHeight / 16384];
      for (int i = 0; i < snow[0].length; i++) {
        snow[0][i] = 1 + Math.abs(random.nextInt() % 2);
        snow[1][i] = Math.abs(random.nextInt() % canvasWidth);
        snow[2][i] = Math.abs(random.nextInt() % viewHeight);
        snow[3][i] = random.nextInt() % cellHalfW >> 1;
        snow[4][i] = 2 + Math.abs(random.nextInt() % cellHalfH);
      }
      resetSnowfall();
    }
    int count = snow[0].length;
    graphics.setColor(16777215);
    int shiftX = scrollX - lastSnowX;
    int shiftY = scrollY - lastSnowY;
    lastSnowX = scrollX;
    lastSnowY = scrollY;
    for (int i = 0; i < count; i++) {
      if (snow[0][i] > 0 && !(snow[3][i] == 0 & snow[4][i] == 0)) {
        graphics.fillRect(snow[1][i], snow[2][i] + viewTop, snow[0][i], snow[0][i]);
        snow[1][i] += snow[3][i] - shiftX + snowDrift;
        snow[2][i] += snow[4][i] - shiftY;
        while (snow[2][i] < 0) {
          snow[2][i] += viewHeight;
        }
        while (snow[2][i] > viewHeight) {
          snow[2][i] -= viewHeight;
        }
        if (snow[1][i] < 0) {
          snow[1][i] += canvasWidth;
        }
        if (snow[1][i] > canvasWidth) {
          snow[1][i] -= canvasWidth;
        }
      }
    }
  }

  /**
   * Paints from the last slot down, so the player in slot 0 is drawn on top. Units within margins
   * of the view are drawn, and row 18 counts their frames on screen up to 100; off screen it
   * resets to 0, which updateAttacks reads.
   */
  private final void paintUnits(Graphics graphics) {
    for (int i = maxUnits - 1; i >= 0; i--) {
      if (units[0][i] != 0) {
        int x = units[1][i] - scrollX;
        int y = units[2][i] - scrollY + viewTop;
        if (x >= -cellW & x <= canvasWidth + cellW & y >= -unitMarginTop & y <= viewHeight + viewTop + cellH) {
          paintUnit(graphics, i, x, y);
          // Muzzle flash while attacking.
          if (units[0][i] > 0 && (units[5][i] > attackState & units[5][i] <= attackState + 2)) {
            int[] muzzle = muzzlePosition(i);
            int flashX = muzzle[0] - scrollX;
            int flashY = muzzle[1] - scrollY + viewTop - 3;
            // The flash sprite sits 2 indexes below the shot sprite, e.g. 94 for the player's 96;
            // state 9 adds its next frame 14 pixels higher.
            int flash = shotSprite(i, false) - 2;
            boolean mirrored = units[4][i] > 0;
            try {
              if (units[0][i] != flyerType && mirrored) {
                flashX -= tileImages[flash].getWidth();
              }
            } catch (Exception e) {}
            drawSprite(graphics, flash, flashX, flashY, mirrored);
            if (units[5][i] > attackState + 1) {
              drawSprite(graphics, flash + 1, flashX, flashY - 14, mirrored);
            }
          }
          if (units[18][i] < 100) {
            units[18][i]++;
          }
        } else {
          units[18][i] = 0;
        }
      }
    }
  }

  /**
   * The cooldown is shared by all enemies: after one starts an attack no other may for 737 - 30 ×
   * level ms, e.g. 587 ms on level 5. A flyer also gives up every other attack it is granted.
   */
  private final void tryAttack(int unit) {
    long now = System.currentTimeMillis();
    if (now < lastAttack + 737L - GameData.level * 30) {
      return;
    }
    lastAttack = now;
    if (units[0][unit] == flyerType) {
      flyerSkip = !flyerSkip;
      if (flyerSkip) {
        return;
      }
    }
    units[8][unit] = -1;
    units[5][unit] = attackState;
  }

  /**
   * The muzzle is a cell ahead of the unit's centre and half a cell up, mirrored for left facing;
   * for a flyer it is just under its cell, 7 pixels left of centre.
   */
  private final int[] muzzlePosition(int unit) {
    int[] result = new int[2];
    int x = units[1][unit] + cellHalfW;
    int y = units[2][unit] + cellHalfH;
    int dx = this.cellW;
    int dy = -cellHalfH;
    if (units[4][unit] > 0) {
      dx = -dx;
    }
    if (units[0][unit] == flyerType) {
      dx = 0;
      dy = 0;
      x = units[1][unit] + cellHalfW - 7;
      y = units[2][unit] + cellH;
    }
    result[0] = x + dx;
    result[1] = y + dy;
    return result;
  }

  /**
   * Each camera move is cameraStep pixels; followPlayer and keepPlayerInView call these in loops
   * with their own step limits.
   */
  private final void scrollDown() {
    scrollY += cameraStep;
  }

  private final void scrollLeft() {
    scrollX -= cameraStep;
  }

  private final void scrollRight() {
    scrollX += cameraStep;
  }

  private final void scrollUp() {
    scrollY -= cameraStep;
  }
}
