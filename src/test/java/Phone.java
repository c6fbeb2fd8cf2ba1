import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless phone, in this JVM, and plays it with its keys. */
class Phone {
    /**
     * Key codes of MicroEmulator's default phone; POUND is '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, POUND = 35;
    static Screen screen;

    // the game started by the phone once a JVM, back at the main menu
    static Screen start() {
        // One headless emulator a JVM. Later tests reuse its Screen after pause, sound and menu
        // are reset.
        if (screen == null) {
            // Runs the MIDlet in this JVM, so the tests read the game's own static fields.
            Headless.main(new String[] { "--usesystemclassloader", "DiceMIDlet" });
            screen = (Screen) get(Screen.class, "screen");
        }
        set(Screen.class, "paused", false);
        Screen.soundSetting = 0;
        Screen.stopAll();
        return screen;
    }

    // the game started again, as after an exit: a new MIDlet reads the saved state
    static void restart() {
        new DiceMIDlet().startApp();
        screen = (Screen) get(Screen.class, "screen");
    }

    static int state() {
        return (Integer) get("state");
    }

    static int mode() {
        return (Integer) get(Screen.class, "mode");
    }

    static boolean humanTurn() {
        int[] order = (int[]) get("playerOrder");
        // Seats below playerCount are humans.
        return order[(Integer) get("currentPlayer")] < (Integer) get("playerCount");
    }

    // a new game from the main menu with the counts set through the menus' keys
    static void newGame(int humans, int computers) {
        set("playerCount", 1);
        set("aiCount", 0);
        choose("Play");
        press(DOWN);
        for (int i = 1; i < humans; i++)
            press(RIGHT);
        press(DOWN);
        for (int i = 0; i < computers; i++)
            press(RIGHT);
        choose("Next");
        choose("Start");
    }

    // plays on through the draw, the overviews and the computers' turns until a human rolls
    static void toHumanRoll() {
        // The 5000 steps bound the loop, so a stuck game fails instead of hanging.
        for (int i = 0; i < 5000; i++) {
            int state = state();
            if (state == 1 && humanTurn())
                return;
            // Fire where the game waits for a key; otherwise ticks let animations and computer
            // turns run.
            if (state == 0 || state == 8 && (Integer) get("spinTimer") <= 0)
                press(FIRE);
            else
                Screen.tick();
        }
        throw new AssertionError("no human turn");
    }

    // rolls the dice with the roll button and waits for them to land
    static void roll() {
        int rolls = (Byte) get("rollsTaken");
        set("focusIndex", 11);
        press(FIRE);
        // Waits for the count to rise by one, not just for state 1, which already held before the
        // press.
        until(() -> state() == 1 && (Byte) get("rollsTaken") == rolls + 1);
    }

    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 5000; i++) {
            if (condition.getAsBoolean())
                return;
            Screen.tick();
        }
        throw new AssertionError("waited in vain");
    }

    // what the loop drew last
    static int[] pixels() {
        Image image = (Image) get(screen, "buffer");
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        synchronized (Screen.class) {
            image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }
        return rgb;
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Released at once, so keyRepeated never fires and lastCode is 0 again. One tick then
            // lets the game react.
            screen.keyPressed(key);
            screen.keyReleased(key);
            Screen.tick();
        }
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++)
            Screen.tick();
    }

    // the label of the menu item at the index of Screen.sequence
    static String label(int index) {
        // Calls the private Screen.label through reflection with the byte id.
        return (String) call(Screen.class, "label", Screen.sequence[index]);
    }

    // chooses the item with that label in the menu shown, searching from the top
    static void choose(String label) {
        // Presses UP until the focus stops moving, which is the first item.
        for (int index = -1; index != Screen.sequenceIndex;) {
            index = Screen.sequenceIndex;
            press(UP);
        }
        while (!label(Screen.sequenceIndex).equals(label)) {
            int index = Screen.sequenceIndex;
            press(DOWN);
            // A focus that no longer moves means the menu ended without that label.
            if (index == Screen.sequenceIndex)
                throw new AssertionError("no item " + label);
        }
        press(FIRE);
    }

    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A Class owner means a static field, read with a null instance.
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(DiceGame.class, name);
    }

    static void set(String name, Object value) {
        set(DiceGame.class, name, value);
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Class<?> type, String name, Object... args) {
        for (Method method : type.getDeclaredMethods()) {
            // Takes the first method with that name and argument count; overloads of equal count
            // are not told apart.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Object call(String name, Object... args) {
        return call(DiceGame.class, name, args);
    }
}
