/*
 * Draws and runs the main menu and the page shown after the last level. update() runs once per
 * frame: it repaints through the canvas and acts on the one key that handleKeyPress stored since
 * the previous frame. So a key pressed and released between frames still counts. Page 0 lists the
 * items from firstItem through EXIT, and selection is an offset from firstItem. Each choice
 * changes a setting in GameData or GameCanvas and saves the record. Continue and New game hand
 * control back through canvas.closeMenu().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The main menu (page 0) and the page shown when the game is completed (page 1).
// Its texts are groups 0 and 1 of GameCanvas.texts.
public class GameMenu {
  /**
   * These item numbers give both the order on screen and the index into text group 0. label() also
   * reads entries EXIT+1 to EXIT+5 of that group for the on/off and difficulty words.
   */
  static final int CONTINUE = 0;
  static final int NEW_GAME = 1;
  static final int LEVEL = 2;
  static final int DIFFICULTY = 3;
  static final int SOUND = 4;
  static final int VIBRATION = 5;
  static final int EXIT = 6;
  /**
   * Set from outside this class; paintBackground and draw centre everything on these values.
   */
  static int screenWidth;
  static int screenHeight;
  /**
   * Set by init(), which has to run before any label is measured, because MenuFont measures with
   * this font.
   */
  static Font systemFont;
  static MenuFont font;
  GameCanvas canvas;
  int page;
  /**
   * An offset from firstItem, from 0 up to the item count minus one.
   */
  int selection;
  int firstItem;
  /**
   * Only the latest press is kept, and 0 means none.
   */
  int pressedKey;

  static void init() {
    systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    font = new MenuFont();
  }

  static void paintBackground(Graphics graphics) {
    // The clip is widened to the whole screen first, so that a clip left by earlier drawing cannot
    // cut the fill short.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(10, 30, 60);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  GameMenu(GameCanvas canvas) {
    this.canvas = canvas;
  }

  void reset() {
    page = 0;
  }

  // Plays the menu music and opens the current page.
  void show() {
    // The tests find clip number musicCount started while the menu shows.
    GameCanvas.playSound(GameCanvas.musicCount);
    showPage();
  }

  // Continue is offered only while a game is saved.
  void showPage() {
    selection = 0;
    // Without a saved game the list starts at New game and has six items instead of seven.
    firstItem = NEW_GAME;
    if (GameData.savedGame != 0) {
      firstItem = CONTINUE;
    }
  }

  void handleKeyPress(int key) {
    pressedKey = key;
  }

  /**
   * Menu choices act on presses only.
   */
  void handleKeyRelease(int key) {}

  // Repaints, acts on the key pressed since the last call and waits one frame.
  void update() {
    canvas.repaint();
    canvas.serviceRepaints();
    int key = pressedKey;
    pressedKey = 0;
    // The count is 7 with Continue and 6 without it.
    int count = EXIT + 1 - firstItem;
    if (page == 1) {
      // On the completion page any key returns to the main page.
      if (key != 0) {
        page = 0;
        showPage();
      }
    } else if (key == -1 | key == Canvas.KEY_NUM2) {
      // Adding count keeps the sum positive before the remainder is taken. For example, with seven
      // items, selection 0 gives (0+7-1)%7 = 6, which wraps to Exit.
      selection = (selection + count - 1) % count;
    } else if (key == -2 | key == Canvas.KEY_NUM8) {
      selection = (selection + 1) % count;
    } else if (key == Canvas.KEY_NUM5 | key == -5 | key == -6) {
      // The offset is turned back into an item number; with no saved game, offset 0 is NEW_GAME.
      select(firstItem + selection);
    }
    try {
      // The sleep sets the pace of about ten menu frames a second.
      Thread.sleep(99L);
    } catch (Exception e) {}
  }

  private void select(int item) {
    switch (item) {
      case CONTINUE:
        GameData.level = GameData.savedLevel;
        canvas.closeMenu();
        break;
      case NEW_GAME:
        // Clearing savedGame drops Continue the next time the page opens, and the kill tally
        // starts again.
        GameData.savedGame = 0;
        GameCanvas.totalKills = 0;
        canvas.closeMenu();
        break;
      case LEVEL:
        // The level cycles through 1..maxLevel. With maxLevel 3: 1 gives 2, and 3 gives 3%3+1 = 1.
        GameData.level = GameData.level % GameData.maxLevel + 1;
        break;
      case DIFFICULTY:
        GameCanvas.difficulty = (byte) ((GameCanvas.difficulty + 1) % 3);
        break;
      case SOUND:
        GameData.soundOn = !GameData.soundOn;
        // The clips are released and the menu music is asked for again under the new setting.
        GameCanvas.releaseSounds();
        GameCanvas.playSound(GameCanvas.musicCount);
        break;
      case VIBRATION:
        GameData.vibrationOn = !GameData.vibrationOn;
        break;
      default:
        // Exit returns at once, so it is the one choice that does not save.
        tr.quit();
        return;
    }
    // Every other choice is written to the record store straight away, so settings survive a
    // restart of the MIDlet.
    GameData.save();
  }

  /**
   * For example, difficulty 1 reads texts[EXIT+4], and sound on reads texts[EXIT+1] while off
   * reads texts[EXIT+2].
   */
  private String label(int item) {
    String[] texts = GameCanvas.texts[0];
    StringBuffer label = new StringBuffer().append(texts[item]);
    if (item == LEVEL) {
      label.append(": ").append(GameData.level);
    }
    if (item == DIFFICULTY) {
      label.append(": ").append(texts[EXIT + 3 + GameCanvas.difficulty]);
    }
    if (item == SOUND | item == VIBRATION) {
      boolean on = item == SOUND ? GameData.soundOn : GameData.vibrationOn;
      label.append(": ").append(texts[on ? EXIT + 1 : EXIT + 2]);
    }
    return label.toString();
  }

  void draw(Graphics graphics) {
    paintBackground(graphics);
    graphics.setFont(systemFont);
    int lineHeight = font.getHeight() + 3;
    if (page == 1) {
      String[] texts = GameCanvas.texts[1];
      // The extra line in the count leaves room for the kill total drawn under the texts.
      int y = (screenHeight - lineHeight * (texts.length + 1)) / 2;
      graphics.setColor(16777215);
      for (int i = 0; i < texts.length; i++) {
        font.drawString(graphics, texts[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight;
      }
      font.drawString(graphics, String.valueOf(GameCanvas.totalKills), screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      return;
    }
    int count = EXIT + 1 - firstItem;
    // The box is as wide as the widest label, so every item fits inside its 7-pixel border.
    int width = 0;
    for (int i = 0; i < count; i++) {
      width = Math.max(width, font.stringWidth(label(firstItem + i)));
    }
    int border = 7;
    int left = (screenWidth - width) / 2;
    int y = (screenHeight - lineHeight * count) / 2;
    graphics.setColor(0, 93, 175);
    graphics.fillRect(left - border, y - border, width + border + border, lineHeight * count + border + border);
    graphics.setColor(0);
    // The outline is one pixel smaller than the fill because drawRect covers width+1 by height+1
    // pixels.
    graphics.drawRect(left - border, y - border, width + border + border - 1, lineHeight * count + border + border - 1);
    for (int i = 0; i < count; i++) {
      if (i == selection) {
        graphics.setColor(0, 34, 69);
        // The highlight sits inside the outline, one pixel in from each side.
        graphics.fillRect(left - border + 1, y - 1, width + border + border - 2, lineHeight - 1);
      }
      graphics.setColor(16777215);
      font.drawString(graphics, label(firstItem + i), left, y, Graphics.TOP | Graphics.LEFT);
      y += lineHeight;
    }
  }
}
