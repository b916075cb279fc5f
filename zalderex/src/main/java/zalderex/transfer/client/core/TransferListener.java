package zalderex.transfer.client.core;

import java.util.List;

public interface TransferListener
{
  /**
   * Values for the type argument of transferTriggered.
   */
  public static final int OTHER = 0;
  public static final int UPLOAD = 1;

  public void transferTriggered(List source,int type);
  public void transferStarted(Object file,long max);
  /**
   * Receives byte counts per read, not a running total; the sum gives progress against the max
   * given to transferStarted.
   */
  public void dataRead(long len);
  public void transferCompleted(Object result,byte[] response);
  public void transferCancelled();
  public void transferFailed(ClientException ce);
  /**
   * Carries the whole result list, where transferCompleted carries a single result and the server's
   * response.
   */
  public void transferDone(List result);
}
