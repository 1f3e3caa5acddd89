/** GameCanvas as GameScene sees it. */
public interface DeviceCanvas {
    int width();
    int height();
    int scrollX();
    int scrollY();
    byte[] levelBytes(int slot);
}
