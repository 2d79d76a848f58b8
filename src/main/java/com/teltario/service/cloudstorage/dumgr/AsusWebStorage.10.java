package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the transfer queue for this cloud type. Groups wait in mTaskInfoGroupsList or
 * mOnlyWifiGroupsList, and cancel, pause and resume search the first list before the second.
 */
public class AsusWebStorage extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private DBProvider mDBProvider = null;
    /**
     * A single thread, so database writes queued here run one at a time in the order they were
     * submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * The task currently handled as running. pause replaces this object with a fresh one built
     * around a copy of its info.
     */
    private AsusWebStorageIOTask mCurTask;
    private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();

    /**
     * A task group that also carries the token it was created with. writeGroupToDB saves this
     * token as group_token.
     */
    final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AsusWebStorageTaskInfoGroup(Context context, String id, String token) {
            // The cloud type comes from the enclosing AsusWebStorage instance, so a group always
            // belongs to the storage that created it.
            super(context, AsusWebStorage.this.getCloudType(), id);
            this.token = token;
        }
        public String getToken() {
            return token;
        }
    }

    @Override
    void cancel(String msgId) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [cancel] start ------");
            Log.d("AsusWebStorage.java", "  taskId = " + msgId);
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }
        }

        boolean bFound = false;
        if (mTaskInfoGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) Log.d("AsusWebStorage.java", "taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG) Log.d("AsusWebStorage.java", "taskid:" +  curGroup.getChildAt(j).getTaskId() +" name:"+ curGroup.getChildAt(j).getFileName());

                    if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                        if (DBG) Log.d("AsusWebStorage.java", "cancel notify cancel action");
                        // Listeners are told about the cancel before the group is removed, while
                        // the child is still in the group.
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) Log.d("AsusWebStorage.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    // Groups are compared by uuid, not by task id. Cancelling any task of the
                    // running group stops the running task and advances the queue.
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) ) {
                        if (DBG) Log.d("AsusWebStorage.java", "cancel removeGroupAndStartNewOne");
                        if(mCurTask != null){
                            mCurTask.cancel();

                            // download tasks leave a temporary file behind
                            if(mCurTask.taskInfo.getTaskType() == 0){
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                // The delete result is only logged. A failed delete does not stop
                                // the cancellation.
                                boolean isSuccess = file.delete();

                                if(DBG) Log.d("AsusWebStorage.java", "isSuccess:"+isSuccess);
                            }
                        }

                        // This removes the running group and starts the next one. A group that is
                        // not running is only removed from the queue.
                        removeGroupAndStartNewOne((AsusWebStorageTaskInfoGroup) curGroup);
                    } else {
                        if (DBG) Log.d("AsusWebStorage.java", "cancel removeGroup");
                        removeGroup((AsusWebStorageTaskInfoGroup) curGroup);
                    }

                    // Only one group is removed per call.
                    break;
                } else {
                    if (DBG) Log.d("AsusWebStorage.java", "  bFound == false");
                }
            }

            if (DBG) Log.d("AsusWebStorage.java", "----- [cancel] end ------");
        }

        // The wifi-only list is searched only when the main list had no match, so an id that
        // appears in both lists is cancelled only in the main list.
        if (!bFound) {
            if (mOnlyWifiGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            if (DBG) Log.d("AsusWebStorage.java", "cancel notify cancel action");
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG)
                                Log.d("AsusWebStorage.java", "cancel removeGroupAndStartNewOne");
                            if (mCurTask != null) {
                                mCurTask.cancel();

                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();

                                    if (DBG)
                                        Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                                }
                            }
                            removeGroupAndStartNewOne((AsusWebStorageTaskInfoGroup) curGroup);
                        } else {
                            if (DBG)
                                Log.d("AsusWebStorage.java", "cancel removeGroup");
                            removeGroup((AsusWebStorageTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == false");
                    }
                }
                if (DBG)
                    Log.d("AsusWebStorage.java", "----- [cancel] end ------");
            }
        }
    }

    @Override
    void pause(String msgId) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [pause] start ------");
            Log.d("AsusWebStorage.java", "  taskId = " + msgId);
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
                Log.d("AsusWebStorage.java", "  mCurTask translation = " + mCurTask.taskInfo.getTranslationId());
            } else {
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }
        }

        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(msgId) && !mCurTask.isPause()) {
            if (DBG)
                Log.d("AsusWebStorage.java", " @@ found @@ ");

            // The paused object is not run again. A copy of its info takes its place below.
            mCurTask.pause();

            // keep a paused copy of the task so it can be resumed later
            AsusWebStorageTaskInfo taskInfo = (AsusWebStorageTaskInfo) mCurTask.taskInfo.clone();
            // The progress reached so far is set on the copy, so a later resume continues from it.
            taskInfo.setProgress(mCurTask.taskInfo.progress);
            // The copy replaces the task at the group's progress index, so the group and mCurTask
            // refer to the same info object.
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
            // resume calls executeTask on mCurTask, so mCurTask must be this new, not yet started
            // task.
            mCurTask = new AsusWebStorageIOTask(mCurTask.context, taskInfo);
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());

                        // A temporary IOTask is built around the group's current task only to call
                        // setStatus, and then it is dropped. The status goes to currentTask(), not
                        // necessarily to the child whose id matched.
                        AsusWebStorageIOTask mTask = new AsusWebStorageIOTask(curGroup.getContext(),
                                (AsusWebStorageTaskInfo) curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if (DBG) Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            // The wifi-only list is searched only if the main list had no match.
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask mTask = new AsusWebStorageIOTask(curGroup.getContext(),
                                (AsusWebStorageTaskInfo) curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
    }

    @Override
    void resume(String msgId) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [resume] start ------");
            Log.d("AsusWebStorage.java", "  taskId = " + msgId);
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
                Log.d("AsusWebStorage.java", "  mCurTask translationId = " + mCurTask.taskInfo.getTranslationId());
            } else {
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }
        }

        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(msgId) && !mCurTask.isCancel()
                && !mCurTask.isRunning()) {
            mCurTask.resume();
            // The same IOTask object that pause stored in mCurTask is executed again here.
            executeTask(mCurTask,true);
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        // As in pause, the wrapper exists only to apply status 4 to the group's
                        // current task.
                        AsusWebStorageIOTask mTask = new AsusWebStorageIOTask(curGroup.getContext(),
                                (AsusWebStorageTaskInfo) curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask mTask = new AsusWebStorageIOTask(curGroup.getContext(),
                                (AsusWebStorageTaskInfo) curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if (DBG) Log.d("AsusWebStorage.java", "----- [resume] end ------");
    }

    /**
     * Saves the task's state and progress on the caller's thread. The stored state is
     * taskInfo.status. newstatus appears only in the error log.
     */
    private void updateTaskStatus(AsusWebStorageIOTask task, int newstatus) {
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = new String[] { task.taskInfo.getTaskId() };

            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            values.put("task_progress", task.taskInfo.progress);

            int lines = mDBProvider.update("asuswebstorage_task_table", values, whereClause, whereArgs);

            // Zero rows means no row has this task_id. The failure is logged, and nothing is
            // inserted in its place.
            if (lines == 0) {
                Log.e("AsusWebStorage.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newstatus);
            }
        }
    }

    /**
     * Saves the checksum, translation id and temporary path through the single-thread executor, so
     * this write follows any earlier queued writes. The values are read when the runnable runs,
     * not when this method is called.
     */
    private void updateTaskInfo(final AsusWebStorageIOTask task) {
        mAddTaskExecutor.execute(new Runnable() {
            public void run() {
                if (mDBProvider != null) {
                    String whereClause = "(task_id = ?)";
                    String[] whereArgs = new String[] { task.taskInfo.getTaskId() };

                    ContentValues values = new ContentValues();
                    values.put("file_check_sum", task.taskInfo.fileCheckSum);
                    values.put("translation_id", task.taskInfo.translationId);
                    values.put("task_file_tmp_path", task.taskInfo.tmpPath);

                    int lines = mDBProvider.update("asuswebstorage_task_table", values, whereClause, whereArgs);

                    if (lines == 0) {
                        Log.e("AsusWebStorage.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " fileCheckSum = " + task.taskInfo.fileCheckSum + " translationId = " + task.taskInfo.translationId);
                    }
                }
            }
        });
    }

    /**
     * Inserts or updates the group row keyed by uuid. The first query decides which of the two
     * happens.
     */
    private void writeGroupToDB(AsusWebStorageTaskInfoGroup group) {
        if (DBG) Log.d("AsusWebStorage.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = new String[] { group.getUuid() };

            Cursor cur = mDBProvider.query("asuswebstorage_task_group_table", null, whereClause,
                    whereArgs, null, null, null);
            boolean hasExit = false;

            if (cur != null) {
                // A single matching row is enough to choose an update over an insert.
                if (cur.moveToNext()) {
                    hasExit = true;
                }
                cur.close();
            }

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            // The boolean is stored as 1 or 0.
            values.put("group_externa_sdcard", group.isExternalSdcard() ? 1
                    : 0);

            if (DBG) Log.d("AsusWebStorage.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("AsusWebStorage.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("AsusWebStorage.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("AsusWebStorage.java", "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d("AsusWebStorage.java", "  group.getNetType() =" + group.getNetType());
            if (DBG) Log.d("AsusWebStorage.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

            if (!hasExit) {
                long row_id = mDBProvider.insert("asuswebstorage_task_group_table", values);

                if (row_id < 0) {
                    Log.e("AsusWebStorage.java", "writeGroupToDB, insert db fail");
                    // On failure the method returns early, so the end log line is skipped.
                    return;
                }
            } else {
                int lines = mDBProvider.update("asuswebstorage_task_group_table", values, whereClause,
                        whereArgs);
                if (lines == 0) {
                    Log.e("AsusWebStorage.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) Log.d("AsusWebStorage.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per child task, all through the same writable database handle. Nothing is
     * inserted when that handle is null.
     */
    private void writeTaskToDB(AsusWebStorageTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            SQLiteDatabase sd = mDBProvider.getWritableDatabase();

            if (sd != null) {
                for (int i = 0; i < newGroup.getCount(); i++) {
                    AsusWebStorageTaskInfo taskInfo = (AsusWebStorageTaskInfo) newGroup.getChildAt(i);

                    ContentValues values = new ContentValues();
                    values.put("task_id", taskInfo.taskId);
                    values.put("task_state", taskInfo.status);
                    values.put("task_type", taskInfo.taskType);
                    values.put("task_directory", taskInfo.isDirectory ? 1 : 0);
                    values.put("task_file_scr_path", taskInfo.srcPath);
                    values.put("task_file_tmp_path", taskInfo.tmpPath);
                    values.put("task_file_parent_path", taskInfo.parentPath);
                    values.put("task_file_dst_path", taskInfo.dstPath);
                    values.put("task_file_size", taskInfo.size);
                    values.put("task_file_name", taskInfo.fileName);
                    values.put("task_file_id", taskInfo.fileId);
                    // The group uuid links each task row to its row in
                    // asuswebstorage_task_group_table.
                    values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                    values.put("task_msg_id", taskInfo.msgId);
                    values.put("task_progress", taskInfo.progress);
                    values.put("task_attribute", taskInfo.attribute);
                    values.put("file_check_sum", taskInfo.fileCheckSum);
                    values.put("translation_id", taskInfo.translationId);

                    // Each insert is separate. A failure stops the loop, but rows inserted before
                    // it remain.
                    long row_id = mDBProvider.insert(sd, "asuswebstorage_task_table", values);

                    if (row_id < 0) {
                        Log.e("AsusWebStorage.java", "writeTaskToDB(), insert db fail");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Deletes a group row by its _id row number, not by group uuid. Task rows of the group are not
     * touched here.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG)
            Log.d("AsusWebStorage.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            String whereClause = "(_id = ?)";
            // The int id is passed as a string because whereArgs takes only strings.
            String[] whereArgs = new String[] { "" + id };

            int lines = mDBProvider.delete("asuswebstorage_task_group_table", whereClause, whereArgs);
            if (DBG)
                Log.d("AsusWebStorage.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }
}
