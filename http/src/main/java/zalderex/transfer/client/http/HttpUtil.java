package zalderex.transfer.client.http;

import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpUtil {
    private static final Log log = LogFactory.getLog(HttpUtil.class);
    /** US-ASCII character encoding */
    public static final String HTTP_ELEMENT_CHARSET = "US-ASCII";
    /** Default content encoding charset */
    public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";
    public static Proxy proxy = null;

    public static byte[] getAsciiBytes(String data) {
        if (data == null) {
            throw new IllegalArgumentException("Parameter may not be null");
        }
        try {
            // US-ASCII is a charset every JVM must support, so the catch only satisfies the
            // checked exception.
            return data.getBytes(HTTP_ELEMENT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("ASCII support required");
        }
    }

    /**
     * Converts the specified string to a byte array using the given charset,
     * or ISO-8859-1 if none is given.
     *
     * @param data   the string to be encoded
     * @param charset Nullable encoding charset
     * @return The string as a byte array.
     * @throws IllegalArgumentException if data is null
     */
    public static byte[] getContentBytes(String data, String charset) {
        if (data == null) {
            throw new IllegalArgumentException("Parameter may not be null");
        }
        byte[] retval;
        // Null or empty charset falls back to ISO-8859-1.
        if (charset == null || charset.equals("")) {
            charset = DEFAULT_CONTENT_CHARSET;
        }
        try {
            // An unknown charset falls back to ISO-8859-1 and then to the platform default, so a
            // bad charset never throws here.
            retval = data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            //fall back to default charset
            try {
                retval = data.getBytes(DEFAULT_CONTENT_CHARSET);
            } catch (UnsupportedEncodingException e1) {
                //fall back to system
                retval = data.getBytes();
            }
        }
        return retval;
    }

    public static String formURLEncode(String data, String charset) {
        String sData = null;
        try {
            // URLEncoder writes spaces as '+', and a literal '+' already becomes "%2B", so this
            // only changes spaces, e.g. "a b+c" gives "a%20b%2Bc". The result is null if the
            // charset is unsupported.
            sData = URLEncoder.encode(data, charset).replaceAll("[+]", "%20");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        return sData;
    }
}
