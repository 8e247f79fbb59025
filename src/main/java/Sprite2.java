import javax.microedition.lcdui.Graphics;

/**
 * Animation player over a PackedSprite. Animation a = entries first..first+n-1 with
 * first = ids[a] >>> 16 and n = ids[a] & 0x3ff. Times are in milliseconds.
 */
public final class Sprite2 {

    public PackedSprite frameSet;
    // Current entry index in the animation
    public short frameStep;

    private int first;
    // Entry count of the selected animation; 0 = nothing selected
    private int count;
    private int elapsed;
    private int entryTime;
    private int transform;
    private int x;
    private int y;

    public Sprite2() {
    }

    public void setAnimation(int a) {
        count = 0;
        if (frameSet != null && frameSet.animations != null && a >= 0 && a < frameSet.animations.length) {
            // The top 16 bits give the first entry and the low 10 bits the count (at most 1023);
            // bits 10..15 are ignored.
            first = frameSet.animations[a] >>> 16;
            count = frameSet.animations[a] & 0x3ff;
        }
        frameStep = 0;
        elapsed = 0;
        entryTime = 0;
    }

    public void setFrame(int k) {
        // When count is 0, k becomes -1 and is then clamped to 0.
        if (k >= count) {
            k = count - 1;
        }
        if (k < 0) {
            k = 0;
        }
        frameStep = (short) k;
        entryTime = 0;
    }

    public void update(int dt) {
        // elapsed keeps counting even with no animation selected.
        elapsed += dt;
        if (count == 0) {
            return;
        }
        entryTime += dt;
        int d;
        // Each duration is at least 1, so the loop ends; a large dt can skip several entries, and
        // the animation wraps to entry 0.
        while (entryTime >= (d = duration())) {
            entryTime -= d;
            frameStep = (short) ((frameStep + 1) % count);
        }
    }

    private int duration() {
        // Low 8 bits unsigned give 0..255 ms; 0 is raised to 1.
        int d = frameSet.durations[first + frameStep] & 0xff;
        return d < 1 ? 1 : d;
    }

    /** Milliseconds since setAnimation. */
    public int getTime() {
        return elapsed;
    }

    /** PackedSprite frame of the current entry (0 if none). */
    public int getFrameIndex() {
        if (count == 0) {
            return 0;
        }
        return frameSet.entries[first + frameStep] >>> 22;
    }

    public void setTransform(int t) {
        transform = t;
    }

    public void setX(int v) {
        x = v;
    }

    public void setY(int v) {
        y = v;
    }

    public void paint(Graphics g) {
        if (count == 0) {
            return;
        }
        int f = frameSet.entries[first + frameStep];
        // Entry bits: 31..22 frame, 21..12 signed x offset, 11..2 signed y offset, 1..0 flip bits
        // XORed with transform. For example, an x field of 0x3FD gives an offset of -3.
        frameSet.paint(g, f >>> 22, x + (f << 10 >> 22), y + (f << 20 >> 22), (f & 3) ^ transform);
    }
}
