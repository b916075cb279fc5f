package zalderex.transfer.client.core;

import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zalderex.transfer.client.mdesign.AuthenticationModel;
import zalderex.transfer.client.mdesign.AuthenticationPane;
import zalderex.transfer.client.mdesign.OverwritePane;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract implementation for transfers.
 * 
 */
public abstract class AbstractTransferController implements TransferController {
  
  /** Logger. */
  private static final Log log = LogFactory.getLog(AbstractTransferController.class);
  
  /** Byte buffer size. */
  public static int BUFFERSIZE = 4 * 1024;
  
  /** Zip extension */
  public static String ZIPEXTENSION = "zip";
  
  /** Gzip extension */
  public static String GZIPEXTENSION = "gz";
  
  /** Listeners list for split events. */
  private ArrayList slisteners = null;
  
  /** Listeners list for transfer related events. */
  private ArrayList tlisteners = null;
  
  /** Listeners list for compression events. */
  private ArrayList clisteners = null;
  
  /** Listeners list used by the filter. */
  private ArrayList flisteners = null;
  
  /** Listeners list for protocol related events */
  private ArrayList plisteners = null;
  
  /** Listeners list for checksum events. */
  private ArrayList cslisteners = null;
  
  /** Transfer source. */
  private List source = null;
  
  /** Transfer target. */
  private List target = null;
  
  /** Extended transfer attributes. */
  private Object ext = null;
  
  /** Temporary directory. */
  private String tmpDir = null;
  
  /** Maximum size for a single file upload. */
  private long maxsize = -1;
  
  /** Maximum size for all files upload. */
  private long fullmaxsize = -1;
  
  /** Minimum size for a single file upload. */
  private long minsize = -1;
  
  /** Maximum number of files upload. */
  private long maxfiles = -1;
  
  /** Maximum number of files upload after filters. */
  private long maxfilesFiltered = -1;
  
  /** Recursive directory maximum depth. */
  private long maxdepth = -1;
  
  /** Size of transferable chunk. */
  private long chunksize = -1;
  
  /** Default timeout. */
  private long timeout = -1;
  
  /** Default retry count. */
  private int retrycount = 0;
  
  /** Default retry delay. */
  private int retrydelay = 2;
  
  /** Allowed file extensions. */
  private String whitelist = null;
  
  /** Rejected file extentions. */
  private String blacklist = null;
  
  /** Not compressable file extentions. */
  private String zipignorelist = null;
  
  /** Directory of recursive archives. */
  private String zipfolder = null;
  
  /** Maximum size for archaves. */
  private long zipmaxsize = -1;
  
  /** Upload with template file. */
  private String template = null;
  
  /** Scope of template. */
  private String templateScope = null;
  
  /** Overwrite existing files on remote location. */
  private String overwrite = null;
  
  /** Overwrite warning mode. */
  private String overwriteWarn = null;
  
  /** Resume file transfer if possible. */
  private String resume = null;
  
  /** Offset for resume. */
  private long resumeOffset = -1;
  
  /** Authentication mechanisms. */
  private String authentication = null;
  
  /** Action to be taken in abnormal situations. */
  private String policy = null;
  
  /** Transfer parameters. */
  private HashMap parameters = null;
  
  /** Metadata for the transfer. */
  private HashMap metaProperties = null;
  
  /** Attributes of the files to be uploaded. */
  private HashMap fileAttributes = null;
  
  /** Scope of the metadata. */
  private String metaScope = null;
  
  /** Parameter encoding. */
  private String encoding = null;
  
  /** Upload parameter name. */
  private String paramFile = null;
  
  /** Root base directory for all uploaded files. */
  private String rootdir = null;
  
  /** Take into account hidden files. */
  private String hidden = null;
  
  /** Enable archive on the fly. */
  private String ziponfly = null;
  
  /** Username. */
  private String username = null;
  
  /** Password. */
  private String password = null;
  
  /** Server URL. */
  private URL serverurl = null;
  
  /** Preprocessor filter class name. */
  private String preprocessingfilterimpl = null;
  
  /** Preprocessor filter. */
  private TransferFilter preprocessingfilter = null;
  
  /** List of filter identifiers. */
  private List filterIDs = null;
  
  /** List of filter class names. */
  private HashMap filterimpl = null;
  
  /** Filter instances. */
  private HashMap filter = null;
  
  /** Filter chain. */
  private String filterchain = null;
  
  /** Raw configuration. */
  private Conf rawconf = null;
  
  /** Files filter before processing. */
  private TransferFileFilter tff = null;

  /** Files filter before compressing. */
  private TransferFileFilter zipff = null;

  /** Source file system. */
  protected Object sourceFS = null;
  
  /** Parent container. */
  private Container parentContainer = null;
  
  /** Threaded execution flag. */
  private boolean threaded = true;
  
  /** Credentials should be sent on the first request. */
  private boolean preemptiveauth = true;
  
  /** Transfer status. */
  private int status = 0;
  
    
  /**
   * Constructor.
   * 
   */
  public AbstractTransferController() {
        
    // Init fields 
    source = null;
    target = null;
    serverurl = null;
    tmpDir = null;
    policy = null;    
    this.template = null;
    this.templateScope = null;
    this.overwrite = null;
    this.resume = null;
    this.overwriteWarn = null;
    this.authentication = null;
    this.hidden = null;
    this.ziponfly = null;
    username = null;
    password = null;
    preprocessingfilterimpl = null;
    preprocessingfilter = null;
    // The filter maps and id list start empty, so setFilter and setFilterImpl work before init().
    filterIDs = new ArrayList();
    filterimpl = new HashMap();
    filter = new HashMap();
    filterchain = null;
    
    // Init listeners
    tlisteners = new ArrayList();
    slisteners = new ArrayList();
    clisteners = new ArrayList();
    flisteners = new ArrayList();
    plisteners = new ArrayList();
    cslisteners = new ArrayList();
    
    // Init file attributes
    fileAttributes = new HashMap();
    
    // Defaults
    this.encoding = "ISO-8859-1";
    this.paramFile = "uploadfile";
    tff = null;
    zipff = null;
    sourceFS = null;
    
  }
  
  
  /**
   * Initializes transfer.
   *
   * @throws ClientException transfer initilization failed.
   */
  public void init() throws ClientException {

    // Instantiate transfer file filter
    boolean writabledirectoriesonly = false;
    // init() reads rawconf, so setRawConf must be called first.
    String prop = this.rawconf.getResource("filechooser.dialog.selectionmode");
    if (prop != null && prop.equalsIgnoreCase("writabledirectoriesonly")) {
      writabledirectoriesonly = true;
    }
    // This filter is built from the limits and lists current at init time. Later setter changes
    // reach it only when getTransferFileFilter rebuilds it, and that happens only when the
    // configured whitelist or blacklist differ.
    tff = new TransferFileFilter(this.blacklist, this.whitelist, this.maxsize, this.minsize,
                                 this.hidden, writabledirectoriesonly);
    // The ignore list becomes the blacklist of a second filter, and compress() skips files it
    // matches. With no ignore list zipff stays null and nothing is skipped.
    if (this.zipignorelist != null && this.zipignorelist.length() > 0) {
      zipff = new TransferFileFilter(this.zipignorelist, null, this.maxsize, this.minsize,
                                     this.hidden, writabledirectoriesonly);
    }

    // Buffer size.
    int size = (int)rawconf.getLong(rawconf.getProperty("buffersize"));
    // BUFFERSIZE is static, so a positive configured value changes the buffer for every controller
    // in the JVM. A value of 0 or below keeps the current size.
    if (size > 0) {
      BUFFERSIZE = size;
      log.debug("buffersize=" + BUFFERSIZE);
    }
    
    // Preprocessing filter
    try {
      // Errors here are logged and not rethrown, so the transfer continues without a working
      // preprocessing filter.
      preprocessingfilter = getFilterInstance(preprocessingfilterimpl);
      if (preprocessingfilter != null) {
        log.info("Filter[preprocessing] instantiated: " + preprocessingfilterimpl);
        preprocessingfilter.init(this, "preprocessing");
      }
    } catch(Exception ex) {
      log.error(ex);
    }
    
    // Create filter identifiers
    Iterator ids = this.filterIDs.iterator();
    ArrayList failedids = new ArrayList();
    while (ids.hasNext()) {
      String id = (String)ids.next();
      
      // Only add instances for ids that are not already present and
      // implementation are well-defined
      if ("preprocessing".equalsIgnoreCase(id)) {
        log.error("Reserved filter identifier: " + id);
        continue;
      }
      // Filters already placed with setFilter are kept and not replaced by their implementation
      // class.
      if (this.filter.get(id) != null) {
        continue;
      }
      // An id with no implementation class is skipped and stays in filterIDs.
      String filterimplp = (String)filterimpl.get(id);
      if (filterimplp != null) {
        TransferFilter tf = null;
        try {
          tf = getFilterInstance(filterimplp);
          if (tf != null) {
            filter.put(id, tf);
          }
        } catch(Exception ex) {
          // Only ids whose class could not be created are removed from filterIDs after the loop,
          // so that list must be modifiable.
          log.error(ex);
          failedids.add(id);
        }
        // Exceptions from tf.init are not caught here and reach the caller of init().
        if (tf != null) {
          log.info("Filter[" + id + "] instantiated: " + filterimplp);
          tf.init(this, id);
        }
      }
    }
    
    // Remove failed identifiers
    filterIDs.removeAll(failedids);
  }
  
  
  /**
   * Instantiates the given filter implementation.
   *
   * @param clazz filter implementation.
   *
   * @return instance.
   *
   * @throws Exception instantiation failed.
   */
  private TransferFilter getFilterInstance(final String clazz) throws Exception {
    
    TransferFilter instance = null;
    if (clazz != null) {
      // The class needs a public constructor taking a Conf, and it receives rawconf. A null class
      // name gives null, not an error.
      instance = (TransferFilter)Class.forName(clazz).getConstructor(new Class[] {Conf.class}).newInstance(new Object[] {rawconf});
    }
    return instance;
    
  }
  
  
  /**
   * Sets the source file system.
   *
   * @param o file system object.
   */
  public void setFileSystemSource(final Object o) {
    this.sourceFS = o;
  }
  
  
  /**
   * Sequential execution.
   *
   * @return execution result.
   *
   * @throws ClientException unrecoverable execution failure.
   */
  public abstract Object execute() throws ClientException;
  
  
  /**
   * Thread based execution.
   */
  public abstract void begin();
  
  
  /**
   * Thread based cancellation.
   */
  public abstract void cancel();
  
  
  /**
   * Returns file attributes.
   * 
   * @return attributes.
   */
  public HashMap getFileAttributes() {
    return fileAttributes;
  }
  
  
  /**
   * Returns checked and allowed list of source files.
   *
   * @return source list.
   *
   * @throws ClientException source could not be read.
   */
  protected ArrayList getAllowedSourceFiles() throws ClientException {
    
    ArrayList files = new ArrayList();
    
    if (source != null && source.size() > 0) {
      // Source entries are path strings. In "filesonly" mode any directory aborts the whole list
      // with an exception.
      String mode = this.rawconf.getResource("filechooser.dialog.selectionmode");
      Iterator sources = source.iterator();
      while (sources.hasNext()) {
        File file = new File((String)sources.next());
        // Directories only
        if (file.isDirectory()) {
          if (mode != null && mode.equalsIgnoreCase("filesonly")) {
            throw new ClientException("directories not allowed", file.getAbsolutePath());
          }
          recurse(file, files, 0, maxdepth);
        } else {
          files.add(file);
        }
      }
      
      // Unfiltered
      if (maxfiles >= 0 && files.size() > maxfiles) {
        // This limit counts files before filtering, so rejected files still count against
        // maxfiles. maxfilesFiltered counts only what passes. -1 disables either limit.
        throw new ClientException("max files exceeded", String.valueOf(maxfiles));
      }
      
      // Filtering
      ArrayList tmp = new ArrayList();
      Iterator list = files.iterator();
      File tmpfile = null;
      while (list.hasNext()) {
        tmpfile = (File)list.next();
        // Size, whitelist, blacklist, hidden
        if (isAllowed(tmpfile)) {
          // Under the abort policy isAllowed throws on the first rejected file, so a single file
          // fails the whole list.
          tmp.add(tmpfile);
        }
      }
      files = tmp;
      
      // Filtered
      if (maxfilesFiltered >= 0 && files.size() > maxfilesFiltered) {
        throw new ClientException("max files exceeded", String.valueOf(maxfilesFiltered));
      }
      
      // Full size of the upload
      long fullsize = 0;
      for (int i = 0; i < files.size(); i++) {
        fullsize += ((File)files.get(i)).length();
      }
      if (fullmaxsize > 0 && fullsize > fullmaxsize) {
        throw new ClientException("full max size exceeded", String.valueOf(fullsize));
      }
    } // Source

    return files;
    
  }


