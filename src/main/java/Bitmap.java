/*
 * Holds a grid of tile numbers and paints the part of it that falls inside a fixed-size view
 * window, cutting each tile out of a tileset image laid out in rows. create records only the view
 * size; init must run before setCell or paint touch the grid, since it sets the tile size and
 * sizes the grid from GameState.mapWidth and mapHeight. setOffset moves the window, and paint
 * draws only the columns and rows that the window overlaps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-map view: GameState.mapWidth x mapHeight cells of tileW x tileH pixels, seen through a
 * viewW x viewH window whose top-left is the world pixel (x, y).
 */
public final class Bitmap {

    private int viewW;
    private int viewH;
    private Image tiles;
    private int tileW;
    private int tileH;
    private int cols;
    private int rows;
    /**
     * Indexed [column][row]; empty until init, so setCell before init throws.
     */
    private int[][] cells = new int[0][0];
    private int x;
    private int y;

    public static Bitmap create(int viewW, int viewH) {
        Bitmap b = new Bitmap();
        b.viewW = viewW;
        b.viewH = viewH;
        return b;
    }

    public void init(int viewW, int viewH, Image tiles, int tileW, int tileH) {
        this.viewW = viewW;
        this.viewH = viewH;
        this.tiles = tiles;
        this.tileW = tileW;
        this.tileH = tileH;
        cols = GameState.mapWidth;
        rows = GameState.mapHeight;
        cells = new int[cols][rows];
    }

    public void setCell(int col, int row, int tile) {
        cells[col][row] = tile;
    }

    public int getTile(int col, int row) {
        // Cells outside the grid read as tile 0.
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return 0;
        }
        return cells[col][row];
    }

    public void setOffset(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        if (tileW <= 0 || tileH <= 0) {
            return;
        }
        int setCols = 0;
        int setCount = 0;
        if (tiles != null) {
            // Tiles are numbered row by row across the tileset: in a 64-pixel-wide set of 16-pixel
            // tiles, setCols is 4 and tile 6 sits at column 2, row 1.
            setCols = tiles.getWidth() / tileW;
            setCount = setCols * (tiles.getHeight() / tileH);
        }
        // With x = 20, tileW 16 and viewW 128, columns 1 through 9 are drawn; a negative offset
        // clamps the start to 0, and the end is clamped to the grid.
        int c0 = x < 0 ? 0 : x / tileW;
        int r0 = y < 0 ? 0 : y / tileH;
        int c1 = (x + viewW - 1) / tileW;
        int r1 = (y + viewH - 1) / tileH;
        if (c1 >= cols) {
            c1 = cols - 1;
        }
        if (r1 >= rows) {
            r1 = rows - 1;
        }
        for (int row = r0; row <= r1; row++) {
            for (int col = c0; col <= c1; col++) {
                int t = cells[col][row];
                int dx = col * tileW - x;
                int dy = row * tileH - y;
                // Numbers outside the tileset, and every tile when no image is set, are drawn as
                // grey squares.
                if (t >= 0 && t < setCount) {
                    g.drawRegion(tiles, (t % setCols) * tileW, (t / setCols) * tileH, tileW, tileH,
                            0, dx, dy, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setColor(0x808080);
                    g.fillRect(dx, dy, tileW, tileH);
                }
            }
        }
    }
}
