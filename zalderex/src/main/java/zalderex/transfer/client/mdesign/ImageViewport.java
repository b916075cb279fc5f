package zalderex.transfer.client.mdesign;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JViewport;

/**
 * Viewport painting an image behind its (transparent) view.
 */
public class ImageViewport extends JViewport {
    private ImageIcon image = null;

    public ImageViewport(ImageIcon image) {
        super();
        this.image = image;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawn unscaled at the viewport origin, so it does not scroll with the text. It shows
        // only through a non-opaque view.
        g.drawImage(image.getImage(), 0, 0, this);
    }
}
