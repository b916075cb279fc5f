package zalderex.transfer.client.core.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Queue Manager maintains a number of queues for dispatching
 * and executing the multiple transfers that take place in overall
 * transfer.
 **/
public class QueueManager implements Runnable
{
    private static final Log log = LogFactory.getLog(QueueManager.class);

    public static final String NOTIMPLEMENTED = "NOTIMPLEMENTED";
    public static final String CANNOTMAKEDIRECTORY = "CANNOTMAKEDIRECTORY";
    public static final String CANNOTRENAME = "CANNOTRENAME";
    public static final String CANNOTDELETE = "CANNOTDELETE";
    public static final String CANNOTCOPYFILE = "CANNOTCOPYFILE";
    public static final String CANNOTGETINFO = "CANNOTGETINFO";
    public static final String CANNOTLIST = "CANNOTLIST";
    public static final String CANNOTLOGOUT = "CANNOTLOGOUT";
    public static final String ITEMNOTFOUND = "ITEMNOTFOUND";
    public static final String CANNOTCANCELITEM  = "CANNOTCANCELITEM"; 
    public static final String HTTPERROR = "HTTPERROR";
    public static final String IOERROR = "IOERROR";
    
    /** Manager sleep time between loops **/
    public static int SLEEPTIME = 200;

    /** High priority value **/
    public static int HIGH=1;

    /** Normal priority value **/
    public static int NORMAL=0;
    
    /** Queue in queue identifer **/
    public static int QUEUEIN=0;

    /** Queue queue identifer **/
    public static int QUEUE=1;

    /** Queue out queue identifer **/
    public static int QUEUEOUT=2;

    /** Default size **/
    public static int DEFAULTSIZE=10;

    public static int MAXSEQ=1000;

    private static QueueManager instance=null;

    private int seq=MAXSEQ;

    //reference to queue
    private Map<Long, TransferStatus> queue=null;

    //maximum number of items in the queue
    private int queuesize=DEFAULTSIZE;

    //reference to queue in queue
    private Map<Long, TransferStatus> queuein=null;

    //reference to queue out queue
    private Map<Long, TransferStatus> queueout=null;

    //Handle stopping thread
    private volatile boolean destroy=true;

    //Handle suspending/resuming of queue processing
    private volatile boolean suspend=false;

    //The current dispatcher thread; an older one ends at its next loop check
    private volatile Thread thread=null;

    /**
     * Each queue is a synchronized TreeMap. Iteration goes in ascending item-id order, which is
     * arrival order with HIGH items first.
     */
    private QueueManager()
    {
        queue=Collections.synchronizedMap(new TreeMap<Long, TransferStatus>());
        queuein=Collections.synchronizedMap(new TreeMap<Long, TransferStatus>());
        queueout=Collections.synchronizedMap(new TreeMap<Long, TransferStatus>());
    }

    /**
     * This is the single shared manager. Every proxy uses the same three queues, so a reset by one
     * caller empties items that belong to the others.
     */
    public static synchronized QueueManager getInstance()
    {
        if (instance==null)
        {
            instance=new QueueManager();
        }

        // A destroyed or first-time instance gets a new dispatcher thread each time it is fetched.
        // Calling setDestroy(true) therefore ends the current thread at its next loop check, and
        // the next getInstance() starts another thread, which replaces the old one even when the
        // old one has not yet seen the flag.
        if (instance.getDestroy()==true)
        {
            instance.setDestroy(false);
            instance.setSuspend(false);
            instance.startThread();
        }
        
        return instance;
    }

    /**
     * Sets the number of transfers that are concurrently executing in 
     * the <code>queue</code>
     * @param queuesize the number of transfers
     **/
    public synchronized void setConcurrency(int queuesize)
    {
        // A zero or negative concurrency falls back to DEFAULTSIZE and never stops dispatching.
        if (queuesize>0)
        {
            this.queuesize=queuesize;
        }
        else
        {
            this.queuesize=DEFAULTSIZE;
        }
    }

    private void startThread()
    {
        log.info("QueueManager started - Sleep time: "+SLEEPTIME);
        thread=new Thread(this);
        thread.start();
    }

    /**
     * Retrieves the concurrency of this and thus the queue
     **/
    public int getConcurrency()
    {
        return queuesize;
    }

