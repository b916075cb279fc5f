package zalderex.transfer.client.core;

/**
 * Filter listener.
 *
 */
public interface FilterListener {

	/**
	 * Called when a filter starts.
	 */
	public void filterStarting(Object src, String id, Object filter);

	/**
	 * Called when a filter starts.
	 */
	public void filterStarted(Object src, String id, Object filter);

	/**
	 * Called when data is filtered.
	 */
	public void dataFiltered(long bytes);

	/**
	 * Called when a Filter completes.
	 */
	public void filterCompleted(Object dest, String id);

	/**
	 * Called when a filter fails.
	 * @param ex
	 */
	public void filterFailed(ClientException ex);

}
