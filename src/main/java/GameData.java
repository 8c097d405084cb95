import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

// The settings and the saved game, kept in one record, and the reader of the game's resources.
public class GameData {
  static boolean soundOn = true;
  static boolean vibrationOn = true;
  static int level = 1;
  static int maxLevel = 1;
  static int savedGame;
  static int savedLevel;
  static byte[] saveBuffer;
  static Resources resources = new Resources();

  // Reads the record into saveBuffer; the settings are taken from it at the first load only,
  // so that a later load keeps what was changed since.
  static void load() {
    // Only a call with no buffer yet counts as the first load.
    boolean first = saveBuffer == null;
    // Each load replaces the buffer, so anything written to the old one and not saved is lost. A
    // record longer than 2048 bytes is cut.
    saveBuffer = new byte[2048];
    try {
      RecordStore store = RecordStore.openRecordStore("snow", true);
      if (store.getNumRecords() > 0) {
        // The store holds at most one record, and the first record added to a store gets ID 1.
        byte[] record = store.getRecord(1);
        System.arraycopy(record, 0, saveBuffer, 0, Math.min(record.length, saveBuffer.length));
        if (first) {
          soundOn = saveBuffer[0] != 0;
          vibrationOn = saveBuffer[1] != 0;
          // Each value is one signed byte, so only 0 to 127 comes back as it was saved.
          level = saveBuffer[2];
          maxLevel = saveBuffer[3];
          GameCanvas.difficulty = saveBuffer[4];
          savedGame = saveBuffer[8];
          savedLevel = saveBuffer[9];
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {}
  }

  /**
   * load() must have run first, because saveBuffer is created only there. All bytes other than 0
   * to 4, 8 and 9 are written back as the buffer holds them.
   */
  static void save() {
    saveBuffer[0] = (byte) (soundOn ? 1 : 0);
    saveBuffer[1] = (byte) (vibrationOn ? 1 : 0);
    saveBuffer[2] = (byte) level;
    saveBuffer[3] = (byte) maxLevel;
    saveBuffer[4] = GameCanvas.difficulty;
    saveBuffer[8] = (byte) savedGame;
    saveBuffer[9] = (byte) savedLevel;
    try {
      RecordStore store = RecordStore.openRecordStore("snow", true);
      // Record 1 is overwritten once it exists, so the store never gets a second record.
      if (store.getNumRecords() > 0) {
        store.setRecord(1, saveBuffer, 0, saveBuffer.length);
      } else {
        store.addRecord(saveBuffer, 0, saveBuffer.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {}
  }

  // Run-length coding: a run of zeros becomes a 0 and the run's length (1 to 255), other bytes stay.
  static byte[] pack(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0;
    while (i < data.length) {
      int run = 0;
      // The cap keeps a length within one byte. For example, 300 zeros become 0 255 0 45.
      for (; i < data.length && data[i] == 0 && run < 255; i++) {
        run++;
      }
      if (run > 0) {
        out.write(0);
        out.write(run);
      } else {
        // write() keeps the low eight bits, so negative bytes pass unchanged.
        out.write(data[i]);
        i++;
      }
    }
    return out.toByteArray();
  }

  // Decodes pack()'s output up to the first 0 0, the zero padding behind it.
  static byte[] unpack(byte[] packed) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // pack() never writes a run of 0, so 0 0 can only be the end mark. The input must end with it,
    // or the reads go past the array. Example: 0 3 7 0 0 gives 0 0 0 7.
    for (int i = 0; packed[i] != 0 | packed[i + 1] != 0; i++) {
      if (packed[i] != 0) {
        out.write(packed[i]);
      } else {
        i++;
        for (int run = GameCanvas.unsigned(packed[i]); run > 0; run--) {
          out.write(0);
        }
      }
    }
    return out.toByteArray();
  }
}
