import javax.microedition.lcdui.Graphics;

/**
 * One picture of a bank: parts cut from the bank's images, drawn at offsets from an anchor, and
 * groups of rects (layout or collision boxes), also relative to the anchor.
 */
public class Frame {
    static final Rect NONE = new Rect();

    /** Bounding height of all parts; three names for one value. */
    public short height, pixelHeight, spanHeight;
    /** Left, top and width of the bounding box; left and top are relative to the anchor. */
    public int boxX, boxY, boxWidth;
    protected SpriteBank bank;
    protected int index;
    /** Seven ints per part: dx, dy, w, h, image, source x, source y. */
    protected int[] parts;
    protected Rect[][] groups;

    public Frame(SpriteBank bank, int index, int[] parts, Rect[][] groups) {
        this.bank = bank;
        this.index = index;
        this.parts = parts;
        this.groups = groups;
        int l = 0, t = 0, r = 0, b = 0;
        for (int i = 0; i < parts.length; i += 7) {
            if (i == 0 || parts[i] < l) l = parts[i];
            if (i == 0 || parts[i + 1] < t) t = parts[i + 1];
            if (i == 0 || parts[i] + parts[i + 2] > r) r = parts[i] + parts[i + 2];
            if (i == 0 || parts[i + 1] + parts[i + 3] > b) b = parts[i + 1] + parts[i + 3];
        }
        boxX = l;
        boxY = t;
        boxWidth = r - l;
        height = pixelHeight = spanHeight = (short) (b - t);
    }

    public int getIndex() { return index; }

    public int offsetX(int k) { return parts[k * 7]; }
    public int offsetY(int k) { return parts[k * 7 + 1]; }
    public int width(int k) { return parts[k * 7 + 2]; }
    public int height(int k) { return parts[k * 7 + 3]; }

    public int top(int k) { return offsetY(k); }
    public int getPartOffset(int k) { return offsetY(k); }
    public int getOffsetY(int k) { return offsetY(k); }
    public int getTop(int k) { return offsetY(k); }
    public int extent(int k) { return height(k); }
    public int getPartHeight(int k) { return height(k); }
    public int getSizeY(int k) { return height(k); }
    public int getHeight(int k) { return height(k); }

    /** Copies rects first, first+1, ... of the group into out; missing ones read as zero. */
    public void getRects(int first, Rect[] out, int group) {
        for (int i = 0; i < out.length; i++) {
            Rect r = NONE;
            if (group < groups.length && first + i < groups[group].length) r = groups[group][first + i];
            out[i].x = r.x;
            out[i].y = r.y;
            out[i].width = r.width;
            out[i].height = r.height;
        }
    }

    public void measure(int first, Rect[] out, int group) { getRects(first, out, group); }
    public void fillBounds(int first, Rect[] out, int group) { getRects(first, out, group); }
    public void getAreas(int first, Rect[] out, int group) { getRects(first, out, group); }
    public void getBounds(int first, Rect[] out, int group) { getRects(first, out, group); }
    public void collectRects(int group, Rect[] out) { getRects(0, out, group); }

    /** Draws every part at (x, y) plus its offset; transform is always 0 (none). */
    public void draw(Graphics g, int x, int y, int transform) {
        for (int i = 0; i < parts.length; i += 7) {
            g.drawRegion(bank.images[parts[i + 4]].image, parts[i + 5], parts[i + 6], parts[i + 2], parts[i + 3],
                    transform, x + parts[i], y + parts[i + 1], Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paintAt(Graphics g, int x, int y, int transform) { draw(g, x, y, transform); }
    public void drawAt(Graphics g, int x, int y, int transform) { draw(g, x, y, transform); }
    public void paint(Graphics g) { draw(g, 0, 0, 0); }
}
