import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// One MIDI clip from the JAR. Where the phone cannot play it, it stays silent.
public class SoundClip {
  Player player;

  SoundClip(String path) {
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
      player.prefetch();
    } catch (Exception e) {}
  }

  void play() {
    try {
      player.stop();
      player.setMediaTime(0L);
      player.start();
    } catch (Exception e) {}
  }

  void close() {
    try {
      player.close();
    } catch (Exception e) {}
  }
}
