/*
 * Checks the dice game's scoring, computer choice, roll limit, held dice, name entry, menus, high
 * scores and state loading. The Phone helper addresses game fields and methods by name and presses
 * keys. Tests either write the dice or sheet and call a game method, or press keys and read labels
 * back. Cells run 0 to 12, and upper cells 0 to 5 score faces 1 to 6.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** The rules and branches the jobs rest on, through DiceGame's own code. */
public class RulesTest {
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;

    /**
     * Runs before each test, so every test starts from a new game with one human, one computer and
     * eight stored names.
     */
    @Before
    public void newGame() {
        Phone.start();
        Phone.set("playerCount", 1);
        Phone.set("aiCount", 1);
        Phone.set("savedNames", new String[] { "Ann", "B", "C", "D", "E", "F", "G", "H" });
        DiceGame.startNewGame();
    }

    /**
     * Indexed [player][cell]; -1 is the open-cell value the tests below use.
     */
    private static int[][] sheet() {
        return (int[][]) Phone.get("scoreSheet");
    }

    // sets the dice and rates the cells for player 0
    private static void roll(int... faces) {
        byte[] dice = (byte[]) Phone.get("dice");
        for (int i = 0; i < 5; i++)
            dice[i] = (byte) faces[i];
        Phone.call("scoreRoll");
    }

    /**
     * Joins each cell's state into one digit string, cell 0 first, so one assert covers all 13
     * cells.
     */
    private static String states() {
        StringBuilder states = new StringBuilder();
        for (byte state : (byte[]) Phone.get("cellState"))
            states.append(state);
        return states.toString();
    }

    private static int score(int cell) {
        return ((int[]) Phone.get("cellScore"))[cell];
    }

    @Test
    public void eachCellRatesTheRoll() {
        // For 3,3,3,5,5, cell 2 scores 3*3 = 9, cell 4 scores 2*5 = 10, and cells 6 and 11 both
        // score the face sum 19.
        roll(3, 3, 3, 5, 5);
        assertEquals("2212121212212", states());
        assertEquals(9, score(2));
        assertEquals(10, score(4));
        assertEquals(19, score(6));
        assertEquals(19, score(11));
        roll(1, 2, 3, 4, 6);
        assertEquals("1111212221212", states());
        roll(6, 2, 3, 4, 5);
        assertEquals("2111112221112", states());
        roll(4, 4, 2, 4, 4);
        assertEquals("2121221122212", states());
        // 4,4,2,4,4 gives cell 7 the full sum, 4*4 + 2 = 18.
        assertEquals(18, score(7));
        roll(6, 6, 6, 6, 6);
        assertEquals("2222211122211", states());
    }

    @Test
    public void extraFiveAlikeIsAJokerAndAddsFifty() {
        // With 50 already in cell 12 and cell 5 filled, five sixes rate 25 in cells 6 and 11, not
        // the face sum 30.
        sheet()[0][12] = 50;
        sheet()[0][5] = 18;
        roll(6, 6, 6, 6, 6);
        assertEquals("2222201111110", states());
        assertEquals(25, score(6));
        assertEquals(25, score(11));
        // Reopening cell 5 lets the extra five-alike score 5*6 = 30 there, while cell 12 grows by
        // 50 to 100.
        sheet()[0][5] = -1;
        roll(6, 6, 6, 6, 6);
        Phone.call("commitCell", 0, 5);
        assertEquals(30, sheet()[0][5]);
        assertEquals(100, sheet()[0][12]);
    }

    @Test
    public void unfitLowerCellScoresZeroAndBonusNeeds63() {
        // Committing 1,2,3,4,6 to cell 8 writes 0 rather than leaving it open at -1.
        roll(1, 2, 3, 4, 6);
        Phone.call("commitCell", 0, 8);
        assertEquals(0, sheet()[0][8]);
        int[][] sheet = sheet();
        for (int cell = 0; cell < 13; cell++) {
            // Three of each face sums to 3+6+9+12+15+18 = 63, which gets the 35 bonus; player 1,
            // one point short at 62, gets none.
            sheet[0][cell] = cell < 6 ? 3 * (cell + 1) : 0;
            sheet[1][cell] = cell < 6 ? 3 * (cell + 1) : 0;
        }
        sheet[1][0] = 2;
        Phone.call("setState", 5);
        int[] totals = (int[]) Phone.get("totals");
        assertEquals(63 + 35, totals[0]);
        assertEquals(62, totals[1]);
    }

    @Test
    public void computerPicksTheBestRatedOpenCell() {
        Phone.set("rollsTaken", (byte) 3);
        // 2,3,4,5,6 goes to cell 10 and five 4s to open cell 12; once cell 12 holds 50, they go to
        // cell 3 instead.
        roll(2, 3, 4, 5, 6);
        Phone.call("chooseBestCell", 0);
        assertEquals(10, Phone.get("bestPick"));
        roll(4, 4, 4, 4, 4);
        Phone.call("chooseBestCell", 0);
        assertEquals(12, Phone.get("bestPick"));
        sheet()[0][12] = 50;
        Phone.call("chooseBestCell", 0);
        assertEquals(3, Phone.get("bestPick"));
    }

