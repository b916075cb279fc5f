/*
 * Checks the JavaScript callbacks of the JSMApplet by reading the showDocument "javascript:"
 * addresses, and the JSObject calls, that the host prints into the Page's captured output. One
 * test runs a whole pipeline of filter, compress, split, checksum and upload. One checks how the
 * options shape the calls, and one drives the page-facing API, including a cancel in the middle of
 * an upload.
 */
package zalderex.upload.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import zalderex.transfer.client.core.TransferListenerAdapter;

public class JSMAppletTest {
	private Page p;

	@After
	public void close() {
		p.close();
	}

	/**
	 * Each fragment must appear somewhere in the output; the order of the calls is not checked.
	 */
	private void assertCalled(String... calls) {
		for (String call : calls) {
			assertTrue(call + " in " + p.printed(), p.printed().contains(call));
		}
	}

	@Test
	public void callsBackTheJavaScriptOfThePageDuringAnUpload() throws Exception {
		p = new Page();
		// The archiver filter zips the file, ziponfly zips it again, and chunksize=300 splits it,
		// so the names grow a.bin, a.bin.archive.zip, a.bin.archive.zip.zip, then
		// a.bin.archive.zip.zip.1 for the first chunk.
		JSMApplet applet = (JSMApplet)p.open("JSMApplet", "preprocessingfilter=archiver", "ziponfly=true", "chunksize=300",
				"checksum=md5", "jsdatareadcallbackenabled=true", "jstransfercompletedresponseenabled=true");
		byte[] data = new byte[2000];
		// The fixed seed gives the same bytes on every run, so the chunk count and checksums are
		// repeatable.
		new Random(1).nextBytes(data);
		p.upload(p.file("a.bin", new String(data, "ISO-8859-1")));
		String js = "showDocument: javascript:";
		assertCalled(js + "JSAppletInitialized('ZaldeRex 3.3 Build FINAL.001') _self", js + "JSTransferTriggered('a.bin') _self",
				js + "JSFilterStarted('a.bin')", js + "JSFilterCompleted('a.bin.archive.zip')",
				js + "JSCompressStarted('a.bin.archive.zip'", js + "JSCompressCompleted('a.bin.archive.zip.zip'",
				js + "JSSplitTriggered('a.bin.archive.zip.zip'", js + "JSSplitStarted('1','300')", js + "JSSplitCompleted('1')",
				js + "JSChecksumStarted('MD5')", js + "JSChecksumCompleted('", js + "JSTransferStarted('a.bin.archive.zip.zip.1'",
				js + "JSDataRead('", js + "JSTransferCompleted('a.bin.archive.zip.zip.1','OK')",
				js + "JSTransferDone('a.bin.archive.zip.zip.1|");
		// Only the first chunk's arrival on the server is checked.
		assertTrue(new File(p.remote, "a.bin.archive.zip.zip.1").exists());
	}

	@Test
	public void callbackOptionsShapeTheCalls() throws Exception {
		p = new Page();
		// jsnotifyprefix puts "my" before each callback name, jsenablepath=all passes full paths,
		// and shorterrorjs=false keeps the whole exception text.
		p.open("JSMApplet", "jsnotifyprefix=my", "initjscallbackonstart=true", "shorterrorjs=false", "jsenablepath=all");
		File a = p.file("a.txt", "hello");
		p.upload(a);
		// "%" is written %25, as the page's browser decodes the script address once
		File percent = p.file("50% off.txt", "half");
		p.upload(percent);
		// With the server stopped, the third upload fails with a ConnectException, which reaches
		// myJSTransferFailed.
		p.server.stop();
		p.upload(a);
		// The second argument of JSTransferStarted is the size in bytes: 5 for "hello" and 4 for
		// "half".
		assertCalled("javascript:myJSAppletInitialized(", "javascript:myJSTransferStarted('" + a.getPath() + "','5')",
				"javascript:myJSTransferFailed('Upload failed: java.net.ConnectException",
				"javascript:myJSTransferStarted('" + percent.getPath().replace("%", "%25") + "','4')");
		p.close();

		p = new Page();
		// forcejs=false makes the applet call through JSObject, which the host prints with the
		// arguments in brackets instead of a javascript: address.
		p.open("JSMApplet", "forcejs=false");
		assertCalled("JSObject.call: JSAppletInitialized[ZaldeRex 3.3 Build FINAL.001]");
	}

	@Test
	public void pageCallsTheJavaScriptApi() throws Exception {
		p = new Page();
		JSMApplet applet = (JSMApplet)p.open("JSMApplet", "freezeui=false");
		// Both names of each setter and getter are exercised, and each pair must see the other's
		// value.
		applet.setExtraParameter("a", "1");
		applet.putExtraParameter("b", "2");
		assertEquals("1", applet.getExtraParameter("a"));
		assertEquals("2", applet.readExtraParameter("b"));
		applet.setRegularParameter("maxsize", "10");
		applet.putRegularParameter("minsize", "1");
		assertEquals("10", applet.getRegularParameter("maxsize"));
		assertEquals("1", applet.readRegularParameter("minsize"));
		// The callback target "status" replaces the default _self in the showDocument lines.
		applet.setTargetCallback("status");
		p.upload(p.file("a.txt", "hello"));
		assertCalled("javascript:JSTransferDone('a.txt') status");
		assertEquals("COMPLETED", applet.getState("a.txt"));
		assertEquals("a.txt", applet.getFilenames());

		File big = new File(p.local, "big.bin");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		raf.setLength(400L * 1024 * 1024);
		raf.close();
		final JSMApplet page = applet;
		applet.transfer.addTransferListener(new TransferListenerAdapter() {
			boolean once = false;

			public void dataRead(long len) {
				if (!once) {
					once = true;
					// The cancel comes through the page API from inside the upload's own dataRead,
					// and JSTransferCancelled then gets an empty argument.
					page.cancelTransfer();
				}
			}
		});
		p.upload(big);
		assertCalled("javascript:JSTransferCancelled('') status");
		assertEquals("CANCELLED", applet.getState("big.bin"));
	}
}
