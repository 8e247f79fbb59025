/*
 * Holds one rectangular region of an Image plus the offset and metrics that place it. draw
 * positions the region relative to an anchor, honouring the mirror bits of a MIDP transform, and
 * hands it to Graphics.drawRegion. The factories wrap an Image or build one from indexed pixels.
 * loadImages points a whole array at one shared image, and setBounds fills the layout fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends Drawable implements Runnable{

    public short x;
    public short y;
    public short width;
    public short height;
    public short charCode;
    public short spacing;
    public short sourceWidth;
    public short sourceHeight;
    public short srcX;
    public short srcY;
    public Image  image;

    /**
     * flip is drawRegion's transform, so bit 2 mirrors horizontally and bit 1 vertically;
     * mirroring moves the offset across the anchor, so dstX 100, x 5, width 20 draws at 75 instead
     * of 105.
     */
    public void draw(Graphics g, int dstX, int dstY, int flip) {
        if ((flip & 2) == 0) {
            dstX += x;
        }
        else {
            dstX -= x + width;
        }
        if ((flip & 1) == 0) {
            dstY += y;
        }
        else {
            dstY -= y + height;
        }
        if (width > 0 && height > 0) {
            g.drawRegion(image, srcX, srcY, width, height, flip, dstX, dstY, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    private static Sprite fromRaw(byte[] data, int offset, int stride, int width, int height, byte[] palette, int transFlag) {
        // Region and source sizes both equal the image size; offsets and source origin stay 0.
        Sprite s = new Sprite();
        s.image = GameCanvas.createImage(data, offset, stride, width, height, palette, transFlag);
        s.width = (short)width;
        s.height = (short)height;
        s.sourceWidth = s.width;
        s.sourceHeight = s.height;
        return s;
    }

    public static Sprite fromImage(Image image, boolean indexed, int encodingVersion) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (indexed) {
            int[] palette = new int[256];
            byte[] pixels = GameCanvas.toIndexed(image, palette);
            // 0 when palette[0] has each channel's top four bits set, else -1; passed to
            // createImage as transFlag.
            int transparency = (palette[0] & 0xf0f0f0) == 0xf0f0f0? 0 : -1;
            byte[] raw = new byte[4 + 256 * 3];
            // Three bytes per entry, red, green, blue, fill the first 768 bytes; the last four
            // stay zero.
            for (int idx = 0, i = 0; i < palette.length; i++) {
                int v = palette[i];                
                raw[idx++] = (byte)(v >> 16);
                raw[idx++] = (byte)(v >> 8);
                raw[idx++] = (byte)(v);
            }
            GameCanvas.preparePalette(raw);
            return fromRaw(pixels, 0, width, width, height,  raw, transparency);
        }
        Sprite s = new Sprite();
        s.image = image;
        s.width = (short)width;
        s.height = (short)height;
        s.sourceWidth = s.width;
        s.sourceHeight = s.height;
        return s;
    }

    public static void loadImages(Sprite[] sprites, int encodingVersion, byte[] source) {
        // One image is loaded and assigned to every sprite, so all entries must be non-null.
        Image image = Resources.loadImage(encodingVersion, source);                
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].image = image;
        }
    }

    public void setBounds(short[] bounds) {
        // Needs at least ten values, read in this fixed order.
        x = bounds[0];
        y = bounds[1];
        srcX = bounds[2];
        srcY = bounds[3];
        width = bounds[4];
        height = bounds[5];
        charCode = bounds[6];
        spacing = bounds[7];
        sourceWidth = bounds[8];
        sourceHeight = bounds[9];
    }
    public void run() {
        // As a Runnable this ends the application through the MIDlet's notifyDestroyed.
        GameCanvas.instance.midlet.notifyDestroyed();
    }
}
