/*
 * Uploads the chosen files and folders to an FTP server, under the folder named by the decoded
 * path of the server URL. begin() runs run() on a new thread or in the caller's thread. run()
 * tells the listeners what was triggered, connects and logs in, makes the target folder, walks the
 * sources with recurseProcess and process, and ends with transferDone or transferFailed. cancel()
 * shares the cancelled flag and the open input stream with the running upload: closing that stream
 * breaks the blocked store, and the flag makes every loop and error path stop quietly.
 */
package zalderex.transfer.client.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Encapsulates upload of files over FTP: the files go to the folder the URL's path names, a
 * chosen folder is made there with its sub folders.
 */
public class FTPUploadTransfer extends AbstractTransferController implements Runnable {
  /**
   * Log is used for progress lines that carry the thread name.
   */
  private static final Log log = LogFactory.getLog(FTPUploadTransfer.class);
  /**
   * Numbers the worker threads FTPUPLOAD-1, FTPUPLOAD-2 and so on.
   */
  private static int THREADID = 1;

  // state
  protected boolean cancelled = false;
  /**
   * ftp holds the connected client from connect() until disconnect() sets it back to null.
   */
  protected FTPClient ftp = null;
  /**
   * in is the stream being stored right now; cancel() closes it from another thread.
   */
  protected InputStream in = null;

  // results
  protected ArrayList uploadedfiles = null;

  /**
   * Init puts the controller in the waiting state.
   */
  public void init() throws ClientException {
    super.init();
    setStatus(WAITING_STATUS);
  }

  /**
   * Shows the waiting state until run() switches to running.
   */
  public void begin() {
    setStatus(WAITING_STATUS);
    if (isThreaded()) new Thread(this, "FTPUPLOAD-"+(THREADID++)).start();
    else run();
  }

  /**
   * Reset per run, so a controller can be started again after a cancel.
   */
  public void run() {
    setStatus(RUNNING_STATUS);
    cancelled = false;
    uploadedfiles = new ArrayList();
    ArrayList ascfiles = null;
    try {
      // Checking that the transfer requirements are respected
      ascfiles = getAllowedSourceFiles();
      Iterator it = getTransferListeners().iterator();
      while (it.hasNext()) {
        ((TransferListener)it.next()).transferTriggered(ascfiles, TransferListener.UPLOAD);
      }
      // With no allowed file nothing connects, and neither transferDone nor transferFailed is
      // sent, though the status still ends COMPLETED.
      if (ascfiles.size() > 0) {
        connect();
        String remotedir = URLDecoder.decode(getServerUrl().getPath(), Charset.forName(getEncoding()));
        makeDirectory(remotedir);
        Iterator srcfiles = getSource().iterator();
        while ( (srcfiles.hasNext()) && (!cancelled) ) {
          File file = new File((String)srcfiles.next());
          if (file.isDirectory()) {
            // A chosen folder is recreated under the target with its own name, starting at depth
            // 0.
            recurseProcess(file, remotedir+"/"+file.getName(), 0, getMaxDepth());
          }
          else {
            process(file, remotedir);
          }
        }
        if (!cancelled) {
          it = getTransferListeners().iterator();
          while (it.hasNext()) {
            ((TransferListener)it.next()).transferDone(uploadedfiles);
          }
        }
      }
    }
    catch (ClientException e) {
      // After a cancel, the error caused by closing the stream is dropped, because cancel() has
      // already sent transferCancelled.
      if (!cancelled) {
        Iterator it = getTransferListeners().iterator();
        while (it.hasNext()) {
          ((TransferListener)it.next()).transferFailed(e);
        }
        log.info("Upload failed ["+Thread.currentThread().getName()+"]");
      }
    }
    finally {
      // Runs on success, failure and cancel alike, so each run opens a fresh client.
      disconnect();
    }
    setStatus(COMPLETED_STATUS);
  }

