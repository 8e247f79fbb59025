/*
 * Measures and draws text with a bitmap glyph set of Sprites, or with a medium system Font when no
 * glyphs are set. A glyph is looked up through charMap first and then by binary search on
 * charCode, so the array must be sorted by code. The sourceHeight of glyphs 0, 1 and 2 doubles as
 * line height, baseline and the advance for missing characters. drawString copies into a static
 * char buffer, applies the anchor, then draws glyph by glyph or through Graphics.drawChars.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    /**
     * Grows on demand and never shrinks; one array serves every instance.
     */
    private static char[] buffer;
    private Font         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * When true, color is set on the Graphics before Font text is drawn; glyph drawing ignores it.
     */
    private boolean      useColor;
    private int          color;
    private Sprite[]     glyphs;
    private CharMap      charMap;

    /* A height of 255 on glyph 3 marks an undecoded set: x and y hold delta-encoded char codes */
    public void setGlyphs(Sprite[] sprites) {
        // Clearing sourceHeight makes decoding happen once. v is a running short sum of (x << 8) +
        // (y & 0xff) deltas, so codes rise in array order as the search needs; deltas 65 then 1
        // give 65 and 66. A non-null set needs at least four sprites.
        if ((glyphs = sprites) != null && sprites[3].sourceHeight == 255) {
            sprites[3].sourceHeight = 0;
            short v = 0;
            for (int i = 0; i < sprites.length; i++) {
                Sprite s = sprites[i];
                v += (s.x << 8) + (s.y & 0xff);
                s.x = s.charCode;
                s.y = s.spacing;                
                s.charCode = v;
            }
        }
    }
    
    private Sprite findGlyph(char ch) {
        Sprite found = null;
        if (glyphs != null) {
            if (charMap != null) {
                found = (Sprite)charMap.get(ch);
            }
            if (found == null) {
                char c;
                int h, l, m;
                l = 0;
                h = glyphs.length - 1;
                while (l <= h) {
                    m = (l + h) >> 1;
                    // charCode is compared as an unsigned char; a miss leaves found null.
                    if ((c = (char)glyphs[m].charCode) < ch) {
                        l = m + 1;
                    }
                    else if (c > ch) {
                        h = m - 1;
                    }
                    else {
                        found = glyphs[m];
                        break;
                    }
                }
            }
        }
        return found;
    }
    
    private int getBaseline() {
        int baseline = 0;
        if (glyphs != null) {
            baseline = glyphs[1].sourceHeight;
        }
        else if (font != null) {
            baseline = font.getBaselinePosition();
        }
        return baseline;
    }
    
    public int getHeight() {
        int height = 0;
        if (glyphs != null) {
            height = glyphs[0].sourceHeight;
        }
        else if (font != null) {
            height = font.getHeight();
        }
        return height;        
    }

    public int charWidth(char ch) {
        ensureBuffer(1);
        buffer[0] = ch;
        return textWidth(buffer, 0, 1);
    }
    
    public int textWidth(char[] ch, int start, int len) {
        int width = 0;
        if (glyphs != null) {
            int end = start + len;
            for (; start < end; start++) {
                Sprite s = findGlyph(ch[start]);
                width += s != null? s.sourceWidth : glyphs[2].sourceHeight;
            }
        }
        else {
            if (len != 0 && font != null) {
                width = font.charsWidth(ch, start, len);
            }
        }
        return width;
    }

    private int leftBearing(char[] ch, int start) {
        short l = 0;
        Sprite s;
        // A start past the array end yields 0 instead of throwing.
        if (glyphs != null && start < ch.length && (s = findGlyph(ch[start])) != null) {
            l = s.x;
        }
        return l;
    }
    
    private int measure(char[] chars, int start, int len, int bearing) {
        int width = 0;
        if (glyphs != null) {            
            int end = start + len;
            int pos = 0;
            Sprite glyph;
            for (; start < end; start++) {
                if ((glyph = findGlyph(chars[start])) != null) {
                    // width tracks the right ink edge of the last found glyph, so trailing missing
                    // characters add nothing. Two glyphs with advance 8, x 1 and width 6 give 15.
                    width = pos + (glyph.x + glyph.width);
                    pos += glyph.sourceWidth;
                }
                else {
                    pos += glyphs[2].sourceHeight;
                }
            }
            // A negative left bearing widens the result by its size.
            if (bearing < 0) {
                width -= bearing;
            }
        }
        else {
            width = textWidth(chars, start, len);
        }
        return width;
    }
    
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        int len = s.length();
        copyToBuffer(s, 0, len);
        drawChars(g, buffer, 0, len, x, y, anchor);
    }
    
    private void drawChars(Graphics g, char[] ch, int start, int len, int x, int y, int anchor) {
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= getBaseline();
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        // 9 tests HCENTER (1) or RIGHT (8); shifting by anchor & 1 takes off half the width for
        // HCENTER and all of it for RIGHT, so 40 becomes 20 or 40.
        if ((anchor & 9) != 0) {
            x -= measure(ch, start, len, leftBearing(ch, start)) >> (anchor & 1);
        }
        if (glyphs != null) {
            int end = start + len;
            Sprite glyph;
            for (; start < end; start++) {
                if ((glyph = findGlyph(ch[start])) != null) {
                    // Glyphs draw unflipped, and the pen advances by sourceWidth, not by the drawn
                    // width.
                    glyph.draw(g, x, y, 0);
                    x += glyph.sourceWidth;
                }
                else {
                    x += glyphs[2].sourceHeight;
                }
            }
        }
        else {
            if (len != 0 && font != null) {
                // Font and color are set only when they differ from the Graphics state.
                if (g.getFont() != font) {
                    g.setFont(font);
                }
                if (useColor && g.getColor() != color) {
                    g.setColor(color);
                }
                // Anchored top-left because the anchor was already applied to x and y above.
                g.drawChars(ch, start, len, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private static void ensureBuffer(int len) {
        if (buffer == null || buffer.length < len) {
            buffer = new char[len];
        }
    }
    
    private void copyToBuffer(String s, int start, int count) {
        ensureBuffer(count);
        s.getChars(start, start + count, buffer, 0);
    }
}
