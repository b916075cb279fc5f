package zalderex.transfer.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ConfTest {

	@Test
	public void decodesBase64AndPBEOptionValues() throws Exception {
		Conf conf = new Conf(null);
		// Square brackets mark base64. Doubled brackets decode the same way.
		assertEquals("http://localhost/up", conf.decodeBase64("[aHR0cDovL2xvY2FsaG9zdC91cA==]"));
		assertEquals("http://localhost/up", conf.decodeBase64("[[aHR0cDovL2xvY2FsaG9zdC91cA==]]"));
		assertEquals("plain", conf.decodeBase64("plain"));
		byte[] data = "secret".getBytes(StandardCharsets.UTF_8);
		StringBuffer hex = new StringBuffer();
		// Encrypts the value, hex-encodes each byte as two digits and wraps the result in braces
		// for decodePBE.
		for (byte b : new PBE(conf).cipher(null, data, 0, data.length)) {
			hex.append(String.format("%02x", b));
		}
		assertEquals("secret", conf.decodePBE("{" + hex + "}"));
		// Setting "base64" to false turns off decoding, so the bracketed text comes back
		// unchanged.
		conf.getProperties().setProperty("base64", "false");
		assertEquals("[aHR0cDovL2xvY2FsaG9zdC91cA==]", conf.decodeBase64("[aHR0cDovL2xvY2FsaG9zdC91cA==]"));
	}

	@Test
	public void loadsResourcesFromClassPathAndBaseURL() throws Exception {
		Conf conf = new Conf("zalderex/transfer/client/util/resources");
		assertEquals("File", conf.getResource("menu.file"));
		assertNull(conf.getResource("no.such.key"));
		// Without a base name, no resources are loaded.
		assertNull(new Conf(null).getResource("menu.file"));

		File dir = Files.createTempDirectory("res").toFile();
		FileWriter w = new FileWriter(new File(dir, "custom.properties"));
		w.write("menu.file=Files\n");
		w.close();
		Conf page = new Conf(null);
		// "custom" is looked up as custom.properties under this directory.
		page.setDocumentbase(dir.toURI().toURL());
		page.loadResources("custom");
		assertEquals("Files", page.getResource("menu.file"));
		// a name under the internal prefix still comes from the class path
		page.loadResources("zalderex/transfer/client/util/resources");
		assertEquals("File", page.getResource("menu.file"));
	}

	@Test
	public void securityManagerRefusesListedPaths() throws Exception {
		File dir = Files.createTempDirectory("sm").toFile();
		// Entries are path prefixes. The parent directory stays readable and writing inside is
		// allowed, but reading inside is refused.
		CustomSM sm = new CustomSM(Arrays.asList(dir.getPath() + "/"));
		sm.checkRead(dir.getParent());
		sm.checkWrite(new File(dir, "a.txt").getPath());
		try {
			sm.checkRead(new File(dir, "a.txt").getPath());
			fail("read allowed");
		} catch (SecurityException expected) {
		}
	}
}