    /**
     * Adds a transfer item to the manager queue
     * @param tc transfer controller instance
     * @param priority priority level
     **/
    public synchronized long add(TransferController tc, int priority)
    {
        synchronized(queuein)
        {      
            TransferStatus ts=new TransferStatus(tc);

            // Item ids are the current time in milliseconds times MAXSEQ plus a rolling sequence,
            // so the TreeMap keys sort by arrival time. For example, a time of 1,700,000,000,000
            // ms and seq 5 give 1,700,000,000,000,005.
            long itemid=System.currentTimeMillis()*MAXSEQ;

            // seq starts at MAXSEQ, so the first add wraps it to 0. It cycles from 0 to 999, which
            // keeps ids unique only while fewer than 1000 items are added in the same millisecond.
            seq++;
            if (seq>=MAXSEQ)
            {
                seq=0;
            }

            itemid=itemid+seq;

            if (priority==HIGH)
            {
                // Subtracting 10,000,000 moves the id back by 10,000 ms of time. A HIGH item
                // therefore sorts ahead of NORMAL items added within the previous ten seconds, and
                // the dispatcher takes keys in ascending order.
                itemid=itemid-10000000;
            }

            Long lid=new Long(itemid);

            //place in queue in
            queuein.put(lid, ts);

            log.debug(String.valueOf(lid.longValue())+" added to queuein");

            return itemid;
        }
    }

    /**
     * Adds a transfer item to the queue manager
     * @param controller the controller responsible for the transfer
     **/
    public synchronized long add(TransferController controller)
    {
        return add(controller, NORMAL);        
    }    

    /**
     * Cancels the specified item (by id) in the queue
     * @param itemid the item
     * @param force true indicates to cancel an item whatever its state; otherwise, false
     * @exception ClientException thrown for errors
     **/
    public synchronized void cancelItem(long itemid, boolean force) throws ClientException
    {
        
        // getStatus throws ITEMNOTFOUND if the id is in none of the three queues, so an unknown id
        // never reaches cancel().
        TransferStatus ts=getStatus(itemid);

        TransferController tc=ts.getController();

        // Without force, an item that is actively uploading, downloading or compressing is refused
        // with CANNOTCANCELITEM, and the message carries the status code. Any other state is
        // cancelled.
        if (force==false)
        {
            //See if transfer is UPLOADING/DOWNLOADING/COMPRESSING
            if (ts.getStatus()==TransferStatus.UPLOADING)
            {
                throw new ClientException(CANNOTCANCELITEM, String.valueOf(TransferStatus.UPLOADING));
            }
            else
            if (ts.getStatus()==TransferStatus.DOWNLOADING)
            {
                throw new ClientException(CANNOTCANCELITEM, String.valueOf(TransferStatus.DOWNLOADING));
            }
            else
            if (ts.getStatus()==TransferStatus.COMPRESSING)
            {
                throw new ClientException(CANNOTCANCELITEM, String.valueOf(TransferStatus.COMPRESSING));
            }
            else
            {
                tc.cancel();
            }
        }
        else
        {
            tc.cancel(); 
        }

        log.debug(String.valueOf(itemid)+" cancelled"); 
    }

    /**
     * Retrieves the number of items in the particular queue specified
     * @return -1 if the queue is unknown
     * @param type the queue type
     **/
    public synchronized int getQueueSize(int type)
    {
        if (type==QUEUEIN)
        {
            return queuein.size();
        }
        else
        if (type==QUEUE)
        {
            return queue.size();
        }
        else 
        if (type==QUEUEOUT)
        {
            return queueout.size();
        }

        // A type other than QUEUEIN, QUEUE or QUEUEOUT returns -1 instead of throwing.
        return -1;
    }    

    /**
     * Retrieves a list of items for the particular queue specified
     * @param type the queue type
     **/
    public synchronized List<Long> getQueueItems(int type)
    {
        // The keys are copied while the map's lock is held, so callers get a snapshot and
        // iterating it never races the dispatcher.
        List<Long> list=new ArrayList<Long>();

        if (type==QUEUEIN)
        {
            synchronized(queuein)
            {
                Set<Long> items=queuein.keySet();

                for (Long item : items)
                {
                    list.add(item);
                }                
            }
        }
        else
        if (type==QUEUE)
        {
            synchronized(queue)
            {
                Set<Long> items=queue.keySet();

                for (Long item : items)
                {
                    list.add(item);
                }           
            }     
        }
        else
        if (type==QUEUEOUT)
        {
            synchronized(queueout)
            {
                Set<Long> items=queueout.keySet();

                for (Long item : items)
                {
                    list.add(item);
                }          
            }      
        }

        return list;
    }

    /**
     * Resets the manager queues (ie. empties all the items
     * currently in the queues) (blocking method)
     **/
    public synchronized void reset()
    {
        queuein.clear();
        queue.clear();
        queueout.clear();
    }

