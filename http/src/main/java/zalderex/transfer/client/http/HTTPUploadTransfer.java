/*
 * Uploads local files and folders to an HTTP server as a transfer controller that can run on its
 * own thread. begin() sets up proxy and WWW authentication, then starts run(). run() checks the
 * source list and walks each selected entry, either recursing through folders or zipping a whole
 * folder, and passes each file to process(). process() applies the optional filters and calls
 * processFile(), which may compress the file and ask the user about overwriting, then sends it
 * whole or in chunks through splitAndTransfer() and transferAndRetry() into transfer(). The
 * per-file fields (sfullfilename, rfilename, skipped, zip, streams) are shared by these steps and
 * only hold meaning while one file is being processed; cancel() closes whichever streams are open
 * to stop the work in progress.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.mdesign.OverwritePane;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates upload of files over HTTP
 */
public class HTTPUploadTransfer extends HTTPTransfer implements Runnable {
  private static final Log log = LogFactory.getLog(HTTPUploadTransfer.class);
  /**
   * Static counter used only to name worker threads HTTPUPLOAD-1, HTTPUPLOAD-2 and so on; it is
   * incremented each time begin() starts a thread.
   */
  private static int THREADID = 1;

  /**
   * Keys looked up in the custom parameter map, and names of the chunk parameters passed to the
   * server. Most are switched on by the value "true", compared case-insensitively. The chunk keys
   * are also used in the per-chunk map that transfer() reads and writes back.
   */
  public static String RELATIVEFILENAME = "relativefilename";
  public static String NOTIFYRELATIVEFILENAME = "notifyrelativefilename";
  public static String FULLFILENAME = "fullfilename";
  public static String SELECTEDFULLFILENAME = "selectedfullfilename";
  public static String FILETIMESTAMP = "filetimestamp";
  public static String EMPTYDIRECTORY = "emptydirectory";
  public static String CHUNKID = "chunkid";
  public static String CHUNKAMOUNT = "chunkamount";
  public static String CHUNKBASE = "chunkbase";
  public static String CHUNKBASESIZE = "chunkbasesize";
  /**
   * CHUNKONFLY carries the chunk mode; when that mode equals ONFLYRANGE ("onflyrange"), each chunk
   * is identified by byte offset and size instead of by chunk number.
   */
  public static String CHUNKONFLY = "chunkonfly";
  public static String ONFLYRANGE = "onflyrange";
  public static String CHUNKONFLYOFFSET = "chunkonflyoffset";
  public static String CHUNKONFLYSIZE = "chunkonflysize";
  public static String CHUNKEXTENSION = "chunkextension";
  public static String ALTCHUNKBASE = "altchunkbase";
  public static String CHUNKACTION = "chunkaction";
  public static String HTTPMETHOD = "httpmethod";
  public static String ACCOUNT = "account";
  public static String RETRYERRORHEADER = "retryonerrorheader";
  public static String RESUMEHEADER = "resumeheader";
  public static String HEADEXTRAPARAMETERS = "headextraparameters";
  public static String DELETEAFTERUPLOAD = "deleteafterupload";
  public static String DYNAMICAUTH = "dynamicauth";
  public static String MKCOL = "mkcol";
  public static String FILENAMEASHTMLENTITIES = "filenameashtmlentities";
  public static String OVERWRITEWARNFORWARDFILE = "overwritewarnforwardfile";
  public static String ROOTDIR = "rootdir";

  // state
  protected boolean cancelled = false;
  
  // main upload run objects
  protected CustomFilePartSource source = null;
  /**
   * source and param hold the multipart file body of the POST in progress; they are replaced on
   * every POST transfer, and cancel() closes param to abort the upload.
   */
  protected CustomFilePart param = null;
  
  /**
   * fout is the chunk file being written by splitAndTransfer() and pfin is the file stream of a
   * PUT body; both are kept as fields so cancel() can close them from outside the method that
   * opened them.
   */
  protected FileOutputStream fout = null;
  protected FileInputStream pfin = null;

  // params
  protected String uploadurl = null;
  
  /**
   * sfullfilename is the absolute path of the file as selected, set by process() before filters or
   * zipping replace the file. rfilename is the relative name computed in transfer() for
   * notifications. process() resets both to null once the file is done.
   */
  protected String sfullfilename = null;
  protected String rfilename = null;

  // set when the current file is skipped or cancelled instead of uploaded
  protected boolean skipped = false;
  
  // results
  protected ArrayList uploadedfiles = null;
  /**
   * zip is the temporary archive created by on-the-fly compression and deleted after each file;
   * processed is the latest filter output, cleaned in run()'s finally block when still set.
   */
  protected File zip = null;
  protected File processed = null;
  
  /**
   * Value of the progress bar option; "chunkratio" forces the chunked path even for files that
   * would fit in one chunk, and switches on ratio-based progress handling in the streams.
   */
  protected String chunkratioStr = null;
  
  /**
   * Skip resume due to possible missing bytes in upload
   */
  protected boolean skipResume = false;
  
  public HTTPUploadTransfer() {
    // main upload
    cancelled = false;
    source = null;
    param = null;
    
    uploadurl = null;
  }
  
  /**
   * Reads the progress bar option and takes the upload URL from the first entry of the target
   * list. An empty or missing target list fails here, so a transfer can never start without a URL.
   */
  public void init() throws ClientException {
    super.init();
    setStatus(WAITING_STATUS);
    
    chunkratioStr = getRawConf().getResource("progress.bar.upload.option");
    
    // init HTTP url(s)
    List target = getTarget();
    if ( (target != null) && (target.size() > 0) ) {
      uploadurl = (String)target.get(0);
    }
    else {
      throw new ClientException("HTTP upload url is missing");
    }
  }

  /**
   * Prepares authentication and then runs the upload, either on a new named thread or inline on
   * the caller's thread when threading is off.
   */
  public void begin() {
    setStatus(WAITING_STATUS);

    // computed on the fly authentication details
    HashMap dparams = null;
    // With dynamicauth set to "true" the whole custom parameter map is passed to the
    // authentication setters; otherwise they receive null.
    String da = (String)getCustomParameters().get(DYNAMICAUTH);
    if ( (da != null) && (da.equalsIgnoreCase("true")) ) dparams = getCustomParameters();

    // set HTTP proxy authentication
    setProxyAuthentication(dparams);
    
    // set WWW authentication
    setWWWAuthentication(dparams);

    if (isThreaded()) new Thread(this, "HTTPUPLOAD-"+(THREADID++)).start();
    else {
      log.info("Not threaded");
      run();
    }
  }

