package zalderex.transfer.client.core;

import java.util.List;

/**
 * No-op TransferListener, so a subclass overrides only the events it needs.
 */
public class TransferListenerAdapter implements TransferListener {
  /**
   * Call when the data are being read
   * @param len the number of bytes
   */
  public void dataRead(long len){
  }

  /**
   * Call when the transfer is cancelled
   */
  public void transferCancelled(){
  }

  /**
   * Call when the transfer is completed
   */
  public void transferCompleted(Object result, byte[] response){
  }

  /**
   * Call when the transfer is done
   */
  public void transferDone(List result){
  }

  /**
   * Call when the transfer failed
   */
  public void transferFailed(ClientException ce){
  }

  /**
   * Call when the transfer started
   */
  public void transferStarted(Object file, long max){
  }

  /**
   * Call when the transfer is triggered
   */
  public void transferTriggered(List source, int type){
  }

}
