import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Boots MicroEmulator headless with the game, once per JVM (the record store is in memory; the
 * pom runs AWT headless and gives each test class its own JVM), and
 * stops the frame loop at once: tests step frames themselves with tick, so nothing races them.
 */
public class Harness {
    static GameMidlet midlet;

    static GameMidlet boot() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            Thread loop = midlet.view.loop;
            midlet.view.stop();
            loop.join();
        }
        return midlet;
    }

    /** Starts a scene by class name at a level, as the launcher does. */
    static Scene start(String name, int level) {
        for (int i = 0; i < GameCanvas.SCENES.length; i++) {
            if (GameCanvas.SCENES[i].equals(name)) midlet.game.start(i, level);
        }
        return midlet.game.scene;
    }

    static void press(int keyCode) { midlet.view.keyPressed(keyCode); }
    static void release(int keyCode) { midlet.view.keyReleased(keyCode); }

    /** Runs n frames of 50 ms, each painted into an offscreen image so paint errors surface. */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            midlet.game.tick(50);
            paint();
        }
    }

    /** Presses a key for one frame. */
    static void tap(int keyCode) {
        press(keyCode);
        step(1);
        release(keyCode);
    }

    /** The painted colour at (x, y). */
    static int pixel(int x, int y) {
        int[] p = new int[1];
        paint().getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    /** Steps until the scene has left, checks that the launcher is back, and gives record bytes 13-19. */
    static byte[] leave() throws InterruptedException {
        for (int f = 0; f < 200 && midlet.game.scene != null; f++) step(1);
        assertNull(midlet.game.scene);
        assertTrue(shows(midlet.scenes));
        return tail(record());
    }

    /** Record bytes 13-19 after an ending: code, bonus, level, a5, then the stored time plus this run. */
    static byte[] result(byte[] stored, int code, int bonus, int level, int a5, long elapsedMs) {
        int t = stored[17] * 3600 + stored[18] * 60 + stored[19] + (int) (elapsedMs / 1000);
        return new byte[] {(byte) code, (byte) bonus, (byte) level, (byte) a5, (byte) (t / 3600), (byte) (t / 60 % 60), (byte) (t % 60)};
    }

    static byte[] tail(byte[] r) {
        byte[] t = new byte[7];
        System.arraycopy(r, 13, t, 0, 7);
        return t;
    }

    static Image paint() {
        Image image = Image.createImage(240, 320);
        midlet.view.paint(image.getGraphics());
        return image;
    }

    static byte[] record() { return midlet.game.loadRecord(0); }

    /** Waits (up to 5 s) until the display shows d: Display.setCurrent takes effect on the event thread. */
    static boolean shows(Displayable d) throws InterruptedException {
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != d; i++) Thread.sleep(50);
        return Display.getDisplay(midlet).getCurrent() == d;
    }
}