  /**
   * Main upload loop. Listeners get transferTriggered with the allowed files, then each source
   * entry is handled in order until all are done or cancelled, and finally transferDone receives
   * the list of uploaded files. The status is set to COMPLETED at the end even when the transfer
   * failed.
   */
  public void run() {
    setStatus(RUNNING_STATUS);
    
    cancelled = false;
    // A new list is created per run, so results from an earlier run are never reported again.
    uploadedfiles = new ArrayList();

    ArrayList ascfiles = null;
    // getAllowedSourceFiles() throws when the selection breaks the transfer requirements; in that
    // case listeners get transferFailed and the upload part below is skipped because ascfiles
    // stays null.
    try {
      // Checking that the transfer requirements are respected
      ascfiles = getAllowedSourceFiles();

      // transfer triggered...
      Iterator it = getTransferListeners().iterator();
      while (it.hasNext()) {
        TransferListener tl = (TransferListener)it.next();
        tl.transferTriggered(ascfiles, TransferListener.UPLOAD);
      }
    }
    catch (ClientException e) {
      log.debug(e);
      Iterator it = getTransferListeners().iterator();
      while (it.hasNext()) {
        TransferListener tl = (TransferListener)it.next();
        tl.transferFailed(e);
      }
      log.info("Upload failed - Files requirements ["+Thread.currentThread().getName()+"]");
    }
    
    // The upload only starts when nothing cancelled it and at least one allowed file exists.
    if ( (!cancelled) && (ascfiles != null) && (ascfiles.size() > 0) ) {
      
      zip = null;
      processed = null;
      pfin = null;
      try {
        // Preprocessing...
        List preprocess = (List)executeFilter(getSource(), "preprocessing");
        // When the preprocessing filter returns a list, it replaces the source list in place; a
        // null result keeps the original selection.
        if (preprocess != null) {
          getSource().clear();
          getSource().addAll(preprocess);
        }

        // here begins client recursion code frontend
        Iterator srcfiles = getSource().iterator();
        File file = null;
        
        // A rootdir value in the custom parameters replaces the root directory computed for every
        // file.
        String customrd = (String)getParameters("dynamic").get(ROOTDIR);
        
        while ( (srcfiles.hasNext()) && (!cancelled) ){
          file = new File((String)srcfiles.next());
          
          String recRootDir = null;
          String remoteName = file.getName();
          
          // The root dir is the file's absolute path with its name removed: for /home/u/docs/a.txt
          // and name a.txt it is /home/u/docs/. Relative names are later computed from this root.
          int npathname = file.getAbsolutePath().length();
          int nremotename = remoteName.length();
          recRootDir = file.getAbsolutePath();
          if (nremotename <= npathname) {
            recRootDir =
                    file.getAbsolutePath().substring(0, npathname-nremotename);
          }
          if (customrd != null) {
            recRootDir = customrd;
          }
          setRootDir(recRootDir);
          
          // Folders are sent as one archive when zipfolder is "true"; otherwise their files are
          // visited one by one down to the max depth. Plain files go straight to process().
          if (file.isDirectory()) {
            if( (getZipFolder() != null) &&
                (getZipFolder().equalsIgnoreCase("true")) )
            {
              process(file);
            }
            else {
              recurseProcess(file, 0, getMaxDepth());
            }
          }
          else {
            process(file);
          }
        }
        // Only reached when every file was handled without a ClientException.
        Iterator it = getTransferListeners().iterator();
        while (it.hasNext()) {
          TransferListener tl = (TransferListener)it.next();
          tl.transferDone(uploadedfiles);
        }
      }
      catch (ClientException e) {
        // Failures caused by a cancel are not reported as failures, because cancel() already
        // notified listeners with transferCancelled.
        if (!cancelled) {
          Iterator it = getTransferListeners().iterator();
          while (it.hasNext()) {
            TransferListener tl = (TransferListener)it.next();
            if (e instanceof ClientException) {
              tl.transferFailed(e);
            }
            else {
              tl.transferFailed(new ClientException(e));
            }
          }
          log.info("Upload failed ["+Thread.currentThread().getName()+"]");
        }
      }
      finally {
        // Runs on success, failure and cancel, so temporary archives and filter outputs never
        // outlive the run.
        deleteTmpZip();
        
        if(processed != null) {
          cleanFilter();
        }
        cleanFilter("preprocessing");
      }
    }
    setStatus(COMPLETED_STATUS);
  }

  /**
   * Handles one selected file: skips disallowed extensions, runs each configured filter, uploads
   * the results and optionally deletes the local file afterwards.
   */
  protected void process(File file) throws ClientException {
    // first we need to filter unauthorized file extension - if needed
    if (!isAllowed(file)) {
      return;
    }
    
    // Saved before any filter or archive replaces the file, so notifications can still name the
    // file the user picked.
    sfullfilename = file.getAbsolutePath();
    skipped = false;
    // In "series" chain mode each filter's output becomes the input of the next filter and is
    // uploaded as well; otherwise every filter works on the original file and its output is
    // cleaned right after upload. When a filter returns null, the original file is uploaded, but
    // only once per call thanks to baseRemoved.
    List filters = getFilterIDs();
    if (filters != null && filters.size()>0) {
      String chain = getFilterChain();
      boolean baseRemoved = false;
      Iterator it = filters.iterator();
      while (it.hasNext()) {
        String filterid = (String)it.next();
        processed = (File)executeFilter(file, filterid);
        if (processed != null) {
          processFile(processed);
          if (chain != null && chain.equalsIgnoreCase("series")) {
            file = processed;
          }
          else {
            cleanFilter(filterid);
            processed = null;
          }
        }
        else {
          if (!baseRemoved) {
            processFile(file);
            baseRemoved = true;
          }
        }
      }
    }
    else {
      processFile(file);
    }
    
    // Local files are deleted only when Conf.SAFE is off, deleteafterupload is "true" and the
    // file was not skipped.
    if (!Conf.SAFE) {
      String da = (String)getCustomParameters().get(DELETEAFTERUPLOAD);
      // Deleting the local copy happens for the last file value, which in series mode is the last
      // filter output rather than the original.
      if ( (da != null) && (da.equalsIgnoreCase("true")) && (!skipped) ) file.delete();
    }
    
    // Cleared so that a later transfer of another file cannot reuse this file's names.
    rfilename = null;
    sfullfilename = null;
  }
  
  /**
   * Uploads one file: optionally compresses it, applies the overwrite warning policy, then sends
   * it in chunks or in one request. A compressed archive over the allowed size marks the file
   * skipped and sends nothing.
   */
  protected void processFile(File file) throws ClientException {
    if( (getZipOnFly() != null) &&
        (!getZipOnFly().equalsIgnoreCase("false")) )
    {
      // Any zip-on-fly value other than "false" compresses the file; the archive is uploaded in
      // place of the file and deleted at the end of this method.
      zip = compress(file, getZipOnFly());
      if (zip != null) {
        if(checkZipMaxSize(zip)) {
          file = zip;
        }
        else {
          deleteTmpZip();
          skipped = true;
          return;
        }
      }
    }
    
    // warn overwrite policy...
    skipResume = false;
    // With an overwrite warning policy, the server is asked whether a file of that name exists;
    // the option value "crc" or "md5" also requests a checksum.
    if ( (getOverwriteWarn() != null) && 
         (!getOverwriteWarn().equalsIgnoreCase("false")) ) {
      
      AbstractTransferController.HeadInfo hinfo = getHeadInfo(getOverwriteWarn(),
                                   file,
                                   file.getName(),
                                   "overwritewarn",
                                   getOverwriteWarn());
      
      // matchedSize starts as the remote size and becomes -1 when the checksums disagree, so the
      // warning dialog is told no resume is possible.
      if (hinfo.isRemoteFilenameFound()) {
        long matchedSize = hinfo.getRemoteSize();
        long localSize = -1;
        if ( (getResume() != null) && (!getResume().equalsIgnoreCase("false")) ){
          // When resume is on, the local checksum covers only the first matchedSize bytes so it
          // can be compared with the partial remote file; otherwise -1 is passed.
          localSize = matchedSize;
        }
        
        // check CRC or MD5, only one of them is used at a time
        if (hinfo.getChecksumOption() != null) {
          String checksum = hinfo.getChecksum();
          if ( (checksum != null) && (!checksum.equals("")) ) {
            long stime, etime;
            stime = System.currentTimeMillis();
            
            if (hinfo.getChecksumOption().equalsIgnoreCase("crc")) {
              long peerCRC = getLong(checksum);
              long myCRC = getCRC32(hinfo.getFile(), localSize);
              etime = System.currentTimeMillis();
              log.debug("CRC32: Remote="+peerCRC+" Local="+myCRC+
                        " ResumeOffset="+matchedSize+
                        " in "+(etime-stime)+"ms");
              if ( peerCRC != myCRC ) {
                matchedSize = -1;
              }
            }
            else if (hinfo.getChecksumOption().equalsIgnoreCase("md5")) {
              String myMD5 = hexDump(getMD5(hinfo.getFile(), localSize)).toLowerCase();
              etime = System.currentTimeMillis();
              log.debug("MD5: Remote="+checksum+" Local="+myMD5+
                        " ResumeOffset="+matchedSize+
                        " in "+(etime-stime)+"ms");
              if (!checksum.equals(myMD5)) {
                matchedSize = -1;
              }
            }
          }
        }

        // The dialog receives the resume offset found above and its answer decides the rest of
        // this method.
        hinfo.setResumeOffset(matchedSize);
        // Cancel stops the whole transfer, skip passes over this file, and overwrite resumes on a
        // partial match.
        int answer = super.warnOverwrite(hinfo, false);
        
        String forwardfile = (String)getCustomParameters().get(OVERWRITEWARNFORWARDFILE);
        
        // cancel overwrite...
        if (answer == OverwritePane.OVERWRITE_CANCEL) {
          // With overwritewarnforwardfile "all", refused files are still reported in
          // uploadedfiles, and when meta properties exist the status is stored under
          // "overwritewarnstatus" plus the file's 1-based position in that list, e.g.
          // overwritewarnstatus3 = cancel.
          if ( (forwardfile != null) && (forwardfile.equalsIgnoreCase("all")) ) {
            uploadedfiles.add(hinfo.getFile());
            if (getMetaProperties() != null) {
              int id = uploadedfiles.size();
              getMetaProperties().put("overwritewarnstatus"+id, "cancel");
            }
          }
          // cancel() sets the cancelled flag, which ends run()'s file loop after this file.
          cancel();
          skipped = true;
          return;
        }
        // skip overwrite...
        else if (answer == OverwritePane.OVERWRITE_SKIP) {
          if ( (forwardfile != null) && (forwardfile.equalsIgnoreCase("all")) ) {
            uploadedfiles.add(hinfo.getFile());
            if (getMetaProperties() != null) {
              int id = uploadedfiles.size();
              getMetaProperties().put("overwritewarnstatus"+id, "skip");
            }
          }
          skipped = true;
          return;
        }
        // overwrite, resuming a partial upload...
        else if (answer == OverwritePane.OVERWRITE_OVERWRITE) {
          log.debug("Overwritewarn has detected: "+hinfo.getContentMatch());
          // A partial content match lets transfer() resume from the server's size; any other match
          // sets skipResume, so transfer() skips the resume query and sends the whole file.
          if (hinfo.getContentMatch().equalsIgnoreCase("CONTENT_PARTIAL_MATCH")) {
            // continue the transfer partially from the resume offset
            skipResume = false;
          }
          else {
            skipResume = true;
          }
        }
      }
    }
    
    // Chunking is used when the file needs more than one chunk or when the chunkratio progress
    // option is set.
    if ( (getChunks(file) > 1) ||
         ( (chunkratioStr != null) && (chunkratioStr.equalsIgnoreCase("chunkratio")) ) )
    {
      splitAndTransfer(file);
    }
    else {
      transferAndRetry(file, null);
    }
    // Also called here so the archive of this file is gone before the next file is compressed.
    deleteTmpZip();
  }
  
