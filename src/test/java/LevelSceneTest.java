import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3a-3d for LevelScene, played through the keys. */
public class LevelSceneTest {
    LevelScene s;

    /** Starts the stage and plays its loading and curtain; returns the loading frames. */
    int begin(int level, long seed) throws Exception {
        Harness.boot();
        s = (LevelScene) Harness.start("LevelScene", level);
        s.random.setSeed(seed);
        int f = 0;
        for (; s.isLoading() && f < 40; f++) Harness.step(1);
        assertEquals(4, s.state);
        int y = s.fallingSprite.getY();
        Harness.step(1);
        assertTrue(s.fallingSprite.getY() > y);
        for (int i = 0; i < 40 && s.state == 4; i++) Harness.step(1);
        assertEquals(1, s.state);
        return f;
    }

    /** One frame with these keys held. */
    void hold(int a, int b) {
        if (a != 0) Harness.press(a);
        if (b != 0) Harness.press(b);
        Harness.step(1);
        if (a != 0) Harness.release(a);
        if (b != 0) Harness.release(b);
    }

    Enemy target() {
        Enemy t = null;
        for (int i = 0; i < s.activeTargets.length; i++) {
            Enemy e = s.activeTargets[i];
            int px = s.currentLevel.player.x;
            if (e != null && e.state < 2 && (t == null || Math.abs(e.getX() - px) < Math.abs(t.getX() - px))) t = e;
        }
        return t;
    }

    /**
     * One frame of a player who covers the floor from the left: it lets the nearest target walk
     * onto the first bare column and shoots it there, and picks up what falls.
     */
    void play() {
        Level l = s.currentLevel;
        int px = l.player.x, go = 0, fire = 0;
        Enemy t = target();
        Hazard h = null;
        for (int i = 0; i < 5; i++) if (s.activeHazards[i] != null) h = s.activeHazards[i];
        int gap = -1;
        for (int c = 19; c >= 0; c--) if (s.columnHeights[c] >= s.ceilingY) gap = c * 12 + 6;
        if (h != null && (t == null || Math.abs(t.getX() - h.body.x) > 40)) {
            go = h.body.x - px;
        } else if (t != null) {
            int aim = gap < 0 ? t.getX() : gap;
            if (Math.abs(t.getX() - aim) < 8 && t.state == 1) {
                fire = -5;
                if ((t.getX() < px) != l.facingLeft) go = t.getX() - px;
            } else {
                go = Math.max(0, Math.min(239, aim + (t.getX() < aim ? 30 : -30))) - px;
                if (Math.abs(go) < 3) go = 0;
            }
        }
        hold(go < 0 ? -3 : go > 0 ? -4 : 0, fire);
    }

    @Test
    public void playWalkJumpAimFireWeaponTargets() throws Exception {
        assertTrue(begin(0, 1) >= 10);
        Level l = s.currentLevel;
        int x = l.player.x, ground = l.player.y;
        for (int i = 0; i < 10; i++) hold(-4, 0);
        assertEquals(x + 30, l.player.x);
        hold(-1, 0);
        Harness.step(2);
        assertTrue(l.player.y < ground - 10);
        Harness.step(20);
        assertEquals(ground, l.player.y);
        hold(49, 0);
        assertNotNull(l.shots[0]);
        assertEquals(1, l.shotTypes[0]);
        int icon = Harness.pixel(89, 8);
        Harness.tap(57);
        assertEquals(1, l.weapon);
        assertTrue(Harness.pixel(89, 8) != icon);
        Harness.tap(55);
        assertEquals(0, l.weapon);
        // Targets come down and walk at the player; one touch costs health, shown by the bar.
        int bar = Harness.pixel(8, 121);
        Enemy t = null;
        for (int i = 0; i < 200 && l.health == 100; i++) {
            Harness.step(1);
            if (t == null) t = target();
        }
        assertEquals(90, l.health);
        assertTrue(Harness.pixel(8, 121) != bar);
        // Shots hurt it, and each hit drops balls that fall to the floor.
        int hp = t.hitPoints;
        for (int i = 0; i < 40 && t.hitPoints == hp; i++) hold(t.getX() < l.player.x ? -3 : -4, -5);
        assertTrue(t.hitPoints < hp);
        Shot b = s.activeBalls[0];
        int y = b.y;
        Harness.step(8);
        assertTrue(b.y > y);
    }

