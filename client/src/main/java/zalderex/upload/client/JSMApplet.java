/*
 * Bridges the upload applet to its web page in both directions. Listener callbacks from the
 * transfer core become string arguments, with file names from getFileStr or serializeList and
 * numbers from String.valueOf. Each set of arguments goes to a JS* method, which calls notifyJS
 * with the matching JSAPI constant as the function name. notifyJS tries a javascript: URL in the
 * target frame first and falls back to JSObject. Public getters, setters, queue and cancel methods
 * let page scripts reach the base applet. Parameters read in init decide prefixing, path detail,
 * error detail and which callbacks fire.
 */
package zalderex.upload.client;

import java.io.File;
import java.net.URL;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.core.ChecksumListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.util.Conf;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The transferring flag is set by transferTriggered and cleared on cancel, failure or done;
 * addFileToQueue refuses while it is true.
 */
public class JSMApplet extends MApplet implements JSAPI, CompressListener, SplitListener, ChecksumListener, FilterListener{
  final static private Log log = LogFactory.getLog(JSMApplet.class);

  /**
   * Defaults to true and is cleared only by forcejs=false; when cleared, notifyJS skips the URL
   * route and goes straight to JSObject.
   */
  protected boolean forceJS = true;
  /**
   * When true, the page gets ex.getMessage(); when false, it gets conf.getErrorMessage(ex)
   * (transfer failures only).
   */
  protected boolean shortErrorJS = true;
  protected String target = "_self";
  /**
   * Prepended to every callback name, so jsnotifyprefix=up turns JSTransferDone into
   * upJSTransferDone.
   */
  protected String notifyprefix = null;
  protected boolean initCallBackOnStart = false;
  protected boolean dataReadCallBackEnabled = false;
  /**
   * enablePath affects only list events from serializeList, and only when dynamic parameters
   * request paths; enableFullPath affects the per-file events built with getFileStr.
   */
  protected boolean enablePath = false;
  protected boolean enableFullPath = false;
  protected boolean enableResponseBody = false;
  private boolean transferring= false;

  /**
   * super.init() must run first because it sets up the transfer object that the listeners register
   * on. Every boolean option changes only on an exact case-insensitive match, so any other value
   * keeps its default.
   */
  public void init(){
    super.init();
    log.info("JSAPI 3.3");
    transferring = false;
    this.transfer.addSplitListener(this);
    this.transfer.addCompressListener(this);
    this.transfer.addFilterListener(this); 
    this.transfer.addChecksumListener(this);
   
    String forcejs = getParameter("forcejs");
    if (forcejs!=null && forcejs.equalsIgnoreCase("false")) this.forceJS = false;

    String shorterrorjs = getParameter("shorterrorjs");
    if (shorterrorjs!=null && shorterrorjs.equalsIgnoreCase("false")) this.shortErrorJS = false;

    String targetframe = getParameter("targetframe");
    if (targetframe!=null && targetframe.length()>0) this.target = targetframe;

    String jsnotifyprefix = getParameter("jsnotifyprefix");

    if (jsnotifyprefix !=null && jsnotifyprefix.length()>0) this.notifyprefix = jsnotifyprefix;

    String initjscallbackonstart = getParameter("initjscallbackonstart"); 
    if (initjscallbackonstart !=null && initjscallbackonstart.equalsIgnoreCase("true")) this.initCallBackOnStart = true;

    String datareadcallbackenabled = getParameter("jsdatareadcallbackenabled"); 
    if (datareadcallbackenabled !=null && datareadcallbackenabled.equalsIgnoreCase("true")) this.dataReadCallBackEnabled = true;

    String useresponse = getParameter("jstransfercompletedresponseenabled"); 
    if (useresponse !=null && useresponse.equalsIgnoreCase("true")) this.enableResponseBody = true;

    // "true" turns on paths for list events only; "all" also turns on full paths for per-file
    // events; other values change nothing.
    String enablepath = getParameter("jsenablepath"); 
    if (enablepath !=null){ 
      if (enablepath.equalsIgnoreCase("true")) this.enablePath = true;
      else if (enablepath.equalsIgnoreCase("all")){
        this.enablePath = true;
        this.enableFullPath = true;
      }
    }

    // Without initjscallbackonstart the page is told about initialization as soon as init ends;
    // otherwise start sends the notice instead.
    if (!initCallBackOnStart) JSAppletInitialized(getVersion());
  }