  /**
   * Deletes the temporary archive if one exists and clears the field, so repeated calls are
   * harmless.
   */
  private void deleteTmpZip() {
    if (zip != null) {
      log.debug("Deleting : "+zip.getAbsolutePath());
      zip.delete();
      zip = null;
    }
  }

  /**
   * Visits a folder depth first; files are processed, subfolders are entered only while depth + 1
   * stays within maxdepth, and any negative maxdepth means no limit. With maxdepth 1, files in the
   * selected folder and its direct subfolders are sent, deeper ones are not.
   */
  protected void recurseProcess(File currentnode, long depth, long maxdepth) throws ClientException {
    File[] childs = currentnode.listFiles();
    if ( (childs != null) && (childs.length > 0) ) {
      for (int nc=0;nc<childs.length;nc++) {
        File child = childs[nc];
        if (child.isDirectory()) {
          if (maxdepth > -1) {
            if (depth + 1 <= maxdepth) {
              recurseProcess(child, depth + 1, maxdepth);
            }
          }
          else {
            recurseProcess(child, depth + 1, maxdepth);
          }
        }
        else {
          process(child);
        }
      }
    }
    else {
      // A folder with no entries, or one that cannot be listed, is sent as an empty directory only
      // when emptydirectory is "true".
      if (isEmptyDirectoryAllowed()) {
        process(currentnode);
      }
    }
  }
  
  /**
   * Sends a file in chunks of getChunkSize() bytes. In disk mode each chunk is copied to a
   * temporary file and uploaded alone; in on-the-fly mode the whole file is passed each time with
   * an offset and size, and the server may redirect the offset or stop the sequence.
   */
  protected void splitAndTransfer(File file) throws ClientException {
    Iterator it;
    FileInputStream iin = null;
    File chunkfile = null;

    long filesize = file.length();
    long tsplit = getChunkSize();
    boolean onfly = false;
    int nb = 0;
    // Any non-null chunkmode property turns on on-the-fly mode; its value is forwarded as the
    // CHUNKONFLY parameter.
    String chunkmode = getRawConf().getProperty("chunkmode");
    if (chunkmode != null) onfly = true;

    long offset = 0;
    try {
      // check if the file exceed the amount of data allowed to transfer
      if( (getMaxSize() > 0) && (filesize > getMaxSize()) ) {
        // A positive max size rejects larger files before any chunk is sent; the exception is
        // rethrown unchanged by the catch below.
        throw new ClientException("max size exceeded",
                                  file.getAbsolutePath());
      }
      // check if we need to split the file
      else if( (tsplit > 0) && ( (filesize > tsplit) ||
               ( (chunkratioStr != null) && (chunkratioStr.equalsIgnoreCase("chunkratio")) ) ) )
      {
        // Chunk count and last chunk size are computed before the loop and told to split listeners
        // through splitTriggered.
        long chunks = getChunks(file);
        long last = getLastChunkSize(file);
        String name = file.getName();
        
        String altchunkbase = null;
        long chunkbasesize = file.length();
        
        it = getSplitListeners().iterator();
        while (it.hasNext()) {
          SplitListener sl = (SplitListener)it.next();
          sl.splitTriggered(file, filesize, tsplit, chunks, name);
        }
        
        log.info("Split triggered ["+Thread.currentThread().getName()+"]");
        byte[] buf = new byte[BUFFERSIZE];
        
        // Only disk mode reads the file here; on-the-fly mode leaves reading to transfer().
        if (!onfly) {
          iin = new FileInputStream(file);
        }
        // nb is the 1-based chunk number, incremented at the top of each pass, so chunk ids sent
        // to the server run from 1 to chunks.
        while ( (nb < chunks) ) {
          nb++;
          
          // on the fly: stop once the whole file has been sent
          if (onfly) {
            // On the fly the loop also ends when the offset has reached the file length, which can
            // happen before nb reaches chunks after the server moves the offset forward.
            if (offset >= chunkbasesize) {
              break;
            }
          }
          
          it = getSplitListeners().iterator();
          while (it.hasNext()) {
            SplitListener sl = (SplitListener)it.next();
            // Listeners are told the expected size of this chunk: the full chunk size, or the last
            // chunk size for the final one.
            if (nb < chunks) sl.splitStarted(nb, tsplit);
            else sl.splitStarted(nb, last);
          }
          log.info("Split started "+nb+"/"+chunks+
                   " ["+Thread.currentThread().getName()+"]");

          // here if not on the fly, we generate the chunk and if ok,
          // we play with 1 transfer = 1 chunk...
          if (!onfly) {
            // The chunk suffix is the chunk number, or chunkextension formatted with the number as
            // its first argument.
            String cnb = null;
            String cext = (String)getCustomParameters().get(CHUNKEXTENSION);
            if (cext != null) {
              cnb = getRawConf().getFormattedMessage(cext, new Object[] { String.valueOf(nb) });
            }
            else {
              cnb = String.valueOf(nb);
            }

            // The chunk is written to the configured temp folder, or next
            // to the file if none is set.
            String tmpfolder = getTmpFolder();
            if (tmpfolder != null) {
              chunkfile = new File(tmpfolder+"/"+file.getName()+"."+cnb);
            }
            else {
              chunkfile = new File(file.getAbsolutePath()+"."+cnb);
            }

            // fout is stored in the field so cancel() can close it during a long copy.
            fout = new FileOutputStream(chunkfile);
            
            long bsize = 0;
            int nread = 0;
            // Copies at most tsplit bytes per chunk, shrinking the last read so the chunk never
            // overflows: with tsplit 1000 and a 4096-byte buffer, the first read asks for 1000
            // bytes. The loop stops early at end of file, giving a shorter last chunk.
            while ( (bsize < tsplit) &&
                    ( (bsize + buf.length > tsplit) ?
                      ( (nread = iin.read(buf, 0, (int)(tsplit-bsize))) > 0 ) :
                      ( (nread = iin.read(buf)) > 0 ) ) ) {
              bsize += nread;
              
              fout.write(buf, 0, nread);
              
              it = getSplitListeners().iterator();
              while (it.hasNext()) {
                SplitListener sl = (SplitListener)it.next();
                sl.dataSplit(nread);
              }
            }
            fout.close();
            fout = null;
          }
          else {
            // the last chunk only covers the remaining bytes
            if (offset + tsplit > filesize) tsplit = filesize - offset;

            // Example: file 2500, chunk 1000, offset 2000 gives tsplit 500. tsplit keeps this
            // reduced value for the rest of the loop and is what offset grows by.
            it = getSplitListeners().iterator();
            while (it.hasNext()) {
              SplitListener sl = (SplitListener)it.next();
              sl.dataSplit(tsplit);
            }
          }
          
          it = getSplitListeners().iterator();
          while (it.hasNext()) {
            SplitListener sl = (SplitListener)it.next();
            sl.splitCompleted(nb);
          }
          log.info("Split completed "+nb+"/"+chunks+
                   " ["+Thread.currentThread().getName()+"]");
          
          // A fresh map per chunk; transfer() may write CHUNKACTION, ALTCHUNKBASE and a new
          // CHUNKONFLYOFFSET into it, which the code below reads back.
          HashMap customParameters = new HashMap();
          customParameters.put(CHUNKID, String.valueOf(nb));
          customParameters.put(CHUNKAMOUNT, String.valueOf(chunks));
          customParameters.put(CHUNKBASE, name);
          customParameters.put(CHUNKBASESIZE, String.valueOf(chunkbasesize));
          if (!onfly) {
            // The temporary chunk is deleted right after its upload; the finally block deletes it
            // if the upload threw.
            transferAndRetry(chunkfile, customParameters);
            chunkfile.delete();
            chunkfile = null;
          }
          else {
            // in range mode the chunk is identified by its offset and size only
            if (chunkmode.equalsIgnoreCase(ONFLYRANGE)) {
              // Range mode identifies the slice only by offset and size, plus the renamed base
              // name when an earlier chunk had to be renamed.
              customParameters.remove(CHUNKID);
              customParameters.remove(CHUNKAMOUNT);
              customParameters.remove(CHUNKBASE);
              if (altchunkbase != null) {
                customParameters.put(ALTCHUNKBASE, altchunkbase);
              }
            }
            
            customParameters.put(CHUNKONFLY, chunkmode);
            customParameters.put(CHUNKONFLYOFFSET, String.valueOf(offset));
            customParameters.put(CHUNKONFLYSIZE, String.valueOf(tsplit));
            
            // The whole file is passed; transfer() sends only the slice described by the offset
            // and size parameters.
            transferAndRetry(file, customParameters);
            
            // let's interact with the server...
            String chunkaction = (String)customParameters.get(CHUNKACTION);
            // transfer() sets chunkaction to "stop" when no free remote name is left, ending the
            // chunk loop for this file.
            if ( (chunkaction != null) && (chunkaction.equalsIgnoreCase("stop")) ){
              break;
            }
            // Carries a renamed base name from this chunk's response into the next chunk's
            // parameters.
            altchunkbase = (String)customParameters.get(ALTCHUNKBASE);
            
            // the server reported another offset: continue from there
            long nchunkonflyoffset = getLong((String)customParameters.get(CHUNKONFLYOFFSET));
            if (nchunkonflyoffset != offset) {
              // When the server already holds more data, the chunk number is recomputed from the
              // new offset: offset 2500 with chunk 1000 gives (2500 - 500) / 1000 = 2, the next
              // pass makes it 3, and sending resumes at byte 2500.
              nb = (int)((nchunkonflyoffset - (int)nchunkonflyoffset % tsplit)/tsplit);
              offset = nchunkonflyoffset;
              continue;
            }
            
            offset += tsplit;
          }
        }
        if (!onfly) {
          iin.close();
          iin = null;
        }
      }
      // else we upload the whole file
      else {
        transferAndRetry(file, null);
      }
    }
    catch(Exception e) {
      log.error(e);
      if (e instanceof ClientException) {
        throw (ClientException)e;
      }
      else {
        throw new ClientException(e);
      }
    }
    finally {
      try {
        if (iin != null) iin.close();
      }
      catch (IOException e) {
        log.error(e);
      }
      try {
        if (fout != null) fout.close();
      }
      catch (IOException e) {
        log.error(e);
      }
      // Removes a partial chunk file left behind by a failure in the loop.
      if (chunkfile != null) chunkfile.delete();
    }
  }
  
