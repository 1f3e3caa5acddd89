/*
 * Plays GameScene2 through Harness key presses at several levels with a fixed seed: the reveal,
 * moving, jumping, firing and weapon switching, the slider's descent, a win with a dropped item, a
 * loss at zero health, and the pause menu with its confirm step, checking the result bytes written
 * on leaving.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3a-3d for GameScene2, played through the keys: the slider is its boss, its ammo the boss counter. */
public class GameScene2Test {
    GameScene2 s;

    /**
     * Keeps the key down for the given number of frames, then lets it go.
     */
    void hold(int key, int frames) {
        Harness.press(key);
        Harness.step(frames);
        Harness.release(key);
    }

    /** Starts the stage at a level with a fixed seed; returns the number of loading frames. */
    int begin(int level) throws Exception {
        Harness.boot();
        s = (GameScene2) Harness.start("GameScene2", level);
        // Seeding after start makes the stage's random draws the same on each run.
        s.rng.setSeed(1);
        int n = 0;
        for (; n < 40 && s.isLoading(); n++) Harness.step(1);
        return n;
    }

    /** Walks until facing the target x (turning when too close), then fires. */
    void attack(int x) {
        int hx = s.stage.hero.x;
        boolean left = x < hx;
        // Within 50 px the hero taps away from the target and then back toward it, so it ends up
        // facing the target before firing.
        if (Math.abs(x - hx) < 50) left = !left;
        hold(left ? -3 : -4, 1);
        if (Math.abs(x - hx) < 50) hold(left ? -4 : -3, 1);
        hold(-5, 1);
    }

    boolean dying() {
        for (int i = 0; i < 10; i++) {
            if (s.enemies[i] != null && s.enemies[i].getAction() >= 11 && s.enemies[i].getAction() <= 12) return true;
        }
        return false;
    }

    int walker() {
        for (int i = 0; i < 10; i++) {
            if (s.enemies[i] != null && (s.enemies[i].getAction() == 9 || s.enemies[i].getAction() == 10)) return i;
        }
        return -1;
    }

    /** The ending curtain falls, the result is written, and the launcher comes back. */
    void ends(boolean award, int level) throws Exception {
        byte[] before = Harness.record();
        // The expected code is 0 only for an awarded run when byte 13 was 0; otherwise it is 1.
        int code = award && before[13] == 0 ? 0 : 1;
        int y = s.curtain.y;
        byte[] r = Harness.leave();
        assertTrue(s.curtain.y > y + 300);
        // The written bytes must match those Harness.result derives from the record before
        // leaving, the code, byte 14, the level and this run's elapsed time.
        assertArrayEquals(Harness.result(before, code, before[14], level, 1, s.elapsedMs), r);
    }

    @Test
    public void play() throws Exception {
        assertTrue(begin(0) > 10);
        assertEquals(3, s.state);
        int y = s.curtain.y;
        for (int i = 0; i < 40 && s.state == 3; i++) Harness.step(1);
        assertTrue(s.curtain.y > y + 300);
        assertEquals(1, s.state);
        int x = s.stage.hero.x, bar = Harness.pixel(8, 122);
        // Fire goes right, 1 + left aims up-left (the slider is still high up).
        hold(-5, 1);
        Harness.press(49);
        // Holding '1' with left aims up-left without walking, so the hero stays put.
        hold(-3, 6);
        Harness.release(49);
        assertEquals(x, s.stage.hero.x);
        assertTrue(s.stage.shots[0].x > x + 60 && s.stage.shots[0].y == 212);
        assertTrue(s.stage.shots[1].x < x && s.stage.shots[1].y < 200);
        hold(-3, 5);
        // Five frames left move 15 px, 3 px a frame; the ten frames right then go from x - 15 to x
        // + 15.
        assertEquals(x - 15, s.stage.hero.x);
        hold(-4, 10);
        assertEquals(x + 15, s.stage.hero.x);
        // Up jumps; 30 frames later the hero is back on the ground at 224.
        hold(-1, 4);
        assertTrue(s.stage.hero.y < 224);
        Harness.step(30);
        assertEquals(224, s.stage.hero.y);
        int icon = Harness.pixel(99, 9);
        // Key 9 switches to weapon 1 and redraws the weapon icon.
        hold(57, 1);
        assertEquals(1, s.stage.weapon);
        assertTrue(icon != Harness.pixel(99, 9));
        // The slider comes down; shots spend its ammo.
        for (int i = 0; i < 200 && s.ammo == 200; i++) attack(s.slider.x);
        assertTrue(s.ammo < 200);
        for (int i = 0; i < 600 && s.stage.health == 100; i++) Harness.step(1);
        assertTrue(s.stage.health < 100);
        assertTrue(bar != Harness.pixel(8, 122));
        // Shoots walking enemies until one plays a dying action, with ammo still left.
        for (int i = 0; i < 600 && !dying(); i++) {
            int e = walker();
            if (e >= 0) attack(s.enemies[e].x);
            else Harness.step(1);
        }
        assertTrue(s.ammo > 0 && dying());
    }

