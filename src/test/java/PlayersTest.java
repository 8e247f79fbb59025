import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Player slots: a second player gets its own slot, choosing a slot loads that slot's data,
 * deleting asks first and takes the player's best scores along, and back leads back from name
 * entry to the slots and the title.
 */
public class PlayersTest {

    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, SELECT = Emulator.SELECT, BACK = Emulator.SOFT_RIGHT;

    /**
     * Reloads record 4 first, so the name checked is the saved one, not memory.
     */
    static String savedName(GameState game, int slot) {
        game.loadOrSaveBasic((byte) 0);
        return GameScreen.playerNames[slot];
    }

    @Test
    public void slotsAreCreatedChosenAndDeletedWithConfirmation() throws Exception {
        GameState game = Emulator.toMainMenu(2, 3); // "AD" in slot 0
        Emulator.pressIn(2, BACK);
        Emulator.pressIn(4, DOWN, SELECT); // change player

        // The second slot is empty: name entry; back returns; an empty name backs out too.
        Emulator.pressIn(34, DOWN, SELECT);
        // Back from the name prompt (37) returns to the slots; back from entry (30) returns to the
        // prompt.
        Emulator.pressIn(37, BACK);
        Emulator.pressIn(34, DOWN, SELECT);
        Emulator.pressIn(37, SELECT);
        Emulator.pressIn(30, BACK);
        Emulator.pressIn(37, SELECT);
        Emulator.pressIn(30);
        Emulator.pressDigit(4);
        Emulator.press(BACK); // deletes the letter, stays
        Emulator.pressDigit(5);
        Emulator.pressDigit(6);
        Emulator.press(SELECT);
        Emulator.expect(4);
        assertEquals(1, GameScreen.selectedSlot);
        assertEquals("JM", savedName(game, 1));
        // Creating slot 1 leaves slot 0's name untouched.
        assertEquals("AD", GameScreen.playerNames[0]);
        // Reloading record 4 brings back slot 1 as the selected one.
        assertEquals(1, GameScreen.selectedSlot);
        assertNotNull(GameCanvas.loadRecord(1));

        // Hints off for JM only (saved with slot 1).
        Emulator.pressIn(4, SELECT);
        Emulator.pressIn(2, DOWN, SELECT);
        Emulator.pressIn(23, UP, SELECT);
        assertFalse(GameScreen.dialogsEnabled);
        Emulator.pressIn(23, BACK);
        Emulator.pressIn(2, BACK);

        // Choosing AD loads slot 0 (hints on) and remembers it in record 4; JM's slot is intact.
        Emulator.pressIn(4, DOWN, SELECT);
        Emulator.pressIn(34, SELECT);
        Emulator.expect(4);
        assertEquals(0, GameScreen.selectedSlot);
        assertTrue(GameScreen.dialogsEnabled);
        // Cleared so the read below proves record 4 stores the chosen slot.
        GameScreen.selectedSlot = -1;
        game.loadOrSaveBasic((byte) 0);
        assertEquals(0, GameScreen.selectedSlot);
        Emulator.pressIn(4, DOWN, SELECT);
        Emulator.pressIn(34, DOWN, SELECT);
        Emulator.expect(4);
        assertEquals(1, GameScreen.selectedSlot);
        assertFalse("JM's own options come back", GameScreen.dialogsEnabled);

        // Delete JM: "no" keeps the player, "yes" removes the name and JM's best scores from
        // record 4; AD's best score stays.
        game.highScores[5][0] = 900;
        // The second column holds the owner's slot: JM's row 5 has 1, AD's row 6 has 0. Written to
        // record 4 before deleting.
        game.highScores[5][1] = 1;
        game.highScores[6][0] = 800;
        game.highScores[6][1] = 0;
        game.loadOrSaveBasic((byte) 1);
        Emulator.pressIn(4, DOWN, SELECT);
        Emulator.pressIn(34, UP, SELECT, DOWN, DOWN, SELECT);
        Emulator.pressIn(33, SELECT);
        Emulator.expect(34);
        assertEquals("JM", savedName(game, 1));
        Emulator.pressIn(34, UP, SELECT, DOWN, DOWN, SELECT);
        Emulator.pressIn(33, DOWN, SELECT);
        Emulator.expect(34);
        // Set to -1 so the read must overwrite them; row 5 then reading 0 shows it was cleared in
        // the record.
        game.highScores[5][0] = game.highScores[6][0] = -1;
        // A deleted name may read back padded with blanks, hence trim.
        assertEquals("", savedName(game, 1).trim());
        assertEquals("AD", GameScreen.playerNames[0]);
        assertEquals("JM's row is gone", 0, game.highScores[5][0]);
        assertEquals(800, game.highScores[6][0]);
        assertEquals(0, game.highScores[6][1]);

        // The emptied slot asks for a new name; back leads to the slots and the title.
        Emulator.pressIn(34, DOWN, SELECT);
        Emulator.pressIn(37, BACK);
        Emulator.pressIn(34, BACK);
        Emulator.pressIn(40, SELECT);
        Emulator.expect(34);
    }
}