  /**
   * Calls transfer() and, when a retry count is set, tries again on ClientException: with retry 2
   * up to three attempts run and the third failure is rethrown. A cancelled transfer is not
   * retried.
   */
  protected void transferAndRetry(File file, HashMap cp) throws ClientException {
    // check against retry value
    if (getRetry() > 0) {
      boolean uploadok = false;
      int attempt = 0;
      while ( ( ( uploadok == false) && 
               (attempt <= getRetry()) ) )
      {
        try {
          transfer(file, cp);
          uploadok = true;
        }
        catch (ClientException e) {
          attempt++;
          if ( (!cancelled) && (attempt <= getRetry()) ) {
            log.info("Attempt "+attempt+"/"+getRetry()+
                     " ["+Thread.currentThread().getName()+"]");
            
            String errorheader = (String)getCustomParameters().get(ERRORHEADER);
            String retryheader = (String)getCustomParameters().get(RETRYERRORHEADER);
            // When the server error header is configured and retryonerrorheader is "false", server
            // errors are final and the first failure is rethrown.
            if ( (errorheader != null) && (retryheader != null) &&
                 (retryheader.equalsIgnoreCase("false")) )
            {
              throw e;
            }
            
            try {
              // The retry delay is in seconds; an interrupted sleep is logged and the next attempt
              // starts at once.
              if (getRetryDelay() > 0) Thread.sleep(1000*getRetryDelay());
            }
            catch (InterruptedException ex) {
              log.error(ex);
            }
          }
          else {
            throw e;
          }
        }
      }
    }
    else {
      transfer(file, cp);
    }
  }
  
