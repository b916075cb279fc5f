/*
 * Exception of the transfer client that carries a message, an optional extra detail string, and an
 * optional cause kept in its own field. The constants are message texts for known failures;
 * ArchiveFilter, for one, throws SIZENOTALLOWED. getMessage falls back to the cause's text. The
 * printStackTrace overloads print only the cause's trace, so an exception without a cause prints
 * nothing.
 */
package zalderex.transfer.client.core;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Client exception.
 *
 */
public class ClientException extends Exception {

	public static final String TRANSFERFAILED = "Transfer failed";
	public static final String INVALIDCREDENTIALS = "Invalid credentials";
	public static final String CANNOTCHANGEDIR = "Cannot change directory";
	public static final String CANNOTMAKEDIR = "Cannot make directory";
	public static final String CONNECTIONDENIED = "Connection denied";
	public static final String SERVERERROR = "server error";
	public static final String DIRNOTALLOWED = "directories not allowed";
	public static final String SIZENOTALLOWED = "max size exceeded";
	public static final String FULLSIZENOTALLOWED = "full max size exceeded";
	public static final String ZIPSIZENOTALLOWED = "compressed max size exceeded";
	public static final String MINSIZENOTALLOWED = "min size no reached";
	public static final String EXTNOTALLOWED = "extension not allowed";
	public static final String HIDDENNOTALLOWED = "hidden file not allowed";
	public static final String TOOMANYFILES = "max files exceeded";
	public static final String OVERWRITENOTALLOWED = "overwrite not allowed";
	public static final String CANNOTCREATEARCHIVE = "Cannot create archive";
	public static final String CANNOTACCESSLOCALFOLDER = "Cannot access local folder";
	public static final String NOTIMPLEMENTED = "Not implemented";

	/**
	 * Kept here rather than passed to super; getCause is overridden to return it.
	 */
	private Throwable cause = null;
	/**
	 * Extra detail; ArchiveFilter passes its filter identifier here.
	 */
	private String ext = null;

	/**
	 * Constructor.
	 */
	public ClientException() {
		super();
	}

	/**
	 * Constructor.
	 */
	public ClientException(String msg, String ext) {
		super(msg);
		this.ext = ext;
	}

	/**
	 * Constructor.
	 */
	public ClientException(String msg) {
		super(msg);
	}

	/**
	 * Constructor.
	 */
	public ClientException(Throwable cause) {
		// No message is set, so getMessage returns the cause's toString, e.g.
		// "java.io.IOException: disk full".
		this.cause = cause;
	}

	/**
	 * Constructor.
	 */
	public ClientException(String msg, Throwable cause) {
		super(msg);
		this.cause = cause;
	}

	/**
	 * Returns cause.
	 */
	public Throwable getCause() {
		return cause;
	}

	/**
	 * Returns the extended detail.
	 */
	public String getExtMessage() {
		return ext;
	}

	/**
	 * Returns the error detail.
	 */
	public String getMessage() {
		// The own message comes first, then the cause's text, then null.
		if (super.getMessage() != null) {
			return super.getMessage();
		} else if (cause != null) {
			return cause.toString();
		} else {
			return null;
		}
	}

	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream ps) {
		// Locks the stream so concurrent prints do not interleave; the writer is flushed but not
		// closed, so the stream stays open.
		synchronized (ps) {
			PrintWriter pw = new PrintWriter(ps, false);
			printStackTrace(pw);
			pw.flush();
		}
	}

	public void printStackTrace(PrintWriter pw) {
		// With no cause nothing is printed, and this exception's own trace is never printed.
		if (cause != null) {
			cause.printStackTrace(pw);
		}
	}

}
