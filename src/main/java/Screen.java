/*
 * Runs the game loop on its own thread. Each tick draws the current mode (game, help text, menu or
 * score list) into an offscreen image while holding the class lock, and paint copies that image
 * under the same lock. Keys pass through handle, which forwards them to DiceGame by mode. Menu
 * choices come back through step and choose, which switch mode and window. The constructor must
 * run first: it sets the static screen and the shared services before loading saved state and
 * scores from the first record of their stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The full-screen canvas. Its loop draws the game, a menu, the help text or the high-score list
 * into an offscreen image and shows it; keys go to the same part of the game.
 */
public final class Screen extends Canvas implements Runnable {
    public static ScoreBoard scores;
    public static Board board;
    public static SoundPlayer sound;
    public static Localizer strings;
    public static Menu menu;
    public static Font font;

    // the menu shown: item ids, -1 at the ends and in gaps
    public static byte[] sequence;
    public static int sequenceIndex, itemCount;
    // 1 sound off, 0 on
    public static int soundSetting;

    // the Screen's own menu items
    private static final byte CONTINUE = 4, HELP = 5, HIGH_SCORES = 6, EXIT = 7;
    private static final byte LIST = 40;
    private static final int MENU = 0, GAME = 1, HELP_TEXT = 2, SCORE_LIST = 3;

    private static Screen screen;
    /**
     * window is the menu screen DiceGame last returned, 1 being the main menu. delay is the target
     * tick period in milliseconds.
     */
    private static int mode, window, delay = 100;
    /**
     * full asks the next tick for a full repaint. paused makes showMain offer Continue.
     */
    private static boolean paused, full = true;

    private final DiceMIDlet midlet;
    private boolean running = true;
    private final Image buffer;
    private final Graphics graphics;

    public Screen(DiceMIDlet midlet) {
        this.midlet = midlet;
        // Set first so the static tick, choose and drawScores can reach this instance.
        screen = this;
        setFullScreenMode(true);
        scores = new ScoreBoard();
        board = new Board(Display.getDisplay(midlet));
        sound = new SoundPlayer();
        strings = new Localizer();
        menu = new Menu();
        font = Font.getDefaultFont();
        buffer = Image.createImage(getWidth(), getHeight());
        graphics = buffer.getGraphics();
        DiceGame.setScreenSize(getWidth(), getHeight());
        byte[] state = readRecord("state");
        if (state != null)
            DiceGame.loadState(new DataInputStream(new ByteArrayInputStream(state)));
        // An empty score table is seeded by the game.
        if (scores.count == 0)
            DiceGame.initScores();
        DiceGame.initGame();
        showMain();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Sleeps for what remains of the period, at least 1 ms. A 30 ms tick with delay 100
            // sleeps 70 ms, and a 120 ms tick sleeps 1 ms.
            long rest = delay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(rest, 1));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized on the class like paint and handle, so drawing, copying and key handling do not
     * interleave.
     */
    static synchronized void tick() {
        Graphics g = screen.graphics;
        if (mode == GAME) {
            DiceGame.update();
            DiceGame.paintMain(g, full);
        } else if (mode == HELP_TEXT) {
            DiceGame.paintMenuScreen(g, full);
        } else {
            DiceGame.paint(g);
            if (mode == MENU)
                DiceGame.paintScript(g);
            else
                drawScores(g);
        }
        // Stays false after this tick until choose or redraw sets it again.
        full = false;
    }

    protected void paint(Graphics g) {
        synchronized (Screen.class) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int key) {
        KeyInput.lastCode = key;
        handle(key);
    }

    protected void keyRepeated(int key) {
        // Repeats only the key still held, because keyReleased zeroes lastCode.
        if (key == KeyInput.lastCode)
            handle(key);
    }

    protected void keyReleased(int key) {
        KeyInput.lastCode = 0;
    }

    private static synchronized void handle(int key) {
        if (mode == GAME) {
            // A soft key leaves the game paused, so the main menu comes back with Continue.
            if (KeyInput.isSpecial(key)) {
                DiceGame.stopMusic();
                paused = true;
                showMain();
            } else
                DiceGame.handleKey(key);
        } else if (mode == MENU)
            DiceGame.handleMenuInput(key, window);
        else if (mode == HELP_TEXT)
            DiceGame.handleMenuKey(key);
        else
            showMain();
    }

    // moves the focus over the items (inner -1 entries are gaps) or chooses the focused one
    public static void step(int key, byte[] items, byte flags) {
        if (KeyInput.isFire(key)) {
            choose(items[sequenceIndex]);
            return;
        }
        // Only isLeft and isRight keys move the focus, one step back or forward. Any other key
        // leaves direction 0, and the loop does not run.
        int direction = KeyInput.isLeft(key) ? -1 : KeyInput.isRight(key) ? 1 : 0;
        for (int i = sequenceIndex + direction; direction != 0 && i >= 0 && i < items.length; i += direction) {
            // Skips gaps. Going back from index 1, index 0 holds -1 and the array ends there, so
            // the focus stays put.
            if (items[i] >= 0) {
                sequenceIndex = i;
                return;
            }
        }
    }

