import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, paints its first screens and survives hide/show. */
public class StartTest {

    @Test
    public void firstScreensArePaintedAndTheFlowMovesOn() throws Exception {
        final GameState game = Emulator.start();
        assertNotNull(game);
        assertTrue("GameMidlet shows the canvas", Emulator.waitFor(
                () -> javax.microedition.lcdui.Display.getDisplay(game.midlet).getCurrent() == game, 5000));
        // The first state is 44; the intro moves on by itself.
        assertTrue(Emulator.waitFor(() -> GameState.menuState != 44, 10000));
        // paint fills the canvas black before the screen draws into its 128x128 area.
        Image img = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(img.getGraphics());
        int[] px = new int[128 * 128];
        // Only the centred 128x128 square is read, so a 176x208 canvas is sampled from (24, 40).
        img.getRGB(px, 0, 128, (game.getWidth() - 128) / 2, (game.getHeight() - 128) / 2, 128, 128);
        boolean drawn = false;
        for (int i = 0; i < px.length; i++)
            drawn |= (px[i] & 0xFFFFFF) != 0;
        assertTrue("the 128x128 play area is painted", drawn);
    }

    @Test
    public void hidingShowsTheInterruptedScreenAndShowingReturns() throws Exception {
        final GameState game = Emulator.start();
        // The wait's result is not checked here, so the hide/show round trip is exercised even if
        // the intro never moves on.
        Emulator.waitFor(() -> GameState.menuState != 44, 10000);
        Thread.sleep(300);
        int before = GameState.menuState;
        // hideNotify switches to state 14 and keeps the state it left in resumeState; showNotify
        // puts that state back.
        game.hideNotify();
        assertEquals(14, GameState.menuState);
        assertEquals(before, GameState.resumeState);
        assertFalse("string 35 is the interrupted screen's message", game.getString(35).length() == 0);
        game.showNotify();
        assertEquals(before, GameState.menuState);
    }
}
