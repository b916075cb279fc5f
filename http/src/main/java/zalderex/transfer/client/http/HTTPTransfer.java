/*
 * Provides the shared HTTP setup for transfer controllers built on Commons HttpClient. init
 * obtains a client from HttpClientFactory, points it at the server URL, and applies timeout,
 * buffer, user agent, charset and retry settings. It then sorts the configured parameters into
 * cookies, proxy values, mime types and a leftover custom map. Proxy host and port are first
 * filled by autoDetectProxy and may then be overridden by parameters, and cookies gathered by
 * loadCookie are pushed into the client state by setupCookies at the end of init. headInfo issues
 * HEAD or MKCOL requests and authenticate loops on 401 and 407 answers; both use the client that
 * init creates, so init must run first.
 */
package zalderex.transfer.client.http;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.mdesign.AuthenticationModel;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base whose subclasses supply begin, cancel and execute; it keeps one HttpClient plus
 * the proxy fields and cookie flags that init, authenticate and the credential setters read and
 * change.
 */
public abstract class HTTPTransfer extends AbstractTransferController {
    
    private static final Log log = LogFactory.getLog(HTTPTransfer.class);

    public static final String CONTENTRANGE = "Content-Range";

    /**
     * Keys for cookie parameters are matched by prefix and case-sensitively, so cookiename.1 and
     * cookiename1 both count, while the other keys below are compared whole and
     * case-insensitively.
     */
    public static String COOKIENAME = "cookiename";
    public static String COOKIEPATH = "cookiepath";
    public static String COOKIEVALUE = "cookievalue";
    public static String COOKIEOVERWRITE = "cookieoverwrite";
    public static String COOKIECLEAR = "cookieclear";
    public static String COOKIEHEADER = "cookieheader";
    public static String COOKIESOURCE = "cookiesource";
    public static String MIMETYPES = "mimetypes";
    public static String ERRORHEADER = "errorheader";
    public static String HTTPPROXYHOST = "httpproxyhost";
    public static String HTTPPROXYPORT = "httpproxyport";
    public static String HTTPPROXYUSERNAME = "httpproxyusername";
    public static String HTTPPROXYPASSWORD = "httpproxypassword";
    public static String HTTPPROXYNTLMHOST = "httpproxyntlmhost";
    public static String HTTPPROXYNTLMDOMAIN = "httpproxyntlmdomain";
    public static String HTTPNTLMHOST = "httpntlmhost";
    public static String HTTPNTLMDOMAIN = "httpntlmdomain";
    public static String HTTPAUTHMETHOD = "httpauthmethod";
    public static String WEAKSSL = "weakssl";

    // Deprecated
    public static String DEPRECATEDURL = "url";

    /**
     * Key under which headInfo stores the response status code, as decimal text such as 404, in
     * its result map.
     */
    public static String STATUSCODEKEY = "statuscode";

    public static String SYNCACTION = "syncaction";
    public static String FORCESYNC = "forcesync";

    /**
     * Mime type mapping that init updates from the mimetypes parameter.
     */
    private CustomFileNameMap filenamemap = null;
    /**
     * Parameters that init did not recognise, kept under their original names; setupCookies reads
     * cookiesource from it and headInfo reads errorheader.
     */
    private HashMap customparameters= null;

    /**
     * Created in init; null until then, so every request method depends on init having run.
     */
    private HttpClient client = null;
    /**
     * Set to true by loadCookie when a cookieoverwrite parameter is true; it then lets
     * setupCookies add a cookie even when one with the same name is already in the client state.
     */
    private boolean cookieoverwrite = false;
    /**
     * Set to true by loadCookie when a cookieclear parameter is true; setupCookies then empties
     * the client's cookies before adding the configured ones.
     */
    private boolean cookieclear = false;

	/**
	 * Proxy host in effect: filled by autoDetectProxy, overridden by httpproxyhost in init or
	 * setProxyAuthentication, and read by authenticate to name the proxy in the credential prompt.
	 */
	private String proxyhost = null;
	/**
	 * -1 means no port is known; init sets a proxy only when the port differs from -1.
	 */
	private int proxyport = -1;

    /**
     * Creates the mime map and the custom parameter map so both are non-null even before init.
     */
    public HTTPTransfer() {
        this.filenamemap = new CustomFileNameMap();
        customparameters= new HashMap();
    }

