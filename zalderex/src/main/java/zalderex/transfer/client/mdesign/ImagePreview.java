package zalderex.transfer.client.mdesign;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import zalderex.transfer.client.util.Conf;

/**
 * Shows the image selected in the file chooser, scaled to fit.
 */
public class ImagePreview extends FilePreview implements PropertyChangeListener {
    private static final int SIZE = 150;
    private ImageIcon thumbnail = null;
    private File file = null;
    private boolean state = true;

    public ImagePreview(JFileChooser chooser, Conf conf) {
        super();
        setPreferredSize(new Dimension(SIZE, SIZE));
        // Only selection changes are heard. The cast in propertyChange relies on this property
        // carrying a File or null.
        chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
    }

    /**
     * Turning the preview off drops the thumbnail; turning it on reloads the current file.
     */
    public void setPreviewState(boolean state) {
        this.state = state;
        loadImage();
        repaint();
    }

    public boolean getPreviewState() {
        return state;
    }

    public ImageIcon getThumbnail() {
        return thumbnail;
    }

    public void propertyChange(PropertyChangeEvent e) {
        file = (File)e.getNewValue();
        loadImage();
        repaint();
    }

    private void loadImage() {
        // Cleared first, so a disabled state, a directory or an undecodable file shows nothing
        // rather than the previous image.
        thumbnail = null;
        if (state && file != null && file.isFile()) {
            ImageIcon icon = new ImageIcon(file.getPath());
            // A file that is not a decodable image reports non-positive sizes and gets no
            // thumbnail.
            if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
                // The longer side is scaled to SIZE and -1 keeps the aspect ratio, e.g. 600x300
                // becomes 150x75 and 300x600 becomes 75x150.
                if (icon.getIconWidth() > icon.getIconHeight()) {
                    thumbnail = new ImageIcon(icon.getImage().getScaledInstance(SIZE, -1, Image.SCALE_DEFAULT));
                } else {
                    thumbnail = new ImageIcon(icon.getImage().getScaledInstance(-1, SIZE, Image.SCALE_DEFAULT));
                }
            }
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (thumbnail != null) {
            // Centred in the panel. max(0) pins the thumbnail to the top left when the panel is
            // smaller.
            int x = Math.max(0, (getWidth() - thumbnail.getIconWidth()) / 2);
            int y = Math.max(0, (getHeight() - thumbnail.getIconHeight()) / 2);
            thumbnail.paintIcon(this, g, x, y);
        }
    }
}
