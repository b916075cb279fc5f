/*
 * Drives whole upload jobs through the client and checks the task output, the files on the server
 * and the notifications that follow. Tests start a Program, make local files, upload them as
 * chosen, dropped or pasted files, then read back the remote folder, the output text and the
 * requests the server logged. formatsNotificationParameters calls formatParameters directly to fix
 * each notification format. As in the other option tests, @After stops whichever instance p holds
 * last.
 */
package zalderex.upload.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;

import zalderex.transfer.client.core.TransferListenerAdapter;
import zalderex.transfer.client.mdesign.InfoPanel;

public class UploadJobsTest {
	private Program p;

	@After
	public void stop() {
		p.stop();
	}

	@Test
	public void uploadsChosenFilesAndFolderThenNotifies() throws Exception {
		p = new Program(null, null);
		// The post, status and forward URLs receive the file names in the formats given by their
		// parameter options.
		p.start("-folderdepth", "1", "-param1", "relativefilename", "-value1", "true",
				"-post", p.url("/post"), "-postparameters", "true",
				"-status", p.url("/status"), "-statusparameters", "true",
				"-forward", p.url("/done"), "-forwardparameters", "short");
		File a = p.file("a.txt", "hello");
		p.file("dir/b.txt", "world");
		p.file("dir/sub/c.txt", "deep");
		p.file("dir/sub/deeper/d.txt", "too deep");
		p.upload(a, new File(p.local, "dir"));

		assertEquals("hello", p.remote("a.txt"));
		assertEquals("world", p.remote("dir/b.txt"));
		assertEquals("deep", p.remote("dir/sub/c.txt"));
		// Depth 0 is dir itself and depth 1 its subfolder sub, so deeper stays local.
		assertFalse(new File(p.remote, "dir/sub/deeper").exists());
		String output = p.taskOutput();
		assertTrue(output, output.contains("Upload triggered"));
		assertTrue(output, output.contains("File: a.txt"));
		assertTrue(output, output.contains("Uploading... completed"));
		// Three files count: a.txt, dir/b.txt and dir/sub/c.txt.
		assertTrue(output, output.contains("Upload done: 3 file(s)"));
		List<String> requests = p.server.requests;
		assertTrue(requests.toString(), requests.contains("POST /status filename1=a.txt&status=completed -> 200"));
		assertTrue(requests.toString(), requests.contains("POST /post filename1=a.txt&filename2=b.txt&filename3=c.txt -> 200"));
		// The forward URL is opened through BasicService.showDocument, whose printed line is
		// looked for in p.out; short joins the names with semicolons.
		assertTrue(p.out.toString(), p.out.toString().contains("BasicService.showDocument: " + p.url("/done") + "?filename=a.txt;b.txt;c.txt"));
	}

	@Test
	public void formatsNotificationParameters() throws Exception {
		p = new Program(null, null);
		MApplication app = p.start("-param1", "account", "-value1", "me");
		File a = p.file("a b.txt", "12345");
		File dir = new File(p.local, "dir");
		dir.mkdirs();
		List files = Arrays.asList(a, dir);
		// Absolute paths appear URL-encoded, with each slash as %2F.
		String path = p.local.getAbsolutePath().replace("/", "%2F");
		// true gives names relative to the selection, a folder ending in an encoded slash, and
		// spaces as %20.
		assertEquals("filename1=a%20b.txt&filename2=dir%2F", app.formatParameters("true", files, null));
		assertEquals("filename1=" + path + "%2Fa%20b.txt&filename2=" + path + "%2Fdir%2F", app.formatParameters("long", files, null));
		// longer adds the size, 5 for 12345; extra adds the modification time and the -param1 pair
		// account=me.
		assertEquals("filename1=" + path + "%2Fa%20b.txt&filesize1=5", app.formatParameters("longer", Arrays.asList(a), null));
		assertEquals("filename1=" + path + "%2Fa%20b.txt&filesize1=5&filedate1=" + a.lastModified() + "&account=me",
				app.formatParameters("extra", Arrays.asList(a), null));
		// short joins all names into one filename value with semicolons and appends the extra
		// query x=1, while false sends only the extra query.
		assertEquals("filename=a%20b.txt;dir%2F&x=1", app.formatParameters("short", files, "x=1"));
		assertEquals("x=1", app.formatParameters("false", files, "x=1"));
	}

