/*
 * Keeps the constructor's display in a static field so the static play can vibrate it.
 */
import javax.microedition.lcdui.Display;

/** The phone's vibration. */
public final class Board {
    private static Display display;

    public Board(Display display) {
        Board.display = display;
    }

    public static void play(int millis) {
        display.vibrate(millis);
    }
}
