/*
 * Runs the upload client with one group of program options per test and checks the effect of each
 * group on uploads, the window and the JVM. Most tests build a Program, start it with option
 * strings, upload files made in its local folder and compare what lands in its remote folder.
 * Others build an MApplication by hand and call init when the URL must differ from the default.
 * The field p is shared with the @After method, which stops whatever instance p holds last, so
 * tests that stop an instance midway assign a fresh one before they return.
 */
package zalderex.upload.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Test;

import stubs.UploadServer;
import zalderex.transfer.client.mdesign.InfoPanel;
import zalderex.transfer.client.util.Conf;
import zalderex.transfer.client.util.PBE;

public class ProgramOptionsTest {
	/**
	 * Reassigned within tests; the instance left here at the end is the one stop() acts on.
	 */
	private Program p;

	@After
	public void stop() {
		p.stop();
	}

	@Test
	public void parallelTransfersUploadEveryFileThroughTheQueue() throws Exception {
		p = new Program(null, null);
		// Two transfers may run at once, so with three files the queue must hand out the third
		// after one of the first two ends.
		p.start("-paralleltransfers", "2", "-paralleltransfersnicedelay", "20");
		p.upload(p.file("a.txt", "one"), p.file("b.txt", "two"), p.file("c.txt", "three"));
		assertEquals("one", p.remote("a.txt"));
		assertEquals("two", p.remote("b.txt"));
		assertEquals("three", p.remote("c.txt"));
		// The first progress bar in the content pane carries the summary text, which must start
		// with the count of three finished files.
		String bar = Program.find(p.app.getContentPane(), JProgressBar.class).get(0).getString();
		assertTrue(bar, bar.startsWith("Done: 3"));
		p.stop();

		// each transfer run to its end by the queue keeps its outcome
		p = new Program(null, null);
		// The same queue with -threaded false; only b.txt, the second file given, is checked.
		p.start("-paralleltransfers", "2", "-threaded", "false");
		p.upload(p.file("a.txt", "one"), p.file("b.txt", "two"));
		assertEquals("two", p.remote("b.txt"));
	}

	@Test
	public void monitorRestartsAFailedTransferOnceTheServerIsBack() throws Exception {
		p = new Program(null, null);
		// Binding port 0 gets a free port from the system, and closing the socket leaves nothing
		// listening there, so the first attempt is refused.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Built by hand instead of through start so that the URL points at the empty port, with
		// -monitor set so that the failed transfer is tried again.
		p.app = new MApplication(new String[] {"-url", "http://localhost:" + port + "/upload", "-monitor", "1"});
		p.app.init();
		p.upload(p.file("a.txt", "hello"));
		assertTrue(p.taskOutput(), p.taskOutput().contains("Connection refused"));
		// A server now listens on the same port and writes into the same remote folder the client
		// uploads to.
		UploadServer back = new UploadServer(port, p.remote, null, null);
		try {
			// Polls up to 50 times at 100 ms, which gives the retry about five seconds to arrive
			// before the assert.
			for (int i = 0; i < 50 && !new File(p.remote, "a.txt").exists(); i++) {
				Thread.sleep(100);
			}
			assertEquals("hello", p.remote("a.txt"));
		} finally {
			// The monitor is aborted before the server stops, so that no retry keeps running into
			// later tests.
			p.app.transfer.getRawConf().getMonitor().setAbort(true);
			back.stop();
		}
	}

