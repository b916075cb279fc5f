package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.PartSource;

import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

/**
 * PartSource reading a range of a file (from offset, size bytes or up to its end) through
 * Conf.getTriggeredInputStream, so the transfer listeners get dataRead.
 */
public class CustomFilePartSource implements PartSource {
    private File file = null;
    private List listeners = null;
    private String fileName = null;
    private long offset = -1;
    private long size = -1;
    private Conf conf = null;
    private boolean ratiomode = false;

    /**
     * @param ratiomode the skipped bytes before the offset are reported to the listeners too
     */
    public CustomFilePartSource(File file, List listeners, String fileName, long offset, long size, Conf conf, boolean ratiomode) {
        this.file = file;
        this.listeners = listeners;
        this.fileName = fileName;
        this.offset = offset;
        this.size = size;
        this.conf = conf;
        this.ratiomode = ratiomode;
    }

    public long getLength() {
        // A negative offset counts as 0, and a size of 0 or less means up to the end. A 1000-byte
        // file with offset 200 gives 800, or 300 when size is 300.
        long length = file.length() - Math.max(offset, 0);
        if ((size > 0) && (size < length)) {
            length = size;
        }
        return length;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream createInputStream() throws IOException {
        // Each call opens a new stream over the file, which the caller must close.
        TriggeredInputStream tin = conf.getTriggeredInputStream(new FileInputStream(file), listeners);
        if (size > 0) {
            tin.setMaxlength(getLength());
        }
        // This is set before the skip so that, in ratio mode, the skipped bytes are reported too.
        tin.setForceSkipNotification(ratiomode);
        if (offset > 0) {
            tin.skip(offset);
        }
        return tin;
    }
}
