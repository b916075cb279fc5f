package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

/**
 * Stand-in for the browser's JavaScript bridge (the Java plug-in's JSObject), which can't be had
 * here: the page's window prints each call made on it. JDK 17's own jdk.jsobject has no
 * getWindow, so the programs run with --limit-modules java.se,jdk.httpserver to load this one.
 */
public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object[] args) {
		System.out.println("JSObject.call: " + name + Arrays.asList(args));
		// Always null; the browser returns the script's result.
		return null;
	}
}
