/*
 * Lazily created singleton that hands out HttpClient instances. Once setConcurrency stores a
 * positive value, callers share one client whose multithreaded connection manager allows that many
 * connections per host. Before that, or after a non-positive value, each call builds a fresh
 * client.
 */
package zalderex.transfer.client.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpClientFactory {
    private static final Log log = LogFactory.getLog(HttpClientFactory.class);
    private static HttpClientFactory instance = null;
    /**
     * Starts at -1; zero or below makes getClient return unshared clients.
     */
    private int concurrency = -1;
    private HttpClient client = null;
    private MultiThreadedHttpConnectionManager manager = null;

    private HttpClientFactory() {
        manager = new MultiThreadedHttpConnectionManager();
        client = new HttpClient(manager);
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static HttpClientFactory getInstance() {
        if (instance == null) {
            instance = new HttpClientFactory();
        }
        return instance;
    }

    /**
     * Returns the shared pooled client when concurrency is set, otherwise a new client.
     */
    public HttpClient getClient() {
        if (concurrency > 0) {
            return client;
        } else {
            return new HttpClient();
        }
    }

    public void setConcurrency(String value) {
        int old = concurrency;
        if (value != null) {
            if (!value.equals("")) {
                try {
                    // Assigned only after a successful parse, so unparseable text is logged and
                    // leaves the old value; null or "" is ignored outright.
                    concurrency = Integer.parseInt(value);
                    log.debug("Http simultaneous connections = " + concurrency);
                    // Example: "4" sets four connections per host, repeating "4" skips the call,
                    // and "0" or a negative number is stored without changing the manager's limit.
                    if (concurrency > 0 && concurrency != old) {
                        manager.setMaxConnectionsPerHost(concurrency);
                    }
                } catch (NumberFormatException npe) {
                    log.info("Cannot parse concurrency" + npe.getMessage());
                }
            }
        }
    }
}
