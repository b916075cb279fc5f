/*
 * Shows a JFileChooser, created lazily on the first browse and reused afterwards, to pick files or
 * directories. Each browse() call rereads configuration properties and resources and applies them
 * to the chooser: start directory, accessory, Enter key, size, hidden files, selection and dialog
 * mode, and file filter. It then shows an open or save dialog and stores the chosen directory in
 * preferences. It returns the absolute paths of chosen files that exist, and with start=true hands
 * them to the TransferController. The filter persists between calls; reset() removes it and clears
 * the overrides so the next browse builds one from current settings.
 */
package zalderex.transfer.client.mdesign;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileSystemView;

import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferFileFilter;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Create a file brower dialog
 */
public class FileBrowser {
    /** common-log logger you could use for logging debug information */
    private static final Log log = LogFactory.getLog(FileBrowser.class);

    /** key for tracking last browsing directory */
    private static final String STARTDIRPREFS = "filebrowser.startdir"; //$NON-NLS-1$
    
    /**
     * Only used by browse(true) when files were chosen, so it must be set before such a call.
     */
    private TransferController controller = null;
    private Conf conf = null;
    private JFileChooser browse = null;
    /**
     * Built by browse only while null, so overrides set later take effect only after reset().
     */
    private TransferFileFilter tff = null;

    /** parent for browsing dialog; a new JFrame is used when none is set */
    private Component parent = null;

    /** use one exist component */
    private JComponent accessory = null;

    /** Default mode is open dialog */
    private boolean saveDialog = false;

    /** overrides the configured whitelist */
    private String overwriteWhitelist = null;
    /** overrides the configured file chooser pattern */
    private String overwritePattern = null;
    /** overrides the configured file filter description */
    private String overwriteDescription = null;

    public FileBrowser(Conf conf){
        this.conf = conf;
    }

    public JComponent getAccessory() {
        return accessory;
    }

    /**
     * A set accessory is used in place of the built-in image preview.
     */
    public void setAccessory(JComponent accessory) {
        this.accessory = accessory;
    }

    /** Indicate use save dialog or open dialog */
    public void setSaveDialog(boolean saveDialog) {
        this.saveDialog = saveDialog;
    }

    /** overrides the configured whitelist */
    public void setOverwriteWhitelist(String overwriteWhitelist) {
        this.overwriteWhitelist = overwriteWhitelist;
    }

    /** overrides the configured file chooser pattern */
    public void setOverwritePattern(String overwritePattern) {
        this.overwritePattern = overwritePattern;
    }

    /** overrides the configured file filter description */
    public void setOverwriteDescription(String overwriteDescription) {
        this.overwriteDescription = overwriteDescription;
    }

    /** Reset FileBrower for the next browse */
    public void reset() {
        //remove file filter
        if (tff != null) {
            // browse cannot be null here, since tff is only created after the chooser exists.
            browse.removeChoosableFileFilter(tff);
            browse.setFileFilter(null);
            tff = null;
        }
        overwritePattern = null;
        overwriteWhitelist = null;
        overwriteDescription = null;
    }