  public void start(){
    super.start();

   // start can run more than once in an applet's life, so with this option JSAppletInitialized may
   // reach the page repeatedly.
   if (initCallBackOnStart){
      log.debug("initCallBackOnStart enabled");
      JSAppletInitialized(getVersion());
    }
  }

  public void stop(){
    super.stop();
  }

  
  /**
   * Calls the page function fname with params as string arguments. A null tframe means the
   * configured target. The URL route is marked as handled only after showDocument returns, so any
   * exception while building or showing the URL falls through to the JSObject call.
   */
  public void notifyJS(String fname, List params, String tframe){
    if (this.notifyprefix!=null && this.notifyprefix.length()>0) fname = this.notifyprefix + fname;
    log.debug("notifyJS:" + fname);
    boolean treated = false;
    if (tframe == null) tframe = this.target;

    String smethod = "";
    if (this.forceJS){
      try{
        if (params!=null && params.size()>0){
          Iterator iter = params.iterator();
          String sparam = "";
          while(iter.hasNext()){
            sparam = (String) iter.next();
            // escaped for the quoted argument, then "%" kept from the URL's own decoding
            sparam =  sparam.replace("\\","\\\\").replaceAll("'","\\\\'").replace("\r","\\r").replace("\n","\\n").replace("%","%25");
            smethod += ( "'" + sparam + "',");
          }
          // Strips the trailing comma: for params [a'b.txt, 120] smethod becomes 'a\'b.txt','120',
          // and with prefix up the URL is javascript:upJSTransferStarted('a\'b.txt','120').
          smethod = smethod.substring(0,smethod.length() -1);
        }
        // A call with no arguments still passes one empty string, matching the JSObject route
        // below.
        if (smethod.equals("")) smethod = "''" ; //at least empty parameter..

        String urlstr = "javascript:" + fname + "(" + smethod + ")";
        log.debug("DefaultCallback:" + urlstr);
        URL url = new URL(urlstr);
        // Hands the URL to the browser for the named frame, so the page, not the applet, runs the
        // function.
        this.getAppletContext().showDocument(url, tframe);
        treated = true;
      } catch (Exception e){
        log.error(e);
      }
    }

    if (!treated){
      //fallback: call the function directly through the browser window object
      try {
        JSObject win  = JSObject.getWindow(this);
        Object[] args = null;
        // Here values are passed unescaped, because window.call takes them as JavaScript
        // arguments, not as source text.
        if (params != null && params.size() > 0){
          args = new Object[params.size()];
          Iterator iter = params.iterator();
          int count = 0;
          while (iter.hasNext()){
            args[count++] = iter.next();
          }
        }else{
          args = new Object[1];
          args[0] = "";
        }
        log.debug("JSObjectCallback:" + fname + " " + args);
        win.call(fname,args);
      } catch (Exception e){
        log.error(e);
      }
    }
  }

  /**
   * Null passes through unchanged; every other string goes through Conf.normalizeLocalPath.
   */
  protected String serializeString(String sin){
    String sout = sin;
    if (sin!=null) sout = Conf.normalizeLocalPath(sin);
    return sout;
  }

  /**
   * Joins the entries with "|" and no trailing separator, so three entries give x|y|z and an empty
   * or null list gives "". File entries give getPath only when enablePath is on and the dynamic
   * parameters hold selectedfullfilename or notifyrelativefilename; otherwise they give getName.
   */
  protected String serializeList(List lin){
    StringBuffer sb = new StringBuffer();
    if (lin !=null && lin.size()>0){
      boolean usepath = false;
      if (this.enablePath){
        HashMap params = transfer.getParameters("dynamic");
        if (params != null && (params.get("selectedfullfilename")!=null || params.get("notifyrelativefilename")!=null)) usepath = true;
      }
      Iterator litt = lin.iterator();
      while (litt.hasNext()){
        Object fr = litt.next();
        if (fr instanceof String) sb.append(serializeString((String) fr));
        else if (fr instanceof File){
          if (usepath == true) sb.append(serializeString(((File) fr).getPath()));
          else sb.append(serializeString(((File) fr).getName()));
        }else sb.append(serializeString(fr.toString()));
        if (litt.hasNext()) sb.append("|");
      }
    }
    return sb.toString();
  }


