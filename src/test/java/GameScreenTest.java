import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3a-3d for GameScreen: shots at the boss's cart run its gauge down; then the ghost drops. */
public class GameScreenTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, AIM = 49;
    static final int[] KEYS = {UP, LEFT, RIGHT, FIRE, AIM};
    GameScreen s;
    boolean[] held;
    int run;

    @Before
    public void boot() throws Exception {
        Harness.boot();
        s = (GameScreen) Harness.start("GameScreen", 3);
        held = new boolean[5];
    }

    /** Loads, then lets the curtain slide off; returns the frames the reveal took. */
    int reveal() {
        int f = 0;
        for (; f < 40 && s.isLoading(); f++) Harness.step(1);
        assertTrue("loads over several frames", f > 10);
        assertEquals(s.STATE_REVEAL, s.state);
        for (f = 0; f < 40 && s.state == s.STATE_REVEAL; f++) Harness.step(1);
        assertEquals(s.STATE_RUN, s.state);
        assertTrue(s.cartSprite.getY() > 300);
        return f;
    }

    /** Holds exactly the keys given (up, left, right, fire, aim), pressing and releasing the changes. */
    void hold(boolean up, boolean left, boolean right, boolean fire, boolean aim) {
        boolean[] want = {up, left, right, fire, aim};
        for (int i = 0; i < 5; i++) {
            if (want[i] && !held[i]) Harness.press(KEYS[i]);
            if (!want[i] && held[i]) Harness.release(KEYS[i]);
        }
        held = want;
    }

    /**
     * One frame of a player fighting the boss: jumps over its stomps, steps out of the drops' way,
     * shoots its enemies, and unless spare aims at the cart from below.
     */
    void fight(boolean spare) {
        int x = s.board.player.x, spot = x, best = 99;
        for (int c = 96; c <= 144; c += 12) {
            boolean wet = false;
            for (int i = 0; i < s.projectiles.size(); i++) {
                Sprite d = (Sprite) s.projectiles.get(i);
                // A drop lands in its column; a low one also bars the way there.
                wet |= d.getSequence() == 17 && d.y < 224 && (d.x == c || d.y > 100 && (d.x - x) * (d.x - c) < 0);
            }
            if (!wet && Math.abs(c - x) < best) {
                best = Math.abs(c - x);
                spot = c;
            }
        }
        // The nearest enemy on the ground, unless the boss is nearly beaten.
        int d = 999;
        for (int i = 0; i < 5; i++) {
            Enemy e = s.enemies[i];
            if (e != null && e.state == 1 && s.timeLeft > 300 && Math.abs(e.getX() - x) < Math.abs(d)) d = e.getX() - x;
        }
        boolean jump = (s.patternState == 0 || s.patternState == 1) && s.leftWheel.y <= s.groundY - 24;
        boolean ready = s.board.cooldown <= 0, turned = s.board.facingLeft == d < 0;
        if (Math.abs(d) >= 18) run = 0;
        if (Math.abs(d) < (s.board.grace > 0 ? 14 : 18)) {
            // The nearest enemy is too close (to be shot or, unless just hurt, to touch): run from
            // it, and back through it at the wheels.
            if (run == 0) run = d > 0 ? -1 : 1;
            if (x <= 93 && run < 0 || x >= 147 && run > 0) run = -run;
            hold(jump, run < 0, run > 0, false, false);
        } else if (d < 999) {
            // Aiming while reloading turns without moving or firing; reloaded, it turns by a step.
            hold(jump, d < 0 && !(ready && turned), d > 0 && !(ready && turned), ready, !ready);
        } else if (spot != x) {
            hold(jump, spot < x, spot > x, false, false);
        } else {
            hold(jump, x > 132 && !spare, x < 108 && !spare, false, !spare);
        }
        Harness.step(1);
    }

    byte[] expectedTail(int code) {
        return Harness.result(s.data, code, s.data[14], 3, 1, s.elapsed);
    }

    int lastShotType() {
        int type = -1;
        for (int i = 0; i < s.board.shots.length; i++) if (s.board.shots[i] != null) type = s.board.shotTypes[i];
        return type;
    }

    @Test
    public void play() {
        assertTrue("the curtain slides off over several frames", reveal() > 5);
        Harness.press(RIGHT);
        Harness.step(4);
        Harness.release(RIGHT);
        assertEquals("walks", 132, s.board.player.x);
        Harness.tap(UP);
        assertTrue("jumps", s.board.player.y < s.groundY);
        Harness.step(15);
        Harness.tap(AIM);
        Harness.step(2);
        assertTrue("the shot up hits the boss's cart", s.timeLeft < 2000);
        Harness.step(5);
        Harness.tap(FIRE);
        assertEquals("fires ahead", 4, lastShotType());
        Harness.step(5);
        hold(false, true, false, false, true);
        Harness.step(1);
        assertEquals("aims up-left", 0, lastShotType());
        hold(false, false, false, false, false);
        int icon = Harness.pixel(89, 9);
        Harness.tap(57);
        assertEquals(1, s.board.weapon);
        assertEquals("the HUD moves the weapon icon", icon, Harness.pixel(99, 9));
        assertTrue(icon != Harness.pixel(89, 9));
        int bar = 121 + (100 - s.board.health) / 5 * 4, health = Harness.pixel(8, bar);
        // Wait for the boss's enemies (it picks its attacks by the clock, which the test outruns),
        // shoot one, then let them walk into the player.
        int hurt = 0;
        boolean shot = false;
        for (int f = 0; f < 100000 && s.state == s.STATE_RUN && !(shot && hurt > 0 && s.board.health < hurt); f++) {
            for (int i = 0; i < 5; i++) {
                Enemy e = s.enemies[i];
                shot |= e != null && e.hitPoints < Stages.table[e.typeIndex][0];
                if (e != null && e.state == 1 && hurt == 0) hurt = s.board.health;
            }
            if (hurt > 0 && shot) {
                hold(false, false, false, false, false);
                Harness.step(1);
            } else {
                fight(true);
            }
        }
        assertTrue("a shot hit an enemy", shot);
        assertTrue("an enemy hurt the player", hurt > 0 && s.board.health < hurt);
        assertTrue("the HUD's health bar shrank", health != Harness.pixel(8, bar));
    }

    @Test
    public void win() throws Exception {
        // The boss picks its attacks by the clock, and the test runs far faster than the clock, so
        // one try can meet a long run of enemy waves: like a player, try again after a loss.
        for (int tries = 0; tries < 3 && s.state != s.STATE_TIMEOUT; tries++) {
            if (tries > 0) {
                Harness.leave();
                boot();
            }
            reveal();
            for (int f = 0; f < 3000 && s.state == s.STATE_RUN; f++) fight(false);
        }
        assertEquals("the boss's gauge ran out", s.STATE_TIMEOUT, s.state);
        int y = s.ghost.getY();
        hold(false, false, false, false, false);
        Harness.step(1);
        assertTrue("the ghost drops", s.ghost.getY() > y);
        for (int f = 0; f < 100 && s.state == s.STATE_TIMEOUT; f++) {
            int x = s.board.player.x;
            hold(false, x > 120, x < 120, false, false);
            Harness.step(1);
        }
        assertEquals("touching the ghost clears the stage", s.STATE_CLEAR, s.state);
        byte[] r = Harness.leave();
        assertTrue("the curtain fell", s.cartSprite.getY() > 320);
        assertArrayEquals(expectedTail(s.board.bonusReady && s.data[13] == 0 ? 0 : 1), r);
    }

    @Test
    public void lose() throws Exception {
        reveal();
        for (int f = 0; f < 3000 && s.state == s.STATE_RUN; f++) Harness.step(1);
        assertEquals(s.STATE_FAIL, s.state);
        assertEquals(0, s.board.health);
        byte[] r = Harness.leave();
        assertTrue("the curtain fell", s.cartSprite.getY() > 320);
        assertArrayEquals(expectedTail(1), r);
    }

    @Test
    public void pause() throws Exception {
        reveal();
        Harness.press(LEFT);
        Harness.step(3);
        Harness.release(LEFT);
        int x = s.board.player.x, panel = Harness.pixel(42, 150);
        Harness.tap(-7);
        assertTrue(s.isPaused());
        assertTrue("the menu shows", panel != Harness.pixel(42, 150));
        Harness.tap(UP);
        assertEquals(2, s.menuIndex);
        Harness.tap(DOWN);
        assertEquals(0, s.menuIndex);
        Harness.tap(DOWN);
        assertEquals(1, s.menuIndex);
        Harness.tap(UP);
        long t = s.elapsed;
        int time = s.timeLeft;
        Harness.step(20);
        assertEquals(t, s.elapsed);
        Harness.tap(FIRE);
        assertEquals("entry 1 resumes", s.STATE_RUN, s.state);
        assertEquals(x, s.board.player.x);
        assertEquals(time, s.timeLeft);
        // Entry 3: the quit question; right (or right soft) picks no, left (or left soft) yes; fire confirms.
        Harness.tap(-7);
        Harness.tap(UP);
        Harness.tap(FIRE);
        assertEquals(s.STATE_QUIT, s.state);
        Harness.tap(-6);
        Harness.tap(-7);
        Harness.tap(FIRE);
        assertEquals("no: back to the menu", s.STATE_PAUSE, s.state);
        byte[] r = Harness.record();
        Harness.tap(FIRE);
        Harness.tap(LEFT);
        Harness.tap(FIRE);
        assertArrayEquals("yes: leaves with no result", Harness.tail(r), Harness.leave());
        // Entry 2: a zeroed result, then leave.
        boot();
        reveal();
        Harness.tap(-7);
        Harness.tap(DOWN);
        Harness.tap(FIRE);
        assertArrayEquals(new byte[] {0, 0, 3, 1, 0, 0, 0}, Harness.leave());
    }
}
