package zalderex.transfer.client.core.queue;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The TransferControllerProxy class is a TransferController that acts as a
 * proxy between the transfer technology (ie. FileTransfer, FTPTransfer, etc.)
 * and the client, in such a way that this implementation will separate each
 * transfer as a seperate transfer with the client being bound directly to the
 * controller.
 *
 * This is mainly used for multi-file/folder uploads where the client does not
 * need/want to know about each transfer controller involved (ie. they want this
 * all to appear as a single overall transfer that appears to be happening
 * simultaneously)
 *
 * The proxy will place each transfer in seperate TransferControllers that will
 * be placed on a queue such that they can be processed one after the other or
 * concurrently up to the set concurrency limit.
 *
 * @see QueueManager
 */
public class TransferControllerProxy extends AbstractTransferController
{
    private static final Log log = LogFactory.getLog(TransferControllerProxy.class);
    
    protected boolean cancelled=false;
    
    //List of itemids associated with this transfer
    private List<Long> transferControllerItems=null;
    
    //QueueManager responsible for queuing and dispatching transfers
    private QueueManager queueManager=null;

    //Dictates whether this proxy should initiate cancelling of all remaining parallel transfers on failure
    private boolean cancelOverallOnFailure=false;
    
    //Indicates if the transferDone() event has been notified
    private boolean transferDoneNotified=false;
    
    public TransferControllerProxy()
    {
         queueManager=QueueManager.getInstance();
         transferControllerItems=new ArrayList<Long>();
    }
    
    /**
     * @see TransferController
     */
    public Object execute() throws ClientException
    {
       return null;
    }
    
    /**
     * @see TransferController
     */
    public void begin()
    {
        transferDoneNotified=false;
        
        // Only the exact text "true", in any letter case, turns on cancelling sibling transfers
        // after a failure. A missing value or any other value turns it off.
        String cancelOverAllOnFail=getRawConf().getProperty("cancelparalleltransfersonfailure");
              
        if ((cancelOverAllOnFail!=null) && (cancelOverAllOnFail.equalsIgnoreCase("true")))
        {
            cancelOverallOnFailure=true;
        }
        else
        {
            cancelOverallOnFailure=false;
        }
        
        // WAITING_STATUS means the items are still being queued. While it holds, dumpQueueDetails,
        // isOverallTransferDone and getTransfersWithStatus skip their work, so an early callback
        // cannot report the transfer as done before all items are added.
        setStatus(WAITING_STATUS);

        //We suspend queuing while we populate queue
        queueManager.setSuspend(true);
        
        queueManager.reset();
        
        transferControllerItems.clear();
        
        cancelled=false;
        
        List items=null;
        
        //Create a holder that will represent this transfer with all it's files
        try
        {            
           items=getAllowedSourceFiles();
           
           //Notify listeners
            notifyTransferTriggered(items);
        }
        catch(ClientException e)
        {
            log.debug(e);

            for (TransferListener listener : (List<TransferListener>)getTransferListeners())
            {
                listener.transferFailed(e); 
            }            
            
            log.info("Upload failed - Files requirements");            
        }
        
        //If allowed sources is valid, traverse items and queuing as necessary
        if ((cancelled==false) && (items!=null) && (items.size()>0))
        {            
            try
            {
                Iterator<String> iter=getSource().iterator();

                while(iter.hasNext()==true && cancelled==false)
                {
                    File file=new File(iter.next());

                     //Handle directory
                     if (file.isDirectory())
                     {
                        // subDirToKeep is the selected directory's parent path. For /home/u/docs,
                        // the full length is 14 and the name length is 4, so the substring is
                        // /home/u/ and the name docs stays in the paths sent for the transfer.
                        int partToTrim=file.getAbsolutePath().length();
                        int len=file.getName().length();
                        String subDirToKeep=file.getAbsolutePath();
                        
                        if (len<=partToTrim)
                        {
                           subDirToKeep=file.getAbsolutePath().substring(0, partToTrim-len);
                        }
                         
                        recurseProcess(file, 0, getMaxDepth(), subDirToKeep);
                     }
                     else
                     {
                       process(file, null);
                     }
                }            
            }
            catch(ClientException e)
            {
                log.debug(e);

                notifyTransferFailed(e);
            }
        }
                   
        if (items!=null)
        {
            log.info("Items added: "+items.size());
        }

        //Allow dispatching of queued items
        queueManager.setSuspend(false);
        
        setStatus(RUNNING_STATUS);
    }
    
