package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private DBProvider mDBProvider;
    /**
     * A single thread runs the status writes queued by setStatus, so they reach the store in the
     * order they were queued.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Rebuilds a group's tasks from its saved rows. Nothing happens when there is no provider or
     * the group's uuid is null or empty. One cancelled row drops every task already added to the
     * group.
     */
    private void readTaskFromDB(BaiDuPCSTaskInfoGroup group) {
        if (mDBProvider != null) {
            if (group != null && group.getUuid() != null && group.getUuid().length() > 0) {
                String selection = "(task_group_uuid = ?)";
                String[] selectionArgs = new String[]{group.getUuid()};
                // The column indexes read below follow the order of COLS_BAIDUPCS. Index 12 is
                // never read.
                Cursor cur = this.mDBProvider.query("baidupcs_resume_table", ConstantValue.COLS_BAIDUPCS, selection, selectionArgs, null, null, null);
                int progressIndex = 0;
                long progressSize = 0;
                if (cur != null) {
                    while (cur.moveToNext()) {
                        int tasktype = cur.getInt(3);
                        BaiDuPCSTaskInfo taskInfo = new BaiDuPCSTaskInfo(tasktype, group);
                        taskInfo.taskId = cur.getString(1);
                        taskInfo.status = cur.getInt(2);
                        taskInfo.isDirectory = cur.getInt(4) != 0;
                        taskInfo.srcPath = cur.getString(5);
                        taskInfo.tmpPath = cur.getString(6);
                        taskInfo.setParentPath(cur.getString(7));
                        taskInfo.dstPath = cur.getString(8);
                        taskInfo.size = cur.getLong(9);
                        taskInfo.fileName = cur.getString(10);
                        taskInfo.fileId = cur.getString(11);
                        taskInfo.msgId = cur.getString(13);
                        taskInfo.progress = cur.getLong(14);
                        taskInfo.uploadUrl = cur.getString(15);
                        taskInfo.fileMD5 = cur.getString(16);

                        if (DBG){
                            Log.d("BaiDuPCS.java", "----- [readTaskFromDB]  start ------");
                            Log.d("BaiDuPCS.java", "  fileName = " + taskInfo.getFileName());
                            Log.d("BaiDuPCS.java", "  status = " + taskInfo.getStatus());
                            Log.d("BaiDuPCS.java", "----- [readTaskFromDB]  end ------");

                        }
                        // A cancelled row cancels the whole group, so the progress counters are
                        // left unset. The cursor is closed here because this return skips the
                        // close further down.
                        if (taskInfo.getStatus() == 2) {
                            if (DBG) Log.d("BaiDuPCS.java", "group is canceled");
                            group.removeAll();
                            cur.close();
                            return;
                        } else {
                            // Rows with status 5 count toward progress. Directories add to the
                            // index but not to the size. For example, two such files of 100 and 50
                            // bytes plus one such directory give index 3 and size 150.
                            if (taskInfo.getStatus() == 5) {
                                ++progressIndex;
                                if (!taskInfo.isDirectory())
                                    progressSize += taskInfo.getSize();
                            }
                            group.addTask(taskInfo);
                        }
                    }
                    // If no rows matched, the group keeps its earlier progress values.
                    if (group.getCount() > 0) {
                        group.setProgressIndex(progressIndex);
                        group.setProgressSize(progressSize);
                    }
                    if (DBG) Log.d("BaiDuPCS.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());

                }
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * Adds the parent path, upload URL and MD5 to the base task fields.
     */
    final class BaiDuPCSTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private String uploadUrl = null;
        private String fileMD5 = null;

        public BaiDuPCSTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, BaiDuPCS.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Builds a new task on the same group. Every listed field is copied by reference,
         * including msgObj and replyto.
         */
        protected Object clone() {
            BaiDuPCSTaskInfo newTaskInfo = new BaiDuPCSTaskInfo(getTaskType(), getGroup());
            newTaskInfo.taskId = taskId;
            newTaskInfo.fileName = fileName;
            newTaskInfo.srcPath = srcPath;
            newTaskInfo.tmpPath = tmpPath;
            newTaskInfo.dstPath = dstPath;
            newTaskInfo.progress = progress;
            newTaskInfo.size = size;
            newTaskInfo.isDirectory = isDirectory;
            newTaskInfo.lastModifidTime = lastModifidTime;
            newTaskInfo.status = status;
            newTaskInfo.errorMsg = errorMsg;
            newTaskInfo.parentPath = parentPath;
            newTaskInfo.fileId = fileId;
            newTaskInfo.fileMD5 = fileMD5;
            newTaskInfo.msgObj = msgObj;
            newTaskInfo.replyto = replyto;
            newTaskInfo.copyDir = copyDir;
            newTaskInfo.copyfile = copyfile;
            newTaskInfo.msgId = msgId;
            newTaskInfo.uploadUrl = uploadUrl;

            return newTaskInfo;
        }
    }

    /**
     * Holds the token that the IO tasks of this group read through getGroupToken().
     */
    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public BaiDuPCSTaskInfoGroup(Context context, String uuid, String token) {
            super(context, BaiDuPCS.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * Holds the async operations of one task so that cancel and pause can stop them. Status 2
     * means cancelled, 3 paused and 8 getting permission.
     */
    class BaiDuPCSIOTask {
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;

        Context context;
        BaiDuPCSTaskInfo taskInfo;

        BaiDuPCSIOTask(Context context, BaiDuPCSTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public BaiDuPCSTaskInfoGroup getGroup() {
            // The cast throws ClassCastException if the task's group is not a
            // BaiDuPCSTaskInfoGroup.
            return (BaiDuPCSTaskInfoGroup) this.taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }


        /**
         * Once the task is cancelled, later calls do nothing. The status is set at once, but the
         * stored update runs on mAddTaskExecutor, so callers return before it is written.
         */
        void setStatus(final int newState, boolean sendCallback) {
            if(DBG) {
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] setStatus start ------");
                Log.d("BaiDuPCS.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  last status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  new  status = " + newState);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] setStatus end ------");
            }
            if(!isCancel()) {

                // The callback fires only when the status changes. The one exception is a repeated
                // pause, which sends it again.
                if (taskInfo.getStatus() != newState) {
                    taskInfo.setStatus(newState);
                    mAddTaskExecutor.execute(new Runnable() {
                        public void run() {
                            updateTaskStatus(BaiDuPCSIOTask.this, newState);
                        }
                    });


                    if (sendCallback)
                        sendOnTaskStateChanged(taskInfo, newState);
                } else {
                    if (taskInfo.getStatus() == 3)
                        if (sendCallback)
                            sendOnTaskStateChanged(taskInfo, newState);
                }
            }
        }

        boolean isCancel() {
            return taskInfo.getStatus() == 2;
        }

        boolean isPause() {
            return taskInfo.getStatus() == 3;
        }

        boolean isGetPermission() {
            return taskInfo.getStatus() == 8;
        }

        boolean isRunning() {
            return taskInfo.isRunning();
        }

        boolean isDownLoadTask() {
            return taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask() {
            return taskInfo.isUpLoadingType();
        }

        /**
         * Operations are stopped only while the task is running, but the status becomes 2 in every
         * case unless the task was already cancelled. Each stopped operation is nulled so it
         * cannot be cancelled twice.
         */
        void cancel() {

            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] cancel start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  isRunning() = " + isRunning());
                Log.d("BaiDuPCS.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
                Log.d("BaiDuPCS.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] cancel end ------");
            }
            if (isRunning()) {
                // A download can have up to four operations in flight, and all of them are
                // stopped.
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        this.downloadOperation.cancel(true);
                        this.downloadOperation = null;
                    }

                    if (copyOperation != null) {
                        this.copyOperation.cancel(true);
                        this.copyOperation = null;
                    }

                    if (executeDownloadOperation != null) {
                        this.executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }

                    if (executeCheckDownloadOperation != null) {
                        this.executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }

                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        this.uploadOperation.cancel(true);
                        this.uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }

        /**
         * Pausing also applies to a task in status 0. In any other non-running status the call
         * does nothing, and no callback is sent.
         */
        void pause() {

            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] pause start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  progress = " + taskInfo.getProgress());
                Log.d("BaiDuPCS.java", "  isRunning() = " + isRunning());
                Log.d("BaiDuPCS.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
                Log.d("BaiDuPCS.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] pause end ------");
            }

            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        this.downloadOperation.cancel(true);
                        this.downloadOperation = null;
                    }

                    if (copyOperation != null) {
                        this.copyOperation.cancel(true);
                        this.copyOperation = null;
                    }

                    if (executeDownloadOperation != null) {
                        this.executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }

                    if (executeCheckDownloadOperation != null) {
                        this.executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }

                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        this.uploadOperation.cancel(true);
                        this.uploadOperation = null;
                    }
                }

                setStatus(3, true);
            }
        }

        /**
         * This only marks the task with status 4 and starts no operation itself. A cancelled task
         * stays cancelled.
         */
        void resume() {

            if (DBG){
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] resume start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  isRunning() = " + isRunning());
                Log.d("BaiDuPCS.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
                Log.d("BaiDuPCS.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] resume end ------");
            }

            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }
}