	@Test
	public void uploadsDroppedAndPastedFiles() throws Exception {
		p = new Program(null, null);
		p.start();
		InfoPanel info = Program.find(p.app.getContentPane(), InfoPanel.class).get(0);
		File a = p.file("dropped.txt", "drop");
		// The latch is taken before the drop, so an upload that ends quickly is still caught.
		CountDownLatch end = p.waitForEnd();
		info.processDrop(Arrays.asList(a));
		p.await(end);
		assertEquals("drop", p.remote("dropped.txt"));

		File b = p.file("pasted file.txt", "paste");
		// The clipboard holds a file URL built from the raw path, so the space in pasted file.txt
		// appears as %20.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("file://" + b.toURI().getRawPath()), null);
		end = p.waitForEnd();
		info.paste();
		p.await(end);
		assertEquals("paste", p.remote("pasted file.txt"));
	}

	@Test
	public void refusesSelectionsAgainstTheChecks() throws Exception {
		// a.txt and b.txt are 5 bytes each: 3 is under one file, 100 is over one file, and 8
		// passes each file but not their 10-byte total; two files exceed maxfiles 1; in the hidden
		// case the second file is named .b.txt.
		String[][] cases = {
			{"-maxsize", "3", "Upload refused: size over 3 bytes"},
			{"-minsize", "100", "Upload refused: size under 100 bytes"},
			{"-fullmaxsize", "8", "Upload refused: size over 8 bytes"},
			{"-maxfiles", "1", "Upload refused: too many files (1)"},
			{"-whitelist", "*.doc", "not allowed"},
			{"-blacklist", "*.txt", "not allowed"},
			{"-hiddenfile", "refuse", "Upload refused: hidden file"},
		};
		for (String[] c : cases) {
			p = new Program(null, null);
			p.start(c[0], c[1]);
			p.upload(p.file("a.txt", "hello"), p.file(c[0].equals("-hiddenfile") ? ".b.txt" : "b.txt", "world"));
			assertTrue(c[0] + ": " + p.taskOutput(), p.taskOutput().contains(c[2]));
			// A refusal stops the whole selection: the server folder stays empty, even for a file
			// that passed.
			assertEquals(c[0], 0, p.remote.list().length);
			p.stop();
		}
		// A fresh instance for @After, since the loop stopped each one.
		p = new Program(null, null);
	}

	@Test
	public void cancelStopsALargeUpload() throws Exception {
		p = new Program(null, null);
		p.start();
		File big = new File(p.local, "big.bin");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// A 400 MB file made by setting its length, large enough that the upload is still running
		// when Cancel is pressed.
		raf.setLength(400L * 1024 * 1024);
		raf.close();
		final JButton cancel = p.button("Cancel");
		p.app.transfer.addTransferListener(new TransferListenerAdapter() {
			// Clicks Cancel on the first read only; later reads do nothing.
			boolean once = false;

			public void dataRead(long len) {
				if (!once) {
					once = true;
					cancel.doClick();
				}
			}
		});
		p.upload(big);
		assertTrue(p.taskOutput(), p.taskOutput().contains("Upload cancelled"));
		// Whatever reached the server is shorter than the source.
		assertTrue(new File(p.remote, "big.bin").length() < big.length());
	}

	@Test
	public void serverErrorPrintsFailureAndKeepsTheProgramUsable() throws Exception {
		p = new Program(null, null);
		p.start();
		p.server.stop();
		p.upload(p.file("a.txt", "hello"));
		assertTrue(p.taskOutput(), p.taskOutput().contains("Upload failed: java.net.ConnectException"));
		// Select stays enabled after the failure, so another upload can be started.
		assertTrue(p.button("Select").isEnabled());
	}
}