	@Test
	public void preferencesKeepTheWindowLocationAndLastFolder() throws Exception {
		// The file lives in the temp folder and is deleted before each mode and after the test, so
		// no run reads values saved by another.
		File ini = new File(System.getProperty("java.io.tmpdir"), Conf.PREFERENCESFILE);
		try {
			// Both modes must restore the location and the folder, but only in mode true does the
			// saved text contain location.x=123 as written.
			for (String mode : new String[] {"true", "pbe"}) {
				ini.delete();
				p = new Program(null, null);
				p.start("-preferences", mode);
				// the new window's own placement may still be on its way from the display
				for (int i = 0; i < 20 && p.app.getX() != 123; i++) {
					Thread.sleep(100);
					p.app.setLocation(123, 45);
				}
				// The chooser is answered with a.txt, whose parent folder is the one expected back
				// after the restart.
				final File chosen = p.file("a.txt", "hello");
				Program.answer(JFileChooser.class, new Consumer<Container>() {
					public void accept(Container dialog) {
						JFileChooser chooser = Program.find(dialog, JFileChooser.class).get(0);
						chooser.setCurrentDirectory(chosen.getParentFile());
						chooser.setSelectedFile(chosen);
						chooser.approveSelection();
					}
				});
				Program.click(p.app.getContentPane(), "Select");
				// Stopping the application writes the preferences file that is read just below.
				p.app.stopApplication();
				// ISO-8859-1 maps every byte to a char, so the file reads without error whatever
				// the pbe mode wrote into it.
				String saved = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.ISO_8859_1);
				assertEquals(mode, mode.equals("true"), saved.contains("location.x=123"));
				p.app.dispose();

				// Restarts with the same mode on the file just written, so the location and the
				// last folder come from it.
				p.start("-preferences", mode);
				assertEquals(mode, 123, p.app.getX());
				assertEquals(45, p.app.getY());
				final File[] folder = new File[1];
				Program.answer(JFileChooser.class, new Consumer<Container>() {
					public void accept(Container dialog) {
						JFileChooser chooser = Program.find(dialog, JFileChooser.class).get(0);
						folder[0] = chooser.getCurrentDirectory();
						chooser.cancelSelection();
					}
				});
				Program.click(p.app.getContentPane(), "Select");
				// Canonical paths let the folders compare equal even when the temp path goes
				// through a symbolic link.
				assertEquals(p.local.getCanonicalFile(), folder[0].getCanonicalFile());
				p.stop();
			}
		} finally {
			ini.delete();
			// A fresh instance for @After to stop, since the last pass of the loop already stopped
			// p.
			p = new Program(null, null);
		}
	}

	@Test
	public void securityManagerDeniesTheListedPathsOnly() throws Exception {
		p = new Program(null, null);
		File secret = Files.createTempDirectory("secret").toFile();
		File hidden = new File(secret, "s.txt");
		hidden.createNewFile();
		try {
			// -sm takes the paths to deny, and only the secret folder is given.
			p.start("-sm", secret.getAbsolutePath());
			assertTrue(System.getSecurityManager() != null);
			try {
				// Reading under the listed folder must throw SecurityException; reaching the next
				// line means the read went through.
				new FileInputStream(hidden).close();
				throw new AssertionError("read allowed");
			} catch (SecurityException expected) {
			}
			// Files outside the listed folder still upload under the same security manager.
			p.upload(p.file("a.txt", "hello"));
			assertEquals("hello", p.remote("a.txt"));
		} finally {
			// Cleared so that the rest of the test run in this JVM goes on without it.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void decodesOptionValues() throws Exception {
		p = new Program(null, null);
		// The same URL is given in four encoded forms: base64 inside one or two pairs of square
		// brackets, and hex of the cipher output inside braces or inside the delimiters set by
		// -pbedelimiter.
		String url = p.url("/upload");
		String base64 = Base64.getEncoder().encodeToString(url.getBytes("UTF-8"));
		Conf conf = new Conf(null);
		byte[] data = url.getBytes("UTF-8");
		String hex = "";
		// Two lowercase hex digits per byte of the cipher output of the URL's UTF-8 bytes.
		for (byte b : new PBE(conf).cipher(null, data, 0, data.length)) {
			hex += String.format("%02x", b);
		}
		String[][] cases = {{"-url", "[" + base64 + "]"}, {"-url", "[[" + base64 + "]]"}, {"-url", "{" + hex + "}"},
				{"-pbedelimiter", "()", "-url", "(" + hex + ")"}};
		for (String[] c : cases) {
			p.app = new MApplication(c);
			p.app.init();
			// Each raw option value is uploaded as the content, so a.txt differs per case and the
			// assert shows that this case's upload reached the server through the decoded URL.
			p.upload(p.file("a.txt", c[c.length - 1]));
			assertEquals(c[c.length - 1], p.remote("a.txt"));
			p.app.dispose();
		}
		// Sets the static delimiters to braces for the run below, so that it does not depend on
		// what the -pbedelimiter case left in them.
		Conf.PBEBEGIN = "{";
		Conf.PBEEND = "}";
		// With -base64 off the bracketed value is kept as written, as the first assert checks,
		// while -systemvars and -verbosemode set JVM system properties.
		p.app = new MApplication(new String[] {"-base64", "off", "-url", url, "-param1", "account", "-value1", "[bWU=]",
				"-systemvars", "zalderex.test=yes", "-verbosemode", "debug"});
		p.app.init();
		assertEquals("[bWU=]", p.app.transfer.getParameters(null).get("account"));
		assertEquals("yes", System.getProperty("zalderex.test"));
		// -verbosemode sets the log level of the zalderex logger through the commons-logging
		// simple log property.
		assertEquals("debug", System.getProperty("org.apache.commons.logging.simplelog.log.zalderex"));
	}

	@Test
	public void layoutOptionsHideFreezeAndSizeTheWindow() throws Exception {
		p = new Program(null, null);
		// Hides the menu bar and the info panel, freezes the UI so that Select is disabled, and
		// sizes the window to 321 by 234.
		p.start("-hidebar", "true", "-hideinfo", "true", "-freezeui", "true", "-width", "321", "-height", "234");
		assertNull(p.app.getJMenuBar());
		assertTrue(Program.find(p.app.getContentPane(), InfoPanel.class).isEmpty());
		assertFalse(p.button("Select").isEnabled());
		assertEquals(321, p.app.getWidth());
		assertEquals(234, p.app.getHeight());
	}
}
