import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One loaded image: a stage backdrop, or the pixel source of a sprite bank. */
public class Backdrop {
    public Image image;

    public Backdrop(Image image) {
        this.image = image;
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
