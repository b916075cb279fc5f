package zalderex.upload.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import stubs.UploadServer;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListenerAdapter;
import zalderex.transfer.client.mdesign.InfoPanel;

/**
 * The desktop program started as main does, against the upload server stand-in.
 */
class Program {
	final File local;
	final File remote;
	final UploadServer server;
	MApplication app;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	Program(String user, String password) throws IOException {
		local = Files.createTempDirectory("local").toFile();
		remote = Files.createTempDirectory("remote").toFile();
		server = new UploadServer(0, remote, user, password);
		final PrintStream console = System.out;
		// Only println(String) is copied to the console as well; other print calls go to the
		// buffer alone.
		System.setOut(new PrintStream(out, true) {
			public void println(String x) {
				super.println(x);
				console.println(x);
			}
		});
	}

	String url(String path) {
		return "http://localhost:" + server.getPort() + path;
	}

	/** Starts the program with -url pointing at the stand-in and the given options. */
	MApplication start(String... options) {
		// -url comes first, and the given options follow it.
		List<String> args = new ArrayList<String>(Arrays.asList("-url", url("/upload")));
		args.addAll(Arrays.asList(options));
		app = new MApplication(args.toArray(new String[0]));
		app.init();
		return app;
	}

	File file(String name, String content) throws IOException {
		File f = new File(local, name);
		f.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(content.getBytes("UTF-8"));
		fos.close();
		return f;
	}

	/** Uploads as the chooser does when files are chosen, and waits for the end. */
	void upload(File... files) throws Exception {
		List<String> list = new ArrayList<String>();
		for (File f : files) {
			list.add(f.getAbsolutePath());
		}
		// The latch is registered before begin(), so a transfer that ends at once is still seen.
		CountDownLatch end = waitForEnd();
		app.transfer.setSource(list);
		app.transfer.begin();
		await(end);
	}

	/**
	 * Each call adds another listener; the latch opens on the first done, failed or cancelled
	 * event after it is added.
	 */
	CountDownLatch waitForEnd() {
		final CountDownLatch end = new CountDownLatch(1);
		app.transfer.addTransferListener(new TransferListenerAdapter() {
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
		return end;
	}

	void await(CountDownLatch end) throws Exception {
		if (!end.await(60, TimeUnit.SECONDS)) {
			throw new AssertionError("transfer did not end");
		}
		// the task output is written on the event thread
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	String taskOutput() {
		return find(app.getContentPane(), InfoPanel.class).get(0).getTaskOutput().getText();
	}

	JButton button(String text) {
		for (JButton b : find(app.getContentPane(), JButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		// Null when no button in the window has that text.
		return null;
	}

	String remote(String name) throws IOException {
		return new String(Files.readAllBytes(new File(remote, name).toPath()), "UTF-8");
	}

	void stop() {
		// Restored first, so output from the teardown goes to the real console.
		System.setOut(new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true));
		if (app != null) {
			app.dispose();
		}
		server.stop();
		delete(local);
		delete(remote);
	}

	/**
	 * Answers, one after the other, the next dialogs showing a component of that type, as the
	 * user would: each action gets the dialog's content on the event thread.
	 */
	@SafeVarargs
	static void answer(final Class<?> type, final Consumer<Container>... actions) {
		new Thread() {
			public void run() {
				Set<Window> answered = new HashSet<Window>();
				// Polls every 50 ms, up to 1200 times (about a minute), and stops early once every
				// action has been used.
				for (int i = 0, a = 0; i < 1200 && a < actions.length; i++) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && !answered.contains(w)
								&& !find(((JDialog)w).getContentPane(), type).isEmpty()) {
							answered.add(w);
							final Consumer<Container> action = actions[a++];
							final Container content = ((JDialog)w).getContentPane();
							// The action runs later on the event thread, and the poller goes on
							// without waiting for it.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									action.accept(content);
								}
							});
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	/** Clicks the button (or radio button) with that text. */
	static void click(Container c, String text) {
		// The first button with that text is clicked, in the depth-first order find() returns.
		for (AbstractButton b : find(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/**
	 * Depth-first: a child is added before the components inside it, and the container passed in
	 * is never checked itself.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container)child, type));
			}
		}
		return found;
	}
}