    @Test
    public void win() throws Exception {
        begin(2);
        for (int i = 0; i < 1000 && s.state == 3; i++) Harness.step(1);
        boolean dropped = false;
        for (int i = 0; i < 1000 && s.state == 1; i++) {
            // In phase 2 the hero steps toward the falling item; in phase 0 it attacks the slider.
            if (s.phase == 2 && s.fallingItem != null) {
                dropped = true;
                hold(s.fallingItem.x < s.stage.hero.x ? -3 : -4, 1);
            } else if (s.phase == 0) {
                attack(s.slider.x);
            } else {
                Harness.step(1);
            }
        }
        assertTrue(dropped);
        assertEquals(5, s.state);
        ends(s.stage.perfect, 2);
    }

    @Test
    public void lose() throws Exception {
        begin(1);
        // Standing still at level 1 lets the stage drain health to 0 and end in state 6.
        for (int i = 0; i < 3000 && s.state != 6; i++) Harness.step(1);
        assertEquals(0, s.stage.health);
        assertEquals(6, s.state);
        ends(false, 1);
    }

    @Test
    public void pause() throws Exception {
        begin(3);
        Harness.step(40);
        int x = s.stage.hero.x, y = s.slider.y;
        hold(-7, 1);
        assertTrue(s.isPaused());
        hold(-2, 1);
        hold(-2, 1);
        assertEquals(2, s.menuIndex);
        hold(-1, 1);
        assertEquals(1, s.menuIndex);
        hold(-1, 1);
        hold(-4, 5);
        assertEquals(y, s.slider.y);
        hold(-5, 1);
        assertFalse(s.isPaused());
        assertEquals(x, s.stage.hero.x);
        Harness.step(2);
        assertTrue(s.slider.y != y);
        // Entry 3 asks; left or left soft marks yes, right or right soft no, and fire answers.
        hold(-7, 1);
        // Up from the first entry reaches entry 3, whose fire opens the confirm state 7.
        hold(-1, 1);
        hold(-5, 1);
        assertEquals(7, s.state);
        hold(-3, 1);
        hold(-7, 1);
        hold(-5, 1);
        assertEquals(2, s.state);
        hold(-5, 1);
        hold(-6, 1);
        hold(-4, 1);
        hold(-5, 1);
        assertEquals(2, s.state);
        hold(-5, 1);
        hold(-3, 1);
        byte[] r = Harness.record();
        // Answering yes leaves to the launcher without changing the record.
        hold(-5, 1);
        Harness.step(1);
        assertNull(Harness.midlet.game.scene);
        assertTrue(Harness.shows(Harness.midlet.scenes));
        assertArrayEquals(r, Harness.record());
        // Entry 2 writes a zeroed result and leaves.
        r[13] = r[14] = r[17] = r[18] = r[19] = 5;
        Harness.midlet.game.writeRecord(r);
        begin(4);
        Harness.step(40);
        hold(-7, 1);
        hold(-2, 1);
        hold(-5, 1);
        Harness.step(1);
        assertNull(Harness.midlet.game.scene);
        assertTrue(Harness.shows(Harness.midlet.scenes));
        assertArrayEquals(new byte[] {0, 0, 4, 1, 0, 0, 0}, Harness.tail(Harness.record()));
    }
}
