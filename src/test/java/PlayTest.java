import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules play rests on, each on a generated level (tools/GenResources.java: 16x16 cells of 16
 * px, a wall ring two cells thick, the first blob at (56, 64)) played from the level select: a
 * key moves the blob, a wall stops it, void drops it and the level is lost, touching blobs merge, a
 * splitter splits a blob.
 */
public class PlayTest {

    static final int DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT;
    /** Left edge of the right wall (cell 14) and half the width of a blob. */
    static final int WALL_X = 14 * 16, HALF_WIDTH = 10;

    /**
     * A unit counts while its field 10 is positive; merged or dropped units do not count.
     */
    static int liveBlobs() {
        int n = 0;
        for (int[] u : GameState.unitStats)
            if (u[10] > 0)
                n++;
        return n;
    }

    @Test
    public void theKeysMoveTheBlob() throws Exception {
        int[] u = Emulator.playLevel(0);
        int x = u[1], y = u[2];
        // 32 px is two 16 px cells, enough to show movement without reaching a wall from (56, 64).
        assertTrue("RIGHT moves right", Emulator.holdUntil(RIGHT, () -> u[1] >= x + 32, 3000));
        assertEquals("and only right", y, u[2]);
        int y1 = u[2];
        assertTrue("DOWN moves down", Emulator.holdUntil(DOWN, () -> u[2] >= y1 + 32, 3000));
        int x2 = u[1];
        // The keypad digits '4' and '2' must steer like the arrow keys.
        assertTrue("'4' moves left", Emulator.holdUntil('4', () -> u[1] <= x2 - 32, 3000));
        int y3 = u[2];
        assertTrue("'2' moves up", Emulator.holdUntil('2', () -> u[2] <= y3 - 32, 3000));
        assertEquals(13, GameState.menuState);
    }

    @Test
    public void aWallStopsTheBlob() throws Exception {
        int[] u = Emulator.playLevel(0);
        GameState game = Emulator.start();
        // Right along the top row at full speed into the right wall; keep pushing a second.
        game.keyPressed(RIGHT);
        try {
            // Past x 160 with field 5 at 0 means it has come to a halt by the right wall.
            assertTrue("stopped", Emulator.waitFor(() -> u[1] > 160 && u[5] == 0, 5000));
            int x = u[1];
            Thread.sleep(1000);
            assertEquals("held at the wall", x, u[1]);
        } finally {
            game.keyReleased(RIGHT);
        }
        // Right edge x + 10 at or left of 224 and within 8 px of it: x from 207 to 214.
        assertTrue("against the wall, not in it: x " + u[1], u[1] + HALF_WIDTH <= WALL_X && u[1] + HALF_WIDTH > WALL_X - 8);
        assertTrue("on the floor", u[4] == 0 || u[4] == 1);
    }

    @Test
    public void voidDropsTheBlobAndTheLevelIsLost() throws Exception {
        int[] u = Emulator.playLevel(1); // a 2x2 void pit in the centre: cells 7..8, x and y 112..143
        // Right along the top row, then down: the blob curves into the pit.
        assertTrue("RIGHT", Emulator.holdUntil(RIGHT, () -> u[1] >= 88, 3000));
        int[] at = new int[2];
        assertTrue("falls", Emulator.holdUntil(DOWN, () -> {
            at[0] = u[1];
            at[1] = u[2];
            // Field 4 of 13 or 14 means falling; the position is kept at that moment.
            return u[4] == 13 || u[4] == 14;
        }, 4000));
        assertTrue("over the pit: x " + at[0], at[0] >= 112 && at[0] < 144);
        assertTrue("over the pit: y " + at[1], at[1] >= 112 && at[1] < 160);
        Emulator.expect(24);
    }

    @Test
    public void touchingBlobsMerge() throws Exception {
        Emulator.playLevel(3); // blob 0 (size 40) at (56, 64), blob 1 (size 60) at (200, 64)
        int[][] s = GameState.unitStats;
        assertEquals(2, liveBlobs());
        // A merge must keep the field 17 total of both blobs.
        int value = s[0][17] + s[1][17];
        // Both roll right: blob 1 stops at the wall, blob 0 runs into it.
        assertTrue("merged", Emulator.holdUntil(RIGHT, () -> liveBlobs() == 1, 5000));
        // Either unit may survive the merge; the test follows whichever still has field 10.
        int kept = s[0][10] > 0 ? 0 : 1;
        assertEquals("the merged blob holds both", value, s[kept][17]);
        assertEquals("the other is gone", 3, s[1 - kept][4]);
        assertEquals("and the focus is on the merged one", kept, GameState.focusUnit);
        assertEquals(13, GameState.menuState);
    }

    @Test
    public void aBlobDrivenOntoASplitterSplitsInTwo() throws Exception {
        int[] u = Emulator.playLevel(2); // one blob (size 80) at (56, 64), a splitter at cell (3, 5)
        int[][] s = GameState.unitStats;
        int value = u[17];
        assertEquals(1, liveBlobs());
        assertTrue("split", Emulator.holdUntil(DOWN, () -> liveBlobs() == 2, 3000));
        assertEquals("two small blobs, units 0 and 1", 20, s[0][10]);
        assertEquals(20, s[1][10]);
        assertEquals("that hold the whole blob", value, s[0][17] + s[1][17]);
        // Still two after half a second, so the halves do not merge straight back.
        Thread.sleep(500);
        assertEquals("and stay apart", 2, liveBlobs());
        assertEquals(13, GameState.menuState);
    }

    @Test
    public void selectMovesTheFocusThroughElevenBlobs() throws Exception {
        int[] u = Emulator.playLevel(0);
        // Ten more blobs like the first, 40 px apart on the open floor.
        for (int k = 1; k <= 10; k++) {
            // Clones keep every field of blob 0, including field 10, so each counts as live.
            // Spots: column k % 4, row k / 4; k = 5 sits at (96, 104).
            int[] b = u.clone();
            b[1] = b[7] = 56 + 40 * (k % 4);
            b[2] = b[8] = 64 + 40 * (k / 4);
            GameState.unitStats[k] = b;
        }
        assertEquals(11, liveBlobs());
        for (int k = 1; k <= 10; k++) {
            Emulator.press(Emulator.SELECT);
            // Focus follows unit index order.
            assertEquals("SELECT moves the focus to the next blob", k, GameState.focusUnit);
        }
        assertEquals(13, GameState.menuState);
    }
}
