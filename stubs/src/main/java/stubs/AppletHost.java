package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;

/**
 * Stand-in for the browser's Java plug-in, which loads applets into a page and can't be had here.
 * It runs the applet in a frame with the page's name=value parameters and a document base (also
 * the code base), calls init() and start() as a browser does and stop() and destroy() when the
 * frame closes. Its AppletContext prints what showDocument is asked to open, and javascript: URLs
 * (the page's JavaScript callbacks) are accepted through stubs.javascript.Handler. The page's own
 * script calls the applet's public methods: one call a line on standard input, the method name and
 * its String arguments separated by tabs; the line "close" leaves the page.
 *
 * Usage: java stubs.AppletHost APPLETCLASS DOCUMENTBASE [name=value ...]
 */
public class AppletHost implements AppletStub, AppletContext {
	static {
		String pkgs = System.getProperty("java.protocol.handler.pkgs");
		System.setProperty("java.protocol.handler.pkgs", pkgs == null ? "stubs" : pkgs + "|stubs");
	}

	private final Map<String, String> parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final URL base;
	private final Applet applet;
	private final JFrame frame = new JFrame();
	private boolean active = false;

	public AppletHost(String className, URL base, Map<String, String> parameters) throws Exception {
		this.base = base;
		this.parameters.putAll(parameters);
		applet = (Applet)Class.forName(className).getConstructor().newInstance();
		applet.setStub(this);
		frame.setTitle(base.toString());
		frame.getContentPane().add(applet, BorderLayout.CENTER);
		int width = parameters.containsKey("width") ? Integer.parseInt(parameters.get("width")) : 500;
		int height = parameters.containsKey("height") ? Integer.parseInt(parameters.get("height")) : 400;
		frame.setSize(width, height);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		frame.setVisible(true);
		applet.init();
		frame.validate();
		active = true;
		applet.start();
	}

	public Applet getApplet() {
		return applet;
	}

	/** Leaves the page: stop() and destroy(), as a browser does. */
	public void close() {
		active = false;
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	/**
	 * Always null; a browser loads the clip.
	 */
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return java.awt.Toolkit.getDefaultToolkit().getImage(url);
	}

	/**
	 * Always null, even for this applet's name; a browser returns the named applet on the page.
	 */
	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " " + target);
	}

	public void showStatus(String status) {
		System.out.println("showStatus: " + status);
	}

	/**
	 * Streams are dropped and getStream always gives null; a browser keeps them per key.
	 */
	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}

	/** Calls the applet's public method of that name and argument count, as the page's script does. */
	public Object call(String name, Object[] args) throws Exception {
		for (Method method : applet.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				return method.invoke(applet, args);
			}
		}
		throw new NoSuchMethodException(name + " with " + args.length + " arguments");
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		final AppletHost host = new AppletHost(args[0], new URL(args[1]), parameters);
		host.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		BufferedReader page = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = page.readLine()) != null; ) {
			if (line.equals("close")) {
				host.close();
				break;
			} else if (line.length() > 0) {
				String[] call = line.split("\t", -1);
				Object[] callArgs = Arrays.copyOfRange(call, 1, call.length);
				String result;
				try {
					result = String.valueOf(host.call(call[0], callArgs));
				} catch (InvocationTargetException e) {
					result = e.getCause().toString();
				} catch (Exception e) {
					result = e.toString();
				}
				System.out.println("page: " + call[0] + Arrays.toString(callArgs) + " -> " + result);
			}
		}
	}
}
