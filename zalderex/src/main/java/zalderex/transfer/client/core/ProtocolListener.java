package zalderex.transfer.client.core;

/**
 * Protocol listener.
 */
public interface ProtocolListener {

	/**
	 * Called when a request is sent.
	 */
	public void requestSent(Object obj);

	/**
	 * Called when a response is received.
	 */
	public void responseReceived(Object obj);

}
