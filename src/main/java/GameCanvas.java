/*
 * Runs the game loop on its own thread and supplies the services a subclass needs: key state, text
 * drawing and a line-based string table, record-store saving with a shared byte cursor, a bit
 * reader that drives level loading through abstract hooks, and conversion between indexed pixels
 * and images. start must be called once before events or painting take effect. The loop runs
 * update under a lock that raiseEvent also takes, so events and updates never overlap, then
 * repaints and waits out the tick. Key events arrive on the UI thread into held and latched arrays
 * and are copied into a per-tick snapshot by pollKeys.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base: tick thread, events, keys, text and strings, records, level bit reader, images.
 * GameState extends it, so no member here may share a name with a Tables constant or a
 * GameState member (apart from the hooks), and getHeight() is never redeclared.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor; canvasWidth and canvasHeight read the canvas through it.
     */
    public static GameCanvas instance;
    public MIDlet midlet;
    // Tick period in ms
    public int frameDelay = 70;
    // Measured ms since the previous tick
    public int tickMillis;

    private final Object lock = new Object();
    private Thread thread;
    private boolean started;
    private boolean running;
    private boolean suspended;
    private boolean shown;
    /**
     * Starts at 128, so after start the first check raises event 4 unless the canvas is shown at
     * full size.
     */
    private int lastDisplayState = 128;
    private long lastTick;

    // Engine key codes 0..29
    private final boolean[] held = new boolean[30];
    /**
     * Set on press and cleared only by pollKeys or resetInput, so a press and release between two
     * ticks is still seen once.
     */
    private final boolean[] latched = new boolean[30];
    private final boolean[] now = new boolean[30];

    private final TextRenderer textRenderer = new TextRenderer();
    public int textColor = 0xFFFFFF;
    /**
     * Replaced as a whole by loadPack; empty until the first load.
     */
    private String[] strings = new String[0];

    /**
     * Shared cursors: the readers advance readPos through readBuffer, the writers advance writePos
     * through writeBuffer, which the caller must size for everything written, since a write past
     * its end throws.
     */
    public static byte[] readBuffer;
    public static byte[] writeBuffer;
    public static int readPos;
    public static int writePos;

    // Level bit stream
    private byte[] levelBytes;
    /**
     * A bit index into levelBytes, not a byte index.
     */
    private int bitPos;

    public GameCanvas(MIDlet m) {
        midlet = m;
        instance = this;
        setFullScreenMode(true);
    }

    // ---------------------------------------------------------------- loop, events, display

    public void start() {
        // Event 0 goes straight to handleEvent because raiseEvent ignores events until started is
        // true.
        handleEvent(0);
        started = true;
        running = true;
        lastTick = System.currentTimeMillis();
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            // Measured from the previous iteration, sleep included, so it stays near frameDelay
            // while update and paint are fast.
            tickMillis = (int) (t - lastTick);
            lastTick = t;
            if (!suspended) {
                // Holding lock keeps update from running at the same time as an event raised from
                // the UI thread.
                synchronized (lock) {
                    update();
                }
                repaint();
                // Waits for the paint to finish, so the drawing time is counted before the sleep
                // is worked out.
                serviceRepaints();
            }
            // Sleeps the rest of the period: with frameDelay 70 and 25 ms of work it sleeps 45 ms,
            // and never less than 1 ms.
            int wait = frameDelay - (int) (System.currentTimeMillis() - t);
            if (wait < 1) {
                wait = 1;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
    }

    public void raiseEvent(int e) {
        if (!started) {
            return;
        }
        synchronized (lock) {
            handleEvent(e);
        }
    }

    /** 1 pauses the loop, 2 resumes it, 3 stops the thread; 0, 4 and 5 do nothing here. */
    public void handleEvent(int e) {
        if (e == 1) {
            suspended = true;
        } else if (e == 2) {
            suspended = false;
        } else if (e == 3) {
            // The loop ends after its current sleep; the thread is not interrupted.
            running = false;
        }
    }

    public abstract void update();

    public abstract void paintScreen(Graphics g);

    public abstract void onCommand(int cmd);

    protected final void paint(Graphics g) {
        if (!started) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        // At full size the screen is cleared to black and a 128x128 area centred in it is drawn:
        // on a 176x208 canvas the origin moves to (24, 40).
        if (getDisplayState() == 128) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            int tx = (w - 128) / 2;
            int ty = (h - 128) / 2;
            g.translate(tx, ty);
            g.setClip(0, 0, 128, 128);
            paintScreen(g);
            g.translate(-tx, -ty);
        } else {
            // State 14 draws with the real canvas size
            paintScreen(g);
        }
    }

    protected void showNotify() {
        shown = true;
        // Event 2 resumes the loop before the display state is checked.
        raiseEvent(2);
        checkDisplay();
    }

    protected void hideNotify() {
        shown = false;
        // Event 1 stops update and repaint until the canvas is shown again.
        raiseEvent(1);
        checkDisplay();
    }

    protected void sizeChanged(int w, int h) {
        checkDisplay();
    }

    // Event 4 only on a change: GameState restores its saved state whenever it sees 128.
    private void checkDisplay() {
        if (!started) {
            return;
        }
        int d = getDisplayState();
        if (d != lastDisplayState) {
            lastDisplayState = d;
            raiseEvent(4);
        }
    }

    public int getDisplayState() {
        // 128 only while shown and at least 128 pixels in both directions; 0 otherwise.
        return shown && getWidth() >= 128 && getHeight() >= 128 ? 128 : 0;
    }

    public static int canvasWidth() {
        return instance.getWidth();
    }

    public static int canvasHeight() {
        return instance.getHeight();
    }

    // Called from inside paint, so it must never serviceRepaints.
    public void repaintNow() {
        repaint();
    }

    public boolean platformRequest(String url) {
        if (url == null) {
            return false;
        }
        try {
            // Any failure from the platform is reported as false.
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- keys

    protected void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    // One key can give two codes: its own (digit, soft, clear, '*', '#') and its game action.
    private void setKeyState(int keyCode, boolean down) {
        int own = -1;
        int action = -1;
        // Digit keys give codes 16..25, so KEY_NUM5 gives 21.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            own = 16 + keyCode - KEY_NUM0;
        } else if (keyCode == -6) {
            own = 27;
        } else if (keyCode == -7) {
            own = 29;
        } else if (keyCode == -8) {
            own = 3;
        } else if (keyCode == KEY_STAR) {
            own = 26;
        } else if (keyCode == KEY_POUND) {
            own = 28;
        }
        try {
            // Game actions 1..12 are used as codes directly; an unknown key code makes
            // getGameAction throw IllegalArgumentException, which leaves action at -1.
            int a = getGameAction(keyCode);
            if (a >= 1 && a <= 12) {
                action = a;
            }
        } catch (IllegalArgumentException e) {
        }
        // Locks held, as pollKeys and resetInput do, so a snapshot never sees half of one key
        // event.
        synchronized (held) {
            markKey(own, down);
            markKey(action, down);
        }
    }

    private void markKey(int c, boolean down) {
        // -1 (no mapping) and codes out of range are ignored.
        if (c < 0 || c >= 30) {
            return;
        }
        held[c] = down;
        if (down) {
            latched[c] = true;
        }
    }

    /** Snapshot for this tick: held now, or pressed since the last poll. */
    public void pollKeys() {
        synchronized (held) {
            for (int c = 0; c < 30; c++) {
                now[c] = held[c] || latched[c];
                latched[c] = false;
            }
        }
    }

    public boolean isKeyDown(int c) {
        // Reads only the snapshot of the last pollKeys, not the live arrays.
        return c >= 0 && c < 30 && now[c];
    }

    /** A key still down counts again only after a new press. */
    public void resetInput() {
        synchronized (held) {
            for (int c = 0; c < 30; c++) {
                held[c] = false;
                latched[c] = false;
                now[c] = false;
            }
        }
    }

    // ---------------------------------------------------------------- text and strings

    public void setGlyphs(Sprite[] s) {
        textRenderer.setGlyphs(s);
    }

    public int charWidth(char c) {
        return textRenderer.charWidth(c);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setColor(textColor);
        textRenderer.drawString(g, s, x, y, anchor);
    }

    /** Back to the system font. */
    public void resetFont() {
        textRenderer.setGlyphs(null);
    }

    /** Loads resource id as UTF-8 text, one string per line. */
    public void loadPack(int id) {
        Vector lines = new Vector();
        byte[] data = Resources.readBytes(id);
        // A missing resource leaves an empty table, so every getString returns "".
        if (data != null) {
            String text;
            try {
                text = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform's default encoding if UTF-8 is not supported.
                text = new String(data);
            }
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // '\r' is dropped and '\n' ends a line, so CRLF and LF files give the same table;
                // a trailing newline adds one empty last entry.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append(c);
                }
            }
            lines.addElement(line.toString());
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        strings = table;
    }

    public String getString(int n) {
        // Ids out of range read as the empty string.
        if (n < 0 || n >= strings.length) {
            return "";
        }
        return strings[n];
    }

    // ---------------------------------------------------------------- records

    /** The single record of store "rec"+n, or null if absent or on error. */
    public static byte[] loadRecord(int n) {
        RecordStore rs = null;
        try {
            // Opening without create throws for an absent store, and the catch turns that into
            // null.
            rs = RecordStore.openRecordStore("rec" + n, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            // Record IDs start at 1, so the single record is ID 1.
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    public static boolean saveRecord(int n, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("rec" + n, true);
            // The first save adds record 1 and later saves overwrite it, keeping one record per
            // store; a null array throws and returns false.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // True if n more bytes can be read; otherwise the read cursor moves to the end.
    private static boolean canRead(int n) {
        // Guards every reader: on a short or null buffer the reader returns 0, false or "", and
        // readPos jumps to the end of an existing buffer so later reads fail too.
        if (readBuffer != null && readPos + n <= readBuffer.length) {
            return true;
        }
        if (readBuffer != null) {
            readPos = readBuffer.length;
        }
        return false;
    }

    public static int readInt() {
        if (!canRead(4)) {
            return 0;
        }
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: bytes 00 00 01 2C give 300.
            v = (v << 8) | (readBuffer[readPos++] & 0xff);
        }
        return v;
    }

    public static void writeInt(int v) {
        // Big-endian, in the order readInt expects.
        writeBuffer[writePos++] = (byte) (v >> 24);
        writeBuffer[writePos++] = (byte) (v >> 16);
        writeBuffer[writePos++] = (byte) (v >> 8);
        writeBuffer[writePos++] = (byte) v;
    }

    public static boolean readBoolean() {
        if (!canRead(1)) {
            return false;
        }
        return readBuffer[readPos++] != 0;
    }

    public static void writeBoolean(boolean v) {
        writeBuffer[writePos++] = (byte) (v ? 1 : 0);
    }

    public static byte readByte() {
        if (!canRead(1)) {
            return 0;
        }
        return readBuffer[readPos++];
    }

    public static void writeByte(int v) {
        writeBuffer[writePos++] = (byte) v;
    }

    /** writeUTF form: u16 length, then modified UTF-8. */
    public static String readString() {
        if (!canRead(2)) {
            return "";
        }
        // Reads the length without moving readPos, so canRead(2 + len) can check that the whole
        // string fits.
        int len = ((readBuffer[readPos] & 0xff) << 8) | (readBuffer[readPos + 1] & 0xff);
        if (!canRead(2 + len)) {
            return "";
        }
        try {
            // readUTF parses the same two length bytes and then len bytes from this window.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBuffer, readPos, 2 + len));
            String s = in.readUTF();
            readPos += 2 + len;
            return s;
        } catch (IOException e) {
            // Malformed text also moves the cursor to the end.
            readPos = readBuffer.length;
            return "";
        }
    }

    public static void writeString(String s) {
        if (s == null) {
            // null is written as an empty string, i.e. two zero length bytes.
            s = "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // writeUTF adds a two-byte length, so a string encoding to more than 65535 bytes
            // throws and nothing is written.
            new DataOutputStream(bytes).writeUTF(s);
            byte[] b = bytes.toByteArray();
            System.arraycopy(b, 0, writeBuffer, writePos, b.length);
            writePos += b.length;
        } catch (IOException e) {
        }
    }

    // ---------------------------------------------------------------- level reader

    /**
     * Reads the level bit stream of resource id and drives the hooks in stream order: header,
     * terrain bytes, grid size, cells (y outer, x inner), objects.
     */
    public void loadLevel(int id) {
        levelBytes = Resources.readBytes(id);
        bitPos = 0;
        if (levelBytes == null) {
            System.out.println("level " + id + " missing");
            return;
        }
        // Header: five 16-bit fields, handed to initMap before any tile data.
        int maxTile = readBits(16);
        int tilesetId = readBits(16);
        int tileW = readBits(16);
        int tileH = readBits(16);
        int keep = readBits(16);
        initMap(maxTile, tilesetId, tileW, tileH, keep);
        // One readTileByte call per tile index 0..maxTile, so maxTile 3 gives four calls.
        for (int t = 0; t <= maxTile; t++) {
            readTileByte(0, t);
        }
        int w = readBits(16);
        int h = readBits(16);
        allocateTiles(w, h);
        // One byte per cell, row by row: a 10x5 grid takes 50 bytes.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                setTile(x, y, readBits(8));
            }
        }
        int n = readBits(16);
        for (int i = 0; i < n; i++) {
            // Each object takes 40 bits: an 8-bit type and 16-bit x and y.
            int type = readBits(8);
            int x = readBits(16);
            int y = readBits(16);
            readObjectRecord(type, x, y);
        }
        // With levelBytes null, any later readBits returns zeros.
        levelBytes = null;
    }

    /** Next n bits, MSB first, unsigned; zeros past the end. */
    public int readBits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            // Bit 0 of the stream is the top bit of byte 0: readBits(4) over the byte 0xA5 gives
            // 0xA.
            int index = bitPos >> 3;
            int bit = 0;
            if (levelBytes != null && index < levelBytes.length) {
                bit = (levelBytes[index] >> (7 - (bitPos & 7))) & 1;
            }
            v = (v << 1) | bit;
            bitPos++;
        }
        return v;
    }

    public abstract void initMap(int maxTile, int tilesetId, int tileW, int tileH, int keep);

    public abstract void readTileByte(int kind, int tile);

    public abstract void allocateTiles(int w, int h);

    public abstract void setTile(int x, int y, int tile);

    public abstract void readObjectRecord(int type, int x, int y);

    // ---------------------------------------------------------------- images

    /** Indexed pixels + RGB palette -> Image; transFlag -1 makes index 0 transparent, 0 opaque. */
    public static Image createImage(byte[] data, int off, int stride, int w, int h, byte[] palette, int transFlag) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = data[off + y * stride + x] & 0xff;
                // Only with transFlag -1 does index 0 get alpha 0; every other pixel is opaque.
                if (transFlag == -1 && i == 0) {
                    argb[y * w + x] = 0;
                } else {
                    // Three palette bytes, R, G and B, per index, so index 2 reads bytes 6, 7 and
                    // 8.
                    argb[y * w + x] = 0xff000000 | (palette[3 * i] & 0xff) << 16
                            | (palette[3 * i + 1] & 0xff) << 8 | (palette[3 * i + 2] & 0xff);
                }
            }
        }
        // Alpha is processed for any nonzero transFlag; only 0 gives an image with no alpha.
        return Image.createRGBImage(argb, w, h, transFlag != 0);
    }

    /**
     * Image -> w*h palette indices, row-major. Colours go into palette in first-seen order; if the
     * image has transparent pixels they take index 0 (RGB 0). Beyond 256 colours the nearest is used.
     */
    public static byte[] toIndexed(Image img, int[] palette) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h];
        int first = 0;
        for (int p = 0; p < argb.length; p++) {
            // Alpha below 0x80 counts as transparent; one such pixel reserves index 0 for all of
            // them.
            if ((argb[p] >>> 24) < 0x80) {
                palette[0] = 0;
                first = 1;
                break;
            }
        }
        int used = first;
        int last = -1;
        int lastIndex = 0;
        for (int p = 0; p < argb.length; p++) {
            int c = argb[p];
            if (first == 1 && (c >>> 24) < 0x80) {
                out[p] = 0;
                continue;
            }
            c &= 0xffffff;
            // A run of the same colour reuses lastIndex without searching the palette again.
            if (c != last) {
                int found = -1;
                for (int i = first; i < used; i++) {
                    if (palette[i] == c) {
                        found = i;
                        break;
                    }
                }
                if (found < 0) {
                    // A new colour takes the next free slot while fewer than 256 are used and the
                    // caller's array has room.
                    if (used < 256 && used < palette.length) {
                        palette[used] = c;
                        found = used++;
                    } else {
                        // Once the palette is full the nearest entry is used, never the reserved
                        // index 0, because the search starts at first.
                        found = nearestColour(palette, first, used, c);
                    }
                }
                last = c;
                lastIndex = found;
            }
            // Stored as a signed byte: index 200 reads back as -56 unless masked with 0xff.
            out[p] = (byte) lastIndex;
        }
        return out;
    }

    private static int nearestColour(int[] palette, int from, int to, int c) {
        int best = from;
        int bestDist = Integer.MAX_VALUE;
        for (int i = from; i < to; i++) {
            int dr = ((palette[i] >> 16) & 0xff) - ((c >> 16) & 0xff);
            int dg = ((palette[i] >> 8) & 0xff) - ((c >> 8) & 0xff);
            int db = (palette[i] & 0xff) - (c & 0xff);
            // Squared distance in RGB: 0x102030 against 0x112233 gives 1 + 4 + 9 = 14.
            int d = dr * dr + dg * dg + db * db;
            // Strict less-than keeps the lowest index among equal distances.
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** createImage takes the raw RGB palette as it is. */
    public static void preparePalette(byte[] raw) {
    }
}
