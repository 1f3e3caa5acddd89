/*
 * Boots the launcher, checks it lists seven stages and five levels, then runs each stage at a
 * level chosen from its index and returns to the launcher before the next. Each pass checks the
 * scene's class name against the list entry and the stored level, waits out loading, and leaves
 * through changeScene.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: the launcher lists the seven stages, then the levels; a choice runs it; Exit leaves. */
public class StartTest {
    @Test
    public void launcherStartsEachStageAtTheChosenLevel() throws Exception {
        GameMidlet m = Harness.boot();
        assertTrue(Harness.shows(m.scenes));
        assertEquals(7, m.scenes.size());
        assertEquals(5, m.levels.size());
        for (int i = 0; i < 7; i++) {
            // i 0 gives level 2, i 3 gives 0, i 6 gives 3.
            int level = (i + 2) % 5;
            m.scenes.setSelectedIndex(i, true);
            m.commandAction(List.SELECT_COMMAND, m.scenes);
            assertTrue(Harness.shows(m.levels));
            m.levels.setSelectedIndex(level, true);
            m.commandAction(List.SELECT_COMMAND, m.levels);
            assertTrue(Harness.shows(m.view));
            Scene s = m.game.scene;
            assertEquals(m.scenes.getString(i), s.getClass().getName());
            // Byte 15 of the save record holds the chosen level.
            assertEquals(level, Harness.record()[15]);
            for (int f = 0; f < 40 && s.isLoading(); f++) Harness.step(1);
            assertFalse(s.isLoading());
            Harness.step(20);
            assertSame(s, m.game.scene);
            // Every screen change returns to the launcher at the next frame.
            m.game.changeScene(12);
            Harness.step(1);
            assertNull(m.game.scene);
            assertTrue(Harness.shows(m.scenes));
        }
        m.commandAction(m.exit, m.scenes);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }
}
