/*
 * Holds a transfer client's settings: string parameters in props (keys listed in PARAMS), a
 * resource bundle of UI texts, and preferences persisted to a local file. The central method is
 * getTransferController. It applies proxy and PBE settings, loads resources and preferences, and
 * picks a transfer class from the mode. It then unwraps base64 or PBE-wrapped values and pushes
 * every setting into the controller, calls init, and may start monitor threads. Callers fill props
 * through getProperties, and set the document and code base, before calling getTransferController.
 * Several public static fields, such as PBEBEGIN, PBEEND and REDIRECTPARAMNAME, are overwritten by
 * instance methods, so a change made through one Conf is seen by every other.
 */
package zalderex.transfer.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FolderMonitor;
import zalderex.transfer.client.core.Monitor;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferFactory;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instance state is built in the constructor; the static strings act as shared defaults and lookup
 * keys for the whole client.
 */
public class Conf {
	private static final Log log = LogFactory.getLog(Conf.class);
	public static final String PRODUCT = "ZaldeRex";
	public static final String VERSION = "3.3";
	public static final String BUILD = "FINAL.001";
	public static final String HOMEPAGE = "http://www.vendor.example";
	/**
	 * Public and non-final, so other code can replace the line separator for every instance.
	 */
	public static String CR = "\n";
	/**
	 * While true, getTransferController never sets up the folder monitor, even when "dirmonitor"
	 * is given.
	 */
	public static boolean SAFE = true;
	public static final String INTERNAL = "zalderex/";
	public static String UA = PRODUCT;
	/**
	 * BASE64BEGIN and BASE64END are the single characters decodeBase64 looks for at both ends of a
	 * value; doubled, they mark a value whose two outer characters on each side are stripped.
	 */
	public static String BASE64BEGIN = "[";
	public static String BASE64END = "]";
	/**
	 * Replaced by the two characters of the "pbedelimiter" parameter in getTransferController;
	 * decodePBE only handles values wrapped in these.
	 */
	public static String PBEBEGIN = "{";
	public static String PBEEND = "}";
	/**
	 * A PBE-wrapped value whose inner text starts with this flag goes to the PBEHelper instead of
	 * the built-in PBE cipher.
	 */
	public static String PBECUSTOMFLAG = "#ENC#~";
	/**
	 * HTTPUPLOADMODE, FTPUPLOADMODE and ARCHIVER are fully qualified class names. The first two
	 * are passed to TransferFactory when "mode" selects HTTP(S) or FTP(S). ARCHIVER replaces a
	 * "preprocessingfilter" value of "archiver".
	 */
	public static String HTTPUPLOADMODE = "zalderex.transfer.client.http.HTTPUploadTransfer";
	public static String FTPUPLOADMODE = "zalderex.transfer.client.ftp.FTPUploadTransfer";
	public static String ARCHIVER = "zalderex.transfer.client.core.ArchiveFilter";
	/**
	 * System property names written or removed from the "socksproxyport" and "socksproxyhost"
	 * parameters.
	 */
	public static String SOCKSPROXYPORT = "socksProxyPort";
	public static String SOCKSPROXYHOST = "socksProxyHost";
	/**
	 * Subfolder, relative to the temp or home directory, for the preferences file; when empty the
	 * file sits directly in that directory.
	 */
	public static String PREFERENCESFOLDER = "";
	public static String PREFERENCESFILE = "zalderex.ini";
	/**
	 * Parameter holding a comma-separated list of filter keys; each key k is then looked up as the
	 * property "k" + "filter".
	 */
	public static String TEMPLATEFILTER = "additionalfilterid";
	public static String TEMPLATEITEM = "item";
	public static String ALTERNATEBASE = "alternatebase";
	// supported parameters
	public static String[] PARAMS = {
		"base64","hidebar","hideprogress","hideinfo","resetprogressbar",
		"startdir","startfilename","authentication","systemvars",ALTERNATEBASE,
		"url","tmpfolder","whitelist","maxsize","minsize","maxfiles","maxfilesfiltered","regfile",
		"locale","resources","hiddenfile","fullmaxsize","ziponfly","username","password",
		"source","target","ext","template","templatescope","zipmaxsize","dirmonitor","blacklist","zipignorelist","zipfolder",
		"threaded","freezeui","monitor","inputstream","retry","retrydelay",
		"preprocessingfilter","preprocessingfilterproperties","preprocessingfilterparam1","preprocessingfiltervalue1","preprocessingfilterparam2","preprocessingfiltervalue2","preprocessingfilterparam3","preprocessingfiltervalue3","preprocessingfilterparam4","preprocessingfiltervalue4",
		"preprocessingfilterparam5","preprocessingfiltervalue5","preprocessingfilterparam6","preprocessingfiltervalue6","preprocessingfilterparam7","preprocessingfiltervalue7","preprocessingfilterparam8","preprocessingfiltervalue8","preprocessingfilterparam9","preprocessingfiltervalue9",
		"preprocessingfilterparam10","preprocessingfiltervalue10","preprocessingfilterparam11","preprocessingfiltervalue11","preprocessingfilterparam12","preprocessingfiltervalue12","preprocessingfilterparam13","preprocessingfiltervalue13","preprocessingfilterparam14","preprocessingfiltervalue14","preprocessingfilterparam15","preprocessingfiltervalue15","preprocessingfilterparam16","preprocessingfiltervalue16",
		"filter","filterproperties","filterparam1","filtervalue1","filterparam2","filtervalue2","filterparam3","filtervalue3","filterparam4","filtervalue4",
		"filterparam5","filtervalue5","filterparam6","filtervalue6","filterparam7","filtervalue7","filterparam8","filtervalue8","filterparam9","filtervalue9",
		"filterparam10","filtervalue10","filterparam11","filtervalue11","filterparam12","filtervalue12","filterparam13","filtervalue13","filterparam14","filtervalue14","filterparam15","filtervalue15","filterparam16","filtervalue16",
		TEMPLATEFILTER,"filterchain",
		"preferences","mjv","mjvforward","mjvforwardtarget","mjvmac","mjvforwardmac","mjvforwardtargetmac","menu.color.foreground","menu.color.background",
		"browse","overwrite","resume","checksum","localeresources","localeresourcesextension","pbedelimiter","pbehelper","pbehelperextra",
		"identifierinit","metascope","metadata","verbosemode","preemptiveauth","modeprefix","overwritewarn","transferui","transferuiresources","transferuiproperties",
		"maincontainer","maincontainerontop","transferuicustomresources","transferuiparam1","transferuivalue1","transferuiparam2","transferuivalue2","transferuiparam3","transferuivalue3","transferuiparam4",
		"transferuivalue4","transferuiparam5","transferuivalue5","transferuiparam6","transferuivalue6","transferuiparam7","transferuivalue7","transferuiparam8","transferuivalue8","transferuiparam9",
		"transferuivalue9","transferuiparam10","transferuivalue10","transferuiparam11","transferuivalue11","transferuiparam12","transferuivalue12","transferuiparam13","transferuivalue13","transferuiparam14",
		"transferuivalue14","transferuiparam15","transferuivalue15","transferuiparam16","transferuivalue16","uihelper","uihelperresources","uihelperproperties",
		"uihelperparam1","uihelpervalue1","uihelperparam2","uihelpervalue2","progress.bar.color.background","progress.bar.color.foreground",
		"width","height","progress.button.cancel.color.background","progress.button.cancel.color.foreground","taskoutput.color.foreground","taskoutput.color.background",
		"filechooserwhitelist","filechooserpattern","socksproxyport","socksproxyhost","concurrency","paralleltransfers","paralleltransfersnicedelay","cancelparalleltransfersonfailure","auto",
		"sm","encoder","buffersize","cancelonstop","paramfile","encoding","chunksize","chunkmode","post","postparameters","policy","hidden",
		"status","statusparameters","mode","splitinfo","folderdepth","timeout","forward","forwardtarget","forwardparameters",
		"param1","value1","param2","value2","param3","value3","param4","value4","param5","value5","param6","value6",
		"param7","value7","param8","value8","param9","value9","param10","value10","param11","value11","param12","value12","param13","value13","param14","value14","param15","value15","param16","value16"
	};
	// supported template filter parameters
	public static String[] TEMPLATEFILTERPARAMS = {
		"filter","filterproperties","filterparam1","filtervalue1","filterparam2","filtervalue2","filterparam3","filtervalue3","filterparam4","filtervalue4",
		"filterparam5","filtervalue5","filterparam6","filtervalue6","filterparam7","filtervalue7","filterparam8","filtervalue8","filterparam9","filtervalue9",
		"filterparam10","filtervalue10","filterparam11","filtervalue11","filterparam12","filtervalue12","filterparam13","filtervalue13","filterparam14","filtervalue14","filterparam15","filtervalue15","filterparam16","filtervalue16"
	};
	// Extension and MIME Type Mapping attributes
	public static String MIMETYPES = "image/jpeg:.jpg;image/jpeg:.jpeg;image/jpeg:.jpe;image/gif:.gif;image/png:.png;image/bmp:.bmp;image/tiff:.tiff;audio/mpeg:.mp3;audio/x-wav:.wav;audio/x-ms-wma:.wma;application/ogg:.ogg;audio/midi:.mid;audio/amr:.amr;audio/aiff:.aiff;audio/mp4:.m4a;audio/x-mpegurl:.m3u;audio/mpeg:.m2a;audio/s3m:.s3m;audio/aac:.aac;video/quicktime:.qt;video/quicktime:.mov;video/mpeg:.mpg;video/3gpp:.3gp;video/mp4:.mp4;video/x-ms-asf:.asf;video/avi:.avi;video/x-ms-wmv:.wmv;video/divx:.divx;video/x-matroska:.mkv;application/pdf:.pdf;application/vnd.ms-powerpoint:.ppt;application/vnd.ms-powerpoint:.pptx;application/vnd.ms-excel:.xls;application/vnd.ms-excel:.xlsx;application/msword:.doc;application/msword:.docx;application/rtf:.rtf;text/plain:.txt;text/html:.html;text/html:.htm;text/csv:.csv;text/css:.css;text/plain:.js;text/plain:.properties;text/plain:.php;text/plain:.asp;text/plain:.jsp;text/plain:.aspx;text/plain:.cfm;text/plain:.c;text/plain:.java;text/plain:.log;text/plain:.cpp;text/xml:.xml;text/calendar:.ics;text/calendar:.ical;application/zip:.zip;application/x-gzip:.gz;application/x-rar-compressed:.rar;application/java-archive:.jar;application/tar:.tar;application/x-cpio:.cpio;application/x-unix-archive:.ar;application/bzip2:.bz2;application/vnd.android.package-archive:.apk";
	/**
	 * Overwritten from the bundle key "redirect.paramname" each time resources load, for all
	 * instances.
	 */
	public static String REDIRECTPARAMNAME = "filename";
	public static String SIZEPARAMNAME = "filesize";
	public static String DATEPARAMNAME = "filedate";
	public static String STATUSPARAMNAME = "status";
	/**
	 * Parameters given by the caller; empty until filled through getProperties().
	 */
	private Properties props = null;
	/**
	 * Values persisted between runs; loadPreferences fills it and savePreferences writes it back
	 * with a "version" entry.
	 */
	private Properties preferences = null;
	/**
	 * Null until loadResources runs; getResource returns null while it is null.
	 */
	private CustomResourceBundle bundle = null;
	private Font font = null;
	private Base64 base64 = null;
	private URL codebase = null;
	private URL documentbase = null;
	/**
	 * Maps each Container to the enabled state it had when freezeUI first recorded it, so
	 * unfreezing can restore that state.
	 */
	private HashMap uistatus = null;
	private Monitor monitor = null;
	private FolderMonitor dirMonitor = null;
	private HashMap shared = null;
	/**
	 * Counter handed out by getNextIdentifier; the "identifierinit" parameter resets it.
	 */
	private long identifier = 0;
	/**
	 * Set only when "pbehelper" names a class that could be instantiated; decodePBE falls back to
	 * the built-in PBE while it is null.
	 */
	private PBEHelper pbeHelper = null;
	
