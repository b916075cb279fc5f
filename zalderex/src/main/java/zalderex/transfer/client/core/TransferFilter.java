package zalderex.transfer.client.core;

/**
 * Interface for a filter applied during a transfer
 *
 */

public interface TransferFilter
{
  /**
   * Initialization
   * @param controller
   */
  public void init(TransferController controller,String id) throws ClientException;
  /**
   * Execution
   */
  public Object execute(Object f) throws ClientException;

  /**
   * Releases whatever the filter holds once the transfer finishes.
   */
  public void clean();

}
