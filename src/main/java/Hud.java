import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/** WorldScreen's panel text: word-wrapped to a width, drawn line by line. */
public class Hud {
    GameFont font;
    Vector lines = new Vector();
    int width;
    int style;

    public Hud(GameCanvas game) {}

    public void setText(GameFont font, String s, int width) {
        this.font = font;
        this.width = width;
        lines.removeAllElements();
        String line = "";
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) end = s.length();
            String word = s.substring(start, end);
            if (line.length() > 0 && font.font.stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            start = end + 1;
        }
        lines.addElement(line);
    }

    /** Graphics.HCENTER in the style centres each line in the wrap width. */
    public void setStyle(int style) { this.style = style; }

    /** (x, y) is the top left of the block. */
    public void draw(Graphics g, int x, int y, int anchor) {
        boolean centre = (style & Graphics.HCENTER) != 0;
        for (int i = 0; i < lines.size(); i++) {
            font.drawString(g, (String) lines.elementAt(i), centre ? x + width / 2 : x, y + i * font.getHeight(), centre ? Graphics.HCENTER : anchor);
        }
    }
}
