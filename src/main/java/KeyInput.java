/**
 * Key codes of the default phone. The direction tests are named by their role in the game's
 * lists, not by the arrow: isLeft is UP (or '2'), isRight DOWN ('8'), isUp LEFT ('4'), isDown
 * RIGHT ('6').
 */
public final class KeyInput {
    // the last key pressed, 0 once released
    public static int lastCode;

    public static boolean isLeft(int key) {
        // Negative codes are the default phone's navigation keys. Positive ones are the digit's
        // character code, 50 for '2'.
        return key == -1 || key == 50;
    }

    public static boolean isRight(int key) {
        return key == -2 || key == 56;
    }

    public static boolean isUp(int key) {
        return key == -3 || key == 52;
    }

    public static boolean isDown(int key) {
        return key == -4 || key == 54;
    }

    public static boolean isFire(int key) {
        return key == -5 || key == 53;
    }

    public static boolean isSpecial(int key) {
        // Either soft key.
        return key == -6 || key == -7;
    }
}
