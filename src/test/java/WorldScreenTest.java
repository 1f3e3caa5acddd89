import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** Job 4: WorldScreen, the guided tutorial, and its pause menu. */
public class WorldScreenTest {
    GameMidlet m;
    WorldScreen ws;

    @Before
    public void start() throws Exception {
        m = Harness.boot();
        ws = (WorldScreen) Harness.start("WorldScreen", 2);
        for (int f = 0; f < 200 && ws.state != 1; f++) Harness.step(1);
        assertEquals(1, ws.state);
    }

    /** Holds a key until the tutorial leaves the given phase, then returns the new phase. */
    int act(int code, int phase) {
        assertEquals(phase, ws.phase);
        Harness.press(code);
        for (int f = 0; f < 100 && ws.phase == phase; f++) Harness.step(1);
        Harness.release(code);
        return ws.phase;
    }

    boolean shot(int type1, int type2) {
        for (int i = 0; i < ws.stage.shots.length; i++) {
            if (ws.stage.shots[i] != null && (ws.stage.shotTypes[i] == type1 || ws.stage.shotTypes[i] == type2)) return true;
        }
        return false;
    }

    static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    /** True when row y holds, between x 30 and 210, a colour other than the one at x 25. */
    static boolean inked(Image img, int y) {
        for (int x = 30; x < 210; x++) if (rgb(img, x, y) != rgb(img, 25, y)) return true;
        return false;
    }

    @Test
    public void eachShownActionCompletesItsPhaseThenAKeyLeaves() throws Exception {
        assertEquals(1, act(-3, 0));
        assertTrue(ws.stage.player.getX() < 80);
        assertEquals(2, act(-4, 1));
        assertTrue(ws.stage.player.getX() > 120);
        assertEquals(3, act(-1, 2));
        assertTrue(ws.stage.player.getY() < ws.groundY);
        // Fire skips phase 4; keypad 1 fires straight up.
        assertEquals(5, act(-5, 3));
        assertTrue(shot(3, 4));
        assertEquals(6, act(49, 5));
        assertTrue(shot(1, 1));
        assertEquals(7, act(55, 6));
        assertNotEquals(0, ws.stage.weapon);
        // The closing panel needs 2 s; a key before it does nothing.
        Harness.tap(-5);
        assertEquals(1, ws.state);
        Image before = Harness.paint();
        assertFalse(inked(before, 105));
        for (int f = 0; f < 60 && rgb(Harness.paint(), 25, 160) == rgb(before, 25, 160); f++) Harness.step(1);
        Image panel = Harness.paint();
        assertTrue("text 6", inked(panel, 105));
        assertTrue("text 4", inked(panel, 210));
        assertEquals(1, ws.state);
        // The key counts from the frame after the panel's first (WS:914 wants the timer past 2000).
        Harness.step(1);
        Harness.tap(51);
        assertEquals(2, ws.state);
        for (int f = 0; f < 200 && m.game.scene != null; f++) Harness.step(1);
        assertNull(m.game.scene);
        assertTrue(Harness.shows(m.scenes));
    }

    @Test
    public void pauseMenuResumesAsksAndLeaves() throws Exception {
        act(-3, 0);
        act(-4, 1);
        act(-1, 2);
        // Paused in mid-jump: the player hangs still while the menu is open.
        int y = ws.stage.player.getY();
        Harness.tap(-7);
        assertTrue(ws.isPaused());
        Harness.step(5);
        assertEquals(y, ws.stage.player.getY());
        int[] moves = {-2, 1, -2, 2, -2, 0, -1, 2};
        for (int i = 0; i < moves.length; i += 2) {
            Harness.tap(moves[i]);
            assertEquals(moves[i + 1], ws.menuIndex);
        }
        // Entry 3: the quit question; left soft = yes, right soft = no, fire answers.
        Harness.tap(-5);
        assertEquals(6, ws.state);
        Harness.tap(-6);
        assertTrue(ws.confirmHeld);
        Harness.tap(-7);
        Harness.tap(-5);
        assertEquals(5, ws.state);
        Harness.tap(-1);
        Harness.tap(-1);
        Harness.tap(-5);
        // The jump goes on from where it stopped (it lasts 12 frames; the menu was open for 16).
        assertEquals(1, ws.state);
        assertEquals(3, ws.phase);
        assertTrue(ws.stage.player.getY() < ws.groundY);

        // Entry 2 leaves without a result.
        byte[] record = Harness.record();
        Harness.tap(-7);
        Harness.tap(-2);
        Harness.tap(-5);
        Harness.step(1);
        assertNull(m.game.scene);
        assertTrue(Harness.shows(m.scenes));
        assertArrayEquals(record, Harness.record());

        // Entry 3, then left = yes, leaves.
        start();
        Harness.tap(-7);
        Harness.tap(-1);
        Harness.tap(-5);
        Harness.tap(-3);
        Harness.tap(-5);
        Harness.step(1);
        assertNull(m.game.scene);
        assertTrue(Harness.shows(m.scenes));
    }
}
