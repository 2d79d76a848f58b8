package com.teltario.server.snm.download;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class for download manager to execute the runnable object
 * Singleton and be called by HighPriorityDownloader and NormalPriorityDownloader
 * For commnication with HighPriorityDownloader and NormalPriorityDownloader , I use below interface
 * When one of the runnble is finished , it will notify HighPriorityDownloader and NormalPriorityDownloader to do next task
 */
public class DownloadExecutor extends ThreadPoolExecutor{
    
    /**
     * Created lazily by getInstance and cleared by a successful stop, so the next getInstance
     * after that builds a new pool.
     */
    private static DownloadExecutor sDownloadExecutor;
    private static String TAG = "DownloadExecutor";
    
    //the core settings of thread pool
    private static long KEEP_ALIVE_TIME = 0;
    /**
     * At most this many of the pool slots are offered to the high priority downloader. The rest go
     * to normal priority.
     */
    private static int MAX_HIGH = 3;
    private static int MAX_POOL_SIZE = 4 ;
    
    private ArrayList<DownloadRunnable> runningList = new ArrayList<DownloadRunnable>();
    private Object mLock = new Object();
    private int highRunningNum = 0;
    private int normalRunningNum = 0;

    //the interfaces defined as below and I register manually 
    private HighPriorityExecutorListener mHighPriorityExecutorListener = null;
    private NormalPriorityExecutorListener mNormalPriorityExecutorListener = null;
    
    /**
     * Runs from 1 up to 1001, then wraps to 0: at 1000 it becomes 1001, and the call after that
     * resets it.
     */
    private int mMarker = 0;
    
    private DownloadExecutor() {
        // Core and maximum size are both 4, so the pool stays at 4 threads and extra tasks wait in
        // the pool's own unbounded priority queue. That queue orders by natural ordering, so queued
        // runnables must be Comparable.
        super(MAX_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
        highRunningNum =0;
        normalRunningNum=0;
    }
    
    public static DownloadExecutor getInstance(){
        if (sDownloadExecutor == null){
            sDownloadExecutor = new DownloadExecutor();
        }
        return sDownloadExecutor;
    }
    
    /**
     * Register listeners
     */
    public void registerExecutorListener(ExecutorListener listener) {
        if(listener instanceof HighPriorityExecutorListener) {
            mHighPriorityExecutorListener = (DownloadExecutor.HighPriorityExecutorListener) listener;
        } else if(listener instanceof NormalPriorityExecutorListener) {
            mNormalPriorityExecutorListener = (DownloadExecutor.NormalPriorityExecutorListener) listener;
        }
    }
    
    public boolean isHighPriorityExecutorListenerExist(){
        return mHighPriorityExecutorListener != null;
    }
    
    public boolean isNormalPriorityExecutorListenerExist(){
        return mNormalPriorityExecutorListener != null;
    }
    
    
    /**
     * Unregister listeners
     */
    public void unregisterExecutorListener(ExecutorListener listener) {
        if(listener instanceof HighPriorityExecutorListener) {
            mHighPriorityExecutorListener = null;
        } else if(listener instanceof NormalPriorityExecutorListener) {
            mNormalPriorityExecutorListener = null;
        }
    }
    
    /**
     *  To record the mMarker in order to execute the priority list properly, this value will be annexed to DownloadRunnable 
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        if (r != null && runningList != null) {
            // Every submitted runnable is cast to DownloadRunnable, so any other Runnable fails
            // here on the worker thread.
            DownloadRunnable dr = (DownloadRunnable) r;
            if(mMarker > 1000) {
                mMarker = 0;
            } else {
                mMarker++;
            }
            dr.setMarker(mMarker);
            
            //synchronized the list
            synchronized (mLock) {
                runningList.add(dr);
            }
        }
        super.beforeExecute(t, r);
    }
    
    /**
     * calculate the running num of each priority 
     * @param dr
     * @param num
     */
    private synchronized void calculatePool(DownloadRunnable dr, int num) {
        // Only MAX_PRIORITY and MIN_PRIORITY are counted. Any other priority leaves both counters
        // unchanged.
        if(dr.getPriority() == Thread.MAX_PRIORITY) {
            //means high priority
            highRunningNum += num;
        } else if(dr.getPriority() == Thread.MIN_PRIORITY) {
            //means normal priority
            normalRunningNum += num;
        }
    }

    @Override
    public void execute(Runnable command) {
        // A task counts from its hand-over, so tasks still waiting for a worker hold their slot.
        calculatePool((DownloadRunnable) command, 1);
        super.execute(command);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        if (r != null && runningList != null) {
            DownloadRunnable dr = (DownloadRunnable) r;
            // The count drops before triggerExecute below, so the freed slot is already seen as
            // free.
            calculatePool(dr, -1);
            
            synchronized (mLock) {
                runningList.remove(dr);
            }
        }
        
        //when thread finished , I will trigger execute
        triggerExecute();
        
        super.afterExecute(r, t);
    }
    
    public void start() {
        // Starts work only when nothing is running. Otherwise each finishing task calls
        // triggerExecute itself.
        if(runningList != null ) {
            if(runningList.isEmpty()) {
                triggerExecute();
            }
        }
    }
    
    public boolean stop(){
        boolean stopped = false;
        // Succeeds only when nothing is running or queued, and then ends the pool's threads.
        // Otherwise it returns false and changes nothing.
        if(runningList.isEmpty() && getQueue().isEmpty()) {
            highRunningNum = 0;
            normalRunningNum = 0;
            mHighPriorityExecutorListener = null;
            mNormalPriorityExecutorListener = null;
            sDownloadExecutor = null;
            shutdown();
            stopped = true;
        }
        
        return stopped;
    }
    
    private synchronized void triggerExecute() {
        // Example: 1 high and 2 normal running uses 3 of 4. The high loop asks until one more task
        // is handed over (at most twice, i = 1, 2); the normal loop then asks only if that slot is
        // still free. Counters rise when a task is handed over, so no more tasks are asked than
        // slots are free.
        if(highRunningNum + normalRunningNum < MAX_POOL_SIZE) {
            for(int i = highRunningNum; i < MAX_HIGH && highRunningNum + normalRunningNum < MAX_POOL_SIZE; i++) {
                //ask the high priority downloader for one more task per free high slot
                if(mHighPriorityExecutorListener != null)
                    mHighPriorityExecutorListener.onFinishExecute();
            }
            
            for(int j = normalRunningNum; j < MAX_POOL_SIZE - highRunningNum; j++) {
                //ask the normal priority downloader for one more task per remaining slot
                if(mNormalPriorityExecutorListener != null)
                    mNormalPriorityExecutorListener.onFinishExecute();
            }
        }
    }
    
    interface ExecutorListener {
        public void onFinishExecute();
    }
    
    public interface HighPriorityExecutorListener extends ExecutorListener{
    }
    
    public interface NormalPriorityExecutorListener extends ExecutorListener{
    }

}
