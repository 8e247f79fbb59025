/*
 * Checks that save data survives a write and read through the record store. One test sets slot and
 * shared values, saves slot 1 and the shared record, overwrites memory, then reads the shared
 * record, which restores the selected slot, and reads that slot back. The other test checks that
 * reading a slot with no record keeps the current progress.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Slot and shared records written through GameCanvas's record store read back the same. */
public class RecordTest {

    @Test
    public void slotAndSharedRecordsRoundTrip() throws Exception {
        GameState game = Emulator.start();
        game.flags[7][0] = 77;
        game.flags[7][2] = 1;
        game.scores[7] = 1234;
        game.bestTimes[7] = 56;
        GameState.dialogShown[3] = 1;
        GameScreen.maxRow = 2;
        GameScreen.dialogsEnabled = false;
        GameScreen.soundEnabled = true;
        GameScreen.vibrationEnabled = false;
        Cursor.volume = 40;
        GameScreen.playerNames = new String[] { "ANNA", "BOB", " ", "???" };
        game.highScores[7][0] = 1234;
        game.highScores[7][1] = 1;
        game.behaviors.firstRun = false;
        GameScreen.selectedSlot = 1;
        // Passing 1 writes the current values and 0 reads them back, as the calls below show.
        assertTrue(game.loadOrSaveSlot((byte) 1, 1));
        assertTrue(game.loadOrSaveBasic((byte) 1));

        // This reset and the overwrites after it make each checked value differ from the saved
        // one, so a passing check shows the value came from the records.
        game.resetSaveData();
        GameState.dialogShown[3] = 0;
        GameScreen.soundEnabled = false;
        Cursor.volume = 80;
        game.highScores[7][0] = 0;
        game.behaviors.firstRun = true;
        GameScreen.selectedSlot = 0;

        // Reading the shared record sets selectedSlot back to 1, and the slot read below uses that
        // value.
        game.loadOrSaveBasic((byte) 0);
        assertEquals("ANNA", GameScreen.playerNames[0]);
        assertEquals("BOB", GameScreen.playerNames[1]);
        assertEquals(1234, game.highScores[7][0]);
        assertEquals(1, game.highScores[7][1]);
        assertFalse(game.behaviors.firstRun);
        assertEquals(1, GameScreen.selectedSlot);
        game.loadOrSaveSlot((byte) 0, GameScreen.selectedSlot);
        assertEquals(77, game.flags[7][0]);
        assertEquals(1, game.flags[7][2]);
        assertEquals(1234, game.scores[7]);
        assertEquals(56, game.bestTimes[7]);
        assertEquals(1, GameState.dialogShown[3]);
        assertEquals(2, GameScreen.maxRow);
        assertFalse(GameScreen.dialogsEnabled);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(40, Cursor.volume);
    }

    @Test
    public void aMissingSlotLeavesTheProgressAsItWas() throws Exception {
        GameState game = Emulator.start();
        game.resetSaveData();
        game.scores[3] = 99;
        // Slot 2 has no record in this run, so the read must leave scores[3] at 99.
        assertNull(GameCanvas.loadRecord(2));
        game.loadOrSaveSlot((byte) 0, 2);
        assertEquals(99, game.scores[3]);
    }
}