  /**
   * Sends one file or one chunk. It checks the URL, computes the remote name, asks the server for
   * resume data and name clashes, then builds a PUT, POST multipart or no request. It checks the
   * HTTP status and finally records and announces the uploaded file. cp is null for whole files
   * and carries chunk data, which is also changed here for the caller.
   */
  protected void transfer(File file, HashMap cp) throws ClientException {
    Iterator it;
    String chunkmode = null;
    
    long sresume = -1;
    long resume = -1;
    
    try {
      // deprecated url parameter overrides the upload url
      String deprecated = (String)getCustomParameters().get(DEPRECATEDURL);
      // A deprecated URL parameter starting with "http" replaces the upload URL for this and every
      // later transfer; the new URL(...) call only checks that it parses.
      if ( (deprecated != null) && (deprecated.startsWith("http")) ) {
        uploadurl = deprecated;
      }
      new URL(uploadurl);
    }
    catch(MalformedURLException e) {
      log.error(e);
      throw new ClientException(e);
    }
    
    it = getTransferListeners().iterator();
    while (it.hasNext()) {
      TransferListener tl = (TransferListener)it.next();
      // transferStarted is sent for files, and for folders only when empty directories are
      // allowed; on the fly the announced size is the chunk size instead of the file length.
      if ( (file.isFile()) ||
           ( (isEmptyDirectoryAllowed()) && (file.isDirectory()) ) ) {
        long size = file.length();
        
        // checks for on the fly chunk mode to set size accordingly
        if ( (cp != null) && (cp.get(CHUNKONFLY) != null) ) {
          size = getLong((String)cp.get(CHUNKONFLYSIZE));
        }
        tl.transferStarted(file, size);
      }
    }

    authenticate();
    
    String templateFilename = file.getName();
    // The template renames the local name, and the result is the base for every remote name below.
    if (getTemplate() != null) {
      templateFilename = rename(templateFilename, getTemplate(), 0);
    }

    String remoteFilename = templateFilename;
    
    // If the Apache commons class org.apache.commons.lang.StringEscapeUtils.escapeHtml
    // is detected use it as a possible post-processing function before the transfer starts...
    String htmlentities = (String)getCustomParameters().get(FILENAMEASHTMLENTITIES);
    if( (htmlentities != null) && (htmlentities.equalsIgnoreCase("true")) ) {
      try {
        // The HTML escaping class is loaded by reflection, so the upload still works without it;
        // any failure keeps the name unescaped.
        Class ssu = Class.forName("org.apache.commons.lang.StringEscapeUtils");
        Method method = ssu.getMethod("escapeHtml", new Class[] { String.class });
        remoteFilename = (String)method.invoke(null, new Object[] { remoteFilename });
      }
      catch(Exception e) {
        log.error(e);
      }
    }

    // cp infos are dealt with only for chunk mode
    chunkmode = null;
    // Only on-the-fly chunks change the name: chunk-number mode adds ".<suffix>" to the remote
    // name and, with a template, replaces the chunk base with the templated name. Range mode
    // instead reuses a name chosen while an earlier chunk was renamed.
    if ( (cp != null) && ( (chunkmode = (String)cp.get(CHUNKONFLY)) != null) ) {
      
      if (!chunkmode.equalsIgnoreCase(ONFLYRANGE)) {
        String basename = (String)cp.get(CHUNKBASE);
        if ( (basename != null) && (getTemplate() != null) ) cp.put(CHUNKBASE, remoteFilename);
        
        String cext = (String)getCustomParameters().get(CHUNKEXTENSION);
        String cnb = null;
        if (cext != null) {
          cnb = getRawConf().getFormattedMessage(cext, new Object[] { cp.get(CHUNKID) });
        }
        else {
          cnb = (String)cp.get(CHUNKID);
        }
        remoteFilename += "."+ cnb;
      }
      else {
        String altfname = (String)cp.get(ALTCHUNKBASE);
        if ( (altfname != null) && (getOverwrite() != null) &&
             (getResume() != null) )
        {
          remoteFilename = altfname;
        }
      }
    }

    // try first to get info here with optional CRC or MD5
    Map info;
    log.debug("Skip resume: "+skipResume);
    if ( (getResume() != null) && (!getResume().equalsIgnoreCase("false")) && 
         (!skipResume) )
    {
      // The resume option picks the checksum the server should return: "md5" or "crc", or none for
      // "true".
      String checksumOpt = null;
      HashMap params = new HashMap();
      params.put("filename", remoteFilename);
      
      if (getResume().equalsIgnoreCase("md5")) {
        checksumOpt = "md5";
      }
      else if (getResume().equalsIgnoreCase("crc")) {
        checksumOpt = "crc";
      }
      else if (getResume().equalsIgnoreCase("true")) {
        checksumOpt = null;
      }
      
      if (checksumOpt != null) {
        params.put("checksum", checksumOpt);
      }

      String relativeifsetonly = (String)getCustomParameters().get(RELATIVEFILENAME);
      if ( (relativeifsetonly != null) && (relativeifsetonly.equalsIgnoreCase("true")) ) {
        // relative to rootdir
        params.put(RELATIVEFILENAME, getRelativeFilename(file, remoteFilename));
      }

      String timestamp = (String)getCustomParameters().get(FILETIMESTAMP);
      if ( (timestamp != null) && (timestamp.equalsIgnoreCase("true")) ) {
        params.put(FILETIMESTAMP, String.valueOf(file.lastModified()));
      }
      
      String accountnamecp = (String)getCustomParameters().get(ACCOUNT);
      if (accountnamecp != null) {
        params.put(ACCOUNT, accountnamecp);
      }
      
      if (file.isDirectory()) {
        params.put("directory", "true");
      }
      
      String hep = (String)getCustomParameters().get(HEADEXTRAPARAMETERS);
      if ( (hep != null) && (hep.equalsIgnoreCase("true")) ) {
        params.putAll(getCustomParameters());
      }
      
      info = headInfo(uploadurl, params, false);
      
      // The server's answer is read from the header named by resumeheader, "size" by default.
      String rshcp = "size";
      String rsh = (String)getCustomParameters().get(RESUMEHEADER);
      if (rsh != null && rsh.length() > 0) rshcp = rsh;
      String tmp = (String)info.get(rshcp);
      
      // A non-negative remote size below the local length becomes the resume offset. A size equal
      // to or above the length leaves sresume at -1, so the file is sent from the start.
      if( (tmp != null) && ( (resume = getLong(tmp) ) >= 0) ) {
        if (resume < file.length()) {
          sresume = resume;
          
          if (checksumOpt != null) {
            // compare local and remote checksums up to the resume offset
            String crcmd5 = (String)info.get("checksum");
            if ( (crcmd5 != null) && (!crcmd5.equals("")) ) {
              if (checksumOpt.equalsIgnoreCase("crc")) {
                long peerCRC = getLong(crcmd5);
                long myCRC = getCRC32(file, sresume);
                log.debug("CRC32 : Remote="+peerCRC+" Local="+myCRC+" ResumeOffset="+sresume);
                // A checksum mismatch over the first sresume bytes drops the resume offset, so the
                // whole file is sent again.
                if ( peerCRC != myCRC ) sresume = -1;
              }
              else if (checksumOpt.equalsIgnoreCase("md5")) {
                String myMD5 = hexDump(getMD5(file, sresume)).toLowerCase();
                log.debug("MD5 : Remote="+crcmd5+" Local="+myMD5+" ResumeOffset="+sresume);
                if (!crcmd5.equals(myMD5)) sresume = -1;
              }
            }
          }
        }
        
        // in range mode, hand the server's offset back to the chunk loop
        if ( (chunkmode != null) && (chunkmode.equalsIgnoreCase(ONFLYRANGE)) &&
             (sresume > 0) && (resume > getLong((String)cp.get(CHUNKONFLYOFFSET))+1) )
        {
          // Example: chunk offset 0, server size 2500; the offset 2500 is written back and nothing
          // is sent, so splitAndTransfer() jumps straight to byte 2500.
          cp.put(CHUNKONFLYOFFSET, String.valueOf(resume));
          return;
        }
      }
      else {
        // -404 marks that the resume query found no file on the server; the rename loop below is
        // then skipped because no name clash exists.
        resume = -404;
      }
    }
    
    // overwrite
    if ( (getOverwrite() != null) && (!getOverwrite().equalsIgnoreCase("true")) &&
         (sresume == -1) && (resume != -404) )
    {
      // Runs when overwrite is not "true", no resume offset is in use and the resume query did not
      // already prove the name free. It keeps renaming until the server reports no file under the
      // candidate name.
      info = null;
      int rnb = 1;
      HashMap params = new HashMap();
      
      while (true) {
        String tmp = null;
        // A negative resume means the current name has not been checked yet, so a HEAD query is
        // sent; a non-negative resume from the resume step counts as a clash without a new query.
        if (resume < 0) {
          params.put("filename", remoteFilename);
          
          String relat = (String)getCustomParameters().get(RELATIVEFILENAME);
          if ( (relat != null) &&
               (relat.equalsIgnoreCase("true")) )
          {
            params.put(RELATIVEFILENAME, getRelativeFilename(file, remoteFilename));
          }

          String timestamp = (String)getCustomParameters().get(FILETIMESTAMP);
          if ( (timestamp != null) && (timestamp.equalsIgnoreCase("true")) ) {
            params.put(FILETIMESTAMP, String.valueOf(file.lastModified()));
          }
          
          String accountname = (String)getCustomParameters().get(ACCOUNT);
          if (accountname != null) {
            params.put(ACCOUNT, accountname);
          }
          
          if (file.isDirectory()) {
            params.put("directory", "true");
          }

          String hep = (String)getCustomParameters().get(HEADEXTRAPARAMETERS);
          if ( (hep != null) && (hep.equalsIgnoreCase("true")) ) {
            params.putAll(getCustomParameters());
          }
          
          info = headInfo(uploadurl, params, false);

          tmp = (String)info.get("size");
        }
        
        // Each clash tries rename(template, n) with n = 1, 2, 3 and so on, and resume is reset to
        // -1 so the next name is queried.
        if ( (tmp != null && getLong(tmp) >= 0) || resume >= 0) {
          remoteFilename = rename(templateFilename, getTemplate(), rnb);

          // no other name is available: skip this file and stop the
          // remaining chunks
          if (remoteFilename == null) {
            // rename() returning null means no other name can be made; the file is skipped and, in
            // chunk mode, the remaining chunks are stopped too.
            if ( (chunkmode != null) && (cp != null) ) {
              cp.put(CHUNKACTION, "stop");
            }
            skipped = true;
            return;
          }
          
          rnb++;
          // reset to no data on server by default
          resume = -1;

          // special case for chunks + overwrite
          if ( (chunkmode != null) && (cp != null) &&
               (chunkmode.equalsIgnoreCase(ONFLYRANGE)) )
          {
            // In range mode the new name is passed back so later chunks of the same file use it.
            cp.put(ALTCHUNKBASE, remoteFilename);
          }
        }
        else break;
      }
    }

    // initializes message body response
    byte[] rsp = null;
    int status = -1;
    HttpMethod method = null;
    ArrayList params = new ArrayList();

    String httpSendMethod = null;
    if (getCustomParameters() != null) {
      httpSendMethod = (String)getCustomParameters().get(HTTPMETHOD);
    }
    
    // httpmethod "put" sends the raw file to a URL that ends with the remote name, "none" sends
    // nothing, and any other value uses a multipart POST to the upload URL.
    if ( (httpSendMethod != null) && (httpSendMethod.equalsIgnoreCase("put")) ) {
      String urldirlocation = "";
      String cputmkcol = (String)getCustomParameters().get(MKCOL);
      // With mkcol "true", the file's subfolder below the root dir is appended to the URL, and the
      // folder URL is created when the server does not have it.
      if ( (cputmkcol != null) && (cputmkcol.equalsIgnoreCase("true")) ) {
        String relativecliloc = getRelativeFilename(file, remoteFilename);
        // The relative name is longer than the remote name only when the file sits in a subfolder:
        // "docs\a.txt" with name "a.txt" gives the folder part "docs/".
        if (relativecliloc.length() > remoteFilename.length()) {
          urldirlocation = relativecliloc.substring(0, relativecliloc.length() - remoteFilename.length()).replace(File.separatorChar, '/');
          String mkcoluri = uploadurl;
          if (uploadurl.endsWith("/")) mkcoluri += urldirlocation;
          try {
            URL u = new URL(mkcoluri);
            // The URL is rebuilt from its parts with the path encoded and encoded slashes turned
            // back to "/", so folder separators stay intact.
            mkcoluri = u.getProtocol()+"://"+u.getHost();
            if (u.getPort() != -1) mkcoluri += ":"+u.getPort();
            mkcoluri += HttpUtil.formURLEncode(u.getPath(), getEncoding()).replaceAll("(%2F)", "/");
            if (u.getQuery() != null) mkcoluri += "?"+u.getQuery();
          }
          catch (Exception e) {
            log.error(e);
          }
          // lazy checking that tries to get the info. If not present (404) MKCOL is called
          info = headInfo(mkcoluri, null, false);
          // A 404 status on the folder URL triggers a second call with the create flag set.
          if ( ((int)getLong((String)info.get(STATUSCODEKEY))) == HttpStatus.SC_NOT_FOUND) {
            info = headInfo(mkcoluri, null, true);
          }
        }
      }

      String urllocation = uploadurl;
      // Only a URL ending with "/" gets the folder and remote name appended; otherwise the file is
      // PUT to the URL as given.
      if (urllocation.endsWith("/")) {
        urllocation += urldirlocation+remoteFilename;
      }
      
      try {
        URL u = new URL(urllocation);
        urllocation = u.getProtocol()+"://"+u.getHost();
        if (u.getPort() != -1) urllocation += ":"+u.getPort();
        urllocation += HttpUtil.formURLEncode(u.getPath(), getEncoding()).replaceAll("(%2F)", "/");

        if (u.getQuery() != null) urllocation += "?"+u.getQuery();
      }
      catch (Exception e) {
        log.error(e);
      }
      
      method = new PutMethod(urllocation);
      log.info("Upload (PUT) started : "+file.getAbsolutePath()+
               " ("+urllocation+")"+
               " ["+Thread.currentThread().getName()+"]");
    }
    else if ( (httpSendMethod != null) && (httpSendMethod.equalsIgnoreCase("none")) ) {
      // No request is built in "none" mode, so no status is checked and the file is still reported
      // as uploaded.
      method = null;
      log.info("Upload (NONE) started : "+file.getAbsolutePath()+
               " ["+Thread.currentThread().getName()+"]");
    }
    else {
      method = new PostMethod(uploadurl);
      log.info("Upload (POST) started : "+file.getAbsolutePath()+
               " ["+Thread.currentThread().getName()+"]");
    }
    
    // name of the response header carrying the server error message
    String errheaderkey = null;
    if (getCustomParameters() != null) {
      // Every custom parameter goes to the server: as a multipart field for POST or as a request
      // header for PUT. The errorheader entry is the only one held back; it names the response
      // header carrying the server's error text.
      it = getCustomParameters().keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        String value = (String)getCustomParameters().get(key);
        log.debug(key+":"+value);
        if (key.equalsIgnoreCase(ERRORHEADER)) {
          errheaderkey = value;
        }
        else {
          // Several parameters set to "true" are replaced by a computed value, e.g.
          // relativefilename becomes "docs/a.txt", and that value is also kept in rfilename for
          // notifications.
          if (key.equalsIgnoreCase(RELATIVEFILENAME)) {
            if (value.equalsIgnoreCase("true")) {
              value = getRelativeFilename(file, remoteFilename);
              rfilename = value;
            }
          }

          // fullfilename sends the local folder path joined with the remote name, so a renamed
          // file shows its new name.
          if (key.equalsIgnoreCase(FULLFILENAME)) {
            if (value.equalsIgnoreCase("true")) {
              String fullpath = file.getAbsolutePath();
              int ind = fullpath.lastIndexOf(File.separator);
              if (ind > -1) {
                value = fullpath.substring(0, ind+1) + remoteFilename;
              }
              else {
                value = remoteFilename;
              }
            }
          }
          
          // selectedfullfilename "true" or "initial" sends the path the user selected, before
          // filters or zipping.
          if (key.equalsIgnoreCase(SELECTEDFULLFILENAME)) {
            if ( (value.equalsIgnoreCase("true")) ||
                 (value.equalsIgnoreCase("initial")))
            {
              value = sfullfilename;
            }
          }
          
          // For a folder, emptydirectory "true" sends its relative path so the server can create
          // it.
          if (key.equalsIgnoreCase(EMPTYDIRECTORY)) {
            if ( (value.equalsIgnoreCase("true")) && 
                 (file.isDirectory()) ) value = getRelativeFilename(file, remoteFilename);
          }

          if (key.equalsIgnoreCase(FILETIMESTAMP)) {
            if (value.equalsIgnoreCase("true")) {
              value = String.valueOf(file.lastModified());
            }
          }

          if (method != null) {
            if (method instanceof PostMethod) {
              StringPart sp = new StringPart(key, value, getEncoding());
              params.add(sp);
            }
            else if (method instanceof PutMethod) {
              ((PutMethod)method).setRequestHeader(key, value);
            }
          }
        }
      }
    }
    // Chunk parameters from cp are added the same way as custom parameters, after them.
    if (cp != null) {
      it = cp.keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        String value = (String)cp.get(key);
        if (method != null) {
          if (method instanceof PostMethod) {
            StringPart sp = new StringPart(key, value, getEncoding());
            params.add(sp);
          }
          else if (method instanceof PutMethod) {
            ((PutMethod)method).setRequestHeader(key, value);
          }
        }
      }
    }

    // Is a checksum requested?
    String checksum = getRawConf().getProperty("checksum");
    // A checksum property in the configuration adds a "checksum" header with the CRC32 or
    // lowercase MD5 hex of the file, computed with the resume offset passed in.
    if (checksum != null) {
      String crcmd5 = null;
      if (checksum.equalsIgnoreCase("crc")) {
        crcmd5 = String.valueOf(getCRC32(file, sresume));
      }
      else if (checksum.equalsIgnoreCase("md5")) {
        crcmd5 = hexDump(getMD5(file, sresume)).toLowerCase();
      }
      if ( (crcmd5 != null) && (crcmd5.length() > 0) && (method != null) ) {
        method.setRequestHeader("checksum", crcmd5);
      }
    }
    
    try {
      // content type...
      String mimetypecp = getCustomFilenameMap().getContentTypeFor(file.getName());

      // The resume offset is stored before the body is built, so other code can read it during
      // this transfer.
      setResumeOffset(sresume);
      if ( (httpSendMethod != null) && (httpSendMethod.equalsIgnoreCase("put")) ) {
        
        if (mimetypecp != null) {
          ((PutMethod)method).setRequestHeader("Content-Type", mimetypecp);
        }

        // simplify the server side management with the put method by sending
        // the filename used into an header
        ((PutMethod)method).setRequestHeader("filename", remoteFilename);
        
        // slen is the number of bytes the PUT body declares; it starts as the file length and
        // shrinks for resumes and ranges. Folders get no body at all.
        long slen = file.length();
        if (file.isFile()) {
          pfin = new FileInputStream(file);
          TriggeredInputStream tin = getRawConf().getTriggeredInputStream(pfin, getTransferListeners());
          
          // In range mode the PUT body is only the slice from the chunk offset, or from the resume
          // offset when the server already holds part of that chunk.
          String currentchunkmode = null;
          if ( (cp != null) &&
               ( (currentchunkmode = (String)cp.get(CHUNKONFLY)) != null) &&
                (currentchunkmode.equalsIgnoreCase(ONFLYRANGE)) )
          {
            long range = getLong((String)cp.get(CHUNKONFLYSIZE));
            
            // a resume offset inside the file extends the range from that offset
            if (sresume > 0 && sresume < file.length()) {
              // Example: offset 1000, size 1000, resume 1500 gives range 1000 + 1000 - 1500 = 500,
              // so bytes 1500-1999 are sent.
              range = getLong((String)cp.get(CHUNKONFLYOFFSET)) + range - sresume;
            }
            else {
              sresume = getLong((String)cp.get(CHUNKONFLYOFFSET));
            }
            
            slen = range;
            // The last slice is trimmed to the file end: file 2500, offset 2000, size 1000 gives
            // slen 500 and the header bytes 2000-2499/2500.
            if (sresume + slen > file.length()) {
              slen = file.length() - sresume;
            }
            
            ((PutMethod)method).setRequestHeader("Content-Range", "bytes "+sresume+"-"+
                                                 (sresume+slen-1)+"/"+file.length());
            // Limits the stream to slen bytes so no data past the slice is read.
            tin.setMaxlength(slen);

            if ( (chunkratioStr != null) && (chunkratioStr.equalsIgnoreCase("chunkratio")) ) {
              // In chunkratio mode the skipped bytes are reported to progress listeners as well.
              tin.setForceSkipNotification(true);
            }
            
            // Skipping moves the stream to the slice start; it has to happen after the listeners
            // are attached, since tin wraps pfin.
            tin.skip(sresume);
          }
          else if ( (sresume > 0) && (sresume < file.length()) ) {
            ((PutMethod)method).setRequestHeader("Content-Range", "bytes "+sresume+"-"+
                                                 (file.length()-1)+"/"+file.length());
            // Plain resume: file 5000 bytes, resume 2000 gives the header bytes 2000-4999/5000 and
            // a body of 3000 bytes.
            tin.skip(sresume);
            slen -= sresume;
          }
          ((PutMethod)method).setRequestEntity(new InputStreamRequestEntity(tin, slen));
        }
      }
      else if ( (httpSendMethod != null) && (httpSendMethod.equalsIgnoreCase("none")) ) {
        // no request body is built for the "none" method
      }
      else {
        if (file.isFile()) {
          // The Content-Range header only describes the resume; the part source below sends the
          // data from the same offset.
          if ( (sresume > 0) && (sresume < file.length()) ) {
            ((PostMethod)method).setRequestHeader("Content-Range", "bytes "+sresume+"-"+
                                                  (file.length()-1)+"/"+file.length());
          }

          long chunkonflysize = -1;
          boolean isratiomode = false;
          String currentchunkmode = null;
          if ( (cp != null) && ( (currentchunkmode = (String)cp.get(CHUNKONFLY)) != null) ) {
            
            if (currentchunkmode.equalsIgnoreCase(ONFLYRANGE)) {
              
              // if we are not resuming but sending if partially, we need to
              // rely on the computed range (without resume information)
              if (sresume < 0) {
                // Without a resume offset the slice starts at the chunk offset; with one it starts
                // at the resume offset.
                sresume = getLong((String)cp.get(CHUNKONFLYOFFSET));
              }
              chunkonflysize = getLong((String)cp.get(CHUNKONFLYSIZE));
              ((PostMethod)method).setRequestHeader("Content-Range", "bytes "+sresume+"-"+(sresume+chunkonflysize-1)+"/"+file.length());

              if ( (chunkratioStr != null) && (chunkratioStr.equalsIgnoreCase("chunkratio")) ) {
                isratiomode = true;
              }
            }
            else {
              // Chunk-number mode on the fly identifies the slice by its parameters, so no
              // Content-Range header is sent.
              sresume = getLong((String)cp.get(CHUNKONFLYOFFSET));
              chunkonflysize = getLong((String)cp.get(CHUNKONFLYSIZE));
              ((PostMethod)method).removeRequestHeader("Content-Range");
            }
          }

          // The part source reads the file from sresume, limited to chunkonflysize bytes when that
          // is set, and reports progress to the transfer listeners.
          source = new CustomFilePartSource(file, getTransferListeners(), remoteFilename,
                                     sresume, chunkonflysize, getRawConf(), isratiomode);
          
          param = new CustomFilePart(getParamFile(), source, mimetypecp, getEncoding());
          params.add(param);
        }
      }

      if (method != null) {
        // The multipart body is built from every collected part, so the string fields and the file
        // part go in one request; PUT already has its entity.
        if ( (params != null) && (params.size() > 0) && (method instanceof PostMethod) ) {
          Part[] mypart = new Part[params.size()];
          params.toArray(mypart);
          RequestEntity entity = new MultipartRequestEntity(mypart, ((PostMethod)method).getParams());
          ((PostMethod)method).setRequestEntity(entity);
        }
        // executeMethod blocks until the server answers; a closed stream from cancel() ends it
        // with an IOException.
        status = getClient().executeMethod(method);
      }
      
      // pfin is closed on success here, so the finally block only acts on the failure path.
      if (pfin != null) {
        pfin.close();
        pfin = null;
      }
    }
    catch (HttpException e) {
      log.error(e);
      throw new ClientException(e);
    }
    catch (IOException e) {
      log.error(e);
      throw new ClientException(e);
    }
    finally {
      // still open only when the request failed: close the file and free the connection
      if (pfin != null) {
        try {
          pfin.close();
        }
        catch (IOException e) {
          log.error(e);
        }
        pfin = null;
        method.releaseConnection();
      }
    }
    log.info("Upload Status code = "+status+" ["+Thread.currentThread().getName()+"]");

    // Statuses 200, 201 and 204 count as success; any other status throws, so transferAndRetry()
    // may try again. The message is the configured error header value when the server sent it, or
    // else the status line.
    if ( (method != null) && (status != HttpStatus.SC_OK) &&
         (status != HttpStatus.SC_CREATED) &&
         (status != HttpStatus.SC_NO_CONTENT) ) {
      
      if (errheaderkey != null) {
        Header errheader = method.getResponseHeader(errheaderkey);
        if (errheader != null) {
          String headervalue = errheader.getValue();
          method.releaseConnection();
          throw new ClientException("server error",
                                    headervalue);
        }
        else {
          String response = method.getStatusLine().toString();
          method.releaseConnection();
          throw new ClientException("server error",
                                    response);
        }
      }
      else {
        String response = method.getStatusLine().toString();
        method.releaseConnection();
        throw new ClientException("server error",
                                  response);
      }
    }
    
    if (method != null) {
      try {
        // A 204 answer has no body, so the response is left null.
        if (status != HttpStatus.SC_NO_CONTENT) {
          rsp = method.getResponseBody();
        }
      }
      catch (IOException e) {
        log.error(e);
      }
      finally {
        method.releaseConnection();
      }
    }
    
    // selectedfullfilename policy: true | initial | oncompleted; otherwise
    // notify with the processed file name
    String selectedfull = (String)getCustomParameters().get(SELECTEDFULLFILENAME);
    // With "true" the notified file stays the one sent (for example an archive); with "initial" it
    // becomes the originally selected file. Otherwise a sent file is reported under its remote
    // name in its local folder, and a folder is reported only when empty directories are allowed.
    if ( (selectedfull != null) &&
         ( (selectedfull.equalsIgnoreCase("true")) || (selectedfull.equalsIgnoreCase("initial") ) ) ) {
      log.debug("selectedfullfilename : "+selectedfull);
      if (selectedfull.equalsIgnoreCase("initial")) {
        if (sfullfilename != null) {
          file = new File(sfullfilename);
        }
      } 
    }
    else if (file.isFile()) {
      if (file.getParent().endsWith(File.separator)) {
        file = new File(file.getParent()+remoteFilename);
      }
      else {
        file = new File(file.getParent()+File.separator+remoteFilename);
      }
    }
    else if (!isEmptyDirectoryAllowed()) {
      file = null;
    }
    
    String notifyrelative = (String)getCustomParameters().get(NOTIFYRELATIVEFILENAME);
    if ( (notifyrelative != null) &&
         ( (notifyrelative.equalsIgnoreCase("true")) ||
            (notifyrelative.equalsIgnoreCase("full")) ) ) {
      
      log.debug("notifyrelativefilename : "+rfilename);
      // notifyrelativefilename "true" or "full" reports the relative name instead, which is only
      // set when relativefilename was "true".
      if (rfilename != null) {
        uploadedfiles.add(new File(rfilename));
      }
    }
    // otherwise just notify with the actual processed file...
    else {
      // with chunks the same file is transferred several times: add it once
      if (file != null) {
        // When chunking is configured the same file is sent several times, so it is added once;
        // for disk chunks each chunk file is still a different entry.
        if (getChunkSize() > 0) {
          if (!uploadedfiles.contains(file)) uploadedfiles.add(file);
        }
        else {
          uploadedfiles.add(file);
        }
      }
    }

    // "oncompleted" keeps the uploaded list as computed above but hands the selected file to
    // transferCompleted.
    if ( (selectedfull != null) && (selectedfull.equalsIgnoreCase("oncompleted")) ) {
      if (sfullfilename != null) {
        file = new File(sfullfilename);
      }
    }
    
    it = getTransferListeners().iterator();
    while (it.hasNext()) {
      TransferListener tl = (TransferListener)it.next();
      if (file != null) {
        tl.transferCompleted(file, rsp);
      }
    }
    log.info("Upload completed ["+Thread.currentThread().getName()+"]");
  }

  /**
   * Stops the current upload by setting the flag checked by run() and closing the open body, file
   * and chunk streams, which makes blocked reads or writes fail. Listeners get transferCancelled
   * even when closing a stream throws.
   */
  public void cancel() {
    try {
      cancelled = true;
      
      if ( (param != null) ) {
        param.close();
      }
      if (pfin != null) {
        pfin.close();
      }
      if (fout != null) {
        fout.close();
      }
    }
    catch(IOException e) {
      log.debug(e);
    }

    Iterator it = getTransferListeners().iterator();
    while (it.hasNext()) {
      TransferListener tl = (TransferListener)it.next();
      tl.transferCancelled();
    }
    
    log.info("Upload Cancelled ["+Thread.currentThread().getName()+"]");
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Builds the name relative to the root dir with filename as the last element: root /home/u/ and
   * file /home/u/docs/a.txt give "docs/" + filename. A file directly in the root gets filename
   * alone.
   */
  protected String getRelativeFilename(File f, String filename) {
    String rfilename = f.getAbsolutePath().substring(getRootDir().length(),
                                                     f.getAbsolutePath().length());
    int index = rfilename.lastIndexOf(File.separator);
    if (index > -1) {
      String relbasepath = rfilename.substring(0, index+1);
      // with a template scoped to "path", every parent folder up to the
      // root dir is renamed as well
      if ( (getTemplate() != null) && (getTemplateScope() != null) &&
           (getTemplateScope().equalsIgnoreCase("path")) ) {
        // Walks from the parent folder up to the root, renaming each folder name with the template
        // and adding it in front, so docs/sub becomes renamed(docs)/renamed(sub)/.
        File basepath = f.getParentFile();
        if (basepath != null) {
          File startpath = new File(getRootDir());
          String rbasename = "";
          File rdir = basepath;
          while ( (rdir != null) &&
                  (!rdir.getAbsolutePath().equals(startpath.getAbsolutePath())) )
          {
            rbasename = rename(rdir.getName(), getTemplate(), 0) + File.separator + rbasename;
            rdir = rdir.getParentFile();
          }
          relbasepath = rbasename;
        }
      }
      rfilename = relbasepath + filename;
    }
    else {
      rfilename = filename;
    }
    return rfilename;
  }

  /**
   * True only when emptydirectory is "true" in the custom parameters.
   */
  public boolean isEmptyDirectoryAllowed() {
    boolean rc = false;
    String emptydir = (String)getCustomParameters().get(EMPTYDIRECTORY);
    if ( (emptydir != null) && (emptydir.equalsIgnoreCase("true")) ) {
      rc = true;
    }
    return rc;
  }
  
  
  /**
   * Queries the server for the remote state of the given file.
   */
  protected AbstractTransferController.HeadInfo getHeadInfo(String method, File f, String filename,
                                 String key, String value) throws ClientException
  {
    // Sends the same HEAD query as transfer()'s resume step, plus key=value (e.g. overwritewarn
    // with the option), and fills a HeadInfo. The remote file counts as found when the resume
    // header holds a number of zero or more; the size and checksum are then copied in.
    AbstractTransferController.HeadInfo hi = this.new HeadInfo();
    hi.setFile(f);
    hi.setName(filename);
    
    String checksumOpt = null;
    HashMap params = new HashMap();
    params.put("filename", filename);
    
    if ( (key != null) && (key.length() > 0) && (value != null) ) {
      params.put(key, value);
    }
    
    // A method of "md5" or "crc" asks the server for that checksum and records the choice for
    // processFile(); "true" asks for none.
    if (method.equalsIgnoreCase("md5")) {
      checksumOpt = "md5";
    }
    else if (method.equalsIgnoreCase("crc")) {
      checksumOpt = "crc";
    }
    else if (method.equalsIgnoreCase("true")) {
      checksumOpt = null;
    }
    
    if (checksumOpt != null) {
      params.put("checksum", checksumOpt);
      hi.setChecksumOption(checksumOpt);
    }

    String relativeifsetonly = (String)getCustomParameters().get(RELATIVEFILENAME);
    if ( (relativeifsetonly != null) && (relativeifsetonly.equalsIgnoreCase("true")) ) {
      params.put(RELATIVEFILENAME, getRelativeFilename(f, filename));
    }
    
    String timestamp = (String)getCustomParameters().get(FILETIMESTAMP);
    if ( (timestamp != null) && (timestamp.equalsIgnoreCase("true")) ) {
      params.put(FILETIMESTAMP, String.valueOf(f.lastModified()));
    }

    String accountnamecp = (String)getCustomParameters().get(ACCOUNT);
    if (accountnamecp != null) {
      params.put(ACCOUNT, accountnamecp);
    }
    
    if (f.isDirectory()) {
      params.put("directory", "true");
    }
    
    String hep = (String)getCustomParameters().get(HEADEXTRAPARAMETERS);
    if ( (hep != null) && (hep.equalsIgnoreCase("true")) ) {
      params.putAll(getCustomParameters());
    }
    
    Map info = headInfo(uploadurl, params, false);
    
    String rshcp = "size";
    String rsh = (String)getCustomParameters().get(RESUMEHEADER);
    if (rsh != null && rsh.length() > 0) rshcp = rsh;
    String tmp = (String)info.get(rshcp);
    
    long resume = -1;
    
    if( (tmp != null) && ( (resume = getLong(tmp) ) >= 0) ) {
      hi.setRemoteFilenameFound(true);
      hi.setRemoteSize(resume);
      hi.setChecksum((String)info.get("checksum"));
    }
    return hi;
  }

  /**
   * Uploads run through begin(); this entry point throws for every call.
   */
  public Object execute() throws ClientException {
    throw new ClientException("Not implemented");
  }
  
  public String getUploadurl() {
    return uploadurl;
  }

  public void setUploadurl(String uploadurl) {
    this.uploadurl = uploadurl;
  }
  
  /**
   * "dynamic" returns the custom parameters passed to this transfer; any other key returns the
   * parent's parameters looked up with null.
   */
  public HashMap getParameters(String key) {
    if ( (key != null) && (key.equalsIgnoreCase("dynamic")) ) {
      return getCustomParameters();
    }
    else {
      return super.getParameters(null);
    }
  }
  
}
