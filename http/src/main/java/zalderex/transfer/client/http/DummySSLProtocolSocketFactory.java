/*
 * Makes the TLS sockets for HTTPS connections from a single SSLContext, built in the constructor
 * around a trust manager whose checks return without throwing. Each createSocket variant asks that
 * context's socket factory for its socket.
 */
package zalderex.transfer.client.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets that accept any server certificate (weakssl=dummy).
 */
public class DummySSLProtocolSocketFactory implements SecureProtocolSocketFactory {
    /**
     * Built once per factory and shared by every socket it makes.
     */
    private SSLContext context = null;

    public DummySSLProtocolSocketFactory() throws Exception {
        context = SSLContext.getInstance("TLS");
        // Null key managers offer no client certificate, and a null random source uses the
        // platform default.
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                // Returns an empty array rather than null, so callers of getAcceptedIssuers get a
                // valid value.
                return new X509Certificate[0];
            }
        } }, null);
    }

    /**
     * Wraps TLS around a socket that is already connected, for example one tunnelled through a
     * proxy.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return context.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return context.getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * The connection params, such as timeouts, are not applied; the call goes to the plain
     * four-argument variant.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
        return createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return context.getSocketFactory().createSocket(host, port);
    }
}
