import static org.junit.Assert.*;

import org.junit.Test;

/** Every option changed on the options screens is saved in the player's slot record. */
public class OptionsTest {

    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, SELECT = Emulator.SELECT, BACK = Emulator.SOFT_RIGHT;

    @Test
    public void optionsAreSavedWithTheSlot() throws Exception {
        GameState game = Emulator.toMainMenu(7, 8); // sound answered "no"
        // Start values are read rather than assumed, so the test holds for any default.
        boolean vibration = GameScreen.vibrationEnabled;
        int volume = Cursor.volume;
        assertTrue(GameScreen.dialogsEnabled);

        Emulator.pressIn(2, DOWN, SELECT);
        Emulator.pressIn(23, SELECT, DOWN, SELECT, DOWN, SELECT); // sound on, vibration, volume
        Emulator.pressIn(6, DOWN, DOWN, BACK); // volume -20; back keeps it
        Emulator.pressIn(23, UP, SELECT); // hints (last item) off
        Emulator.pressIn(23, BACK);
        Emulator.expect(2);
        assertTrue(GameScreen.soundEnabled);
        // Selecting vibration toggles it, whatever it was.
        assertEquals(!vibration, GameScreen.vibrationEnabled);
        assertEquals(volume - 20, Cursor.volume);
        assertFalse(GameScreen.dialogsEnabled);

        // Scramble memory, re-read the slot record.
        GameScreen.soundEnabled = false;
        // Each field is set away from what was saved, so only a real read makes the asserts below
        // pass.
        GameScreen.vibrationEnabled = vibration;
        GameScreen.dialogsEnabled = true;
        Cursor.volume = -1;
        // Reads the current player's slot record back.
        game.loadOrSaveSlot((byte) 0, GameScreen.selectedSlot);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(!vibration, GameScreen.vibrationEnabled);
        assertEquals(volume - 20, Cursor.volume);
        assertFalse(GameScreen.dialogsEnabled);
    }
}
