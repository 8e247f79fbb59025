/*
 * Base for anything that draws itself at a point with a flip.
 */
import javax.microedition.lcdui.Graphics;

/** Base of Sprite. */
public abstract class Drawable {
    public abstract void draw(Graphics g, int x, int y, int flip);
}
