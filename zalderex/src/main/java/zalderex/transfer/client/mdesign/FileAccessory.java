/*
 * A side panel for a file chooser, with a titled border, a FilePreview in the centre and an
 * optional check box at the bottom. The check box switches the preview's state on or off.
 * setFilePreview swaps the preview at any time.
 */
package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import zalderex.transfer.client.util.Conf;

public class FileAccessory extends JPanel implements ItemListener {

    private FilePreview preview = null;
    private JCheckBox disableBox = null;

    public FileAccessory(Conf conf) { 
        super();
        setLayout(new BorderLayout());
        String title = conf.getResource("filechooser.preview.image.title"); //$NON-NLS-1$
        setBorder(new TitledBorder(title));
        String msg = conf.getResource("filechooser.preview.image.enabled"); //$NON-NLS-1$
        // The toggle exists only when its label resource is configured; without it, nothing here
        // changes the preview's state.
        if(msg != null){
            // Starts checked, matching a preview that is on.
            disableBox = new JCheckBox(msg, true);
            disableBox.addItemListener(this);
            add(disableBox, BorderLayout.SOUTH);
        }
    }
    
    public void itemStateChanged(ItemEvent e){
        // Only events from the toggle matter; with no preview set, changes are ignored, and the
        // preview does not pick up the box state when it is added later.
        if(e.getItemSelectable() == disableBox){
            if(e.getStateChange() == ItemEvent.DESELECTED){
                if(preview != null){
                    preview.setPreviewState(false);
                }                
            } else if(e.getStateChange() == ItemEvent.SELECTED){
                if(preview != null){
                    preview.setPreviewState(true);
                }
            }
        }
    }
    
    public FilePreview getFilePreview(){
        return preview;
    }
    
    /**
     * Replaces the current preview; passing null removes it.
     */
    public void setFilePreview(FilePreview preview){
        // The old preview is removed first because the centre region holds one component.
        if(this.preview != null){
            remove(this.preview);
        }
        if(preview != null){
            add(preview, BorderLayout.CENTER);
        }
        this.preview = preview;
    }

}
