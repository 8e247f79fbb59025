/*
 * Loads classpath resources by integer id from /res/<id>, reading each whole into a byte array and
 * turning it into images or sprite part tables. readBytes underlies every loader. loadSprites
 * parses a part table from one id and then gives the image bytes from a second id to
 * Sprite.loadImages. A missing resource or a read error gives null instead of an exception.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Static loader for /res/<id> (src/main/resources/res/<id>, no extension). */
public final class Resources {

    public static DataInputStream openStream(int id) {
        // Ids become the path with no extension, so id 12 maps to /res/12.
        InputStream in = Resources.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            return null;
        }
        return new DataInputStream(in);
    }

    /** Encoding 0 = PNG; anything else gives null. */
    public static Image loadImage(int enc, byte[] src) {
        if (enc != 0 || src == null) {
            return null;
        }
        return Image.createImage(src, 0, src.length);
    }

    public static Image loadAsset(int id) {
        return loadImage(0, readBytes(id));
    }

    /** Tileset image. */
    public static Image load(int id) {
        return loadAsset(id);
    }

    /** Part table partsId (u16 count, then 10 s16 per part) sharing the image imageId. */
    public static Sprite[] loadSprites(int partsId, int imageId) {
        byte[] table = readBytes(partsId);
        if (table == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
        Sprite[] sprites;
        try {
            // readChar reads an unsigned 16-bit count, 0 to 65535. Each part then takes 20 bytes,
            // so a table with 3 parts is 2 + 60 = 62 bytes long.
            sprites = new Sprite[in.readChar()];
            short[] bounds = new short[10];
            for (int i = 0; i < sprites.length; i++) {
                for (int k = 0; k < 10; k++) {
                    bounds[k] = in.readShort();
                }
                sprites[i] = new Sprite();
                sprites[i].setBounds(bounds);
            }
        } catch (IOException e) {
            return null;
        }
        // Parts are built before their image bytes are loaded. A missing image id passes null
        // here.
        Sprite.loadImages(sprites, 0, readBytes(imageId));
        return sprites;
    }

    public static int lookupRange(int id) {
        return id;
    }

    public static PackedSprite loadFrameSet(int id) {
        return PackedSprite.load(id);
    }

    public static PackedSprite loadPackedSprite(int partsId, int layoutId) {
        PackedSprite ps = PackedSprite.load(layoutId);
        // By convention the image for a part table sits at the next id, so parts 40 use image 41.
        ps.parts = loadSprites(partsId, partsId + 1);
        return ps;
    }

    /** Glyph set id, or null (system font) when it is not shipped. */
    public static Sprite[] loadGlyphs(int id) {
        return loadSprites(id, id + 1);
    }

    public static void release() {
    }

    /** The whole resource id, or null if absent. */
    static byte[] readBytes(int id) {
        DataInputStream in = openStream(id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