  /**
   * Returns "" for null. It gives the full path only under jsenablepath=all, and the bare name
   * otherwise.
   */
  private String getFileStr(File file){
    String fileStr = "";
    if (file!=null){
      if(this.enableFullPath){
        fileStr = file.getPath();
      }else{
        fileStr = file.getName();
      }
    }
    return fileStr;
  }
  
  
  /**
   * Returns "OK" only when no transfer is running, the path is non-empty and exists, the UI is a
   * BatchTransferUI, and its queue panel accepts the file. Every other case, including a
   * reflection error, returns "FAILED".
   */
  public String addFileToQueue(final String filepath) {
    // runs with the calling page's own rights: a page script gets no raised privileges for local files
    final String ret =  (String)new PrivilegedAction() {        	
    	 public  Object run() {
    		  String retCode = "FAILED";
    		 if (transferring==false){
    		      	 
    	            if(filepath!=null && filepath.length() >0){
    		             try {    		            	 
    		            	 File f = new File(filepath);
    		                 if(f.exists() == false) return retCode;
    		                 TransferUI tui = ui;
    					
    		            	 //reflection keeps BatchTransferUI from being referenced directly
    		                 if (tui != null && tui.getClass().getName().equals("zalderex.transfer.client.edesign.BatchTransferUI")){
    		                     //we have a BatchTransferUI
    		                	 ArrayList param = new ArrayList();
    		                	 param.add(filepath);
    		                	 Object obj = tui.getClass().getMethod("getQueuePanel").invoke(tui);
    		                	 obj.getClass().getMethod("addFiles", new Class[]{ArrayList.class}).invoke(obj, param);
    		                	 
    		                	 retCode = "OK";
    		                 }
    		               
    		                } catch (Exception e) {
    		                  log.error(e.getMessage(),e);
    		                }
    		               
    		            }
    		            
    		      }else{
    		        retCode = "FAILED";
    		      }
    		      return retCode;
    	 	}
    	}.run();    
    
  return ret;
  }
  
  /**
   * Refreshes only a BatchTransferUI; for any other UI, or a null one, the call does nothing, and
   * reflection errors are only logged.
   */
  public void refreshQueue() {
      try {        
          TransferUI obj = super.ui;
          if (obj != null && obj.getClass().getName().equals("zalderex.transfer.client.edesign.BatchTransferUI")) {
              obj.getClass().getMethod("refresh").invoke(obj);
          }
      } catch (Exception e) {
          log.error(e.getMessage(), e);
      }
  }  


  public void setFileAttribute(String filename, String key, String value){
      super.setFileAttribute(filename,key,value);
  }

  public String getRegularParameter(String key){
    return super.getRegular(key);
  }

  public String readRegularParameter(String key){
    return getRegularParameter(key); //alias of met. above
  }
  public void setRegularParameter(String key, String value){
    super.setRegular(key,value);
  }
  public void putRegularParameter(String key, String value){
    setRegularParameter(key,value); //alias of met. above.
  }

  public String getExtraParameter(String key){
    return super.getExtra(key);
  }
  public String readExtraParameter(String key){
    return getExtraParameter(key); //alias of met. above.
  }

  public void setExtraParameter(String key, String value){
    super.setExtra(key,value);
  }

  public void putExtraParameter(String key, String value){
    setExtraParameter(key,value); //alias of met. above.
  }

  public void setTargetCallback(String targetframe){
    if (targetframe !=null && targetframe.length()>0) this.target = targetframe;
  }

  public void cancelTransfer(){
    super.cancel();
  }

  /* Transfer Listener methods forwarded to Javascript */
  public void transferTriggered(List filenames,int type){
    // The flag is set before the base class handles the batch, so addFileToQueue is already
    // blocked when the page gets JSTransferTriggered.
    this.transferring=true;  
    super.transferTriggered(filenames,type);
    JSTransferTriggered(serializeList(filenames));
  }

  public void transferStarted(Object filename,long size){
    super.transferStarted(filename,size);
    // Only File sources are reported; any other object type reaches the base class but sends
    // nothing to the page.
    if (filename!=null && filename instanceof File)
      JSTransferStarted(serializeString(getFileStr((File) filename)),String.valueOf(size));
  }

  public void dataRead(long len){
    super.dataRead(len);
    // Sends the byte count passed to this call, not a running total.
    if (this.dataReadCallBackEnabled) JSDataRead(len);
  }

