import java.util.Hashtable;

/** Optional char -> glyph map of TextRenderer. */
public final class CharMap {

    private final Hashtable map = new Hashtable();

    public void put(char c, Object glyph) {
        // Keys are wrapped as Character, so equal chars share one key. A second put for the same
        // char replaces its glyph.
        map.put(new Character(c), glyph);
    }

    /** The glyph for c, or null. */
    public Object get(char c) {
        return map.get(new Character(c));
    }
}
