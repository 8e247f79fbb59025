import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Ending a level: a loss leads to retry or game over and saves nothing; a win in normal mode is
 * saved (slot and shared best score) and offers the next level; in practice nothing is saved.
 * Pausing leads back to play or out to the level select.
 */
public class ResultsTest {

    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, SELECT = Emulator.SELECT, BACK = Emulator.SOFT_RIGHT;

    /** Re-reads the player's slot and record 4 into the game. */
    static void reread(GameState game) {
        // Slot first, then record 4; both come from storage, so the asserts test what was saved.
        game.loadOrSaveSlot((byte) 0, GameScreen.selectedSlot);
        game.loadOrSaveBasic((byte) 0);
    }

    @Test
    public void resultsInNormalModeAreSavedAndInPracticeNot() throws Exception {
        GameState game = Emulator.toMainMenu(2, 3);
        Emulator.toLevelSelect(false);
        Emulator.pressIn(16, Emulator.RIGHT, SELECT); // level 2
        Emulator.expect(12);
        assertEquals(1, GameState.currentIndex);

        // Pause and resume; lose; quit to the game over screen and the level select.
        Emulator.pressIn(13, BACK);
        // Back on the pause screen (11) resumes play.
        Emulator.pressIn(11, BACK);
        Emulator.endLevel(false);
        Emulator.expect(24);
        reread(game);
        // A loss saves nothing for level index 1.
        assertEquals(0, game.flags[1][2]);
        // The loss screen's second item leads to game over (19); select there returns to the level
        // select.
        Emulator.pressIn(24, DOWN, SELECT);
        Emulator.pressIn(19, SELECT);

        // Win: saved in the slot and as the best score of all players; next level offered.
        Emulator.pressIn(16, SELECT);
        Emulator.endLevel(true);
        Emulator.expect(22);
        int score = GameScreen.finalScore;
        assertTrue(score > 0);
        assertTrue("new record shown", GameState.newRecord);
        reread(game);
        assertEquals(1, game.flags[1][2]);
        assertEquals(score, game.scores[1]);
        // The shared best score is kept with slot 0, its owner.
        assertEquals(score, game.highScores[1][0]);
        assertEquals(0, game.highScores[1][1]);
        Emulator.pressIn(22, SELECT);
        Emulator.expect(12);
        // Next level moves on to index 2.
        assertEquals(2, GameState.currentIndex);

        // Quit from the pause menu asks first; "no" returns to the quit item.
        Emulator.pressIn(13, BACK);
        Emulator.pressIn(11, SELECT);
        Emulator.pressIn(43, UP, SELECT);
        Emulator.pressIn(10, SELECT);
        Emulator.pressIn(43, SELECT);
        Emulator.pressIn(10, DOWN, SELECT);
        Emulator.expect(16);

        // Practice: its own pause screen; a loss offers retry; a win is not saved.
        Emulator.pressIn(16, BACK);
        Emulator.toLevelSelect(true);
        Emulator.pressIn(16, SELECT);
        Emulator.expect(12);
        assertEquals(2, GameState.currentIndex);
        Emulator.pressIn(13, BACK);
        // Practice pauses on its own screen, 41.
        Emulator.pressIn(41, BACK);
        Emulator.endLevel(false);
        // In practice a loss goes to 42, whose select retries the same level.
        Emulator.pressIn(42, SELECT);
        Emulator.expect(12);
        Emulator.endLevel(true);
        Emulator.expect(22);
        assertTrue(GameScreen.finalScore > 0);
        reread(game);
        // Level index 2 was never won in normal mode, so zeros here show the practice win saved
        // nothing.
        assertEquals(0, game.flags[2][2]);
        assertEquals(0, game.scores[2]);
        assertEquals(0, game.highScores[2][0]);
        Emulator.pressIn(22, BACK);
        Emulator.expect(16);
    }
}
