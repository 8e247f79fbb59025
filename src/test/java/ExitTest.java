import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit page: back returns to the screen that opened it, select ends the MIDlet. */
public class ExitTest {

    static final int UP = Emulator.UP, SELECT = Emulator.SELECT, BACK = Emulator.SOFT_RIGHT;

    @Test
    public void backReturnsAndSelectEndsTheMidlet() throws Exception {
        final GameState game = Emulator.toMainMenu(2, 3);
        // Exit is the main menu's last item (up from the first wraps to it).
        Emulator.pressIn(2, UP, SELECT);
        // Back from the exit page lands on the main menu (state 2), the screen that opened it.
        Emulator.pressIn(8, BACK);
        // Back leads up through the hub and the slots to the title, whose back is exit too.
        Emulator.pressIn(2, BACK);
        Emulator.pressIn(4, BACK);
        Emulator.pressIn(34, BACK);
        Emulator.pressIn(40, BACK);
        Emulator.pressIn(8, BACK);
        Emulator.pressIn(40, BACK);
        // Before the select the MIDlet still has its context; leaving the exit page with back
        // never ends it.
        assertNotNull(MIDletBridge.getMIDletContext(game.midlet));
        Emulator.pressIn(8, SELECT);
        // Polled for up to 5000 ms rather than read once, since the context is checked from the
        // test thread.
        assertTrue("the MIDlet is destroyed", Emulator.waitFor(
                () -> MIDletBridge.getMIDletContext(game.midlet) == null, 5000));
    }
}
