/*
 * Starts the desktop program with command-line style arguments and checks the window it builds:
 * the title, the width taken from -width, the File and Help menus, the info panel's opening text
 * and the progress panel's buttons.
 */
package zalderex.upload.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuBar;

import org.junit.Test;

import zalderex.transfer.client.mdesign.InfoPanel;
import zalderex.transfer.client.mdesign.ProgressPanel;

public class MApplicationTest {

	/**
	 * The constructor takes the arguments and init() builds the window; the caller must dispose
	 * it.
	 */
	static MApplication start(String... args) {
		MApplication app = new MApplication(args);
		app.init();
		return app;
	}

	@Test
	public void startsWithMenuInfoAndProgressPanels() {
		// Port 1 is only a well-formed URL; this test never starts an upload.
		MApplication app = start("-url", "http://localhost:1/upload", "-width", "400");
		try {
			assertEquals("ZaldeRex", app.getTitle());
			assertEquals(400, app.getWidth());
			JMenuBar bar = app.getJMenuBar();
			assertEquals("File", bar.getMenu(0).getText());
			assertEquals("Open", bar.getMenu(0).getItem(0).getText());
			assertEquals("Help", bar.getMenu(1).getText());
			assertEquals("About", bar.getMenu(1).getItem(0).getText());
			// The component tree is searched recursively, since the panels are nested in the
			// content pane.
			InfoPanel info = Program.find(app.getContentPane(), InfoPanel.class).get(0);
			assertTrue(info.getTaskOutput().getText().startsWith("Choose files"));
			List<String> buttons = new ArrayList<String>();
			for (AbstractButton b : Program.find(Program.find(app.getContentPane(), ProgressPanel.class).get(0), AbstractButton.class)) {
				buttons.add(b.getText());
			}
			assertTrue(buttons.contains("Select"));
			assertTrue(buttons.contains("Cancel"));
		} finally {
			// Disposed in finally so the window does not outlive a failing test.
			app.dispose();
		}
	}
}
