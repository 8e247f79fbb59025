/*
 * Loads a compact animation resource into bit-packed int and char arrays, then uses them to draw
 * frames and report per-frame boxes. load reads the stream in a fixed order, each field as its own
 * column over all records, using the variable-length readers readUnsigned and readSigned.
 * readStarts and readBits pack prefix sums, indices and offsets into shared layouts, and paint and
 * getBox unpack those fields on every call. paint draws the Sprites in parts, which load never
 * fills, so parts must be set before paint runs.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class PackedSprite {   
    public Sprite[] parts;
    /**
     * Per animation: bits 16..31 index of its first entry, bits 0..9 its entry count, bits 10..15
     * a six-bit signed value added after readStarts.
     */
    public int[] animations;
    /**
     * One byte per entry, the low byte of its unsigned value; values above 127 read back negative.
     */
    public byte[] durations;
    /**
     * Per entry, laid out like pieceRefs: bits 22..31 index, 12..21 signed x, 2..11 signed y, with
     * the bits above the duration byte ORed in low.
     */
    public int[] entries;
    /**
     * Per frame, index of its first point in packed and attrs: the running sum of earlier frames'
     * point counts.
     */
    public char[] starts;
    // Per frame: bits 16..31 first piece reference, bits 8..15 point count, bits 0..7 piece reference count
    public int[] ranges;
    // Per piece reference: bits 22..31 part index, 12..21 x offset, 2..11 y offset, 0..1 transform
    public int[] pieceRefs;
    // Per point: bits 21..31 x offset (signed), bits 10..20 y offset (signed), bits 0..9 width
    public int[] packed;
    // Per point: bits 6..15 height, bits 0..5 kind
    public char[] attrs;    
    public char[] labels;
    
    // Writes x, y, width, height and kind of each point of the frame that matches the filter
    public final int getBox(int frame, int flip, int[] buffer, int filter) {
        // Only points that pass the filter are counted, so the result can be less than
        // getBoxCount.
        int count = 0;
        int piece = starts[frame];
        int limit = piece + (ranges[frame] >> 8 & 0xff);
        
        // Stops once fewer than five slots remain, so a buffer of length 12 holds at most two
        // points; later matches are neither written nor counted.
        for (int i = 0; piece < limit && i + 4 < buffer.length; piece++) {
            int code, y, x, kind, height;
            code = packed[piece];
            // Arithmetic shifts sign-extend: x is the top 11 bits, and y is bits 10..20 after they
            // are first moved to the top.
            x = code >> 21;
            y = code << 11 >> 21;
            code &= 0x3ff;
            kind = attrs[piece];
            height = kind >> 6;
            kind &= 0x3f;
        
            if (filter >= 0 && kind != filter) {
                continue;
            }
            count++;
            if ((flip & 2) != 0) {
                // Mirrors about the anchor: x = -3 with width 10 spans -3..7 and becomes -7,
                // spanning -7..3.
                x = -(x + code);
            }
            if ((flip & 1) != 0) {
                y = -(y + height);
            }
            buffer[i++] = x;
            buffer[i++] = y;
            buffer[i++] = code;
            buffer[i++] = height;
            buffer[i++] = kind;
        }
        return count;
    }
    
    /**
     * Unfiltered point count from bits 8..15 of ranges.
     */
    public final int getBoxCount(int frame) {
        return ranges[frame] >> 8 & 0xff;
    }
    
    public final int getEntryCount(int anim) {
        return animations[anim] & 0x3ff;
    }

    public final void paint(Graphics g, int frame, int x, int y, int flip) {        
        int range = ranges[frame];
        // The frame's pieces are pieceRefs[first, first + count), with first in bits 16..31 and
        // count in bits 0..7.
        int piece = range >>> 16;
        int limit = piece + (range & 0xff);
        
        for (; piece < limit; piece++) {
            int code = pieceRefs[piece];
            // Left then arithmetic right shifts sign-extend the 10-bit fields, so dx and dy each
            // lie in -512..511.
            int dx = code << 10 >> 22;
            int dy = code << 20 >> 22;
            Sprite sprite = parts[code >>> 22];
            // A part Sprite is shared by every piece that names it, so the piece offset is applied
            // only around this draw and removed right after; the two steps must stay paired or
            // later draws drift.
            sprite.x += dx;
            sprite.y += dy;
            // XOR merges the piece's two transform bits with the caller's flip; a piece marked 2
            // drawn with flip 2 ends at 0.
            sprite.draw(g, x, y, (code & 3) ^ flip);
            sprite.x -= dx;
            sprite.y -= dy;
        }
    }
    
    public static PackedSprite load(int resourceID) {
        PackedSprite instance = new PackedSprite();
        try {            
            input = Resources.openStream(resourceID);
            input.read(); // Skip the leading byte

            int i, v, count = 0;
            // Counts are 16-bit unsigned big-endian values from readChar.
            count = input.readChar();
            instance.animations = new int[count];
            int indexStart;
            // Returns the total entries over all animations, which sizes durations and entries.
            int indexCount = readStarts(instance.animations);

            for (i = 0; i < count; i++) {
                // Six signed bits are placed at bits 10..15. getEntryCount masks with 0x3ff, so these
                // bits are never part of the index.
                instance.animations[i] |= (readSigned() & 0x3f) << 10;
            }
            instance.durations = new byte[indexCount];
            instance.entries = new int[indexCount];

            for (i = 0; i < indexCount; i++) {
                v = readUnsigned();
                instance.durations[i] = (byte)v;
                instance.entries[i] = v >> 8;
            }
            readBits(instance.entries);

            instance.starts = new char[count = input.readChar()];
            instance.ranges = new int[count];
            // For frames the total is the number of piece references, which sizes pieceRefs.
            indexCount = readStarts(instance.ranges);

            instance.pieceRefs = new int[indexCount];

            // Transforms are packed four 2-bit values per read
            for (i = 0, v = 0, indexStart = 0; i < indexCount; i++) {
                // indexStart counts the bits left in v: 8, then 6, 4, 2. The first transform is
                // therefore the top two bits, and v = 0xE4 yields 3, 2, 1, 0.
                if (indexStart == 0) {
                    v = readUnsigned();
                    indexStart = 8;
                }
                instance.pieceRefs[i] = (v >> (indexStart -= 2)) & 3;
            }
            readBits(instance.pieceRefs);

            // Point counts go to bits 8..15 of ranges while starts keeps their running sum;
            // indexStart ends as the total point count.
            for (i = 0, indexStart = 0; i < count; i++) {
                v = readUnsigned();
                instance.ranges[i] |= v << 8;
                instance.starts[i] = (char)indexStart;
                indexStart += v;
            }
            
            instance.packed = new int[indexStart];
            instance.attrs = new char[indexStart];

            // Points are read column by column: all x, then all y, widths, heights and kinds, so
            // these five loops must keep this order.
            for (i = 0; i < indexStart; i++) {
                instance.packed[i] = readSigned();
                instance.packed[i] <<= 21;
            }
            for (i = 0; i < indexStart; i++) {
                // << 21 then >>> 11 puts y's low 11 bits at 10..20 without sign bits spilling into
                // x.
                instance.packed[i] |= readSigned() << 21 >>> 11;
            }
            for (i = 0; i < indexStart; i++) {
                // Width is ORed in unmasked, so it must fit bits 0..9.
                instance.packed[i] |= readUnsigned();
            }
            for (i = 0; i < indexStart; i++) {
                instance.attrs[i] = (char)(readUnsigned() << 6);
            }
            for (i = 0; i < indexStart; i++) {
                instance.attrs[i] |= readUnsigned();
            }

            instance.labels = new char[count = input.readChar()];
            for (i = 0; i < count; i++) {
                instance.labels[i] = (char)readUnsigned();
            }
        } catch (Exception ex) {            
        }
        // Closes and drops the shared static stream so that the next load starts fresh. This is
        // not thread safe, because all loads share one field.
        try {
            input.close();
        } catch (Exception ex) {
        }
        input = null;
        // Read failures are swallowed above, so the instance can come back partly filled, with
        // later arrays still null.
        return instance;
    }
    static private DataInputStream input;    
    
    // A byte of 0xff is followed by a 16-bit unsigned value
    private static int readUnsigned() throws Exception {
        // Values 0..254 take one byte, and 300 takes three: 0xff, 0x01, 0x2c. At end of stream
        // read() gives -1, which is returned.
        int b = input.read();
        if (b == 0xff) {
            b = input.readChar();
        }
        return b;
    }
    
    // A byte of 0x80 is followed by a 16-bit signed value
    private static int readSigned() throws Exception {
        byte b = input.readByte();
        if (b == (byte)0x80) {
            return input.readShort();
        }
        return b;
        
    }
    
    /**
     * Each slot gets the sum of earlier counts from bit 16 up and its own count below; counts 3,
     * 0, 5 give 3, 0x30000, 0x30005 and return 8.
     */
    private static int readStarts(int[] buffer) throws Exception {
        int m;
        int value = 0;
        
        for (int i = 0; i < buffer.length; i++) {
            m = readUnsigned();
            buffer[i] = value << 16 | m;
            value += m;
        }
        return value;
    }

    /**
     * Three column passes: unsigned index at bits 22..31, then signed x and y trimmed to 10 bits
     * at 12..21 and 2..11, the layout paint decodes.
     */
    private static void readBits(int[] buffer) throws Exception {
        int i, count = buffer.length;
        for (i = 0; i < count; i++) {
            buffer[i] |= readUnsigned() << 22;
        }
        for (i = 0; i < count; i++) {
            buffer[i] |= readSigned() << 22 >>> 10;
        }
        for (i = 0; i < count; i++) {
            buffer[i] |= readSigned() << 22 >>> 20;
        }
    }
    
    /**
     * Bit 4 swaps axes, taking x from rely mirrored by bit 1 with the height; otherwise relx is
     * mirrored by bit 2 with the width. flipX(5, 7, 10, 20, 2) is -15, with flip 5 it is -27.
     */
    public static int flipX(int relx, int rely, int sourceWidth, int sourceHeight, int flip) {        
        if ((flip & 4) != 0) {
            if ((flip & 1) != 0) {
                return -(rely + sourceHeight);
            }
            return rely;
        }
        else {
            if ((flip & 2) != 0) {
                return -(relx + sourceWidth);
            }
            return relx;
        }
    }
    
    /**
     * With bit 4, y comes from relx mirrored by bit 2; otherwise rely is mirrored by bit 1, so
     * flipY(5, 7, 10, 20, 1) is -27.
     */
    public static int flipY(int relx, int rely, int sourceWidth, int sourceHeight, int flip) {
        if ((flip & 4) != 0) {            
            if ((flip & 2) != 0) {
                return -(relx + sourceWidth);
            }
            return relx;
            
        }
        else {
            if ((flip & 1) != 0) {
                return -(rely + sourceHeight);
            }
            return rely;
        }
    }
}
