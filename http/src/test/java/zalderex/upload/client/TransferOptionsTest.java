/*
 * Checks the transfer options of the upload client against a local test server: overwrite
 * handling, resume, authentication, split uploads, PUT with MKCOL, compression, checksums,
 * cookies, proxy, SSL and the look resources. Each test starts a Program with option strings, or
 * builds an MApplication by hand when the URL itself must change. It then uploads files from the
 * local folder and reads the result back from the remote folder or from the request log on
 * p.server, whose entries hold the method, path, parameters and status code. Dialogs are answered
 * by consumers handed to Program.answer before the upload. The helpers remoteFile, choose and
 * login build the server state and dialog answers that those tests need.
 */
package zalderex.upload.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import stubs.UploadServer;
import zalderex.transfer.client.mdesign.AuthenticationPane;
import zalderex.transfer.client.mdesign.FileAccessory;
import zalderex.transfer.client.mdesign.ImagePreview;
import zalderex.transfer.client.mdesign.ImageViewport;
import zalderex.transfer.client.mdesign.InfoPanel;
import zalderex.transfer.client.mdesign.OverwritePane;

public class TransferOptionsTest {
	private Program p;

	@After
	public void stop() {
		p.stop();
	}

	/**
	 * Writes the content straight into the server's folder, so the file already exists there
	 * before the client runs.
	 */
	private void remoteFile(String name, String content) throws Exception {
		FileOutputStream fos = new FileOutputStream(new File(p.remote, name));
		fos.write(content.getBytes("UTF-8"));
		fos.close();
	}

	/**
	 * Answers an overwrite dialog by clicking the named choice and then OK to confirm it.
	 */
	private static Consumer<Container> choose(final String option) {
		return new Consumer<Container>() {
			public void accept(Container dialog) {
				Program.click(dialog, option);
				Program.click(dialog, "OK");
			}
		};
	}

	@Test
	public void overwriteDialogChoicesDoWhatTheySay() throws Exception {
		p = new Program(null, null);
		// The forwarded parameter and the post metadata scope let the assert below read the skip
		// as overwritewarnstatus1=skip in the POST to /post.
		p.start("-overwritewarn", "true", "-param1", "overwritewarnforwardfile", "-value1", "all",
				"-metadata", "true", "-metascope", "post", "-post", p.url("/post"), "-postparameters", "true");
		File a = p.file("a.txt", "new content");
		remoteFile("a.txt", "old");
		// One answer per upload below, in order: skip keeps old, overwrite replaces it, and cancel
		// all stops the third upload.
		Program.answer(OverwritePane.OverwritePanel.class, choose("Skip"), choose("Overwrite"), choose("Cancel all"));
		p.upload(a);
		assertEquals("old", p.remote("a.txt"));
		assertTrue(p.server.requests.toString(), p.server.requests.contains("POST /post filename1=a.txt&overwritewarnstatus1=skip -> 200"));
		p.upload(a);
		assertEquals("new content", p.remote("a.txt"));
		// Writes old back so that the cancelled third upload has something to leave unchanged.
		remoteFile("a.txt", "old");
		p.upload(a);
		assertEquals("old", p.remote("a.txt"));
		assertTrue(p.taskOutput(), p.taskOutput().contains("Upload cancelled"));
	}

	@Test
	public void overwriteFalseRefusesAndIndexRenameTakesTheNextFreeName() throws Exception {
		p = new Program(null, null);
		p.start("-overwrite", "false");
		remoteFile("a.txt", "old");
		p.upload(p.file("a.txt", "new"));
		assertTrue(p.taskOutput(), p.taskOutput().contains("Upload refused: the file exists on the server"));
		assertEquals("old", p.remote("a.txt"));
		p.stop();

		p = new Program(null, null);
		// indexrename takes the lowest free suffix: a.txt and a_1.txt both exist, so the upload
		// goes to a_2.txt.
		p.start("-overwrite", "indexrename");
		remoteFile("a.txt", "old");
		remoteFile("a_1.txt", "old too");
		p.upload(p.file("a.txt", "new"));
		assertEquals("old", p.remote("a.txt"));
		assertEquals("new", p.remote("a_2.txt"));
	}