    /**
     * Popup a dialog for file browse
     * @param start for automatically uploading; if start is true, it starts
     * uploading when user select the files
     * @return a list of filenames to upload
     */
    public List browse(boolean start){
        // Stays null when the dialog is cancelled or no file is selected.
        ArrayList list = null;
        if(browse == null){
            // setup filechooser dialog
            browse = new JFileChooser();
            String dialogLnk = conf.getResource("filechooser.dialog.lnk"); //$NON-NLS-1$
            // The view that blocks ".lnk" folders is only installed when the chooser is created,
            // so later changes to this resource do not reach the existing chooser.
            if(dialogLnk != null && dialogLnk.equalsIgnoreCase("disabled")){ //$NON-NLS-1$
                NoLnkFileSystemView noLnkView = new NoLnkFileSystemView();
                browse.setFileSystemView(noLnkView);
            }
        }

        String filefilter = conf.getProperty("filechooserpattern"); //$NON-NLS-1$
        // Only a pattern starting with "regex=" is used: "regex=.*\.txt" leaves ".*\.txt" after
        // the six-character prefix is cut off.
        if(overwritePattern != null && overwritePattern.length() > 0){
            filefilter = overwritePattern;
        }
        String regular = null;
        if(filefilter != null && filefilter.startsWith("regex=")){ //$NON-NLS-1$
            regular = filefilter.substring(6);
        }
        String whitelist = conf.getProperty("filechooserwhitelist"); //$NON-NLS-1$
        if(whitelist == null){
            // The whitelist falls back from "filechooserwhitelist" to "whitelist", and a non-empty
            // override replaces both.
            whitelist = conf.getProperty("whitelist"); //$NON-NLS-1$
        }
        if(overwriteWhitelist != null && overwriteWhitelist.length() > 0){
            whitelist = overwriteWhitelist;
        }
        String blacklist = conf.getProperty("blacklist"); //$NON-NLS-1$
        String maxsize = conf.getProperty("maxsize"); //$NON-NLS-1$
        String minsize = conf.getProperty("minsize"); //$NON-NLS-1$
        String hiddenfile = conf.getProperty("hiddenfile"); //$NON-NLS-1$

        String startDir = conf.getProperty("startdir"); //$NON-NLS-1$
        String startFilename = conf.getProperty("startfilename"); //$NON-NLS-1$

        if(conf.getProperty("preferences") != null){
            // When preferences are enabled, a non-empty remembered directory wins over the
            // configured "startdir".
            String tmp = conf.getPreferences().getProperty(STARTDIRPREFS);
            if(tmp != null && tmp.length() > 0){
                startDir = tmp;
            }
        }

        //preview image
        String imagePreview = conf.getResource("filechooser.preview.image"); //$NON-NLS-1$

        // convert properties
        long maxval = conf.getLong(maxsize);
        long minval = conf.getLong(minsize);
        
        // setup directory
        if(startDir != null){
            File currentDir = new File(startDir);
            // A missing or unreadable directory leaves the chooser wherever it was last.
            if(currentDir.isDirectory() && currentDir.canRead()){
                browse.setCurrentDirectory(currentDir);
            }
        }
        if(accessory != null){
            browse.setAccessory(accessory);
        } else if(imagePreview != null && imagePreview.equalsIgnoreCase("enabled")){ //$NON-NLS-1$
            ImagePreview preview = new ImagePreview(browse, conf);
            accessory = new FileAccessory(conf);
            ((FileAccessory)accessory).setFilePreview(preview);
            browse.setAccessory(accessory);
        }

        // disable Enter Key for JFileChooser
        String enterKey = conf.getResource("filechooser.dialog.enterkey"); //$NON-NLS-1$
        if(enterKey != null && enterKey.equalsIgnoreCase("disabled")){ //$NON-NLS-1$
            // Enter is bound to an action that does nothing, for any component inside the chooser.
            ActionListener fixListener = new ActionListener(){
                public void actionPerformed(ActionEvent event){}
            };
            browse.registerKeyboardAction(
                    fixListener,
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        //filechooser dialog title
        if(conf.getResource("filechooser.dialog.title") != null){
            browse.setDialogTitle(conf.getResource("filechooser.dialog.title"));
        }        

        //width
        if(conf.getResource("filechooser.dialog.width") != null
                && conf.getResource("filechooser.dialog.height") != null){
            int width = (int)conf.getLong(conf.getResource("filechooser.dialog.width"));
            int height = (int)conf.getLong(conf.getResource("filechooser.dialog.height"));
            // The preferred size is applied only when both configured values are positive.
            if(width > 0 && height > 0){
                browse.setPreferredSize(new Dimension(width, height));
            }
        }

        //hiddenfile
        if(hiddenfile == null || hiddenfile.equalsIgnoreCase("accept")){
            browse.setFileHidingEnabled(false);
        } else {
            browse.setFileHidingEnabled(true);
        }

        // only one file could be chosen
        String multipleSelection = conf.getResource("filechooser.dialog.multipleselection"); //$NON-NLS-1$
        // Only "disabled" limits the chooser to one file; a missing or other value allows several.
        if(multipleSelection != null && multipleSelection.equalsIgnoreCase("disabled")){ //$NON-NLS-1$
            browse.setMultiSelectionEnabled(false);
        } else {
            browse.setMultiSelectionEnabled(true);
        }

        // for save dialog
        if(saveDialog){
            browse.setDialogType(JFileChooser.SAVE_DIALOG);
        } else {
            browse.setDialogType(JFileChooser.OPEN_DIALOG);
        }

        // for selection mode: files only, directories only, both.
        boolean writableDirsOnly = false;
        String dialogSelectionMode = conf.getResource("filechooser.dialog.selectionmode"); //$NON-NLS-1$
        if(dialogSelectionMode != null){
            // "writabledirectoriesonly" selects directories like "directoriesonly" and also sets a
            // flag that the filter receives; an unknown or missing mode allows both files and
            // directories.
            if(dialogSelectionMode.equalsIgnoreCase("filesonly")){ //$NON-NLS-1$
                browse.setFileSelectionMode(JFileChooser.FILES_ONLY);
            } else if(dialogSelectionMode.equalsIgnoreCase("directoriesonly")){ //$NON-NLS-1$
                browse.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            } else if(dialogSelectionMode.equalsIgnoreCase("writabledirectoriesonly")){ //$NON-NLS-1$
                browse.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                writableDirsOnly = true;
            } else {
                browse.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            }
        } else {
            browse.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }

        // setup default value
        if(startFilename != null){
            File defaultFile = new File(startFilename);
            browse.setSelectedFile(defaultFile);
        }

        // enabling dialog
        browse.setEnabled(true);

        // setup whitelist for file chooser
        if(whitelist == null && blacklist == null && !writableDirsOnly && regular == null){
            // no filtering configured
            browse.setAcceptAllFileFilterUsed(true);
        } else if(tff == null){
            // configuring File filter for file chooser
            String useDefaultAll = conf.getResource("filechooser.dialog.allfilefilter"); //$NON-NLS-1$
            // The built-in accept-all filter stays offered only when this resource is "true".
            if(useDefaultAll != null && useDefaultAll.equalsIgnoreCase("true")){ //$NON-NLS-1$
                browse.setAcceptAllFileFilterUsed(true);
            } else {
                browse.setAcceptAllFileFilterUsed(false);
            }
            // The description comes from the override, then the label resource. Otherwise, with a
            // blacklist, the blacklist text is formatted with the filter's own default description
            // as its one argument; without one, the regex itself is used.
            tff = new TransferFileFilter(blacklist, whitelist, maxval, minval, hiddenfile, writableDirsOnly);
            tff.setRegExp(regular);
            String description = conf.getResource("filechooser.dialog.filefilter.label"); //$NON-NLS-1$
            if(overwriteDescription != null && overwriteDescription.length() > 0){
                description = overwriteDescription;
            }
            if(description != null){
                tff.setDescription(description);
            } else {
                if(blacklist != null){
                    description = conf.getResource("filechooser.dialog.filefilter.blacklist"); //$NON-NLS-1$
                    if(description != null){
                        Object args[] = {tff.getDescription()};
                        tff.setDescription(conf.getFormattedMessage(description, args));
                    }                    
                } else if(regular != null){
                    tff.setDescription(regular);
                }
            }
            browse.setFileFilter(tff);
            browse.addChoosableFileFilter(tff);
        }

        // if parent is null, create a new one
        if(parent == null){
            // The created frame is kept as the parent for later calls.
            parent = new JFrame();
        }

        //begin browse
        int choice = JFileChooser.CANCEL_OPTION;
        if(saveDialog){
            choice = browse.showSaveDialog(parent);
        } else {
            choice = browse.showOpenDialog(parent);
        }
        if(choice == JFileChooser.APPROVE_OPTION){
            if(conf.getProperty("preferences") != null){ //$NON-NLS-1$
                // directory begin with
                String path = browse.getCurrentDirectory().getAbsolutePath();
                // In directories-only mode the remembered start is the chosen directory itself
                // rather than the directory being viewed.
                if(browse.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY){
                    File cf = browse.getSelectedFile();
                    if(cf != null && cf.isDirectory() && cf.exists()){
                        path = cf.getAbsolutePath();
                    }
                }
                if(path != null && path.length() > 0){
                    conf.getPreferences().setProperty(STARTDIRPREFS, path);
                }    
            }
            File[] files = null;
            // In single-selection mode the one selected file is read directly and wrapped in a
            // one-element array.
            if(multipleSelection != null && multipleSelection.equalsIgnoreCase("disabled")){ //$NON-NLS-1$
                File file = browse.getSelectedFile();
                if(file != null){
                    files = new File[1];
                    files[0] = file;
                }
            } else {
                files = browse.getSelectedFiles();
            }
            if(files != null && files.length > 0){
                list = new ArrayList();
                for(int i = 0; i < files.length; i++){
                    String filename = files[i].getAbsolutePath();
                    // Paths that do not exist are dropped, so a new name typed in a save dialog is
                    // not returned.
                    if(filename != null && new File(filename).exists()){
                        list.add(filename);
                    }
                }
                if(start){
                    // do upload
                    controller.setSource(list);
                    controller.begin();
                }
            }
        }
        return list;
    }

    public Component getParent() {
        return parent;
    }

    public void setParent(Component parent) {
        this.parent = parent;
    }

    public TransferController getController() {
        return controller;
    }

    public void setController(TransferController controller) {
        this.controller = controller;
    }

    /**
     * Disable Lnk .lnk file for Shell Folder
     */
    class NoLnkFileSystemView extends FileSystemView {
        public NoLnkFileSystemView(){}

        public Boolean isTraversable(File f){
            Boolean isTraversable = super.isTraversable(f);
            // A directory whose path ends in ".lnk" in any case, such as "Link.LNK", is shown but
            // cannot be opened.
            if(f.isDirectory() && f.getAbsolutePath().toLowerCase().endsWith(".lnk")){
                isTraversable = Boolean.FALSE;
            }            
            return isTraversable;
        }

        public File createNewFolder(File containingDir) throws IOException {
            // Folder creation is passed to the platform's default view.
            return getFileSystemView().createNewFolder(containingDir);
        }
    }
}