    private static void choose(int item) {
        switch (item) {
        // Items 10 and 12 toggle sound and cycle the locale without leaving the menu.
        case 10:
            soundSetting ^= 1;
            // Turning sound off stops the playing tune. Turning it on starts nothing.
            if (soundSetting == 1)
                sound.stop();
            return;
        case 12:
            Localizer.next();
            return;
        case HELP:
            mode = HELP_TEXT;
            full = true;
            return;
        case HIGH_SCORES:
            mode = SCORE_LIST;
            return;
        case EXIT:
            saveState();
            // State is saved before the loop stops and the platform is told the MIDlet is done.
            screen.running = false;
            screen.midlet.notifyDestroyed();
            return;
        }
        // Other items go to the game, which returns the next window: 1 is the main menu, 2 is
        // play, and LIST is the scores. Any other value keeps menu mode with the new window.
        window = DiceGame.handleMenuCommand(window, item);
        if (window == 1) {
            showMain();
        } else if (window == 2) {
            // Item 2 starts a new game. Any other item that reaches window 2 restarts the round.
            if (item == 2)
                DiceGame.startNewGame();
            else
                DiceGame.restartRound();
            mode = GAME;
            full = true;
        } else if (window == LIST) {
            mode = SCORE_LIST;
        }
    }

    // the game is over or goes on (paused), and the item runs as if chosen in the window
    public static void setWindow(boolean paused, int index, int window, int item) {
        Screen.paused = paused;
        Screen.window = window;
        // choose reads the window just set, so it must come after the assignment.
        choose(item);
    }

    public static void stopAll() {
        showMain();
    }

    public static void redraw() {
        full = true;
    }

    public static void setDelay(int millis) {
        delay = millis;
    }

    private static void showMain() {
        mode = MENU;
        window = 1;
        sequence = paused ? new byte[] { -1, CONTINUE, 55, 60, HELP, HIGH_SCORES, EXIT, -1 }
                : new byte[] { -1, 55, 60, HELP, HIGH_SCORES, EXIT, -1 };
        // Counts the items between the two -1 ends: 6 when paused, 5 otherwise.
        itemCount = sequence.length - 2;
        sequenceIndex = 1;
    }

    // the items as lines centred in the box, the focused one marked with an arrow; the system
    // font draws in its own colour
    public static void drawMenu(Graphics g, byte[] items, int x, int y, int w, int h, int anchor,
            int colour, int selectedColour, int count) {
        int height = GfxUtil.fontHeight(null);
        // With h 100, count 5 and height 14, lineStep is min(20, 18) = 18. Then y moves down by
        // (100 - 90) >> 1 = 5 to centre the block.
        int lineStep = Math.min(h / count, height + 4);
        y += (h - lineStep * count) >> 1;
        for (int i = 0; i < items.length; i++) {
            if (items[i] < 0)
                continue;
            String label = label(items[i]);
            GfxUtil.drawText(g, label, x + (w >> 1), y, anchor);
            if (i == sequenceIndex) {
                Image arrow = DiceGame.rightArrow;
                // The arrow sits 4 pixels left of the centred label and is centred vertically on
                // the text line.
                GfxUtil.drawImage(g, arrow, x + ((w - GfxUtil.stringWidth(null, label)) >> 1) - arrow.getWidth() - 4,
                        y + ((height - arrow.getHeight()) >> 1), 0);
            }
            y += lineStep;
        }
    }

    private static String label(int item) {
        switch (item) {
        case CONTINUE:
            return Localizer.getText("mco");
        case HELP:
            return Localizer.getText("mhe");
        case HIGH_SCORES:
            return Localizer.getText("mhs");
        case EXIT:
            return Localizer.getText("mex");
        }
        // Items other than the four fixed ones are named by the game for the current window.
        return DiceGame.menuLabel(item, window);
    }

    private static void drawScores(Graphics g) {
        GfxUtil.setFont(0);
        GfxUtil.setColor(g, 0xffffff);
        int height = GfxUtil.fontHeight(null);
        // The list starts below the two header images.
        int y = DiceGame.headerImages[0].getHeight() + DiceGame.headerImages[1].getHeight();
        for (int i = 0; i < scores.count; i++, y += height) {
            String points = "" + scores.points[i];
            GfxUtil.drawText(g, (i + 1) + ". " + scores.names[i], 10, y, 0);
            // Points are right-aligned 10 pixels from the screen edge.
            GfxUtil.drawText(g, points, screen.getWidth() - 10 - GfxUtil.stringWidth(null, points), y, 0);
        }
    }

    static void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DiceGame.saveState(new DataOutputStream(bytes));
        writeRecord("state", bytes.toByteArray());
    }

    // the first record of the store, or null
    static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Only record 1 is used. An empty store gives null, the same as a failure.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Overwrites record 1 when the store has records; otherwise it adds the first one.
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
