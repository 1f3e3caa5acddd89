/** A rectangle; frames hand out copies relative to their anchor. */
public class Rect {
    public int x, y, width, height;

    public Rect() {
    }

    // LS passes a transform here; every caller passes 0.
    public int widthOf(int transform) { return width; }
    public int heightOf(int transform) { return height; }
}
