import javax.microedition.lcdui.Graphics;

/**
 * A position and a sequence player over one bank. Each step of a sequence shows a frame for some
 * milliseconds and moves the sprite by its (dx, dy) when advance enters it. A looping sequence
 * wraps around; an ending one stops on its last frame and advance returns false from then on.
 */
public class Sprite {
    /** Position under three names each, written only by moveTo. */
    public short x, y, posX, posY, anchorX, anchorY;
    /** y before the last advance (or the last setY); two names, written only by keepY. */
    public int prevY, homeY;
    protected SpriteBank bank;
    protected int sequence, step, time;
    protected boolean ended;

    public Sprite() {
    }

    public void setBank(SpriteBank b) {
        bank = b;
        setSequence(0);
    }

    /** Starts the sequence again from its first step, even if it is already playing. */
    public void setSequence(int s) {
        sequence = s;
        step = 0;
        time = 0;
        ended = false;
    }

    public int getSequence() { return sequence; }

    public boolean advance(int ms) {
        keepY();
        if (ended) return false;
        int[] s = bank.sequences[sequence];
        int steps = (s.length - 1) / 4;
        time += ms;
        while (time >= s[2 + step * 4]) {
            time -= s[2 + step * 4];
            if (step + 1 < steps) {
                step++;
            } else if (s[0] == 1) {
                step = 0;
            } else {
                ended = true;
                return false;
            }
            moveTo(x + s[3 + step * 4], y + s[4 + step * 4]);
        }
        return true;
    }

    public Frame currentFrame() { return bank.getFrame(bank.sequences[sequence][1 + step * 4]); }

    protected void moveTo(int nx, int ny) {
        x = posX = anchorX = (short) nx;
        y = posY = anchorY = (short) ny;
    }

    protected void keepY() { prevY = homeY = y; }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int v) { moveTo(v, y); }

    public void setY(int v) {
        moveTo(x, v);
        keepY();
    }

    public int getPreviousY() { return prevY; }

    /** Part k's offset from the anchor and its height, in the current frame. */
    public int offsetY(int k) { return currentFrame().offsetY(k); }
    public int frameHeight(int k) { return currentFrame().height(k); }

    /** The current frame's rects of one group, relative to the sprite. */
    public void getBounds(Rect[] out, int group) { currentFrame().getRects(0, out, group); }

    /** The current frame's bounding box, in world coordinates. */
    public void getBounds(Rect r) {
        Frame f = currentFrame();
        r.x = x + f.boxX;
        r.y = y + f.boxY;
        r.width = f.boxWidth;
        r.height = f.height;
    }

    /** Overlap of the first group-0 rects of both sprites. */
    public boolean collidesWith(Sprite o) {
        Rect[] a = {new Rect()}, b = {new Rect()};
        getBounds(a, 0);
        o.getBounds(b, 0);
        return Collision.overlaps(x + a[0].x, y + a[0].y, a[0].width, a[0].height, o.x + b[0].x, o.y + b[0].y, b[0].width, b[0].height);
    }

    public void paint(Graphics g) { currentFrame().draw(g, x, y, 0); }

    /** Draws the current frame offset by (dx, dy) from the sprite's position. */
    public void drawAt(Graphics g, int dx, int dy, int transform) { currentFrame().draw(g, x + dx, y + dy, transform); }

    // The names the scenes use for the members above.
    public void setAction(int s) { setSequence(s); }
    public void setAnimation(int s) { setSequence(s); }
    public void setFrame(int s) { setSequence(s); }
    public int sequence() { return getSequence(); }
    public int getAction() { return getSequence(); }
    public int getAnimation() { return getSequence(); }
    public boolean animate(int ms) { return advance(ms); }
    public boolean update(int ms) { return advance(ms); }
    public Frame frame() { return currentFrame(); }
    public Frame getCurrentFrame() { return currentFrame(); }
    public Frame getFrame() { return currentFrame(); }
    public int top(int k) { return offsetY(k); }
    public int getPartOffset(int k) { return offsetY(k); }
    public int getTop(int k) { return offsetY(k); }
    public int frameTop(int k) { return offsetY(k); }
    public int getOffsetY(int k) { return offsetY(k); }
    public int extent(int k) { return frameHeight(k); }
    public int getPartHeight(int k) { return frameHeight(k); }
    public int sizeY(int k) { return frameHeight(k); }
    public int getHeight(int k) { return frameHeight(k); }
    public int getWidth(int k) { return currentFrame().width(k); }
    public void getBox(Rect[] out, int group) { getBounds(out, group); }
    public void getBounds(int group, Rect[] out) { getBounds(out, group); }
    public void fillBounds(Rect[] out, int group) { getBounds(out, group); }
    public void getHitBoxes(Rect[] out, int group) { getBounds(out, group); }
    public void getCollisionRects(Rect[] out, int group) { getBounds(out, group); }
    public void readFrame(Rect r) { getBounds(r); }
    public boolean intersects(Sprite o) { return collidesWith(o); }
    public void paintAt(Graphics g, int dx, int dy, int transform) { drawAt(g, dx, dy, transform); }
    public void draw(Graphics g, int dx, int dy, int transform) { drawAt(g, dx, dy, transform); }
}
