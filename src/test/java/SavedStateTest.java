/*
 * Checks that Exit writes a state record holding the player counts, the tips setting and the
 * names, and that the next start loads it again.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** Jobs 12 and 16: the state record written on exit and read at the next start. */
public class SavedStateTest {
    @Before
    public void startGame() {
        Phone.start();
    }

    @Test
    public void countsTipsAndNamesSurviveRestarts() {
        Phone.set("playerCount", 1);
        Phone.set("aiCount", 0);
        Phone.set("tipsOn", (byte) 0);
        Phone.choose("Play");
        // These presses raise players to 2 and computers to 1, and key 52 makes g the first name.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        Phone.choose("Next");
        Phone.press(Phone.DOWN, Phone.FIRE, 52, Phone.POUND);
        Phone.choose("Back");
        Phone.choose("Back");
        Phone.choose("Options");
        Phone.choose("Tips off");
        Phone.choose("Back");
        Phone.choose("Exit");
        // Overwriting the fields before each restart means the asserted values can only come from
        // the record, and the second Exit shows that a loaded record saves again unchanged.
        Phone.set("playerCount", 1);
        Phone.set("aiCount", 0);
        Phone.set("tipsOn", (byte) 0);
        Phone.set("savedNames", null);
        Phone.restart();
        Phone.choose("Exit");
        Phone.restart();
        assertEquals(2, Phone.get("playerCount"));
        assertEquals(1, Phone.get("aiCount"));
        assertEquals((byte) 1, Phone.get("tipsOn"));
        assertArrayEquals(new String[] { "g", null, null, null, null, null, null, null },
                (String[]) Phone.get("savedNames"));
    }

    @Test
    public void exitSavesStateAndStopsTheLoop() throws IOException {
        Phone.set("playerCount", 3);
        Phone.choose("Exit");
        assertFalse((Boolean) Phone.get(Phone.screen, "running"));
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Screen.readRecord("state")));
        assertEquals(3, record.readInt());
    }

    @Test
    public void stateWithUnreadableNamesIsSavedWhole() {
        // Counts 2 and 1 followed by a single name byte; Exit still writes a full 17-byte record.
        Screen.writeRecord("state", new byte[] { 0, 0, 0, 2, 0, 0, 0, 1, 1 });
        Phone.restart();
        Phone.choose("Exit");
        assertEquals(17, Screen.readRecord("state").length);
    }
}
