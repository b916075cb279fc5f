package zalderex.transfer.client.core;

/**
 * Checksum listener.
 *
 */
public interface ChecksumListener {

	public static final String CRC32 = "CRC32";
	public static final String MD5 = "MD5";
	public static final String OTHER = "OTHER";

	/**
	 * Called when a checksum starts.
	 */
	public void checksumStarted(String algorithm, Object source, long size);

	/**
	 * Called when a checksum completes.
	 */
	public void checksumCompleted(String checksum);

	/**
	 * Called when data is checksummed.
	 */
	public void dataChecksummed(long bytes);

	/**
	 * Called when a checksum is cancelled.
	 */
	public void checksumCancelled();

	/**
	 * Called when a checksum fails.
	 * @param ex
	 */
	public void checksumFailed(ClientException ex);

}