    /**
     * Processes the supplied directory (i.e. recurses into its sub directories)
     * @param dir the directory to search
     * @param currentdepth the depth within the hierachy it is currently examining
     * @param maxdepth the depth to recurse to
     * @param subDirToKeep the parent directory within the hierachy to keep
     * @exception ClientException throw for errors
     */
    protected void recurseProcess(File dir, long currentdepth, long maxdepth, String subDirToKeep) throws ClientException
    {                     
        File[] files=dir.listFiles();
        
        if (files!=null && files.length>0)
        {        
           for (int i=0; i<files.length; i++)
           {
              File f=files[i];
              
              if (f.isDirectory())
              {                  
                 //Continue depth search unless depth has been exceeded
                 if (maxdepth>-1)
                 {
                    if ((currentdepth+1)<=maxdepth)
                    {                    
                       recurseProcess(f, currentdepth+1, maxdepth, subDirToKeep);
                    }
                 }
                 else
                 {                
                    recurseProcess(f, currentdepth+1, maxdepth, subDirToKeep);
                 }
             }
              else
              {                     
                 process(f, subDirToKeep);
              }
            }
            
        }
        else
        {
            // A directory with no entries, or one that cannot be listed, is queued as an item of
            // its own only when the "emptydirectory" dynamic parameter is "true".
            if (isEmptyDirectoryAllowed()==true)
            {
                process(dir, subDirToKeep);
            }
        }
    }
    
    /**
     * Processes the supplied file
     * @param f the file to process
     * @param subDirToKeep identifies the parent sub directory path to retain
     * @exception ClientException for errors when creating transfer items
     **/
    protected void process(File f, String subDirToKeep) throws ClientException
    {
       if (isAllowed(f)==false)
       {
          return;
       }            

       // Once cancelled, later files are skipped, so a cancel during the walk stops new items from
       // being queued.
       if (cancelled==true)
       {
          return;
       }

       //Build client for this file
       TransferController controller=getRawConf().getTransferController(null);

       //Create proxy to act between the new transfer controller and the real one
       ProgressProxy pp=new ProgressProxy();
       
       controller.addTransferListener(pp);
       controller.addSplitListener(pp);

       //Set the file being processed in this iteration
       List<String> files=new ArrayList<String>(1);
       files.add(f.getAbsolutePath());
       controller.setSource(files);

       // rootdir is set only for files found inside a selected directory. A file selected directly
       // is passed with null and gets no rootdir.
       if ((subDirToKeep!=null) && (subDirToKeep.length()>0))
       {
          controller.getParameters("dynamic").put("rootdir", subDirToKeep);
       }
        
       //Add item to queue       
       long itemid=queueManager.add(controller);
        
       transferControllerItems.add(itemid);                     
    }

    /**
     * @see TransferController
     */
    public void cancel()
    {
        // The flag is set first so that ProgressProxy drops later progress events. Every item is
        // then cancelled with force, even ones that are actively transferring.
        cancelled=true;
        
        //Cancel all the transfers as best as possible from queue
        synchronized(transferControllerItems)
        {          
            for (Long transferControllerItem : transferControllerItems)
            {
               try
               {
                  queueManager.cancelItem(transferControllerItem, true);
               }
               catch(ClientException e)
               {
                  log.debug(e);
               }
            }
        }
    }

    private void notifyTransferTriggered(List files)
    {
        synchronized(queueManager)
        {            
            for (TransferListener listener : (List<TransferListener>)getTransferListeners())
            {
                listener.transferTriggered(files, TransferListener.UPLOAD);
            }
        }
    }

    private void notifyTransferDone(List list)
    {
        //Ensure we only notify of transfer done once
        synchronized(queueManager)
        {
            if (transferDoneNotified==false)
            {            
                for (TransferListener listener : (List<TransferListener>)getTransferListeners())
                {
                   listener.transferDone(list);
                }

                transferDoneNotified=true;
            }
        }
    }
    
