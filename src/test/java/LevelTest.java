/*
 * Tests Level on its own with a zeroed 20-byte record and a 240-column ground whose height drops
 * from 224 to 200 at x 140, a step 24 pixels up because y grows downward. Each test calls the
 * input methods and then update frames by hand, with no scene or key mapping in between.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Level's rules that every stage rests on: ground, jump, shots and their slots, damage, the win. */
public class LevelTest {
    Level level;
    int[] ground = new int[240];

    @Before
    public void setUp() throws Exception {
        Harness.boot();
        level = new Level(new byte[20], 0);
        // Columns 0-139 sit at 224 and columns 140-239 at 200.
        for (int x = 0; x < 240; x++) ground[x] = x < 140 ? 224 : 200;
        level.setGround(ground);
    }

    @Test
    public void walksOnTheGroundArrayAndJumpsOnlyFromIt() {
        for (int i = 0; i < 20; i++) {
            level.moveRight();
            level.update(50, 0, 0);
        }
        assertTrue(level.player.x >= 140);
        // Twenty right steps carry the player onto the raised ground, where it must stand at y
        // 200.
        assertEquals(200, level.player.y);
        level.jump();
        level.update(50, 0, 0);
        int y = level.player.y;
        assertTrue(y < 200);
        // Up held on in the air starts no new jump, and reset does not cancel this one.
        level.jump();
        // A second jump while airborne, then reset, must neither restart nor stop the rise.
        level.reset();
        level.update(50, 0, 0);
        assertTrue(level.player.y < y);
        // Forty frames of 50 ms are enough to land back at y 200.
        for (int i = 0; i < 40; i++) level.update(50, 0, 0);
        assertEquals(200, level.player.y);
        for (int i = 0; i < 100; i++) {
            level.moveLeft();
            level.update(50, 0, 0);
        }
        // A hundred left steps stop at x 0, where the ground is back at 224.
        assertEquals(0, level.player.x);
        assertEquals(224, level.player.y);
    }

    @Test
    public void shotsTakeTheFirstFreeSlotAndLeaveTheView() {
        level.update(50, 0, 0);
        level.fire();
        // Two fires without an update between them fill only slot 0.
        level.fire();
        assertNotNull(level.getShots()[0]);
        assertNull("rate-limited", level.getShots()[1]);
        // Type 4 is the shot fired facing right with no aim; after 300 ms, aim(false, false) fires
        // type 1 into slot 1.
        assertEquals(4, level.shotTypes[0]);
        level.update(300, 0, 0);
        level.aim(false, false);
        Sprite second = level.getShots()[1];
        assertEquals(1, level.shotTypes[1]);
        level.removeShot(0);
        level.update(300, 0, 0);
        level.moveLeft();
        level.fire();
        assertSame(second, level.getShots()[1]);
        // Removing slot 0 frees it, so the next shot, fired facing left as type 3, takes slot 0
        // while slot 1 keeps its sprite.
        assertEquals(3, level.shotTypes[0]);
        // 2000 ms of frames carry both shots out of view, which empties their slots.
        for (int i = 0; i < 40; i++) level.update(50, 0, 0);
        assertNull(level.getShots()[0]);
        assertNull(level.getShots()[1]);
    }

    @Test
    public void damageGivesAGracePeriodAndHealthOutDefeats() {
        level.damage(30);
        assertEquals(70, level.health);
        // The grace period starts at the next update, not inside damage; 1000 ms later it has
        // ended.
        assertTrue("the grace period starts at the next update", level.isVulnerable());
        level.update(50, 0, 0);
        assertFalse(level.isVulnerable());
        level.update(1000, 0, 0);
        assertTrue(level.isVulnerable());
        level.hurt(80);
        assertEquals(0, level.fuel);
        // hurt(80) with 70 health left sets fuel to 0 and marks the level both defeated and
        // finished.
        assertTrue(level.defeated && level.finished);
        level.win();
        assertFalse(level.perfect);
        level.moveRight();
        level.fire();
        level.update(50, 0, 0);
        // After defeat, moving and firing have no effect: x stays at 120 and no shot appears.
        assertEquals(120, level.player.x);
        assertNull(level.getShots()[0]);
    }

    @Test
    public void winIsPerfectOnlyWithoutLostHealth() {
        level.complete();
        level.damage(10);
        level.complete();
        assertTrue(level.finished && level.perfect && level.perfectRun && level.bonusReady);
        assertFalse(level.defeated);
        // complete before damage keeps the win perfect and leaves energy at 100.
        assertEquals(100, level.energy);
        Level hurt = new Level(new byte[20], 0);
        hurt.damage(10);
        hurt.win();
        assertTrue(hurt.finished);
        // Damage before win still finishes the level, but with neither bonus nor perfect set.
        assertFalse(hurt.bonus || hurt.perfect);
    }
}
