/*
 * Drives the MApplet through the Page helper, which hosts it and gives it an upload server, then
 * checks what the applet leaves behind. That is the uploaded file in the server's folder, or the
 * showDocument lines the host prints into the captured output. The tests cover a properties file
 * taken from the page folder, forwarding after an upload, running in a separate frame, the
 * minimum-JRE forward, cancel on stop, and the methods a page script calls.
 */
package zalderex.upload.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.After;
import org.junit.Test;

import zalderex.transfer.client.core.TransferListenerAdapter;

public class AppletsTest {
	/**
	 * Each test builds a fresh Page, and close() tears it down after the test, which also puts
	 * back the real System.out.
	 */
	private Page p;

	@After
	public void close() {
		p.close();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void mappletUploadsFromThePageAndForwardsToItsTarget() throws Exception {
		p = new Page();
		// The properties file goes in the page folder, which is the document base, so
		// resources=custom picks it up and the menu reads "Files".
		FileWriter w = new FileWriter(new File(p.page, "custom.properties"));
		w.write("menu.file=Files\nmenu.file.open=Open\nprogress.button.select=Select\n");
		w.close();
		MApplet applet = p.open("MApplet", "resources=custom", "forward=" + p.url("/done"), "forwardtarget=_top",
				"forwardparameters=true");
		JMenuBar bar = applet.getJMenuBar();
		assertEquals("Files", bar.getMenu(0).getText());
		p.upload(p.file("a.txt", "hello"));
		assertEquals("hello", read(new File(p.remote, "a.txt")));
		// forwardparameters=true appends the uploaded names as a query, here filename1=a.txt,
		// before the target _top.
		assertTrue(p.printed(), p.printed().contains("showDocument: " + p.url("/done") + "?filename1=a.txt _top"));
		// a relative forward resolves against the base in use, e.g. the alternate one
		applet.conf.setDocumentbase(new URL(p.url("/alt/")));
		applet.redirect("done.html", "_top", null);
		assertTrue(p.printed(), p.printed().contains("showDocument: " + p.url("/alt/done.html") + " _top"));
	}

	@Test
	public void mappletRunsInItsOwnFrame() throws Exception {
		p = new Page();
		p.open("MApplet", "maincontainer=frame", "maincontainerontop=false");
		JFrame own = null;
		// The applet's own frame is found among the showing frames by its title.
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && "ZaldeRex".equals(f.getTitle())) {
				own = (JFrame)f;
			}
		}
		assertTrue(own != null);
		assertFalse(own.isAlwaysOnTop());
		// With maincontainer=frame the UI lives in that frame, so the applet's own content pane
		// stays empty.
		assertEquals(0, p.applet.getContentPane().getComponentCount());
		p.upload(p.file("a.txt", "hello"));
		assertEquals("hello", read(new File(p.remote, "a.txt")));
	}

	@Test
	public void mjvForwardsWhenTheJreIsOlder() throws Exception {
		p = new Page();
		// mjv 99.0 is above the running JRE, so the applet forwards to /oldjre in _blank.
		p.open("MApplet", "mjv=99.0", "mjvforward=" + p.url("/oldjre"), "mjvforwardtarget=_blank");
		assertTrue(p.printed(), p.printed().contains("showDocument: " + p.url("/oldjre") + " _blank"));
		p.close();
		// A second Page is needed because close() restored System.out and stopped the server.
		p = new Page();
		p.open("MApplet", "mjv=1.8.0_201", "mjvforward=" + p.url("/oldjre"));
		assertFalse(p.printed(), p.printed().contains("/oldjre"));
	}

	@Test
	public void cancelOnStopCancelsTheRunningUpload() throws Exception {
		p = new Page();
		p.open("MApplet", "cancelonstop=true");
		File big = new File(p.local, "big.bin");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// setLength gives a 400 MiB file without writing it, so the upload is surely still running
		// when the first dataRead arrives.
		raf.setLength(400L * 1024 * 1024);
		raf.close();
		p.applet.transfer.addTransferListener(new TransferListenerAdapter() {
			boolean once = false;

			public void dataRead(long len) {
				if (!once) {
					once = true;
					// Closing the host stands for the page being left; with cancelonstop=true that
					// cancels the running upload.
					p.host.close();
				}
			}
		});
		p.upload(big);
		assertEquals("CANCELLED", p.applet.getState("big.bin"));
	}

	@Test
	public void pageCallsReadStateAndSetParameters() throws Exception {
		p = new Page();
		MApplet applet = p.open("MApplet", "post=" + p.url("/post"), "postparameters=extra");
		File a = p.file("a.txt", "hello");
		applet.setFileAttribute(a.getAbsolutePath(), "title", "first");
		applet.setExtra("jsbase64", "true");
		// With jsbase64 set, the value is taken as Base64 and getExtra returns the decoded text
		// asserted below.
		applet.setExtra("note", "aGkgdGhlcmU=");
		assertEquals("hi there", applet.getExtra("note"));
		p.upload(a, p.file("b.txt", "world"));
		assertEquals("COMPLETED", applet.getState("a.txt"));
		// An unknown file name gives an empty state rather than null.
		assertEquals("", applet.getState("c.txt"));
		assertEquals(2, applet.getFilenames().split("\\|").length);
		String post = p.server.requests.get(p.server.requests.size() - 1);
		// The file attribute travels as filename1.title, and the extra parameter is URL-encoded,
		// with a space written %20.
		assertTrue(post, post.contains("filename1.title=first") && post.contains("note=hi%20there"));
		applet.setRegular("freezeui", "true");
		assertEquals("true", applet.getRegular("freezeui"));
		// Setting freezeui at run time disables the menu bar as well.
		assertFalse(applet.getJMenuBar().isEnabled());
	}
}
