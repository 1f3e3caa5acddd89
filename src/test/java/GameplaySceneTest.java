/*
 * Drives GameplayScene at level 2 through Harness, which starts the scene by name and runs 50 ms
 * frames by hand, with keys pressed and released between them. Each test first plays reveal
 * (loading, then the curtain) and then one path: play walks, jumps, aims, swaps weapon and hits
 * both the boss and its enemies; win fires at the boss until its time is spent and walks into the
 * dropped ghost; lose idles until health is gone; pause walks the menu and the quit question.
 * Endings are compared with the seven bytes Harness.result builds from the stored record.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3a-3d for GameplayScene: the player's shots wear the boss's time down; its fall drops the ghost. */
public class GameplaySceneTest {
    GameMidlet m;
    GameplayScene s;

    @Before
    public void boot() throws Exception {
        m = Harness.boot();
        s = (GameplayScene) Harness.start("GameplayScene", 2);
        // Seeding the scene's random makes its draws repeat from run to run, so the frame-capped
        // loops below meet the same sequence each time.
        s.random.setSeed(1);
    }

    /** Loads, then lets the curtain slide off; returns the frames the reveal took. */
    int reveal() {
        int f = 0;
        for (; f < 40 && s.isLoading(); f++) Harness.step(1);
        assertTrue("loads over several frames", f > 10);
        assertEquals(s.STATE_REVEAL, s.state);
        int y = s.cartSprite.getY();
        for (f = 0; f < 40 && s.state == s.STATE_REVEAL; f++) Harness.step(1);
        assertEquals(s.STATE_RUN, s.state);
        // The cart must move more than 300 pixels down during the reveal, which carries it off a
        // 320-pixel-high view.
        assertTrue(s.cartSprite.getY() > y + 300);
        return f;
    }

    /** Holds key until the player's x passes x (in the direction of the key), a few frames at most. */
    void walkTo(int key, int x) {
        Harness.press(key);
        // The key picks the comparison: -3 walks while x is still above the goal, any other key
        // while it is below. For example, walkTo(-3, 80) from x 120 stops on the first frame x
        // reaches 80 or less; 200 frames cap a player who stops moving.
        for (int f = 0; f < 200 && (key == -3 ? s.board.player.x > x : s.board.player.x < x); f++) Harness.step(1);
        Harness.release(key);
    }

    byte[] expectedTail(int code) {
        // Level 2 matches the level boot starts the scene at, and a5 is fixed at 1; Harness.result
        // adds this run's whole seconds to the time stored in record bytes 17-19.
        return Harness.result(s.data, code, s.data[14], 2, 1, s.elapsed);
    }

    @Test
    public void play() {
        assertTrue("the curtain slides off over several frames", reveal() > 5);
        int x = s.board.player.x;
        walkTo(-3, x - 30);
        assertTrue(s.board.player.x < x);
        Harness.press(-1);
        Harness.step(4);
        Harness.release(-1);
        assertTrue("jumps", s.board.player.y < s.groundY);
        Harness.step(20);
        Harness.tap(51);
        // If no shot slot is filled, firstShot gives -1 and this line fails with an index error
        // rather than an assertion message.
        assertEquals("aims up", 1, s.board.shotTypes[firstShot()]);
        Harness.step(10);
        // The colour at (99, 9) before the swap to weapon 1 must turn up at (89, 9) afterwards
        // while (99, 9) changes: the icon moved 10 pixels left.
        int bar = Harness.pixel(99, 9);
        Harness.tap(57);
        assertEquals(1, s.board.weapon);
        assertEquals("the HUD moves the weapon icon", bar, Harness.pixel(89, 9));
        assertTrue(bar != Harness.pixel(99, 9));
        // One pixel to the right turns the player to face right, so fire key -5 shoots toward the
        // boss.
        walkTo(-4, s.board.player.x + 1);
        Harness.tap(-5);
        Harness.step(1);
        assertTrue("the shot to the right hits the boss", s.timeLeft < 1000);
        // Stand under falling enemies and fire up until one is hit; the drifter or an enemy hurts.
        int health = Harness.pixel(8, 121);
        boolean hit = false;
        // Runs until an enemy has been seen hit and health is below 100, at most 1200 frames.
        for (int f = 0; f < 1200 && !(hit && s.board.health < 100); f++) {
            Sprite e = null;
            for (int i = 0; i < 6; i++) {
                Sprite o = s.enemies[i];
                // Animation 2 or 3 counts as a hit only while the boss still has time, so enemies
                // left over after its fall are not counted.
                if (o != null && s.timeLeft > 0 && (o.getAnimation() == 2 || o.getAnimation() == 3)) hit = true;
                if (o != null && (o.getAnimation() == 10 || o.getAnimation() == 11)) e = o;
            }
            // The last enemy in slot order showing animation 10 or 11 is chased: with the player
            // at x 100, one at 90 gives -3 (left), one at 105 gives -4 (right), and one within 3
            // pixels gives 49; with none, no key is pressed.
            int key = e == null ? 0 : e.x < s.board.player.x - 3 ? -3 : e.x > s.board.player.x + 3 ? -4 : 49;
            if (key != 0) Harness.press(key);
            Harness.step(1);
            // Releasing after the frame makes each key a one-frame tap, so the player is steered a
            // frame at a time.
            if (key != 0) Harness.release(key);
        }
        assertTrue("a shot hit an enemy", hit);
        assertTrue("the player was hurt", s.board.health < 100);
        assertTrue("the HUD's health bar shrank", health != Harness.pixel(8, 121));
    }

