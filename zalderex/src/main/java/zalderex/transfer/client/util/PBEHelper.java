package zalderex.transfer.client.util;

/**
 * Deciphers option values written as {#ENC#~...}; the page names its class with "pbehelper".
 */
public interface PBEHelper {

	public void init(Conf conf);

	public String decrypt(String text, String extra);
}
