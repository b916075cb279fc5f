package zalderex.transfer.client.core;

import java.awt.Container;

import zalderex.transfer.client.util.Conf;

/**
 * Swing-side front end bound to a parent container, a raw configuration and a controller.
 */
public interface TransferUI
{
  /**
   * initialization with the parent container for this UI
   * @param container
   * @param raw
   * @param controller
   */
  public boolean init(Container container,Conf raw,TransferController controller);
  public void start();
  public void stop();
  public String update(String source);

}
