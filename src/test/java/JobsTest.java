/*
 * JUnit tests that drive the whole game through Phone. Each test starts back at the main menu,
 * presses keys or picks menu items by label, and runs ticks by hand. Results are checked by
 * reading or setting DiceGame's private fields by name. Expected labels are English, so a test
 * that changes the locale restores it. Mode numbers are Screen's: 0 is MENU, 1 GAME, 3 SCORE_LIST.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** One test a job of ../shared/JOBS.md, played with the phone's keys. */
public class JobsTest {
    /**
     * Phone's codes match KeyInput's tests. For example, UP is -1, which isLeft accepts.
     */
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
            FIRE = Phone.FIRE, SOFT = Phone.SOFT;

    @Before
    public void startGame() {
        Phone.start();
    }

    private static int[][] sheet() {
        return (int[][]) Phone.get("scoreSheet");
    }

    /**
     * Counts the cells in the seat's row that differ from -1, the value the tests use to leave a
     * cell open.
     */
    private static int filled(int seat) {
        int count = 0;
        for (int cell : sheet()[seat])
            if (cell != -1)
                count++;
        return count;
    }

    @Test
    public void startShowsMainMenuOverBouncingBackdrop() {
        assertEquals(Arrays.asList("Play", "Options", "Help", "High scores", "Exit"),
                Arrays.asList(Phone.label(1), Phone.label(2), Phone.label(3), Phone.label(4), Phone.label(5)));
        // Cloned so the comparison is against the values from before the three ticks, not against
        // the same array.
        int[] offset = ((int[]) Phone.get("bounceOffset")).clone();
        Phone.ticks(3);
        assertFalse(Arrays.equals(offset, (int[]) Phone.get("bounceOffset")));
    }

    @Test
    public void setupMenuSetsHumansAndComputers() {
        // Counts are set directly. Then each DOWN RIGHT pair raises one of them by one, so 1 human
        // and 1 computer become 2 and 2.
        Phone.set("playerCount", 1);
        Phone.set("aiCount", 1);
        Phone.choose("Play");
        assertEquals("< Players 1 >", Phone.label(2));
        Phone.press(DOWN, RIGHT, DOWN, RIGHT);
        assertEquals("< Players 2 >", Phone.label(2));
        assertEquals("< Computers 2 >", Phone.label(3));
    }

    @Test
    public void nameIsTypedWithMultiTap() {
        Phone.set("playerCount", 2);
        Phone.choose("Play");
        Phone.choose("Next");
        assertEquals(Arrays.asList("Start", "Player names"), Arrays.asList(Phone.label(1), Phone.label(2)));
        Phone.press(DOWN, FIRE, 50, 50);
        Phone.ticks(16);
        Phone.press(51, Phone.POUND);
        assertEquals("bd", Phone.label(3));
    }

    @Test
    public void gameRollsHoldsReleasesAndScores() {
        Phone.newGame(1, 1);
        assertEquals(8, Phone.state());
        Phone.toHumanRoll();
        Phone.press(FIRE);
        // until runs ticks until the condition holds and fails after 5000.
        Phone.until(() -> Phone.state() == 1);
        assertEquals((byte) 1, Phone.get("rollsTaken"));
        // The array is read once and checked after later presses, so the game must toggle it in
        // place.
        boolean[] held = (boolean[]) Phone.get("held");
        // Each UP then FIRE pair reaches the same die: the first pair holds it, the second
        // releases it.
        Phone.press(UP, FIRE);
        assertTrue(held[2]);
        Phone.press(UP, FIRE);
        assertFalse(held[2]);
        byte[] dice = (byte[]) Phone.get("dice");
        int sum = dice[0] + dice[1] + dice[2] + dice[3] + dice[4];
        int seat = (Integer) Phone.get("currentPlayer");
        // This key path must land on cell 11, which must score the sum of all five dice.
        Phone.press(DOWN, DOWN, RIGHT, RIGHT, RIGHT, DOWN, DOWN, FIRE);
        assertEquals(sum, sheet()[seat][11]);
    }

