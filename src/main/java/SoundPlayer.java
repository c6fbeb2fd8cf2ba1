import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** MIDI tunes from the jar through MMAPI; silent while Screen.soundSetting is 1 (off). */
public final class SoundPlayer {
    private Vector tunes = new Vector();
    private Player playing;

    public int load(String path) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
        } catch (Exception e) {
            // a phone that cannot make the player leaves the game silent
            player = null;
        }
        // A failed tune still takes its id, as null, so later ids follow load order.
        tunes.addElement(player);
        return tunes.size() - 1;
    }

    // loops 0 repeats the tune until it is stopped
    public void play(int id, int loops) {
        Player player = (Player) tunes.elementAt(id);
        // Sound off or an unplayable tune returns silently.
        if (Screen.soundSetting == 1 || player == null)
            return;
        try {
            // MMAPI takes -1 for endless play and rejects 0.
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
            // Only the last tune started is kept for stop.
            playing = player;
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (playing == null)
            return;
        try {
            playing.stop();
        } catch (Exception e) {
        }
        playing = null;
    }
}
