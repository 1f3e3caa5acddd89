import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.Test;

/** Jobs 3a-3d for GameScene: four legs hold the vehicle over the hero; shoot them, then the hero. */
public class GameSceneTest {
    GameMidlet m;
    GameScene s;

    /** Picks GameScene and a level in the launcher, seeds the scene and plays up to the reveal. */
    void start(int level) throws Exception {
        m = Harness.boot();
        m.scenes.setSelectedIndex(0, true);
        m.commandAction(List.SELECT_COMMAND, m.scenes);
        m.levels.setSelectedIndex(level, true);
        m.commandAction(List.SELECT_COMMAND, m.levels);
        assertTrue(Harness.shows(m.view));
        s = (GameScene) m.game.scene;
        s.rng.setSeed(1);
    }

    void untilPlay() {
        for (int f = 0; f < 80 && s.state != 1; f++) Harness.step(1);
        assertEquals(1, s.state);
    }

    void walkTo(int x) {
        int key = s.level.exit.x < x ? -4 : -3;
        Harness.press(key);
        for (int f = 0; f < 100 && Math.abs(s.level.exit.x - x) > 1; f++) Harness.step(1);
        Harness.release(key);
    }

    /** Holds '3' (aim up) until the leg (0-3) is dead, or with leg -1 until the hero is down. */
    void shootUp(int leg) {
        Harness.press(51);
        for (int f = 0; f < 200 && (leg < 0 ? s.phase != 3 : s.legHealth[leg] > 0); f++) Harness.step(1);
        Harness.release(51);
    }

    /** The result bytes 13-19 written at the end; the time is the stored one plus this run. */
    void assertResult(byte[] before, int code, int level) {
        assertArrayEquals(Harness.result(before, code, before[14], level, 1, s.elapsedMs), Harness.tail(Harness.record()));
    }

    @Test
    public void play() throws Exception {
        start(1);
        int loading = 0;
        while (s.isLoading()) {
            Harness.step(1);
            loading++;
        }
        assertTrue(loading > 5);
        assertEquals(3, s.state);
        int curtain = s.runner.y;
        Harness.step(2);
        assertTrue(s.runner.y > curtain);
        untilPlay();
        int x = s.level.exit.x;
        Harness.press(-4);
        Harness.step(10);
        Harness.release(-4);
        assertTrue(s.level.exit.x > x);
        Harness.tap(-1);
        Harness.step(3);
        assertTrue(s.level.exit.y < s.groundY);
        Harness.step(30);
        assertEquals(s.groundY, s.level.exit.y);
        Harness.tap(-5);
        assertEquals(4, s.level.shotTypes[0]);
        Harness.step(10);
        Harness.tap(51);
        assertEquals(1, s.level.shotTypes[0]);
        // The weapon icon of the top bar moves one place right.
        int icon = Harness.pixel(99, 9);
        Harness.tap(57);
        assertEquals(1, s.level.kind);
        assertTrue(Harness.pixel(99, 9) != icon);
        // The tracker falls on the player under the hero; the health bar loses its top.
        walkTo(s.hero.x);
        int bar = Harness.pixel(8, 121);
        for (int f = 0; f < 200 && s.level.fuel == 100; f++) Harness.step(1);
        assertTrue(s.level.fuel < 100);
        assertTrue(Harness.pixel(8, 121) != bar);
        walkTo(s.legSprites[0].x);
        shootUp(0);
        assertTrue(s.legHealth[0] <= 0);
    }

    @Test
    public void win() throws Exception {
        start(2);
        byte[] before = Harness.record();
        untilPlay();
        for (int i = 0; i < 4; i++) {
            walkTo(s.legSprites[i].x);
            shootUp(i);
        }
        // With the legs gone (seen the next frame) the shield opens and the hero can be hit.
        Harness.step(1);
        assertEquals(26, s.goalSprite.sequence());
        walkTo(s.hero.x);
        shootUp(-1);
        assertTrue(s.countdown <= 0);
        for (int f = 0; f < 100 && s.state == 1; f++) Harness.step(1);
        assertEquals(5, s.state);
        assertTrue(s.level.finished);
        Harness.leave();
        assertResult(before, s.level.fuel == 100 && before[13] == 0 ? 0 : 1, 2);
    }

    @Test
    public void lose() throws Exception {
        start(3);
        byte[] before = Harness.record();
        untilPlay();
        for (int f = 0; f < 1000 && s.state == 1; f++) Harness.step(1);
        assertEquals(6, s.state);
        assertTrue(s.level.defeated);
        Harness.leave();
        assertResult(before, 1, 3);
    }

    @Test
    public void pause() throws Exception {
        start(4);
        untilPlay();
        Harness.press(-4);
        Harness.step(5);
        Harness.release(-4);
        int x = s.level.exit.x;
        long ms = s.elapsedMs;
        Harness.tap(-7);
        assertTrue(s.isPaused());
        assertEquals(0, s.menuIndex);
        // The highlight marks beside entry 1 move down to entry 2.
        int mark = Harness.pixel(32, 154);
        Harness.tap(-2);
        assertEquals(1, s.menuIndex);
        assertTrue(Harness.pixel(32, 154) != mark);
        Harness.tap(-1);
        Harness.tap(-1);
        assertEquals(2, s.menuIndex);
        Harness.tap(-2);
        Harness.step(20);
        assertEquals(0, s.menuIndex);
        // Entry 1 resumes where play stopped.
        Harness.tap(-5);
        assertEquals(1, s.state);
        assertEquals(x, s.level.exit.x);
        // Only the frame that resumed counts: the 20 menu frames did not.
        assertEquals(ms + 50, s.elapsedMs);
        // Entry 3: right and right soft say no, back to the menu; left soft says yes and leaves.
        Harness.tap(-7);
        Harness.tap(-1);
        Harness.tap(-5);
        assertEquals(7, s.state);
        Harness.tap(-3);
        assertTrue(s.confirmHeld);
        Harness.tap(-4);
        assertFalse(s.confirmHeld);
        Harness.tap(-6);
        Harness.tap(-7);
        Harness.tap(-5);
        assertEquals(2, s.state);
        Harness.tap(-5);
        Harness.tap(-6);
        assertTrue(s.confirmHeld);
        byte[] before = Harness.record();
        Harness.tap(-5);
        Harness.leave();
        assertArrayEquals(before, Harness.record());
        // Entry 2 records a zeroed result and leaves.
        start(4);
        untilPlay();
        Harness.tap(-7);
        Harness.tap(-2);
        Harness.tap(-5);
        Harness.leave();
        assertArrayEquals(new byte[] {0, 0, 4, 1, 0, 0, 0}, Harness.tail(Harness.record()));
    }
}
