package zalderex.transfer.client.core;

/**
 * Compress listener.
 *
 */
public interface CompressListener {

	/**
	 * Called when a compress starts.
	 */
	public void compressStarted(Object src, long size);

	/**
	 * Called when data is compressed.
	 */
	public void dataCompressed(long bytes);

	/**
	 * Called when a compress completes.
	 */
	public void compressCompleted(Object dest, long size);

	/**
	 * Called when a compress is cancelled.
	 */
	public void compressCancelled();

	/**
	 * Called when a compress fails.
	 * @param ex
	 */
	public void compressFailed(ClientException ex);

}
