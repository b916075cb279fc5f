/*
 * Defines the contract between the upload applet and its hosting page. The event constants give
 * the JavaScript function names the applet calls, and the other constants name applet methods that
 * page scripts may call. The methods below mirror both sets under the same names. JSMApplet
 * implements it by passing each event constant, optionally prefixed, to notifyJS, so a constant's
 * value must match the handler name the page defines.
 */
package zalderex.upload.client;

public interface JSAPI{

  //applet events directed to javascript
  static final public String APPLETINITIALIZED = "JSAppletInitialized";
  /**
   * Each event constant's value equals the name of a callback method declared below, so
   * JSMApplet's JSTransferTriggered sends TRANSFERTRIGGERED as the JavaScript function to call.
   */
  static final public String TRANSFERTRIGGERED = "JSTransferTriggered";
  static final public String TRANSFERSTARTED   = "JSTransferStarted";
  /**
   * The value is JSDataRead, not JSTransferDataRead; JSMApplet sends it only when the
   * jsdatareadcallbackenabled parameter is true, because it fires on every dataRead call.
   */
  static final public String TRANSFERDATAREAD  = "JSDataRead";
  static final public String TRANSFERCOMPLETED = "JSTransferCompleted";
  static final public String TRANSFERFAILED    = "JSTransferFailed";
  static final public String TRANSFERCANCELLED = "JSTransferCancelled";
  /**
   * Sent once per batch with the pipe-separated file list, whereas TRANSFERCOMPLETED is sent for
   * each file.
   */
  static final public String TRANSFERDONE      = "JSTransferDone";
  static final public String COMPRESSSTARTED = "JSCompressStarted";
  static final public String COMPRESSCOMPLETED  = "JSCompressCompleted";
  static final public String COMPRESSCANCELLED  = "JSCompressCancelled";
  static final public String COMPRESSFAILED  = "JSCompressFailed";
  static final public String SPLITTRIGGERED = "JSSplitTriggered";
  static final public String SPLITSTARTED = "JSSplitStarted";
  static final public String SPLITCOMPLETED  = "JSSplitCompleted";
  static final public String SPLITFAILED  = "JSSplitFailed";
  /**
   * The filter reports two start stages, FILTERSTARTING and FILTERSTARTED, and both carry the
   * source file name.
   */
  static final public String FILTERSTARTING ="JSFilterStarting";                                             
  static final public String FILTERSTARTED ="JSFilterStarted";                                             
  static final public String FILTERCOMPLETED ="JSFilterCompleted";
  static final public String FILTERFAILED ="JSFilterFailed";
  static final public String CHECKSUMSTARTED  = "JSChecksumStarted";
  static final public String CHECKSUMCOMPLETED  = "JSChecksumCompleted";

  //java script function calls directed to applet:
  static final public String GETEXTRAPARAMETER     = "getExtraParameter";
  static final public String SETEXTRAPARAMETER     = "setExtraParameter";
  static final public String GETREGULARPARAMETER    = "getRegularParameter";
  static final public String SETREGULARPARAMETER    = "setRegularParameter";
  static final public String SETTARGETCALLBACK     = "setTargetCallback";
  /**
   * JSMApplet forwards this to the base class cancel; the page later receives JSTransferCancelled
   * through transferCancelled.
   */
  static final public String CANCELTRANSFER     = "cancelTransfer"; 
  //aliases of getter setters
  static final public String READEXTRAPARAMETER     = "readExtraParameter";
  /**
   * In JSMApplet each read/put alias calls its get/set counterpart unchanged, so both spellings
   * behave the same.
   */
  static final public String PUTEXTRAPARAMETER     = "putExtraParameter";
  static final public String READREGULARPARAMETER    = "readRegularParameter";
  static final public String PUTREGULARPARAMETER    = "putRegularParameter";


  /**
   * Extra and regular parameters are separate key-value sets; JSMApplet passes them straight to
   * getExtra/setExtra and getRegular/setRegular.
   */
  public void setExtraParameter(String key, String value);
  public void putExtraParameter(String key, String value);
  public String getExtraParameter(String key);
  public String readExtraParameter(String key);

  public void setRegularParameter(String key, String value);
  public void putRegularParameter(String key, String value);
  public String getRegularParameter(String key);
  public String readRegularParameter(String key);

  /**
   * A null or empty frame name is ignored, so the previous target stays: _self, or the targetframe
   * applet parameter.
   */
  public void setTargetCallback(String targetframe);
  public void setFileAttribute(String filename, String key, String value);
  public String getState(String filename);
  public String getFilenames();
  public void cancelTransfer();

  /**
   * Callback arguments are strings because notifyJS quotes each one into a javascript: URL;
   * JSDataRead converts its long itself.
   */
  public void JSAppletInitialized(String version);
  public void JSTransferTriggered(String filenames);
  public void JSTransferStarted(String filename, String size);
  public void JSDataRead(long count);
  public void JSTransferCompleted(String filename); 
  /**
   * JSMApplet uses this form only when jstransfercompletedresponseenabled is true; it adds the
   * server response decoded as UTF-8, or an empty string when there is none.
   */
  public void JSTransferCompleted(String filename, String response); 
  public void JSTransferCancelled();
  public void JSTransferFailed(String exception);
  public void JSTransferDone(String results);
  public void JSCompressStarted(String filename, String size);
  public void JSCompressCompleted(String filename, String size);
  public void JSCompressCancelled();
  public void JSCompressFailed(String exception);
  /**
   * Apart from filename, every value is a decimal string; chunksize comes from the split
   * listener's max argument.
   */
  public void JSSplitTriggered(String filename, String size, String chunksize, String chunks);
  public void JSSplitStarted(String partno, String size);
  public void JSSplitCompleted(String partno);
  public void JSSplitFailed(String partno, String exception);
  public void JSFilterStarting(String filename);
  public void JSFilterStarted(String filename);
  public void JSFilterCompleted(String filename);
  public void JSFilterFailed(String exception);
  /**
   * These receive the algorithm name and the checksum string, and neither goes through
   * serializeString.
   */
  public void JSChecksumStarted(String cs);
  public void JSChecksumCompleted(String cs);
}