    /**
     * Retrieves the particular <code>TransferStatus</code> class associated with the
     * <code>itemid</code> supplied.
     * @param itemid the item id of the associated item
     * @exception ClientException thrown for errors
     * @return the <code>TransferStatus</code> instance identified by <code>itemid</code>
     **/
    public synchronized TransferStatus getStatus(long itemid) throws ClientException
    {
        TransferStatus ts=lookup(itemid);

        if (ts!=null)
        {
            return ts;
        }

        throw new ClientException(ITEMNOTFOUND);
    }

    private TransferStatus lookup(long itemid)
    {
        TransferStatus ts=null;

        // The queues are searched from in, to main, to out. An item being moved between queues may
        // briefly be found in either one.
        ts=queuein.get(new Long(itemid));

        if (ts==null)
        {
            ts=queue.get(new Long(itemid));
        }

        if (ts==null)
        {
            ts=queueout.get(new Long(itemid));
        }

        return ts;
    }

    /**
     * Implementation of Runnable run() method.
     * Moves items down the various queues (i.e. from in to main, main to out)
     * and kicks off transfers within the main queue based on priority and
     * while adhering to the queuesize if set
     **/
    public void run()
    {                
        // Each tick first moves items from queuein into free slots of the main queue, then starts
        // or retires main-queue items, and then sleeps SLEEPTIME ms.
        while (this.destroy==false && thread==Thread.currentThread())
        {
            if (suspend==false)
            {
                // The size is read without holding the queuein lock. This only decides whether it
                // is worth trying to fill free slots, and the loop below checks again.
                int cqsize=queue.size();

                if (cqsize<queuesize)
                {
                    //Get the next items in line on the queue in
                    synchronized(queuein)
                    {
                        if (queuein.size()>0)
                        {
                            ArrayList<Long> gclist=new ArrayList<Long>(queuesize);

                            Set<Long> keys=queuein.keySet();
                            for (Long key : keys)
                            {
                                // The free slots are checked again for each key so that one pass
                                // never fills the main queue beyond queuesize.
                                if ((queuesize-queue.size())>0)
                                {
                                    TransferStatus ts=queuein.get(key);

                                    gclist.add(key);

                                    //Place on queue
                                    queue.put(key, ts);
                                }
                                else
                                {
                                    //Full
                                    break;
                                }
                            }

                            // Keys are removed only after the loop, because removing from a map
                            // while iterating its key set would break the iteration.
                            if (gclist.size()>0)
                            {                        
                                //cleanup at once instead of changing map while iterating
                                for (Long key : gclist)
                                {
                                    queuein.remove(key);
                                }

                                //gc collection
                                gclist.clear();
                                gclist=null;
                            }
                        }
                    }
                }

                //Execute items in the queue
                synchronized(queue)
                {
                    if (queue.size()>0)
                    {
                        ArrayList<Long> gclist=new ArrayList<Long>(queuesize);

                        Set<Long> keys=queue.keySet();
                        for (Long key : keys)
                        {
                            TransferStatus ts=queue.get(key);

                            // A WAITING item is started once. begin() sets its status to PENDING,
                            // so later ticks do not start it again.
                            if ((ts.getStatus()==TransferStatus.WAITING))
                            {
                                ts.begin();
                            }
                            else
                            if ((ts.getStatus()==TransferStatus.COMPLETED) ||
                               (ts.getStatus()==TransferStatus.FAILED) ||
                               (ts.getStatus()==TransferStatus.CANCELLED) ||
                               (ts.getStatus()==TransferStatus.CRCFAILED) ||
                               (ts.getStatus()==TransferStatus.RESUMEFAILED) ||
                               (ts.getStatus()==TransferStatus.UNKNOWN))
                            {
                                //Used for garbage collection, cannot alter map
                                gclist.add(key);

                                 //Place on queue out for clean up
                                queueout.put(key, ts);

                                log.debug(String.valueOf(key)+" added to queueout with status "+ts.getStatus());
                            }
                        }

                        if (gclist.size()>0)
                        {
                            //cleanup
                            for (Long key : gclist)
                            {
                                queue.remove(key);
                            }
                            //gc collection
                            gclist.clear();
                            gclist=null;
                        }
                    }
                }
            }
            else
            {
                log.debug("Suspended");
            }

            // An interrupt is only logged. The loop ends only when destroy is set or a newer thread
            // has replaced this one.
            try
            {
                //Wait for a tick
                Thread.sleep(SLEEPTIME);
            }
            catch(InterruptedException e)
            {
                log.error(e);
            }
        }
    }

    public void setDestroy(boolean destroy)
    {
        this.destroy=destroy;
    }

    public boolean getDestroy()
    {
        return destroy;
    }

    public boolean isSuspend()
    {
        return suspend;
    }

    public void setSuspend(boolean suspend)
    {
        this.suspend = suspend;
    }
}
