/*
 * A Swing desktop frame that turns "-name value" command-line pairs into configuration. It builds
 * a transfer controller and a UI for it, and reports transfer results to HTTP endpoints named in
 * that configuration. main constructs the frame and calls init, which must load parameters first
 * because every later step reads its settings from the shared Conf. As a TransferListener, the
 * frame posts a status for each completed file and, when a batch finishes, posts form parameters
 * and forwards to a URL through the JNLP BasicService. formatParameters, encode and
 * buildMetaProperties build the query strings for all three paths. Closing the window runs
 * stopApplication and then exits the JVM.
 */
package zalderex.upload.client;

import java.awt.BorderLayout;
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
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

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
 * <b>MApplication</b>
 *
 */
public class MApplication extends JFrame implements TransferListener {

	private static final Log log = LogFactory.getLog(MApplication.class);

	/**
	 * Holds properties, resources, preferences and a shared map; created in the constructor and
	 * read by nearly every method below.
	 */
	private Conf conf = null;
	/**
	 * Raw command-line arguments scanned by getParameter; when null, every parameter lookup
	 * returns null.
	 */
	private String[] args = null;

	/**
	 * Set once in init; listeners, credentials, encoding, file attributes and meta properties are
	 * all read from it.
	 */
	protected TransferController transfer = null;
	/**
	 * Optional pluggable UI named by the "transferui" property; it stays null, or is not used,
	 * when the built-in panels are shown.
	 */
	protected TransferUI ui = null;
	/**
	 * Optional second UI named by "uihelper", set up after whichever main UI was chosen.
	 */
	protected TransferUI uihelper = null;

	/**
	 * Instantiates a new m application.
	 *
	 * @param args the args
	 */
	public MApplication(String[] args) {
		// Conf exists before init so that loadParameters has a properties object to write into.
		conf = new Conf(null);
		log.info("ZaldeRex 3.3 Build FINAL.001");
		this.args = args;
	}

	/**
	 * Load resources.
	 */
	protected void loadResources() {
		conf.loadResources("zalderex/transfer/client/util/resources");
	}

	/**
	 * Inits the.
	 */
	public void init() {
		// Command-line values must be in the properties before system vars, verbose mode, the
		// security manager and the controller read them.
		loadParameters(conf.getProperties());
		conf.setSystemVars(conf.getProperty("systemvars"));
		conf.initVerboseMode();
		loadResources();

		// Installed before the controller and UI are created, so all later setup runs under the
		// new security manager.
		setSM(conf.getProperty("sm"));

		// Any non-empty "paralleltransfers" value selects the queueing proxy controller; loadUI
		// later reads the same value as the queue concurrency.
		String use = conf.getProperty("paralleltransfers");
		if (use != null && use.length() > 0) {
			long sleep = conf.getLong(conf.getProperty("paralleltransfersnicedelay"));
			// A delay below 10 leaves QueueManager's default SLEEPTIME in place; for example 250
			// sets it to 250, while 5 changes nothing.
			if (sleep >= 10) {
				QueueManager.SLEEPTIME = (int)sleep;
			}
			transfer = conf.getTransferController(TransferControllerProxy.class.getName());
		}
		else {
			// A null class name lets Conf pick its default controller.
			transfer = conf.getTransferController(null);
		}
		loadUI(null, transfer);
	}

