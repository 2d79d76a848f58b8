/*
 * Wraps one cloud request as an AsyncTask that keeps the request MsgObj and the Messenger to
 * answer. The owning handler and key are set from inside the package; when the background work
 * ends, onPostExecute, which AsyncTask runs on the main thread, reports the task back to that
 * handler.
 */
package com.teltario.service.cloudstorage;

import android.os.AsyncTask;
import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;

/**
 * One request to a cloud, run by its CloudHandler on a worker thread. Subclasses do the work in
 * doInBackground and call super.onPostExecute, which tells the handler that the task is done.
 */
public abstract class CloudTask extends AsyncTask<Object, Object, Object> {
    private final MsgObj mMsgObj;
    private final Messenger mReplyTo;
    private boolean mIsDuplicateTask = false;
    CloudHandler mHandler;
    String mKey;

    public CloudTask(MsgObj msgObj, Messenger replyTo) {
        mMsgObj = msgObj;
        mReplyTo = replyTo;
    }

    public MsgObj getMsgObj() {
        return mMsgObj;
    }

    public Messenger getReplyToMessenger() {
        return mReplyTo;
    }

    /** True for a thumbnail request queued while the same thumbnail is still being fetched. */
    public boolean getIsDuplicateTask() {
        return mIsDuplicateTask;
    }

    void setIsDuplicateTask(boolean isDuplicateTask) {
        mIsDuplicateTask = isDuplicateTask;
    }

    @Override
    protected abstract Object doInBackground(Object... params);

    @Override
    protected void onPostExecute(Object result) {
        // A task never given a handler finishes without telling anyone.
        if (mHandler != null) {
            mHandler.onTaskFinished(this);
        }
    }
}