  /**
   * Checks if the given file can be uploaded.
   *
   * @param file tested file.
   *
   * @return <code>true</code> if allowed, <code>false</code> otherwise.
   *
   * @throws ClientException test failed.
   */
  public boolean isAllowed(final File file) throws ClientException {

    boolean allowed = true;
    
    // The filter may be rebuilt from the configuration before each check.
    TransferFileFilter tff = this.getTransferFileFilter();
        
    // Apply policy
    if (this.getPolicy() == null || this.getPolicy().equalsIgnoreCase("abort")) {
      // With no policy or "abort", the first failing check throws. The checks run in the order max
      // size, min size, whitelist, blacklist, hidden.
      if (!tff.checkSize(file)) {
        throw new ClientException("max size exceeded", file.getAbsolutePath());
      }
      if (!tff.checkMinSize(file)) {
        throw new ClientException("min size no reached", file.getAbsolutePath());
      }
      if (!tff.checkWhitelist(file)) {
        throw new ClientException("extension not allowed", file.getAbsolutePath());
      }
      // checkBlacklist returns true for a listed file, which is why it is not negated.
      if (tff.checkBlacklist(file)) {
        throw new ClientException("extension not allowed", file.getAbsolutePath());
      }
      if (!tff.checkHidden(file)) {
        throw new ClientException("hidden file not allowed", file.getAbsolutePath());
      }
    } else {
      // Any other policy value skips the file quietly by returning false.
      if (!tff.checkSize(file) || !tff.checkMinSize(file) || !tff.checkWhitelist(file) ||
          tff.checkBlacklist(file) || !tff.checkHidden(file)) {
        allowed = false;
      }
    }

    return allowed;
    
  }


  /**
   * Checks the maximum size of the given file.
   *
   * @param file file to be compressed.
   *
   * @return <code>true</code> if allowed, <code>false</code> otherwise.
   *
   * @throws ClientException test failed.
   */
  public boolean checkZipMaxSize(final File file) throws ClientException {

    boolean allowed = true;
    // A zipmaxsize of 0 or below disables the limit. A file exactly at the limit passes.
    if (zipmaxsize > 0 && file.length() > zipmaxsize) {
      // As in isAllowed, no policy or "abort" throws, and any other policy returns false.
      if (getPolicy() != null && !getPolicy().equalsIgnoreCase("abort")) {
        allowed = false;
      } else {
        throw new ClientException("compressed max size exceeded", file.getAbsolutePath());
      }
    }
    return allowed;
    
  }


  /**
   * Recursive traversal of the source directory.
   *
   * @param file the directory container.
   * @param gather the list of files.
   * @param currentdepth the current depth.
   * @param maxdepth the maximum depth.
   */
  protected void recurse(final File file, final ArrayList gather, final long currentdepth,
                         final long maxdepth) {
    
    // List files
    File tmpfile = null;
    File[] list = file.listFiles();
    if (list != null && list.length > 0) {
      for (int i = 0; i < list.length; i++) {
        tmpfile = list[i];
        if (tmpfile.isDirectory()) {
          // Recurse with filter if maxdepth has been set
          if (maxdepth > -1) {
            // Depth 0 is the source directory itself, and maxdepth -1 means no limit. Example:
            // maxdepth 1 takes files from the source and its direct subdirectories, and deeper
            // folders are skipped silently. maxdepth 0 takes only the source's own files.
            if (currentdepth + 1 <= maxdepth) {
              recurse(tmpfile, gather, currentdepth + 1, maxdepth);
            }
          } else {
            recurse(tmpfile, gather, currentdepth + 1, maxdepth);
          }
        } else {
          gather.add(tmpfile);
        }
      }
    } else {
      // An empty directory, or one whose listing fails, is added itself only when the dynamic
      // parameter emptydirectory is "true". setParameters must have been called, since
      // getParameters returns the stored map.
      String emptydir = (String)(getParameters("dynamic").get("emptydirectory"));
      if (emptydir != null && emptydir.equalsIgnoreCase("true")) {
        gather.add(file);
      }
    }
  }
  
  
  /**
   * Computes the chunk based number of files.
   *
   * @param file initial file.
   *
   * @return number of files.
   */
  protected long getChunks(final File file) {
    
    // Directories and a chunk size of 0 or below count as a single piece.
    long chunks = 1;
    
    if (chunksize > 0 && file.isFile()) {
      long filesize = file.length();
      // Whole chunks are counted first, then one more for any remainder. Example with chunksize 4:
      // 10 bytes give 2 + 1 = 3 chunks, 8 bytes give 2, and an empty file gives 0.
      chunks = (filesize - (filesize % chunksize)) / chunksize;
        
      // Adjust number of parts
      if ((filesize - (chunksize * chunks)) > 0) {
        chunks++;
      }
    }
    return chunks;
    
  }
  
  
  /**
   * Computes last chunk size.
   *
   * @param file initial file.
   *
   * @return remaining bytes.
   */
  protected long getLastChunkSize(final File file) {
 
    long modulo = 0;
    if (chunksize > 0 && file.isFile()) {
      // This returns 0 when the size divides evenly, not chunksize. Example with chunksize 4: 10
      // bytes give 2, and 8 bytes give 0.
      modulo = file.length() % chunksize;
    }
    return modulo;
    
  }


  /**
   * Executes the default filter on the given data.
   *
   * @param data data to be filtered.
   *
   * @return filtered data.
   *
   * @throws ClientException execution error.
   */
  protected Object executeFilter(final Object data) throws ClientException {
    // The default filter is the one stored under the empty id, as setFilter(filter) does.
    return this.executeFilter(data, "");
  }


  /**
   * Executes a specific filter on the given data.
   *
   * @param data data to be filtered.
   * @param id unique name for this filter.
   *
   * @return filtered data.
   *
   * @throws ClientException execution error.
   */
  protected Object executeFilter(final Object data, final String id) throws ClientException {

    Object o = null;
    if (id != null) {
      // Execute preprocessing filter
      if (id.equals("preprocessing")) {
        if (this.preprocessingfilter != null) {
          o = this.preprocessingfilter.execute(data);
        }
      } else {
        // Get named filter
        TransferFilter tf = (TransferFilter)this.filter.get(id);
        if (tf != null) {
          o = tf.execute(data);
        }
      }
    }
    // This returns null, not the input data, when id is null or no filter exists for it.
    return o;

  }


  /**
   * Free acquired resources of the default filter.
   */
  protected void cleanFilter() {
    cleanFilter("");
  }


