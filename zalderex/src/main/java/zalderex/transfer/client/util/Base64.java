package zalderex.transfer.client.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 coding of the option values ([...]) and of the Basic authorization tokens.
 */
public class Base64 {

	/**
	 * The MIME decoder skips line breaks and other characters outside the Base64 alphabet, and the
	 * decoded bytes are read as UTF-8.
	 */
	public String decode(String text) {
		return new String(java.util.Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}

	public String encodeBase64(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
