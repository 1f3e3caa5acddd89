/*
 * Drives one stage scene through the launcher with key presses, checking movement, firing, weapon
 * switching, the walker's phases, a win, a loss and the pause menu. Before each test, start writes
 * a zeroed 20-byte record and launch picks list entry 5 at level 1 with a seeded random. hold and
 * play1 share the held field, which tracks the one key kept down so the next hold can release it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3a-3d for PlayScene: the player against the walker and the enemies it releases. */
public class PlaySceneTest {
    GameMidlet m;
    PlayScene s;
    int held;

    @Before
    public void start() throws Exception {
        m = Harness.boot();
        // A zeroed save gives the record tail compared after a win, loss or give-up known starting
        // bytes.
        m.game.writeRecord(new byte[20]);
        launch();
    }

    /** PlayScene at level 1 through the launcher, its random seeded. */
    void launch() throws Exception {
        m.scenes.setSelectedIndex(5, true);
        m.commandAction(List.SELECT_COMMAND, m.scenes);
        m.levels.setSelectedIndex(1, true);
        m.commandAction(List.SELECT_COMMAND, m.levels);
        assertTrue(Harness.shows(m.view));
        s = (PlayScene) m.game.scene;
        // The seed makes the walker and enemies act the same each run; pause calls launch again,
        // so held is reset here too.
        s.random.setSeed(1);
        held = 0;
    }

    @Test
    public void play() {
        int loading = 0;
        // More than five loading frames must pass before the curtain state 3, whose banner drops
        // over 200 pixels before play state 1.
        for (; s.isLoading(); loading++) Harness.step(1);
        assertTrue(loading > 5);
        assertEquals(3, s.state);
        int curtain = s.banner.y;
        while (s.state == 3) Harness.step(1);
        assertTrue(s.banner.y > curtain + 200);
        assertEquals(1, s.state);
        Sprite me = s.stage.sprite;
        int x = me.x;
        // Holding -4 for 10 frames moves the player over 20 pixels; -1 for 4 frames lifts it above
        // y 224, and 20 frames with no key bring it back.
        hold(-4, 10);
        assertTrue(me.x > x + 20);
        hold(-1, 4);
        assertTrue(me.y < 224);
        hold(0, 20);
        assertEquals(224, me.y);
        // One frame of key 49 fills the first shot slot with type 1; taps of 57 and 55 then switch
        // weapon to 1 and back to 0.
        hold(49, 1);
        assertNotNull(s.stage.shots[0]);
        assertEquals(1, s.stage.shotTypes[0]);
        Harness.tap(57);
        assertEquals(1, s.stage.weapon);
        Harness.tap(55);
        assertEquals(0, s.stage.weapon);
        // Fire is held without a step, then frames run until lives drop from 400 or 100 frames
        // pass.
        hold(-5, 0);
        for (int f = 0; f < 100 && s.lives == 400; f++) Harness.step(1);
        hold(0, 10);
        assertTrue(s.lives < 400 && s.lives > 0);
        // The walker acts on its own until it releases its enemies, which walk up and hurt.
        for (int f = 0; f < 1000 && s.phase != 2; f++) Harness.step(1);
        assertEquals(2, s.phase);
        // Waits up to 400 frames for the player's health to drop, then up to 100 play1 frames for
        // the enemies' summed hit points to fall.
        int health = s.stage.health;
        for (int f = 0; f < 400 && s.stage.health == health; f++) Harness.step(1);
        assertTrue(s.stage.health < health);
        int hp = enemyHp();
        for (int f = 0; f < 100 && enemyHp() == hp; f++) play1();
        assertTrue("enemies hurt by shots", enemyHp() < hp);
    }

    @Test
    public void win() throws Exception {
        boolean fell = false;
        while (s.state != 1) Harness.step(1);
        // fell records whether, in phase 3, the pickup's y ever went past its previous y.
        for (int f = 0; f < 2000 && s.state != 5; f++) {
            play1();
            fell |= s.phase == 3 && s.hazard != null && s.hazard.y > s.hazard.prevY;
        }
        assertTrue("the pickup falls", fell);
        assertEquals(5, s.state);
        hold(0, 0);
        leave();
        // A perfect run writes code 0, any other win code 1.
        assertArrayEquals(result(s.stage.perfectRun ? 0 : 1), Harness.tail(Harness.record()));
    }

    @Test
    public void lose() throws Exception {
        // With no input the scene reaches loss state 6 with health 0 and writes code 1.
        for (int f = 0; f < 3000 && s.state != 6; f++) Harness.step(1);
        assertEquals(6, s.state);
        assertEquals(0, s.stage.health);
        leave();
        assertArrayEquals(result(1), Harness.tail(Harness.record()));
    }

