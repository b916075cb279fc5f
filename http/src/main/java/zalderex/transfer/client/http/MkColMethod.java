package zalderex.transfer.client.http;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * WebDAV MKCOL request: makes the folder named by the URI.
 */
public class MkColMethod extends HttpMethodBase {

    public MkColMethod(String uri) {
        super(uri);
    }

    /**
     * HttpMethodBase sends this name as the method of the request line.
     */
    public String getName() {
        return "MKCOL";
    }
}
