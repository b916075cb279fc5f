package zalderex.transfer.client.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import zalderex.transfer.client.util.Conf;

public class TriggeredInputStreamTest {
	/**
	 * A field rather than a local, so the anonymous listener can add to it.
	 */
	private long counted = 0;

	@Test
	public void countsAndLimitsEveryReadButNotTheEnd() throws Exception {
		List listeners = new ArrayList();
		listeners.add(new TransferListenerAdapter() {
			public void dataRead(long len) {
				counted += len;
			}
		});
		Conf conf = new Conf(null);
		TriggeredInputStream in = conf.getTriggeredInputStream(new ByteArrayInputStream("abcdef".getBytes("UTF-8")), listeners);
		// A limit of 4 over six bytes: 'a' plus 3 more, and then end of stream with "ef" unread.
		in.setMaxlength(4);
		assertEquals('a', in.read());
		assertEquals(1, counted);
		// Only 3 of the 10 requested bytes come back, because one of the 4 allowed was already
		// read.
		assertEquals(3, in.read(new byte[10], 0, 10));
		assertEquals(-1, in.read());
		assertEquals(4, counted);

		// Reset because the same listener list is reused for the next stream.
		counted = 0;
		in = conf.getTriggeredInputStream(new ByteArrayInputStream("xy".getBytes("UTF-8")), listeners);
		assertEquals(2, in.read(new byte[10], 0, 10));
		// End-of-stream reads report nothing to listeners, so the count stays at 2.
		assertEquals(-1, in.read(new byte[10], 0, 10));
		assertEquals(-1, in.read());
		assertEquals(2, counted);
	}
}