    @Test
    public void pause() throws Exception {
        while (s.state != 1) Harness.step(1);
        hold(-4, 5);
        hold(0, 1);
        // Taken before pausing; after 40 paused frames both positions must be unchanged.
        int x = s.stage.sprite.x, bx = s.walker.x;
        long t = s.elapsedMs;
        Harness.tap(-7);
        assertTrue(s.isPaused());
        assertEquals(0, s.menuIndex);
        Harness.tap(-2);
        assertEquals(1, s.menuIndex);
        Harness.tap(-1);
        // Two taps of -1 go from entry 1 through 0 and wrap to 2.
        Harness.tap(-1);
        assertEquals(2, s.menuIndex);
        Harness.step(40);
        assertEquals(x, s.stage.sprite.x);
        assertEquals(bx, s.walker.x);
        Harness.tap(-1);
        Harness.tap(-1);
        Harness.tap(-5);
        assertEquals(1, s.state);
        // The clock must be exactly 50 ms past its value before the pause, despite the 40 paused
        // frames.
        assertEquals(t + 50, s.elapsedMs);
        // Entry 3 asks; left and left soft mark yes, right and right soft no; fire answers.
        Harness.tap(-7);
        Harness.tap(-1);
        Harness.tap(-5);
        assertEquals(7, s.state);
        Harness.tap(-3);
        assertTrue(s.exitHighlighted);
        Harness.tap(-7);
        assertFalse(s.exitHighlighted);
        // Fire with no highlighted returns to paused state 2 with entry 2 still chosen, so the
        // next fire asks again.
        Harness.tap(-5);
        assertEquals(2, s.state);
        Harness.tap(-5);
        assertEquals(7, s.state);
        Harness.tap(-6);
        assertTrue(s.exitHighlighted);
        Harness.tap(-4);
        assertFalse(s.exitHighlighted);
        Harness.tap(-6);
        Harness.tap(-5);
        Harness.step(1);
        assertNull(m.game.scene);
        assertTrue(Harness.shows(m.scenes));
        // Entry 2 gives up: a zeroed result over the last one, then the launcher.
        byte[] r = new byte[20];
        // The nines let the check below see bytes 13 and 17-19 overwritten.
        r[13] = r[17] = r[18] = r[19] = 9;
        m.game.writeRecord(r);
        launch();
        while (s.state != 1) Harness.step(1);
        Harness.tap(-7);
        Harness.tap(-2);
        Harness.tap(-5);
        Harness.step(1);
        assertNull(m.game.scene);
        // Code and bonus 0, level 1, 1, and zero time.
        assertArrayEquals(new byte[] {0, 0, 1, 1, 0, 0, 0}, Harness.tail(Harness.record()));
    }

    /** The curtain falls, the result is written and the launcher comes back. */
    void leave() throws Exception {
        int y = s.banner.y;
        Harness.leave();
        assertTrue(s.banner.y > y + 300);
    }

    /** Code, bonus, level 1, 1, then the time played in h:m:s. */
    byte[] result(int code) {
        assertTrue(s.elapsedMs >= 1000);
        return Harness.result(new byte[20], code, 0, 1, 1, s.elapsedMs);
    }

    int enemyHp() {
        int hp = 0;
        // Empty slots count as 0.
        for (int i = 0; i < 5; i++) hp += s.activeEnemies[i] == null ? 0 : s.activeEnemies[i].hitPoints;
        return hp;
    }

    /** One frame as a player: fire at the nearest walking enemy, else the walker; then fetch the pickup. */
    void play1() {
        // Fire stays held; direction keys are pressed beside it without changing held.
        if (held != -5) hold(-5, 0);
        int me = s.stage.sprite.x, t = s.walker.x;
        for (int i = 0; i < 5; i++) {
            Enemy e = s.activeEnemies[i];
            // Only walking enemies closer than the walker become the target: player at 100, walker
            // at 180, enemy at 60 gives 60.
            if (e != null && e.state == 1 && Math.abs(e.body.x - me) < Math.abs(t - me)) t = e.body.x;
        }
        if (s.phase == 3 && s.hazard != null) t = s.hazard.x;
        boolean left = t < me;
        int dir = left ? -3 : -4;
        // A direction is tapped for one frame only to turn toward the target or, in phase 3, to
        // walk to the pickup.
        if (left != s.stage.facingLeft || s.phase == 3) {
            Harness.press(dir);
            Harness.step(1);
            Harness.release(dir);
        } else {
            Harness.step(1);
        }
    }

    /** Holds one key (0 = none) over n frames, releasing the key held before. */
    void hold(int code, int n) {
        // At most one key stays down; n 0 swaps keys without running a frame.
        if (held != 0) Harness.release(held);
        if (code != 0) Harness.press(code);
        held = code;
        Harness.step(n);
    }
}
