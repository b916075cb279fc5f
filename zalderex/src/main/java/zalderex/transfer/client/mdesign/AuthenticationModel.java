package zalderex.transfer.client.mdesign;

/**
 * What the authentication dialog shows and gives back: server, scheme, realm and credentials.
 */
public class AuthenticationModel {
    /**
     * Every field starts null or false. AuthenticationPane.popup fills the string fields and the
     * password from the dialog.
     */
    private String server = null;
    private String scheme = null;
    private String realm = null;
    private String username = null;
    /**
     * The array is stored and returned as given, without a copy.
     */
    private char[] password = null;
    private String domain = null;
    private String host = null;
    /**
     * True selects the HTTP title and keeps the scheme and realm rows in the dialog. False means
     * FTP.
     */
    private boolean http = false;
    /**
     * True selects the proxy title.
     */
    private boolean proxy = false;
    /**
     * True keeps the domain and host rows in the dialog.
     */
    private boolean ntlm = false;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isHttp() {
        return http;
    }

    public void setHttp(boolean http) {
        this.http = http;
    }

    public boolean isProxy() {
        return proxy;
    }

    public void setProxy(boolean proxy) {
        this.proxy = proxy;
    }

    public boolean isNTLM() {
        return ntlm;
    }

    public void setNTLM(boolean ntlm) {
        this.ntlm = ntlm;
    }
}
