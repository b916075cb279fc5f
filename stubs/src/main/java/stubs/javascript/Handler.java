package stubs.javascript;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in for the browser's handling of javascript: URLs (see stubs.AppletHost): such a URL can
 * be made and handed to showDocument, which prints the call; nothing can be read from it.
 */
public class Handler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) throws IOException {
		throw new IOException("javascript: URLs run in the page: " + url);
	}
}