    @Test
    public void winFillsEveryTargetThenCurtainResultLauncher() throws Exception {
        begin(0, 20);
        byte[] before = Harness.record();
        boolean merged = false;
        for (int i = 0; i < 2000 && s.state == 1; i++) {
            play();
            // A ball fell onto the resting ball of slot 0 and grew it.
            if (s.activeBalls[0] != null && s.activeBalls[0].size > 0) merged = true;
        }
        assertEquals(2, s.state);
        assertEquals(LevelInfo.limits[0][0], s.filledCount);
        assertTrue(merged);
        // The stacked floor raised the ground: the rope climbed and the view scrolled.
        assertTrue(s.ropeSprite.getY() < 224);
        assertTrue(Harness.midlet.game.getScrollY() > 0);
        // A bonus pickup was collected.
        assertEquals(1, s.bonusCount);
        finish(before, s.currentLevel.perfect ? 0 : 1, 1, 1);
    }

    /** The curtain falls, the result is written and the launcher comes back. */
    void finish(byte[] before, int code, int bonus, int won) throws Exception {
        Harness.step(60);
        int y = s.fallingSprite.getY();
        byte[] r = Harness.leave();
        assertTrue(s.fallingSprite.getY() > y + 300);
        assertArrayEquals(Harness.result(before, code, bonus, s.level, won, s.elapsedMs), r);
    }

    @Test
    public void loseWhenHealthRunsOut() throws Exception {
        begin(1, 1);
        byte[] before = Harness.record();
        for (int i = 0; i < 600 && s.state == 1; i++) Harness.step(1);
        assertEquals(0, s.currentLevel.health);
        assertEquals(3, s.state);
        finish(before, 1, 0, 0);
    }

    @Test
    public void pauseMenuResumeGiveUpQuit() throws Exception {
        begin(2, 1);
        Harness.step(50);
        Enemy t = target();
        int sky = Harness.pixel(45, 110);
        Harness.tap(-7);
        assertTrue(s.isPaused());
        assertTrue(Harness.pixel(45, 110) != sky);
        int at = t.getX() * 1000 + t.getY();
        long ms = s.elapsedMs;
        Harness.tap(-2);
        assertEquals(1, s.menuIndex);
        Harness.tap(-1);
        Harness.tap(-1);
        assertEquals(2, s.menuIndex);
        Harness.tap(-2);
        Harness.step(20);
        assertEquals(at, t.getX() * 1000 + t.getY());
        // Resume plays on from there.
        Harness.tap(-5);
        assertEquals(1, s.state);
        assertEquals(ms + 50, s.elapsedMs);
        assertTrue(t.getX() * 1000 + t.getY() != at);
        // The quit question: left or left soft means yes, right or right soft no; fire answers.
        Harness.tap(-7);
        Harness.tap(-1);
        Harness.tap(-5);
        assertEquals(6, s.state);
        int[] keys = {-3, -4, -6, -7};
        for (int i = 0; i < 4; i++) {
            Harness.tap(keys[i]);
            assertEquals(i % 2 == 0, s.confirmHeld);
        }
        Harness.tap(-5);
        assertEquals(5, s.state);
        Harness.tap(-5);
        Harness.tap(-6);
        Harness.tap(-5);
        Harness.step(1);
        assertNull(Harness.midlet.game.scene);
        assertTrue(Harness.shows(Harness.midlet.scenes));
        // Give up records a zeroed result and leaves.
        begin(2, 1);
        Harness.tap(-7);
        Harness.tap(-2);
        Harness.tap(-5);
        Harness.step(1);
        assertNull(Harness.midlet.game.scene);
        assertArrayEquals(new byte[] {0, 0, 2, 0, 0, 0, 0}, Harness.tail(Harness.record()));
    }
}
