/*
 * Packs a list of local paths into one ZIP file and returns a one-element list holding the
 * archive's absolute path. init stores the controller and identifier and loads settings. execute
 * reloads the settings, resets the per-run state and calls processCompress, which picks the output
 * file and opens the ZipOutputStream. It then sends each path to addFile or, for directories, to
 * the recursive addFolder. Both add methods share entriesAdded to drop duplicate names, and they
 * share the amount, amountRenamed and filesSkipped tallies. Controller listeners are told at the
 * start, per item, on completion and on failure; cancel sets a flag the copy loops check, and
 * clean deletes the last archive.
 */
package zalderex.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Archive filter.
 *
 */
public class ArchiveFilter implements TransferFilter {

	private static final String VERSION = "Archive Filter";
	private static final Log log = LogFactory.getLog(ArchiveFilter.class);
	/**
	 * Size of the single copy buffer that processCompress allocates and shares with every file of
	 * a run; it is public and not final, so a change applies to later runs.
	 */
	public static int BUFFERSIZE = 4096;

	/**
	 * Keys under which execute writes the rename count and the skipped-file list into the
	 * controller's "dynamic" parameter map.
	 */
	public String ENTRIES_RENAMED = "entriesrenamed";
	public String ENTRIES_SKIPPED = "entriesskipped";

	private Conf conf = null;
	private TransferController controller = null;
	/**
	 * Archive of the latest run. processCompress sets it before opening the stream, so clean also
	 * removes a partly written or oversized archive.
	 */
	private File tmp = null;
	private long amount = 0;
	private long amountRenamed = 0;

	protected String identifier = null;
	protected Properties props = null;

	/**
	 * processCompress applies the level only when it lies in 0..9, and execute checks maxsize only
	 * when it is positive.
	 */
	protected int level = -1;
	protected long maxsize = -1;
	protected String comment = null;
	/**
	 * Appended to the first source's file name when no full archive name is configured.
	 */
	protected String extension = ".archive.zip";
	protected String fullname = null;
	protected String template = null;
	protected String countrenamed = null;
	protected String filesskipped = null;
	protected String hiddenEntry = null;
	protected String preserveLastModified = null;
	protected String fullpathEnabled = null;

	/**
	 * Files refused by the hidden or allowed checks; it stays null, and nothing is recorded,
	 * unless "filesskipped" is "true".
	 */
	protected List filesSkipped = null;

	protected boolean cancelled = false;

	/**
	 * Entry names already written in the current run; execute replaces it on every call.
	 */
	protected HashSet entriesAdded = null;

	/**
	 * Constructor.
	 */
	public ArchiveFilter(Conf conf) {
		this.conf = conf;
	}

	/**
	 * @see TransferFilter#init(TransferController, String)
	 */
	public void init(TransferController controller, String identifier) throws ClientException {
		this.identifier = identifier;
		if (this.identifier == null) {
			// The identifier also prefixes every configuration key that loadParameters reads.
			this.identifier = "preprocessing";
		}
		log.info("Initializing Archive Filter [" + this.identifier + "]");
		this.controller = controller;
		// Created before loadParameters because that method fills it.
		props = new Properties();
		loadParameters();
	}

	/**
	 * Loads parameters.
	 */
	protected void loadParameters() {
		// Reads up to 16 key/value pairs; with identifier "preprocessing" and i = 3 it reads
		// "preprocessingfilterparam3" and "preprocessingfiltervalue3", and a pair with either half
		// missing is ignored. props is not cleared, so pairs from earlier calls remain.
		for (int i = 1; i <= 16; i++) {
			String k = conf.getProperty(identifier + "filterparam" + i);
			String v = conf.getProperty(identifier + "filtervalue" + i);
			if (k != null && v != null)
				props.setProperty(k, v);
		}
		maxsize = conf.getLong(props.getProperty("archivemaxsize"));
		level = (int) conf.getLong(props.getProperty("compressionlevel"));
		comment = props.getProperty("compressioncomment");
		// extension, fullname and hiddenEntry keep their previous value when the key is absent,
		// while the other settings become null.
		String tmp = props.getProperty("archiveextension");
		if (tmp != null)
			extension = tmp;
		tmp = props.getProperty("archivefullname");
		if (tmp != null)
			fullname = tmp;
		tmp = props.getProperty("hiddenentry");
		if (tmp != null)
			hiddenEntry = tmp;
		template = props.getProperty("entrytemplate");
		countrenamed = props.getProperty("countrenamed");
		filesskipped = props.getProperty("filesskipped");
		preserveLastModified = props.getProperty("entrylastmodifiedpreserved");
		fullpathEnabled = props.getProperty("entryfullpathenabled");
	}

