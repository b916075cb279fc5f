package zalderex.transfer.client.core;

/**
 * Split listener.
 *
 */
public interface SplitListener {

	/**
	 * Called when a split is triggered on the src.
	 */
	public void splitTriggered(Object src, long size, long max, long chunks, String base);

	/**
	 * Called when a split id starting.
	 */
	public void splitStarted(int id, long size);

	/**
	 * Called when data is split.
	 */
	public void dataSplit(long bytes);

	/**
	 * Called when a split completes.
	 */
	public void splitCompleted(int id);

	/**
	 * Called when a split fails.
	 */
	public void splitFailed(int id, ClientException ex);

}
