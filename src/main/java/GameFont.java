import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** An lcdui Font drawn in white. */
public class GameFont {
    public Font font;

    public GameFont(Font font) { this.font = font; }

    /** y is the top of the line when the anchor names no vertical position. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) anchor |= Graphics.TOP;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    public int getHeight() { return font.getHeight(); }
}