  public void transferCompleted(Object filename, byte[] response){
    super.transferCompleted(filename,response);
    if (filename!=null && filename instanceof File){
      if (this.enableResponseBody ==true){
        String sres = "";
        // A null or empty response body is sent as an empty string, not as null.
        if (response!=null && response.length>0){
          try{
            sres = new String(response,"UTF8");
          }catch (Exception eu8){
            //very likely not to happen - UTF8 always present
          }
        } 
        JSTransferCompleted(serializeString(getFileStr((File) filename)), serializeString(sres));
      }
      else JSTransferCompleted(serializeString(getFileStr((File) filename)));
    }
  }

  public void transferCancelled(){
    this.transferring=false;
    super.transferCancelled();
    JSTransferCancelled();
  }

  public void transferFailed(ClientException ex){
    // Failure ends the batch for queueing purposes, so files can be added again.
    this.transferring=false;
    super.transferFailed(ex);
    String errmsg =  ex.getMessage();
    if (!this.shortErrorJS) errmsg = this.conf.getErrorMessage(ex);
    JSTransferFailed(serializeString(errmsg));
  }

  public void transferDone(List filenames){
    this.transferring=false;
    // The page is notified before the base class handles the finished batch.
    JSTransferDone(serializeList(filenames));
    super.transferDone(filenames);
  }

  /* Compress and Split Listener methods forwarded to Javascript */
  public void compressCancelled(){
    // Compress, split, filter and checksum events skip the base class and only notify the page.
    JSCompressCancelled();
  }

  public void compressCompleted(Object filename, long size){
    if (filename!=null && filename instanceof File)
      JSCompressCompleted(serializeString(getFileStr((File) filename)),String.valueOf(size));
  }

  public void compressFailed(ClientException ex){
    JSCompressFailed(serializeString(ex.getMessage()));
  }

  /**
   * Byte counts for compression and splitting are not forwarded; only the start, end and failure
   * of each stage are.
   */
  public void dataCompressed(long bytes){
  }

  public void compressStarted(Object filename,long size){
    if (filename!=null && filename instanceof File)
      JSCompressStarted(serializeString(getFileStr((File) filename)),String.valueOf(size));
  }

  public void dataSplit(long bytes){
  }

  public void splitCompleted(int partno){
    JSSplitCompleted(String.valueOf(partno));
  }

  public void splitFailed(int partno,ClientException ex){
    JSSplitFailed(String.valueOf(partno), serializeString(ex.getMessage()));
  }

  public void splitStarted(int partno,long size){
    JSSplitStarted(String.valueOf(partno), String.valueOf(size));
  }

  /**
   * The base argument is not passed to the page.
   */
  public void splitTriggered(Object filename, long size, long max, long chunks,String base){
    if (filename!=null && filename instanceof File)
      JSSplitTriggered(serializeString(getFileStr((File) filename)), String.valueOf(size),String.valueOf(max), String.valueOf(chunks));
  }

  public void checksumCompleted(String checksum){
    JSChecksumCompleted(checksum);
  }
	
  public void checksumStarted(String algorithm,Object source, long size){
    JSChecksumStarted(algorithm); 
  }

  /**
   * Checksum cancellation and failure, plus checksum and filter progress, are not forwarded to the
   * page.
   */
  public void checksumCancelled(){}
  public void checksumFailed(ClientException ex){}
  public void dataChecksummed(long bytes){}
  public void dataFiltered(long bytes){}

  /**
   * Reports the filter's destination file, while the two start events report the source.
   */
  public void filterCompleted(Object dest, String id){
    if (dest!=null && dest instanceof File) JSFilterCompleted(serializeString(getFileStr((File) dest)));
  } 
  public void filterFailed(ClientException ex){
    JSFilterFailed(serializeString(ex.getMessage()));
  }
  public void filterStarting(Object src, String id, Object filter){
    if (src!=null && src instanceof File) JSFilterStarting(serializeString(getFileStr((File) src)));
  } 

  public void filterStarted(Object src, String id, Object filter){
    if (src!=null && src instanceof File) JSFilterStarted(serializeString(getFileStr((File) src)));
  } 

  /**
   * Sends the version string as the only argument, to the configured target.
   */
  public void JSAppletInitialized(String res){
    ArrayList p = new ArrayList(1);
    p.add(res); 
    notifyJS(JSAPI.APPLETINITIALIZED, p,this.target);
  }

  public void JSChecksumCompleted(String res){
    ArrayList p = new ArrayList(1);
    p.add(res);
    notifyJS(JSAPI.CHECKSUMCOMPLETED,p,this.target);
  }
  
  public void JSChecksumStarted(String res){
    ArrayList p = new ArrayList(1);
    p.add(res);
    notifyJS(JSAPI.CHECKSUMSTARTED,p,this.target);
  }

