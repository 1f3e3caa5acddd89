/*
 * Builds the game host, its view and two implicit lists once, then routes list selections:
 * choosing a stage shows the level list, choosing a level starts that stage and shows the view,
 * and Exit on either list tears everything down. When a scene asks for another screen,
 * GameCanvas.tick calls showLauncher, which returns to the stage list. Pausing is forwarded to the
 * host, and destroying stops the frame loop before the host and its record store close.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The program. Its launcher stands in for every screen outside the seven stages: a list of the
 * stages, then a list of the levels 0 to 4, and Exit.
 */
public class GameMidlet extends MIDlet implements CommandListener {
    public GameCanvas game;
    public GameView view;
    public List scenes, levels;
    Command exit = new Command("Exit", Command.EXIT, 1);

    protected void startApp() {
        // startApp runs again on resume after a pause, so this guard keeps the existing host and
        // view and avoids starting a second frame thread.
        if (game != null) return;
        try {
            game = new GameCanvas(this);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        view = new GameView(game);
        scenes = new List("Stage", List.IMPLICIT, GameCanvas.SCENES, null);
        levels = new List("Level", List.IMPLICIT, new String[] {"0", "1", "2", "3", "4"}, null);
        scenes.addCommand(exit);
        levels.addCommand(exit);
        scenes.setCommandListener(this);
        levels.setCommandListener(this);
        showLauncher();
    }

    public void showLauncher() { Display.getDisplay(this).setCurrent(scenes); }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            destroyApp(true);
            notifyDestroyed();
        } else if (d == scenes) {
            Display.getDisplay(this).setCurrent(levels);
        } else {
            // The stage list keeps its selection while the level list is shown, so this pairs the
            // earlier stage choice with the level just picked.
            game.start(scenes.getSelectedIndex(), levels.getSelectedIndex());
            Display.getDisplay(this).setCurrent(view);
        }
    }

    protected void pauseApp() { game.pause(); }

    protected void destroyApp(boolean unconditional) {
        view.stop();
        try {
            game.close();
        } catch (Exception e) {
        }
    }
}
