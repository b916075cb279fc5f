package zalderex.upload.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.text.html.parser.ParserDelegator;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.core.queue.QueueManager;
import zalderex.transfer.client.core.queue.TransferControllerProxy;
import zalderex.transfer.client.mdesign.InfoPanel;
import zalderex.transfer.client.mdesign.MenuBar;
import zalderex.transfer.client.mdesign.ProgressPanel;
import zalderex.transfer.client.util.Conf;
import zalderex.transfer.client.util.CustomSM;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Applet controlling class
 */
public class MApplet extends JApplet implements TransferListener {
    private static final Log log = LogFactory.getLog(MApplet.class);

    protected Conf conf = null;
    protected TransferController transfer = null;
    private Properties state = null;
    private String current = null;
    private boolean currentfullfilename = false;
    private boolean jsbase64 = false;
    protected InfoPanel info = null;
    protected ProgressPanel progress = null;
    protected TransferUI ui = null;
    protected TransferUI uihelper = null;
    private JFrame frm = null;

    public MApplet() {
        conf = new Conf(null);
        log.info( getVersion() );
    }

    public String getVersion() {
        return "ZaldeRex 3.3 Build FINAL.001";
    }

    protected void loadResources() {
        conf.loadResources("zalderex/transfer/client/util/resources");
    }