    private void notifyTransferStarted(Object source)
    {            
        File holder=null;

        if (source instanceof File)
        {
            holder=(File)source;
        }
        else
        {
            holder=new File((String)source);
        }
        
        synchronized(queueManager)
        {
            //Notify the individual transfers that a transfer has begun
            for (TransferListener listener : (List<TransferListener>)getTransferListeners())
            {
                // Only a source that is a regular file produces transferStarted. Directories, such
                // as empty-directory items, stay silent.
                if (holder.isFile())
                {
                   listener.transferStarted(holder, holder.length());
                }
            }
        }
    }

    private void notifyTransferCompleted(Object source, byte[] response)
    {            
        File holder=null;

        if (source instanceof File)
        {
            holder=(File)source;
        }
        else
        {
            holder=new File((String)source);
        }
        
        synchronized(queueManager)
        {
            //Notify the individual transfers that a transfer has completed
            for (TransferListener listener : (List<TransferListener>)getTransferListeners())
            {
                if (holder!=null)
                {
                   listener.transferCompleted(source, response);
                }                
            }
        }
        
        dumpQueueDetails();
    }

    private void notifyDataRead(long len)
    {
        //Notify the individual transfer the current buffer amount
        for (TransferListener listener : (List<TransferListener>)getTransferListeners())
        {
            listener.dataRead(len);
        }
    }
        
    private void notifyTransferCancelled()
    {
        synchronized(queueManager)
        {
            for (TransferListener listener : (List<TransferListener>)getTransferListeners())
            {
               listener.transferCancelled();
            }
        }
    }

    private void notifyTransferFailed(ClientException e)
    {
        synchronized(queueManager)
        {
           for (TransferListener listener : (List<TransferListener>)getTransferListeners())
           {
               listener.transferFailed(e);
           }
        }
    }
    
    /**
     * Logs the progress of the transfers currently processing within
     * the queue manager and returns their files
     **/
    private List<File> dumpQueueDetails()
    {
        List<File> results=new ArrayList<File>();
            
        //Skipped while the items are still being queued
        if (getStatus()!=WAITING_STATUS)
        {
            synchronized(transferControllerItems)
            {
                for (Long itemid : transferControllerItems)
                {
                    try
                    {
                       TransferStatus ts=queueManager.getStatus(itemid.longValue());
                       
                       // Each queued controller was given exactly one source path in process(), so
                       // index 0 is that item's file.
                       String path=(String)ts.getController().getSource().get(0);
                       
                       log.debug(path+" = "+ts.getRate()+"%");
                       
                       results.add(new File(path));
                    }
                    catch(ClientException e)
                    {
                       log.debug(e);
                    }
                }
            }
        }
        
        return results;
    }
    
    private boolean isOverallTransferDone()
    {
       boolean ret=false;
       
       //Skipped while the items are still being queued
       if (getStatus()!=WAITING_STATUS)
       {
          synchronized(transferControllerItems)
          {         
            //Check how many transfers are currently still processing
            int len=transferControllerItems.size();

            for (Long itemid : transferControllerItems)
            {
                try
                {
                    TransferStatus ts=queueManager.getStatus(itemid.longValue());

                    // An item counts as finished under the same terminal statuses the dispatcher
                    // uses to move it to queueout. An item whose lookup fails is not counted and
                    // keeps the total from reaching zero.
                    if ((ts.getStatus()==TransferStatus.COMPLETED) ||
                       (ts.getStatus()==TransferStatus.FAILED) ||
                       (ts.getStatus()==TransferStatus.CANCELLED) ||
                       (ts.getStatus()==TransferStatus.CRCFAILED) ||
                       (ts.getStatus()==TransferStatus.RESUMEFAILED) ||
                       (ts.getStatus()==TransferStatus.UNKNOWN))
                    {              
                        len--;
                    }
                }
                catch(ClientException cex)
                {
                  log.debug(cex);
                }
            }

            // With no items at all, len starts at 0, so an empty transfer counts as done.
            if (len<=0)
            {
                ret=true;
            }
         }
       }
        
       return ret;
    }
    
