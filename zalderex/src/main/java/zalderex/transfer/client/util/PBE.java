package zalderex.transfer.client.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Password-based encryption of the preferences file (preferences=pbe) and of the
 * option values written as {hex}.
 */
public class PBE {
	private static final Log log = LogFactory.getLog(PBE.class);
	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final byte[] SALT = {(byte)0x5a, (byte)0x61, (byte)0x6c, (byte)0x64, (byte)0x65, (byte)0x52, (byte)0x65, (byte)0x78};
	private static final int ITERATIONS = 20;
	/**
	 * @param conf the program's configuration (the product's own password needs nothing from it)
	 */
	public PBE(Conf conf) {
	}

	/**
	 * @param password the password, or null for the product's own
	 */
	public byte[] cipher(char[] password, byte[] data, int offset, int length) throws Exception {
		return getCipher(Cipher.ENCRYPT_MODE, password).doFinal(data, offset, length);
	}

	/**
	 * @param password the password, or null for the product's own
	 */
	public byte[] decipher(char[] password, byte[] data, int offset, int length) throws Exception {
		return getCipher(Cipher.DECRYPT_MODE, password).doFinal(data, offset, length);
	}

	/**
	 * Deciphers hexadecimal text made by cipher; null when it cannot be deciphered.
	 */
	public String decipherHexString(String hex) {
		String text = null;
		try {
			byte[] data = new byte[hex.length() / 2];
			for(int i=0; i<data.length; i++) {
				data[i] = (byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
			}
			text = new String(decipher(null, data, 0, data.length), StandardCharsets.UTF_8);
		} catch(Exception e) {
			log.error(e);
		}
		return text;
	}

	private Cipher getCipher(int mode, char[] password) throws Exception {
		if(password == null) {
			password = (Conf.PRODUCT + Conf.VERSION).toCharArray();
		}
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, key, new PBEParameterSpec(SALT, ITERATIONS));
		return cipher;
	}
}
