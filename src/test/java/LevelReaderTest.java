/*
 * Builds a small level as a packed bit stream, writes it under the test classpath's res directory
 * as level 31999, and has GameState load it. The put helper appends fields in order through a
 * shared bit cursor, so the sequence of put calls is the stream layout loadLevel reads. The
 * level's static counters are zeroed before the load, and the checks then cover the map size, the
 * tileset id, one entry in each object table, the terrain lookup including cells off the map, and
 * the tile map.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** GameCanvas.loadLevel reads a bit stream and drives GameState's level hooks. */
public class LevelReaderTest {

    /**
     * Output buffer; the level built here stays well inside its 256 bytes, and unwritten bits stay
     * zero.
     */
    private byte[] bytes = new byte[256];
    /**
     * Index of the next bit to write, advanced by put and shared by all its calls.
     */
    private int bit;

    /**
     * Writes the low width bits of value most significant bit first, each into byte bit>>3 at mask
     * 0x80>>(bit&7); for example, put(2, 16) from bit 0 sets only bit 14, so byte 1 gets mask
     * 0x02.
     */
    private void put(int value, int width) {
        for (int i = width - 1; i >= 0; i--, bit++)
            if ((value >> i & 1) != 0)
                bytes[bit >> 3] |= 0x80 >> (bit & 7);
    }

    @Test
    public void aSmallLevelFillsTheTablesAndTerrain() throws Exception {
        GameState game = Emulator.start();
        put(2, 16); put(14339, 16); put(16, 16); put(16, 16); put(0, 16); // maxTile, tileset, tile size, keep
        put(0, 8); put(61, 8); put(92, 8);                                  // terrain: floor, block, void
        put(3, 16); put(2, 16);                                             // 3 x 2 cells
        put(1, 8); put(0, 8); put(2, 8);                                    // row 0: wall, floor, void
        put(0, 8); put(0, 8); put(1, 8);                                    // row 1: floor, floor, wall
        put(5, 16);
        put(21, 8); put(24, 16); put(20, 16); put(1, 16); put(3, 16); put(0, 16);           // unit
        put(12, 8); put(8, 16); put(8, 16); put(1, 16); put(0, 16);                         // route point
        put(36, 8); put(40, 16); put(24, 16); put(0, 2); put(0, 16);                        // active exit
        put(31, 8); put(16, 16); put(8, 16); put(9, 4); put(0, 16); put(0, 16);             // pickup
        put(99, 8); put(1, 16); put(1, 16);                                                 // unknown type
        // The level id passed to loadLevel below is also the file name written here.
        File dir = new File(new File(Emulator.class.getResource("/").toURI()), "res");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "31999"));
        // Rounds a partly filled last byte up, so a stream ending mid-byte is still written whole.
        out.write(bytes, 0, (bit + 7) / 8);
        out.close();

        // These counts are static and shared by every test in the same JVM, so they are zeroed
        // here so that the counts checked below come only from this level.
        GameState.unitStartCount = GameState.routePointCount = GameState.exitCount = 0;
        GameState.objectCount = GameState.itemColorCount = GameScreen.ballCount = 0;
        GameState.itemColors = new int[5];
        game.loadLevel(31999);

        assertEquals(3, GameState.mapWidth);
        assertEquals(2, GameState.mapHeight);
        assertEquals(14339, game.tilesetId);
        assertEquals(1, GameState.unitStartCount);
        assertArrayEquals(new int[] { 24, 20, 1, 40, 0 }, GameState.unitStarts[0]);
        assertEquals(1, GameState.routePointCount);
        assertArrayEquals(new int[] { 8, 8, 1, 0 }, slice(GameState.routePoints[0], 4));
        assertEquals(1, GameState.exitCount);
        assertArrayEquals(new int[] { 9, 40, 24, 1, 0 }, GameState.exits[0]);
        assertEquals(1, GameState.objectCount);
        assertArrayEquals(new int[] { 7, 16, 8, 1, 2, 1, 0, -1, 1 }, GameState.objectData[0]);
        assertEquals(1, GameScreen.ballCount);
        assertEquals(2, GameState.itemColors[0]);

        assertEquals(2, game.terrainClass(0, 0));  // tile 1 = terrain 61, a block
        assertEquals(0, game.terrainClass(1, 0));
        assertEquals(3, game.terrainClass(2, 0));  // tile 2 = terrain 92, void
        assertEquals(2, game.terrainClass(2, 1));
        assertEquals(3, game.terrainClass(-1, 0)); // off the map reads as void
        assertEquals(3, game.terrainClass(0, 2));
        assertEquals(1, game.tileMap.getTile(0, 0));
    }

    /**
     * Copies the first n entries, so only the four route point fields the stream sets are
     * compared.
     */
    private static int[] slice(int[] a, int n) {
        int[] r = new int[n];
        System.arraycopy(a, 0, r, 0, n);
        return r;
    }
}
