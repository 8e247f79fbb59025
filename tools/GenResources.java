import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/**
 * Writes the placeholder art, music and the 50 levels into
 * src/main/resources/res/. Deterministic. Run from the repository root: java tools/GenResources.java
 */
public class GenResources {
    static final String RES = "src/main/resources/res/";
    // Tutorial dialog of levels 0..11, matching the texts of 21504 (level 0 also has dialog 1 at the
    // exit); object types brought in by levels 4..11.
    static final int[] TUTOR = {0, 2, 4, 5, 11, 7, 8, 10, 3, 6, 12, 13}, INTRO = {31, 23, 38, 37, 35, 9, 34, 10};
    static final int[] MIX = {31, 23, 38, 37, 35, 9, 34, 10, 32, 20, 39};
    // Unit colour pairs that merge, with the colour they merge to (Tables.colorMix).
    static final int[][] PAIRS = {{1, 2, 4}, {2, 3, 5}, {1, 3, 6}, {1, 1, 1}, {3, 3, 3}, {2, 2, 2}, {1, 4, 4}, {3, 6, 6}, {2, 5, 5}};

    public static void main(String[] args) throws Exception {
        String tables = Files.readString(Path.of("src/main/java/Tables.java"));
        // Tables.java must list at least 50 level ids and time limits and 7 image ids and colours.
        int[] levelIds = table(tables, "levelIds"), timeLimits = table(tables, "timeLimits"), unitImageIds = table(tables, "unitImageIds"), itemImageIds = table(tables, "itemImageIds"), colors = table(tables, "colors");
        Files.createDirectories(Path.of(RES));
        int[] none = {};

        // HUD: frame f -> part f, a 16x8 block of the 128x8 image; soft-key labels 0, 6, 7 right-aligned.
        packed(12288, 8, f -> new int[] {f, 0, 0}, f -> none);
        int[] hudColors = {0xC04040, 0x40C040, 0x4040C0, 0xC0C040, 0xC040C0, 0x40C0C0, 0xE08020, 0xA0A0A0};
        int[][] hudParts = new int[8][];
        // Five ints (x, y, w, h, rgb) for each of the 8 blocks.
        int[] hudRects = new int[40];
        for (int f = 0; f < 8; f++) {
            // The -16 x offset puts the right edge of soft-key labels 0, 6 and 7 at the anchor.
            hudParts[f] = part(f == 0 || f >= 6 ? -16 : 0, -8, 16 * f, 0, 16, 8);
            System.arraycopy(new int[] {16 * f, 0, 16, 8, hudColors[f]}, 0, hudRects, 5 * f, 5);
        }
        parts(12289, hudParts);
        png(12290, 128, 8, false, hudRects);

        // Units: 400 animations, each one 100 ms entry on its own frame; three base points, kinds 0..2.
        // The split on a splitter tile 75 (animations 184..197) places its two parts at points 0 and
        // 1, 28 px apart, so the parts do not merge again at once.
        packed(7168, 400, f -> new int[] {0, 0, 0}, f -> f >= 184 && f <= 197
                ? new int[] {-14, -2, 0, 14, -2, 1, 0, -2, 2} : new int[] {-6, -2, 0, 0, -2, 1, 6, -2, 2});
        parts(7169, part(-10, -16, 0, 0, 20, 14));
        // Items: 2 animations/frames; one 8x8 ball per colour.
        packed(8192, 2, f -> new int[] {0, 0, 0}, f -> none);
        parts(8193, part(-4, -8, 0, 0, 8, 8));
        for (int k = 0; k < 7; k++) {
            png(unitImageIds[k], 20, 14, true, 0, 0, 20, 14, colors[k]);
            png(itemImageIds[k], 8, 8, true, 0, 0, 8, 8, colors[k]);
        }

        // Board: 400 frames of part 0; frame 1 (the active exit) is a white square with a black hole,
        // frames 2..4 (a closed exit) the white square alone; frame 144 (the focus marker) is a
        // 24x20 outline around the blob.
        packed(27648, 400, f -> f == 1 ? new int[] {1, 0, 0, 2, 0, 0} : f >= 2 && f <= 4 ? new int[] {1, 0, 0}
                : f == 144 ? new int[] {3, 0, 0} : new int[] {0, 0, 0}, f -> none);
        parts(27649, part(-8, -16, 0, 0, 16, 16), part(-8, -16, 16, 0, 16, 16), part(-4, -12, 32, 0, 8, 8),
                part(-12, -18, 40, 0, 24, 20));
        png(27650, 64, 20, false, 0, 0, 16, 16, 0xC0C040, 16, 0, 16, 16, 0xFFFFFF, 32, 0, 8, 8, 0x000000,
                40, 0, 24, 2, 0xFFFFFF, 40, 18, 24, 2, 0xFFFFFF, 40, 0, 2, 20, 0xFFFFFF, 62, 0, 2, 20, 0xFFFFFF);

        // Tileset (floor, wall, void, splitter) and menu background.
        png(14339, 64, 16, false, 0, 0, 16, 16, 0x808080, 16, 0, 16, 16, 0x8B5A2B, 32, 0, 16, 16, 0x000000,
                48, 0, 16, 16, 0xE08030);
        png(5122, 128, 128, false, 0, 0, 128, 128, 0x202040);

        // Music: seven 16-note loops on a pentatonic scale (track 2 plays in game).
        int[] scale = {0, 2, 4, 7, 9};
        for (int t = 0; t < 7; t++) {
            Sequence seq = new Sequence(Sequence.PPQ, 96);
            Track track = seq.createTrack();
            track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 8 * t, 0), 0));
            for (int j = 0; j < 16; j++) {
                // Example: t = 0, j = 7 gives scale[3] = 7, plus an octave on every eighth note,
                // so note 79. Odd t drops an octave.
                int note = 60 + scale[(j * (t + 1) + j / 4) % 5] + 12 * (j % 8 == 7 ? 1 : 0) - 12 * (t % 2);
                // At 96 PPQ, 48 ticks is half a beat; 16 notes span 768 ticks.
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), j * 48));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), j * 48 + 48));
            }
            MidiSystem.write(seq, 0, new File(RES + "music" + t + ".mid"));
        }

        for (int i = 0; i < 50; i++) {
            Files.write(Path.of(RES + levelIds[i]), level(i, timeLimits[i]));
        }
    }

    // An int array initialiser of Tables.java, by field name.
    static int[] table(String src, String name) {
        // The capture stops at the first '}', so the initialiser must be flat. If the field is
        // absent, group() throws IllegalStateException; a trailing comma gives an empty item, and
        // decode throws on it.
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(new int\\[\\]\\s*)?\\{([^}]*)\\}").matcher(src);
        m.find();
        String[] s = m.group(2).split(",");
        int[] v = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            // decode accepts hex such as 0xC04040 and a leading minus.
            v[i] = Integer.decode(s[i].trim());
        }
        return v;
    }

    // PackedSprite stream: animation i = one 100 ms entry on frame i; frame f = refs(f) as
    // (part, x, y) triples plus the points points(f) as (x, y, kind) triples, each 1x1.
    static void packed(int id, int n, IntFunction<int[]> refs, IntFunction<int[]> points) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(0);
        o.writeShort(n);
        for (int i = 0; i < n; i++) u(o, 1);
        for (int i = 0; i < n; i++) s(o, 0);
        for (int i = 0; i < n; i++) u(o, 100);
        for (int i = 0; i < n; i++) u(o, i);
        for (int i = 0; i < 2 * n; i++) s(o, 0);
        o.writeShort(n);
        int r = 0;
        for (int f = 0; f < n; f++) {
            // refs and points are called again for every column, so they must return the same
            // array contents on each call for a frame.
            u(o, refs.apply(f).length / 3);
            r += refs.apply(f).length / 3;
        }
        // One zero byte per four refs, rounded up: 6 refs give 2 bytes.
        for (int i = 0; i < (r + 3) / 4; i++) u(o, 0);
        // Columns run across all frames, one field at a time: every part index (unsigned), then
        // every x, then every y (signed).
        for (int k = 0; k < 3; k++) {
            for (int f = 0; f < n; f++) {
                int[] p = refs.apply(f);
                for (int j = k; j < p.length; j += 3) {
                    if (k == 0) u(o, p[j]); else s(o, p[j]);
                }
            }
        }
        for (int f = 0; f < n; f++) u(o, points.apply(f).length / 3);
        // Five point columns: x and y signed, then two constant 1s for the 1x1 size, then the
        // kind.
        for (int k = 0; k < 5; k++) {
            for (int f = 0; f < n; f++) {
                int[] pts = points.apply(f);
                for (int j = 0; j < pts.length; j += 3) {
                    if (k < 2) s(o, pts[j + k]); else u(o, k == 4 ? pts[j + 2] : 1);
                }
            }
        }
        o.writeShort(0);
        Files.write(Path.of(RES + id), bytes.toByteArray());
    }

    static void u(DataOutputStream o, int v) throws IOException {
        // Values up to 254 take one byte; 255 itself is the escape, so 255 and above take three
        // bytes. Only the low 16 bits of v are written.
        if (v < 255) {
            o.write(v);
        } else {
            o.write(0xFF);
            o.writeShort(v);
        }
    }

    static void s(DataOutputStream o, int v) throws IOException {
        // 0x80 is the escape byte, so -128 cannot use the short form: 200 is written as 80 00 C8.
        if (v >= -127 && v <= 127) {
            o.write(v);
        } else {
            o.write(0x80);
            o.writeShort(v);
        }
    }

    // One part in Sprite.setBounds order.
    static int[] part(int x, int y, int srcX, int srcY, int w, int h) {
        return new int[] {x, y, srcX, srcY, w, h, 0, 0, w, h};
    }

    static void parts(int id, int[]... p) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(p.length);
        for (int[] q : p) {
            for (int v : q) o.writeShort(v);
        }
        Files.write(Path.of(RES + id), bytes.toByteArray());
    }

    // A PNG of flat rectangles (or ovals) given as x, y, w, h, rgb; the rest transparent.
    static void png(int id, int w, int h, boolean oval, int... rects) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < rects.length; i += 5) {
            g.setColor(new Color(rects[i + 4]));
            if (oval) g.fillOval(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
            else g.fillRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
        }
        ImageIO.write(img, "png", new File(RES + id));
    }

    /**
     * Shared state of level() and spot(); level() resets all of it, so only one level is built at
     * a time.
     */
    static int w, h;
    static int[][] grid;
    static boolean[][] used;
    static Random rnd;

    // Level i as the bit stream that GameState.loadLevel reads; a time limit under 15 s keeps the smallest map.
    static byte[] level(int i, int seconds) {
        // i/10 widens and i/5%3 (0, 1, 2) heightens the map: for i = 27, 20x20.
        w = seconds < 15 ? 16 : 16 + 2 * (i / 10);
        h = seconds < 15 ? 16 : 16 + 2 * (i / 5 % 3);
        grid = new int[h][w];
        used = new boolean[h][w];
        // Seeding with i makes each level reproducible; reordering the spot() calls moves every
        // later object.
        rnd = new Random(i);
        // Tiles: 0 floor, 1 wall (border ring two cells thick), 2 void, 3 splitter.
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                grid[r][c] = r < 2 || c < 2 || r >= h - 2 || c >= w - 2 ? 1 : 0;
            }
        }
        boolean pit = i % 7 == 1;
        int shape = pit || i == 49 ? 0 : i % 4;
        if (pit) {
            for (int r = h / 2 - 1; r <= h / 2; r++) for (int c = w / 2 - 1; c <= w / 2; c++) grid[r][c] = 2;
        }
        if (shape == 1) {
            // The wall spans rows 2..h-7, leaving rows h-6..h-3 open.
            for (int r = 2; r <= h - 7; r++) grid[r][w / 2] = 1; // wall from the top, gap at the bottom
        }
        if (shape == 2) {
            for (int c = 6; c <= w - 3; c++) grid[h / 2][c] = 1; // wall from the right, gap at the left
        }
        if (shape == 3) {
            // Four single wall cells at offsets -3 and +2 from the centre.
            for (int dr : new int[] {-3, 2}) for (int dc : new int[] {-3, 2}) grid[h / 2 + dr][w / 2 + dc] = 1;
        }
        // A splitter two cells below the first blob's start: moving down onto it splits the blob.
        if (i == 2 || i == 10 || i >= 12 && i % 6 == 2) grid[5][3] = 3;

        List<int[]> recs = new ArrayList<>();
        // Units (type 21): up to three in the corners, more at free spots; the exit in the last corner.
        int units = i == 49 ? 7 : i == 3 || i >= 12 && i % 3 == 0 ? 2 : i >= 12 && i % 10 == 7 ? 3 : 1;
        int[][] corner = {{3, 3}, {w - 4, 3}, {3, h - 4}, {w - 4, h - 4}};
        for (int[] cr : corner) {
            // The 3x3 block round each corner is marked used, so spot() never lands there; corner
            // 3 is kept for the exit.
            for (int r = cr[1] - 1; r <= cr[1] + 1; r++) for (int c = cr[0] - 1; c <= cr[0] + 1; c++) used[r][c] = true;
        }
        List<Integer> colours = new ArrayList<>();
        int[][] start = new int[units][];
        for (int u = units - 1; u >= 0; u--) {
            // Units 0 and 1 share PAIRS[i % 9], units 2 and 3 the next entry, and so on.
            int[] pair = PAIRS[(i + u / 2) % PAIRS.length];
            // A lone unit gets colour 1..6 from i; otherwise the pair's two colours alternate.
            int colour = units == 1 ? 1 + i % 6 : pair[u % 2];
            start[u] = u < 3 ? at(corner[u]) : spot();
            // 3 - (i+u) % 3 is always 1, 2 or 3.
            recs.add(rec(21, start[u], colour, 16, 3 - (i + u) % 3, 16, u, 16));
            if (!colours.contains(colour)) colours.add(colour);
            // The merge result of each pair is added as well, so drops and pickups can carry that
            // colour.
            if (u % 2 == 1 && !colours.contains(pair[2])) colours.add(pair[2]);
        }
        // The exit; closed (v 1) where the drops must all be taken first.
        int[] exit = at(corner[3]);
        recs.add(rec(36, exit, i == 4 || i == 49 ? 1 : 0, 2, 0, 16));

        // Route (type 12): a staircase loop of 2s+2 points (a there-and-back line when s is 0).
        int s = i == 49 ? 5 : i % 4, x0 = 64, y0 = 64, x1 = w * 16 - 64, y1 = h * 16 - 64;
        List<int[]> route = new ArrayList<>();
        route.add(new int[] {x0, y0});
        for (int j = 1; j <= s; j++) {
            route.add(new int[] {x0 + j * (x1 - x0) / s, y0 + (j - 1) * (y1 - y0) / s});
            route.add(new int[] {x0 + j * (x1 - x0) / s, y0 + j * (y1 - y0) / s});
        }
        route.add(s == 0 ? new int[] {x1, y0} : new int[] {x0, y1});
        for (int j = 0; j < route.size(); j++) {
            int[] p = route.get(j), q = route.get((j + 1) % route.size());
            // Direction toward the next point: 0 toward smaller x, 1 larger x, 2 smaller y, 3
            // larger y. An x change wins.
            int dir = q[0] != p[0] ? (q[0] < p[0] ? 0 : 1) : (q[1] < p[1] ? 2 : 3);
            recs.add(rec(12, p, dir, 16, j, 16));
        }

        // Objects: (type, count) pairs; type 20 records go first, a type 30 joins each level's pickups.
        List<int[]> plan = new ArrayList<>();
        if (i >= 4 && i < 12) {
            plan.add(new int[] {INTRO[i - 4], INTRO[i - 4] == 31 ? 3 : 2});
        } else if (i == 49) {
            for (int t : new int[] {20, 31, 23, 38, 37, 35, 9, 34, 10, 32, 39}) plan.add(new int[] {t, t == 20 ? 10 : t == 31 ? 3 : t == 39 ? 30 : 4});
        } else if (i >= 12) {
            for (int k = 0; k < 2 + i % 3; k++) {
                int t = MIX[(i + 4 * k) % MIX.length];
                plan.add(new int[] {t, t == 39 ? 4 + i % 5 : 1 + (i + k) % 3});
            }
        }
        // List.sort is stable: type 20 (false sorts first) moves to the front, and the others keep
        // their order.
        plan.sort(Comparator.comparing(p -> p[0] != 20));
        int[] anchor = i == 8 ? new int[] {w / 2 * 16, h / 2 * 16} : start[0]; // where the tutorial dialog shows
        List<Integer> pickups = new ArrayList<>();
        for (int[] p : plan) {
            for (int k = 0; k < p[1]; k++) {
                // Level 4's drops lie in the column along the right wall, off the way along the
                // bottom to its closed exit.
                int[] at = i == 4 ? at(new int[] {w - 3, 5 + 2 * k}) : spot();
                int c = colours.get(k % colours.size()), f = p[0] == 23 || p[0] == 37 ? 0 : 1, link = k % 4;
                // On levels 4..7 the dialog box anchors at the first object placed.
                if (i >= 4 && i < 8 && k == 0) anchor = at;
                recs.add(switch (p[0]) {
                    case 9 -> rec(9, at);
                    case 10, 23 -> rec(p[0], at, c, 3, 0, 16, 0, 16, f, 16);
                    case 20 -> rec(20, at, (13 * k + i) % 128, 7, 0, 16, 0, 16, f, 16, link, 16);
                    case 31 -> rec(31, at, c + 7 * (k % 2), 4, 0, 16, f, 16);
                    case 32 -> rec(32, at, c, 16, 0, 16, f, 16, link, 16);
                    case 34 -> rec(34, at, c + 7, 4, 0, 16, 0, 16, f, 16);
                    case 35 -> rec(35, at, k % 7, 3, c, 16, 0, 16, f, 16, link, 16);
                    case 37 -> rec(37, at, c, 3, 0, 16, 0, 16, f, 16, link, 16);
                    case 38 -> rec(38, at, c + 7 * (k % 2), 4, 0, 16, 0, 16, f, 16, link, 16);
                    default -> rec(39, at, (5 * k + i) % 62, 6, f, 16);
                });
                if (p[0] == 31) pickups.add(c);
            }
        }
        // At most one pickup is placed, three on level 49. Each takes the colour of a type 31 drop
        // in placement order.
        for (int k = 0; k < pickups.size() && k < (i == 49 ? 3 : 1); k++) {
            recs.add(rec(30, spot(), pickups.get(k), 3, 0, 16));
        }

        // Tutorial dialog triggers (type 40): per pair an area record (at the unit's start, or at the
        // exit for dialog 1) and a position record (the dialog box's anchor).
        if (i < 12) dialog(recs, TUTOR[i], 0, start[0], anchor);
        if (i == 0) dialog(recs, 1, 1, exit, exit);

        // The stream: header, terrain bytes {0, 61, 92, 75}, the map, then the records.
        Bits b = new Bits();
        for (int v : new int[] {3, 14339, 16, 16, 0}) b.put(v, 16);
        for (int v : new int[] {0, 61, 92, 75}) b.put(v, 8);
        b.put(w, 16);
        b.put(h, 16);
        // Row-major, one byte per tile.
        for (int[] row : grid) for (int t : row) b.put(t, 8);
        b.put(recs.size(), 16);
        for (int[] r : recs) {
            b.put(r[0], 8);
            b.put(r[1], 16);
            b.put(r[2], 16);
            // Each field keeps only its low width bits.
            for (int j = 3; j < r.length; j += 2) b.put(r[j], r[j + 1]);
        }
        return b.bytes();
    }

    static void dialog(List<int[]> recs, int id, int pair, int[] area, int[] box) {
        recs.add(rec(40, area, 0, 1, 0, 16, id, 16, pair, 16, 0, 16));
        recs.add(rec(40, box, 0, 1, 0, 16, id, 16, pair, 16, 1, 16));
    }

    // Record: type, x, y, then (value, width) pairs.
    static int[] rec(int type, int[] at, int... fields) {
        int[] r = new int[3 + fields.length];
        r[0] = type;
        r[1] = at[0];
        r[2] = at[1];
        System.arraycopy(fields, 0, r, 3, fields.length);
        return r;
    }

    // World position of cell (c, r): centre x, bottom y.
    static int[] at(int[] cr) {
        return new int[] {cr[0] * 16 + 8, cr[1] * 16 + 16};
    }

    // A random unused floor cell whose eight neighbours are floor too.
    static int[] spot() {
        // c and r lie in 3..w-4 and 3..h-4, so all eight neighbours stay inside the grid. After
        // 100000 failed tries it throws instead of looping forever.
        for (int t = 0; t < 100000; t++) {
            int c = 3 + rnd.nextInt(w - 6), r = 3 + rnd.nextInt(h - 6), sum = 0;
            for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) sum += grid[r + dr][c + dc];
            if (sum == 0 && !used[r][c]) {
                used[r][c] = true;
                return at(new int[] {c, r});
            }
        }
        throw new IllegalStateException("no room left");
    }

    // MSB-first bit writer, zero-padded to a whole byte.
    static class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, n;

        void put(int v, int width) {
            for (int i = width - 1; i >= 0; i--) {
                acc = acc << 1 | (v >> i & 1);
                if (++n == 8) {
                    out.write(acc);
                    acc = n = 0;
                }
            }
        }

        byte[] bytes() {
            // The last byte is padded with zero bits: 13 bits give 2 bytes.
            if (n > 0) put(0, 8 - n);
            return out.toByteArray();
        }
    }
}
