package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import com.microsoft.live.LiveOperation;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private DBProvider mDBProvider = null;

    /**
     * Single thread, so status writes queued by setStatus run one at a time in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Builds the groups to restore from the database. Groups with an empty uuid or token, or
     * without any task, are left out and deleted together with their tasks.
     */
    private ArrayList<SkyDriveTaskInfoGroup> readTaskGroupFromDB(Context ctx) {
        ArrayList<SkyDriveTaskInfoGroup> groups = new ArrayList<SkyDriveTaskInfoGroup>();
        if (null != mDBProvider) {
            Cursor cur = mDBProvider.query("skydrive_task_group_table",
                    ConstantValue.COLS_SKYDIRVE_TASK_GROUP,
                    null,
                    null, null, null, null);
            ArrayList<Integer>  invalidGroups = new ArrayList<Integer>();
            ArrayList<String>   invalidGroupsUUIDs = new ArrayList<String>();
            if (null != cur) {
                while (cur.moveToNext()) {
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    // Only a stored value of exactly 1 counts as true.
                    boolean externalSdcard = (cur.getInt(8) == 1 ? true : false);

                    // task group不合法
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0 ) {
                        Log.e("SkyDrive.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }
                    // 读取task group 信息
                    SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(ctx, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    newGroup.setExternalSdcard(externalSdcard);
                    // 读取task group下的task信息
                    readTaskFromDB(newGroup);
                    // task group数据库合法，但是不包含Task
                    if (newGroup.getCount() <= 0) {
                        invalidGroups.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e("SkyDrive.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        continue;
                    }

                    groups.add(newGroup);
                }

            }
            if (cur != null) {
                cur.close();
            }

            if (DBG) Log.d("SkyDrive.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            // Deletion waits until the cursor is closed, so the group table is not changed while
            // it is still being read.
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i ++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if (DBG) Log.d("SkyDrive.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    // 错误的task group，删除
                    removeGroupFomeDbByID(id);
                    // Task rows are linked to their group only by task_group_uuid, so a group with
                    // an empty uuid has no task rows that could be matched and only its group row
                    // is removed.
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Does nothing when the group has no uuid, because tasks are selected by that uuid.
     */
    private void readTaskFromDB(SkyDriveTaskInfoGroup taskInfoGroup) {
        if (mDBProvider == null || taskInfoGroup == null) return;
        if (taskInfoGroup.getUuid() == null || taskInfoGroup.getUuid().length() <= 0) return;

        String selection = "(task_group_uuid = ?)";
        String[] selectionArgs = new String[] {taskInfoGroup.getUuid()};
        // Column positions below follow the order of ConstantValue.COLS_SKYDIRVE_TASK; changing
        // that order breaks every index read here.
        Cursor cur = mDBProvider.query("skydrive_task_table", ConstantValue.COLS_SKYDIRVE_TASK, selection, selectionArgs, null, null, null);
        if (cur != null) {
            int progressIndex = 0;
            long progressSize = 0;
            while (cur.moveToNext()) {
                int tasktype = cur.getInt(3);
                SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(tasktype, taskInfoGroup);
                taskInfo.taskId = cur.getString(1);
                taskInfo.status = cur.getInt(2);
                // Any nonzero value means a directory, while externalSdcard in readTaskGroupFromDB
                // is true only for exactly 1.
                taskInfo.isDirectory = (cur.getInt(4) == 0 ? false : true);
                taskInfo.srcPath = cur.getString(5);
                taskInfo.tmpPath = cur.getString(6);
                taskInfo.parentPath = cur.getString(7);
                taskInfo.dstPath = cur.getString(8);
                taskInfo.size = cur.getLong(9);
                taskInfo.fileName = cur.getString(10);
                taskInfo.fileId = cur.getString(11);
                taskInfo.msgId = cur.getString(13);
                taskInfo.progress = cur.getLong(14);
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [readTaskFromDB]  start ------");
                    Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                    Log.d("SkyDrive.java", "----- [readTaskFromDB]  end ------");
                }
                // status 2: canceled
                if (taskInfo.status == 2) {
                    if (DBG) Log.d("SkyDrive.java", "group is canceled");
                    taskInfoGroup.removeAll();
                    cur.close();
                    return;
                }
                // Only rows with status 5 count toward group progress. A directory counts in
                // progressIndex but adds no size: three finished rows, one directory and two files
                // of 100 and 250 bytes, give progressIndex 3 and progressSize 350.
                if (taskInfo.status == 5) {
                    // group 完成进度
                    progressIndex ++;
                    // group 完成总大小
                    if (!taskInfo.isDirectory()) {
                        progressSize += taskInfo.getSize();
                    }
                }
                taskInfoGroup.addTask(taskInfo);
            }
            // An empty group keeps its previous progress values.
            if (taskInfoGroup.getCount() > 0) {
                taskInfoGroup.setProgressIndex(progressIndex);
                taskInfoGroup.setProgressSize(progressSize);
            }
            if (DBG) Log.d("SkyDrive.java", "readTaskFromDB(), progressIndex=" + taskInfoGroup.getProgressIndex() + " ProgressSize=" + taskInfoGroup.getProgressSize());
        }
        if (cur != null) {
            cur.close();
        }
    }

    final class SkyDriveTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        public SkyDriveTaskInfo(int taskType, TaskInfoGroup parent) {
            super(taskType, SkyDrive.this.getCloudType(), parent);
        }


        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Every field that must survive a copy has to be listed here. The copy stays attached to
         * the same group, because the constructor receives getGroup().
         */
        @Override
        protected Object clone() {
            SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(
                    getTaskType(), getGroup());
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
            newTaskInfo.msgObj = msgObj;
            newTaskInfo.replyto = replyto;
            newTaskInfo.copyDir = copyDir;
            newTaskInfo.copyfile = copyfile;
            newTaskInfo.msgId = msgId;
            return newTaskInfo;
        }
    }

    /**
     * Each group carries its own token next to the uuid; groups with an empty token are rejected
     * when read from the database.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public SkyDriveTaskInfoGroup (Context ctx, String uuid, String token) {
            super(ctx, SkyDrive.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Holds the handles of the operations started for one task, so that cancel and pause can stop
     * them.
     */
    class SkyDriveIOTask {
        Context context;
        SkyDriveTaskInfo taskInfo;
        LiveOperation uploadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeUploadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        SkyDriveIOTask(Context context, SkyDriveTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        /**
         * Assumes the task was built with a SkyDriveTaskInfoGroup; any other group makes this cast
         * throw ClassCastException.
         */
        public SkyDriveTaskInfoGroup getGroup() {
            return (SkyDriveTaskInfoGroup)taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }

        public int getGroopProgressIndex() {
            return getGroup().getProgressIndex();
        }

        public long getGroupProcessSize() {
            return getGroup().getProgressSize();
        }

        void setStatus(final int newState, boolean hasChanged) {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] setStatus start ------");
                Log.d("SkyDrive.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("SkyDrive.java", "  last status = " + taskInfo.getStatus());
                Log.d("SkyDrive.java", "  new  status = " + newState);
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] setStatus end ------");
            }
            // Status 2 is final: once a task is canceled, no later call can change its status or
            // send another notification.
            if (isCancel()) {
                return;
            }
            // The in-memory status changes at once; the database write is queued on the
            // single-thread executor, so writes land in the order they were requested and never
            // block the caller.
            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);
                mAddTaskExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        updateTaskStatus(SkyDriveIOTask.this, newState);

                    }

                });
                if (hasChanged) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            } else if (taskInfo.getStatus() == 3) {
                // already paused: report the state again
                if (hasChanged) {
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

        boolean isGetPermission(){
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

        void cancel() {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] cancel start ------");
                Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                Log.d("SkyDrive.java", "  isRunning() = " + isRunning());
                Log.d("SkyDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("SkyDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] cancel end ------");
            }
            // Operations are stopped only while the task runs, but the status is set to 2 in every
            // case, so a task that is not running is canceled as well.
            if (isRunning()) {
                if (isDownLoadTask()) {
                    // Each handle is cleared after cancel(true) so a second cancel or pause does
                    // not stop it again. For download tasks every AsyncTask handle is stopped, not
                    // just the download.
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
                    if (executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation = null;
                    }
                    if (executeCheckDownloadOperation != null) {
                        executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }
                } else if (isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }

        void pause() {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] pause start ------");
                Log.d("SkyDrive.java", "  time=" + System.currentTimeMillis());
                Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                Log.d("SkyDrive.java", "  isRunning() = " + isRunning());
                Log.d("SkyDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("SkyDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] pause end ------");
            }
            // Unlike cancel, pause acts only on a running task or one with status 0; in any other
            // state it changes nothing and sends no notification.
            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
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
                    if (executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation = null;
                    }
                    if (executeCheckDownloadOperation != null) {
                        executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }
                } else if (isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        void resume() {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] resume start ------");
                Log.d("SkyDrive.java", "  time=" + System.currentTimeMillis());
                Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                Log.d("SkyDrive.java", "  isRunning() = " + isRunning());
                Log.d("SkyDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("SkyDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] resume end ------");
            }
            // A canceled task cannot be resumed. Resume only sets status 4; it starts no operation
            // itself.
            if (isCancel()) {
                return;
            }
            setStatus(4, true);
        }

    }
}
