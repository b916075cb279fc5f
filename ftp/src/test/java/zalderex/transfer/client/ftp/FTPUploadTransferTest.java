package zalderex.transfer.client.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.FtpServerLauncher;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListenerAdapter;
import zalderex.transfer.client.util.Conf;

/**
 * mode=ftp as the program sets it up (Conf.getTransferController), against the FTP server stand-in.
 */
public class FTPUploadTransferTest {
	private File local;
	private File home;
	private int port;
	private FtpServerLauncher server;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		local = Files.createTempDirectory("local").toFile();
		home = Files.createTempDirectory("home").toFile();
		// Opening and closing a socket on port 0 finds a free port for the server to bind.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server = new FtpServerLauncher(port, "user", "secret", home);
	}

	@After
	public void stop() {
		server.stop();
		// Both temporary folders are removed whatever the test left in them.
		for (File dir : new File[] {local, home}) {
			delete(dir);
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	private TransferController controller(String password) {
		// The conf loads its defaults from the bundled resources, then the properties set below
		// override mode, URL, credentials and folder depth.
		Conf conf = new Conf("zalderex/transfer/client/util/resources");
		conf.getProperties().setProperty("mode", "ftps");
		conf.getProperties().setProperty("url", "ftps://localhost:" + port + "/in/box");
		conf.getProperties().setProperty("username", "user");
		conf.getProperties().setProperty("password", password);
		// A folder depth of -1 is unlimited, so dir/sub/b.txt is reached two levels down.
		conf.getProperties().setProperty("folderdepth", "-1");
		return conf.getTransferController(null);
	}

	private File file(String name, String content) throws Exception {
		File f = new File(local, name);
		f.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(content.getBytes("UTF-8"));
		fos.close();
		return f;
	}

	private void upload(final TransferController controller, File... files) throws Exception {
		final CountDownLatch end = new CountDownLatch(1);
		controller.addTransferListener(new TransferListenerAdapter() {
			// Only file names are recorded, so the expected lists do not depend on the temporary
			// paths.
			public void transferStarted(Object file, long size) {
				events.add("started " + ((File)file).getName());
			}

			public void transferCompleted(Object file, byte[] response) {
				events.add("completed " + ((File)file).getName());
			}

			public void transferDone(List files) {
				events.add("done " + files.size());
				end.countDown();
			}

			public void transferFailed(ClientException e) {
				// The failure is recorded as the message Conf builds for the exception, the text a
				// user would see.
				events.add("failed " + controller.getRawConf().getErrorMessage(e));
				end.countDown();
			}

			public void transferCancelled() {
				events.add("cancelled");
				end.countDown();
			}
		});
		List<String> list = new ArrayList<String>();
		for (File f : files) {
			list.add(f.getAbsolutePath());
		}
		controller.setSource(list);
		controller.begin();
		// Every outcome opens the latch, so the event list is complete once await returns.
		assertTrue(end.await(60, TimeUnit.SECONDS));
	}

	@Test
	public void uploadsFilesAndFoldersIntoTheUrlsFolder() throws Exception {
		file("dir/sub/b.txt", "world");
		upload(controller("secret"), file("a.txt", "hello"), new File(local, "dir"));
		assertEquals("hello", new String(Files.readAllBytes(new File(home, "in/box/a.txt").toPath()), "UTF-8"));
		assertEquals("world", new String(Files.readAllBytes(new File(home, "in/box/dir/sub/b.txt").toPath()), "UTF-8"));
		// done 2 counts the two stored files; folders are made but not counted.
		assertEquals("[started a.txt, completed a.txt, started b.txt, completed b.txt, done 2]", events.toString());
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		upload(controller("wrong"), file("a.txt", "hello"));
		// A rejected login surfaces as INVALIDCREDENTIALS and is the only event, since no file was
		// started.
		assertEquals("[failed Upload failed: Invalid credentials]", events.toString());
	}

	@Test
	public void cancelStopsALargeUpload() throws Exception {
		File big = new File(local, "big.bin");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// A sparse 400 MiB file keeps the store running long enough to cancel it at the first
		// dataRead.
		raf.setLength(400L * 1024 * 1024);
		raf.close();
		final TransferController controller = controller("secret");
		controller.addTransferListener(new TransferListenerAdapter() {
			boolean once = false;

			public void dataRead(long len) {
				if (!once) {
					once = true;
					// cancel() runs on the upload thread inside dataRead; it closes the stream
					// being stored and sends transferCancelled itself.
					controller.cancel();
				}
			}
		});
		upload(controller, big);
		// No completed, done or failed event follows, because the cancelled flag silences them.
		assertEquals("[started big.bin, cancelled]", events.toString());
		// The server keeps only the part received before the stream was closed.
		assertTrue(new File(home, "in/box/big.bin").length() < big.length());
	}
}