    @Test
    public void tipShowsForFocusedCell() {
        Phone.choose("Options");
        // Choosing the item when it reads "Tips off" changes the setting, so the test does not
        // depend on the saved one.
        if (Phone.label(3).equals("Tips off"))
            Phone.choose("Tips off");
        Phone.choose("Back");
        Phone.newGame(1, 0);
        Phone.toHumanRoll();
        Phone.roll();
        Phone.press(DOWN);
        // The buffer is captured while the tip shows. Once messageTimer runs out, the picture must
        // differ.
        int[] before = Phone.pixels();
        assertEquals(18, Phone.get("focusIndex"));
        Phone.until(() -> (Integer) Phone.get("messageTimer") <= 0);
        assertFalse(Arrays.equals(before, Phone.pixels()));
    }

    @Test
    public void scoreSheetScrollsRowsAndColumns() {
        Phone.newGame(1, 1);
        Phone.toHumanRoll();
        Phone.press(LEFT, FIRE);
        assertEquals(7, Phone.state());
        Phone.press(DOWN, RIGHT);
        assertEquals(1, Phone.get("cursor"));
        assertEquals(1, Phone.get("scrollOffset"));
        // displayedTop catches up with scrollOffset over several ticks, so the test waits for it.
        Phone.until(() -> (Integer) Phone.get("displayedTop") == 1);
        Phone.press(FIRE);
        assertEquals(1, Phone.state());
    }

    @Test
    public void computerTakesItsTurnAlone() {
        Phone.newGame(1, 1);
        Phone.toHumanRoll();
        // With two seats, the other seat is 1 minus the current one.
        int computer = 1 - (Integer) Phone.get("currentPlayer");
        Phone.roll();
        Phone.press(DOWN, FIRE);
        Phone.until(() -> Phone.state() == 0);
        Phone.press(FIRE);
        // Passes once the computer has filled its first cell with no key pressed for it.
        Phone.until(() -> filled(computer) == 1);
    }

    @Test
    public void gameEndsWithWinnerSheetAndHighScores() {
        Phone.newGame(1, 1);
        Phone.toHumanRoll();
        int human = (Integer) Phone.get("currentPlayer");
        for (int cell = 0; cell < 13; cell++) {
            // Every cell but 11 is filled, the human's with 30 and the computer's with 0. Scoring
            // cell 11 in round 12 therefore ends the game with the human ahead.
            sheet()[human][cell] = cell == 11 ? -1 : 30;
            sheet()[1 - human][cell] = cell == 11 ? -1 : 0;
        }
        Phone.set("round", 12);
        ((String[]) Phone.get("playerNames"))[0] = "Winner";
        Phone.roll();
        Phone.set("focusIndex", 23);
        Phone.press(FIRE);
        // While waiting for state 5, any stop at state 0 is passed with FIRE, as toHumanRoll does.
        Phone.until(() -> {
            if (Phone.state() == 0)
                Phone.press(FIRE);
            return Phone.state() == 5;
        });
        Phone.press(FIRE);
        assertEquals(7, Phone.state());
        Phone.press(FIRE);
        assertEquals(3, Phone.mode());
        assertEquals("Winner", Screen.scores.names[0]);
    }

    @Test
    public void optionsSetSoundTipsAndLanguage() {
        Phone.choose("Options");
        Phone.choose("Sound on");
        // Choosing "Sound on" flips soundSetting to 1, which means off. The item keeps its label
        // either way.
        assertEquals(1, Screen.soundSetting);
        Phone.press(FIRE);
        assertEquals("Sound on", Phone.label(1));
        String tips = Phone.label(3);
        Phone.choose(tips);
        assertNotEquals(tips, Phone.label(3));
        try {
            // The item below the tips moves to the next locale, "deu", whose labels are checked
            // next.
            Phone.press(DOWN, FIRE);
            assertEquals(Arrays.asList("Deutsch", "Zurück"), Arrays.asList(Phone.label(4), Phone.label(5)));
            Phone.choose("Zurück");
            Phone.set("playerCount", 2);
            Phone.set("savedNames", null);
            Phone.choose("Spielen");
            Phone.choose("Weiter");
            assertEquals("Spieler 2", Phone.label(4));
            Phone.choose("Start");
            assertEquals("Spieler 2", ((String[]) Phone.get("playerNames"))[1]);
        } finally {
            // Cycles back to "eng" even when an assertion fails, since every test expects English
            // labels.
            while (!Localizer.getLocale().equals("eng"))
                Localizer.next();
        }
    }

