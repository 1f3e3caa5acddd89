/*
 * Checks GameCanvas's host rules against the booted emulator: key codes map to game-key indices,
 * where pressed lasts one tick and held lasts until release; loaded records are copies and read as
 * zeros when absent; and results are stored with their time carried into hours, minutes and
 * seconds.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** The host's rules: held versus pressed keys, the save record, result writing. */
public class HostRulesTest {
    GameCanvas game;

    @Before
    public void boot() throws Exception {
        game = Harness.boot().game;
    }

    @Test
    public void heldLastsWhileDownPressedOneFrame() {
        Harness.press(-1);
        assertTrue(game.isKeyPressed(10));
        assertTrue(game.isKeyDown(10));
        // Key code -1 reports as both index 10 and index 17.
        assertTrue(game.isKeyPressed(17));
        game.tick(50);
        assertFalse(game.isKeyPressed(10));
        assertTrue(game.isKeyDown(10));
        Harness.release(-1);
        assertFalse(game.isKeyDown(10));
        // A tap between two frames is still held in the next one.
        Harness.press(-5);
        Harness.release(-5);
        // A press and release between ticks still counts as held and pressed for the coming frame,
        // and the next tick clears it.
        assertTrue(game.isHeld(14));
        assertTrue(game.isPressed(14));
        game.tick(50);
        assertFalse(game.isHeld(14));
        // Pairs of key code and index; code 52 maps to both 4 and 12, and each check ends with a
        // tick so the next starts unpressed.
        int[][] codes = {{48, 0}, {57, 9}, {52, 4}, {52, 12}, {53, 14}, {42, 15}, {35, 16}, {-6, 19}, {-7, 20}};
        for (int i = 0; i < codes.length; i++) {
            Harness.press(codes[i][0]);
            assertTrue("key " + codes[i][0], game.isKeyPressed(codes[i][1]));
            Harness.release(codes[i][0]);
            game.tick(50);
        }
    }

    @Test
    public void recordIsAFreshCopyAndZerosWhenAbsent() {
        assertArrayEquals(new byte[20], game.loadBytes(13));
        byte[] r = game.loadRecord(0);
        r[15] = 3;
        // The local array changes after writing, yet the reload still reads 3, so the stored
        // record does not follow the caller's array.
        game.writeRecord(r);
        r[15] = 4;
        byte[] a = game.loadRecord(0);
        assertEquals(3, a[15]);
        a[15] = 1;
        assertEquals(3, game.levelBytes(0)[15]);
        assertArrayEquals(new byte[20], game.loadBytes(13));
    }

    @Test
    public void resultIsWrittenWithTheTimeNormalised() throws Exception {
        // 1 h 125 min 75 s = 3:06:15
        game.saveProgress(1, 7, 2, 12345L, 1, 1, 125, 75);
        assertArrayEquals(new byte[] {1, 7, 2, 1, 3, 6, 15}, Harness.tail(game.loadRecord(0)));
        // 98 h + 2 h 1 min: the hours stop at 99
        game.recordResult(0, 0, 4, 0L, 0, 98, 121, 0);
        // Reads record 1 of the "save" store directly, so the test checks what was persisted and
        // not only what loadRecord returns.
        byte[] stored = RecordStore.openRecordStore("save", false).getRecord(1);
        // 98 h 121 min is 100 h 1 min; the hours byte stops at 99.
        assertArrayEquals(new byte[] {0, 0, 4, 0, 99, 1, 0}, Harness.tail(stored));
    }
}
