/*
 * Multipart file part whose Content-Disposition header encodes the file name in the part's
 * charset, while the field name stays ASCII. It also keeps the stream handed to sendData so that
 * close() can later close that same stream. Until sendData has run, close() does nothing.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomFilePart extends FilePart {
    private static final Log log = LogFactory.getLog(CustomFilePart.class);
    /**
     * Set only by sendData; every constructor starts it at null.
     */
    private OutputStream output = null;

    public CustomFilePart(String name, PartSource partSource, String contentType, String charset) {
        super(name, partSource, contentType, charset);
        output = null;
    }

    public CustomFilePart(String name, PartSource partSource) {
        super(name, partSource);
        output = null;
    }

    public CustomFilePart(String name, File file) throws FileNotFoundException {
        super(name, file);
        output = null;
    }

    public CustomFilePart(String name, File file, String contentType, String charset) throws FileNotFoundException {
        super(name, file, contentType, charset);
        output = null;
    }

    public CustomFilePart(String name, String fileName, File file) throws FileNotFoundException {
        super(name, fileName, file);
        output = null;
    }

    public CustomFilePart(String name, String fileName, File file, String contentType, String charset) throws FileNotFoundException {
        super(name, fileName, file, contentType, charset);
        output = null;
    }

    /**
     * Writes the disposition header, encoding the file name with the part's charset.
     */
    protected void sendDispositionHeader(OutputStream out) throws IOException {
        out.write(CONTENT_DISPOSITION_BYTES);
        out.write(QUOTE_BYTES);
        out.write(EncodingUtil.getAsciiBytes(getName()));
        out.write(QUOTE_BYTES);
        // When the source reports no file name, the filename attribute is left out and only the
        // quoted field name is written.
        String filename = getSource().getFileName();
        if (filename != null) {
            out.write(EncodingUtil.getAsciiBytes("; filename="));
            out.write(QUOTE_BYTES);
            // Unlike the field name, these bytes come from getCharSet(), so characters outside
            // ASCII are encoded in that charset rather than as ASCII.
            out.write(EncodingUtil.getBytes(filename, getCharSet()));
            out.write(QUOTE_BYTES);
        }
    }


    @Override
    protected void sendData(OutputStream out) throws IOException {
        // Storing the stream before delegating lets close() reach it even if super.sendData
        // throws.
        this.output = out;
        super.sendData(out);
    }

    /**
     * Closes the stream last passed to sendData, so anything written to that stream afterwards,
     * such as later parts, will fail.
     */
    public void close() throws IOException {
        if (output != null) {
            output.close();
        }
    }
}
