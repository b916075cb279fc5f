/*
 * Declares the contract for a configurable transfer client. It is a bean-style set of
 * getter/setter pairs holding the server URL, source and target lists, credentials, filtering,
 * size and depth limits, chunking, resume, retry and timeout options. init and execute can throw
 * ClientException, while begin and cancel cannot. Six listener kinds are each registered through
 * an add/remove/get triple. TransferFactory instantiates implementations by class name through a
 * public no-argument constructor.
 */
package zalderex.transfer.client.core;

import java.awt.Container;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import zalderex.transfer.client.util.Conf;

public interface TransferController {

  public static final int MAX_AUTH_ATTEMPTS = 3;
  /**
   * The three status values are 0, 1 and 2. getStatus and setStatus use a plain int, so the type
   * itself does not restrict callers to these constants.
   */
  public static final int WAITING_STATUS = 0;
  public static final int RUNNING_STATUS = 1;
  public static final int COMPLETED_STATUS = 2;
  public static final String PREPROCESSING_FILTER = "preprocessing";

  public void setServerUrl(URL serverurl);
  public URL getServerUrl();
  /**
   * Raw List: the element type of source and target entries is not fixed by this interface.
   */
  public void setSource(List src);
  public List getSource();
  public void setTarget(List tgt);
  public List getTarget();
  public void setExt(Object ext);
  public Object getExt();
  public String getUsername();
  public void setUsername(String username);
  public String getPassword();
  public void setPassword(String password);
  public void setWhiteList(String filter);
  public String getWhiteList();
  public void setBlackList(String filter);
  public String getBlackList();
  public void setZipIgnoreList(String zipIgnoreList);
  public String getZipIgnoreList();
  public void setZipFolder(String zipFolder);
  public String getZipFolder();
  public void setZipMaxSize(long maxsize);
  public long getZipMaxSize();
  public void setMaxSize(long maxsize);
  public long getMaxSize();
  public void setFullMaxSize(long maxsize);
  public long getFullMaxSize();
  public void setMinSize(long minsize);
  public long getMinSize();
  public void setMaxFiles(long maxfiles);
  public long getMaxFiles();
  public void setMaxFilesFiltered(long maxfiles);
  public long getMaxFilesFiltered();
  public void setPolicy(String policy);
  public String getPolicy();
  public void setTemplate(String template);
  public String getTemplate();
  public void setTemplateScope(String templatescope);
  public String getTemplateScope();
  public void setOverwrite(String overwrite);
  public String getOverwrite();
  public void setOverwriteWarn(String warn);
  public String getOverwriteWarn();
  public void setResume(String resume);
  public String getResume();
  /**
   * Has no matching setter, so the offset is produced by the implementation rather than set by
   * callers.
   */
  public long getResumeOffset();
  public void setAuthentication(String auth);
  public String getAuthentication();
  public void setHidden(String hidden);
  public String getHidden();
  public void setZipOnFly(String zipOnFly);
  public String getZipOnFly();
  public void setMaxDepth(long maxdepth);
  public long getMaxDepth();
  public void setChunkSize(long chunk);
  public long getChunkSize();
  public void setEncoding(String encoding);
  public String getEncoding();
  public void setParamFile(String paramfile);
  public String getParamFile();
  public void setTmpDir(String tmp);
  public String getTmpDir();
  public boolean getPreemptiveAuth();
  public void setPreemptiveAuth(boolean preemptive);
  public void setTimeOut(long timeout);
  public long getTimeOut();
  public int getRetry();
  public void setRetry(int retry);
  public int getRetryDelay();
  public void setRetryDelay(int retrydelay);
  /**
   * Parameters go in as a single map but come back per type string, so the getter selects a subset
   * or view by that key.
   */
  public void setParameters(HashMap p);
  public HashMap getParameters(String type);
  public void setMetaProperties(HashMap p);
  public HashMap getMetaProperties();
  /**
   * Read-only here, like getResumeOffset.
   */
  public HashMap getFileAttributes();
  public String getMetaScope();
  public void setMetaScope(String scope);
  public String getPreProcessingFilterImpl();
  public void setPreProcessingFilterImpl(String implName);
  /**
   * The pre-processing filter is held separately from the filter registry below.
   */
  public TransferFilter getPreProcessingFilter();
  public void setPreProcessingFilter(TransferFilter filter);
  public List getFilterIDs();
  public void setFilterIDs(List ids);
  public String getFilterImpl();
  public void setFilterImpl(String implName);
  public String getFilterImpl(String filterID);
  public void setFilterImpl(String filterID, String implName);
  /**
   * The filter methods without an ID address one default filter; the overloads taking an ID
   * address entries of the getFilterIDs list.
   */
  public TransferFilter getFilter();
  public void setFilter(TransferFilter filter);
  public TransferFilter getFilter(String filterID);
  /**
   * Argument order differs between these overloads: setFilter takes the filter first and the ID
   * second, while setFilterImpl takes the ID first.
   */
  public void setFilter(TransferFilter filter, String filterID);
  public String getFilterChain();
  public void setFilterChain(String filterchain);
  public Conf getRawConf();
  public void setRawConf(Conf conf);
  public Container getParentContainer();
  public void setParentContainer(Container parentContainer);
  public boolean isThreaded();
  public void setThreaded(boolean threaded);
  public int getStatus();
  public void setStatus(int status);

  public void init() throws ClientException;
  public Object execute() throws ClientException;
  public void begin();
  public void cancel();
  public void addTransferListener(TransferListener listener);
  public void removeTransferListener(TransferListener listener);
  /**
   * Each listener getter returns a List. TriggeredInputStream accepts such a List, casts each
   * element to TransferListener and calls dataRead on it.
   */
  public List getTransferListeners();
  public void addSplitListener(SplitListener listener);
  public void removeSplitListener(SplitListener listener);
  public List getSplitListeners();
  public void addCompressListener(CompressListener listener);
  public void removeCompressListener(CompressListener listener);
  public List getCompressListeners();
  public void addFilterListener(FilterListener listener);
  public void removeFilterListener(FilterListener listener);
  public List getFilterListeners();
  public void addProtocolListener(ProtocolListener listener);
  public void removeProtocolListener(ProtocolListener listener);
  public List getProtocolListeners();
  public void addChecksumListener(ChecksumListener listener);
  public void removeChecksumListener(ChecksumListener listener);
  public List getChecksumListeners();
}