	/**
	 * @see TransferFilter#execute(Object)
	 */
	public Object execute(Object src) throws ClientException {
		cancelled = false;
		entriesAdded = new HashSet();
		List res = null;
		// Only a non-empty List is archived; anything else returns null and leaves tmp unchanged.
		if (src != null && src instanceof List && ((List) src).size() > 0) {
			tmp = null;
			amount = 0;
			amountRenamed = 0;
			// Reloaded on every run so configuration changes take effect without a new init.
			loadParameters();
			if (filesskipped != null && filesskipped.equalsIgnoreCase("true"))
				filesSkipped = new ArrayList();
			else
				filesSkipped = null;
			File z = processCompress((List) src);
			if (z != null) {
				res = new ArrayList();
				res.add(z.getAbsolutePath());
				// Counts are published only when the controller offers a "dynamic" map.
				if (countrenamed != null && countrenamed.equalsIgnoreCase("true") && controller.getParameters("dynamic") != null) {
					controller.getParameters("dynamic").put(ENTRIES_RENAMED, String.valueOf(amountRenamed));
				}
				if (filesskipped != null && filesskipped.equalsIgnoreCase("true") && controller.getParameters("dynamic") != null) {
					controller.getParameters("dynamic").put(ENTRIES_SKIPPED, serializeList(filesSkipped));
				}
				// The size check runs after the archive is fully written, so on failure tmp still
				// names the file and clean removes it.
				if (maxsize > 0 && z.length() > maxsize) {
					throw new ClientException(ClientException.SIZENOTALLOWED);
				}
			}
		}
		return res;
	}

	/**
	 * @see TransferFilter#clean()
	 */
	public void clean() {
		if (tmp != null) {
			boolean b = tmp.delete();
			log.debug("Cleaned [" + identifier + "]: " + b);
			tmp = null;
		}
	}

