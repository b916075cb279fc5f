/*
 * Sets up three temporary folders for one test: the page used as document base, the local files,
 * and the upload server's store. It also swaps System.out for a buffer so that whatever the applet
 * host prints can be searched. open() builds the applet inside the host, upload() feeds files
 * straight to the applet's transfer controller and blocks until the transfer ends, and close()
 * undoes all of it. Because System.out is global, only one Page may be live at a time.
 */
package zalderex.upload.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import stubs.AppletHost;
import stubs.UploadServer;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListenerAdapter;

/**
 * An applet in the applet host stand-in, uploading to the upload server stand-in; what the
 * host prints (showDocument, JSObject calls) is kept in out.
 */
class Page {
	final File page;
	final File local;
	final File remote;
	final UploadServer server;
	AppletHost host;
	MApplet applet;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	Page() throws IOException {
		page = Files.createTempDirectory("page").toFile();
		local = Files.createTempDirectory("local").toFile();
		remote = Files.createTempDirectory("remote").toFile();
		// Port 0 lets the server take a free port, which url() reads back.
		server = new UploadServer(0, remote, null, null);
		// From here on every line the host prints lands in out until close() restores the real
		// stream.
		System.setOut(new PrintStream(out, true));
	}

	String url(String path) {
		return "http://localhost:" + server.getPort() + path;
	}

	/** Opens the page: the applet with url and the given name=value parameters. */
	MApplet open(String applet, String... parameters) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", url("/upload"));
		for (String p : parameters) {
			map.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		// The page folder's file URL becomes the applet's document base.
		host = new AppletHost("zalderex.upload.client." + applet, page.toURI().toURL(), map);
		this.applet = (MApplet)host.getApplet();
		return this.applet;
	}

	File file(String name, String content) throws IOException {
		File f = new File(local, name);
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(content.getBytes("UTF-8"));
		fos.close();
		return f;
	}

	/** Uploads as the chooser does, and waits for the end. */
	void upload(File... files) throws Exception {
		// Each upload adds a new listener with its own latch; earlier listeners stay registered
		// but only count down latches already released.
		final CountDownLatch end = new CountDownLatch(1);
		applet.transfer.addTransferListener(new TransferListenerAdapter() {
			public void transferDone(List files) {
				end.countDown();
			}

			public void transferFailed(ClientException e) {
				end.countDown();
			}

			public void transferCancelled() {
				end.countDown();
			}
		});
		List<String> list = new ArrayList<String>();
		for (File f : files) {
			list.add(f.getAbsolutePath());
		}
		applet.transfer.setSource(list);
		applet.transfer.begin();
		// The latch opens on done, failed or cancelled alike, and after 60 seconds the test fails.
		if (!end.await(60, TimeUnit.SECONDS)) {
			throw new AssertionError("transfer did not end");
		}
		// The empty task waits until the event queue has run what the transfer posted, so UI state
		// is settled before assertions.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	String printed() {
		return out.toString();
	}

	void close() {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
		// A test may already have closed the host itself, as the cancel-on-stop test does.
		if (host != null && host.isActive()) {
			host.close();
		}
		server.stop();
		delete(page);
		delete(local);
		delete(remote);
	}

	/**
	 * Deletes depth-first, since a folder can only be deleted once it is empty.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}
}
