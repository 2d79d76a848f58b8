/*
 * Wraps one data-provider request as an AsyncTask whose background step only sets up a
 * HandlerThread, a handler and its messenger, then releases a latch. The manager starts the task,
 * blocks in getTaskDpMessenger until that latch opens and sends the request to the returned
 * messenger. destroy later quits the thread's looper and calls the completion listener.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Messenger;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DataProviderTask extends AsyncTask<Object, Integer, Object> {
    private Messenger mDpTaskMessenger;
    private DataProviderHandler mDpTaskHandler;
    private Messenger mAppMessenger;
    private Messenger mCFSTaskMessenger;
    private int mMsgWhat;
    private Bundle mData;
    private ContentResolver mContentResolver = null;
    private Context mContext = null;
    private CountDownLatch latch = new CountDownLatch(1);
    private HandlerThread mHandlerThread;
    public isTaskRunningListener taskRunningListener;

    public DataProviderTask(Messenger AppMessenger, Messenger CFSMessenger,
                            ContentResolver ContentResolver, Context Context, int MsgWhat, Bundle Data) {
        mAppMessenger = AppMessenger;
        mCFSTaskMessenger = CFSMessenger;
        mContentResolver = ContentResolver;
        mContext = Context;
        mData = Data;
        mMsgWhat = MsgWhat;
    }

    public void setOnTaskComplete(isTaskRunningListener taskRunningListener) {
        this.taskRunningListener = taskRunningListener;
    }

    /**
     * Blocks until doInBackground has built the messenger. The loop rechecks the field after each
     * wake, and once the latch is at zero, await returns at once.
     */
    public Messenger getTaskDpMessenger() throws InterruptedException {

        while (mDpTaskMessenger == null) {
            latch.await();
        }
        return mDpTaskMessenger;
    }

    public int getMsgWhat() {
        return mMsgWhat;
    }

    public Bundle getData() {
        return mData;
    }

    public HandlerThread getHandlerThread() {
        return mHandlerThread;
    }

    /**
     * Must run after doInBackground, which assigns mHandlerThread. The 0 passed on reaches the
     * manager's listener, which frees the slot and removes the task from the queue.
     */
    public void destroy() {
        if (mHandlerThread.getLooper() != null) {
            Log.d("DataProviderTask", "HandlerThread quit");
            mHandlerThread.getLooper().quit();
        }
        if (taskRunningListener != null) {
            taskRunningListener.onTaskFinsh(0);
        }
    }

    public interface isTaskRunningListener {
        /**
         * Executed after the task is finished.
         */
        public void onTaskFinsh(int hasAuth);
    }

    /**
     * Runs on an executor thread and returns at once; the handler thread lives on until destroy
     * quits its looper. The countdown comes last, so a waiter never receives the messenger before
     * the handler is wired to the app messenger.
     */
    @Override
    protected Object doInBackground(Object... arg0) {
        Log.d("DataProviderTask", "new task name:" + Thread.currentThread().getName() + "; id :" + Thread.currentThread().getId());

        mHandlerThread = new HandlerThread("DataProviderTask");
        mHandlerThread.start();
        mDpTaskHandler = new DataProviderHandler(mCFSTaskMessenger, mContentResolver, mContext, this);
        mDpTaskMessenger = new Messenger(mDpTaskHandler);
        mDpTaskHandler.setAppMessenger(mAppMessenger, mDpTaskMessenger);
        latch.countDown();

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }
}