  protected void connect() throws ClientException {
    ftp = new FTPClient();
    ftp.setControlEncoding(getEncoding());
    try {
      // A URL without a port gives -1, so the standard FTP port is used.
      ftp.connect(getServerUrl().getHost(), getServerUrl().getPort() > 0 ? getServerUrl().getPort() : FTP.DEFAULT_PORT);
      // The greeting reply must be positive; otherwise, for example on a 421 reply, the connection
      // is refused with the server's text.
      if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
        throw new ClientException(ClientException.CONNECTIONDENIED, ftp.getReplyString());
      }
      // Without credentials the login is anonymous with an empty password.
      String user = getUsername() != null ? getUsername() : "anonymous";
      String pass = getPassword() != null ? getPassword() : "";
      if (!ftp.login(user, pass)) {
        throw new ClientException(ClientException.INVALIDCREDENTIALS, ftp.getReplyString());
      }
      // Binary type sends the bytes unchanged, and passive mode makes the client open the data
      // connections.
      ftp.setFileType(FTP.BINARY_FILE_TYPE);
      ftp.enterLocalPassiveMode();
    }
    catch (IOException e) {
      log.error(e);
      throw new ClientException(e);
    }
  }

  protected void disconnect() {
    try {
      if ( (ftp != null) && (ftp.isConnected()) ) {
        // Errors on disconnect are only logged at debug level, so they never hide the upload's
        // outcome.
        ftp.disconnect();
      }
    }
    catch (IOException e) {
      log.debug(e);
    }
    ftp = null;
  }

  /** Makes the folder and its parents, from the root down. */
  protected void makeDirectory(String path) throws ClientException {
    // Each path part is added in turn: "/in/box" splits into "", "in" and "box" and gives "/in"
    // then "/in/box". Empty parts, from a leading or doubled slash, are skipped, and an empty path
    // makes nothing.
    String made = "";
    String[] names = path.split("/");
    try {
      for (int i = 0; i < names.length; i++) {
        if (names[i].length() > 0) {
          made += "/"+names[i];
          // An existing folder is entered instead of being made; only when both steps fail is
          // CANNOTMAKEDIR thrown, naming the folder reached so far.
          if ( (!ftp.changeWorkingDirectory(made)) && (!ftp.makeDirectory(made)) ) {
            throw new ClientException(ClientException.CANNOTMAKEDIR, made);
          }
        }
      }
    }
    catch (IOException e) {
      throw new ClientException(e);
    }
  }

  /**
   * depth counts the levels below the chosen folder, which starts at 0.
   */
  protected void recurseProcess(File currentnode, String remotedir, long depth, long maxdepth) throws ClientException {
    makeDirectory(remotedir);
    File[] childs = currentnode.listFiles();
    for (int nc = 0; (childs != null) && (nc < childs.length) && (!cancelled); nc++) {
      if (childs[nc].isDirectory()) {
        // maxdepth -1 means unlimited, as for HTTP uploads
        if ( (maxdepth < 0) || (depth + 1 <= maxdepth) ) {
          recurseProcess(childs[nc], remotedir+"/"+childs[nc].getName(), depth + 1, maxdepth);
        }
      }
      else {
        process(childs[nc], remotedir);
      }
    }
  }

  protected void process(File file, String remotedir) throws ClientException {
    // A file the conf does not allow is skipped without any listener call.
    if (!isAllowed(file)) {
      return;
    }
    Iterator it = getTransferListeners().iterator();
    while (it.hasNext()) {
      ((TransferListener)it.next()).transferStarted(file, file.length());
    }
    log.info("Upload (FTP) started : "+file.getAbsolutePath()+" ["+Thread.currentThread().getName()+"]");
    boolean stored = false;
    try {
      in = getRawConf().getTriggeredInputStream(new FileInputStream(file), getTransferListeners());
      // The remote name is absolute; for an empty remotedir it becomes "/a.txt".
      stored = ftp.storeFile(remotedir+"/"+file.getName(), in);
    }
    catch (IOException e) {
      // An IOException after a cancel is the expected result of the closed stream and is not
      // rethrown.
      if (!cancelled) {
        log.error(e);
        throw new ClientException(e);
      }
    }
    finally {
      try {
        if (in != null) in.close();
      }
      catch (IOException e) {
        log.debug(e);
      }
      in = null;
    }
    if (cancelled) {
      return;
    }
    // storeFile answers false when the server rejects the store, and the reply text goes into the
    // SERVERERROR.
    if (!stored) {
      throw new ClientException(ClientException.SERVERERROR, ftp.getReplyString());
    }
    // Only files stored in full are collected for transferDone.
    uploadedfiles.add(file);
    it = getTransferListeners().iterator();
    while (it.hasNext()) {
      ((TransferListener)it.next()).transferCompleted(file, null);
    }
    log.info("Upload completed ["+Thread.currentThread().getName()+"]");
  }

  public void cancel() {
    // Set before closing the stream so the run loop stops after the blocked write fails.
    cancelled = true;
    try {
      if (in != null) in.close();
    }
    catch (IOException e) {
      log.debug(e);
    }
    // The cancel notice runs on the caller's thread, which may be the upload thread itself when
    // cancel comes from dataRead.
    Iterator it = getTransferListeners().iterator();
    while (it.hasNext()) {
      ((TransferListener)it.next()).transferCancelled();
    }
    log.info("Upload Cancelled ["+Thread.currentThread().getName()+"]");
  }

  /**
   * Uploads run only through begin and run; the synchronous execute path throws NOTIMPLEMENTED.
   */
  public Object execute() throws ClientException {
    throw new ClientException(ClientException.NOTIMPLEMENTED);
  }
}
