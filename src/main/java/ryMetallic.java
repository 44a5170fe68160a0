import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;


/**
 * Paints a horizontal gradient for the metallic look. ryHyperMenu draws two of them side by side,
 * light to colour and colour to light, which gives the sheen.
 */
public class ryMetallic {

    private int width, height;
    private Color from, to;
    private Image image;

    public ryMetallic(int width, int height, Color from, Color to, Image image) {
        this.width = width;
        this.height = height;
        this.from = from;
        this.to = to;
        this.image = image;
    }

    /**
     * Each column of the image gets its own colour: from at the left edge, to at the right edge,
     * each channel blended linearly in between. Returns the painted image.
     */
    public Image Ƌ() {
        Graphics g = image.getGraphics();
        int last = Math.max(width - 1, 1);
        for (int x = 0; x < width; x++) {
            g.setColor(new Color(from.getRed() + (to.getRed() - from.getRed()) * x / last, from.getGreen() + (to.getGreen() - from.getGreen()) * x / last, from.getBlue() + (to.getBlue() - from.getBlue()) * x / last));
            g.drawLine(x, 0, x, height - 1);
        }
        return image;
    }

}
