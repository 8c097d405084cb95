/*
 * Loads JAR resources as fixed-length byte arrays or as grouped text lines; both readers go
 * through readAll, which catches any failure and returns whatever bytes arrived, so a missing
 * resource gives an empty array instead of an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// Reads the game's resources from the JAR.
public class Resources {
  // Exactly length bytes of the resource, zero-filled where it is shorter or missing.
  byte[] readBytes(String name, int length) {
    byte[] data = new byte[length];
    byte[] all = readAll(name);
    System.arraycopy(all, 0, data, 0, Math.min(all.length, length));
    return data;
  }

  // A text resource of lines, in groups parted by an empty line.
  String[][] readStrings(String name) {
    String text = "";
    try {
      text = new String(readAll(name), "UTF-8");
    } catch (Exception e) {}
    Vector groups = new Vector();
    Vector lines = new Vector();
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      // trim also drops a trailing carriage return, so CRLF files split the same as LF files.
      String line = text.substring(start, end).trim();
      start = end + 1;
      if (line.length() > 0) {
        lines.addElement(line);
      }
      // A group closes at a blank line or at the end of the text; the size check stops runs of
      // blank lines from adding empty groups, so "a\nb\n\n\nc" gives {a,b} and {c}.
      if ((line.length() == 0 | start >= text.length()) && lines.size() > 0) {
        String[] group = new String[lines.size()];
        lines.copyInto(group);
        groups.addElement(group);
        lines.removeAllElements();
      }
    }
    String[][] result = new String[groups.size()][];
    groups.copyInto(result);
    return result;
  }

  private byte[] readAll(String name) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
      byte[] chunk = new byte[512];
      // read returns -1 at end of stream, which ends the loop.
      for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
        out.write(chunk, 0, n);
      }
      in.close();
    } catch (Exception e) {}
    return out.toByteArray();
  }
}