  /**
   * Free acquired resources of the given filter.
   *
   * @param id filter identifier.
   */
  protected void cleanFilter(final String id) {
    
    if (id != null) {
      // Clean preprocessing filter
      if (id.equals("preprocessing")) {
        if (this.preprocessingfilter != null) {
          this.preprocessingfilter.clean();
        }
      } else {
        // Get named filter
        TransferFilter tf = (TransferFilter)this.filter.get(id);
        if (tf != null) {
          tf.clean();
        }
      }
    }
    
  }
  
  
  /**
   * Compresses the given file.
   *
   * @param file file to be compressed.
   *
   * @return compressed file.
   */
  protected File compress(final File file) {
    
    return compress(file, "zip");
    
  }
  
  
  /**
   * Compresses the given file.
   *
   * @param file file to be compressed.
   * @param type compression type (zip, gzip).
   *
   * @return compressed file.
   */
  protected File compress(final File file, final String type) {
    
    // Return file
    File out = null;
    
    // File archive
    String fileextension = ZIPEXTENSION;
    // Any type other than "gzip", in any case, produces a zip archive.
    if (type != null && type.equalsIgnoreCase("gzip")) {
      fileextension = GZIPEXTENSION;
    }
    
    // Directories are always zipped next to the folder itself, whatever the type or temporary
    // folder.
    if (file.isDirectory()) {
      // Use folder zip definition
      return compressFolder(file, new File(file.getAbsoluteFile() + "." + ZIPEXTENSION));
        
    } else {
      // A file matching the zip ignore list returns null without any listener event.
      if (zipff != null && zipff.checkBlacklist(file.getName())) {
        return out;
      }
    }
    
    // Compression listeners
    Iterator cl = null;
    CompressListener al = null;
    
    // Get list
    cl = (getCompressListeners()).iterator();
    // compressStarted fires before the existence check, so compressFailed may follow it instead of
    // compressCompleted.
    while (cl.hasNext()) {
      al = (CompressListener)cl.next();
      al.compressStarted(file, file.length());
    }
    
    // Compress
    File zip = null;
    String tmpfolder = getTmpFolder();
    // The archive goes to the temporary folder when one is usable, otherwise next to the source.
    // The name gets the extension appended, e.g. "data.csv" becomes "data.csv.zip".
    if (tmpfolder != null) {
      zip = new File(tmpfolder + "/" + file.getName() + "." + fileextension);
    } else {
      zip = new File(file.getAbsoluteFile() + "." + fileextension);
    }
    // An existing archive is never overwritten. The call reports failure and returns null.
    if (!zip.exists()) {
      log.debug("Compressing : " + file.getAbsolutePath() + " (" + fileextension + ")");
      
      // Stream to zip to
      DeflaterOutputStream dos = null;
      FileInputStream stream = null;
      byte[] buffer = new byte[BUFFERSIZE];
      try {
        stream = new FileInputStream(file);
        // gzip writes a single stream with no entry name. zip stores one entry named after the
        // file, without a path.
        if (fileextension.equalsIgnoreCase(GZIPEXTENSION)) {
          dos = new GZIPOutputStream(new FileOutputStream(zip));
        } else {
          dos = new ZipOutputStream(new FileOutputStream(zip));
          ((ZipOutputStream)dos).putNextEntry(new ZipEntry(file.getName()));
        }
        
        // Reading loop
        int size = -1;
        while ((size = stream.read(buffer)) != -1) {
          dos.write(buffer, 0, size);
          compressingNotification(size);
        }
        dos.flush();
        if (fileextension.equalsIgnoreCase(ZIPEXTENSION)) {
          ((ZipOutputStream)dos).closeEntry();
        }
        dos.close();
        dos = null;
        stream.close();
        stream = null;
        // This is set only after both streams close without error, so every failure returns null.
        out = zip;

        // Get list
        cl = (getCompressListeners()).iterator();
        while (cl.hasNext()) {
          al = (CompressListener)cl.next();
          al.compressCompleted(out, out.length());
        }
      } catch (Exception ex) {
        log.info("Cannot create archive : ", ex);
        compressionFailedNotification(new ClientException(ex));
      } finally {
        if (dos != null) {
          try {
            dos.close();
          } catch (IOException ex) {}
        }
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException ex) {}
        }
        // A failed compression leaves no partial archive to block the next try.
        if (out == null) {
          zip.delete();
        }
      }
      log.debug("Compression completed");
    } else {
      log.info("Cannot compress : " + file.getAbsolutePath());
      compressionFailedNotification(new ClientException("Cannot create archive"));
    }

    return out;
  }


  /**
   * Compresses the given folder.
   *
   * @param file the folder to be compressed.
   * @param zip the zip file.
   *
   * @return compressed file.
   */
  protected File compressFolder(final File file, final File zip) {
    
    // File
    File out = null;
    
    // Check if the given is a folder
    if (file.isFile()) {
      // A plain file returns null with no listener events.
      return out;
    }
    
    // Compression listeners
    Iterator cl = null;
    CompressListener al = null;
    
    // Get list; folder size is not computed
    cl = (getCompressListeners()).iterator();
    while (cl.hasNext()) {
      al = (CompressListener)cl.next();
      // Folder sizes are not computed, so -1 is reported at start and at completion.
      al.compressStarted(file, -1);
    }

    // Compress
    if (!zip.exists()) {
      log.debug("Compressing folder : " + file.getAbsolutePath());
      
      // Ensure the existence of the folders
      if (!zip.getParentFile().exists()) {
        zip.getParentFile().mkdirs();
      }

      // Stream to zip to
      ZipOutputStream zos = null;
      try {
        byte[] buffer = new byte[BUFFERSIZE];
        // Recursion depth uses getMaxDepth with the same meaning as in recurse.
        zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
        
        // Start recursive compression
        recursiveCompress(zos, file, file, buffer, 0, getMaxDepth());
        out = zip;
        
        // Get list
        cl = (getCompressListeners()).iterator();
        while (cl.hasNext()) {
          al = (CompressListener)cl.next();
          al.compressCompleted(out, -1);
        }
      } catch (Exception ex) {
        log.info("Cannot create folder archive : ", ex);
        compressionFailedNotification(new ClientException(ex));
      } finally {
        // Close archive
        if (zos != null) {
          try {
            zos.close();
          } catch (IOException ex) {}
        }
      }
      log.debug("Folder compression completed");
    } else {
      log.info("Cannot compress folder : " + file.getAbsolutePath() +
               "to : " + zip.getAbsolutePath());
      compressionFailedNotification(new ClientException("Cannot create archive"));
    }

    return out;
  }


  /**
   * Recursive compression of folders.
   *
   * @param zos output stream to archive.
   * @param file the directory container.
   * @param rootdir root directory.
   * @param buffer the buffer.
   * @param currentDepth the current depth.
   * @param maxDepth the maximum depth.
   *
   * @throws IOException compression failed.
   */
  protected void recursiveCompress(final ZipOutputStream zos, final File file, final File rootdir,
                                   final byte[] buffer, final long currentDepth,
                                   final long maxDepth) throws IOException {
    
    // List files
    File tmpfile = null;
    File[] list = file.listFiles();
    int read = -1;
    // A folder whose listing fails adds nothing, unlike an empty one.
    if (list != null) {
      if (list.length > 0) {
        for (int i = 0; i < list.length; i++) {
          tmpfile = list[i];
          if (tmpfile.isFile()) {
            // Add next entry to the zip stream
            BufferedInputStream bis =
                    new BufferedInputStream(new FileInputStream(tmpfile));
            // Entry names are relative to rootdir and prefixed with its name, with '\' turned into
            // '/'. Example: root "/data/docs" and file "/data/docs/a/b.txt" give "docs/a/b.txt".
            String name = tmpfile.getAbsolutePath().substring(
                          rootdir.getAbsolutePath().length() + 1);
            String fulldirectoryname = (rootdir.getName() + "/" + name).replace('\\', '/');
            zos.putNextEntry(new ZipEntry(fulldirectoryname));
            while((read = bis.read(buffer)) != -1) {
              zos.write(buffer, 0, read);
            }
            zos.flush();
            zos.closeEntry();
            bis.close();
            bis = null;
          } else {
            // Recursive compression
            if (maxDepth > -1) {
              // -1 means unlimited, and subfolders beyond maxDepth are left out without notice.
              if (currentDepth + 1 <= maxDepth) {
                 recursiveCompress(zos, tmpfile, rootdir, buffer, currentDepth + 1, maxDepth);
              }
            } else {
               recursiveCompress(zos, tmpfile, rootdir, buffer, currentDepth + 1, maxDepth);
            }
          }
        }
      } else {
        // Add directory to the stream with the missing folder name
        String rootdirpath = rootdir.getAbsolutePath();
        String containerpath = file.getAbsolutePath();
        String fulldirectoryname = null;
        // An empty folder is stored as an entry ending in '/' so that it exists after extraction.
        // An empty root becomes "docs/".
        if (containerpath.length() > rootdirpath.length()) {
          String name = containerpath.substring(rootdirpath.length() + 1) + "/";
          fulldirectoryname = rootdir.getName() + "/" + name;
        } else {
          fulldirectoryname = rootdir.getName() + "/";
        }
        // Add directory to the stream
        fulldirectoryname = fulldirectoryname.replace('\\', '/');
        zos.putNextEntry(new ZipEntry(fulldirectoryname));
        zos.closeEntry();
      }
    }
  }
  
  /**
   * Compression notification to listeners.
   *
   * @param size bytes read.
   */
  protected void compressingNotification(final int size) {
    
    // Compression listeners
    Iterator cl = null;
    CompressListener al = null;
    
    // Get list
    cl = (getCompressListeners()).iterator();
    while (cl.hasNext()) {
      al = (CompressListener)cl.next();
      al.dataCompressed(size);
    }
    
  }
  
  
  /**
   * Compression failed notification to listeners.
   *
   * @param ex the causing error.
   */
  protected void compressionFailedNotification(final ClientException ex) {
    
    // Compression listeners
    Iterator cl = null;
    CompressListener al = null;
    
    // Get list
    cl = (getCompressListeners()).iterator();
    while (cl.hasNext()) {
      al = (CompressListener)cl.next();
      al.compressFailed(ex);
    }
    
  }
  
  
  /**
   * Transfer checksum start notification to listeners.
   * 
   * @param algorithm the algorithm used.
   * @param file the file to be checksummed.
   * @param size the final size.
   */
  protected void checksumStartedNotification(final String algorithm, final Object file,
                                             final long size) {
    
    // Checksum listeners
    Iterator csl = null;
    ChecksumListener csf = null;
    
    // Get list
    csl = (getChecksumListeners()).iterator();
    while (csl.hasNext()) {
      csf = (ChecksumListener)csl.next();
      csf.checksumStarted(algorithm, file, size);
    }
    
  }


  /**
   * Checksum ended notification to listeners.
   * 
   * @param checksum computed checksum.
   */
  protected void checksumCompletedNotification(final String checksum) {
    
    // Checksum listeners
    Iterator csl = null;
    ChecksumListener csf = null;
    
    // Get list
    csl = (getChecksumListeners()).iterator();
    while (csl.hasNext()) {
      csf = (ChecksumListener)csl.next();
      csf.checksumCompleted(checksum);
    }
    
  }


  /**
   * Checksumming notification to listeners.
   *
   * @param size bytes read.
   */
  protected void checksummingNotification(final int size) {
    
    // Checksum listeners
    Iterator csl = null;
    ChecksumListener csf = null;
    
    // Get list
    csl = (getChecksumListeners()).iterator();
    while (csl.hasNext()) {
      csf = (ChecksumListener)csl.next();
      csf.dataChecksummed(size);
    }
    
  }
  
  
  /**
   * Checksumming failed notification to listeners.
   *
   * @param ex the causing error.
   */
  protected void checksumFailedNotification(final ClientException ex) {
    
    // Checksum listeners
    Iterator csl = null;
    ChecksumListener csf = null;
    
    // Get list
    csl = (getChecksumListeners()).iterator();
    while (csl.hasNext()) {
      csf = (ChecksumListener)csl.next();
      csf.checksumFailed(ex);
    }
    
  }
  

  /**
   * Renames the file using on the given pattern.
   *
   * @param name original name.
   * @param rename new name pattern.
   * @param count indexed number to be used.
   *
   * @return new file name. <code>null</code> if the transfer should be canceled.
   */
  public String rename(String name, String rename, final int count) {

    // New name
    String newname = null;
    String suffix = "";
    String prefix = "";
    String extension = "";
    // Prefix and extension split at the last dot, suffix at the first. Example: "a.tar.gz" gives
    // prefix "a.tar", extension ".gz" and suffix "a". With no dot, or only a leading dot as in
    // ".profile", the whole name is both prefix and suffix and there is no extension.
    int index = name.lastIndexOf(".");
    if (index > 0) {
      prefix = name.substring(0, index);
      extension = name.substring(index, name.length());
    } else {
      prefix = name;
    }
    index = name.indexOf(".");
    if (index > 0) {
      suffix = name.substring(0, index);
    } else {
      suffix = name;
    }

    // Check for replacement and policy compatibility
    if (count > 0) {
      // A positive count means the name is already taken, and getOverwrite() must not be null
      // here. "false" notifies every transfer listener and returns null to cancel the transfer. A
      // mode other than false, indexrename, indexrename2 or timerename also returns null, but
      // without any notification.
      if (getOverwrite().equalsIgnoreCase("false")) {
        Iterator tl = null;
        TransferListener tf = null;
        // Get list
        tl = getTransferListeners().iterator();
        while (tl.hasNext()) {
          tf = (TransferListener)tl.next();
          // Transfer cancelation
          tf.transferFailed(new ClientException("overwrite not allowed"));
        }
        log.info("Upload failed : Overwrite not allowed");
        newname = null;
      } else {
        // Replace filename (index renaming)
        if (getOverwrite().equalsIgnoreCase("indexrename")) {
          // Example with count 2 and "a.txt": indexrename gives "a_2.txt" and indexrename2 gives
          // "a(2).txt". timerename puts the current milliseconds in place of the count.
          newname = prefix + "_" + count + extension;
        } else if (getOverwrite().equalsIgnoreCase("indexrename2")) {
          newname = prefix + "(" + count + ")" + extension;
        } else if (getOverwrite().equalsIgnoreCase("timerename")) {
          newname = prefix + "_" + System.currentTimeMillis() + extension;
        }
      }
    } else {
      String regexp = null;
      newname = name;
      // With count 0 the pattern applies. A null or empty pattern keeps the name as it is.
      if (rename != null && rename.length() > 0) {

        String lead = ":regex=";
        String trail = ":";
        // A pattern may end with "|:regex=<regex>:<replacement>:". That part is split off here,
        // and placeholders in the rest are resolved first. Example: ":name:_x|:regex=a:b:" turns
        // "a.txt" into "a_x" and then "b_x". The '|' must not be the first character.
        int sep = rename.indexOf("|" + lead);
        if (sep > 0) {
          regexp = rename.substring(sep + 1, rename.length());
          // Remove regexp part
          rename = rename.substring(0, sep);
        } else if (rename.startsWith(lead) && rename.endsWith(trail)) {
          // A pattern made only of ":regex=...:" is applied to the unchanged original name.
          regexp = rename;
          rename = null;
        }

        // Simple rename
        if (rename != null) {
          newname = rename;

          // Placeholder escape
          if (name.indexOf("$") > -1) {
            // The name parts are used as replaceAll replacements, where '$' starts a group
            // reference. Each '$' is escaped so it is copied literally.
            name = name.replaceAll("\\$", "\\\\\\$");
          }
          if (extension.indexOf("$") > -1) {
            extension = extension.replaceAll("\\$", "\\\\\\$");
          }
          if (prefix.indexOf("$") > -1) {
            prefix = prefix.replaceAll("\\$", "\\\\\\$");
          }
          if (suffix.indexOf("$") > -1) {
            suffix = suffix.replaceAll("\\$", "\\\\\\$");
          }

          // Placeholder resolution
          if (newname.indexOf(":timestamp:") > -1) {
            newname = newname.replaceAll(":timestamp:", String.valueOf(System.currentTimeMillis()));
          }
          if (newname.indexOf(":identifier:") > -1) {
            newname = newname.replaceAll(":identifier:",
                                         String.valueOf(this.rawconf.getNextIdentifier()));
          }
          if (newname.indexOf(":filename:") > -1) {
            newname = newname.replaceAll(":filename:", name);
          }
          if (newname.indexOf(":extension:") > -1) {
            newname = newname.replaceAll(":extension:", extension);
          }
          if (newname.indexOf(":name:") > -1) {
            newname = newname.replaceAll(":name:", prefix);
          }
          if (newname.indexOf(":shortname:") > -1) {
            newname = newname.replaceAll(":shortname:", suffix);
          }
          if (newname.indexOf(":shortnameid:") > -1) {
            // This puts a 0 before a single trailing digit that follows a non-digit. "$10" is read
            // as group 1 followed by a literal 0, because the pattern has only two groups.
            // Example: "img7" becomes "img07", while "img17" and "img" stay unchanged.
            newname = newname.replaceAll(":shortnameid:", suffix.replaceAll("(\\D)(\\d)$","$10$2"));
          }
        }

        // Regular expression replacement
        if (regexp != null && regexp.startsWith(lead) && regexp.endsWith(trail)) {
          // This strips the ":regex=" lead and the final ':'. Example: ":regex=a:b:" leaves "a:b".
          regexp = regexp.substring(lead.length(), regexp.length() - trail.length());
          String regex = null;
          String replace = "";
          // The last remaining ':' separates the regex from the replacement. The regex may
          // therefore contain ':' but the replacement may not. Without a separator the matches are
          // deleted.
          int msep = regexp.lastIndexOf(trail);
          if (msep != -1) {
            replace = regexp.substring(msep + 1, regexp.length());
            regex = regexp.substring(0, msep);
          } else {
            regex = regexp;
          }
          // The replacement goes to replaceAll unescaped, so "$1" in it refers to a group of the
          // regex.
          newname = newname.replaceAll(regex, replace);
        }
      }
    }

    return newname;
    
  }


  /**
   * Calculates the checksum of the given file.
   *
   * @param file file under verification.
   * @param start starting offset.
   *
   * @return calculated checksum.
   */
  public long getCRC32(final File file, final long start) {

   long checksum = -1;
   CRC32 crc = new CRC32();
   long size = file.length();
   // start -1 means the whole file. Listeners are told the length minus start.
   if (start != -1) {
     size -= start;
   }

   try {
     checksumStartedNotification("CRC32", file, size);
     computeChecksum(file, start, crc);
     checksum = crc.getValue();
     checksumCompletedNotification(String.valueOf(checksum));
    } catch (Exception ex) {
      log.error(ex);
      checksumFailedNotification(new ClientException(ex));
    }
    // This stays -1 on failure. A CRC32 value is never negative, so -1 cannot be a real checksum.
    return checksum;
    
  }


  /**
   * Calculates the checksum of the given file.
   *
   * @param file file under verification.
   * @param startOffset starting offset.
   *
   * @return calculated checksum.
   */
  public byte[] getMD5(final File file, final long startOffset) {

    byte[] checksum = null;
    MessageDigest digester = null;
    try {
      digester = MessageDigest.getInstance("MD5");
      long size = file.length();
      if (startOffset != -1) {
        size -= startOffset;
      }
      checksumStartedNotification("MD5", file, size);
      computeChecksum(file, startOffset, digester);
      checksum = digester.digest();
      // Listeners receive lowercase hex, while the method returns the raw 16 bytes, or null on
      // failure.
      checksumCompletedNotification(hexDump(checksum).toLowerCase());
    } catch (Exception ex) {
      log.error(ex);
      checksumFailedNotification(new ClientException(ex));
    }
    return checksum;
    
  }

  
  /**
   * Returns an uppercase hexadecimal dump of a binary data.
   *
   * @param data byte array.
   *
   * @return hexadecimal string, <code>null</code> for empty data.
   */
  public String hexDump(final byte[] data) {
    
    String hexs = null;

    // Null or empty input returns null, not an empty string.
    if (data != null && data.length > 0) {
      String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B",
                         "C", "D", "E", "F"};
      byte nibHigh = 0;
      byte nibLow = 0;
      byte newHigh = 0;
      byte newLow = 0;
      StringBuffer stringbuffer = new StringBuffer(data.length * 2);
      for (int i = 0; i < data.length; i++) {
        nibHigh = (byte)(data[i] & 0xF0);
        nibLow = (byte)(data[i] & 0x0F);
        // The byte cast makes the high nibble negative for values 0x80 and up, and the int shift
        // sign-extends it. The & 0x0F after the shift is what keeps the index in 0..15. Example:
        // 0xAB gives "A" then "B".
        newHigh = (byte)((nibHigh >>> 4) & 0x0F);
        newLow = nibLow;
        stringbuffer.append(digits[newHigh]);
        stringbuffer.append(digits[newLow]);
      }
      hexs = new String(stringbuffer);
    }
    return hexs;
    
  }


  /**
   * Digest calculation on demand.
   *
   * @param file file under verification.
   * @param startOffset number of leading bytes to digest, negative for the whole file.
   * @param digester instance (CRC32...).
   *
   * @throws Exception digest calculation failed.
   */
  protected void computeChecksum(final File file, long startOffset,
                                 final Object digester) throws Exception {

    // File IO
    InputStream is = null;

    // No checksum for folders.
    if (file == null || file.isDirectory()) {
      // For null or a directory the digester is left untouched, so the caller reads its initial
      // state: 0 for CRC32, or the digest of no bytes.
      return;
    }

    // A negative offset means the whole file. The running total can never reach length + 1, so
    // every read takes the first branch. An offset larger than the file also digests everything.
    if (startOffset < 0) {
      startOffset = file.length() + 1;
    }

    try {
      is = new BufferedInputStream(new FileInputStream(file));
      // The checksum buffer is eight times BUFFERSIZE, which is 32768 bytes with the default 4096.
      byte[] bytes = new byte[BUFFERSIZE * 8];
      int  chunk = -1;
      long  offset = 0;
      while ((chunk = is.read(bytes)) > 0) {
        checksummingNotification(chunk);
        offset += chunk;
        // While the running total stays below startOffset, the whole read is digested. Example
        // with BUFFERSIZE 4096, so a 32768-byte buffer, and startOffset 40000: the first full read
        // takes offset to 32768, still below the limit, so all of it goes in.
        if (offset < startOffset) {
          if (digester instanceof CRC32) {
            ((CRC32)digester).update(bytes, 0, chunk);
          } else if (digester instanceof MessageDigest) {
            ((MessageDigest)digester).update(bytes, 0, chunk);
          }
        } else {
          // The read that reaches or passes startOffset is cut to the bytes still needed, and then
          // the loop stops. In the example, a second read of 32768 takes offset to 65536, so 32768
          // - (65536 - 40000) = 7232 bytes are digested, 40000 in all. With startOffset 0 the
          // first read digests nothing.
          if (digester instanceof CRC32) {
            ((CRC32)digester).update(bytes, 0, chunk - (int)(offset - startOffset));
          } else if (digester instanceof MessageDigest) {
            ((MessageDigest)digester).update(bytes, 0, chunk - (int)(offset - startOffset));
          }
          break;
        }
      }
    } finally {
      try {
        if (is != null) {
          is.close();
          is = null;
        }
      } catch (IOException ex) {}
    }
    
  }
  
  
  /**
   * Returns temporary directory.
   *
   * @return temp directory.
   */
  public String getTmpFolder() {
    
    String tmpdir = getTmpDir();
    if (tmpdir != null) {
      // The literal "javatmpdir" selects the JVM temporary directory, which is neither created nor
      // checked.
      if (tmpdir.equals("javatmpdir")) {
        tmpdir = System.getProperty("java.io.tmpdir");
      } else {
        // Create folder if necessary
        File dir = new File(tmpdir);
        if (!dir.exists()) {
          if (!dir.mkdirs()) {
            // null when the folder cannot be created, so compress() then writes beside the source.
            tmpdir = null;
          }
        }
      }
      log.debug("Temporary folder : " + tmpdir);
    }
    return tmpdir;
    
  }
  
  
  /**
   * Asks the user for credentials.
   *
   * @param model authentication model.
   * @param count authentication count.
   *
   * @return new credentials or <code>null</code> if authentication could not be obtained.
   */
  public PasswordAuthentication authenticate(final AuthenticationModel model, final int count) {

    PasswordAuthentication pa = null;
    AuthenticationPane pane = new AuthenticationPane(getRawConf());
    pane.setParent(getParentContainer());
    pane.setAuthenticationModel(model);
    pane.setAttempt(count);
    // Only a popup result of 100 yields credentials, and every other result returns null. The
    // credentials are read from the model after the dialog closes.
    if (pane.popup() == AuthenticationPane.AUTH_OK_OPTION) {
      pa = new PasswordAuthentication(model.getUsername(), model.getPassword());
    }
    return pa;

  }

  
  /**
   * Shows overwrite details.
   *
   * @param info head information.
   * @param allowresume resume option.
   *
   * @return option selected by the user.
   */
  public int warnOverwrite(final HeadInfo info, final boolean allowresume) {

    int option = -1;
    // With no warning mode set, no dialog is shown and -1 is returned.
    if (getOverwriteWarn() != null && getOverwriteWarn().length() > 0) {
      OverwritePane pane = new OverwritePane(getRawConf());
      pane.setHeadInfo(info);
      pane.setResume(allowresume);
      pane.setParent(getParentContainer());
      option = pane.popup();
    }
    return option;
    
  }
  
  
  /**
   * Adds listener to transfer events.
   *
   * @param tl TransferListener to be added to the current set of TransferListeners for this
   *           object.
   */
  public void addTransferListener(final TransferListener tl) {
    
    if (tl != null) {
      // Null is ignored. Duplicates are not checked, so a listener added twice receives every
      // event twice.
      tlisteners.add(tl);
    }
    
  }
  
  
  /**
   * Removes listener to transfer events.
   *
   * @param tl TransferListener to be removed from the current set of TransferListeners for this
   *           object.
   */
  public void removeTransferListener(final TransferListener tl) {
    
    if (tl != null) {
      tlisteners.remove(tl);
    }
    
  }
  
  
  /**
   * Returns all related listeners to transfer events.
   *
   * @return set of TransferListeners for this object.
   */
  public List getTransferListeners() {
    
    // This returns the live list that the notification loops iterate. Listeners must not add or
    // remove listeners while an event is being delivered, or the iterator fails.
    return tlisteners;
    
  }
  
  
  /**
   * Adds listener to split events.
   *
   * @param sl SplitListener to be added to the current set of SplitListeners for this object.
   */
  public void addSplitListener(final SplitListener sl) {
    
    if (sl != null) {
      slisteners.add(sl);
    }
    
  }
  
  
  /**
   * Removes listener to split events.
   *
   * @param sl SplitListener to be removed from the current set of SplitListeners for this
   *           object.
   */
  public void removeSplitListener(final SplitListener sl) {
    
    if (sl != null) {
      slisteners.remove(sl);
    }
    
  }
  
  
  /**
   * Returns all related listeners to split events.
   *
   * @return set of SplitListeners for this object.
   */
  public List getSplitListeners() {
    
    return slisteners;
    
  }

  
  /**
   * Adds listener to compression events.
   *
   * @param cl CompressListener to be added to the current set of CompressListeners for this
   *           object.
   */
  public void addCompressListener(final CompressListener cl) {
    
    if (cl != null) {
      clisteners.add(cl);
    }
    
  }
  
  
  /**
   * Removes listener to compression events.
   *
   * @param cl CompressListener to be removed from the current set of CompressListeners for this
   *           object.
   */
  public void removeCompressListener(final CompressListener cl) {

    if (cl != null) {
      clisteners.remove(cl);
    }
    
  }
  
  
  /**
   * Returns all related listeners to compression events.
   *
   * @return set of CompressListeners for this object.
   */
  public List getCompressListeners() {
    
    return clisteners;
    
  }

  
  /**
   * Filter related status listener.
   *
   * @param fl FilterListener to be added.
   */
  public void addFilterListener(final FilterListener fl) {
    
    if (fl != null) {
      flisteners.add(fl);
    }
    
  }
  
  
  /**
   * Removes filter listener.
   *
   * @param fl FilterListener to be removed.
   */
  public void removeFilterListener(final FilterListener fl) {
    
    if (fl != null) {
      flisteners.remove(fl);
    }
    
  }
  
  
  /**
   * Returns list of filter listeners.
   *
   * @return filter listeners.
   */
  public List getFilterListeners() {
    
    return flisteners;
    
  }
  
  
  /**
   * Adds listener to protocol events.
   *
   * @param pl ProtocolListener to be added to the current set of ProtocolListeners for this
   *           object.
   */
  public void addProtocolListener(final ProtocolListener pl) {
    
    if (pl != null) {
      plisteners.add(pl);
    }
    
  }
  
  
  /**
   * Removes listener to protocol events.
   *
   * @param pl ProtocolListener to be removed from the current set of ProtocolListeners for this
   *           object.
   */
  public void removeProtocolListener(final ProtocolListener pl) {
    
    if (pl != null) {
      plisteners.remove(pl);
    }
    
  }
  
  
  /**
   * Returns all related listeners to protocol events.
   *
   * @return set of ProtocolListeners for this object.
   */
  public List getProtocolListeners() {
    
    return plisteners;
    
  }

  
  /**
   * Adds listener to check sum events.
   *
   * @param csl ChecksumListener to be added to the current set of CheckSumListeners for this
   *            object.
   */
  public void addChecksumListener(final ChecksumListener csl) {
    
    if (csl != null) {
      cslisteners.add(csl);
    }
    
  }
  
  
  /**
   * Removes listener to checksum events.
   *
   * @param csl ChecksumListener to be removed from the current set of ChecksumListeners for this
   *            object.
   */
  public void removeChecksumListener(final ChecksumListener csl) {
    
    if (csl != null) {
      cslisteners.remove(csl);
    }
    
  }
  
  
  /**
   * Returns all related listeners to checksum events.
   *
   * @return set of ChecksumListeners for this object.
   */
  public List getChecksumListeners() {
    
    return cslisteners;
    
  }

  
  /**
   * Returns source.
   *
   * @return returns the source value.
   */
  public List getSource() {
    
    return source;
    
  }
  
  
  /**
   * Returns temporary directory.
   *
   * @return returns the tmp value.
   */
  public String getTmpDir() {
    
    return tmpDir;
    
  }
  
  
  /**
   * Returns target for the source.
   *
   * @return returns the target value.
   */
  public List getTarget() {
    
    return target;
    
  }
  
  
  /**
   * Defines the source of the upload.
   *
   * @param source the filename (s) to be uploaded.
   */
  public void setSource(final List source) {
    
    this.source = source;
    
  }
  
  
  /**
   * Defines the maximum file size allowed for an upload.
   *
   * @param max the maximum size in bytes.
   */
  public void setMaxSize(final long max) {
    
    this.maxsize = max;
    
  }
  
  
  /**
   * Returns the maximum file size allowed for an upload.
   *
   * @return the maximum size in bytes. '-1' if not defined.
   */
  public long getMaxSize() {
    
    return this.maxsize;
    
  }
  
  
  /**
   * Defines the full maximum size allowed for an upload.
   *
   * @param max the maximum size in bytes.
   */
  public void setFullMaxSize(final long max) {
    
    this.fullmaxsize = max;
    
  }
  
  
  /**
   * Returns the full maximum size allowed for an upload.
   *
   * @return the maximum full size in bytes. '-1' if not defined.
   */
  public long getFullMaxSize() {
    
    return this.fullmaxsize;
    
  }
  
  
  /**
   * Defines the minimum file size allowed for an upload.
   *
   * @param min the minimum number of bytes allowed.
   */
  public void setMinSize(final long min) {
    
    this.minsize = min;
    
  }
  
  
  /**
   * Returns the minimum file size allowed for an upload.
   *
   * @return the minimum values in bytes. '-1' if not defined.
   */
  public long getMinSize() {
    
    return this.minsize;
    
  }
  
  
  /**
   * Defines the maximum number of files to be uploaded.
   *
   * @param max the maximum number of files.
   */
  public void setMaxFiles(final long max) {
    
    this.maxfiles = max;
    
  }
  
  
  /**
   * Returns the maximum number of files allowed.
   *
   * @return the maximum number of files. '-1' if not defined.
   */
  public long getMaxFiles() {
    
    return this.maxfiles;
    
  }
  
  
  /**
   * Returns the maximum number of files allowed after filtering.
   *
   * @return returns the maxFilesFiltered value.
   */
  public long getMaxFilesFiltered() {
    
    return maxfilesFiltered;
    
  }
  
  
  /**
   * Defines the maximum number of files allowed after filtering.
   *
   * @param max the maxFilesFiltered to set.
   */
  public void setMaxFilesFiltered(final long max) {
    
    this.maxfilesFiltered = max;
    
  }
  
  
  /**
   * Defines the maximum archive size.
   * 
   * @param max the maximum number of bytes.
   */
  public void setZipMaxSize(final long max) {
    
    this.zipmaxsize = max;
    
  }
  

  /**
   * Returns the maximum archive size.
   * 
   * @return the maximum data allowed.
   */
  public long getZipMaxSize() {
    
    return this.zipmaxsize;
    
  }


  /**
   * Defines the problem resolution policy.
   *
   * @param policy «abort» (or none) throws on rejected files, any other value skips them.
   */
  public void setPolicy(final String policy) {
    
    this.policy = policy;
    
  }
  
  
  /**
   * Returns the policy to use when dealing with file-based errors.
   *
   * @return the problem resolution policy.
   */
  public String getPolicy() {
    
    return this.policy;
    
  }
  
  
  /**
   * Enables forcing hidden files to be uploaded.
   *
   * @param hidden returns hidden information.
   */
  public void setHidden(final String hidden) {
    
    this.hidden = hidden;
    
  }
  
  
  /**
   * Returns the flag for hidden files.
   *
   * @return returns hidden file data.
   */
  public String getHidden() {
    
    return this.hidden;
    
  }


  /**
   * Defines on the fly compression.
   *
   * @param otf true or false.
   */
  public void setZipOnFly(final String otf) {
    
    this.ziponfly = otf;
    
  }
  
  
  /**
   * Returns the on the fly compression status.
   *
   * @return the otf status.
   */
  public String getZipOnFly() {
    
    // This is re-read from the configuration on every call, replacing any value from setZipOnFly,
    // even with null.
    ziponfly = rawconf.getProperty("ziponfly");
    return this.ziponfly;
    
  }
  
  
  /**
   * Defines the maximum folder depth.
   *
   * @param max the maximum depth.
   */
  public void setMaxDepth(final long max) {
    
    this.maxdepth = max;
    
  }
  
  
  /**
   * Returns the maximum folder depth.
   *
   * @return the maximum number of depth. '-1' if not defined.
   */
  public long getMaxDepth() {
    
    return this.maxdepth;
    
  }


  /**
   * Defines timeout.
   *
   * @param timeout timeout.
   */
  public void setTimeOut(final long timeout) {
    
    this.timeout = timeout;
    
  }
  
  
  /**
   * Returns connection/waiting timeout.
   *
   * @return the timeout value.
   */
  public long getTimeOut() {
    
    return timeout;
    
  }
  
  
  /**
   * Returns the maximum retry count after a connection failure.
   *
   * @return returns the maximum number of retries after a connection failure.
   */
  public int getRetry() {
    
    return this.retrycount;
    
  }
  
  
  /**
   * Defines the the maximum retry count after a connection failure.
   *
   * @param retry the maximum number of retries.
   */
  public void setRetry(final int retry) {
    
    this.retrycount = retry;
    
  }
  
  
  /**
   * Returns the connection retry delay after a connection failure.
   *
   * @return returns the delay.
   */
  public int getRetryDelay() {
    
    return this.retrydelay;
    
  }
  
  
  /**
   * Defines the connection retry delay.
   *
   * @param seconds the default is 2.
   */
  public void setRetryDelay(final int seconds) {
    
    this.retrydelay = seconds;
    
  }
  
  
  /**
   * Whitelist, this field contains file extensions to be uploaded.
   *
   * @param whitelist the extensions to be uploaded.
   */
  public void setWhiteList(final String whitelist) {
    
    this.whitelist = whitelist;
    
  }
  
  
  /**
   * Returns the file extentions to be uploaded.
   *
   * @return whitelist.
   */
  public String getWhiteList() {
    
    return this.whitelist;
    
  }
  
  
  /**
   * Blacklist, this field contains file extensions to be not uploaded.
   *
   * @param blacklist the extentions to be rejected.
   */
  public void setBlackList(final String blacklist) {
    
    this.blacklist = blacklist;
    
  }
  
  
  /**
   * Returns the file extentions to be rejected.
   *
   * @return backlist.
   */
  public String getBlackList() {
    
    return this.blacklist;
    
  }
  

  /**
   * Not compressable file extensions.
   *
   * @param ignorelist the list of extensions not to be compressed.
   */
  public void setZipIgnoreList(final String ignorelist) {
    
    this.zipignorelist = ignorelist;
    
  }
  
  
  /**
   * Returns not compressable file extensions.
   *
   * @return ignore list.
   */
  public String getZipIgnoreList() {
    
    return this.zipignorelist;
    
  }
  
  
  /**
   * Defines the directory name where to store the compressed versions of the files.
   *
   * @param fd the folder name.
   */
  public void setZipFolder(final String fd) {
    
    this.zipfolder = fd;
    
  }
  
  
  /**
   * Returns the zip folder name used.
   *
   * @return the folder name to be used when upload recursively with archives.
   */
  public String getZipFolder() {
    
    return this.zipfolder;
    
  }
  
  
  /**
   * Defines the template file.
   *
   * @param f the filename.
   */
  public void setTemplate(final String f) {
    
    this.template = f;
    
  }

  
  /**
   * Returns the template file from the configuration.
   *
   * @return template filename.
   */
  public String getTemplate() {
    
    // This is re-read from the configuration on every call, so setTemplate has no lasting effect.
    template = rawconf.getProperty("template");
    return template;
    
  }
  
  
  /**
   * Defines the scope of the template file.
   *
   * @param s template scope.
   */
  public void setTemplateScope(final String s) {
    
    this.templateScope = s;
    
  }


  /**
   * Returns the scope of the template file from the configuration.
   *
   * @return the scope of the template.
   */
  public String getTemplateScope() {
    
    // This is re-read from the configuration on every call, replacing the value from
    // setTemplateScope.
    templateScope = rawconf.getProperty("templatescope");
    return this.templateScope;
    
  }
  
  
  /**
   * Determines if the file will be uploaded with a new name.
   *
   * @param f the overwrite flag (false, indexrename, indexrename2, timerename).
   */
  public void setOverwrite(final String f) {
    
    this.overwrite = f;
    
  }


  /**
   * Returns the overwrite mode used when uploading a file with an existing name.
   *
   * @return the overwrite flag.
   */
  public String getOverwrite() {
    
    return this.overwrite;
    
  }


  /**
   * Set resume mode.
   *
   * @param resume the resume flag true or false.
   */
  public void setResume(final String resume) {
    
    this.resume = resume;
    
  }


  /**
   * Returns resume mode from the configuration.
   *
   * @return resume mode.
   */
  public String getResume() {
    
    // This is re-read from the configuration on every call, replacing the value from setResume.
    this.resume = rawconf.getProperty("resume");
    return this.resume;
    
  }


  /**
   * Returns resume offset.
   *
   * @return offset in bytes, -1 if resume not possible.
   */
  public long getResumeOffset() {
    
    return this.resumeOffset;
    
  }


  /**
   * Sets resume offset.
   *
   * @param offset seek offset.
   */
  protected void setResumeOffset(final long offset) {
    
    this.resumeOffset = offset;
    
  }
  
  
  /**
   * Enables the overwrite warning dialog when not empty.
   *
   * @param f the overwritewarn flag.
   */
  public void setOverwriteWarn(final String f) {
    
    this.overwriteWarn = f;
    
  }


  /**
   * Returns the overwrite warning mode.
   *
   * @return the overwritewarn flag.
   */
  public String getOverwriteWarn() {
    
    return this.overwriteWarn;
    
  }


  /**
   * Authentication mechanisms.
   *
   * @param auth authentication type.
   */
  public void setAuthentication(final String auth) {
    
    this.authentication = auth;
    
  }
  
  
  /**
   * Authentication mechanisms.
   *
   * @return authentication type.
   */
  public String getAuthentication() {
    
    return this.authentication;
    
  }
  
  
  /**
   * Define the tmpdir directory.
   *
   * @param dir temporary directory.
   */
  public void setTmpDir(final String dir) {
    
    this.tmpDir = dir;
    
  }
  
  
  /**
   * Defines the target for the transfer.
   *
   * @param dest where the transfer is going.
   */
  public void setTarget(final List dest) {
    
    this.target = dest;
    
  }
  
  
  /**
   * Returns the request parameters.
   *
   * @param scope scope of the parameters (not used).
   *
   * @return returns the parameters.
   */
  public HashMap getParameters(final String scope) {
    
    // The scope is ignored, and the same map is returned for every scope, null until
    // setParameters.
    return this.parameters;
    
  }
  
  
  /**
   * Sets the request parameters.
   *
   * @param params parameter map.
   */
  public void setParameters(final HashMap params) {
    
    this.parameters = params;
    
  }
  
  
  /**
   * Set the map of metadata.
   *
   * @param metadata set of properties.
   */
  public void setMetaProperties(final HashMap metadata) {
    
    this.metaProperties = metadata;
    
  }
  
  
  /**
   * Returns the set of metadata.
   *
   * @return metadata properties.
   */
  public HashMap getMetaProperties() {
    
    return this.metaProperties;
    
  }
  
  
  /**
   * Returns the scope of the metadata.
   *
   * @return returns a string.
   */
  public String getMetaScope() {
    
    return this.metaScope;
    
  }
  
  
  /**
   * Sets the scope of the metadata.
   *
   * @param scope scope.
   */
  public void setMetaScope(final String scope) {
    
    this.metaScope = scope;
    
  }
  
  
  /**
   * Parameter encoding, used to encode the request parameters.
   *
   * @return returns the encoding.
   */
  public String getEncoding() {
    
    return encoding;
    
  }
  
  
  /**
   * Returns the upload parameter name. The default is "uploadfile".
   *
   * @return returns the parameter name for the uploaded file.
   */
  public String getParamFile() {
    
    return paramFile;
    
  }
  
  
  /**
   * Sets the encoding.
   *
   * @param type the default is «ISO-8859-1».
   */
  public void setEncoding(final String type) {
    
    this.encoding = type;
    
  }
  
  
  /**
   * Sets the upload parameter name.
   *
   * @param name the upload parameter name.
   */
  public void setParamFile(final String name) {
    
    this.paramFile = name;
    
  }


  /**
   * Returns the size of transferable blocks.
   *
   * @return bytes length.
   */
  public long getChunkSize() {
    
    return chunksize;
    
  }
  
  
  /**
   * Sets the chunk size used for transfer.
   *
   * @param value the number of bytes allowed for each file. '-1' means the client will use the
   *              whole file length.
   */
  public void setChunkSize(final long value) {
    
    this.chunksize = value;
    
  }
  
  
  /**
   * Returns the root dir for uploaded files, folders and relative paths.
   *
   * @return returns the rootdir.
   */
  public String getRootDir() {
    
    return rootdir;
    
  }
  
  
  /**
   * Sets the root dir containing uploaded files and folders.
   *
   * @param value the rootdir to set.
   */
  public void setRootDir(final String value) {
    
    this.rootdir = value;
    
  }
  
  
  /**
   * Returns the password.
   *
   * @return the password.
   */
  public String getPassword() {
    
    // The property wins over the resource, and the value passes through decodeBase64 and then
    // decodePBE. Any value given to setPassword is replaced on each call.
    password = rawconf.decodeBase64(rawconf.getProperty("password"));
    if (password == null) {
      password = rawconf.decodeBase64(rawconf.getResource("password"));
    }
    if (password != null) {
      password = rawconf.decodePBE(password);
    }
    return password;
    
  }
  
  
  /**
   * Password for authenticated scope.
   *
   * @param pass password as string.
   */
  public void setPassword(final String pass) {
    
    this.password = pass;
    
  }
  
  
  /**
   * Returns the username.
   *
   * @return the username.
   */
  public String getUsername() {
    
    // This is resolved the same way as the password, and a value from setUsername is replaced on
    // each call.
    username = rawconf.decodeBase64(rawconf.getProperty("username"));
    if (username == null) {
      username = rawconf.decodeBase64(rawconf.getResource("username"));
    }
    if (username != null) {
      username = rawconf.decodePBE(username);
    }
    return username;
    
  }
  
  
  /**
   * Username for authenticated scope.
   *
   * @param user the username.
   */
  public void setUsername(final String user) {
    
    this.username = user;
    
  }


  /**
   * Returns the preemptive authentication strategy. Preemptive means the credentials should be
   * sent on the first request. Non-preemptive means the credentials should be sent on a challenge.
   *
   * @return <code>true</code> if enabled, <code>false</code> otherwise.
   */
  public boolean getPreemptiveAuth() {
    
    return this.preemptiveauth;
    
  }


  /**
   * Sets the preemptive authentication strategy. Preemptive means the credentials should be sent
   * on the first request. Non-preemptive means the credentials should be sent on a challenge.
   *
   * @param enabled set to <code>true</code> to enable, <code>false</code> otherwise.
   */
  public void setPreemptiveAuth(final boolean enabled) {
    
    this.preemptiveauth = enabled;
    
  }
  
  
  /**
   * Returns the URL of the server.
   *
   * @return the url of the remote server.
   */
  public URL getServerUrl() {
    
    return serverurl;
    
  }
  
  
  /**
   * Defines the URL of the remote server.
   *
   * @param surl the URL of the remote server.
   */
  public void setServerUrl(final URL surl) {
    
    serverurl = surl;
    
  }
  
  
  /**
   * Returns the preprocessing filter.
   *
   * @return filter implementation name.
   */
  public String getPreProcessingFilterImpl() {
    
    return this.preprocessingfilterimpl;
    
  }
  
  
  /**
   * Sets the implementation for the preprocessing filter.
   *
   * @param filterclass class name implementation of the preprocessing filter.
   */
  public void setPreProcessingFilterImpl(final String filterclass) {
    
    this.preprocessingfilterimpl = filterclass;
    
  }
  
  
  /**
   * Returns the preprocessing filter.
   *
   * @return filter.
   */
  public TransferFilter getPreProcessingFilter() {
    
    return this.preprocessingfilter;
    
  }
  
  
  /**
   * Sets the preprocessing filter.
   *
   * @param filter operational filter specific for an upload
   */
  public void setPreProcessingFilter(final TransferFilter filter) {
    
    this.preprocessingfilter = filter;
    
  }
  
  
  /**
   * Returns the filter.
   *
   * @return filter.
   */
  public TransferFilter getFilter() {
    
    return getFilter("");
    
  }
  
  
  /**
   * Returns the filter.
   *
   * @param id filter identifier.
   *
   * @return filter.
   */
  public TransferFilter getFilter(final String id) {
    
    // A missing id, including the empty default id, returns null.
    return (TransferFilter)this.filter.get(id);
    
  }
  
  
  /**
   * Sets the filter.
   *
   * @param filter operational filter specific for an upload
   */
  public void setFilter(final TransferFilter filter) {
    
    this.setFilter(filter, "");
    
  }
  
  
  /**
   * Sets the filter.
   *
   * @param filter operational filter specific for an upload.
   * @param id filter identifier.
   */
  public void setFilter(final TransferFilter filter, final String id) {
    
    // A null id or filter is ignored, so a filter cannot be removed this way.
    if (id != null && filter != null) {
      this.filter.put(id, filter);
    }
    
  }
  
  
  /**
   * Returns the filter implementation.
   *
   * @return filter class name implementation.
   */
  public String getFilterImpl() {
    
    return getFilterImpl("");
    
  }
  
  
  /**
   * Returns the filter implementation.
   *
   * @param id the filter implementation identifier.
   *
   * @return filter class name implementation.
   */
  public String getFilterImpl(final String id) {
    
    return (String)this.filterimpl.get(id);
    
  }
  
  
  /**
   * Sets the implementation for the filter.
   *
   * @param filterclass class name implementation of the filter.
   */
  public void setFilterImpl(final String filterclass) {
    
    this.setFilterImpl(filterclass, "");
    
  }
  
  
  /**
   * Sets the implementation for the filter.
   *
   * @param filterclass class name implementation of the filter.
   * @param id filter identifier.
   */
  public void setFilterImpl(final String filterclass, final String id) {
    
    if (id != null && filterclass != null) {
      this.filterimpl.put(id, filterclass);
    }
    
  }


  /**
   * Returns unique IDs for filters.
   *
   * @return filter identifiers.
   */
  public List getFilterIDs() {
    
    return this.filterIDs;
    
  }


  /**
   * Sets unique IDs for filters.
   *
   * @param ids filter identifiers.
   */
  public void setFilterIDs(final List ids) {
    
    this.filterIDs = ids;
    
  }


  /**
   * Returns the filter chain.
   *
   * @return returns the filterchain value.
   */
  public String getFilterChain() {
    
    return this.filterchain;
    
  }
  
  
  /**
   * Sets the filter chain.
   *
   * @param chain filter chain.
   */
  public void setFilterChain(final String chain) {
    
    this.filterchain = chain;
    
  }
  
  /**
   * Returns the raw configuration.
   *
   * @return raw configuration.
   */
  public Conf getRawConf() {
    
    return this.rawconf;
    
  }
  
  
  /**
   * Sets the raw configuration.
   *
   * @param rawconf configuration.
   */
  public void setRawConf(final Conf rawconf) {
    
    this.rawconf = rawconf;
    
  }


  /**
   * Returns transfer file filter used.
   *
   * @return the file filter verifying upload constraints.
   */
  public TransferFileFilter getTransferFileFilter() {
    
    // Check if white and black list have changed
    boolean whiteBlackListReset = false;

    // The lists are re-read from the configuration on every call, and a missing property keeps the
    // current list. The comparison ignores case, so a change in letter case alone does not rebuild
    // the filter.
    String whitelist = rawconf.getProperty("whitelist");
    if (whitelist != null && !whitelist.equalsIgnoreCase(getWhiteList())) {
      // An empty property clears the list.
      if (whitelist.length() == 0) {
        whitelist = null;
      }
      setWhiteList(whitelist);
      whiteBlackListReset = true;
    }
    String blacklist = rawconf.getProperty("blacklist");
    if (blacklist != null && !blacklist.equalsIgnoreCase(getBlackList())) {
      if (blacklist.length() == 0) {
        blacklist = null;
      }
      setBlackList(blacklist);
      whiteBlackListReset = true;
    }
    if (whiteBlackListReset) {
      // A rebuild reuses the writable-directories flag of the existing filter, so init() must have
      // run first. Size limits and the hidden flag come from the current values.
      tff = new TransferFileFilter(getBlackList(), getWhiteList(),
                                   getMaxSize(), getMinSize(),
                                   getHidden(), tff.isWritableDirectoryOnly());
    }
    return tff;
  }


  /**
   * Returns any additional Transfer attached to the Controller.
   *
   * @return Object the extended Transfer attributes.
   */
  public Object getExt() {
    
    return this.ext;
    
  }


  /**
   * Sets any additional Transfer attached to the Controller.
   *
   * @param o Object the extended Transfer attributes.
   */
  public void setExt(final Object o) {

    this.ext = o;
    
  }


  /**
   * Sets the GUI parent container.
   *
   * @param parent parent container
   */
  public void setParentContainer(final Container parent) {

    this.parentContainer = parent;
    
  }


  /**
   * Returns the GUI parent container.
   *
   * @return the parent container used to show GUI elements.
   */
  public Container getParentContainer() {
    
    return this.parentContainer;
    
  }


  /**
   * Specifies if the controller has to be executed as a Thread or not.
   *
   * @return true if the execution should be threaded.
   */
  public boolean isThreaded() {
   
    return this.threaded;
    
  }


  /**
   * Sets the execution mode.
   *
   * @param threaded true if the execution should be threaded.
   */
  public void setThreaded(final boolean threaded) {

    this.threaded = threaded;
    
  }
  
  
  /**
   * Returns the transfer status.
   *
   * @return transfer status.
   */
  public int getStatus() {
    
    return this.status;
    
  }  
  
  
  /**
   * Sets the transfer status.
   *
   * @param status transfer status.
   */
  public void setStatus(final int status) {
    
    this.status = status;
    
  }
  
  
  /**
   * Converts string representation of a long to a long.
   *
   * @param str string.
   *
   * @return long value of the str parameter or -1 if the conversion fails.
   */
  public long getLong(final String str) {
    
    // This is -1 for null or unparsable input, which cannot be told apart from a real -1.
    long value = -1;    
    try {
      if (str != null) {
        value = Long.parseLong(str);
      }
    } catch (NumberFormatException ex) {
      log.debug("Cannot parse " + str, ex);
    }
    return value;
    
  }
  
  
  /**
   * Defines upload header information.
   */
  public class HeadInfo {
    /** Content match test undefined. */
    public static final String CONTENT_UNKNOWN_MATCH = "CONTENT_UNKNOWN_MATCH";
    /** Partial content match found. */
    public static final String CONTENT_PARTIAL_MATCH = "CONTENT_PARTIAL_MATCH";
    /** Full content match. */
    public static final String CONTENT_FULL_MATCH = "CONTENT_FULL_MATCH";
    /** No content match. */
    public static final String CONTENT_NOT_MATCH = "CONTENT_NOT_MATCH";

    /** Local file. */
    private File file = null;
    /** Name on the remote server. */
    private String name = null;
    /** Size on the remote server. */
    private long remoteSize = -1;
    /** Resume offset. */
    private long resumeOffset = -1;
    /** Remote checksum. */
    private String checksum = null;
    /** Checksum algorithm. */
    private String checksumOption = null;
    /** Remote filename found. */
    private boolean remoteFilenameFound = false;
    /** Content match indicator. */
    private String contentMatch = CONTENT_UNKNOWN_MATCH;

    /**
     * Returns file.
     *
     * @return returns the file value.
     */
    public File getFile() {
      
      return file;
      
    }
    
    
    /**
     * Sets file.
     *
     * @param file file to set.
     */
    public void setFile(final File file) {
      
      this.file = file;
    }
    
    
    /**
     * Returns remote name.
     *
     * @return returns the name value.
     */
    public String getName() {
      
      return name;
      
    }
    
    
    /**
     * Sets remote name.
     *
     * @param name name to set.
     */
    public void setName(final String name) {
      
      this.name = name;
    }
    
    
    /**
     * Returns remote size.
     *
     * @return returns the remoteSize value.
     */
    public long getRemoteSize() {
      
      return remoteSize;
      
    }
    
    
    /**
     * Sets remote size (-1 if not set).
     *
     * @param remoteSize remote size.
     */
    public void setRemoteSize(final long remoteSize) {
      
      this.remoteSize = remoteSize;
      
    }
    
    
    /**
     * Returns resume offset.
     *
     * @return resume offset.
     */
    public long getResumeOffset() {
      
      return resumeOffset;
      
    }
    
    
    /**
     * Set resume offset.
     *
     * @param resumeOffset resume offset to set.
     */
    public void setResumeOffset(final long resumeOffset) {
      
      this.resumeOffset = resumeOffset;
      
    }
    
    
    /**
     * Returns the checksum option.
     * 
     * @return checksum option.
     */
    public String getChecksumOption() {
      return this.checksumOption;
    }
    
    /**
     * Sets the checksum option.
     * 
     * @param checksumOption checksum option.
     */
    public void setChecksumOption(String checksumOption) {
      this.checksumOption = checksumOption;
    }

    
    /**
     * Returns the checksum value.
     * 
     * @return checksum value.
     */
    public String getChecksum() {
      return this.checksum;
    }
    
    
    /**
     * Sets the checksum value.
     * 
     * @param checksum checksum value.
     */
    public void setChecksum(String checksum) {
      this.checksum = checksum;
    }
    
    
    /**
     * Returns whether the remote filename was found.
     *
     * @return <code>true</code> if the remote filename was found, <code>false</code> otherwise.
     */
    public boolean isRemoteFilenameFound() {
      return remoteFilenameFound;
    }
    
    
    /**
     * Sets whether the remote filename was found.
     *
     * @param remoteFilenameFound <code>true</code> if the remote filename was found, <code>false</code> otherwise.
     */
    public void setRemoteFilenameFound(boolean remoteFilenameFound) {
      this.remoteFilenameFound = remoteFilenameFound;
    }
    
    
    /**
     * The remote resource is similar to the source.
     *
     * @return returns the UNKNOWN, PARTIAL, FULL or NOT match of the content. Defaults to {@link HeadInfo#CONTENT_UNKNOWN_MATCH}.
     */
    public String getContentMatch() {
      return contentMatch;
    }

    
    /**
     * The remote resource is similar to the source.
     *
     * @param contentMatch defines UNKNOWN, PARTIAL, FULL or NOT match of the content.
     */
    public void setContentMatch(String contentMatch) {
      this.contentMatch = contentMatch;
    }

  }
  
}