    int firstShot() {
        for (int i = 0; i < s.board.shots.length; i++) if (s.board.shots[i] != null) return i;
        return -1;
    }

    @Test
    public void win() throws Exception {
        reveal();
        // Left past 80, then right to 81, leaves the player near x 81 and facing right for the
        // held fire.
        walkTo(-3, 80);
        walkTo(-4, 81);
        Harness.press(-5);
        // Fire stays held until the boss shows animation 2, at most 200 frames.
        for (int f = 0; f < 200 && s.boss.getAnimation() != 2; f++) Harness.step(1);
        Harness.release(-5);
        assertTrue(s.timeLeft <= 0);
        int y = s.ghost.getY();
        Harness.step(10);
        assertTrue("the ghost drops", s.ghost.getY() > y);
        walkTo(-4, 110);
        Harness.step(1);
        assertEquals(s.STATE_CLEAR, s.state);
        byte[] r = Harness.leave();
        // Result code 0 when the board earned its bonus, 1 otherwise.
        assertArrayEquals(expectedTail(s.board.bonus ? 0 : 1), r);
    }

    @Test
    public void lose() throws Exception {
        reveal();
        // No keys are touched, so the enemies wear health down within 3000 frames.
        for (int f = 0; f < 3000 && s.state == s.STATE_RUN; f++) Harness.step(1);
        assertEquals(s.STATE_FAIL, s.state);
        assertEquals(0, s.board.health);
        assertArrayEquals(expectedTail(1), Harness.leave());
    }

    @Test
    public void pause() throws Exception {
        reveal();
        walkTo(-3, 100);
        int x = s.board.player.x;
        Harness.tap(-7);
        assertTrue(s.isPaused());
        Harness.tap(-2);
        assertEquals(1, s.menuIndex);
        Harness.tap(-1);
        assertEquals(0, s.menuIndex);
        long t = s.elapsed;
        Harness.step(20);
        // Twenty frames while paused must leave elapsed unchanged.
        assertEquals(t, s.elapsed);
        Harness.tap(-5);
        assertEquals("entry 1 resumes", s.STATE_RUN, s.state);
        assertEquals(x, s.board.player.x);
        // Entry 3: the quit question; right (or right soft) picks no, left (or left soft) yes; fire confirms.
        Harness.tap(-7);
        Harness.tap(-2);
        // Two Downs from entry 0 select entry 3, the quit question.
        Harness.tap(-2);
        Harness.tap(-5);
        assertEquals(s.STATE_QUIT, s.state);
        Harness.tap(-6);
        Harness.tap(-7);
        // The last answer counts: -7 after -6 leaves no picked, so fire returns to the pause menu.
        Harness.tap(-5);
        assertEquals("no: back to the menu", s.STATE_PAUSE, s.state);
        // The record is taken before quitting so the end can check that quitting leaves bytes
        // 13-19 untouched.
        byte[] r = Harness.record();
        Harness.tap(-5);
        Harness.tap(-3);
        Harness.tap(-5);
        assertArrayEquals("yes: leaves with no result", Harness.tail(r), Harness.leave());
        // Entry 2: a zeroed result, then leave.
        boot();
        reveal();
        Harness.tap(-7);
        Harness.tap(-2);
        Harness.tap(-5);
        // Giving up stores zeros apart from level 2 and a5 1.
        assertArrayEquals(new byte[] {0, 0, 2, 1, 0, 0, 0}, Harness.leave());
    }
}
