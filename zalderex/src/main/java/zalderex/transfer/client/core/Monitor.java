package zalderex.transfer.client.core;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Monitor.
 * At the time interval (in seconds) do check status and if it's in fail, retry the transfer.
 * You can reuse this object wrapping its methods and overriding them by means of subclassing.
 */
public class Monitor implements TransferListener, Runnable {

	private static final Log log = LogFactory.getLog(Monitor.class);

	protected volatile boolean cancelled = false;
	protected volatile boolean failed = false;
	protected volatile boolean abort = false;
	protected TransferController controller = null;

	protected long time = 15000;

	/**
	 * Constructor.
	 * @param controller
	 */
	public Monitor(TransferController controller, int seconds) {
		// For example 15 seconds gives 15000 ms; 0 makes the loop poll without pausing.
		time = seconds * 1000;
		this.controller = controller;
		// Registering here means the failure and cancel flags track every transfer from
		// construction on.
		this.controller.addTransferListener(this);
	}

	/**
	 * @see TransferListener#dataRead(long)
	 */
	public void dataRead(long bytes) {
		// N.A.
	}

	/**
	 * @see TransferListener#transferCancelled()
	 */
	public void transferCancelled() {
		cancelled = true;
	}

	/**
	 * @see TransferListener#transferCompleted(Object, byte[])
	 */
	public void transferCompleted(Object obj, byte[] body) {
		// N.A.
	}

	/**
	 * @see TransferListener#transferDone(List)
	 */
	public void transferDone(List obj) {
		// A new or finished transfer clears the flags so an earlier failure does not trigger a
		// retry.
		cancelled = false;
		failed = false;
	}

	/**
	 * @see TransferListener#transferFailed(ClientException)
	 */
	public void transferFailed(ClientException ex) {
		failed = true;
	}

	/**
	 * @see TransferListener#transferStarted(Object, long)
	 */
	public void transferStarted(Object obj, long size) {
		// N.A.
	}

	/**
	 * @see TransferListener#transferTriggered(List, int)
	 */
	public void transferTriggered(List files, int type) {
		cancelled = false;
		failed = false;
	}

	/**
	 * @see Runnable#run()
	 */
	public void run() {
		log.info("Monitor running (" + (time / 1000) + "s)");
		while (! abort) {
			// the transfer has ended, in failure
			if (controller.getStatus() == TransferController.COMPLETED_STATUS && (! cancelled) && failed) {
				log.info("Failure detected, restarting");
				controller.begin();
			}
			try {
				Thread.currentThread().sleep(time);
			} catch (InterruptedException ex) {
				// An interrupt stops the monitor, as setAbort does.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Set abort.
	 */
	public void setAbort(boolean abort) {
		// Ends the loop only after the current sleep, so the stop takes up to one interval.
		this.abort = abort;
	}

}
