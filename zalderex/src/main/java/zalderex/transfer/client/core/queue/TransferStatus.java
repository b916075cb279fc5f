/*
 * Tracks one queued transfer for the queue dispatcher. The constructor registers the object as
 * both transfer and compress listener on its controller, so the controller's callbacks drive its
 * status, byte count, size and timing. The dispatcher calls begin() on WAITING items and moves an
 * item out of the main queue once a callback leaves it COMPLETED, FAILED, CANCELLED, CRCFAILED,
 * RESUMEFAILED or UNKNOWN. transferTriggered fixes the direction, so a later transferStarted
 * reports UPLOADING or DOWNLOADING.
 */
package zalderex.transfer.client.core.queue;

import java.io.File;
import java.util.List;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains the status associated with a single transfer (*NOT* file, an 'overall' 
 * transfer which includes multi-file & folder uploads/downloads)
 **/
public class TransferStatus implements TransferListener, CompressListener
{
    public final static int UNKNOWN=-1;
    
    public final static int WAITING=0;
    
    public final static int COMPLETED=1;
    
    public final static int CANCELLED=2;
    
    public final static int FAILED=3;
    
    public final static int UPLOADING=4;
    
    public final static int DOWNLOADING=5;
    
    public final static int CRCFAILED=6;
        
    public final static int RESUMEFAILED=7;
    
    public final static int PENDING=8;
    
    public final static int COMPRESSING=9;
    
    private long load=0;
    
    private long size=0;
    
    /**
     * Start time in milliseconds while a transfer or compression runs; every terminal callback
     * sets it back to -1.
     */
    private long time=-1;
    
    /**
     * Last computed elapsed value; it is refreshed only when the getter runs while time is
     * positive.
     */
    private long elapsed=-1;
    
    private int status=WAITING;
    
    private String extstatus=null;
    
    /**
     * Starts as true, so a transferStarted with no prior transferTriggered reports UPLOADING.
     */
    private boolean isupload=true;
    
    private TransferController controller=null;
    
    private static final Log log = LogFactory.getLog(TransferStatus.class);
    
    public TransferStatus(TransferController controller)
    {
        this.controller=controller;
        this.controller.addTransferListener(this);
        this.controller.addCompressListener(this);
        load=0;
        size=0;
        time=-1;
        elapsed=-1;
        status=WAITING;
        extstatus=null;
    }
    
    public TransferController getController()
    {
        return controller;
    }

    public void begin()
    {
        // The status becomes PENDING before controller.begin(), so a transfer that begin runs to
        // its end on this thread keeps the terminal status set by its callbacks.
        status=PENDING;
        controller.begin();
    }

    public long getBytesTransferred()
    {
        return load;
    }

    public void setStatus(int s)
    {        
        status=s;
    }
    
    public long getSize()
    {
        return size;
    }
    
    public long getElapsedTimeInMilliseconds()
    {
        //If time has been set, calculate elapsed
        if (time>0)
        {
            // Started at 10000 and read at 11500 gives 1500. After a terminal callback, time is -1
            // and the last cached value is returned (0 if never read).
            this.elapsed=System.currentTimeMillis()-time;
        }
        
        return elapsed;
    }
    
    public int getRate()
    {
        // Float division avoids integer truncation: load 250 of size 1000 gives 25.0, rounded to
        // 25. With size and load both 0 the result is NaN, which Math.round turns into 0.
        float t=(load*100.0F)/size;

        return Math.round(t);
    }

    public int getStatus()
    {        
        return status;
    }
    
    public String getExtendedStatus()
    {
        return extstatus;
    }

    public void transferTriggered(List files, int type)
    {
        // Any type other than TransferListener.UPLOAD counts as a download.
        if (type==UPLOAD)
        {
            isupload=true;
        }
        else
        {
            isupload=false;
        }
    }

    public void transferStarted(Object file, long size)
    {
        // A restart resets the byte count, so getRate measures only the current run.
        this.size=size;
        this.load=0;
        
        if (isupload==true)
        {
            status=UPLOADING;
        }
        else
        {
            status=DOWNLOADING;
        }
        
        time=System.currentTimeMillis();
        elapsed=0;
    }

    public void dataRead(long len)
    {
        // Negative lengths are ignored, so load never decreases.
        if (len>-1)
        {
            load=load+len;
        }
    }

    public void transferCancelled()
    {
        status=CANCELLED;
        time=-1;
    }

    public void transferCompleted(Object file, byte[] response)
    {
        status=COMPLETED;        
        time=-1;

        if (file instanceof File)
        {
            extstatus=((File)file).getAbsolutePath();
        }
        else
        {
            extstatus=(String)file;
        }
    }

    public void transferDone(List files)
    {
            
    }

    public void transferFailed(ClientException e)
    {   
        time=-1;
        
        extstatus=null;
        
        if (e!=null)
        {
            extstatus=e.getExtMessage();
        }
        
        status=FAILED;        
    }
    
    public void compressStarted(Object f, long initialsize)
    {
        this.size=initialsize;
        this.load=0;        
        // COMPRESSING makes QueueManager.cancelItem refuse a cancel unless it is forced.
        status=COMPRESSING;
        
        time=System.currentTimeMillis();
        elapsed=0;
    }
	
    public void dataCompressed(long bytes)
    {
        
    }
    
    public void compressCompleted(Object f, long finalsize)
    {
        // The dispatcher treats COMPLETED as finished, so the item leaves the main queue at its
        // next pass.
        status=COMPLETED;
        time=-1;       
    }
    
    public void compressCancelled()
    {
        status=CANCELLED;
        time=-1;
    }
    
    public void compressFailed(ClientException e)
    {
        status=FAILED;
        time=-1;
        extstatus=e.getExtMessage();
    }
    
    public String toString()
    {
        StringBuffer ret=new StringBuffer();
        // The fields are joined by "|", for example "1|500|-1|1000|/data/a.txt". The elapsed
        // getter call may refresh the cached elapsed value.
        ret.append(getStatus()).append("|");
        ret.append(getBytesTransferred()).append("|");
        ret.append(getElapsedTimeInMilliseconds()).append("|");
        ret.append(getSize()).append("|");
        
        if (getExtendedStatus()!=null)
        {
            ret.append(getExtendedStatus());
        }
        
        return ret.toString();
    }
}