    @Test
    public void threeRollsAtMostAndCellsNeedARoll() {
        // FIRE on focus 23 before any roll leaves cell 11 at -1; after three rolls a further FIRE
        // keeps rollsTaken at 3.
        Phone.newGame(1, 0);
        Phone.toHumanRoll();
        Phone.set("focusIndex", 23);
        Phone.press(Phone.FIRE);
        assertEquals(-1, sheet()[0][11]);
        Phone.roll();
        Phone.roll();
        Phone.roll();
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state());
        assertEquals((byte) 3, Phone.get("rollsTaken"));
    }

    @Test
    public void heldDiceKeepTheirOrderAndFaces() {
        // Held dice are listed in the order held, padded with -1; releasing die 3 shifts die 1 to
        // the front, and twenty rerolls keep its face.
        Phone.call("setHeld", 3, true);
        Phone.call("setHeld", 1, true);
        assertArrayEquals(new byte[] { 3, 1, -1, -1, -1 }, (byte[]) Phone.get("heldSlots"));
        Phone.call("setHeld", 3, false);
        assertArrayEquals(new byte[] { 1, -1, -1, -1, -1 }, (byte[]) Phone.get("heldSlots"));
        byte[] dice = (byte[]) Phone.get("dice");
        byte kept = dice[1];
        for (int i = 0; i < 20; i++)
            Phone.call("rerollUnheld");
        assertEquals(kept, dice[1]);
    }

    @Test
    public void multiTapCyclesCommitsAndErases() {
        // Keys 48 to 52 are the characters 0 to 4: four presses of 2 end on A, 3 commits it and
        // shows d, 0 clears the pending mark, and after 0, 4 and # the label holds only g.
        Phone.choose("Play");
        Phone.choose("Next");
        Phone.press(DOWN, Phone.FIRE, 50, 50, 50, 50, 51);
        assertEquals("A", Phone.get("typedName"));
        assertEquals("d", Phone.get("cursorMark"));
        Phone.press(48);
        assertEquals("|", Phone.get("cursorMark"));
        Phone.press(48, 52, Phone.POUND);
        assertEquals("g", Phone.label(3));
    }

    @Test
    public void playerCountsWrap() {
        // LEFT wraps players from 1 to 8 and cuts computers from 3 to 0, keeping the sum at 8; at
        // 1 player, computers wrap from 0 to 7 and back.
        Phone.set("aiCount", 3);
        Phone.choose("Play");
        Phone.press(DOWN, LEFT);
        assertEquals("< Players 8 >", Phone.label(2));
        assertEquals("< Computers 0 >", Phone.label(3));
        Phone.press(RIGHT, DOWN, LEFT);
        assertEquals("< Computers 7 >", Phone.label(3));
        Phone.press(RIGHT);
        assertEquals("< Computers 0 >", Phone.label(3));
    }

    @Test
    public void highScoresKeepTheTenBestInOrder() {
        // A score equal to the tenth qualifies as 0 and one above the first as 1; after flush, a
        // new table reads Top first with points never rising.
        ScoreBoard table = new ScoreBoard();
        assertEquals(10, table.count);
        assertEquals(0, table.qualifies(table.points[9]));
        int top = table.points[0] + 1;
        assertEquals(1, table.qualifies(top));
        table.add("Top", top);
        table.add("Low", 0);
        table.flush();
        table = new ScoreBoard();
        assertEquals("Top", table.names[0]);
        for (int i = 1; i < 10; i++)
            assertTrue(table.points[i - 1] >= table.points[i]);
    }

    @Test
    public void onlyCleanHumanTotalsEnterHighScores() {
        // While cheatActivated is set, showResult stays in mode 0; cleared, it reaches mode 3 with
        // 999 first and 998 not second.
        int[] totals = (int[]) Phone.get("totals");
        totals[0] = 999;
        totals[1] = 998;
        Phone.set("cheatActivated", (byte) 1);
        Phone.call("showResult");
        assertEquals(0, Phone.mode());
        Phone.set("cheatActivated", (byte) 0);
        Phone.call("showResult");
        assertEquals(3, Phone.mode());
        assertEquals(999, Screen.scores.points[0]);
        assertNotEquals(998, Screen.scores.points[1]);
    }

    @Test
    public void brokenStateRecordKeepsCountsAndDropsNames() {
        // 0,0,0,3 and 0,0,0,2 read as the big-endian ints 3 and 2; the stream then ends after two
        // bytes, so the counts load but savedNames stays null.
        DiceGame.loadState(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 3, 0, 0, 0, 2, 1, 2 })));
        assertEquals(3, Phone.get("playerCount"));
        assertEquals(2, Phone.get("aiCount"));
        assertNull(Phone.get("savedNames"));
    }

    @Test
    public void helpPagerStopsAtBothEnds() {
        Phone.choose("Help");
        Phone.ticks(2);
        Menu help = Screen.menu;
        Phone.press(UP);
        assertEquals(0, help.selected_id);
        for (int i = 0; i < 20; i++)
            Phone.press(RIGHT);
        assertEquals(help.lines.size() - help.page, help.selected_id);
        Phone.press(LEFT);
        assertEquals(help.lines.size() - 2 * help.page, help.selected_id);
        for (Object line : help.lines)
            assertTrue(Screen.font.stringWidth((String) line) <= Phone.screen.getWidth());
    }

    @Test
    public void menuFocusSkipsGapsAndStopsAtEnds() {
        Phone.choose("Options");
        Phone.press(DOWN);
        assertEquals(3, Screen.sequenceIndex);
        Phone.press(UP, UP);
        assertEquals(1, Screen.sequenceIndex);
        Phone.press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, Screen.sequenceIndex);
    }
}
