import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A first start: the intro plays by itself up to the sound question, then the title, the new
 * player's name, the player hub and the main menu; the player is saved in record 4 and a slot.
 */
public class IntroTest {

    @Test
    public void firstStartLeadsThroughTheIntroAndANewPlayerToTheMainMenu() throws Exception {
        GameState game = Emulator.start();
        assertNull("a first start has no saved data", GameCanvas.loadRecord(4));
        // These states follow one another with no key pressed; only the sound question (7) waits
        // for input.
        for (int state : new int[] { 45, 1, 3, 0, 7 })
            Emulator.expect(state);
        // Down then select answers "no" to the sound question, as the assert below checks.
        Emulator.pressIn(7, Emulator.DOWN, Emulator.SELECT);
        Emulator.expect(40);
        assertFalse("no to sound", GameScreen.soundEnabled);

        Emulator.pressIn(40, Emulator.SELECT);
        Emulator.pressIn(37, Emulator.SELECT);
        Emulator.pressIn(30);
        Emulator.pressDigit(2);
        Emulator.pressDigit(2); // second tap on the same key: B
        Emulator.pressDigit(6);
        Emulator.press(Emulator.SELECT);
        Emulator.expect(4);

        // The player is saved: name and "first run done" in record 4, a slot record 0.
        GameScreen.playerNames = null;
        // Memory is cleared first, so the asserts below can only pass on values read back from the
        // records.
        game.behaviors.firstRun = true;
        GameScreen.selectedSlot = -1;
        // Argument 0 reads record 4; 1 writes it, as RecordTest shows.
        game.loadOrSaveBasic((byte) 0);
        assertEquals("BM", GameScreen.playerNames[0]);
        assertFalse(game.behaviors.firstRun);
        assertEquals(0, GameScreen.selectedSlot);
        // The new player's slot record 0 was written too.
        assertNotNull(GameCanvas.loadRecord(0));

        Emulator.pressIn(4, Emulator.SELECT);
        Emulator.pressIn(2, Emulator.SOFT_RIGHT);
        Emulator.pressIn(4, Emulator.SELECT);
        Emulator.expect(2);
    }
}
