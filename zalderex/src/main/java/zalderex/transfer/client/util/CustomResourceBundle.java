package zalderex.transfer.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resources of the UI. A name starting with the internal prefix is read from the class path, any
 * other from the base URL (the applet's document base or code base); internal bundles follow the
 * class path's locale bundles.
 */
public class CustomResourceBundle {
	private static final Log log = LogFactory.getLog(CustomResourceBundle.class);
	private boolean internal = false;
	private String extension = ".properties";
	private URL baseURL = null;
	private String internalPrefix = Conf.INTERNAL;
	private ResourceBundle bundle = null;

	public CustomResourceBundle(boolean internal) {
		this.internal = internal;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
	}

	public void setInternalPrefix(String internalPrefix) {
		this.internalPrefix = internalPrefix;
	}

	public void getBundle(String name) {
		try {
			if(internal) {
				bundle = ResourceBundle.getBundle(name.replace('/', '.'));
			} else {
				InputStream is = null;
				if(name.startsWith(internalPrefix) || baseURL == null) {
					is = getClass().getClassLoader().getResourceAsStream(name + extension);
				} else {
					is = new URL(baseURL, name + extension).openStream();
				}
				if(is != null) {
					try {
						bundle = new PropertyResourceBundle(new InputStreamReader(is, StandardCharsets.UTF_8));
					} finally {
						is.close();
					}
				}
			}
		} catch(MissingResourceException mre) {
			log.error(mre);
		} catch(IOException ioe) {
			log.error(ioe);
		}
	}

	public String getString(String key) throws MissingResourceException {
		if(bundle == null) {
			throw new MissingResourceException("No resources", getClass().getName(), key);
		}
		return bundle.getString(key);
	}
}