	/**
	 * Process compression.
	 */
	protected File processCompress(List src) throws ClientException {
		File zip = null;
		notifyOnStarting(src, null);
		Iterator it = src.iterator();
		// For example, tmpdir "C:\Temp", PREFERENCESFOLDER "app" and first source
		// "/data/report.txt" give "C:/Temp/app/report.txt.archive.zip".
		String tmp = System.getProperty("java.io.tmpdir");
		if (tmp != null) {
			tmp = tmp.replace('\\', '/');
			if (!tmp.endsWith("/")) {
				tmp += "/";
			}
			if (Conf.PREFERENCESFOLDER != null && Conf.PREFERENCESFOLDER.length() > 0) {
				tmp += Conf.PREFERENCESFOLDER;
				if (!tmp.endsWith("/")) {
					tmp += "/";
				}
			}
			if (fullname == null) {
				tmp += new File((String) src.get(0)).getName();
				tmp += extension;
			} else {
				tmp += fullname;
			}
			zip = new File(tmp);
		} else {
			// Without a temp directory the archive goes beside the first source, or to fullname
			// resolved against the working directory.
			zip = fullname == null ? new File((String) src.get(0) + extension) : new File(fullname);
		}
		this.tmp = zip;
		log.info("Compression started : " + zip.getAbsolutePath());
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(zip));
			if (level >= 0 && level <= 9)
				zos.setLevel(level);
			if (comment != null)
				zos.setComment(comment);
			byte[] buf = new byte[BUFFERSIZE];
			while (it.hasNext()) {
				File f = new File((String) it.next());
				if (f.isDirectory()) {
					// The folder is both the current directory and the root, so its entries are
					// named relative to it with its own name in front; depth starts at 0.
					addFolder(zos, f, f, buf, 0, controller.getMaxDepth());
				} else {
					addFile(f, zos, buf);
				}
			}
			zos.flush();
			// Closed before completion is told, so a failing close fails the compression and
			// listeners see a finished archive.
			zos.close();
			log.info("Compression completed");
			notifyOnComplete(zip, identifier);
		} catch (Exception ex) {
			log.error("Compression failed", ex);
			notifyOnFail(new ClientException(ex.getMessage(), identifier));
			throw new ClientException(ex);
		} finally {
			try {
				if (zos != null)
					zos.close();
			} catch (IOException ex) {
				log.error(ex);
			}
		}
		return zip;
	}

	/**
	 * Adds file.
	 */
	protected void addFile(File f, ZipOutputStream zos, byte[] buf) throws IOException {
		// Hidden files are dropped only when "hiddenentry" is "ignore"; otherwise they go on to
		// the allowed check.
		if (f.isHidden() && hiddenEntry != null && hiddenEntry.equalsIgnoreCase("ignore")) {
			return;
		}
		if (!isAllowed(f)) {
			if (filesSkipped != null)
				filesSkipped.add(f);
			return;
		}
		// The stream is opened before the duplicate check and closed after either branch.
		FileInputStream fi = new FileInputStream(f);
		String name = f.getName();
		// The entry name is the bare file name unless full paths are enabled, in which case it is
		// the absolute path with forward slashes.
		if (fullpathEnabled != null && fullpathEnabled.equalsIgnoreCase("true")) {
			name = f.getAbsolutePath().replace('\\', '/');
		}
		if (template != null) {
			// amountRenamed counts only names the template actually changed.
			String rn = ((AbstractTransferController) controller).rename(name, template, 0);
			if (!rn.equals(name))
				amountRenamed++;
			name = rn;
		}
		// The first entry with a name wins; a duplicate is logged and skipped but still counted in
		// amount and reported to listeners.
		if (!entriesAdded.contains(name)) {
			ZipEntry ze = new ZipEntry(name);
			if (preserveLastModified != null && preserveLastModified.equalsIgnoreCase("true")) {
				ze.setTime(f.lastModified());
			}
			zos.putNextEntry(ze);
			int len = -1;
			while ((len = fi.read(buf)) != -1) {
				zos.write(buf, 0, len);
				// The cancel flag is checked after each buffer write, and the thrown IOException
				// aborts the whole archive through processCompress's catch.
				if (cancelled)
					throw new IOException();
			}
			zos.flush();
			zos.closeEntry();
			entriesAdded.add(name);
		} else {
			log.info("Duplicate entry: " + name);
		}
		fi.close();
		fi = null;
		amount++;
		notifyOnStarted(f, String.valueOf(amount));
	}

	/**
	 * Adds folder.
	 */
	protected void addFolder(ZipOutputStream zos, File dir, File root, byte[] buf, long depth, long maxdepth) throws IOException {
		// A null listing adds nothing, and an empty directory gets an explicit entry ending in
		// "/".
		File[] ff = dir.listFiles();
		if (ff != null) {
			if (ff.length > 0) {
				for (int i = 0; i < ff.length; i++) {
					if (ff[i].isFile()) {
						File f = ff[i];
						if (f.isHidden() && hiddenEntry != null && hiddenEntry.equalsIgnoreCase("ignore")) {
							continue;
						}
						if (!isAllowed(f)) {
							if (filesSkipped != null)
								filesSkipped.add(f);
							continue;
						}
						BufferedInputStream bi = new BufferedInputStream(new FileInputStream(f));
						String path = Conf.normalizeLocalPath(f.getAbsolutePath());
						String root2 = Conf.normalizeLocalPath(root.getAbsolutePath());
						// Cuts the root prefix: root "/data/docs" and file "/data/docs/a/b.txt"
						// give "a/b.txt", which becomes "docs/a/b.txt" once the root name is
						// prefixed below.
						String entryf = root2.endsWith("/") ? path.substring(root2.length()) : path.substring(root2.length() + 1);
						if (fullpathEnabled != null && fullpathEnabled.equalsIgnoreCase("true")) {
							entryf = f.getAbsolutePath();
						}
						// The template sees the path relative to the root, so the root folder's
						// name is never passed through it.
						if (template != null) {
							String rn = ((AbstractTransferController) controller).rename(entryf, template, 0);
							if (!rn.equals(entryf))
								amountRenamed++;
							entryf = rn;
						}
						if (fullpathEnabled == null || ! fullpathEnabled.equalsIgnoreCase("true")) {
							entryf = Conf.normalizeLocalPath(root.getName() + "/" + entryf);
							if (entryf.startsWith("/")) {
								entryf = entryf.substring(1, entryf.length());
							}
						}
						entryf = Conf.normalizeLocalPath(entryf);
						if (!entriesAdded.contains(entryf)) {
							ZipEntry ze = new ZipEntry(entryf);
							if (preserveLastModified != null && preserveLastModified.equalsIgnoreCase("true")) {
								ze.setTime(f.lastModified());
							}
							zos.putNextEntry(ze);
							int len = -1;
							while ((len = bi.read(buf)) != -1) {
								zos.write(buf, 0, len);
								if (cancelled)
									throw new IOException();
							}
							zos.flush();
							zos.closeEntry();
							entriesAdded.add(entryf);
						} else {
							log.info("Duplicate entry: " + entryf);
						}
						bi.close();
						bi = null;
						amount++;
						notifyOnStarted(f, String.valueOf(amount));
					} else {
						// A negative maxdepth means no limit; with maxdepth 1 the root's files and
						// its direct subfolders are taken, but folders two levels down are not
						// entered.
						if (maxdepth > -1) {
							if (depth + 1 <= maxdepth)
								addFolder(zos, ff[i], root, buf, depth + 1, maxdepth);
						} else {
							addFolder(zos, ff[i], root, buf, depth + 1, maxdepth);
						}
					}
				}
			} else {
				// For example, root "/data/docs" and dir "/data/docs/empty" give "docs/empty/",
				// and an empty root itself gives "docs/".
				String path = dir.getAbsolutePath();
				path = Conf.normalizeLocalPath(path);
				String rootp = Conf.normalizeLocalPath(root.getAbsolutePath());
				String entryf = "";
				if (path.length() > rootp.length()) {
					int pos = rootp.endsWith("/") ? rootp.length() : rootp.length() + 1;
					entryf = path.substring(pos) + "/";
					entryf = root.getName() + "/" + entryf;
				} else {
					entryf = root.getName() + "/";
				}
				if (fullpathEnabled != null && fullpathEnabled.equalsIgnoreCase("true")) {
					entryf = dir.getAbsolutePath() + "/";
				} else {
					entryf = Conf.normalizeLocalPath(entryf);
					if (entryf.startsWith("/")) {
						entryf = entryf.substring(1, entryf.length());
					}
				}
				entryf = Conf.normalizeLocalPath(entryf);
				// Unlike files, an empty folder's whole entry name, root name and trailing slash
				// included, goes through the template.
				if (template != null) {
					String rn = ((AbstractTransferController) controller).rename(entryf, template, 0);
					if (!rn.equals(entryf))
						amountRenamed++;
					entryf = rn;
				}
				if (!entriesAdded.contains(entryf)) {
					ZipEntry ze = new ZipEntry(entryf);
					if (preserveLastModified != null && preserveLastModified.equalsIgnoreCase("true")) {
						ze.setTime(dir.lastModified());
					}
					zos.putNextEntry(ze);
					// Directory entries carry no data.
					zos.closeEntry();
					entriesAdded.add(entryf);
				} else {
					log.info("Duplicate entry: " + entryf);
				}
			}
		}
	}

	/**
	 * @see TransferFilter#cancel()
	 */
	public void cancel() {
		// Only sets the flag; the copy loops in addFile and addFolder act on it at their next
		// buffer write.
		cancelled = true;
	}

	/**
	 * Do notify on starting.
	 */
	protected void notifyOnStarting(Object src, String ext) {
		// Each notifier returns quietly when there is no controller or listener list; a listener's
		// exception propagates to the caller.
		if (controller != null) {
			List l = controller.getFilterListeners();
			if (l != null) {
				Iterator it = l.iterator();
				while (it.hasNext()) {
					FilterListener tl = (FilterListener) it.next();
					tl.filterStarting(src, ext, this);
				}
			}
			l = null;
		}
	}

	/**
	 * Do notify on started.
	 */
	protected void notifyOnStarted(File f, String ext) {
		if (controller != null) {
			List l = controller.getFilterListeners();
			if (l != null) {
				Iterator it = l.iterator();
				while (it.hasNext()) {
					FilterListener tl = (FilterListener) it.next();
					tl.filterStarted(f, ext, this);
				}
			}
			l = null;
		}
	}

	/**
	 * Do notify on complete.
	 */
	protected void notifyOnComplete(File dest, String ext) {
		if (controller != null) {
			List l = controller.getFilterListeners();
			if (l != null) {
				Iterator it = l.iterator();
				while (it.hasNext()) {
					FilterListener tl = (FilterListener) it.next();
					tl.filterCompleted(dest, ext);
				}
			}
			l = null;
		}
	}

	/**
	 * Do notify on fail.
	 */
	protected void notifyOnFail(ClientException ex) {
		if (controller != null) {
			List l = controller.getFilterListeners();
			if (l != null) {
				Iterator it = l.iterator();
				while (it.hasNext()) {
					FilterListener tl = (FilterListener) it.next();
					tl.filterFailed(ex);
				}
			}
			l = null;
		}
	}

	/**
	 * Returns true if file is allowed.
	 */
	protected boolean isAllowed(File f) throws IOException {
		boolean b = false;
		try {
			// A ClientException from the controller's check counts as not allowed, is logged, and
			// records the file.
			b = ((AbstractTransferController) controller).isAllowed(f);
		} catch (ClientException ex) {
			if (filesSkipped != null)
				filesSkipped.add(f);
			log.error(ex);
		}
		return b;
	}

	/**
	 * Serializes a list.
	 */
	protected String serializeList(List l) {
		// Joins absolute paths with forward slashes using "|", e.g. "/a/x.txt|/a/y.txt"; a null or
		// empty list gives "".
		StringBuffer sb = new StringBuffer();
		if (l != null && l.size() > 0) {
			for (Iterator it = l.iterator(); it.hasNext();) {
				File f = (File) it.next();
				sb.append(f.getAbsolutePath().replace('\\', '/'));
				if (it.hasNext())
					sb.append("|");
			}
		}
		return sb.toString();
	}


}