	/**
	 * Sets the sM.
	 *
	 * @param sm the new sM
	 */
	protected void setSM(String sm) {

		// A null "sm" property leaves the current security manager untouched.
		if (sm != null) {
			ArrayList<String> paths = new ArrayList<String>();
			// "enabled" in any case maps to the single path "A:/". Any other value is split on
			// commas, so "C:/in, D:/out" gives the two trimmed paths "C:/in" and "D:/out".
			if (sm.equalsIgnoreCase("enabled")) {
				paths.add("A:/");
			}
			else {
				StringTokenizer st = new StringTokenizer(sm, ",");
				while (st.hasMoreTokens()) {
					paths.add(st.nextToken().trim());
				}
			}
			// A failure to install is only logged, and startup continues without CustomSM.
			try {
				log.info("CustomSM enabled");
				System.setSecurityManager(new CustomSM(paths));
			}
			catch (AccessControlException e) {
				log.error(e);
			}
			catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * Load parameters.
	 *
	 * @param prop the prop
	 */
	public void loadParameters(Properties prop) {
		// Each known name in Conf.PARAMS is looked up, and its value is base64-decoded before it
		// is stored, so these command-line values must be base64 encoded.
		for (int i=0; i<Conf.PARAMS.length; i++) {
			String value = getParameter(Conf.PARAMS[i]);
			if (value != null) {
				prop.setProperty(Conf.PARAMS[i], conf.decodeBase64(value));
			}
		}
		// Lists filter prefixes separated by commas. Each non-empty prefix p combined with each
		// suffix s from TEMPLATEFILTERPARAMS forms a further parameter "-ps", which is decoded the
		// same way.
		String s = getParameter(Conf.TEMPLATEFILTER);
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, ",");
			while (st.hasMoreTokens()) {
				String str = st.nextToken().trim();
				if (str != null && str.length() > 0) {
					for (int j=0; j<Conf.TEMPLATEFILTERPARAMS.length; j++) {
						String value = getParameter(str + Conf.TEMPLATEFILTERPARAMS[j]);
						if (value != null) {
							prop.setProperty(str + Conf.TEMPLATEFILTERPARAMS[j], conf.decodeBase64(value));
						}
					}
				}
			}
		}
		
		// Template items are numbered from 1 and read until the first missing number, so with
		// item1 and item3 only item1 is loaded.
		int i = 1;
		while (true) {
			String key = Conf.TEMPLATEITEM + i;
			String value = getParameter(key);
			if (value == null) {
				break;
			}
			prop.setProperty(key, conf.decodeBase64(value));
			i++;
		}		
	}
 
	/**
	 * Gets the parameter.
	 *
	 * @param name the name
	 * @return the parameter
	 */
	public String getParameter(String name) {
		// Matching is case-insensitive against "-name", and the next argument is the value; args
		// ["-Width","400"] give "400" for "width".
		name = "-" + name;
		String value = null;
		if (args == null)
			return value;
		for (int i=0; i<args.length; i++) {
			if (args[i].equalsIgnoreCase(name)) {
				// The first match that has a following argument wins; a flag given as the last
				// argument yields no value.
				if (i + 1 < args.length) {  
					value = args[i + 1];
					break;
				}
			}
		}
		return value;
	}
	
