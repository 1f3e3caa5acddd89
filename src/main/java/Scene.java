import javax.microedition.lcdui.Graphics;

/** One play stage. The host builds it with new X(canvas), which calls init(). */
public abstract class Scene {
    public abstract void init();
    public abstract void update(int delta);
    public abstract void render(Graphics g);
    public abstract void handleInput();
    public abstract void pause();
    public abstract boolean isPaused();
    public abstract void release();
    public abstract boolean isLoading();

    public void onSet() {}
}
