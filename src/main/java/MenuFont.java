import javax.microedition.lcdui.Graphics;

// Measures text by the menu's system font and draws it in the Graphics' current colour and font.
public class MenuFont {
  int stringWidth(String text) {
    return GameMenu.systemFont.stringWidth(text);
  }

  int getHeight() {
    return GameMenu.systemFont.getHeight();
  }

  void drawString(Graphics graphics, String text, int x, int y, int anchor) {
    graphics.drawString(text, x, y, anchor);
  }
}
