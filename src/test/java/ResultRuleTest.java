import static org.junit.Assert.*;

import org.junit.Test;

/**
 * How a level ends in play: the blob on the exit wins and the result is saved; a closed exit
 * wins only once every drop is taken; the clock running out loses. Levels from
 * tools/GenResources.java (first blob at (56, 64), exit at (200, 208)).
 */
public class ResultRuleTest {

    static final int DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT, UP = Emulator.UP, LEFT = Emulator.LEFT;
    static final int EXIT_X = 200, EXIT_Y = 208;

    @Test
    public void theBlobOnTheExitWinsAndTheWinIsSaved() throws Exception {
        int[] u = Emulator.playLevel(0);
        GameState game = Emulator.start();
        // Down to the bottom wall, come to rest, then right along the bottom row over the exit.
        assertTrue("DOWN", Emulator.holdUntil(DOWN, () -> u[2] >= EXIT_Y - 8, 3000));
        // Fields 4, 5 and 6 all 0 means at rest, so the move right starts from a standstill.
        assertTrue("at rest", Emulator.waitFor(() -> u[4] == 0 && u[5] == 0 && u[6] == 0, 8000));
        assertTrue("in the exit's row: y " + u[2], Math.abs(u[2] - EXIT_Y) <= 12);
        assertEquals("not won before the exit", 13, GameState.menuState);
        // Field 4 reaching 15 marks the finish on the exit.
        assertTrue("finishes on the exit", Emulator.holdUntil(RIGHT, () -> u[4] == 15, 3000));
        assertTrue("x " + u[1], Math.abs(u[1] - EXIT_X) <= 12);
        Emulator.expect(22);

        int i = GameState.currentIndex, score = GameScreen.finalScore;
        assertEquals(0, i);
        assertTrue(score > 0);
        assertEquals("recorded", 1, game.flags[i][2]);
        assertEquals("recorded", score, game.scores[i]);
        // Cleared in memory, so the reload proves both were saved.
        game.flags[i][2] = 0;
        game.scores[i] = 0;
        game.loadOrSaveSlot((byte) 0, GameScreen.selectedSlot);
        assertEquals("saved", 1, game.flags[i][2]);
        assertEquals("saved", score, game.scores[i]);
    }

    @Test
    public void aClosedExitWinsOnlyOnceEveryDropIsTaken() throws Exception {
        int[] u = Emulator.playLevel(4); // exit closed; three drops along the right wall, x 216
        int[] exit = GameState.exits[0];
        // Field 3 of an exit: 2 is closed, 1 is open.
        assertEquals("closed", 2, exit[3]);
        assertEquals(3, GameScreen.ballCount);
        assertTrue("markers over it", Emulator.waitFor(() -> GameScreen.markerCount == 1 && GameScreen.markers[0][4] == 3, 1000));
        // Down to the bottom row, then right across the exit to the wall.
        assertTrue("DOWN", Emulator.holdUntil(DOWN, () -> u[2] >= EXIT_Y - 8, 3000));
        // Past EXIT_X + 12 = 212 and halted: the blob crossed the exit without winning.
        assertTrue("across the exit", Emulator.holdUntil(RIGHT, () -> u[1] > EXIT_X + 12 && u[5] == 0, 4000));
        assertEquals("no win on a closed exit", 13, GameState.menuState);
        assertNotEquals(15, u[4]);
        // Up the right wall over the drops: the exit opens; back down and left onto it.
        assertTrue("drops taken", Emulator.holdUntil(UP, () -> GameScreen.ballCount == 0, 4000));
        assertTrue("open", Emulator.waitFor(() -> exit[3] == 1, 1000));
        assertTrue("DOWN", Emulator.holdUntil(DOWN, () -> u[2] >= EXIT_Y - 8, 3000));
        assertTrue("wins on the open exit", Emulator.holdUntil(LEFT, () -> u[4] == 15, 3000));
        Emulator.expect(22);
    }

    @Test
    public void theClockRunningOutLoses() throws Exception {
        int[] u = Emulator.playLevel(1); // 12 s
        int x = u[1], y = u[2];
        // The 40 s wait leaves room over the 12 s limit.
        assertTrue("lost", Emulator.waitFor(() -> GameState.menuState == 24, 40000));
        assertTrue("on time: " + GameState.elapsedSeconds + " s", GameState.elapsedSeconds >= Tables.timeLimits[1]);
        assertEquals("the blob idle where it started", x, u[1]);
        assertEquals(y, u[2]);
        // The blob never moved, so only the clock can have ended the level.
        assertEquals(0, u[4]);
    }
}
