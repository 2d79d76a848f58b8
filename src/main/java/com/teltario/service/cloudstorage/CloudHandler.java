/*
 * Base for the per-cloud handlers, which take requests on their Looper and run the work as
 * CloudTasks on executors that each handler owns. addThumbnailTask counts running requests for the
 * same account, file, argument and thumbnail type so that later copies are flagged as duplicates,
 * and onTaskFinished undoes that count when a task ends. Requests that a subclass leaves to this
 * class are answered with an error.
 */
package com.teltario.service.cloudstorage;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the per-cloud request handlers. Each request becomes a CloudTask on one of three queues:
 * common requests one at a time in arrival order, thumbnails and file links a few at a time.
 */
public abstract class CloudHandler extends Handler {
    /**
     * Threads in each of the thumbnail and URL pools; further tasks wait in the pool's queue.
     */
    private static final int PARALLEL_TASKS = 3;
    private int mCloudType;
    private final Executor mCommonExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService mThumbnailExecutor = Executors.newFixedThreadPool(PARALLEL_TASKS);
    private final ExecutorService mUrlExecutor = Executors.newFixedThreadPool(PARALLEL_TASKS);
    /** Thumbnails being fetched, by account, file and size, with the number of tasks asking. */
    private final HashMap<String, Integer> mThumbnailsInWork = new HashMap<String, Integer>();

    public CloudHandler(Looper looper) {
        super(looper);
    }

    public void setCloudType(int cloudType) {
        mCloudType = cloudType;
    }

    public int getCloudType() {
        return mCloudType;
    }

    public void addCommonTask(CloudTask task) {
        task.executeOnExecutor(mCommonExecutor);
    }

    public void addThumbnailTask(CloudTask task) {
        MsgObj msgObj = task.getMsgObj();
        // The path file is preferred, else the first of the file list; with neither, no key is set
        // and the task is never counted or flagged.
        MsgObj.FileObj file = msgObj.getFileObjPath() != null ? msgObj.getFileObjPath()
                : (msgObj.getFileObjFiles() != null && msgObj.getFileObjFiles().length > 0 ? msgObj.getFileObjFiles()[0] : null);
        if (file != null) {
            String key = msgObj.getStorageObj().getStorageName() + "|" + file.getFileId() + "|" + file.getFullPath()
                    + "|" + msgObj.getArgument() + "|" + msgObj.getThumbnailType();
            synchronized (mThumbnailsInWork) {
                Integer count = mThumbnailsInWork.get(key);
                // The first task for a key finds no count and is not a duplicate; a second
                // arriving while it runs finds 1, is flagged, and raises the count to 2. The lock
                // is needed because tasks finish on pool threads.
                task.setIsDuplicateTask(count != null);
                mThumbnailsInWork.put(key, count == null ? 1 : count + 1);
            }
            task.mKey = key;
        }
        // Gives the task the handler to report to through onTaskFinished.
        task.mHandler = this;
        task.executeOnExecutor(mThumbnailExecutor);
    }

    public void addThumbnailTask(List<CloudTask> tasks) {
        for (CloudTask task : tasks) {
            addThumbnailTask(task);
        }
    }

    public void addUrlTask(CloudTask task) {
        task.executeOnExecutor(mUrlExecutor);
    }

    void onTaskFinished(CloudTask task) {
        if (task.mKey == null) {
            return;
        }
        synchronized (mThumbnailsInWork) {
            Integer count = mThumbnailsInWork.get(task.mKey);
            // Each counted task must finish exactly once; the last removes the key, so a later
            // request is fetched afresh rather than flagged.
            if (count == null || count <= 1) {
                mThumbnailsInWork.remove(task.mKey);
            } else {
                mThumbnailsInWork.put(task.mKey, count - 1);
            }
        }
    }

    /** A request code that the cloud does not serve is answered with its reply code, -1 and 1 (not supported). */
    @Override
    public void handleMessage(Message msg) {
        MyLog.w("CloudHandler", "cloud " + mCloudType + " does not serve request " + msg.what);
        for (int[] request : CloudStorageService.CLOUD_REQUESTS) {
            // Request codes are unique in the table, so at most one reply goes out; a message
            // whose obj is not a MsgObj gets none.
            if (request[0] == msg.what && msg.obj instanceof MsgObj) {
                ((MsgObj) msg.obj).setResultCode(-1);
                ((MsgObj) msg.obj).setErrMsg(1);
                CloudStorageService.reply(msg.replyTo, request[1], (MsgObj) msg.obj);
            }
        }
    }
}
