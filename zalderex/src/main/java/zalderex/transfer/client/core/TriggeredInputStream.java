package zalderex.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Event triggered InputStream
 *
 */
public class TriggeredInputStream extends BufferedInputStream
{
  /**
   * the TransferListeners
   */
  protected List listeners = null;

  /**
   * do we notify listeners for read events ?
  */
 protected boolean notification = true;

 /**
  * Do we force notification for skip events ?
 */
protected boolean forceSkipNotification = false;

 /**
  * The maximum number of bytes to read
  */
 private long maxlength = -1;

 /**
  * the number of bytes read so far
  */
 private long bytesread = 0;

 /**
  * The extension which identifies the nature of the content of the stream
  */
 private String ext = null;


  public TriggeredInputStream(InputStream in,List listeners)
  {
    super(in);
    this.listeners=listeners;
  }

  public TriggeredInputStream(InputStream in, int size,List listeners)
  {
    super(in,size);
    this.listeners=listeners;
  }

  /**
   * Read method
   * @param buf
   * @param off
   * @param len
   * @return
   * @throws IOException
   */
  public int read(byte[] buf, int off, int len) throws IOException
  {
    // Once the limit is reached, reads return -1 even if the wrapped stream has more data.
    if ((maxlength>0)&&(bytesread>=maxlength))
      return(-1);
    int res = super.read(buf,off,len);
    // At end of stream -1 is returned without counting or notifying.
    if (res==-1)
      return res;
    bytesread+=res;
    // Trims the count to the limit. Example: limit 100, 90 already read, 20 read now: bytesread is
    // 110 and res becomes 100 - 90 = 10. The buffer still holds all 20 bytes.
    if ((maxlength>0)&&(bytesread>=maxlength))
      res = (int)(maxlength-(bytesread-res));
    if (notification) notifyListeners(res);
    return res;
  }

  /**
   * read byte method
   * @throws IOException
   * @return the byte read, or -1 at the end of the stream
   */
  public int read() throws IOException
  {
    // Single-byte reads obey the limit too, and count as one byte.
    if ((maxlength>0)&&(bytesread>=maxlength))
      return(-1);
    int res = super.read();
    if (res==-1)
      return res;
    bytesread++;
    if (notification) notifyListeners(1);
    return res;
  }

  public long skip(long len) throws IOException
  {
    long res = super.skip(len);
    // Unless forced, skips are reported only when no limit is set; skipped bytes never count
    // toward the limit.
    if (forceSkipNotification)
    {
      if (notification) notifyListeners(res);
    }
    else
    if (notification&&(maxlength==-1)) notifyListeners(res);
    return res;
  }

  protected void notifyListeners(long res)
  {
    // The listener list is used as given, so changing it during a read also changes who is told.
    if (listeners!=null)
    {
      Iterator it = listeners.iterator();
      while (it.hasNext())
        ((TransferListener)it.next()).dataRead(res);
    }
  }

  public void setMaxlength(long length)
  {
    this.maxlength=length;
  }

  public void setForceSkipNotification(boolean force)
  {
    forceSkipNotification = force;
  }

  /**
   * gets the extension of the stream
   */
  public String getExt()
  {
    return ext;
  }

  /**
   * Sets the determined extension of the stream so far
   */
  public void setExt(String ext)
  {
    this.ext = ext;
  }
}
