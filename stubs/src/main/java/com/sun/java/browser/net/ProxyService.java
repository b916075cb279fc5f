package com.sun.java.browser.net;

import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for the browser Java plug-in's proxy service, which can't be had here. There is no
 * browser, so there is no proxy to report.
 */
public class ProxyService {

	public static ProxyInfo[] getProxyInfo(URL url) throws IOException {
		// Always empty here; the plug-in reports the browser's proxies.
		return new ProxyInfo[0];
	}
}
