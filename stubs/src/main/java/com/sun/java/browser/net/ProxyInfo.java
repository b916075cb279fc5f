package com.sun.java.browser.net;

/**
 * Stand-in for the browser Java plug-in's proxy description (see ProxyService).
 */
public interface ProxyInfo {

	public String getHost();

	public int getPort();
}