	/**
	 * A non-null name loads resources first. props is still null at that point, so getProperty
	 * returns null and the non-locale bundle branch is taken. Both bases are also still null, so
	 * that bundle gets a null base URL. props is then replaced by a new, empty Properties.
	 */
	public Conf(String resources) {
		if(resources != null) {
			this.loadResources(resources);
		}
		props = new Properties();
		preferences = new Properties();
		uistatus = new HashMap();
		base64 = new Base64();
		shared = new HashMap();
	}
	
	/**
	 * Returns null for a null key; a missing key also yields null.
	 */
	public String getProperty(String key) {
		String value = null;
		if(props != null && key != null) {
			value = props.getProperty(key);
		}
		return value;
	}

	public Properties getProperties() {
		return props;
	}

	public Properties getPreferences() {
		return preferences;
	}
	
	public HashMap getShared() {
		return shared;
	}

	/**
	 * Sets commons-logging SimpleLog levels through system properties. The client logger name is
	 * INTERNAL without its trailing slash, so "zalderex/" becomes "zalderex". "none" keeps only
	 * fatal messages there, "debug" adds HTTP client headers, and "trace" also raises the default
	 * log level. Any other value, or no value, changes nothing.
	 */
	public void initVerboseMode() {
		String verboseMode = this.getProperty("verbosemode");
		if(verboseMode != null) {
			if(verboseMode.equalsIgnoreCase("none")) {
				System.setProperty("org.apache.commons.logging.simplelog.log."+Conf.INTERNAL.substring(0, Conf.INTERNAL.length()-1), "fatal");
			} else if(verboseMode.equalsIgnoreCase("debug")) {
			    System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
			    System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");
				System.setProperty("org.apache.commons.logging.simplelog.log."+Conf.INTERNAL.substring(0, Conf.INTERNAL.length()-1), "debug");
			} else if(verboseMode.equalsIgnoreCase("trace")) {
				System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "debug");
			    System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
			    System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");
				System.setProperty("org.apache.commons.logging.simplelog.log."+Conf.INTERNAL.substring(0, Conf.INTERNAL.length()-1), "debug");
			}
		}
	}
	
	/**
	 * Takes comma-separated key=value pairs and sets each as a system property. The split is at
	 * the first '=', so "a=1,b=x=y" sets a to "1" and b to "x=y". Tokens with no '=', a leading
	 * '=' or an empty value are skipped. A failure on one token is logged and the rest still
	 * apply.
	 */
	public void setSystemVars(String systemVars) {
		if(systemVars != null && systemVars.length() > 0) {
			StringTokenizer st = new StringTokenizer(systemVars, ",");
			while(st.hasMoreTokens()) {
				String token = st.nextToken();
				try {
					int idx = token.indexOf("=");
					if(idx > 0) {
						String key = token.substring(0, idx);
						String value = token.substring(idx+1, token.length());
						if(key != null && key.length() > 0 && value != null && value.length() > 0) {
							log.info("System variable added: "+key+"="+value);
							System.setProperty(key, value);
						}
					}
				} catch(Exception e) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * Reads the whole preferences file into a buffer sized from the file length. If "preferences"
	 * is "pbe", the bytes are deciphered before parsing. Loaded content without a "version" key is
	 * discarded, so only files written by savePreferences are kept. Errors are logged and leave
	 * the map as it was or empty; the stream is always closed.
	 */
	public void loadPreferences() {
		File f = getPreferencesFile();
		if(f != null && f.exists()) {
			FileInputStream fis = null;
			try {
				byte[] buffer = new byte[(int)f.length()];
				fis = new FileInputStream(f);
				fis.read(buffer);
				// Check for PBE
				if(getProperty("preferences").equalsIgnoreCase("pbe")) {
					PBE pbe = new PBE(this);
					// Decipher status
					buffer = pbe.decipher(null, buffer, 0, buffer.length);
				}
				// Parsing from the in-memory buffer lets the deciphered bytes be read the same way
				// as plain ones.
				preferences.load(new ByteArrayInputStream(buffer));
				// check properties
				if(preferences.getProperty("version") == null) {
					preferences.clear();
				}
			} catch(Exception e) {
				log.error(e);
			} finally {
				try {
					if(fis != null) {
						fis.close();
					}
				} catch(IOException ioe) {
					log.error(ioe);
				}
			}
		}
	}
	
	/**
	 * Does nothing unless the "preferences" parameter is present. The "version" stamp is what
	 * loadPreferences requires to keep the data. The properties are serialized to memory first so
	 * that, in "pbe" mode, the whole text is ciphered before being written. Errors are logged, not
	 * thrown.
	 */
	public void savePreferences() {
		File f = getPreferencesFile();
		if(f != null && getProperty("preferences") != null) {
			FileOutputStream fos = null;
			try {
				preferences.setProperty("version", Conf.VERSION);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				preferences.store(bos, null);
				byte[] buffer = bos.toByteArray();
				// Check for PBE
				if(getProperty("preferences").equalsIgnoreCase("pbe")) {
					PBE pbe = new PBE(this);
					// Cipher status
					buffer = pbe.cipher(null, buffer, 0, buffer.length);
				}
				fos = new FileOutputStream(f);
				fos.write(buffer);
			} catch(Exception e) {
				log.error(e);
			} finally {
				try {
					if(fos != null) {
						fos.close();
					}
				} catch(IOException ioe) {
					log.error(ioe);
				}
			}
		}
	}
	
	/**
	 * Uses java.io.tmpdir, or user.home when os.name contains "mac". Backslashes become forward
	 * slashes and a trailing slash is added, so a tmpdir of "C:\Temp" gives
	 * "C:/Temp/zalderex.ini". A non-empty PREFERENCESFOLDER is appended and created if missing.
	 * Returns null when the base directory property is null or empty.
	 */
	private File getPreferencesFile() {
		File f = null;
		String folder = System.getProperty("java.io.tmpdir");
		String os = System.getProperty("os.name");
		if(os != null && os.toLowerCase().indexOf("mac") != -1) {
			folder = System.getProperty("user.home");
		}
		if(folder != null && folder.length() > 0) {
			folder = folder.replace('\\', '/');
			if(!folder.endsWith("/")) {
				folder += "/";
			}
			if(Conf.PREFERENCESFOLDER != null && Conf.PREFERENCESFOLDER.length() > 0) {
				folder += Conf.PREFERENCESFOLDER;
				if(!folder.endsWith("/")) {
					folder += "/";
				}
				File tmp = new File(folder);
				if(!tmp.exists()) {
					tmp.mkdirs();
				}
			}
			f = new File(folder + Conf.PREFERENCESFILE);
		}
		return f;
	}
	
	/**
	 * Post-increment: with identifier at 5 this returns 5 and leaves 6. The method is not
	 * synchronized.
	 */
	public long getNextIdentifier() {
		return identifier++;
	}

    /**
     * Parses a hex RGB string without prefix, so "FF0000" gives red. A value such as "#FF0000"
     * fails to parse and yields null, as does a null input.
     */
    public Color getColor(String color) {
    	Color c = null;
    	if(color != null) {
			try {
				c = new Color(Integer.parseInt(color,16));
			} catch (NumberFormatException nfe) {
				// no nothing
			}
    	}
    	return c;
    }

    public Font loadFont(String font, int size) {
    	return this.loadFont(font, size, Conf.INTERNAL);
    }

    /**
     * A size of zero or less becomes 12, which covers the -1 that getLong returns when "font.size"
     * is absent. A name starting with the prefix is read from the class loader. Otherwise it is
     * resolved against the document base, or read from the class loader when there is no document
     * base. A missing stream, a bad font or an I/O error is logged at debug level and gives null.
     */
    public Font loadFont(String font, int size, String prefix) {
    	Font f = null;
		if(font != null) {
	    	if(size <= 0) {
	    		size = 12;
	    	}
			InputStream is = null;
			try {
				// ClassLoader
				if(prefix != null && font.startsWith(prefix)) {
					is = getClass().getClassLoader().getResourceAsStream(font);
				} else {
					// DocumentBase
					if(this.getDocumentbase() != null) {
					   URL url = new URL(this.getDocumentbase(), font);
					   is = url.openStream();
				    } else {
						// ClassLoader
						is = getClass().getClassLoader().getResourceAsStream(font);
				    }
				}
				if(is == null) {
					throw new FileNotFoundException(font);
				}
			    f = Font.createFont(Font.TRUETYPE_FONT, is);
			    f = f.deriveFont(size * 1.0f);
			} catch (FontFormatException e) {
				log.debug("Cannot load font", e);
			} catch (IOException e) {
				log.debug("Cannot load font", e);
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						log.debug(e);
					}
				}
			}
		}
		return f;
    }
    
    /**
     * Looks up bundle keys prefix+".icon", ".icon.over" and ".icon.disabled"; nothing changes when
     * the main icon is missing. A button without text loses its border, margin and content fill,
     * so only the image shows. The over icon serves as both the pressed and the rollover icon.
     */
    public void loadImageButton(JButton button, String prefix) {
    		// check for existing icons
    		ImageIcon icon = this.loadIcon(this.getResource(prefix+".icon"));
    		if(icon != null) {
    			// no text
    			if(button.getText() == null || button.getText().length() == 0) {
    				button.setFocusPainted(false);
    				button.setContentAreaFilled(false);
    				button.setBorder(null);
    				button.setBorderPainted(false);
    				button.setMargin(new Insets(0,0,0,0));
    			}
    			// set main icon
    			button.setIcon(icon);
    			// check for over icon
    			icon = this.loadIcon(this.getResource(prefix+".icon.over"));
    			if(icon != null) {
    				// set over icon 
    				button.setPressedIcon(icon);
    				button.setRolloverIcon(icon);
    			}
    			// check for disabled icon
    			icon = this.loadIcon(this.getResource(prefix+".icon.disabled"));
    			if(icon != null) {
    				// set disabled icon 
    				button.setDisabledIcon(icon);
    			}
    		}
	}
    
    /**
     * Replaces every UIManager default whose value is a FontUIResource with the one given font, at
     * its single size; a null font changes nothing.
     */
    public void loadFontUIResource(Font font) {
    	if(font != null) {
	        FontUIResource fr = new FontUIResource(font);
	        for (java.util.Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
	          Object key = keys.nextElement();
	          if (UIManager.get(key) instanceof FontUIResource) {
	            UIManager.put(key, fr);
	          }
	        }
    	}
    }

    /**
     * "lookandfeel" set to "auto" uses the platform look and feel; any other value is taken as a
     * look-and-feel class name, and failures are logged. Each colour or file-chooser text is
     * applied only when its bundle key exists.
     */
    public void loadUIResources() {
    	String lookAndFeel = this.getResource("lookandfeel");
    	if(lookAndFeel != null) {
	        try {
	        	if(lookAndFeel.equalsIgnoreCase("auto")) {
	        		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	        	} else {
		        	UIManager.setLookAndFeel(lookAndFeel);
	        	}
	        } catch(Exception e) {
	        	log.error(e);
	        }
    	}
    	String color = this.getResource("progress.bar.color.selection.background");
    	if(color != null) {
    	    UIManager.put("ProgressBar.selectionBackground", this.getColor(color));
    	}
    	color = this.getResource("progress.bar.color.selection.foreground");
    	if(color != null) {
    	    UIManager.put("ProgressBar.selectionForeground", this.getColor(color));
    	}
    	color = this.getResource("progress.button.cancel.disabled.color");
    	// The cancel button's disabled colour falls back to the select button's key when the first
    	// is absent.
    	if(color == null) {
    		color = this.getResource("progress.button.select.disabled.color");
    	}
    	if(color != null) {
    	    UIManager.put("Button.disabledText", this.getColor(color));
    	}
    	color = this.getResource("menu.color.selection.background");
    	if(color != null) {
    	    UIManager.put("Menu.selectionBackground", this.getColor(color));
    	    UIManager.put("MenuItem.selectionBackground", this.getColor(color));
    	}
    	String filechooser = this.getResource("filechooser.dialog.open.button");
    	if(filechooser != null) {
    	    UIManager.put("FileChooser.openButtonText", filechooser);
    	}
    	filechooser = this.getResource("filechooser.dialog.open.button.tooltip");
    	if(filechooser != null) {
    	    UIManager.put("FileChooser.openButtonToolTipText", filechooser);
    	}
    	filechooser = this.getResource("filechooser.dialog.cancel.button");
    	if(filechooser != null) {
    	    UIManager.put("FileChooser.cancelButtonText", filechooser);
    	}
    	filechooser = this.getResource("filechooser.dialog.cancel.button.tooltip");
    	if(filechooser != null) {
    	    UIManager.put("FileChooser.cancelButtonToolTipText", filechooser);
    	}
    }
    
    /**
     * Returns -1 for null or unparsable text, the same value as a literal "-1"; the size, count
     * and timing settings in getTransferController receive -1 in those cases.
     */
    public long getLong(String text) {
    	long l = -1;
    	if(text != null) {
			try {
				l = Long.parseLong(text);
			} catch (NumberFormatException nfe) {
				// no nothing
			}
    	}
    	return l;
    }
    
    /**
     * Only "right" and "center" (any case) change the result; null and every other value give
     * LEFT.
     */
    public int getAlignment(String alignment) {
    	int a = JLabel.LEFT;
		if(alignment != null) {
			if(alignment.equalsIgnoreCase("right")) {
				a = JLabel.RIGHT;
			} else if(alignment.equalsIgnoreCase("center")) {
				a = JLabel.CENTER;
			} else {
				a = JLabel.LEFT;
			}
		}
		return a;
    }
    
    public synchronized String getFormattedMessage(String pattern, Object[] args) {
    	return MessageFormat.format(pattern, args);
    }

	/**
	 * Maps known ClientException messages to bundle keys and a single {0} argument. "max size
	 * exceeded", "compressed max size exceeded" and "full max size exceeded" share one key but
	 * fill {0} from "maxsize", "zipmaxsize" or "fullmaxsize". For example, a "maxsize" of "1000"
	 * turns the pattern's {0} into 1000. Other known messages pass the exception's extended
	 * message. An unknown message uses the generic failure text with the message itself. The
	 * result is null when the chosen key is missing from the bundle.
	 */
	public String getErrorMessage(ClientException ce) {
    	String message = null;
		if(ce != null) {
    		Object[] data = new Object[1];
	    	String errormessage = getResource("taskoutput.upload.failed");
	    	if(ce.getMessage().equals("server error")) {
	    		errormessage = getResource("taskoutput.upload.failed.server.error");
	    		data[0] = ce.getExtMessage();
	    	} else if(ce.getMessage().equals("max size exceeded")) {
	    		errormessage = getResource("taskoutput.upload.failed.maxsize.error");
	    		data[0] = getProperty("maxsize");
	    	} else if(ce.getMessage().equals("compressed max size exceeded")) {
	    		errormessage = getResource("taskoutput.upload.failed.maxsize.error");
	    		data[0] = getProperty("zipmaxsize");
	    	} else if(ce.getMessage().equals("full max size exceeded")) {
	    		errormessage = getResource("taskoutput.upload.failed.maxsize.error");
	    		data[0] = getProperty("fullmaxsize");
	    	} else if(ce.getMessage().equals("min size no reached")) {
	    		errormessage = getResource("taskoutput.upload.failed.minsize.error");
	    		data[0] = getProperty("minsize");
	    	} else if(ce.getMessage().equals("extension not allowed")) {
	    		errormessage = getResource("taskoutput.upload.failed.whitelist.error");
	    		data[0] = ce.getExtMessage();
	    	} else if(ce.getMessage().equals("hidden file not allowed")) {
	    		errormessage = getResource("taskoutput.upload.failed.hidden.error");
	    		data[0] = ce.getExtMessage();
	    	} else if(ce.getMessage().equals("directories not allowed")) {
	    		errormessage = getResource("taskoutput.upload.failed.filesonly.error");
	    		data[0] = ce.getExtMessage();
	    	} else if(ce.getMessage().equals("max files exceeded")) {
	    		errormessage = getResource("taskoutput.upload.failed.maxfiles.error");
	    		data[0] = ce.getExtMessage();
	    	} else if(ce.getMessage().equals("overwrite not allowed")) {
	    		errormessage = getResource("taskoutput.upload.failed.overwrite.error");
	    		data[0] = ce.getExtMessage();
	    	} else {
	    		data[0] = ce.getMessage();
	    	}
	    	if(errormessage != null) {
		        message = getFormattedMessage(errormessage, data);
	    	}
		}
		return message;
	}

    /**
     * Returns null when no bundle is loaded or the key is missing, rather than throwing
     * MissingResourceException.
     */
    public String getResource(String key) {
    	String value = null;
    	try {
    		if(bundle != null) {
    			value = bundle.getString(key);
    		}
		} catch(MissingResourceException mre) {
			// ignore
		}
    	return value;
    }
    
    public Font getFont() {
    	return font;
    }
    
    public void loadResources(String filename) {
    	this.loadResources(filename, null);
    }
    
    /**
     * With "localeresources" set to "true" the bundle uses its internal resources. Otherwise it
     * gets the optional "localeresourcesextension" and a base URL: the document base, or the code
     * base when that is null. After loading, the font, the global UI defaults and the shared
     * REDIRECTPARAMNAME are refreshed from the new bundle. A later call with other resources
     * therefore changes them for the whole application.
     */
    public void loadResources(String filename, String prefix) {
		String localeResources = getProperty("localeresources");
		if(localeResources != null && localeResources.equalsIgnoreCase("true")) {
			// Load internal resources
			bundle = new CustomResourceBundle(true);
		} else {
			bundle = new CustomResourceBundle(false);
			// Set extension
			String extension = getProperty("localeresourcesextension");
			if(extension != null) {
				bundle.setExtension(extension);
			}
		    // Check for a valid documentBase
		    if(this.getDocumentbase() != null) {
		    	bundle.setBaseURL(this.getDocumentbase());
		    } else {
		    	bundle.setBaseURL(this.getCodebase());
		    }
		}
		if(prefix != null && prefix.length() > 0) {
			bundle.setInternalPrefix(prefix);
		}
		bundle.getBundle(filename);
		if(bundle != null) {
	    	// Load font face and size
		    font = loadFont(this.getResource("font.face"), (int)getLong(this.getResource("font.size")));
		    // Load font UIResource
		    loadFontUIResource(font);
		    // UIResources
		    loadUIResources();
	    	String value = getResource("redirect.paramname");
	    	if(value != null) {
	    		Conf.REDIRECTPARAMNAME = value;
	    	}
		}
    }

    public ImageIcon loadIcon(String filename) {
    	return this.loadIcon(filename, Conf.INTERNAL);
    }

    /**
     * A name starting with the prefix is read from the classpath with a leading "/" so it resolves
     * from the classpath root; read errors are logged and give null. Any other name goes through
     * getResourceURL, and ImageIcon loads it from that URL.
     */
    public ImageIcon loadIcon(String filename, String prefix) {
    	ImageIcon icon = null;
		if(filename != null) {
			// ClassLoader resource forward
			if(prefix != null && filename.startsWith(prefix)) {
				InputStream is = null;
				try {
					is = this.getClass().getResourceAsStream("/"+filename);
					if(is != null) {
						BufferedImage img = ImageIO.read(is);
						icon = new ImageIcon(img);
					}
				} catch(Exception e) {
					log.error(e.getMessage(), e);
				} finally {
					try {
						if(is != null) {
					    	is.close();
						}
					} catch(IOException e) {
						// no-op
					}
				}
			} else {
				URL u = getResourceURL(filename, prefix);
				if(u != null) {
					icon = new ImageIcon(u);
				}
			}
		}
		return icon;
    }

    /**
     * A prefixed name, or any name when there is no document base, is looked up on the classpath
     * from its root. Otherwise the name is resolved relative to the document base, and a malformed
     * result is logged and gives null.
     */
    public URL getResourceURL(String filename, String prefix) {
    	URL url = null;
		if(filename != null) {
			// ClassLoader resource forward
			if(prefix != null && filename.startsWith(prefix)) {
				url = this.getClass().getResource("/"+filename);
			} else {
			    // Check for a valid documentBase
			    if(this.getDocumentbase() != null) {
			   	   try {
			           url = new URL(this.getDocumentbase(), filename);
				   } catch (MalformedURLException e) {
				       log.error(e);
				   }
				// application mode
			    } else {
					url = this.getClass().getResource("/"+filename);
			    }
			}
		}
		return url;
    }
    
    public CustomResourceBundle getBundle() {
    	return bundle;
    }
    
    public Base64 getBase64() {
    	return base64;
    }
    
	/**
	 * Synchronized because it rewrites shared static delimiters, system properties and the
	 * identifier. The order matters: the PBE delimiters and helper must be set before any
	 * decodePBE call below. Resources and preferences load before the URL and credentials are
	 * read, since those fall back to bundle values. The controller must be fully configured before
	 * init().
	 */
	public synchronized TransferController getTransferController(String mode) {
		// Advanced parameters handling
		String pbedelimiter = getProperty("pbedelimiter");
		// Only an exactly two-character value is used, as the opening and closing delimiters;
		// anything else keeps the current ones.
		if(pbedelimiter != null && pbedelimiter.length() == 2) {
			PBEBEGIN = pbedelimiter.substring(0, 1);
			PBEEND = pbedelimiter.substring(1, 2);
		}
		if(getProperty("pbehelper") != null) {
			pbeHelper = getPBEHelper(getProperty("pbehelper"));
			if(pbeHelper != null) {
				pbeHelper.init(this);
			}
		}
		String socksproxyhost = getProperty("socksproxyhost");
		String socksproxyport = getProperty("socksproxyport");
		// An empty host or port value removes the matching system property; null leaves it
		// untouched.
		if(socksproxyhost != null) {
			if(socksproxyhost.equals("")) {
			    System.getProperties().remove(Conf.SOCKSPROXYHOST);
			} else {
				System.setProperty(Conf.SOCKSPROXYHOST, socksproxyhost);
			}
		}
		if(socksproxyport != null) {
			if(socksproxyport.equals("")) {
			    System.getProperties().remove(Conf.SOCKSPROXYPORT);
			} else {
				System.setProperty(Conf.SOCKSPROXYPORT, socksproxyport);
			}
		}
		String resources = getProperty("resources");
		if(resources != null) {
			loadResources(resources);
		}
		if(getProperty("preferences") != null) {
			loadPreferences();
		}
		// Supported protocols
		String upMode = null;
		// An explicit mode argument wins. Otherwise "ftp"/"ftps" select the FTP class,
		// "http"/"https" or no value select HTTP, and any other value is used directly as a class
		// name.
		if(mode == null) {
			upMode = HTTPUPLOADMODE;
			String mode2 = getProperty("mode");
			if(mode2 != null) {
				if(mode2.equalsIgnoreCase("ftp")) {
					upMode = FTPUPLOADMODE;
				} else if(mode2.equalsIgnoreCase("ftps")) {
					upMode = FTPUPLOADMODE;
				} else if(mode2.equalsIgnoreCase("http")) {
					upMode = HTTPUPLOADMODE;
				} else if(mode2.equalsIgnoreCase("https")) {
					upMode = HTTPUPLOADMODE;
				} else {
					upMode = mode2;
				}
			}
		} else {
			upMode = mode;
		}
		TransferController tController = TransferFactory.getInstance().getTransferController(upMode);
		tController.setRawConf(this);
		// The "url" parameter takes precedence over the bundle's "url"; username and password fall
		// back to the bundle the same way below.
		String operationUrl = getProperty("url");
		if(operationUrl == null) {
			operationUrl = this.getResource("url");
		}
		String sourceParam = getProperty("source");
		String targetParam = getProperty("target");
		String extParam = getProperty("ext");
		String usernameParam = getProperty("username");
		String passwordParam = getProperty("password");
		if(usernameParam == null) {
			usernameParam = this.getResource("username");
		}
		if(passwordParam == null) {
			passwordParam = this.getResource("password");
		}
		String tmpDir = getProperty("tmpfolder");
		String whiteList = getProperty("whitelist");
		String blackList = getProperty("blacklist");
		String zipIgnoreList = getProperty("zipignorelist");
		String zipFolder = getProperty("zipfolder");
		String policy = getProperty("policy");
		String hidden = getProperty("hiddenfile");
		String zipOnFly = getProperty("ziponfly");
		String fpreprocessing = getProperty("preprocessingfilter");
		if(fpreprocessing != null && fpreprocessing.equalsIgnoreCase("archiver")) {
			fpreprocessing = Conf.ARCHIVER;
		}
		String filter = getProperty("filter");
		String altfilters = getProperty(Conf.TEMPLATEFILTER);
		String filterChain = getProperty("filterchain");
		String template = getProperty("template");
		String templateScope = getProperty("templatescope");
		String overwrite = getProperty("overwrite");
		String resume = getProperty("resume");
		String overwriteWarn = getProperty("overwritewarn");
		String authentication = getProperty("authentication");
		String metaScope = getProperty("metascope");
		String metadata = getProperty("metadata");
		// Set upload properties
		try {
			String url = decodeBase64(decodePBE(operationUrl));
			if(url != null && url.toLowerCase().startsWith("ftps://")) {
				url = "ftp://"+url.substring(7, url.length());
			}
			if(url != null && url.toLowerCase().startsWith("sftp://")) {
				url = "ftp://"+url.substring(7, url.length());
			}
			if(url != null && url.toLowerCase().startsWith("scp://")) {
				url = "ftp://"+url.substring(6, url.length());
			}
			tController.setServerUrl(new URL(url));
		} catch (MalformedURLException me) {
			log.error(me);
		}
		// Each comma-separated target is trimmed and decoded; with no "target" parameter the
		// single target is the decoded operation URL.
		ArrayList tlist = new ArrayList();
		if(targetParam != null) {
			StringTokenizer st = new StringTokenizer(targetParam, ",");
		    while (st.hasMoreTokens()) {
		        String tgt = st.nextToken().trim();
				tlist.add(decodeBase64(decodePBE(tgt)));
		    }
		} else {
			tlist.add(decodeBase64(decodePBE(operationUrl)));
		}
		tController.setTarget(tlist);
		// Each source entry is the decoded operation URL followed by the trimmed token; setSource
		// is only called when "source" is given.
		ArrayList slist = new ArrayList();
		if(sourceParam != null) {
			StringTokenizer st = new StringTokenizer(sourceParam, ",");
		    while (st.hasMoreTokens()) {
		        String src = st.nextToken().trim();
				slist.add(decodeBase64(decodePBE(operationUrl))+src);
		    }
			tController.setSource(slist);
		}
		tController.setExt(decodeBase64(decodePBE(extParam)));
		// Credentials are only base64-unwrapped here, not passed through decodePBE.
		tController.setUsername(decodeBase64(usernameParam));
		tController.setPassword(decodeBase64(passwordParam));
		tController.setTmpDir(tmpDir);
		tController.setWhiteList(whiteList);
		tController.setBlackList(blackList);
		tController.setZipIgnoreList(zipIgnoreList);
		tController.setZipFolder(zipFolder);
		tController.setPolicy(policy);
		tController.setTemplate(template);
		tController.setTemplateScope(templateScope);
		tController.setOverwrite(overwrite);
		tController.setResume(resume);
		tController.setOverwriteWarn(overwriteWarn);
		tController.setAuthentication(authentication);
		tController.setHidden(hidden);
		tController.setZipOnFly(zipOnFly);
		tController.setMetaScope(metaScope);
		// Only the value "true" gives the controller an empty metadata map; otherwise none is set.
		if(metadata != null && metadata.equalsIgnoreCase("true")) {
			tController.setMetaProperties(new HashMap());
		}
		// Custom parameter filtering handling
		tController.setPreProcessingFilterImpl(fpreprocessing);
		tController.setFilterImpl(filter);
		// The empty id "" stands for the main "filter". Each key k in the template filter list is
		// added only when property k+"filter" exists. For example, "a, b" with only "afilter" set
		// gives ids ["", "a"] when "filter" is also present.
		ArrayList filterids = new ArrayList();
		if(filter != null) {
			filterids.add("");
		}
		// Multiple template handling
		if(altfilters != null) {
		    StringTokenizer st = new StringTokenizer(altfilters, ",");
		    while (st.hasMoreTokens()) {
		    	String key = st.nextToken().trim();
		    	if(key != null && key.length() > 0) {
			    	String fltr = getProperty(key + "filter");
			    	if(fltr != null) {
			    		filterids.add(key);
						// Custom parameter filtering handling
						tController.setFilterImpl(fltr, key);
			    	}
		    	}
		    }
		}
		// Set the filter's IDs
		tController.setFilterIDs(filterids);
		// Set the filter chain
		tController.setFilterChain(filterChain);
		String threaded = getProperty("threaded");
		// Only "false" changes the threaded flag; any other value leaves the controller's default.
		if(threaded != null && threaded.equalsIgnoreCase("false")) {
			tController.setThreaded(false);
		}
		String maxSize = getProperty("maxsize");
		if(maxSize != null) {
			tController.setMaxSize(getLong(maxSize));
		}
		String minSize = getProperty("minsize");
		if(minSize != null) {
			tController.setMinSize(getLong(minSize));
		}
		String fullMaxSize = getProperty("fullmaxsize");
		if(fullMaxSize != null) {
			tController.setFullMaxSize(getLong(fullMaxSize));
		}
		String maxFiles = getProperty("maxfiles");
		if(maxFiles != null) {
			tController.setMaxFiles(getLong(maxFiles));
		}
		String maxFilesFiltered = getProperty("maxfilesfiltered");
		if(maxFilesFiltered != null) {
			tController.setMaxFilesFiltered(getLong(maxFilesFiltered));
		}
		// Without "folderdepth" the depth is set to 0 explicitly; an unparsable value gives -1
		// through getLong.
		String folderDepth = getProperty("folderdepth");
		if(folderDepth != null) {
			tController.setMaxDepth(getLong(folderDepth));
		} else {
			tController.setMaxDepth(0L);
		}
		String chunkSize = getProperty("chunksize");
		if(chunkSize != null) {
			tController.setChunkSize(getLong(chunkSize));
		}
		String timeout = getProperty("timeout");
		if(timeout != null) {
			tController.setTimeOut(getLong(timeout));
		}
		String retry = getProperty("retry");
		if(retry != null) {
			// Retry and delay values are narrowed from long to int.
			tController.setRetry((int)getLong(retry));
		}
		String retryDelay = getProperty("retrydelay");
		if(retryDelay != null) {
			tController.setRetryDelay((int)getLong(retryDelay));
		}
		String zipMaxSize = getProperty("zipmaxsize");
		if(zipMaxSize != null) {
			tController.setZipMaxSize(getLong(zipMaxSize));
		}
		String identifierInit = getProperty("identifierinit");
		if(identifierInit != null) {
			// Resets the counter used by getNextIdentifier; an unparsable value makes it start at
			// -1.
			identifier = getLong(identifierInit);
		}
		String preemptiveAuth = getProperty("preemptiveauth");
		if(preemptiveAuth != null) {
			// Any value other than "false" turns preemptive authentication on.
			if(preemptiveAuth.equalsIgnoreCase("false")) {
				tController.setPreemptiveAuth(false);
			} else {
				tController.setPreemptiveAuth(true);
			}
		}
		// Pairs param1/value1 up to param16/value16; a pair is kept only when both halves exist,
		// and the value is decoded like the URL.
		HashMap map = new HashMap();
		for(int i=1; i<=16; i++) {
			String param = getProperty("param"+i);
			String value = getProperty("value"+i);
			if(param != null && value != null) {
				map.put(param, decodeBase64(decodePBE(value)));
			}
		}
		tController.setParameters(map);
		String paramFile = getProperty("paramfile");
		if(paramFile != null) {
			tController.setParamFile(paramFile);
		}
		String encoding = getProperty("encoding");
		if(encoding != null) {
			tController.setEncoding(encoding);
		} else {
			String url = decodeBase64(decodePBE(operationUrl));
			if(url != null && (url.startsWith("sftp://") || url.startsWith("scp://"))) {
				tController.setEncoding("UTF-8");
			}
		}
        // Init
		try {
			// An init failure is only logged; the controller is still returned, along with any
			// monitors started below.
			tController.init();
		} catch(ClientException ce) {
			log.error(ce);
		}
		// Setup monitor
		String monitorChecks = getProperty("monitor");
		if(monitorChecks != null) {
			// A positive count starts a Monitor on its own thread; zero, negative or unparsable
			// values start nothing.
			int n = (int)getLong(monitorChecks);
			if(n > 0) {
				monitor = new Monitor(tController, n);
				Thread t = new Thread(monitor);
				t.start();
			}
		}
		// Setup folder monitor
		if(!SAFE) {
			// A positive count starts the folder monitor thread. A negative count builds the
			// monitor with the absolute value but starts no thread, leaving that to whoever calls
			// getFolderMonitor. Zero creates nothing.
			String dirMonitorChecks = getProperty("dirmonitor");
			if(dirMonitorChecks != null) {
				int n = (int)getLong(dirMonitorChecks);
				if(n > 0) {
					dirMonitor = new FolderMonitor(tController, n);
					Thread t = new Thread(dirMonitor);
					t.start();
				} else if(n < 0) {
					dirMonitor = new FolderMonitor(tController, -n);
				}
			}
		}
		return tController;
	}
	
	public FolderMonitor getFolderMonitor() {
		return dirMonitor;
	}
	
	/**
	 * Instantiates the named class through its public no-argument constructor; any failure,
	 * including a wrong type, is logged and gives null.
	 */
	public PBEHelper getPBEHelper(String classname) {
		PBEHelper d = null;
		if(classname != null) {
			try {
				d = (PBEHelper)Class.forName(classname).getConstructor().newInstance((Object[])null);
				log.info("PBEHelper instantiated : "+classname);
			} catch(Exception e) {
				log.error(e);
			}
		}
		return d;
	}

	/**
	 * Same reflective creation as getPBEHelper, for a UI class; null on any failure.
	 */
	public TransferUI getTransferUI(String classname) {
		TransferUI t = null;
		if(classname != null) {
			try {
		        t = (TransferUI)Class.forName(classname).getConstructor().newInstance((Object[])null);
		        log.info("TransferUI instantiated : "+classname);
			} catch(Exception e) {
				log.error(e);
			}
		}
		return t;
	}
	
	/**
	 * With "inputstream" set, that class must have a public (InputStream, List) constructor; if
	 * creation fails, null is returned rather than the default stream. Without it, the base
	 * TriggeredInputStream wraps the stream.
	 */
	public TriggeredInputStream getTriggeredInputStream(InputStream is, List listeners) {
		TriggeredInputStream tis = null;
		String id = getProperty("inputstream");
		if(id != null) {
			try {
		        tis = (TriggeredInputStream)Class.forName(id).getConstructor(new Class[] {InputStream.class, List.class}).newInstance(is, listeners);
		        log.debug("TriggeredInputStream instantiated : "+id);
			} catch(Exception e) {
				log.error(e);
			}
		} else {
			tis = new TriggeredInputStream(is, listeners);
		}
		return tis;
	}
	
	/**
	 * An explicit "true" or "false" freezes or restores; any other explicit value does nothing.
	 * With no status, the "freezeui" parameter decides. The first such call records current
	 * enabled states, since uistatus is still empty, so later restores have something to return
	 * to.
	 */
	public void freezeUI(Container component, String status) {
		if(status != null) {
			if(status.equalsIgnoreCase("true")) {
				freezeUI(component, true, false);
			} else if(status.equalsIgnoreCase("false")) {
				freezeUI(component, false, false);
			}
		} else {
			if(getProperty("freezeui") != null) {
				if(uistatus.isEmpty()) {
					freezeUI(component, true, true);
				}
				if(getProperty("freezeui").equalsIgnoreCase("true")) {
					freezeUI(component, true, false);
				} else if(getProperty("freezeui").equalsIgnoreCase("false")) {
					freezeUI(component, false, false);
				}
			}
		}
	}
	
	/**
	 * init records each container's current enabled state without changing it. status true
	 * disables it. status false restores the recorded state, and containers that were never
	 * recorded are left as they are. The same action recurses into every child that is itself a
	 * Container, which covers all Swing components.
	 */
	public void freezeUI(Container component, boolean status, boolean init) {
		if(component != null) {
			if(init) {
				uistatus.put(component, new Boolean(component.isEnabled()));
			} else {
				if(status) {
					component.setEnabled(false);
				} else {
					Boolean enabled = (Boolean)uistatus.get(component);
					if(enabled != null) {
						component.setEnabled(enabled);
					}
				}
			}
			Component[] components = component.getComponents();
			if(components != null) {
				for(int i=0; i<components.length; i++) {
					if(components[i] instanceof Container) {
						freezeUI((Container)components[i], status, init);
					}
				}
			}
		}
	}
	
    /**
     * Strips one bracket pair, or two when the value is doubled, and decodes the rest: "[abc]" and
     * "[[abc]]" both decode "abc". When the "base64" parameter is present, values are returned
     * unchanged. Null gives null.
     */
    public String decodeBase64(String text) {
    	String decoded = null;
    	if(text != null) {
    		if(text.startsWith(BASE64BEGIN) && text.endsWith(BASE64END) && getProperty("base64") == null) {
    			if(text.startsWith(BASE64BEGIN+BASE64BEGIN) && text.endsWith(BASE64END+BASE64END)) {
            		decoded = getBase64().decode(text.substring(2, text.length()-2));
    			} else {
            		decoded = getBase64().decode(text.substring(1, text.length()-1));
    			}
    		} else {
    			decoded = text;
    		}
    	}
    	return decoded;
    }

    /**
     * Only values wrapped in PBEBEGIN/PBEEND are touched; the wrapper is removed by dropping one
     * character at each end. Inner text starting with PBECUSTOMFLAG goes to the helper, flag
     * included, together with "pbehelperextra". Without a helper, all inner text goes to the
     * built-in PBE as a hex string.
     */
    public String decodePBE(String text) {
    	String decoded = text;
    	if(text != null && text.startsWith(PBEBEGIN) && text.endsWith(PBEEND)) {
    		String decoding = text.substring(1, text.length()-1);
    	    if(decoding.startsWith(PBECUSTOMFLAG) && pbeHelper != null) {
    	    	decoded = pbeHelper.decrypt(decoding, getProperty("pbehelperextra"));
    	    } else {
    	    	decoded = new PBE(this).decipherHexString(decoding);
    	    }
    	}
    	return decoded;
    }

    public String encodeBase64(String text) {
        String encoded = getBase64().encodeBase64(text);
        // Removes a single trailing CRLF, so the result can be embedded on one line.
        if(encoded.endsWith("\r\n")) {
        	encoded = encoded.substring(0, encoded.length()-2);
        }
        return encoded;
    }

    public boolean checkJREVersion(String minimumJREVersion) {
    	boolean valid = false;
    	String currentJREVersion = System.getProperty("java.version");
    	if(currentJREVersion != null && minimumJREVersion != null) {
        	// Compared number by number, with the old "1." prefix dropped: "1.8.0_201" is 8.0.201
        	// and "17.0.5" is 17.0.5.
        	String[] currentParts = currentJREVersion.replaceFirst("^1\\.", "").split("[^0-9]+");
        	String[] minParts = minimumJREVersion.replaceFirst("^1\\.", "").split("[^0-9]+");
        	long current = 0;
        	long min = 0;
        	// The loop stops at the first position where the parts differ. Current "1.8.0_201"
        	// gives [8,0,201]; a minimum of "1.7" gives [7]. At index 0, 8 differs from 7, so the
        	// loop ends and 8 >= 7 is valid. Missing trailing parts count as 0, so "8" equals
        	// "8.0.0".
        	for(int i=0; i<Math.max(currentParts.length, minParts.length) && current == min; i++) {
        		current = i < currentParts.length ? getLong(currentParts[i]) : 0;
        		min = i < minParts.length ? getLong(minParts[i]) : 0;
        	}
        	if(current >= min) {
        		valid = true;
        	} else {
        		log.debug("Current JRE version is " + current + ", minimum JRE version required is " + min);
        	}
    	}
    	return valid;
    }

	/**
	 * Turns backslashes into slashes and collapses runs of slashes, so "C:\\a\\\\b//c" becomes
	 * "C:/a/b/c"; null passes through and errors are logged with the input returned.
	 */
	public static synchronized String normalizeLocalPath(String path) {
		String normalized = path;
		try {
			if(normalized != null) {
				// replace all \ with /
				normalized = normalized.replaceAll("\\\\", "/");
				// replace all multiple ///// with /
				normalized = normalized.replaceAll("(/){2,}", "/");
				// replace all double // to /
				normalized = normalized.replaceAll("//", "/");
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return normalized;
	}

	public URL getCodebase() {
		return codebase;
	}

	public void setCodebase(URL codebase) {
		this.codebase = codebase;
	}

	/**
	 * When non-null, the document base is preferred over classpath lookups for fonts, icons and
	 * resource URLs. It must be set before loadResources or getTransferController to take effect.
	 */
	public URL getDocumentbase() {
		return documentbase;
	}

	public void setDocumentbase(URL documentbase) {
		this.documentbase = documentbase;
	}

	/**
	 * Null unless getTransferController started a monitor from a positive "monitor" count.
	 */
	public Monitor getMonitor() {
		return monitor;
	}
}
