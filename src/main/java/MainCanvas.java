/** GameCanvas as LevelScene sees it. */
public interface MainCanvas {
    int getScreenWidth();
    int getScreenHeight();
    int getScrollY();
    void setScrollY(int y);
    int getViewHeight();
    byte[] readLevelParams(int slot);
    void resizeWorld(int w, int h);
}
