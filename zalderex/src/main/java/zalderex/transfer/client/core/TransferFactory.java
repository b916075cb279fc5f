/*
 * Keeps one lazily created factory. getInstance is synchronized, so concurrent first calls still
 * build a single instance. The factory loads TransferController implementations by fully qualified
 * class name through reflection.
 */
package zalderex.transfer.client.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferFactory
{
  private static final Log log = LogFactory.getLog(TransferFactory.class);

  private static TransferFactory instance = null;

  private TransferFactory()
  {
  }

  public static synchronized TransferFactory getInstance()
  {
    if (instance==null)
      instance = new TransferFactory();
    return instance;
  }

  public TransferController getTransferController(String className)
  {
    TransferController transferController = null;
    if (className!=null)
    {
      try
      {
        Class transferClass = Class.forName(className);
        transferController =
          (TransferController) transferClass.getConstructor().newInstance(new Object[]{
        });
      }
      catch (Exception e)
      {
        // A missing class, a missing public no-arg constructor, a failing constructor or a
        // non-TransferController class is only logged; like a null name, it makes the method
        // return null.
        log.error(e);
      }
    }
    return transferController;
  }
}
