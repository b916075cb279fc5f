/*
 * Watches a configured directory and uploads whatever it finds there. The constructor reads
 * "startdir" from the controller's raw configuration, creates it if missing, and keeps it only if
 * it is then an existing directory. run loops until abort: it sleeps, and whenever the controller
 * is not running it collects readable entries, passes them to setSource and calls begin.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Folder Monitor.
 * At the time interval (in seconds) do check the directory and if a file/folder is found,
 * upload the stuff.
 */
public class FolderMonitor extends Monitor {

	private static final Log log = LogFactory.getLog(FolderMonitor.class);

	/**
	 * Stays null when "startdir" is missing or unusable; run then returns at once.
	 */
	private File dir = null;

	/**
	 * Constructor.
	 * @param controller
	 * @param seconds
	 */
	public FolderMonitor(TransferController controller, int seconds) {
		super(controller, seconds);
		String src = controller.getRawConf().getProperty("startdir");
		if (src != null) {
			File d = new File(src);
			if (! d.exists()) {
				boolean c = d.mkdirs();
				log.info("FolderMonitor directory creation: " + d + " is " + c);
			}
			if (d.exists() && d.isDirectory()) {
				dir = d;
			} else {
				log.error("FolderMonitor cannot start on: " + d);
			}
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if (dir != null) {
			log.info("FolderMonitor running (" + (time / 1000) + "s)");
			while (! abort) {
				try {
					// Sleeps before the first scan; an interrupt is ignored and the loop goes on.
					Thread.currentThread().sleep(time);
				} catch (InterruptedException ex) {
					// N.A.
				}
				// No new batch starts while a transfer is running.
				if (controller.getStatus() != TransferController.RUNNING_STATUS) {
					log.debug("Scanning directory");
					File[] ff = dir.listFiles();
					if (ff != null && ff.length > 0) {
						List l = new ArrayList();
						for (int i = 0; i < ff.length; i++) {
							File f = ff[i];
							if (f.canRead()) {
								// With maxDepth 0 only plain files are collected; otherwise
								// folders are included as well.
								if (controller.getMaxDepth() != 0) {
									l.add(f.getAbsolutePath());
								} else {
									if (f.isFile()) {
										l.add(f.getAbsolutePath());
									}
								}
							}
						}
						if (l.size() > 0) {
							log.debug("" + l.size() + " items detected, uploading ...");
							// The source is set before begin so the new run uses this list; this
							// code removes no files, so they reappear on later scans unless
							// something else moves them.
							controller.setSource(l);
							controller.begin();
						}
					}
				}
			}
			log.info("FolderMonitor completed");
		}
	}

}
