/*
 * A full-screen canvas whose thread ticks the host and repaints about every 50 ms while the canvas
 * is shown. Paint draws the scene shifted by the host's scroll, and keys go to the host together
 * with their game action. Paint and tick both lock the host, so a frame's update never interleaves
 * with its drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen lcdui canvas: paints the scene, hands keys to GameCanvas, runs the frame loop. */
public class GameView extends Canvas implements Runnable {
    GameCanvas game;
    Thread loop;

    public GameView(GameCanvas game) {
        this.game = game;
        setFullScreenMode(true);
        loop = new Thread(this);
        loop.start();
    }

    /**
     * The run loop ends at its next check, because the thread no longer matches loop.
     */
    public void stop() { loop = null; }

    /** About 20 frames a second; frames run only while this canvas is shown. */
    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            if (isShown()) {
                // Delta is capped, so a 400 ms stall counts as 100. Time spent hidden is dropped
                // because last still advances.
                game.tick((int) Math.min(now - last, 100));
                repaint();
            }
            last = now;
            try {
                // Sleeps for what is left of 50 ms, but at least 10: a 45 ms tick still sleeps 10.
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (game) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (game.scene != null) {
                g.translate(0, game.viewY);
                game.scene.render(g);
                g.translate(0, -game.viewY);
            }
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    protected void keyPressed(int keyCode) { game.setKey(keyCode, getGameAction(keyCode), true); }
    protected void keyReleased(int keyCode) { game.setKey(keyCode, getGameAction(keyCode), false); }

    protected void hideNotify() { game.pause(); }
}