    public void init() {
        // The instance is not kept; only its construction is needed here.
        new ParserDelegator();
        conf.setCodebase(getCodeBase());
        conf.setDocumentbase(getDocumentBase());
        // Without a document base, relative forwards in redirect have nothing to resolve against,
        // so the alternate base parameter is tried. A malformed value is logged and the base stays
        // null.
        if (conf.getDocumentbase() == null) {
            // Add alternate base in case base cannot be read from DocumentBase
            String base = getParameter(Conf.ALTERNATEBASE);
            log.info("DocumentBase not available, try "+Conf.ALTERNATEBASE+": "+base);
            if (base != null && base.length() > 0) {
                try {
                    conf.setDocumentbase(new URL(base));
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
        // Parameters must be loaded first, because every step below reads its settings from the
        // same properties.
        loadParameters(conf.getProperties());
        conf.setSystemVars(conf.getProperty("systemvars"));
        conf.initVerboseMode();
        loadResources();
        setSM(conf.getProperty("sm"));
        String ptransfers = conf.getProperty("paralleltransfers");
        if (ptransfers != null && ptransfers.length() > 0) {
            // A nice delay below 10 is ignored and the queue's current sleep time is kept. The
            // value is static, so it is shared by every instance in the same JVM.
            long l = conf.getLong( conf.getProperty("paralleltransfersnicedelay") );
            if (l >= 10) QueueManager.SLEEPTIME = (int)l;
            // Any non-empty paralleltransfers value selects the queue proxy controller. start()
            // later parses the same value as the concurrency.
            transfer = conf.getTransferController(TransferControllerProxy.class.getName());
        } else {
            transfer = conf.getTransferController(null);
        }
        // Init UI
        loadUI(null,transfer);
    }

    protected void setSM(String list) {
        // A null list leaves the current security manager in place. The value "enabled" becomes
        // the single entry "A:/", and any other value is read as a comma-separated list with
        // blanks trimmed.
        if (list == null) return;
        ArrayList fs = new ArrayList();
        if (list.equalsIgnoreCase("enabled")) {
            fs.add("A:/");
        } else {
            StringTokenizer st = new StringTokenizer(list, ",");
            while(st.hasMoreTokens()) {
                fs.add(st.nextToken().trim());
            }
        }
        try {
            log.info("CustomSM enabled");
            // Replacing the security manager can be refused at run time. The refusal is only
            // logged and initialisation continues.
            System.setSecurityManager(new CustomSM(fs));
        } catch (AccessControlException exc) {
            log.error(exc);
        } catch (Exception exc) {
            log.error(exc);
        }
    }

    public String getExtra(String key) {
        // This needs init to have run, since transfer is set there. It returns null for a key that
        // was never set.
        return (String)transfer.getParameters("dynamic").get(key);
    }

    public void setExtra(String key, String value) {
        setParameter(key,value);
    }

    /**
     * A null key or value is ignored. The jsbase64 and jsfullfilename keys only set flags and are
     * never stored among the dynamic parameters. jsbase64 affects only the calls made after it, so
     * it must be set before the values it applies to.
     */
    public void setParameter(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        if (key.equalsIgnoreCase("jsbase64")) {
            // Parameters passed by JavaScript are encoded Base64
            if (value.equalsIgnoreCase("true")) jsbase64 = true;
            else jsbase64 = false;
        } else if (key.equalsIgnoreCase("jsfullfilename")) {
            // Enable passing filename with full path name to JavaScript methods
            if (value.equalsIgnoreCase("true")) currentfullfilename = true;
            else currentfullfilename = false;
        } else {
            log.debug("setParameter('"+key+"','"+value+"')");
            if (jsbase64) transfer.getParameters("dynamic").put(key,conf.getBase64().decode(value));
            else transfer.getParameters("dynamic").put(key,value);
        }
    }

    public String getRegular(String key) {
        return (String)conf.getProperties().get(key);
    }

    public void setRegular(String key, String value) {
        setProperty(key,value);
    }
    
    public void setProperty(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        log.debug("setProperty('"+key+"','"+value+"')");
        // The value is stored before freezeui is acted on, so later reads of the property see the
        // new value.
        conf.getProperties().put(key,value);
        if (key.equalsIgnoreCase("freezeui")) {
            // Freeze UI
            if (frm != null) conf.freezeUI(frm.getRootPane(),value);
            else conf.freezeUI(getRootPane(),value);
            if (info != null) {
                if (value.equalsIgnoreCase("true")) info.setLock(true);
                else info.setLock(false);
            }
        }
    }

    /**
     * Never returns null: an unknown file, an empty name, or a call before any transfer was
     * triggered gives "".
     */
    public String getState(String filename) {
        String s = "";
        if ((state != null) && (filename != null) && (filename.length() > 0)) {
            s = state.getProperty(filename);
            if (s == null) s = "";
        }
        return s;
    }

    /**
     * Names are joined with "|", for example "a.txt|b.txt". The order is the hash order of the
     * properties, not the order the files were selected. Returns "" before any transfer.
     */
    public String getFilenames() {
        StringBuffer s = new StringBuffer();
        if (state != null) {
            Iterator i = state.keySet().iterator();
            while (i.hasNext()) {
                s.append((String)i.next());
                if (i.hasNext()) s.append("|");
            }
        }
        return s.toString();
    }

    public void setFileAttribute(String filename, String name, String value) {
        // The name must be non-empty, but the value may be empty. formatParameters looks
        // attributes up by absolute path, so only files keyed that way show up in "extra" output.
        if ((filename != null) && (filename.length() > 0) && (name != null) && (name.length() > 0) && (value != null)) {
            HashMap map = (HashMap)transfer.getFileAttributes().get(filename);
            if (map == null) {
                map = new HashMap();
                transfer.getFileAttributes().put(filename,map);
            }
            map.put(name,value);
        }
    }

    public void cancel() {
        if (transfer != null) transfer.cancel();
    }

    public String updateUIHelper(final String cmd) {
        // The update runs inside doPrivileged so the helper uses the applet's own permissions
        // rather than those of the calling context.
        return (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String freezeui = "";
                if (uihelper != null) freezeui = uihelper.update(cmd);
                return freezeui;
            }
        });
    }

    public void loadParameters(Properties props) {
        for (int i = 0 ; i < Conf.PARAMS.length; i++) {
            String param = getParameter(Conf.PARAMS[i]);
            if (param != null) {
                // Every applet parameter passes through decodeBase64 before it is stored.
                props.setProperty(Conf.PARAMS[i],conf.decodeBase64(param));
            }
        }
        // Template filters
        String filters = getParameter(Conf.TEMPLATEFILTER);
        String filter = null;
        if (filters != null) {
            StringTokenizer st = new StringTokenizer(filters,",");
            while (st.hasMoreTokens()) {
                filter = st.nextToken().trim();
                if (filter != null && filter.length() > 0) {
                    for (int i = 0 ; i < Conf.TEMPLATEFILTERPARAMS.length; i++) {
                        // Filter parameter names are built as the filter name followed by each
                        // suffix in TEMPLATEFILTERPARAMS.
                        String param = getParameter(filter+Conf.TEMPLATEFILTERPARAMS[i]);
                        if (param != null) {
                            props.setProperty(filter+Conf.TEMPLATEFILTERPARAMS[i],conf.decodeBase64(param));
                        }
                    }
                }
            }
        }
        // Templates
        int i = 1;
        // Template items are read as TEMPLATEITEM1, TEMPLATEITEM2 and so on, stopping at the first
        // missing number. With items 1, 2 and 4, item 4 is never read.
        while (true) {
            String item = Conf.TEMPLATEITEM+i;
            String param = getParameter(item);
            if (param == null) {
                break;
            }
            props.setProperty(item,conf.decodeBase64(param));
            i++;
        }
    }

    public void loadUI(Locale l, TransferController tc) {
        // All UI references are cleared first, so a second call rebuilds the UI rather than mixing
        // old panels with new ones.
        progress = null;
        info = null;
        MenuBar menu = null;
        ui = null;
        uihelper = null;
        Container container = this;
        boolean isframe = isFrameContainerEnabled();
        if (isframe) {
            frm = new JFrame();
            frm.addWindowListener( new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    // Closing the frame stops the applet first, so the cancelonstop and preference
                    // handling in stop() still runs.
                    stop();
                    frm.dispose();
                }
            } );
            container = frm;
        }
        if (tc != null) tc.setParentContainer(container);
        if (conf.getProperty("transferui") != null) {
            ui = conf.getTransferUI(conf.getProperty("transferui"));
        }
        // A custom UI is used only when its init returns true. Otherwise the default progress and
        // info panels are built. tc must not be null on either path, since listeners are added to
        // it.
        if ((ui != null) && (ui.init(container,conf,tc))) {
            // Registers UI to shared
            conf.getShared().put("transferui",ui);
            String hideui = conf.getProperty("hidebar");
            // In the custom UI branch the menu bar appears only when hidebar is exactly "false".
            // The default branch below shows it unless hidebar is "true".
            if ((hideui != null) && (hideui.equalsIgnoreCase("false"))) {
                menu = new MenuBar(conf);
                tc.addTransferListener( menu );
                tc.addFilterListener( menu );
                menu.setController(tc);
                if (frm != null) frm.setJMenuBar(menu);
                else setJMenuBar(menu);
            }
        } else {
            getMainContainer().setLayout(new BorderLayout());
            progress = new ProgressPanel(conf);
            tc.addTransferListener( progress );
            tc.addSplitListener( progress );
            tc.addCompressListener( progress );
            tc.addFilterListener( progress );
            tc.addChecksumListener( progress );
            progress.setController(tc);
            info = new InfoPanel(conf);
            tc.addTransferListener( info );
            tc.addSplitListener( info );
            tc.addCompressListener( info );
            tc.addFilterListener( info );
            tc.addProtocolListener( info );
            info.setController(tc);
            String hideui = conf.getProperty("hidebar");
            if ((hideui != null) && (hideui.equalsIgnoreCase("true"))) {
                log.debug("Menu bar hidden");
            } else {
                menu = new MenuBar(conf);
                tc.addTransferListener( menu );
                tc.addFilterListener( menu );
                menu.setController(tc);
                if (frm != null) frm.setJMenuBar(menu);
                else setJMenuBar(menu);
            }
            hideui = conf.getProperty("hideinfo");
            // With hideinfo set, the info panel is still created and receives events, but it is
            // not added to the container.
            if ((hideui != null) && (hideui.equalsIgnoreCase("true"))) {
                log.debug("Info panel hidden");
                getMainContainer().add(progress, BorderLayout.SOUTH);
            } else {
                getMainContainer().add(info, BorderLayout.CENTER);
                getMainContainer().add(progress, BorderLayout.SOUTH);
            }
        }
        if (conf.getProperty("uihelper") != null) {
            uihelper = conf.getTransferUI(conf.getProperty("uihelper"));
        }
        if (uihelper != null) {
            uihelper.init(container,conf,tc);
            // Registers UIHelper to shared
            conf.getShared().put("uihelper",uihelper);
        }
        // The applet registers itself after the UI listeners, so it is notified after them.
        tc.addTransferListener(this);
        makeVisible();
        // Freeze UI
        if (frm != null) conf.freezeUI(frm.getRootPane(),null);
        else conf.freezeUI(getRootPane(),null);
        // An explicit freezeui value also locks or unlocks the info panel. The freezeUI call above
        // is passed null rather than this value.
        if (conf.getProperty("freezeui") != null && info != null) {
            if (conf.getProperty("freezeui").equalsIgnoreCase("true")) info.setLock(true);
            else info.setLock(false);
        }
    }

    protected void makeVisible() {
        if (frm != null) {
            // Sets size
            int w = (int)conf.getLong(conf.getProperty("width"));
            int h = (int)conf.getLong(conf.getProperty("height"));
            // A negative width or height falls back to the applet's size, and then to 250.
            if (w < 0) w = getWidth();
            if (h < 0) h = getHeight();
            if (w < 0) w = 250;
            if (h < 0) h = 250;
            frm.setSize(w,h);
            // Sets title
            String title = conf.getResource("frame.title");
            // "ZaldeRex 3.3" is the default title when the resource is missing.
            if (title == null) title = "ZaldeRex 3.3";
            frm.setTitle(title);
            // Sets icon
            ImageIcon im = conf.loadIcon(conf.getResource("frame.icon"));
            if (im != null) frm.setIconImage(im.getImage());
            // Sets location
            frm.setLocation(getLocation());
            String maincontainerontop = conf.getProperty("maincontainerontop");
            // The frame stays on top unless maincontainerontop is exactly "false".
            if (maincontainerontop != null && maincontainerontop.equalsIgnoreCase("false")) {
                log.info("Main container always on top disabled");
            } else {
                frm.setAlwaysOnTop(true);
            }
            // Visible
            frm.setVisible(true);
        }
        setVisible(true);
    }

    public void start() {
        super.start();
        // getLocationOnScreen requires the applet to be showing on screen. The frame is moved to
        // the applet's position each time the applet starts.
        if (frm != null) frm.setLocation(getLocationOnScreen());
        if (info != null) info.start();
        if (ui != null) ui.start();
        if (uihelper != null) uihelper.start();
        String ptransfers = conf.getProperty("paralleltransfers");
        if (ptransfers != null && ptransfers.length() > 0) {
            // For example, paralleltransfers "3" sets a concurrency of 3.
            QueueManager.getInstance().setConcurrency( (int)conf.getLong(ptransfers) );
        }
        String mjv = conf.getProperty("mjv");
        if (mjv != null) {
            // Specific JRE version for Mac OS X (mjvmac)
            String os = "";
            String mos = "mac";
            // On an OS whose name contains "mac", the mjvmac, mjvforwardmac and
            // mjvforwardtargetmac properties replace the plain ones. On any other OS the suffix
            // stays "".
            String mjvmac = conf.getProperty("mjv"+mos);
            if (mjvmac != null) {
                String osname = System.getProperty("os.name");
                if (osname != null) {
                    if (osname.toLowerCase().indexOf(mos) > -1) {
                        mjv = mjvmac;
                        os = mos;
                    }
                }
            }
            checkJREVersion(mjv,os);
        }
    }

    public void stop() {
        super.stop();
        if (ui != null) ui.stop();
        if (uihelper != null) uihelper.stop();
        if (conf != null) {
            String ptransfers = conf.getProperty("paralleltransfers");
            if (ptransfers != null && ptransfers.length() > 0) {
                // The shared queue is marked for destruction only when parallel transfers were
                // enabled in init.
                QueueManager.getInstance().setDestroy(true);
            }
            String cancelonstop = conf.getProperty("cancelonstop");
            if (cancelonstop != null && cancelonstop.equalsIgnoreCase("true")) {
                // Cancel transfers if active
                if (transfer != null) transfer.cancel();
            }
            // Saves preferences
            if (conf.getProperty("preferences") != null) conf.savePreferences();
        }
    }

    public void redirect(String forward, String target, String parameters) {
        // Redirect
        if (forward != null && !forward.equals("")) {
            try {
                log.info("Forwarding");
                if (parameters != null) {
                    // Parameters are appended as given, so the caller must supply the leading "?"
                    // or "&". transferDone does this.
                    forward += parameters;
                }
                // Relative forwards are resolved against the document base.
                URL dest = new URL(conf.getDocumentbase(), forward);
                log.debug("Forwarding to: "+dest+" in frame "+target);
                if (target != null) {
                    getAppletContext().showDocument(dest,target);
                } else {
                    getAppletContext().showDocument(dest);
                }
            } catch (MalformedURLException exc) {
                log.info(exc);
            }
        }
    }

    private void checkJREVersion(String version, String os) {
        // Check JRE version and redirect if necessary
        String forward = conf.getProperty("mjvforward"+os);
        if (!conf.checkJREVersion(version)) {
            if (forward != null) {
                redirect(forward,conf.getProperty("mjvforwardtarget"+os),null);
            }
        }
    }

    private boolean isFrameContainerEnabled() {
        boolean isframe = false;
        try {
            String os = null;
            String maincontainer = conf.getProperty("maincontainer");
            if (maincontainer != null && maincontainer.length() > 0) {
                log.info("Main Container: "+maincontainer);
                // The form "text-os" enables the frame only on a matching OS. For example,
                // "frame-windows" gives a frame only when os.name contains "windows". The dash
                // must not be the first character. Plain "frame" enables it on every OS.
                int i = maincontainer.indexOf("-");
                if (i > 0) {
                    os = maincontainer.substring(i+1).toLowerCase();
                    String osname = System.getProperty("os.name");
                    if (osname != null) {
                        if (osname.toLowerCase().indexOf(os) > -1) {
                            isframe = true;
                        }
                    }
                } else if (maincontainer.equalsIgnoreCase("frame")) {
                    isframe = true;
                }
            }
        } catch (Exception exc) {
            log.error("maincontainer error",exc);
        }
        return isframe;
    }

    protected Container getMainContainer() {
        Container c = null;
        if (frm != null) c = frm.getContentPane();
        else c = getContentPane();
        return c;
    }

    /** Start transfer */
    public void transferTriggered(List fileList, int type) {
        // Create state properties
        if ((fileList != null) && (fileList.size() > 0) && (type == UPLOAD)) {
            state = new Properties();
            File f = null;
            Iterator i = fileList.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof File) {
                    f = (File)o;
                    if (!currentfullfilename) {
                        state.setProperty(f.getName(),"WAITING");
                    } else {
                        state.setProperty(f.getAbsolutePath(),"WAITING");
                    }
                }
            }
        }
    }

    public void transferStarted(Object o, long len) {
        // Update state properties for current file
        if ((state != null) && (o != null) && (o instanceof File)) {
            File f = (File)o;
            // The key must use the same naming as transferTriggered, or the state entry set there
            // would not be updated.
            if (!currentfullfilename) {
                current = f.getName();
            } else {
                current = f.getAbsolutePath();
            }
            state.setProperty(current,"INPROGRESS");
        }
    }
    
    public void dataRead(long len) {
    }

    public void transferCompleted(Object o, byte[] response) {
        // Update state properties for current file
        if ((state != null) && (o != null) && (o instanceof File)) {
            // The completed status is posted even when no state exists.
            if (current != null) state.setProperty(current,"COMPLETED");
        }
        // Send status query
        sendStatus(o,"completed");
    }

    public void transferCancelled() {
        // current is set only while state is non-null, so state cannot be null here.
        if (current != null) state.setProperty(current,"CANCELLED");
    }

    public void transferFailed(ClientException exc) {
        if (current != null) state.setProperty(current,"FAILED");
    }

    public void transferDone(List fileList) {
        // Post
        String posturl = conf.getProperty("post");
        if (posturl != null && !posturl.equals("")) {
            String postparameters = conf.getProperty("postparameters");
            String postparameters2 = null;
            String scope = transfer.getMetaScope();
            if (scope != null) {
                // The meta scope is matched as a substring, so a scope such as "post,forward"
                // enables meta properties for both.
                if (scope.indexOf("post") != -1) postparameters2 = buildMetaProperties(postparameters2);
            }
            post(posturl,formatParameters(postparameters,fileList,postparameters2));
        }

        // Forward
        String forward = conf.getProperty("forward");
        String target = conf.getProperty("forwardtarget");
        String forwardparameters = conf.getProperty("forwardparameters");
        String forwardparameters2 = null;
        String scope = transfer.getMetaScope();
        if (scope != null) {
            if (scope.indexOf("forward") != -1) forwardparameters2 = buildMetaProperties(forwardparameters2);
        }
        forwardparameters = formatParameters(forwardparameters,fileList,forwardparameters2);
        if (forward != null && forwardparameters != null && !forwardparameters.equals("")) {
            // The separator depends on whether the forward URL already has a query. For
            // "done.jsp?x=1" the parameters start with "&"; for "done.jsp" they start with "?".
            if (forward.indexOf("?") != -1) forwardparameters = "&"+forwardparameters;
            else forwardparameters = "?"+forwardparameters;
        }
        redirect(forward,target,forwardparameters);
    }

    public void notifyJS(String eventtype, List fileList, String param) {
    }

    /**
     * A null ptype returns null and drops more. An unrecognised ptype gives just more. For "true"
     * with a.txt and b.txt the result is REDIRECTPARAMNAME1=a.txt&REDIRECTPARAMNAME2=b.txt, using
     * the constant's actual name. "long" uses absolute paths, and "longer" adds
     * SIZEPARAMNAME1=<bytes> after each file.
     */
    public String formatParameters(String ptype, List fileList, String more) {
        String p = null;
        // Format parameters
        if (ptype != null) {
            if (ptype.equalsIgnoreCase("true")) {
                if ((fileList != null) && (!fileList.isEmpty())) {
                    String and = "";
                    p = "";
                    int index = 0;
                    Iterator it = fileList.iterator();
                    while (it.hasNext()) {
                        File f = (File)it.next();
                        String name = normalizeFile(f,f.getName());
                        index++;
                        p += and+Conf.REDIRECTPARAMNAME+index+"="+encode(name);
                        and = "&";
                    }
                }
            } else if (ptype.equalsIgnoreCase("long")) {
                if ((fileList != null) && (!fileList.isEmpty())) {
                    String and = "";
                    p = "";
                    int index = 0;
                    Iterator it = fileList.iterator();
                    while (it.hasNext()) {
                        File f = (File)it.next();
                        String name = normalizeFile(f,f.getAbsolutePath());
                        index++;
                        p += and+Conf.REDIRECTPARAMNAME+index+"="+encode(name);
                        and = "&";
                    }
                }
            } else if (ptype.equalsIgnoreCase("longer")) {
                if ((fileList != null) && (!fileList.isEmpty())) {
                    String and = "";
                    p = "";
                    int index = 0;
                    Iterator it = fileList.iterator();
                    while (it.hasNext()) {
                        File f = (File)it.next();
                        String name = normalizeFile(f,f.getAbsolutePath());
                        index++;
                        p += and+Conf.REDIRECTPARAMNAME+index+"="+encode(name);
                        and = "&";
                        // The size is taken from the file at the time of formatting, not at the
                        // time of transfer.
                        p += and+Conf.SIZEPARAMNAME+index+"="+encode(String.valueOf(f.length()));
                    }
                }
            } else if (ptype.startsWith("extra")) {
                // Add dynamic plus own params (size, date and file attributes)
                String and = "";
                p = "";
                if ((fileList != null) && (!fileList.isEmpty())) {
                    int index = 0;
                    Iterator it = fileList.iterator();
                    while (it.hasNext()) {
                        File f = (File)it.next();
                        index++;
                        String name = "";
                        // "extrarelative" uses the path as given and adds no size, date or
                        // attributes. Any other ptype starting with "extra" besides "extra" itself
                        // uses the absolute path, also without them.
                        if (ptype.equalsIgnoreCase("extrarelative")) {
                            name = f.getPath();
                        } else {
                            name = f.getAbsolutePath();
                        }
                        name = normalizeFile(f,name);
                        p += and+Conf.REDIRECTPARAMNAME+index+"="+encode(name);
                        and = "&";
                        if (ptype.equalsIgnoreCase("extra")) {
                            p += and+Conf.SIZEPARAMNAME+index+"="+encode(String.valueOf(f.length()))+
                                    and+Conf.DATEPARAMNAME+index+"="+encode(String.valueOf(f.lastModified()));
                            HashMap prop = (HashMap)transfer.getFileAttributes().get(f.getAbsolutePath());
                            if (prop != null && prop.size() > 0) {
                                Iterator ik = prop.keySet().iterator();
                                while (ik.hasNext()) {
                                    String key = (String)ik.next();
                                    String val = (String)prop.get(key);
                                    if (key != null && key.length() > 0 && val != null) {
                                        // Each attribute becomes
                                        // REDIRECTPARAMNAME<index>.<key>=<value>, so it stays tied
                                        // to its file.
                                        p += and+Conf.REDIRECTPARAMNAME+index+"."+encode(key)+"="+encode(val);
                                    }
                                }
                            }
                        }
                    }
                }
                // Dynamic parameters are added for every "extra" mode, even when no files are
                // listed.
                HashMap map = transfer.getParameters("dynamic");
                Iterator en = map.keySet().iterator();
                while(en.hasNext()) {
                    String name = (String)en.next();
                    String value = (String)map.get(name);
                    p += and+name+"="+encode(value);
                    and = "&";
                }
            } else if (ptype.equalsIgnoreCase("short")) {
                if ((fileList != null) && (!fileList.isEmpty())) {
                    // "short" puts all names in one parameter separated by ";", for example
                    // name=a.txt;b.txt.
                    String and = Conf.REDIRECTPARAMNAME+"=";
                    p = "";
                    Iterator it = fileList.iterator();
                    while (it.hasNext()) {
                        File f = (File)it.next();
                        String name = normalizeFile(f,f.getName());
                        p += and+encode(name);
                        and = ";";
                    }
                }
            } else if (ptype.equalsIgnoreCase("false")) {
                p = "";
            }
            if (more != null && !more.equals("")) {
                if (p != null && p.length() > 0) {
                    // A more value may already start with "&", as buildMetaProperties produces, so
                    // no second "&" is added.
                    if (more.startsWith("&")) p += more;
                    else p += "&"+more;
                } else {
                    p = more;
                }
            }
        }
        return p;
    }

    protected String normalizeFile(File f, String p) {
        String s = p;
        if (p != null) {
            // Directories get a trailing platform separator, for example "/tmp/docs" becomes
            // "/tmp/docs/".
            if (f.isDirectory() && !s.endsWith(File.separator)) s += File.separator;
        }
        return s;
    }

    public String encode(String s) {
        String enc = null;
        String str = null;
        // Get encoding
        if (transfer != null) enc = transfer.getEncoding();
        String encoder = conf.getProperty("encoder");
        // Try to detect Java version
        String javaversion = System.getProperty("java.version");
        // Simple mode, or a 1.3 runtime, uses the single-argument URLEncoder, which uses the
        // platform default charset.
        if ((encoder != null && encoder.equalsIgnoreCase("simple")) ||
             (javaversion != null && javaversion.startsWith("1.3"))) {
            // Replace + by %20
            String url = URLEncoder.encode(s);
            // In URLEncoder output a '+' can only stand for a space, because a literal '+' is
            // encoded as %2B. "my file+1" therefore becomes "my%20file%2B1".
            StringTokenizer st = new StringTokenizer(url,"+",true);
            str = "";
            if (st.hasMoreTokens()) {
                int nb = st.countTokens();
                for (int i = 0 ; i < nb; i++) {
                    String token = st.nextToken();
                    if (!token.equals("+")) {
                        str += token;
                    } else {
                        str += "%20";
                    }
                }
            } else {
                str = url;
            }
            return str;
        }
        // Encoding-aware style
        if (enc == null) {
            str = URLEncoder.encode(s);
        } else {
            try {
                str = URLEncoder.encode(s,enc);
            } catch (UnsupportedEncodingException exc) {
                log.error("Cannot encode URL",exc);
                str = URLEncoder.encode(s);
            }
        }
        // Normalize + replace + by %20
        return str.replaceAll("[+]","%20");
    }

    /** Post content */
    protected void post(String posturl, String param) {
        URL url = null;
        URLConnection urlConn = null;
        BufferedReader in = null;
        try {
            log.info("Posting");
            log.debug("Posting to: "+posturl+" with "+param);
            url = new URL(posturl);
            urlConn = url.openConnection();   
            urlConn.setUseCaches(false);
            urlConn.setDoOutput(true);
            // The body is buffered first so Content-Length can be set. Request headers must be set
            // before getOutputStream, which opens the connection.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            PrintWriter writer = null;
            String encoding = conf.getProperty("encoding");
            if (encoding == null) {
                // Without an encoding property, the writer uses the platform default charset.
                writer = new PrintWriter(output,true);
            } else {
                writer = new PrintWriter(new OutputStreamWriter(output, encoding),true);
            }
            if (param != null) writer.print(param);
            writer.flush();
            urlConn.setRequestProperty("Content-Length", String.valueOf(output.size()));
            urlConn.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );
            // Basic authentication
            String username = transfer.getUsername();
            String password = transfer.getPassword();
            if (username != null && password != null) {
                String up = username+":"+password;
                String authString = conf.getBase64().encodeBase64(up);
                // Remove CR/LF
                if (authString.endsWith("\r\n")) {
                    authString = authString.substring(0,authString.length() - 2);
                }
                urlConn.setRequestProperty("Authorization", "Basic " + authString);
            }
            // Cookies
            String suffix = "";
            String cookiename = null;
            String cookievalue = null;
            // Cookies are read as cookiename/cookievalue, then cookiename1/cookievalue1 and so on,
            // stopping at the first incomplete pair. Each pair is sent as a separate Cookie
            // header.
            int n = 1;
            HashMap map = transfer.getParameters(null);
            if (map != null) {
                while (true) {
                    cookiename = (String)map.get("cookiename"+suffix);
                    cookievalue = (String)map.get("cookievalue"+suffix);
                    if (cookiename != null && cookievalue != null) {
                        urlConn.addRequestProperty("Cookie",cookiename+"="+cookievalue);
                        suffix = String.valueOf(n++);
                    } else {
                        break;
                    }
                }
            }
            // Write buffered output to connection
            output.writeTo(urlConn.getOutputStream());
            // Read from connection
            String line = null;
            // Reading the response completes the request. The body is only logged.
            in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            while ((line = in.readLine()) != null) {
              buffer.append(line).append(Conf.CR);
            }
            log.debug(buffer.toString());
        } catch (MalformedURLException exc) {
            log.error(exc);
        } catch (IOException exc) {
            log.error(exc);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException exc) {
                log.error(exc);
            }
        }
    }

    protected void sendStatus(Object o, String step) {
        String status = conf.getProperty("status");
        if (status != null && !status.equals("")) {
            log.debug("Send status : "+step);
            String params = conf.getProperty("statusparameters");
            ArrayList list = new ArrayList(1);
            list.add(o);
            // The step is sent as STATUSPARAMNAME=<step>, for example "completed".
            String sparams = Conf.STATUSPARAMNAME+"="+step;
            String scope = transfer.getMetaScope();
            if (scope != null) {
                if (scope.indexOf("status") != -1) sparams = buildMetaProperties(sparams);
            }
            post(status,formatParameters(params,list,sparams));
        }
    }

    /**
     * With meta properties present, the result starts with "&" even when s is null, for example
     * "&lang=en". With no meta map, s is returned unchanged, so null stays null.
     */
    protected String buildMetaProperties(String s) {
        String more = s;
        HashMap map = transfer.getMetaProperties();
        if (map != null) {
            if (more == null) more = "";
            Iterator i = map.keySet().iterator();
            while (i.hasNext()) {
                String k = (String)i.next();
                String v = (String)map.get(k);
                more += "&"+k+"="+encode(v);
            }
        }
        return more;
    }
}
