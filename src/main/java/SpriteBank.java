import java.util.Vector;

/**
 * The frames and sequences of one bank, parsed from the text of /banks/ID.txt. The pixels come
 * later, from setImages.
 *
 * Bank file format: one command per line, numbers separated by spaces, lines starting with # are
 * comments. Frames and sequences are numbered from 0 in file order. A trailing [n] repeats.
 *   f [n]                      n frames (default 1), all built from the p and r lines that follow
 *   p dx dy w h img sx sy [n]  part: the w x h region at (sx,sy) of image img, drawn at anchor+(dx,dy)
 *   r g x y w h [n]            rect of group g, relative to the anchor
 *   s loop [n]                 n sequences (default 1) of the t lines that follow; loop 1 repeats, 0 ends
 *   t frame ms dx dy [n]       step: shows the frame for ms; when advance enters the step, the sprite
 *                              moves by (dx,dy) (setSequence enters step 0 without moving)
 */
public class SpriteBank {
    public Frame[] frames;
    /** Per sequence: [0] = 1 if it loops, then frame, ms, dx, dy for each step. */
    public int[][] sequences;
    public Backdrop[] images;

    public SpriteBank(String text) {
        Vector frameList = new Vector(), seqList = new Vector();
        Vector parts = new Vector(), steps = new Vector(), groups = new Vector();
        char kind = 0;
        int count = 0, loop = 0;
        // The extra last line closes the group before it.
        text = text + "\nf";
        for (int start = 0; start < text.length();) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') continue;
            char c = line.charAt(0);
            int[] v = numbers(line);
            int size = c == 'p' ? 7 : c == 'r' ? 5 : c == 't' ? 4 : c == 's' ? 1 : 0;
            int repeat = v.length > size ? v[size] : 1;
            if (c == 'f' || c == 's') {
                if (kind == 'f') {
                    Rect[][] g = new Rect[groups.size()][];
                    for (int i = 0; i < g.length; i++) {
                        Vector group = (Vector) groups.elementAt(i);
                        g[i] = new Rect[group.size()];
                        group.copyInto(g[i]);
                    }
                    int[] p = join(parts, 7, 0);
                    for (int i = 0; i < count; i++) frameList.addElement(new Frame(this, frameList.size(), p, g));
                } else if (kind == 's') {
                    int[] q = join(steps, 4, 1);
                    q[0] = loop;
                    for (int i = 0; i < count; i++) seqList.addElement(q);
                }
                kind = c;
                count = repeat;
                loop = c == 's' ? v[0] : 0;
                parts = new Vector();
                steps = new Vector();
                groups = new Vector();
            } else if (c == 'r') {
                while (groups.size() <= v[0]) groups.addElement(new Vector());
                Rect r = new Rect();
                r.x = v[1];
                r.y = v[2];
                r.width = v[3];
                r.height = v[4];
                for (int i = 0; i < repeat; i++) ((Vector) groups.elementAt(v[0])).addElement(r);
            } else {
                for (int i = 0; i < repeat; i++) (c == 'p' ? parts : steps).addElement(v);
            }
        }
        frames = new Frame[frameList.size()];
        frameList.copyInto(frames);
        sequences = new int[seqList.size()][];
        seqList.copyInto(sequences);
    }

    /** The first size numbers of every line, one after another, after skip empty slots. */
    static int[] join(Vector lines, int size, int skip) {
        int[] a = new int[skip + lines.size() * size];
        for (int i = 0; i < lines.size(); i++) System.arraycopy((int[]) lines.elementAt(i), 0, a, skip + i * size, size);
        return a;
    }

    /** The numbers after the command letter. */
    static int[] numbers(String line) {
        int[] v = new int[9];
        int n = 0;
        for (int i = 1; i < line.length();) {
            if (line.charAt(i) == ' ') {
                i++;
                continue;
            }
            int j = line.indexOf(' ', i);
            if (j < 0) j = line.length();
            v[n++] = Integer.parseInt(line.substring(i, j));
            i = j;
        }
        int[] r = new int[n];
        System.arraycopy(v, 0, r, 0, n);
        return r;
    }

    public Frame getFrame(int i) { return frames[i]; }
    public Frame frame(int i) { return getFrame(i); }

    public void setImages(Backdrop[] images) { this.images = images; }
    public void setFrames(Backdrop[] images) { setImages(images); }
    public void setPalette(Backdrop[] images) { setImages(images); }
    public void setBackdrops(Backdrop[] images) { setImages(images); }
    public void setImage(Backdrop[] images) { setImages(images); }
    public void load(Backdrop[] images) { setImages(images); }
}
