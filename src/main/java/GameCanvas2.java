/** GameCanvas as GameScene2, GameScreen, GameplayScene, PlayScene and WorldScreen see it. */
public interface GameCanvas2 {
    int getScreenWidth();
    int getWidth();
    int screenWidth();
    int getGameWidth();
    int getScreenHeight();
    int getHeight();
    int screenHeight();
    int getGameHeight();
    int getScrollX();
    int getViewX();
    int offsetX();
    int getOffsetX();
    int getScrollY();
    int getViewY();
    int offsetY();
    int getOffsetY();
    void setViewY(int y);
    void setGameSize(int w, int h);
    byte[] loadRecord(int slot);
    byte[] loadData(int slot);
    byte[] getSaveData(int slot);
    byte[] loadBytes(int slot);
}
