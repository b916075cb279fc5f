package zalderex.transfer.client.core.queue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueueManagerTest {

	/**
	 * Counts QueueManager.run frames across all live threads.
	 */
	private static int dispatchers() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals(QueueManager.class.getName()) && e.getMethodName().equals("run")) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void aDestroyedManagerFetchedAgainRunsOneDispatcher() throws Exception {
		QueueManager.getInstance().setDestroy(true);
		QueueManager.getInstance();
		// Waits several sleep periods so the destroyed dispatcher can notice the flag and stop.
		Thread.sleep(3 * QueueManager.SLEEPTIME);
		assertEquals(1, dispatchers());
		// Stops the dispatcher again so later tests start with none running.
		QueueManager.getInstance().setDestroy(true);
	}
}
