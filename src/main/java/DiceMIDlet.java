import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start class: the phone calls it to start and to end the game. */
public final class DiceMIDlet extends MIDlet {
    private Screen screen;

    protected void startApp() {
        // startApp runs again after a pause, so only the first call builds the screen and starts
        // its loop.
        boolean first = screen == null;
        if (first)
            screen = new Screen(this);
        Display.getDisplay(this).setCurrent(screen);
        if (first)
            new Thread(screen).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Screen.saveState();
    }
}