    /**
     * Sets up the client in a fixed order: the HTTPS socket factory is registered before the
     * client is obtained, auto-detected proxy values are filled before the parameters are read so
     * explicit ones win, and cookies are installed last, after the cookieoverwrite and cookieclear
     * flags have been read from every parameter.
     */
    public void init() throws ClientException {
        super.init();

        // The https protocol is registered from the weakssl parameter before any connection is
        // made.
        registerSSLSocketFactory();

        HttpClientFactory factory = HttpClientFactory.getInstance();
        factory.setConcurrency(getRawConf().getProperty("concurrency"));
        this.client = factory.getClient();

        HostConfiguration hostconf = new HostConfiguration();
        // Requests with relative paths, such as the remotefile given to headInfo, go to this host,
        // port and protocol of the server URL.
        hostconf.setHost(getServerUrl().getHost(), getServerUrl().getPort(), getServerUrl().getProtocol());
        client.setHostConfiguration(hostconf);

        // Only a positive timeout is applied, as the socket read timeout in milliseconds; zero or
        // less leaves the client's setting unchanged.
        long timeout = getTimeOut();
        if (timeout > 0) {
            client.getParams().setSoTimeout((int) timeout);
        }

        // The buffersize property is converted through getLong; a result of zero or less keeps the
        // connection manager's default send and receive buffer sizes.
        int rawBuffSize = (int) getRawConf().getLong(getRawConf().getProperty("buffersize"));
        if (rawBuffSize > 0) {
            client.getHttpConnectionManager().getParams().setSendBufferSize(rawBuffSize);
            client.getHttpConnectionManager().getParams().setReceiveBufferSize(rawBuffSize);
            log.info("HTTP in/out buffer size = " + rawBuffSize);
        }

        // Every request carries the user agent string from Conf.UA.
        client.getParams().setParameter(HttpMethodParams.USER_AGENT, Conf.UA);

        // When an encoding is set, it becomes the charset used for the request line and headers.
        if (getEncoding() != null) {
            client.getParams().setParameter(HttpMethodParams.HTTP_ELEMENT_CHARSET, getEncoding());
        }

        // When a retry value is configured (anything but -1), the retry handler is replaced by one
        // allowing zero automatic retries and no retry of already sent requests, so HttpClient
        // does not re-send a failed method itself.
        if (getRetry() != -1) {
            client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
        }

        // By default, use auto-detection
        autoDetectProxy(getServerUrl());

        // Custom parameters storage
        String username = null;
        String password = null;
        String ntlmusername = null;
        String ntlmpassword = null;
        // Keys are cookie0 to cookie9, built by loadCookie from the last character of the
        // parameter name, so the sorted order decides the order in which setupCookies adds them.
        TreeMap cookies = new TreeMap();        // It should be sorted

        // Custom parameters load
        if (super.getParameters(null) != null) {
            Set customKeys = super.getParameters(null).keySet();
            Iterator iCustomKeys = customKeys.iterator();
            while (iCustomKeys.hasNext()) {
                String key = (String) iCustomKeys.next();
                String value = (String) super.getParameters(null).get(key);
                log.debug(key + ":" + value);

                // Check if this is a cookie-related parameter
                // Cookie support (cookiename.1, cookievalue.1, cookiepath.1)
                if ((key.startsWith(COOKIENAME)) || (key.startsWith(COOKIEVALUE)) || (key.startsWith(COOKIEPATH)) || (key.startsWith(COOKIEOVERWRITE)) || (key.startsWith(COOKIECLEAR))) {
                    // Several keys with the same trailing digit fill one shared Cookie; for
                    // example cookiename.1=SID and cookievalue.1=abc produce the entry cookie1
                    // with name SID and value abc.
                    loadCookie(key, value, cookies);

                } else if ((key.equalsIgnoreCase(HTTPPROXYHOST))
                        || (key.equalsIgnoreCase(HTTPPROXYPORT))
                        || (key.equalsIgnoreCase(HTTPPROXYUSERNAME))
                        || (key.equalsIgnoreCase(HTTPPROXYPASSWORD))
                        || (key.equalsIgnoreCase(HTTPPROXYNTLMHOST))
                        || (key.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN))) {

					if (key.equalsIgnoreCase(HTTPPROXYUSERNAME)) {
						username = value;
					}
					if (key.equalsIgnoreCase(HTTPPROXYPASSWORD)) {
						password = value;
					}
					if (key.equalsIgnoreCase(HTTPPROXYNTLMHOST)) {
						ntlmusername = value;
					}
					if (key.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)) {
						ntlmpassword = value;
					}
					// Host and port go straight into the fields, replacing what autoDetectProxy
					// found.
					if (key.equalsIgnoreCase(HTTPPROXYHOST)) {
						proxyhost = value;
					}
					if (key.equalsIgnoreCase(HTTPPROXYPORT)) {
						try {
							// A non-numeric port leaves the field at the value from
							// autoDetectProxy or an earlier key.
							proxyport = Integer.parseInt(value);
						} catch (NumberFormatException e) {
							// Ignore
							log.info("Cannot load proxy port", e);
						}
					}
                    // Store mime types
                } else if (key.equalsIgnoreCase(MIMETYPES)) {
                    // The mimetypes value is handed unchanged to the filename map, which does its
                    // own parsing.
                    getCustomFilenameMap().updateMap(value);
                } else if (key.equalsIgnoreCase(WEAKSSL)) {
                    // Already managed
                } else if (key.equalsIgnoreCase(HTTPAUTHMETHOD)) {
                    // Already managed
                } else if (key.equalsIgnoreCase(COOKIEHEADER)) {
                    // Check current value for managed key
                    if (value.equalsIgnoreCase("singleline")) {
                        // Change cookie header mode into "single-line"
                        this.client.getParams().setParameter(HttpClientParams.SINGLE_COOKIE_HEADER, Boolean.TRUE);
                    }
                    // Store other custom parameters
                } else {
                    // Anything not recognised above is kept here, which is where the later lookups
                    // of cookiesource and errorheader find their values.
                    customparameters.put(key, value);
                }
            }
        }

        // Check for available proxy settings
        if ((proxyhost != null) && (proxyport != -1) && (!"".equals(proxyhost))) {
            // A proxy is set only with a non-empty host and a port other than -1, so an
            // auto-detected proxy qualifies as well as a configured one.
            log.info("HTTP proxy enabled : " + proxyhost + ":" + proxyport);
            client.getHostConfiguration().setProxy(proxyhost, proxyport);
        }

        // Load cookies
        setupCookies(client, cookies);
    }

    /**
     * Merges the configured cookies with the cookie handler's when cookiesource is jse, optionally
     * clears the client state, then adds each cookie unless one with the same name is already
     * stored and overwrite is off.
     */
    protected void setupCookies(HttpClient client, TreeMap cookies) {
        // Load cookies from custom parameter
        String val = (String) getCustomParameters().get(COOKIESOURCE);
        if ((val != null) && (val.equalsIgnoreCase("jse"))) {
            // Load cookies from the cookie handler (if available)
            TreeMap cookiesfromhandler = loadCookiesFromHandler(getServerUrl());
            // Configured cookies are put over the handler ones; their keys differ, so both sets
            // survive, and since the character 0 sorts before h, cookie0 comes before
            // cookiehandler0 and configured cookies are added first.
            cookiesfromhandler.putAll(cookies);
            cookies = cookiesfromhandler;
        }

        // The client's cookies are cleared once, before the configured ones are added
        if ((this.cookieclear) && (client.getState() != null)) {
            client.getState().clearCookies();
        }

        // Add cookie to HTTP client state (if needed, so even with -1 index)
        Set cookieskeys = cookies.keySet();
        Iterator iCookies = cookieskeys.iterator();
        while (iCookies.hasNext()) {
            String key = (String) iCookies.next();
            // The state is fetched again on each pass because the previous pass stored the updated
            // state back into the client, so duplicate checks also see cookies added earlier in
            // this loop.
            HttpState state = client.getState();

            Cookie cookie = (Cookie) cookies.get(key);

            if (state == null) {
                state = new HttpState();
            }

            boolean found = false;
            Cookie[] httpcookies = state.getCookies();
            if ((httpcookies != null) && (httpcookies.length > 0)) {
                // Names are compared case-insensitively and without regard to domain or path, so a
                // stored SID on path /a blocks a later sid on path /b unless overwrite is on.
                for (int i = 0; (i < httpcookies.length) && (!found); i++) {
                    if (httpcookies[i].getName().equalsIgnoreCase(cookie.getName())) {
                        found = true;
                    }
                }
            }
            if ((!found) || (this.cookieoverwrite)) {
                // HttpState.addCookie replaces a stored cookie with the same name, domain and
                // path, which is how overwrite takes effect.
                state.addCookie(cookie);
            }
            // The browser-compatible policy and the state are set inside the loop, so with an
            // empty cookie map neither is touched.
            client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
            client.setState(state);
        }
    }

    /**
     * Load a cookie map for future use in custom transfers
     *
     * @param name
     * @param value
     * @param cookies
     * @return The cookie element whose value is passed
     */
    protected Cookie loadCookie(String name, String value, TreeMap cookies) {
        // Returns null when any argument is null or the name has no cookie prefix; otherwise
        // returns the cookie for the name's index after updating one attribute or flag.
        Cookie cookie = null;
        String tmpkey = "cookie";

        // Sanity checks
        if ((name != null) && (value != null) && (cookies != null)) {

            if ((name.startsWith(COOKIENAME)) || (name.startsWith(COOKIEVALUE)) || (name.startsWith(COOKIEPATH)) || (name.startsWith(COOKIEOVERWRITE)) || (name.startsWith(COOKIECLEAR))) {

                // Cookie index taken from the last character (default to zero)
                int cookieindex = -1;
                try {
                    // Only the last character is read as the index: cookiename.3 gives 3,
                    // cookiename.12 gives 2, and cookiename fails to parse and keeps -1.
                    cookieindex = Integer.parseInt(name.substring(name.length() - 1, name.length()));
                } catch (NumberFormatException e1) {
                    // Ignore
                }
                // A non-digit last character and the digit 0 both end at index 0, so cookiename
                // and cookiename0 fill the same cookie.
                if (cookieindex <= 0) {
                    cookieindex = 0;
                }

                // Check for existing cookie
                tmpkey = tmpkey + cookieindex;
                cookie = (Cookie) cookies.get(tmpkey);
                // Store current cookie
                if (cookie == null) {
                    // New cookies default to the server host as domain and / as path, so only the
                    // attributes actually configured need their own keys.
                    cookie = new Cookie();
                    cookie.setDomain(getServerUrl().getHost());
                    cookie.setPath("/");
                    cookies.put(tmpkey, cookie);
                }

                // Data attributes
                if (name.startsWith(COOKIENAME)) {
                    cookie.setName(value);
                }
                if (name.startsWith(COOKIEVALUE)) {
                    cookie.setValue(value);
                }
                if (name.startsWith(COOKIEPATH)) {
                    cookie.setPath(value);
                }

                // Overwrite and clear are flags for the whole class rather than for one cookie,
                // yet their keys still create or reuse the cookie entry for their index above.
                if (name.startsWith(COOKIEOVERWRITE)) {
                    if (value.equalsIgnoreCase("true")) {
                        this.cookieoverwrite = true;
                    }
                }
                if (name.startsWith(COOKIECLEAR)) {
                    if (value.equalsIgnoreCase("true")) {
                        this.cookieclear = true;
                    }
                }
            }
        }

        return cookie;
    }

    /**
     * Load cookie from <code>CookieHandler</code> for future use in
     * custom transfers
     *
     * @param uri
     */
    protected TreeMap loadCookiesFromHandler(URL uri) {
        // Builds entries keyed cookiehandler0, cookiehandler1 and so on; exceptions are logged
        // rather than thrown, leaving an empty or partly filled map.
        TreeMap cookiesfromhandler = new TreeMap();

        if (uri != null) {
            String sURI = uri.toExternalForm();
            try {
                // CookieHandler is reached through reflection, so a runtime without the class ends
                // in the catch block with an empty map.
                Class CHClass = Class.forName("java.net.CookieHandler");
                Method getMethod = CHClass.getMethod("getDefault", null);
                Object coh = getMethod.invoke(null, null);
                if (coh != null) {
                    Method m = CHClass.getMethod("get", new Class[]{URI.class, Map.class});
                    // The request-header map passed to get is empty; the returned map holds header
                    // names to lists of values, and only the Cookie list is read.
                    Map returnedMap = (Map) m.invoke(coh, new Object[]{URI.create(sURI), new HashMap()});
                    // Retrieve cookies
                    if (returnedMap != null) {
                        List cookies = (List) returnedMap.get("Cookie");

                        log.debug("Cookies loaded from CookieHandler for (" + sURI + "): " + cookies);
                        if (cookies != null) {
                            Iterator iCookies = cookies.iterator();
                            int totCookies = 0;
                            while (iCookies.hasNext()) {
                                String cookiestring = (String) iCookies.next();
                                if (cookiestring != null) {
                                    // Each string is split at its first =, so a=b=c gives name a
                                    // and value b=c; strings without = or with an empty name or
                                    // value are skipped.
                                    int posEQ = cookiestring.indexOf("=");
                                    if (posEQ != -1) {
                                        String cookiename = cookiestring.substring(0, posEQ);
                                        String cookievalue = cookiestring.substring(posEQ + 1, cookiestring.length());

                                        if ((cookiename != null) && (cookiename.length() > 0) && (cookievalue != null) && (cookievalue.length() > 0)) {
                                            // A fresh map for each cookie makes both loadCookie
                                            // calls land on index 0, since cookiename and
                                            // cookievalue end in letters, so name and value meet
                                            // in one Cookie with the server host as domain and /
                                            // as path.
                                            TreeMap map = new TreeMap();

                                            // Store cookie name
                                            loadCookie(COOKIENAME, cookiename, map);
                                            // Store cookie value
                                            Cookie cookie = loadCookie(COOKIEVALUE, cookievalue, map);

                                            if (cookie != null) {
                                                // Set to cookie
                                                cookiesfromhandler.put("cookiehandler" + totCookies, cookie);
                                                // The counter advances only when a cookie is stored,
                                                // so the keys stay consecutive.
                                                totCookies++;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            log.error("Cannot get cookies for: " + sURI);
                        }
                    } else {
                        log.error("Cannot get headers for: " + sURI);
                    }
                } else {
                    log.error("CookieHandler not available");
                }
            } catch (Exception e2) {
                log.error(e2);
            }
        } else {
            log.error("No URL for CookieHandler");
        }
        return cookiesfromhandler;
    }

    /**
     * When weakssl is true or dummy, replaces the process-wide https protocol on port 443 with a
     * socket factory chosen by class name; the registry is static, so every HttpClient using the
     * default https protocol is affected, and a failure to load or build the factory is only
     * logged.
     */
    public void registerSSLSocketFactory() {
        if (super.getParameters(null) != null) {
            String usesslweak = (String) super.getParameters(null).get(WEAKSSL);
            if ((usesslweak != null) && ((usesslweak.equalsIgnoreCase("true")) || (usesslweak.equalsIgnoreCase("dummy")))) {
                try {
                    SecureProtocolSocketFactory sslfactory = null;
                    Class cls = null;
                    if (usesslweak.equalsIgnoreCase("dummy")) {
                        cls = Class.forName("zalderex.transfer.client.http.DummySSLProtocolSocketFactory");
                    } else {
                        cls = Class.forName("org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory");
                    }
                    // The factory is built through its public no-argument constructor, found by
                    // reflection so neither class is needed at compile time.
                    Constructor constructor = cls.getConstructor(new Class[]{});
                    sslfactory = (SecureProtocolSocketFactory) constructor.newInstance(new Object[]{});
                    Protocol httpsDefaultProtocol = new Protocol("https", sslfactory, 443);
                    Protocol.registerProtocol("https", httpsDefaultProtocol);
                    log.info("WeakSSL registered for HTTPS");
                } catch (Exception e3) {
                    log.error("Cannot register WeakSSL for HTTPS", e3);
                }
            }
        }
    }

    /**
     * Fills proxyhost and proxyport from three sources in turn, each tried only while the host is
     * still null or empty: the http.proxyHost and http.proxyPort system properties, the default
     * ProxySelector, and the browser plug-in ProxyService. Values already in the fields are
     * discarded at the start.
     */
    protected void autoDetectProxy(URL uri) {
        // Auto-detect proxy settings

    	this.proxyhost = System.getProperty("http.proxyHost");
    	// The port is reset to -1 so a missing or unparsable http.proxyPort leaves no port.
    	this.proxyport = -1;
    	try {
    		if (System.getProperty("http.proxyPort") != null)
    			this.proxyport = Integer.parseInt(System.getProperty("http.proxyPort"));
        } catch (NumberFormatException e) {
            // Ignore - set to default
            log.info("Cannot load system proxy port", e);
        }
        log.debug("Auto-detect proxy settings : http.proxyHost = " + proxyhost);
        log.debug("Auto-detect proxy settings : http.proxyPort = " + this.proxyport);

		// Default ProxySelector
		if (this.proxyhost == null || "".equals(this.proxyhost)) {
        try {
            // The ProxySelector result is scanned for the first entry with a non-null address; a
            // DIRECT entry has no address and is passed over, so the loop stops at the first real
            // proxy.
            URI sURI = new URI(uri.toString());
            Class ProxySelectorClass = Class.forName("java.net.ProxySelector");
            Method getMethod = ProxySelectorClass.getMethod("getDefault", null);
            Object coh = getMethod.invoke(null, null);
            Method m = coh.getClass().getMethod("select", new Class[]{URI.class});
            List plist = (List) m.invoke(coh, new Object[]{sURI});
            // Retrieve proxies
            if (plist != null) {
                Iterator iProxies = plist.iterator();
                while (iProxies.hasNext()) {
                    Object p = iProxies.next();
                    // Check type
                    Method getTypeMethod = p.getClass().getMethod("type", null);
                    Object type = getTypeMethod.invoke(p, null);
                    log.debug("Auto-detect proxy settings (ps): " + type);

                    // Get address
                    Method getAddressMethod = p.getClass().getMethod("address", null);
                    InetSocketAddress isa = (InetSocketAddress) getAddressMethod.invoke(p, null);

                    // Load host & port
                    if (isa != null) {
						this.proxyhost = isa.getHostName();
						this.proxyport = isa.getPort();
                        break;
                    }
                }
            }
        } catch (Exception e2) {
            // Failures, including a null uri, are logged at debug level and leave the host empty
            // for the next source.
            log.debug("Auto-detect proxy settings (ps): " + e2.getMessage());
        }
		}

        // Browser plug-in proxy service
		if (this.proxyhost == null || "".equals(this.proxyhost)) {
        try {
            // Loading the class by name first turns a missing plug-in into a
            // ClassNotFoundException, caught below, before ProxyService is called directly.
            Class PSClass = Class.forName("com.sun.java.browser.net.ProxyService");
            ProxyInfo[] pInfos = ProxyService.getProxyInfo(uri);
            // Get first
            if ((pInfos != null) && (pInfos.length > 0) && (pInfos[0] != null)) {
				this.proxyhost = pInfos[0].getHost();
				this.proxyport = pInfos[0].getPort();
            }
        } catch (ClassNotFoundException e2) {
            log.debug("Auto-detect proxy settings (wka): " + e2.getMessage());
        } catch (IOException e) {
            log.debug("Auto-detect proxy settings (wka): " + e.getMessage());
        }
		}

        log.debug("Auto-detect proxy settings : host = " + this.proxyhost);
        log.debug("Auto-detect proxy settings : port = " + this.proxyport);
    }

    /**
     * Returns the local host name, or null when it cannot be resolved; used as the default NTLM
     * host by authenticate and the credential setters.
     */
    public String getHostname() {
        String ret = null;
        try {
            ret = (InetAddress.getLocalHost()).getHostName();
        } catch (UnknownHostException e3) {
            // Ignore
            log.info("Cannot get hostname", e3);
        }

        return ret;
    }

    /**
     * Sends HEAD, or MKCOL when mkcol is true, for remotefile with the given headers, and returns
     * response header names mapped to values plus the status under STATUSCODEKEY. 200, 201, 204
     * and 404 count as success and a 404 returns only the status; any other status throws
     * ClientException carrying the status line or the value of the configured error header.
     */
    public Map headInfo(String remotefile, Map headers, boolean mkcol) throws ClientException {
        HashMap values = new HashMap();
        int result = -1;
        String abuffer = null;
        HttpMethod gm = null;
        if (mkcol) {
            gm = new MkColMethod(remotefile);
        } else {
            gm = new HeadMethod(remotefile);
        }
        try {
            // Add custom headers
            if (headers != null) {
                Set keys = headers.keySet();
                Iterator iKeys = keys.iterator();
                while (iKeys.hasNext()) {
                    String key = (String) iKeys.next();
                    String value = (String) headers.get(key);
                    // setRequestHeader replaces any earlier value, so each header name is sent
                    // once.
                    gm.setRequestHeader(key, value);
                }
            }
            // Network and protocol failures are rethrown as ClientException.
            result = getClient().executeMethod(gm);
        } catch (HttpException e) {
            log.error(e);
            throw new ClientException(e);
        } catch (IOException e1) {
            log.error(e1);
            throw new ClientException(e1);
        }

        // Add status code
        values.put(STATUSCODEKEY, String.valueOf(result));

        // Logging
        if (mkcol) {
            log.info("MkCol Status code = " + result);
        } else {
            log.info("Head Status code = " + result);
        }

        if ((result != HttpStatus.SC_OK) && (result != HttpStatus.SC_NOT_FOUND) && (result != HttpStatus.SC_NO_CONTENT) && (result != HttpStatus.SC_CREATED)) {
            // The status line text, such as HTTP/1.1 500 Internal Server Error, is the error
            // detail unless the error header is present.
            String errorinfo = gm.getStatusLine().toString();

            // Check for custom error header
            if (getCustomParameters() != null) {
                String errorheader = (String) getCustomParameters().get(ERRORHEADER);
                if (errorheader != null) {
                    Header header = gm.getResponseHeader(errorheader);
                    if (header != null) {
                        errorinfo = header.getValue();
                    }
                }
            }
            // The connection is released before throwing, since the caller never receives the
            // method object to release it.
            gm.releaseConnection();
            // Throw exception - with error value
            throw new ClientException("server error", errorinfo);
        } else {
            // Collect response headers
            if (result != HttpStatus.SC_NOT_FOUND) {
                // Header names are used as map keys as sent, so a repeated header keeps only its
                // last value.
                Header[] metadatas = gm.getResponseHeaders();
                if ((metadatas != null) && (metadatas.length > 0)) {
                    for (int i = 0; i < metadatas.length; i++) {
                        Header mdata = metadatas[i];
                        String name = mdata.getName();
                        String value = mdata.getValue();
                        if ((name != null) && (value != null)) {
                            values.put(name, value);
                        }
                    }
                }
            }
        }
        gm.releaseConnection();
        gm = null;

        return values;
    }

    /**
     * Runs only when authentication is auto: probes the server URL, and on 407 or 401 fills an
     * AuthenticationModel from stored parameters and the challenge header, asks
     * authenticate(model, attempts) for credentials, stores and installs the answer, then probes
     * again. A status other than 401 or 407, a null answer, or MAX_AUTH_ATTEMPTS rounds end the
     * loop.
     */
    public void authenticate() {
        if ((getAuthentication() != null) && (getAuthentication().equalsIgnoreCase("auto"))) {
            int attempts = 0;
            boolean authenticated = false;

            // Try up to MAX_AUTH_ATTEMPTS times
            while ((!authenticated) && (attempts++ < MAX_AUTH_ATTEMPTS)) {
                HttpMethod gm = null;

                // Check if use HEAD or GET (default to HEAD)
                String sauthmethod = (String) super.getParameters(null).get(HTTPAUTHMETHOD);
                if ((sauthmethod != null) && (sauthmethod.equalsIgnoreCase("get"))) {
                    gm = new GetMethod(getServerUrl().toExternalForm());
                } else {
                    gm = new HeadMethod(getServerUrl().toExternalForm());
                }

                try {
                    // Each round sends a fresh probe so the credentials installed in the previous
                    // round are tried.
                    int sc = getClient().executeMethod(gm);

                    AuthenticationModel model = new AuthenticationModel();
                    if (sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                        model.setHttp(true);
                        model.setProxy(true);
                        // The proxy is named for the prompt as host, or host:port when the port is
                        // positive, e.g. host:8080.
                        String serversid = this.proxyhost;
                        if (this.proxyport > 0) {
                            serversid += ":" + this.proxyport;
                        }
                        model.setServer(serversid);

                        String username = (String) super.getParameters(null).get(HTTPPROXYUSERNAME);
                        if (username == null) {
                            // Without a configured proxy user, the login name from the user.name
                            // system property is offered as the default.
                            username = System.getProperty("user.name");
                        }
                        model.setUsername(username);
                        String password = (String) super.getParameters(null).get(HTTPPROXYPASSWORD);
                        if (password != null) {
                            model.setPassword(password.toCharArray());
                        }
                        parseAuthenticateHeader(gm.getResponseHeader("Proxy-Authenticate"), model);
                        if (model.isNTLM()) {
                            model.setDomain((String) super.getParameters(null).get(HTTPPROXYNTLMDOMAIN));
                            String host = (String) super.getParameters(null).get(HTTPPROXYNTLMHOST);
                            if (host == null) {
                                host = getHostname();
                            }
                            model.setHost(host);
                        }
                        // The callback receives the attempt number; a null answer stops the loop.
                        PasswordAuthentication pwa = authenticate(model, attempts);
                        if (pwa == null) {
                            break;
                        }
                        // Answers are written back into the parameter map because
                        // setProxyAuthentication, called with null, reads them from there.
                        super.getParameters(null).put(HTTPPROXYUSERNAME, pwa.getUserName());
                        super.getParameters(null).put(HTTPPROXYPASSWORD, new String(pwa.getPassword()));
                        if (model.isNTLM()) {
                            super.getParameters(null).put(HTTPPROXYNTLMDOMAIN, model.getDomain());
                            super.getParameters(null).put(HTTPPROXYNTLMHOST, model.getHost());
                        }

                        // Besides credentials, this re-applies httpproxyhost and httpproxyport
                        // from the parameters when both are present.
                        setProxyAuthentication(null);
                    } else if (sc == HttpStatus.SC_UNAUTHORIZED) {

                        // The server is named host, or host:port when the URL gives an explicit
                        // port; a URL without one reports -1 and yields just the host.
                        String serversid = getServerUrl().getHost();
                        if (getServerUrl().getPort() > 0) {
                            serversid += ":" + getServerUrl().getPort();
                        }
                        model.setServer(serversid);

                        model.setUsername(getUsername());
                        if (getPassword() != null) {
                            model.setPassword(getPassword().toCharArray());
                        }

                        model.setHttp(true);
                        model.setProxy(false);

                        parseAuthenticateHeader(gm.getResponseHeader("WWW-Authenticate"), model);
                        if (model.isNTLM()) {
                            model.setDomain((String) super.getParameters(null).get(HTTPNTLMDOMAIN));
                            String host = (String) super.getParameters(null).get(HTTPNTLMHOST);
                            if (host == null) {
                                host = getHostname();
                            }
                            model.setHost(host);
                        }

                        PasswordAuthentication pwa = authenticate(model, attempts);
                        if (pwa == null) {
                            break;
                        }

                        // Server credentials are stored as username and password in the raw
                        // configuration properties, while the NTLM domain and host go into the
                        // parameter map that setWWWAuthentication reads.
                        getRawConf().getProperties().setProperty("username", pwa.getUserName());
                        getRawConf().getProperties().setProperty("password", new String(pwa.getPassword()));
                        if (model.isNTLM()) {
                            super.getParameters(null).put(HTTPNTLMDOMAIN, model.getDomain());
                            super.getParameters(null).put(HTTPNTLMHOST, model.getHost());
                        }

                        setWWWAuthentication(null);
                    } else {
                        // No AUTH
                        break;
                    }
                } catch (Exception e) {
                    // A failed probe is logged and the loop moves on to the next attempt.
                    log.error(e);
                } finally {
                    // The probe's connection is released on every path, including the breaks
                    // inside the try block.
                    gm.releaseConnection();
                }
            }
        }
    }

    /**
     * Reads scheme and realm from a challenge such as Basic realm="files": realm= is found at
     * index 6, the realm is read from index 13 up to the next quote at 18, giving files, and the
     * text before realm=, trimmed, gives the scheme Basic.
     */
    protected void parseAuthenticateHeader(Header header, AuthenticationModel model) {
        if (header != null) {
            String s = header.getValue();
            if (s != null) {
                int startrealm = s.indexOf("realm=");
                // startrealm must be above 0, so a header that begins with realm= falls through to
                // the NTLM check.
                if (startrealm > 0) {
                    // Realm value is expected between quotes, and further parameters may follow
                    int endrealm = s.indexOf('"', startrealm + 7);
                    // Without a closing quote the realm runs to the end of the header but leaves
                    // out its last character.
                    String realm = s.substring(startrealm + 7, endrealm > 0 ? endrealm : s.length() - 1);
                    String scheme = s.substring(0, startrealm).trim();
                    model.setRealm(realm);
                    model.setScheme(scheme);

                    if (scheme.toLowerCase().startsWith("ntlm")) {
                        model.setNTLM(true);
                    }
                } else {
                    // A challenge without a realm counts as NTLM when ntlm appears anywhere in it,
                    // in any case, as in a bare NTLM challenge.
                    int ntlmidx = s.toLowerCase().indexOf("ntlm");
                    if (ntlmidx >= 0) {
                        model.setNTLM(true);
                        model.setScheme("NTLM");
                    }
                }
            }
        }
    }

    /**
     * Installs server credentials for the server host on any port, realm and scheme: NTCredentials
     * when an NTLM domain is present in params, or in the stored parameters when params is null;
     * otherwise username and password, with preemptive sending taken from getPreemptiveAuth.
     * Nothing is set unless both username and password are known.
     */
    protected void setWWWAuthentication(HashMap params) {
        HashMap customparams = null;
        if (params == null) {
            customparams = super.getParameters(null);
        } else {
            customparams = params;
        }
        String username = getUsername();
        String passwd = getPassword();
        if ((username != null) && (passwd != null)) {
            Credentials cr = null;
            // The NTLM lookup is skipped when the stored parameter map is null, even when params
            // was given.
            if (super.getParameters(null) != null) {
                String ntlmdomain = (String) customparams.get(HTTPNTLMDOMAIN);
                String ntlmhost = (String) customparams.get(HTTPNTLMHOST);
                if (ntlmdomain != null) {
                    if (ntlmhost == null) {
                        ntlmhost = getHostname();
                    }
                    log.info("Hostname for NTLM: " + ntlmhost);
                    cr = new NTCredentials(username, passwd, ntlmhost, ntlmdomain);
                }
            }
            if (cr == null) {
            	cr = new UsernamePasswordCredentials(username, passwd);
            	client.getParams().setAuthenticationPreemptive(getPreemptiveAuth());
            }
            // Credentials are kept per scope, so a later authenticate round replaces the previous
            // answer for this host.
            this.client.getState().setCredentials(new AuthScope(getServerUrl().getHost(), AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME), cr);
            log.info("HTTP credentials set");
        }
    }

    /**
     * Applies proxy host, port and credentials from params, or from the stored parameters when
     * params is null. Host and port are applied only when both are non-empty, and an unparsable
     * port becomes -1. Credentials are NTCredentials when a domain is given and are scoped to the
     * current proxy host on any port.
     */
    protected void setProxyAuthentication(HashMap params) {
        HashMap customparams = null;
        if (params == null) {
            customparams = super.getParameters(null);
        } else {
            customparams = params;
        }

        if (customparams != null) {
            String proxy = (String) customparams.get(HTTPPROXYHOST);
            String proxyport = (String) customparams.get(HTTPPROXYPORT);
            if ((proxy != null) && (proxy.length() > 0) && (proxyport != null) && (proxyport.length() > 0)) {
				this.proxyhost = proxy;
				this.proxyport = -1;
                try {
					this.proxyport = Integer.parseInt(proxyport);
                } catch (NumberFormatException e) {
                    // Ignore - set to default
                    log.debug("Cannot load proxy port", e);
                }
                log.info("HTTP proxy enabled: " + proxy + ":" + this.proxyport);
                client.getHostConfiguration().setProxy(proxy, this.proxyport);
            }

            String pusername = (String) customparams.get(HTTPPROXYUSERNAME);
            String ppassword = (String) customparams.get(HTTPPROXYPASSWORD);
            String pndomain = (String) customparams.get(HTTPPROXYNTLMDOMAIN);		// user domain
            String pnhost = (String) customparams.get(HTTPPROXYNTLMHOST);			// client host
            if ((pusername != null) && (ppassword != null)) {
                // Preemptive sending is set here for both credential types, whereas
                // setWWWAuthentication sets it only for the non-NTLM case.
                client.getParams().setAuthenticationPreemptive(getPreemptiveAuth());
                Credentials cr = null;
                if (pndomain != null) {
                    if (pnhost == null) {
                        pnhost = getHostname();
                    }
                    log.info("Hostname for NTLM: " + pnhost);
                    cr = new NTCredentials(pusername, ppassword, pnhost, pndomain);
                } else {
                    cr = new UsernamePasswordCredentials(pusername, ppassword);
                }
                // The scope uses the proxyhost field, which keeps the auto-detected host when the
                // parameters gave none.
                this.client.getState().setProxyCredentials(new AuthScope(this.proxyhost, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME), cr);
                log.info("HTTP proxy credentials set");
            }
        }
    }

    /**
     * The parameters init left unrecognised; empty until init runs.
     */
    public HashMap getCustomParameters() {
        return customparameters;
    }

    public CustomFileNameMap getCustomFilenameMap() {
        return filenamemap;
    }

    /**
     * Null until init has run.
     */
    public HttpClient getClient() {
        return client;
    }

    /*
     * Abstract methods
     */
    public abstract void begin();

    public abstract void cancel();

    /**
     * Subclasses perform the transfer here, using the client that init configured.
     */
    public abstract Object execute() throws ClientException;
}