    private int getTransfersWithStatus(int status)
    {
       int total=0;
       
       //Skipped while the items are still being queued
       if (getStatus()!=WAITING_STATUS)
       {
           synchronized(transferControllerItems)
           {
                for (Long itemid : transferControllerItems)
                {
                    try
                    {
                        TransferStatus ts=queueManager.getStatus(itemid.longValue());

                        if (ts.getStatus()==status)
                        {              
                            total++;
                        }
                    }
                    catch(ClientException cex)
                    {
                      log.debug(cex);
                    }
                }
            }
       }
       
       return total;
    }

    
    /**
     * Indicates whether empty directories are allowed to be transfered
     **/
    public boolean isEmptyDirectoryAllowed()
    {
       boolean ret=false;
       
       String allowed=(String)getParameters("dynamic").get("emptydirectory");

       if ((allowed!=null) && (allowed.equalsIgnoreCase("true")))
       {
          ret=true;
       }
       
       return ret;
    }
    
    /**
     * Represents a proxy between the individual transfer controllers and 
     * the client callback
     **/
    class ProgressProxy implements TransferListener, SplitListener
    {
       File f=null;
       long chunkamount=-1;
       long currchunk=0;
       boolean failed=false;
       long bytessent=0;
       long filesize=-1;

        public ProgressProxy()
        {
        }

        public void transferTriggered(List files, int type)
        {
            chunkamount=-1;
            currchunk=0;
            bytessent=0;
            filesize=-1;

            if (files!=null && files.size()>0)
            {
              this.f=(File)files.get(0);

              if (this.f!=null)
              {
                  filesize=this.f.length();
              }
            }
        }

        public void transferStarted(Object file, long size)
        {
            if (cancelled==false)
            {
               notifyTransferStarted(file);
            }
        }

        public void dataRead(long len)
        {
            if (cancelled==false)
            {
               bytessent+=len;
               
               // Progress is passed on only while the running total stays within the file size
               // taken at trigger time. Bytes beyond it, which can come from retries or protocol
               // overhead, are dropped, and nothing is passed on when the size is unknown (-1).
               if (filesize!=-1)
               {
                    if (bytessent<=filesize)
                    {
                        notifyDataRead(len);
                    }
               }
            }
        }

        public void transferCompleted(Object file, byte[] response)
        {
            if ((cancelled==false) && (failed==false))
            {
               // When a file is split into more than one chunk, completion is passed on only after
               // the last chunk number has been reported through splitCompleted.
               if (chunkamount>1)
               {
                  if (currchunk==chunkamount)
                  {
                     notifyTransferCompleted(file, response);
                  }
               }
               else
               {
                  notifyTransferCompleted(file, response);
               }
            }
        }

        public void transferCancelled()
        {
            notifyTransferCancelled();
        }

        public void transferFailed(ClientException e)
        {
            failed=true;
            
            // With cancelparalleltransfersonfailure on, one file failing cancels every sibling
            // item. After that, cancelled suppresses their progress events.
            if (cancelOverallOnFailure==true)
            {
                cancel();
            }
            
            notifyTransferFailed(e);
        }

        public void transferDone(List files)
        {
            //Only notify when the overall transfer is completed
            if ((cancelled==false) && (failed==false) && (isOverallTransferDone()==true))
            {
               List done=dumpQueueDetails();               
               int numcompleted=getTransfersWithStatus(TransferStatus.COMPLETED);
               
               log.info("Overall transfer done ("+numcompleted+"/"+done.size()+" files completed"+")");               
               
               notifyTransferDone(done);
            }
        }   
      
      public void splitTriggered(Object obj, long size, long max, long chunks, String base)
      {        
         chunkamount=chunks;         
      }
      
      public void splitStarted(int chunkNum, long chunkSize)
      {
         
      }
      
      public void dataSplit(long bytes)
      {
         
      }
      
      public void splitCompleted(int chunkNum)
      {
         currchunk=chunkNum;
      }
      
      public void splitFailed(int chunkNum, ClientException e)
      {
         
      }
        
    }
    
}
