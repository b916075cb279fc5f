package zalderex.transfer.client.mdesign;

import javax.swing.JComponent;

/**
 * FileAccessory sets this <code>FilePreview</code> by using
 * <code>setFilePreview</code> method
 */
public abstract class FilePreview extends JComponent{

    /**
     * True turns previews on and false turns them off; FileAccessory calls this from its checkbox.
     */
    public abstract void setPreviewState(boolean state);
    public abstract boolean getPreviewState();
}
