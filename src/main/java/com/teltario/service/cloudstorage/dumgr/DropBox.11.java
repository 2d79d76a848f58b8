package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    /**
     * A single thread keeps queued status updates in submission order, so an older state never
     * overwrites a newer one.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds the token shared by all tasks in one group.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context context, String id, String token) {
            super(context, getCloudType(), id);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    final class DropBoxTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private String uploadId = null;

        public DropBoxTaskInfo(int type, TaskInfoGroup group) {
            super(type, getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Every field, including parentPath and uploadId, must be listed here; a new field left
         * out is silently lost in the copy.
         */
        @Override
        protected Object clone() {
            // The clone shares the same group, and assigned fields refer to the same objects as
            // the original.
            DropBoxTaskInfo newTaskInfo = new DropBoxTaskInfo(getTaskType(), getGroup());
            newTaskInfo.taskId = this.taskId;
            newTaskInfo.fileName = this.fileName;
            newTaskInfo.srcPath = this.srcPath;
            newTaskInfo.tmpPath = this.tmpPath;
            newTaskInfo.dstPath = this.dstPath;
            newTaskInfo.progress = this.progress;
            newTaskInfo.size = this.size;
            newTaskInfo.isDirectory = this.isDirectory;
            newTaskInfo.lastModifidTime = this.lastModifidTime;
            newTaskInfo.status = this.status;
            newTaskInfo.errorMsg = this.errorMsg;
            newTaskInfo.parentPath = this.parentPath;
            newTaskInfo.fileId = this.fileId;
            newTaskInfo.msgObj = this.msgObj;
            newTaskInfo.replyto = this.replyto;
            newTaskInfo.copyDir = this.copyDir;
            newTaskInfo.copyfile = this.copyfile;
            newTaskInfo.msgId = this.msgId;
            newTaskInfo.uploadId = this.uploadId;
            newTaskInfo.offset = this.offset;
            return newTaskInfo;
        }

    }

    class DropBoxIOTask {
        Context context;
        DropBoxTaskInfo taskInfo;

        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;

        DropBoxIOTask(Context context,  DropBoxTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        /**
         * Throws ClassCastException if the task was built with a group that is not a
         * DropboxTaskInfoGroup.
         */
        public DropboxTaskInfoGroup getGroup() {
            return (DropboxTaskInfoGroup)taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }

        /**
         * Records newState on the task and, only when it differs from the current status, queues a
         * persistent update and optionally notifies listeners.
         */
        void setStatus(final int newState, boolean callback) {
            if (DBG) {
                Log.d("DropBox.java",  "----- [DropBoxIOTask] setStatus start ------" );
                Log.d("DropBox.java",  "  fileName    = "+ this.taskInfo.getFileName());
                Log.d("DropBox.java",  "  last status = "+ this.taskInfo.getStatus());
                Log.d("DropBox.java",  "  new  status = "+ newState);
                Log.d("DropBox.java",  "  sendCallback = "+ callback);
                Log.d("DropBox.java",  "----- [DropBoxIOTask] setStatus end ------" );
            }
            // Status 2 is final: once a task reads as cancelled, every later status change is
            // dropped, so a second cancel() does nothing.
            if(isCancel()){
                return;
            }

            if (this.taskInfo.getStatus() != newState) {
                this.taskInfo.setStatus(newState);
                // The in-memory status is set first so checks on this thread see it at once; the
                // stored update runs later, on the single executor thread.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(DropBoxIOTask.this, newState);
                    }
                });
                if (callback) {
                    sendOnTaskStateChanged(this.taskInfo, newState);
                }
            }else{
                // a paused task reports its state again when asked to
                if(this.taskInfo.getStatus() == 3 && callback){
                    sendOnTaskStateChanged(this.taskInfo, newState);
                }

            }
        }

        /**
         * Status 2 is the value setStatus treats as final.
         */
        boolean isCancel() {
            return this.taskInfo.getStatus() == 2;
        }

        boolean isPause() {
            return this.taskInfo.getStatus() == 3;
        }

        boolean isGetPermission() {
            return this.taskInfo.getStatus() == 8;
        }

        boolean isRunning() {
            return this.taskInfo.isRunning();
        }

        boolean isDownLoadTask() {
            return this.taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask() {
            return this.taskInfo.isUpLoadingType();
        }

        void cancel() {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel start ------");
                Log.d("DropBox.java", "  fileName = " + this.taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + this.taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel end ------");
            }
            // Operations are stopped only while the task runs; each is nulled after cancel(true)
            // so a later pause or cancel skips it.
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }

                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }

                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }

                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }

                    if (executeCheckDownloadOperation != null) {
                        executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            // Runs even when the task is not running, so a paused or waiting task can still be
            // cancelled.
            setStatus(2, true);
        }

        void pause() {
            if (DBG) {
                Log.d("DropBox.java",  "----- [DropBoxIOTask] pause start ------" );
                Log.d("DropBox.java",  "  fileName = "+ this.taskInfo.getFileName());
                Log.d("DropBox.java",  "  status = "+ this.taskInfo.getStatus());
                Log.d("DropBox.java",  "  isRunning() = " + isRunning());
                Log.d("DropBox.java",  "  isDownLoadTask() = "+ isDownLoadTask() +" downloadOperation = " + downloadOperation);
                Log.d("DropBox.java",  "  isUpLoadTask()   = "+ isUpLoadTask() +" uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java",  "----- [DropBoxIOTask] pause end ------" );
            }
            // Status 0 is accepted too, so a task that has not started running can still be
            // paused.
            if (isRunning() || this.taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }

                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }

                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }

                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }

                    if (executeCheckDownloadOperation != null) {
                        executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                // Only reached inside the check above, so pausing a task that is neither running
                // nor status 0 changes nothing and sends no callback.
                setStatus(3, true);
            }
        }

        void resume() {
            if (DBG) {
                Log.d("DropBox.java",  "----- [DropBoxIOTask] resume start ------" );
                Log.d("DropBox.java",  "  fileName = "+ this.taskInfo.getFileName());
                Log.d("DropBox.java",  "  status = "+ this.taskInfo.getStatus());
                Log.d("DropBox.java",  "  isRunning() = " + isRunning());
                Log.d("DropBox.java",  "  isDownLoadTask() = "+ isDownLoadTask() +" downloadOperation = " + downloadOperation);
                Log.d("DropBox.java",  "  isUpLoadTask()   = "+ isUpLoadTask() +" uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java",  "----- [DropBoxIOTask] resume end ------" );
            }
            // Only the status changes here; no operation is started by this method, and a
            // cancelled task cannot come back.
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }
}