    @Test
    public void helpScrollsByLineAndPage() {
        Phone.choose("Help");
        Phone.ticks(2);
        Phone.press(DOWN);
        assertEquals(1, Screen.menu.selected_id);
        Phone.press(RIGHT);
        // RIGHT pages forward by page lines from the line DOWN reached.
        assertEquals(1 + Screen.menu.page, Screen.menu.selected_id);
        Phone.press(FIRE);
        assertEquals(0, Phone.mode());
        assertEquals("Play", Phone.label(1));
    }

    @Test
    public void highScoresShowSeededTable() {
        Phone.choose("High scores");
        assertEquals(3, Phone.mode());
        assertEquals(10, Screen.scores.count);
        // The seeded table's last entry must be one of the computer players' names.
        assertTrue(Arrays.asList((String[]) Phone.get("computerNames")).contains(Screen.scores.names[9]));
        Phone.press(FIRE);
        assertEquals(0, Phone.mode());
    }

    @Test
    public void softKeyPausesAndContinueGoesOn() {
        Phone.newGame(1, 1);
        Phone.toHumanRoll();
        Phone.roll();
        byte[] dice = ((byte[]) Phone.get("dice")).clone();
        Phone.press(SOFT);
        assertEquals("Continue", Phone.label(1));
        Phone.press(FIRE);
        assertEquals(1, Phone.mode());
        assertEquals(1, Phone.state());
        // Pausing and continuing must keep the dice and the roll count as they were.
        assertArrayEquals(dice, (byte[]) Phone.get("dice"));
        assertEquals((byte) 1, Phone.get("rollsTaken"));
    }

    @Test
    public void tunePlaysAndFiveAlikeVibrates() {
        Device phone = DeviceFactory.getDevice();
        int[] vibrated = new int[1];
        // Wraps the emulator's device in a proxy that records each vibrate length and forwards
        // every call, so Board.play can be observed.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Device.class }, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate"))
                        vibrated[0] = (Integer) args[0];
                    return method.invoke(phone, args);
                }));
        try {
            Phone.newGame(1, 0);
            Phone.toHumanRoll();
            Phone.until(() -> Phone.get(Screen.sound, "playing") != null);
            Player tune = (Player) Phone.get(Screen.sound, "playing");
            assertEquals(Player.STARTED, tune.getState());
            // Five equal dice, all held, so the roll keeps them equal and must vibrate for 500 ms.
            Arrays.fill((byte[]) Phone.get("dice"), (byte) 4);
            Arrays.fill((boolean[]) Phone.get("held"), true);
            Phone.roll();
            assertEquals(500, vibrated[0]);
            Phone.press(SOFT);
            Phone.choose("Options");
            Phone.choose("Sound on");
            Phone.choose("Back");
            Phone.choose("Continue");
            Phone.ticks(60);
            assertNotEquals(Player.STARTED, tune.getState());
        } finally {
            // The real device is restored for the tests that follow.
            DeviceFactory.setDevice(phone);
        }
    }

    @Test
    public void cheatKeysSetTwosAndBarHighScores() {
        Phone.newGame(1, 0);
        Phone.toHumanRoll();
        Phone.roll();
        // This key sequence during a roll must set every die to 2, mark cheatActivated, and score
        // 10 in cell 6.
        Phone.press(52, 50, 54, 52, 55, 56, 51, 55, 55);
        assertArrayEquals(new byte[] { 2, 2, 2, 2, 2 }, (byte[]) Phone.get("dice"));
        assertEquals((byte) 1, Phone.get("cheatActivated"));
        assertEquals(10, ((int[]) Phone.get("cellScore"))[6]);
    }
}
