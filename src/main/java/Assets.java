import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads sprite banks (/banks/ID.txt, format in SpriteBank) and image sets (/images/ID.png, one
 * image per set) from the jar.
 */
public class Assets {
    public static SpriteBank loadBank(int id) {
        InputStream in = Assets.class.getResourceAsStream("/banks/" + id + ".txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int c = in.read(); c >= 0; c = in.read()) out.write(c);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("bank " + id);
        }
        return new SpriteBank(new String(out.toByteArray()));
    }

    public static Backdrop[] loadImages(int id) {
        try {
            return new Backdrop[] {new Backdrop(Image.createImage("/images/" + id + ".png"))};
        } catch (IOException e) {
            throw new RuntimeException("image " + id);
        }
    }

    /** Called at the last loading step of every stage. Nothing is cached, so only collects garbage. */
    public static void finishLoading() {
        System.gc();
    }

    // The names the scenes use for the members above.
    public static SpriteBank loadSpriteBank(int id) { return loadBank(id); }
    public static Backdrop[] loadFrames(int id) { return loadImages(id); }
    public static Backdrop[] loadPalette(int id) { return loadImages(id); }
    public static Backdrop[] loadBackdrops(int id) { return loadImages(id); }
    public static Backdrop[] loadImage(int id) { return loadImages(id); }
    public static Backdrop[] loadData(int id) { return loadImages(id); }
    public static void startLoading() { finishLoading(); }
    public static void releaseUnused() { finishLoading(); }
}