	@Test
	public void resumeContinuesFromTheServerSizeWhenTheChecksumMatches() throws Exception {
		// Each case pairs a resume mode with the partial content on the server; the local file is
		// hello world, 11 bytes.
		String[][] cases = {{"true", "hello "}, {"md5", "hello "}, {"crc", "hello "}, {"crc", "HELLO "}};
		for (String[] c : cases) {
			p = new Program(null, null);
			p.start("-resume", c[0]);
			remoteFile("a.txt", c[1]);
			p.upload(p.file("a.txt", "hello world"));
			assertEquals("hello world", p.remote("a.txt"));
			// A resumed upload sends only the rest: the server holds hello plus a space, 6 bytes,
			// so bytes 6 through 10 of 11 remain.
			boolean resumed = p.server.requests.toString().contains("Content-Range=bytes 6-10/11");
			// Only a matching prefix may resume; with HELLO the crc differs, so the whole file is
			// sent again.
			assertEquals(c[0] + " " + c[1], c[1].equals("hello "), resumed);
			p.stop();
		}
		// A fresh instance for @After, since the loop stopped each one.
		p = new Program(null, null);
	}

	@Test
	public void basicCredentialsReachTheServer() throws Exception {
		for (String preemptive : new String[] {"true", "false"}) {
			p = new Program("user", "secret");
			p.start("-username", "user", "-password", "secret", "-preemptiveauth", preemptive);
			p.upload(p.file("a.txt", "hello"));
			assertEquals("hello", p.remote("a.txt"));
			// Preemptive auth sends the credentials with the first request; without it the first
			// logged request is the 401 challenge.
			assertEquals(preemptive, preemptive.equals("false"), p.server.requests.get(0).endsWith("-> 401"));
			p.stop();
		}
		p = new Program("user", "secret");
		// A wrong password ends with the 401 reported as a server error.
		p.start("-username", "user", "-password", "wrong");
		p.upload(p.file("a.txt", "hello"));
		assertTrue(p.taskOutput(), p.taskOutput().contains("server error: HTTP/1.1 401"));
	}