  /**
   * Null params makes notifyJS pass a single empty string.
   */
  public void JSCompressCancelled(){
    notifyJS(JSAPI.COMPRESSCANCELLED, null,this.target);
  }

  public void JSCompressCompleted(String name, String size){
    ArrayList p = new ArrayList(2);
    p.add(name);
    p.add(size);
    notifyJS(JSAPI.COMPRESSCOMPLETED,p,this.target);
  }

  public void JSCompressFailed(String res){
    ArrayList p = new ArrayList(1);
    p.add(res);
    notifyJS(JSAPI.COMPRESSFAILED,p,this.target);  
  }

  public void JSCompressStarted(String name, String size){
    ArrayList p = new ArrayList(2);
    p.add(name);
    p.add(size);
    notifyJS(JSAPI.COMPRESSSTARTED,p,this.target);
  }

  public void JSFilterCompleted(String res){
    ArrayList p = new ArrayList(1);
    p.add(res);
    notifyJS(JSAPI.FILTERCOMPLETED,p,this.target);
  }

  public void JSFilterFailed(String res){
    ArrayList p = new ArrayList(1);
    p.add(res);
    notifyJS(JSAPI.FILTERFAILED,p,this.target);
  }

  public void JSFilterStarting(String res){
    ArrayList p = new ArrayList(1);
    p.add(res);
    notifyJS(JSAPI.FILTERSTARTING,p,this.target);
  }
 
  public void JSFilterStarted(String res){
    ArrayList p = new ArrayList(1);
    p.add(res);
    notifyJS(JSAPI.FILTERSTARTED,p,this.target);
  }

  public void JSSplitCompleted(String res){
    ArrayList p = new ArrayList(1);
    p.add(res);
    notifyJS(JSAPI.SPLITCOMPLETED,p,this.target);
  }

  public void JSSplitFailed(String index, String res){
    ArrayList p = new ArrayList(2);
    p.add(index);
    p.add(res);
    notifyJS(JSAPI.SPLITFAILED,p,this.target);
  }

  public void JSSplitStarted(String index, String res){
    ArrayList p = new ArrayList(2);
    p.add(index);
    p.add(res);
    notifyJS(JSAPI.SPLITSTARTED,p,this.target);
  }

  public void JSSplitTriggered(String filename, String size, String chunksize, String chunks){
    ArrayList p = new ArrayList(4);
    p.add(filename);
    p.add(size);
    p.add(chunksize);
    p.add(chunks);
    notifyJS(JSAPI.SPLITTRIGGERED,p,this.target);
  }

  public void JSTransferCancelled(){
    notifyJS(JSAPI.TRANSFERCANCELLED, null,this.target);
  }

  public void JSTransferCompleted(String name){
    ArrayList p = new ArrayList(1);
    p.add(name);
    notifyJS(JSAPI.TRANSFERCOMPLETED,p,this.target);
  }

  /**
   * Shares the JSTransferCompleted function name with the one-argument form, so the page handler
   * gets a second argument only when response bodies are enabled.
   */
  public void JSTransferCompleted(String name, String results){
    ArrayList p = new ArrayList(2);
    p.add(name);
    p.add(results);
    notifyJS(JSAPI.TRANSFERCOMPLETED,p,this.target);
  }

  public void JSTransferDone(String filenames){
    ArrayList p = new ArrayList(1);
    p.add(filenames);
    notifyJS(JSAPI.TRANSFERDONE,p,this.target);
  }

  public void JSTransferFailed(String res){
    ArrayList p = new ArrayList(1);
    p.add(res);
    notifyJS(JSAPI.TRANSFERFAILED,p,this.target);
  }
  
  public void JSTransferStarted(String name, String size){
    ArrayList p = new ArrayList(2);
    p.add(name);
    p.add(size);
    notifyJS(JSAPI.TRANSFERSTARTED,p,this.target);
  }

  public void JSTransferTriggered(String filenames){
    ArrayList p = new ArrayList(1);
    p.add(filenames);
    notifyJS(JSAPI.TRANSFERTRIGGERED, p, this.target); 
  }

  /**
   * The count is turned into a decimal string here because notifyJS quotes every parameter as a
   * string.
   */
  public void JSDataRead(long count){
    ArrayList p = new ArrayList(1);
    p.add(String.valueOf(count));
    notifyJS(JSAPI.TRANSFERDATAREAD, p, this.target); 
  }

	
}
