import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The host as the scenes see it: world size and scroll, keys, the save record, results and
 * screen changes. Not an lcdui Displayable: GameView shows it and feeds it frames and keys.
 */
public class GameCanvas {
    public static final String[] SCENES = {"GameScene", "GameScene2", "GameScreen", "GameplayScene",
        "LevelScene", "PlayScene", "WorldScreen"};
    // Game actions UP, DOWN, LEFT, RIGHT, FIRE give engine codes 10..14.
    static final int[] ACTIONS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};

    public GameFont[] fonts;
    public TextTable[] texts;
    public int language;
    public int gameMode;
    public int returnMode;
    public int speedFactor = 1;

    public Scene scene;
    GameMidlet midlet;
    RecordStore store;
    int worldWidth, worldHeight, viewY;
    boolean[] held = new boolean[21];
    boolean[] pressed = new boolean[21];
    boolean leaving;

    public GameCanvas(GameMidlet midlet) throws Exception {
        this.midlet = midlet;
        fonts = new GameFont[] {
            new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)),
            new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL))};
        texts = new TextTable[] {new TextTable("/texts0.txt")};
        store = RecordStore.openRecordStore("save", true);
    }

    /** Starts scene i of SCENES at the given level (record byte 15), as the launcher does. */
    public synchronized void start(int i, int level) {
        byte[] r = loadRecord(0);
        r[15] = (byte) level;
        writeRecord(r);
        worldWidth = 240;
        worldHeight = 320;
        viewY = 0;
        speedFactor = 1;
        held = new boolean[21];
        pressed = new boolean[21];
        switch (i) {
            case 0: scene = new GameScene(this); break;
            case 1: scene = new GameScene2(this); break;
            case 2: scene = new GameScreen(this); break;
            case 3: scene = new GameplayScene(this); break;
            case 4: scene = new LevelScene(this); break;
            case 5: scene = new PlayScene(this); break;
            default: scene = new WorldScreen(this);
        }
    }

    /** One frame: a pending screen change, then input and update, then the pressed edges go. */
    public synchronized void tick(int delta) {
        if (leaving) {
            leaving = false;
            prepareExit();
            midlet.showLauncher();
        }
        if (scene != null) scene.handleInput();
        if (scene != null) scene.update(delta);
        pressed = new boolean[21];
    }

    public synchronized void pause() {
        if (scene != null && !scene.isPaused()) scene.pause();
    }

    /** Leaves the scene now: it gets no more frames. The screen change shows the launcher. */
    public void prepareExit() {
        if (scene != null) scene.release();
        scene = null;
    }

    /** Every screen the scenes ask for lies outside this game: the next frame returns to the launcher. */
    public void changeScene(int id) { leaving = true; }
    public void goTo(int id) { changeScene(id); }
    public void setScreen(int id) { changeScene(id); }
    public void changeState(int id) { changeScene(id); }
    public void switchScreen(int id) { changeScene(id); }

    public synchronized void close() throws RecordStoreException {
        prepareExit();
        store.closeRecordStore();
    }

    // Keys: held = down now or pressed this frame; pressed = only in the frame after the press.
    public synchronized void setKey(int keyCode, int action, boolean down) {
        setCode(17, down);
        if (keyCode >= 48 && keyCode <= 57) setCode(keyCode - 48, down);
        if (keyCode == 42) setCode(15, down);
        if (keyCode == 35) setCode(16, down);
        if (keyCode == -6) setCode(19, down);
        if (keyCode == -7) setCode(20, down);
        // Keypad 2, 8, 4, 6, 5 steer too: MicroEmulator gives them no game action.
        int pad = "28465".indexOf(keyCode);
        for (int i = 0; i < 5; i++) {
            if (action == ACTIONS[i] || pad == i) setCode(10 + i, down);
        }
    }

    void setCode(int k, boolean down) {
        held[k] = down;
        if (down) pressed[k] = true;
    }

    public boolean isKeyDown(int k) { return held[k] || pressed[k]; }
    public boolean isHeld(int k) { return isKeyDown(k); }
    public boolean isKeyHeld(int k) { return isKeyDown(k); }

    public boolean isKeyPressed(int k) { return pressed[k]; }
    public boolean isPressed(int k) { return isKeyPressed(k); }

    // The save record: slot s is record id s+1, 20 bytes, zeros until written. Always a fresh copy.
    public byte[] loadRecord(int slot) {
        try {
            return store.getRecord(slot + 1);
        } catch (RecordStoreException e) {
            return new byte[20];
        }
    }
    public byte[] levelBytes(int slot) { return loadRecord(slot); }
    public byte[] loadData(int slot) { return loadRecord(slot); }
    public byte[] readLevelParams(int slot) { return loadRecord(slot); }
    public byte[] getSaveData(int slot) { return loadRecord(slot); }
    public byte[] loadBytes(int slot) { return loadRecord(slot); }

    /** Writes slot 0. */
    public void writeRecord(byte[] r) {
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(r, 0, 20);
            } else {
                store.setRecord(1, r, 0, 20);
            }
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Code, bonus, level, elapsed ms (not stored), a5, and the run time h:m:s, normalised. */
    public void recordResult(int code, int bonus, int level, long elapsed, int a5, int h, int m, int s) {
        byte[] r = loadRecord(0);
        int t = h * 3600 + m * 60 + s;
        r[13] = (byte) code;
        r[14] = (byte) bonus;
        r[15] = (byte) level;
        r[16] = (byte) a5;
        r[17] = (byte) Math.min(t / 3600, 99);
        r[18] = (byte) (t / 60 % 60);
        r[19] = (byte) (t % 60);
        writeRecord(r);
    }
    public void saveRecord(int a1, int a2, int a3, long a4, int a5, int a6, int a7, int a8) { recordResult(a1, a2, a3, a4, a5, a6, a7, a8); }
    public void showResult(int a1, int a2, int a3, long a4, int a5, int a6, int a7, int a8) { recordResult(a1, a2, a3, a4, a5, a6, a7, a8); }
    public void saveResult(int a1, int a2, int a3, long a4, int a5, int a6, int a7, int a8) { recordResult(a1, a2, a3, a4, a5, a6, a7, a8); }
    public void saveProgress(int a1, int a2, int a3, long a4, int a5, int a6, int a7, int a8) { recordResult(a1, a2, a3, a4, a5, a6, a7, a8); }

    // World size (240 x 320 at each scene start; LevelScene and WorldScreen grow the height).
    public int getScreenWidth() { return worldWidth; }
    public int width() { return getScreenWidth(); }
    public int getWidth() { return getScreenWidth(); }
    public int screenWidth() { return getScreenWidth(); }
    public int getGameWidth() { return getScreenWidth(); }

    public int getScreenHeight() { return worldHeight; }
    public int height() { return getScreenHeight(); }
    public int getHeight() { return getScreenHeight(); }
    public int screenHeight() { return getScreenHeight(); }
    public int getGameHeight() { return getScreenHeight(); }

    public void resizeWorld(int w, int h) {
        worldWidth = w;
        worldHeight = h;
    }
    public void setGameSize(int w, int h) { resizeWorld(w, h); }

    /** The visible height (LevelScene passes it to Level, which ignores it). */
    public int getViewHeight() { return 320; }

    // Scroll: x stays 0; a positive y means the view has climbed (the painter translates by +y).
    public int getScrollX() { return 0; }
    public int scrollX() { return getScrollX(); }
    public int getViewX() { return getScrollX(); }
    public int offsetX() { return getScrollX(); }
    public int getOffsetX() { return getScrollX(); }

    public int getScrollY() { return viewY; }
    public int scrollY() { return getScrollY(); }
    public int getViewY() { return getScrollY(); }
    public int offsetY() { return getScrollY(); }
    public int getOffsetY() { return getScrollY(); }

    public void setScrollY(int y) { viewY = y; }
    public void setViewY(int y) { setScrollY(y); }
}