	/**
	 * Load ui.
	 *
	 * @param locale the locale
	 * @param transfer the transfer
	 */
	public void loadUI(Locale locale, TransferController transfer) {

		ProgressPanel progress = null;
		InfoPanel info = null;
		MenuBar bar = null;

		// Closing the window stops the UIs, the queue and saves preferences before the JVM exits.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				stopApplication();
				System.exit(0);
			}
		});

		int width = (int)conf.getLong(conf.getProperty("width"));
		int height = (int)conf.getLong(conf.getProperty("height"));
		// A negative width or height falls back to 250; zero is kept as given.
		if (width < 0) {
			width = 250;
		}
		if (height < 0) {
			height = 250;
		}
		setSize(width, height);
		String temp = conf.getResource("frame.title");
		// The title falls back to a fixed string when the resource bundle has no "frame.title".
		if (temp == null) {
			temp = "ZaldeRex 3.3";
		}
		setTitle(temp);

		ImageIcon icon = conf.loadIcon(conf.getResource("frame.icon"));
		if (icon != null) {
			setIconImage(icon.getImage());
		}
		// The frame itself listens so that transferCompleted and transferDone can send status and
		// forward results.
		transfer.addTransferListener(this);

		ui = null;
		uihelper = null;

		if (transfer != null) {
			transfer.setParentContainer(this);
		}

		if (conf.getProperty("transferui") != null) {
			ui = conf.getTransferUI(conf.getProperty("transferui"));
		}

		// The pluggable UI is used only if it was created and its init returns true; otherwise the
		// built-in panels below are built.
		if (ui != null && ui.init(this, conf, transfer)) {
			conf.getShared().put("transferui", ui);

			temp = conf.getProperty("hidebar");
			// With a pluggable UI, the menu bar appears only when "hidebar" is "false" (any case).
			// The built-in layout uses the opposite default and shows the bar unless "hidebar" is
			// "true".
			if (temp == null || !temp.equalsIgnoreCase("false")) {

			}
			else {
				bar = new MenuBar(conf);
				transfer.addTransferListener(bar);
				transfer.addFilterListener(bar);
				bar.setController(transfer);
				setJMenuBar(bar);
			}
		}
		else {
			// Each built-in panel subscribes to several event kinds and also receives the
			// controller through setController so it can act on it.
			getContentPane().setLayout(new BorderLayout());
			progress = new ProgressPanel(conf);
			transfer.addTransferListener(progress);
			transfer.addSplitListener(progress);
			transfer.addCompressListener(progress);
			transfer.addFilterListener(progress);
			transfer.addChecksumListener(progress);
			progress.setController(transfer);

			info = new InfoPanel(conf);
			transfer.addTransferListener(info);
			transfer.addSplitListener(info);
			transfer.addCompressListener(info);
			transfer.addFilterListener(info);
			transfer.addProtocolListener(info);
			info.setController(transfer);

			temp = conf.getProperty("hidebar");
			if (temp == null || !temp.equalsIgnoreCase("true")) {
				bar = new MenuBar(conf);
				transfer.addTransferListener(bar);
				transfer.addFilterListener(bar);
				bar.setController(transfer);
				setJMenuBar(bar);
			}
			else {
				log.debug("Menu bar hidden");
			}
			
			temp = conf.getProperty("hideinfo");
			// Unless "hideinfo" is "true", info sits in CENTER and progress in SOUTH. Otherwise
			// only progress is added, but info stays registered and is started below.
			if (temp == null || !temp.equalsIgnoreCase("true")) {
				getContentPane().add(info, BorderLayout.CENTER);
				getContentPane().add(progress, BorderLayout.SOUTH);
			}
			else {
				log.debug("Info panel hidden");
				getContentPane().add(progress, BorderLayout.SOUTH);
			}
		}

		if (conf.getProperty("uihelper") != null) {
			uihelper = conf.getTransferUI(conf.getProperty("uihelper"));
		}
		if (uihelper != null) {
			uihelper.init(this, conf, transfer);
			conf.getShared().put("uihelper", uihelper);
		}

		// A saved location is applied only when both coordinates are positive, so a frame saved at
		// x=0 keeps its default position.
		if (conf.getProperty("preferences") != null) {
			int x = (int)conf.getLong(conf.getPreferences().getProperty("location.x"));
			int y = (int)conf.getLong(conf.getPreferences().getProperty("location.y"));
			if (x > 0 && y > 0) {
				setLocation(x, y);
			}
		}

		setVisible(true);

		// Runs after setVisible so that it acts on the realised root pane.
		conf.freezeUI(getRootPane(), null);

		// "freezeui" only affects the built-in info panel; with a pluggable UI, info is null and
		// the property has no effect here.
		if (conf.getProperty("freezeui") != null && info != null) {
			if (conf.getProperty("freezeui").equalsIgnoreCase("true")) {
				info.setLock(true);
			}
			else {
				info.setLock(false);
			}
		}
		if (info != null) {
			info.start();
		}
		if (ui != null) {
			ui.start();
		}

		String use = conf.getProperty("paralleltransfers");
		if (use != null && use.length() > 0) {
			QueueManager manager = QueueManager.getInstance();
			// The same "paralleltransfers" value gives the concurrency, so "3" allows three
			// parallel transfers.
			int concurrency = (int)conf.getLong(use);
			manager.setConcurrency(concurrency);
		}
	}

	/**
	 * Stop application.
	 */
	protected void stopApplication() {
		// The UIs are stopped before the queue is destroyed and before any cancel.
		if (ui != null) {
			ui.stop();
		}
		if (uihelper != null) {
			uihelper.stop();
		}

		if (conf != null) {
			String use = conf.getProperty("paralleltransfers");
			if (use != null && use.length() > 0) {
				QueueManager manager = QueueManager.getInstance();
				// Only in parallel mode does a QueueManager need to be told to shut down.
				manager.setDestroy(true);
			}

			String cancelonstop = conf.getProperty("cancelonstop");
			// The running transfer is cancelled on close only when "cancelonstop" is "true".
			if (cancelonstop != null && cancelonstop.equalsIgnoreCase("true")) {
				if (transfer != null) {
					transfer.cancel();
				}
			}

			if (conf.getProperty("preferences") != null) {
				// The saved location is read back by loadUI on the next start when "preferences"
				// is set.
				conf.getPreferences().setProperty("location.x", String.valueOf(getLocation().x));
				conf.getPreferences().setProperty("location.y", String.valueOf(getLocation().y));
				conf.savePreferences();
			}
		}
	}


	/**
	 * on step
	 */
	public void transferTriggered(List files, int type) {
	}

	/**
	 * On start
	 */
	public void transferStarted(Object file, long size) {
	}

	/**
	 * On transfer
	 */
	public void dataRead(long size) {
	}

	/**
	 * On completed
	 */
	public void transferCompleted(Object file, byte[] response) {
		// Each finished file triggers a status post, which does nothing unless the "status" URL is
		// set.
		sendStatus(file, "completed");
	}

	/**
	 * On cancelled
	 */
	public void transferCancelled() {
	}

	/**
	 * On failed
	 */
	public void transferFailed(ClientException e) {
	}

	/**
	 * On complete all files
	 */
	public void transferDone(List files) {

		String post = conf.getProperty("post");
		// The post step runs only when "post" is a non-empty URL.
		if (post != null && !post.equals("")) {
			String postparam = conf.getProperty("postparameters");
			String postparams = null;

			String metascope = transfer.getMetaScope();
			// Meta properties are added only to the channel that the controller's meta scope
			// names: "post", "forward" or "status".
			if (metascope != null && metascope.equalsIgnoreCase("post")) {
				// Passing null makes buildMetaProperties start from an empty string, so the result
				// begins with "&".
				postparams = buildMetaProperties(postparams);
			}
			post(post, formatParameters(postparam, files, postparams));
		}
		String forward = conf.getProperty("forward");
		String forwardparam = conf.getProperty("forwardparameters");
		String forwardparams = null;

		String metascope = transfer.getMetaScope();
		if (metascope != null && metascope.equalsIgnoreCase("forward")) {
			forwardparams = buildMetaProperties(forwardparams);
		}
		String redirectParams = formatParameters(forwardparam, files, forwardparams);
		if (forward != null && redirectParams != null && !redirectParams.equals("")) {
			if (forward.indexOf("?") != -1) {
				redirectParams = "&" + redirectParams;
			}
			else {
				redirectParams = "?" + redirectParams;
			}
		}
		// Called even when forward is null or empty; redirect returns at once in that case.
		redirect(forward, null, redirectParams);
	}

	/**
	 * Redirect.
	 *
	 * @param url the url
	 * @param target the target
	 * @param params the params
	 */
	public void redirect(String url, String target, String params) {
		if (url == null || url.equals("")) {
			return;
		}
		try {
			log.info("Forwarding");
			// Params are appended as given, so the caller supplies the leading "?" or "&".
			if (params != null) {
				url += params;
			}
			URL u = new URL(url);
			// Reflection avoids a compile-time dependency on javax.jnlp. Outside Java Web Start
			// the lookup throws, the error is logged, and no forward happens.
			Class<?> sm = Class.forName("javax.jnlp.ServiceManager");
			Class<?>[] argTypes = new Class[] { String.class };
			Method lookup = sm.getMethod("lookup", argTypes);
			Object bs = lookup.invoke(null, new Object[] {"javax.jnlp.BasicService"});
			argTypes = new Class[] { URL.class };
			Method showDocument = bs.getClass().getMethod("showDocument", argTypes);
			showDocument.invoke(bs, new Object[] {u});
		}
		catch (Exception e) {
			log.error(e);
		}
	}
	
	/**
	 * Format parameters.
	 *
	 * @param format the format
	 * @param files the files
	 * @param extraparams the extraparams
	 * @return the string
	 */
	public String formatParameters(String format, List files, String extraparams) {

		String params = null;
		// A null format returns null at once, and extraparams are then dropped as well.
		if (format == null) {
			return params;
		}
		// "true" sends plain file names numbered from 1. For a file a.txt and a directory docs,
		// with N being REDIRECTPARAMNAME, this gives "N1=a.txt&N2=docs/" on a system whose
		// separator is "/".
		if (format.equalsIgnoreCase("true")) {
			if (files != null && !files.isEmpty()) {
				String sep = "";
				params = "";
				Iterator it = files.iterator();
				int i=0;
				while (it.hasNext()) {
					File file = (File)it.next();
					String path = file.getName();
					path = normalizeFile(file, path);
					i++;
					params += sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(path);
					sep = "&";
				}
			}
		}
		else if (format.equalsIgnoreCase("long")) {
			if (files != null && !files.isEmpty()) {
				String sep = "";
				params = "";
				Iterator it = files.iterator();
				int i=0;
				while (it.hasNext()) {
					File file = (File)it.next();
					// "long" sends absolute paths in the same numbered form.
					String path = file.getAbsolutePath();
					path = normalizeFile(file, path);
					i++;
					params += sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(path);
					sep = "&";
				}
			}
		}
		else if (format.equalsIgnoreCase("longer")) {
			if (files != null && !files.isEmpty()) {
				String sep = "";
				params = "";
				Iterator it = files.iterator();
				int i=0;
				while (it.hasNext()) {
					File file = (File)it.next();
					String path = file.getAbsolutePath();
					path = normalizeFile(file, path);
					i++;
					params += sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(path);
					sep = "&";
					// "longer" adds a numbered size parameter after each path.
					params += sep + Conf.SIZEPARAMNAME + i + "=" + encode(String.valueOf(file.length()));
				}
			}
		}
		else if (format.startsWith("extra")) {
			String sep = "";
			params = "";
			if (files != null && !files.isEmpty()) {
				Iterator it = files.iterator();
				int i=0;
				while (it.hasNext()) {
					File file = (File)it.next();
					i++;
					String path = "";
					// "extrarelative" uses the path as given with no sizes. "extra" adds size,
					// lastModified in milliseconds and per-file attributes as "N1.key=value". Any
					// other "extra..." value sends absolute paths only.
					if (format.equalsIgnoreCase("extrarelative")) {
						path = file.getPath();
					}
					else {
						path = file.getAbsolutePath();
					}
					path = normalizeFile(file, path);
					params += sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(path);
					sep = "&";
					if (format.equalsIgnoreCase("extra")) {
						params += sep + Conf.SIZEPARAMNAME + i + "=" + encode(String.valueOf(file.length())) +
							sep + Conf.DATEPARAMNAME + i + "=" + encode(String.valueOf(file.lastModified()));

						HashMap attr = (HashMap)transfer.getFileAttributes().get(file.getAbsolutePath());
						if (attr != null && attr.size() > 0) {
							Iterator itAttr = attr.keySet().iterator();
							while(itAttr.hasNext()) {
								String key = (String)itAttr.next();
								String value = (String)attr.get(key);
								if (key != null && key.length() > 0 && value != null) {
									params += sep + Conf.REDIRECTPARAMNAME + i + "." + encode(key) + "=" + encode(value);
								}
							}
						}
					}
				}
			}
			// Dynamic parameters are appended in every "extra" variant, even when there are no
			// files.
			HashMap params2 = transfer.getParameters("dynamic");
			Iterator it2 = params2.keySet().iterator();
			while (it2.hasNext()) {
				String key = (String)it2.next();
				String value = (String)params2.get(key);
				// With no files, sep is still empty, so the first dynamic parameter gets no
				// leading "&".
				params += sep + key + "=" + encode(value);
				sep = "&";
			}
		}
		else if (format.equalsIgnoreCase("short")) {
			if (files != null && !files.isEmpty()) {
				// The parameter name is emitted once, then the values are joined by ";", giving
				// "N=a.txt;b.txt".
				String sep = Conf.REDIRECTPARAMNAME + "=";
				params = "";
				Iterator it = files.iterator();
				while (it.hasNext()) {
					File file = (File)it.next();
					String path = file.getName();
					path = normalizeFile(file, path);
					params += sep + encode(path);
					sep = ";";
				}
			}
		}
		else if (format.equalsIgnoreCase("false")) {
			// "false" gives an empty string, so only the extra parameters remain; an unknown
			// format leaves params null and the extras become the whole result.
			params = "";
		}
		if (extraparams != null && !extraparams.equals("")) {
			if (params != null && params.length() > 0) {
				// Extras are joined with "&" unless they already start with one, so none is
				// doubled.
				if (extraparams.startsWith("&")) {
					params += extraparams;
				}
				else {
					params += "&" + extraparams;
				}
			}
			else {
				params = extraparams;
			}
		}
		return params;
	}

	/**
	 * Normalize file.
	 *
	 * @param file the file
	 * @param path the path
	 * @return the string
	 */
	protected String normalizeFile(File file, String path) {
		// Directories get a trailing separator, so "docs" becomes "docs/" on such a system; a path
		// that already ends with one is unchanged.
		if (path != null && file.isDirectory() && !path.endsWith(File.separator)) {
			path += File.separator;
		}
		return path;
	}

	/**
	 * Encode.
	 *
	 * @param param the param
	 * @return the string
	 */
	public String encode(String param) {
		String enc = null;
		String encodedparam = null;
		if (transfer != null) {
			enc = transfer.getEncoding();
		}
		
		String encoder = conf.getProperty("encoder");
		String javaVersion = System.getProperty("java.version");
		// The "simple" encoder, or a Java 1.3 runtime, uses the one-argument URLEncoder with the
		// platform charset. Each "+" it produces for a space becomes "%20", so "a b+c" gives
		// "a%20b%2Bc".
		if ((encoder != null && encoder.equalsIgnoreCase("simple")) ||
			(javaVersion != null && javaVersion.startsWith("1.3"))) {
			String encoded = URLEncoder.encode(param);
			StringTokenizer st = new StringTokenizer(encoded, "+", true);
			encodedparam = "";
			if (st.hasMoreTokens()) {
				int max = st.countTokens();
				for (int i=0 ; i<max; i++) {
					String temp = st.nextToken();
					if (!temp.equals("+")) {
						encodedparam += temp;
					}
					else {
						encodedparam += "%20";
					}
				}
			}
			else {
				encodedparam = encoded;
			}
			return encodedparam;
		}

		// Otherwise the controller's encoding is used, falling back to the platform charset when
		// that name is not supported.
		if (enc == null) {
			encodedparam = URLEncoder.encode(param);
		}
		else {
			try {
				encodedparam = URLEncoder.encode(param, enc);
			}
			catch (UnsupportedEncodingException e) {
				log.error("Cannot encode URL", e);
				encodedparam = URLEncoder.encode(param);
			}
		}
		// A literal "+" was already encoded as "%2B", so this only turns encoded spaces into
		// "%20".
		return encodedparam.replaceAll("[+]", "%20");
	}
	
	/**
	 * Post.
	 *
	 * @param post the post
	 * @param param the param
	 */
	public void post(String post, String param) {
		BufferedReader br = null;
		try {
			log.info("Posting");
			log.debug("Posting to: " + post + " with " +  param);
			URL u = new URL(post);
			URLConnection uc = u.openConnection();
			uc.setUseCaches(false);
			uc.setDoOutput(true);

			// The body is buffered first so that Content-Length can be set before the connection's
			// output stream is opened.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter printWriter = null;
			String encoding = conf.getProperty("encoding");
			// The "encoding" property chooses the body charset; otherwise the platform default
			// applies.
			if (encoding == null) {
				printWriter = new PrintWriter(baos, true);
			}
			else {
				printWriter = new PrintWriter(new OutputStreamWriter(baos, encoding), true);
			}
			if (param != null) {
				printWriter.print(param);
			}
			printWriter.flush();

			uc.setRequestProperty("Content-Length", String.valueOf(baos.size()));
			uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String username = transfer.getUsername();
			String password = transfer.getPassword();

			// Basic authentication is sent only when the controller has both a username and a
			// password. A trailing CRLF from the base64 encoder is removed because a header value
			// must stay on one line.
			if (username != null && password != null) {
				String token = username + ":" + password;
				String value = conf.getBase64().encodeBase64(token);
				if (value.endsWith("\r\n")) {
					value = value.substring(0, value.length() - 2);
				}
				uc.setRequestProperty("Authorization", "Basic " + value);
			}

			HashMap prop = transfer.getParameters(null);
			if (prop != null) {
				// Cookies are read as pairs "cookiename"/"cookievalue", then
				// "cookiename1"/"cookievalue1", and so on, until either half of a pair is missing.
				int i=1;
				String postfix = "";
				while (true) {
					String cookieName = (String)prop.get("cookiename" + postfix);
					String cookieValue = (String)prop.get("cookievalue" + postfix);
					if (cookieName == null || cookieValue == null) {
						break;
					}
					uc.addRequestProperty("Cookie", cookieName + "=" + cookieValue);
					postfix = String.valueOf(i++);
				}
			}

			// Writing the body and then reading the response sends the request; the reply is only
			// logged at debug level.
			baos.writeTo(uc.getOutputStream());
			br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			StringBuffer sb = null;
			String line = null;
			sb = new StringBuffer();
			while ((line = br.readLine()) != null) {
				sb.append(line).append(Conf.CR);
			}
			log.debug(sb.toString());
		}
		catch (MalformedURLException e) {
			log.error(e);
		}
		catch (IOException e) {
			log.error(e);
		}
		finally {
			try {
				if (br != null) {
					br.close();
				}
			}
			catch (IOException e) {
				log.error(e);
			}
		}
	}

	/**
	 * Send status.
	 *
	 * @param file the file
	 * @param status the status
	 */
	protected void sendStatus(Object file, String status) {
		String post = conf.getProperty("status");
		if (post != null && !post.equals("")) {
			log.debug("Send status : " + status);
			String statusParam = conf.getProperty("statusparameters");
			// The single file is wrapped in a list because formatParameters works on lists and
			// casts each element to File.
			ArrayList<Object> files = new ArrayList<Object>(1);
			files.add(file);
			// The status pair is passed as extraparams, so it is appended after whatever file
			// parameters "statusparameters" selects.
			String statusParams = Conf.STATUSPARAMNAME + "=" + status;
			String metascope = transfer.getMetaScope();
			if (metascope != null && metascope.equalsIgnoreCase("status")) {
				statusParams = buildMetaProperties(statusParams);
			}
			post(post, formatParameters(statusParam, files, statusParams));
		}
	}

	/**
	 * Builds the meta properties.
	 *
	 * @param params the params
	 * @return the string
	 */
	protected String buildMetaProperties(String params) {
		// Each meta property is appended as "&key=value", with the value encoded and the key kept
		// as is. A null meta map returns the input unchanged, which may be null.
		String postparams = params;
		HashMap prop = transfer.getMetaProperties();
		if (prop != null) {
			if (postparams == null) {
				postparams = "";
			}
			Iterator it = prop.keySet().iterator();
			while (it.hasNext()) {
				String key = (String)it.next();
				String value = (String)prop.get(key);
				postparams += "&" + key + "=" + encode(value);
			}
		}
		return postparams;
	}

	/**
	 *
	 * @param args String[]
	 */
	public static void main(String[] args) {
		(new MApplication(args)).init();
	}
}
