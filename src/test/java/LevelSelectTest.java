import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The level select shows the rows up to maxRow; clearing the eighth level of the open row (each
 * won level offering the next) opens the next row, once, and it is saved.
 */
public class LevelSelectTest {

    static final int DOWN = Emulator.DOWN, SELECT = Emulator.SELECT, BACK = Emulator.SOFT_RIGHT;

    /** Colour of the level select's pixel (x, y) of the 128x128 area. */
    static int pixel(GameState game, int x, int y) {
        Image img = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(img.getGraphics());
        int[] px = new int[1];
        // The 128x128 area is centred, so (x, y) is shifted by half the spare width and height; on
        // a 176 px wide screen x gains 24.
        img.getRGB(px, 0, 1, (game.getWidth() - 128) / 2 + x, (game.getHeight() - 128) / 2 + y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void theEighthClearOpensTheNextRow() throws Exception {
        GameState game = Emulator.toMainMenu(2, 3);
        Emulator.toLevelSelect(false);
        Emulator.pressIn(16, SELECT); // level 1
        for (int level = 0; level < 8; level++) {
            Emulator.endLevel(true);
            Emulator.expect(22);
            assertEquals(level, GameState.currentIndex);
            // Only the eighth win (index 7) unlocks the next row.
            assertEquals(level == 7, game.behaviors.rowUnlocked);
            assertEquals(level == 7 ? 1 : 0, GameScreen.maxRow);
            if (level < 7)
                Emulator.pressIn(22, SELECT); // next level
        }
        Emulator.pressIn(22, BACK);
        Emulator.expect(16);
        // Leaving the result screen clears the flag, so the notice appears once.
        assertFalse("the new row is shown once", game.behaviors.rowUnlocked);
        // Boxes sit 12 px apart from x 5; +4 lands inside one: 5 + 7 * 12 + 4 = 93 for level 8.
        assertEquals("level 8 shown cleared", 0x40C040, pixel(game, 5 + 7 * 12 + 4, 26));
        assertEquals("level 9 not", 0x606080, pixel(game, 5 + 8 * 12 + 4, 26));

        Emulator.pressIn(16, DOWN);
        assertEquals("second row open", 1, GameScreen.curRow);
        Emulator.pressIn(16, DOWN);
        // Down from the last open row wraps to row 0.
        assertEquals("and no third", 0, GameScreen.curRow);

        // Zeroed, so reading the slot back proves the new row was saved.
        GameScreen.maxRow = 0;
        game.loadOrSaveSlot((byte) 0, GameScreen.selectedSlot);
        assertEquals(1, GameScreen.maxRow);
    }
}
