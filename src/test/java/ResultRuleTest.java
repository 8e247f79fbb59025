import static org.junit.Assert.*;

import org.junit.Test;

/**
 * How a level ends in play: the blob on the exit wins and the result is saved; the clock
 * running out loses. Levels from tools/GenResources.java (first blob at (56, 64), exit at
 * (200, 208)).
 */
public class ResultRuleTest {

    static final int DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT;
    static final int EXIT_X = 200, EXIT_Y = 208;

    @Test
    public void theBlobOnTheExitWinsAndTheWinIsSaved() throws Exception {
        int[] u = Emulator.playLevel(0);
        GameState game = Emulator.start();
        // Down to the bottom wall, come to rest, then right along the bottom row over the exit.
        assertTrue("DOWN", Emulator.holdUntil(DOWN, () -> u[2] >= EXIT_Y - 8, 3000));
        assertTrue("at rest", Emulator.waitFor(() -> u[4] == 0 && u[5] == 0 && u[6] == 0, 8000));
        assertTrue("in the exit's row: y " + u[2], Math.abs(u[2] - EXIT_Y) <= 12);
        assertEquals("not won before the exit", 13, GameState.menuState);
        assertTrue("finishes on the exit", Emulator.holdUntil(RIGHT, () -> u[4] == 15, 3000));
        assertTrue("x " + u[1], Math.abs(u[1] - EXIT_X) <= 12);
        Emulator.expect(22);

        int i = GameState.currentIndex, score = GameScreen.finalScore;
        assertEquals(0, i);
        assertTrue(score > 0);
        assertEquals("recorded", 1, game.flags[i][2]);
        assertEquals("recorded", score, game.scores[i]);
        game.flags[i][2] = 0;
        game.scores[i] = 0;
        game.loadOrSaveSlot((byte) 0, GameScreen.selectedSlot);
        assertEquals("saved", 1, game.flags[i][2]);
        assertEquals("saved", score, game.scores[i]);
    }

    @Test
    public void theClockRunningOutLoses() throws Exception {
        int[] u = Emulator.playLevel(1); // 12 s
        int x = u[1], y = u[2];
        assertTrue("lost", Emulator.waitFor(() -> GameState.menuState == 24, 40000));
        assertTrue("on time: " + GameState.bonusTotal + " s", GameState.bonusTotal >= Tables.values[1]);
        assertEquals("the blob idle where it started", x, u[1]);
        assertEquals(y, u[2]);
        assertEquals(0, u[4]);
    }
}
