import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Job 5: the play time in the save record (bytes 17-19) adds up across stages and survives a
 * restart. The record store is kept in files under a fresh user.home; the game is left by the
 * launcher's Exit and started again, as a player does.
 */
public class ProgressTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** Starts the game as the README's headless command does (--rms file), frames stepped by the test. */
    static GameMidlet run() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMidlet"});
        GameMidlet m = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        Thread loop = m.view.loop;
        m.view.stop();
        loop.join();
        Harness.midlet = m;
        return m;
    }

    static int seconds(byte[] r) {
        return r[17] * 3600 + r[18] * 60 + r[19];
    }

    /** Plays a stage without a key until it is over (a loss by waiting). */
    static Scene waitOut(GameMidlet m, String name) {
        Scene s = Harness.start(name, 1);
        for (int f = 0; f < 5000 && m.game.scene != null; f++) Harness.step(1);
        assertNull(name + " is over", m.game.scene);
        return s;
    }

    @Test
    public void playTimeAddsUpAcrossStagesAndARestart() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        GameMidlet m = run();
        // A save from earlier play, 1 h 59 min 58 s: a stored hour counts 3600 s.
        byte[] r = m.game.loadRecord(0);
        r[17] = 1;
        r[18] = 59;
        r[19] = 58;
        m.game.writeRecord(r);

        GameScreen gr = (GameScreen) waitOut(m, "GameScreen");
        assertTrue(gr.board.defeated);
        byte[] saved = Harness.record();
        assertEquals(7198 + gr.elapsed / 1000, seconds(saved));

        m.commandAction(m.exit, m.scenes);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
        assertTrue(new File(home.getRoot(), ".microemulator").isDirectory());
        m = run();
        assertArrayEquals(saved, Harness.record());

        LevelScene ls = (LevelScene) waitOut(m, "LevelScene");
        assertTrue(ls.currentLevel.defeated);
        assertEquals(seconds(saved) + ls.elapsedMs / 1000, seconds(Harness.record()));
    }
}
