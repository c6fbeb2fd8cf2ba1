import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A sprite sheet of equal frames, left to right then down. */
public final class Sprite extends javax.microedition.lcdui.game.Sprite {
    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public void draw(Graphics g) {
        // paint is the MIDP Sprite's own drawing at its position and frame.
        paint(g);
    }
}
