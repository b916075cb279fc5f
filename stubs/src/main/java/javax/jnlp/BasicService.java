package javax.jnlp;

import java.net.URL;

/**
 * Stand-in for Java Web Start's BasicService, which can't be had here: there is no browser, so
 * showDocument prints the URL it would open.
 */
public class BasicService {

	public boolean showDocument(URL url) {
		System.out.println("BasicService.showDocument: " + url);
		return true;
	}
}