	/**
	 * JPasswordField is a JTextField too, so it is tested first; every visible plain text field
	 * gets the user name before OK is clicked.
	 */
	private static Consumer<Container> login(final String user, final String password) {
		return new Consumer<Container>() {
			public void accept(Container dialog) {
				for (JTextField field : Program.find(dialog, JTextField.class)) {
					if (field instanceof JPasswordField) {
						field.setText(password);
					} else if (field.isVisible()) {
						field.setText(user);
						// as typed: the dialog enables OK on key release
						field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_R, 'r'));
					}
				}
				Program.click(dialog, "OK");
			}
		};
	}

	@Test
	public void authenticationDialogAsksUntilTheRightPasswordOrCancel() throws Exception {
		p = new Program("user", "secret");
		p.start("-authentication", "auto");
		// The first answer gives a wrong password and the second the right one, so the dialog has
		// to come back after the failed try.
		Program.answer(AuthenticationPane.AuthenticationPanel.class, login("user", "wrong"), login("user", "secret"));
		p.upload(p.file("a.txt", "hello"));
		assertEquals("hello", p.remote("a.txt"));
		p.stop();

		p = new Program("user", "secret");
		p.start("-authentication", "auto");
		// An array, so that the anonymous consumer can record a result the test reads after the
		// upload.
		final boolean[] enterIgnored = new boolean[1];
		Consumer<Container> cancel = new Consumer<Container>() {
			public void accept(Container dialog) {
				Program.click(dialog, "Cancel");
			}
		};
		Program.answer(AuthenticationPane.AuthenticationPanel.class, new Consumer<Container>() {
			public void accept(Container dialog) {
				// Enter with no username typed: OK is disabled, so the dialog stays
				JTextField user = Program.find(dialog, AuthenticationPane.AuthenticationPanel.class).get(0).getUsernameTextField();
				user.dispatchEvent(new KeyEvent(user, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				enterIgnored[0] = dialog.isShowing();
				Program.click(dialog, "Cancel");
			}
		}, cancel);
		p.upload(p.file("a.txt", "hello"));
		assertTrue(enterIgnored[0]);
		// After the cancel nothing reaches the server, and the output reports the 401.
		assertFalse(new File(p.remote, "a.txt").exists());
		assertTrue(p.taskOutput(), p.taskOutput().contains("401"));
	}

	@Test
	public void splitSendsNumberedChunksOrRangesTheServerJoins() throws Exception {
		p = new Program(null, null);
		// Chunks of 4 bytes: 0123456789 is 10 bytes, split as 0123, 4567 and 89, and stored as
		// a.bin.1 to a.bin.3.
		p.start("-chunksize", "4");
		p.upload(p.file("a.bin", "0123456789"));
		assertEquals("0123", p.remote("a.bin.1"));
		assertEquals("89", p.remote("a.bin.3"));
		// Index 2 is the third request, the last chunk; it names its id, the chunk count and the
		// base name.
		String last = p.server.requests.get(2);
		assertTrue(last, last.contains("chunkid=3") && last.contains("chunkamount=3") && last.contains("chunkbase=a.bin"));
		assertTrue(p.taskOutput(), p.taskOutput().contains("chunk 3 completed"));
		p.stop();

		p = new Program(null, null);
		// onflyrange sends the chunks as byte ranges of one file, and the last range covers bytes
		// 8 and 9 of 10.
		p.start("-chunksize", "4", "-chunkmode", "onflyrange");
		p.upload(p.file("a.bin", "0123456789"));
		assertEquals("0123456789", p.remote("a.bin"));
		assertTrue(p.server.requests.toString(), p.server.requests.toString().contains("Content-Range=bytes 8-9/10"));
	}

	@Test
	public void putUploadsAndMakesFoldersWithMkcol() throws Exception {
		p = new Program(null, null);
		// Built by hand so that the URL ends in a slash; the mkcol parameter and -folderdepth 1
		// bring dir/sub into the upload.
		p.app = new MApplication(new String[] {"-url", p.url("/upload/"), "-param1", "httpmethod", "-value1", "put",
				"-param2", "mkcol", "-value2", "true", "-folderdepth", "1"});
		p.app.init();
		p.file("dir/sub/c.txt", "deep");
		p.upload(p.file("a.txt", "hello"), new File(p.local, "dir"));
		assertEquals("hello", p.remote("a.txt"));
		assertEquals("deep", p.remote("dir/sub/c.txt"));
		// Both the MKCOL of the folder and the PUT of the file inside it must answer 201.
		assertTrue(p.server.requests.toString(), p.server.requests.contains("MKCOL /upload/dir/sub/ -> 201"));
		assertTrue(p.server.requests.toString(), p.server.requests.contains("PUT /upload/dir/sub/c.txt filename=c.txt -> 201"));

		// With the server stopped, the upload of lost.txt must fail.
		p.server.stop();
		File lost = p.file("lost.txt", "lost");
		p.upload(lost);
		assertTrue(p.taskOutput(), p.taskOutput().contains("Upload failed"));
		// /proc/self/fd lists every open descriptor of this process on Linux, and none may still
		// point at lost.txt after the failure.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// A descriptor can close between the listing and the reading of its link; that throws
			// NoSuchFileException and is skipped.
			try {
				assertFalse(Files.readSymbolicLink(fd.toPath()).equals(lost.toPath()));
			} catch (NoSuchFileException gone) {
			}
		}
	}

	/**
	 * Returns the entry names of a zip, separated by spaces, in the order they are stored.
	 */
	private static String zipEntries(File zip) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		String names = "";
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			names += e.getName() + " ";
		}
		in.close();
		return names.trim();
	}

	@Test
	public void compressesFilesFoldersOrTheWholeSelection() throws Exception {
		p = new Program(null, null);
		// Each file and each folder goes into its own zip, except names matching *.jpg, which are
		// sent as they are.
		p.start("-ziponfly", "true", "-zipfolder", "true", "-zipignorelist", "*.jpg");
		p.file("dir/b.txt", "world");
		p.upload(p.file("a.txt", "hello hello hello"), p.file("c.jpg", "jpeg"), new File(p.local, "dir"));
		assertEquals("a.txt", zipEntries(new File(p.remote, "a.txt.zip")));
		assertEquals("jpeg", p.remote("c.jpg"));
		// The folder's zip keeps the folder name in its entry paths.
		assertEquals("dir/b.txt", zipEntries(new File(p.remote, "dir.zip")));
		assertTrue(p.taskOutput(), p.taskOutput().contains("Compressing a.txt... compressed"));
		p.stop();

		p = new Program(null, null);
		// The 5-byte file still trips a 10-byte limit, and nothing is left on the server.
		p.start("-ziponfly", "true", "-zipmaxsize", "10");
		p.upload(p.file("a.txt", "hello"));
		assertTrue(p.taskOutput(), p.taskOutput().contains("Upload refused: size over 10 bytes"));
		assertEquals(0, p.remote.list().length);
		p.stop();

		p = new Program(null, null);
		// The archiver filter packs the whole selection into one zip named after the first file.
		p.start("-preprocessingfilter", "archiver");
		p.upload(p.file("a.txt", "hello"), p.file("b.txt", "world"));
		assertEquals("a.txt b.txt", zipEntries(new File(p.remote, "a.txt.archive.zip")));
		assertTrue(p.taskOutput(), p.taskOutput().contains("Preprocessing 2 file(s): a.txt (1/2) b.txt (2/2) preprocessing completed"));
	}

	@Test
	public void sendsEachFilesChecksum() throws Exception {
		p = new Program(null, null);
		p.start("-checksum", "md5");
		p.upload(p.file("a.txt", "hello"));
		// Lowercase hex MD5 of hello, the form the request must carry.
		String md5 = "";
		for (byte b : MessageDigest.getInstance("MD5").digest("hello".getBytes("UTF-8"))) {
			md5 += String.format("%02x", b);
		}
		assertTrue(p.server.requests.toString(), p.server.requests.get(0).contains("checksum=" + md5));
		p.stop();

		p = new Program(null, null);
		p.start("-checksum", "crc");
		p.upload(p.file("a.txt", "hello"));
		// The CRC32 value is compared in decimal, as getValue returns it, not in hex.
		CRC32 crc = new CRC32();
		crc.update("hello".getBytes("UTF-8"));
		assertTrue(p.server.requests.toString(), p.server.requests.get(0).contains("checksum=" + crc.getValue()));
		p.stop();

		// with no request to send there is no header to set
		p = new Program(null, null);
		// httpmethod none means no request is sent, so the md5 option must not cause a failure.
		p.start("-checksum", "md5", "-param1", "httpmethod", "-value1", "none");
		p.upload(p.file("a.txt", "hello"));
		assertFalse(p.taskOutput(), p.taskOutput().contains("failed"));
		assertTrue(p.server.requests.isEmpty());
	}

	@Test
	public void showsTheBackgroundImageAndTheChooserPreview() throws Exception {
		// Both resource sets must give the info panel's scroll pane an ImageViewport.
		for (String resources : new String[] {"look/look", "look/look-resize"}) {
			p = new Program(null, null);
			p.start("-resources", resources);
			InfoPanel info = Program.find(p.app.getContentPane(), InfoPanel.class).get(0);
			JScrollPane scroll = Program.find(info, JScrollPane.class).get(0);
			assertTrue(resources, scroll.getViewport() instanceof ImageViewport);
			p.stop();
		}
		p = new Program(null, null);
		p.start("-resources", "look/look");
		// The background image from the resources is the file selected in the chooser, so the
		// preview has an image to show.
		final File image = new File(getClass().getResource("/look/background.png").toURI());
		final ImagePreview[] preview = new ImagePreview[1];
		final Object[] shown = new Object[3];
		final int[] children = new int[2];
		// Inside the dialog a thumbnail shows on selection, the first Show preview click clears it
		// and the second brings it back, as the asserts below expect.
		Program.answer(FileAccessory.class, new Consumer<Container>() {
			public void accept(Container dialog) {
				JFileChooser chooser = Program.find(dialog, JFileChooser.class).get(0);
				preview[0] = Program.find(dialog, ImagePreview.class).get(0);
				chooser.setSelectedFile(image);
				shown[0] = preview[0].getThumbnail();
				Program.click(dialog, "Show preview");
				shown[1] = preview[0].getThumbnail();
				Program.click(dialog, "Show preview");
				shown[2] = preview[0].getThumbnail();
				// a new preview replaces the old one
				FileAccessory accessory = Program.find(dialog, FileAccessory.class).get(0);
				children[0] = accessory.getComponentCount();
				// A new preview must leave the accessory with as many children as before.
				accessory.setFilePreview(new ImagePreview(chooser, p.app.transfer.getRawConf()));
				children[1] = accessory.getComponentCount();
				chooser.cancelSelection();
			}
		});
		Program.click(p.app.getContentPane(), "Select");
		assertTrue(shown[0] != null);
		assertNull(shown[1]);
		assertTrue(shown[2] != null);
		assertEquals(children[0], children[1]);
	}

	@Test
	public void sendsCookiesAndGoesThroughTheProxy() throws Exception {
		p = new Program(null, null);
		// Two cookies, session=42 and lang=en, are given through numbered params, with cookieclear
		// and a single-line cookie header.
		p.start("-param1", "cookiename", "-value1", "session", "-param2", "cookievalue", "-value2", "42",
				"-param3", "cookiename1", "-value3", "lang", "-param4", "cookievalue1", "-value4", "en", "-param5", "cookieclear", "-value5", "true",
				"-param6", "cookieheader", "-value6", "singleline");
		p.upload(p.file("a.txt", "hello"));
		assertTrue(p.server.requests.toString(), p.server.requests.get(0).contains("session=42"));
		assertTrue(p.server.requests.toString(), p.server.requests.get(0).contains("lang=en"));
		p.stop();

		p = new Program(null, null);
		// The .invalid domain never resolves, so the upload can only succeed through the local
		// server set as the HTTP proxy.
		p.app = new MApplication(new String[] {"-url", "http://uploads.invalid/upload",
				"-param1", "httpproxyhost", "-value1", "localhost", "-param2", "httpproxyport", "-value2", String.valueOf(p.server.getPort())});
		p.app.init();
		p.upload(p.file("a.txt", "hello"));
		assertEquals("hello", p.remote("a.txt"));
		// A request sent through a proxy names the absolute URL, and the server logs it as the
		// path.
		assertTrue(p.server.requests.toString(), p.server.requests.get(0).startsWith("POST http://uploads.invalid/upload"));
	}

	@Test
	public void weakSslAcceptsASelfSignedServer() throws Exception {
		// A fresh PKCS12 keystore in the temp folder, holding a self-signed localhost key made
		// with the JDK's keytool.
		File keystore = new File(System.getProperty("java.io.tmpdir"), "zalderex-test.p12");
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
		// keytool must exit with 0, or there is no key to serve.
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keystore), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The server context presents the keystore's key; the null trust managers and random
		// source take the defaults.
		ssl.init(kmf.getKeyManagers(), null, null);

		p = new Program(null, null);
		UploadServer https = new UploadServer(0, p.remote, null, null, ssl);
		try {
			// Both weakssl values must accept the self-signed certificate, and each uploads a file
			// named after its value.
			for (String weakssl : new String[] {"dummy", "true"}) {
				p.app = new MApplication(new String[] {"-url", "https://localhost:" + https.getPort() + "/upload",
						"-param1", "weakssl", "-value1", weakssl});
				p.app.init();
				p.upload(p.file(weakssl + ".txt", weakssl));
				assertEquals(weakssl, p.remote(weakssl + ".txt"));
				p.app.dispose();
			}
		} finally {
			https.stop();
		}
	}
}
