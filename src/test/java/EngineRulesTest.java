/*
 * Checks, on the game's real banks loaded once by Harness.boot, that sequences end or loop, that
 * an enemy falls, walks, dies and respawns, that a volley shot clears the screen fast, and that
 * boxes overlap only when they share area.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine and actor rules the stages rest on, with the game's own banks. */
public class EngineRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Harness.boot();
    }

    @Test
    public void sequencesMoveLoopAndEnd() {
        // GameScene's vehicle (sequence 8) comes down and ends; its leg anchors are relative to it.
        SpriteBank bank = ResourceLoader.loadBank(11266);
        bank.setFrames(ResourceLoader.loadFrames(11271));
        Sprite vehicle = new Sprite();
        vehicle.setBank(bank);
        vehicle.setSequence(8);
        vehicle.setX(120);
        int frames = 0;
        while (vehicle.advance(50)) frames++;
        assertTrue(frames > 1 && frames < 40);
        int y = vehicle.y;
        assertTrue(y > 0);
        // An ended sequence returns false and no longer moves the sprite.
        assertFalse(vehicle.advance(500));
        assertEquals(y, vehicle.y);
        Rect[] legs = {new Rect(), new Rect(), new Rect(), new Rect()};
        vehicle.getBox(legs, 0);
        vehicle.setX(20);
        Rect[] moved = {new Rect(), new Rect(), new Rect(), new Rect()};
        vehicle.getBox(moved, 0);
        // Part rects are relative to the sprite, so moving it with setX leaves them unchanged.
        assertEquals(legs[3].x, moved[3].x);
        assertTrue(legs[0].x < legs[3].x);
        // The curtain's reveal loops: it keeps moving down and advance stays true.
        SpriteBank curtainBank = Assets.loadBank(3072);
        curtainBank.setImages(Assets.loadImages(3075));
        Sprite curtain = new Sprite();
        curtain.setBank(curtainBank);
        curtain.setSequence(1);
        // The looping reveal wraps instead of ending, so advance keeps returning true.
        for (int i = 0; i < 30; i++) assertTrue(curtain.advance(50));
        assertTrue(curtain.y > 320);
        // prevY holds y from before the last advance, so it lags behind a sprite moving down.
        assertTrue(curtain.prevY < curtain.y);
    }

    @Test
    public void anEnemyFallsWalksDiesAndFinishes() {
        SpriteBank bank = Assets.loadBank(15360);
        bank.setImages(Assets.loadImages(15366));
        int[] ground = new int[240];
        for (int x = 0; x < 240; x++) ground[x] = 224;
        Enemy e = new Enemy(20, 0, 0, bank, 40, 0, 0, 0);
        e.spawn(1, -100);
        e.setGround(ground);
        assertEquals(0, e.state);
        // Steps until the falling enemy lands on the flat ground at y 224.
        for (int i = 0; i < 100 && e.state == 0; i++) e.update(50, 120, 200);
        assertEquals(1, e.state);
        assertEquals(224, e.getY());
        int x = e.getX();
        e.update(50, 120, 200);
        assertTrue(e.getX() < x);
        assertTrue(e.hit(10));
        assertTrue(e.takeDamage(10));
        assertFalse("a dying enemy takes no more hits", e.hit(10));
        for (int i = 0; i < 100 && e.state != 3; i++) e.update(50, 120, 200);
        assertEquals(3, e.state);
        e.spawn(0, 0);
        assertEquals(20, e.hitPoints);
        assertEquals(16, e.getX());
    }

    @Test
    public void volleyShotsFallPastTheScreenQuickly() {
        SpriteBank sheet = Assets.loadBank(8196);
        sheet.setImages(Assets.loadImages(8201));
        Shot shot = new Shot(sheet, 0, 0);
        shot.place(6, 0);
        // Type 6 gives vx (6 - 3) * 30 = 90 px/s; each 50 ms step adds 100 to vy, so y moves -5,
        // 0, 5, 10 ... 30 and passes 320 at 324 after 8 steps, 400 ms.
        shot.launch(120, 224);
        int ms = 0;
        while (shot.y <= 320) {
            shot.move(50);
            ms += 50;
        }
        assertTrue(ms < 500);
        assertTrue(shot.x > 120);
    }

    @Test
    public void overlapsNeedSharedArea() {
        assertTrue(Collision.overlaps(0, 0, 10, 10, 9, 9, 10, 10));
        assertFalse("touching edges", Collision.overlaps(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(Collision.intersects(0, 0, 10, 10, 0, 10, 10, 10));
        assertFalse("an empty box", Collision.overlaps(0, 0, 10, 10, 5, 5, 0, 0));
    }
}
