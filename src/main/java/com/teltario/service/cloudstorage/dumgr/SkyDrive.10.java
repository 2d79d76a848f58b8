package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList =
            new ArrayList<SkyDriveTaskInfoGroup>();

    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList =
            new ArrayList<SkyDriveTaskInfoGroup>();

    /**
     * Queued DB writes and IO tasks run on separate single-thread executors, so each kind runs one
     * at a time in submission order and a long IO task does not hold up queued writes.
     * mIOTaskExecutor is replaced in pause(), so it is not final.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * This is the one task that pause() and resume() can stop or restart directly. Matching tasks
     * elsewhere only get their status changed.
     */
    private SkyDriveIOTask mCurTask;
    private DBProvider mDBProvider;

    /**
     * This is an inner class because the constructor needs SkyDrive.this for the cloud type. The
     * token it keeps is written to group_token by writeGroupToDB.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public SkyDriveTaskInfoGroup(Context context, String uuid, String token) {
            super (context, SkyDrive.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    @Override
    void pause(String taskId) {
        if(DBG) {
            Log.d("SkyDrive.java", "----- [pause] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        if (null != mCurTask && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG) Log.d("SkyDrive.java", " @@ found @@ ");

            mCurTask.pause();

            // Replace the running task with a fresh copy so it can be resumed after the executor is killed
            SkyDriveTaskInfo taskInfo = (SkyDriveTaskInfo)mCurTask.taskInfo.clone();
            // This must run before mCurTask is reassigned on the next line, because it reaches the
            // group through the old task's info. The clone takes the slot at the group's progress
            // index, so the group and the new mCurTask share an info object that the old task
            // object does not reference.
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
            mCurTask = new SkyDriveIOTask(mCurTask.context, taskInfo);

            // shutdownNow interrupts the worker running the old task. A shut-down executor rejects
            // every later submit, so a new single-thread executor is created for the next resume.
            mIOTaskExecutor.shutdownNow();
            mIOTaskExecutor = Executors.newSingleThreadExecutor();
        } else {
            boolean bFound = false;
            // A null or empty taskId skips both searches, so the call does nothing. Only the first
            // group holding the id is touched.
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() +
                                " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +
                                " name:"+ curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound) {
                        if (DBG) Log.d("SkyDrive.java",  " bFound == true mCurTask.getGroup().getUuid():" +
                                (mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        // This acts on the group's current task, not necessarily on child j that
                        // matched. The IO task is built only to call setStatus(3, false) and is
                        // not submitted.
                        SkyDriveIOTask mTask =  new SkyDriveIOTask(curGroup.getContext(),(SkyDriveTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if(DBG) Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            // The Wi-Fi-only groups are searched only when no group in mTaskInfoGroupsList held
            // the id.
            if(!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() +
                                " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +
                                " name:"+ curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound) {
                        if (DBG) Log.d("SkyDrive.java",  " bFound == true mCurTask.getGroup().getUuid():" +
                                (mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        SkyDriveIOTask mTask =  new SkyDriveIOTask(curGroup.getContext(),(SkyDriveTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if(DBG) Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if(DBG)  Log.d("SkyDrive.java", "----- [pause] end ------");
    }

    /**
     * This resumes the current task by re-executing it. Any other matching task only gets status 4
     * set.
     */
    @Override
    void resume(String taskId) {
        if(DBG) {
            Log.d("SkyDrive.java", "----- [resume] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }

        // Only a task that is neither cancelled nor running is resumed directly. After pause(),
        // this is the fresh copy built there, which is handed to executeTask.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel()
                && !mCurTask.isRunning()) {
            if (DBG) Log.d("SkyDrive.java", "resume 1111111");
            mCurTask.resume();

            executeTask(mCurTask, true);
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() +
                                " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +
                                " name:" + curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound) {
                        if (DBG) Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" +
                                (mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        // As in pause(), status 4 goes to the group's current task, whichever
                        // child matched, and the IO task is not submitted.
                        SkyDriveIOTask mTask =  new SkyDriveIOTask(curGroup.getContext(),(SkyDriveTaskInfo)(curGroup.currentTask()));
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if(DBG) Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if(!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() +
                                " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +
                                " name:" + curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound) {
                        if (DBG) Log.d("SkyDrive.java",  " bFound == true mCurTask.getGroup().getUuid():" +
                                (mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        SkyDriveIOTask mTask =  new SkyDriveIOTask(curGroup.getContext(),(SkyDriveTaskInfo)(curGroup.currentTask()));
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if(DBG) Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if(DBG) Log.d("SkyDrive.java", "----- [resume] end ------");
    }

    private void updateTaskStatus(SkyDriveIOTask task, int newStatus) {
        if (mDBProvider != null) {
            final String whereClause = "(task_uuid = ?)";
            final String[] whereArgs = {task.taskInfo.getTaskId()};
            final ContentValues values = new ContentValues();

            // The stored state comes from task.taskInfo.status, not from newStatus, which only
            // appears in the error log. Set the status on the info before calling.
            values.put("task_state", task.taskInfo.status);

            if(DBG) Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            // Progress is saved only for status 6 or 3. Since pause() sets 3, a paused task keeps
            // its progress in the table, while other states leave the stored progress as it was.
            if (task.taskInfo.status == 6 ||
                    task.taskInfo.status == 3) {
                if(DBG) Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                values.put("task_progress", task.taskInfo.progress);
            }

            int d = mDBProvider.update("skydrive_task_table", values, whereClause, whereArgs);
            // Zero rows means no row has this task_uuid, and the failure is only logged. A null
            // mDBProvider skips the write silently.
            if (d == 0) {
                Log.e("SkyDrive.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName +
                        " newstatus = " + newStatus);
            }
        }
    }

    private void updateTaskInfo(SkyDriveIOTask task) {
        // This runs later on the single add-task thread, so these writes land in the order they
        // were submitted. tmpPath is read when the runnable runs, not when this method is called.
        mAddTaskExecutor.execute(new Runnable() {
            public void run() {
                if (mDBProvider != null) {
                    final String whereClause = "(task_uuid = ?)";
                    final String[] whereArgs = {task.taskInfo.getTaskId()};
                    final ContentValues values = new ContentValues();

                    values.put("task_file_tmp_path", task.taskInfo.tmpPath);

                    int d = mDBProvider.update("skydrive_task_table", values, whereClause, whereArgs);
                    if (d == 0) {
                        Log.e("SkyDrive.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName +
                                " tmpPath = " + task.taskInfo.tmpPath);
                    }
                }
            }
        });
    }

    /**
     * Unlike updateTaskInfo, this writes on the caller's thread.
     */
    private void updateTaskDstPath(SkyDriveTaskInfo taskInfo, String dstPath) {
        if (mDBProvider != null) {
            final String whereClause = "(task_uuid = ?)";
            final String[] whereArgs = {taskInfo.getTaskId()};
            final ContentValues values = new ContentValues();

            values.put("task_file_dst_path", dstPath);

            int d = mDBProvider.update("skydrive_task_table", values, whereClause, whereArgs);
            if (d == 0) {
                Log.e("SkyDrive.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName +
                        " dstPath = " + dstPath);
            }
        }
    }

    private void writeGroupToDB(SkyDriveTaskInfoGroup group) {
        if(DBG) Log.d("SkyDrive.java", "---- writeGroupToDB() start ----");

        if (mDBProvider != null) {

            final String whereClause = "(group_uuid = ?)";
            final String[] whereArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("skydrive_task_group_table", null,
                    whereClause, whereArgs, null, null, null);
            // This is an upsert by group_uuid: an existing row is updated, otherwise a new one is
            // inserted. The cursor is closed before either write.
            boolean hasExit = false;
            if (cur != null && cur.moveToNext()) {
                hasExit = true;
            }

            if (cur != null) {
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
            // The flag is stored as 1 or 0. Column names are used exactly as they are spelled in
            // the table.
            values.put("group_externa_sdcard", group.isExternalSdcard() ? 1 : 0);

            if (DBG) Log.d("SkyDrive.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("SkyDrive.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("SkyDrive.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("SkyDrive.java", "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d("SkyDrive.java", "  group.getNetType() =" + group.getNetType());
            if (DBG) Log.d("SkyDrive.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

            if (!hasExit) {
                long id = mDBProvider.insert("skydrive_task_group_table", values);
                if (id < 0) {
                    Log.e("SkyDrive.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int d = mDBProvider.update("skydrive_task_group_table", values, whereClause, whereArgs);
                if (d == 0) {
                    Log.e("SkyDrive.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }

        if(DBG) Log.d("SkyDrive.java", "---- writeGroupToDB() end ----");
    }

    private void writeTaskToDB(SkyDriveTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db != null) {

                // One row is written per child, linked to its group by task_group_uuid. The first
                // failed insert stops the loop, and rows already written stay.
                for (int i = 0; i < newGroup.getCount(); i++) {
                    SkyDriveTaskInfo taskInfo = (SkyDriveTaskInfo) newGroup.getChildAt(i);

                    ContentValues values = new ContentValues();
                    values.put("task_uuid", taskInfo.taskId);
                    values.put("task_state", taskInfo.status);
                    values.put("task_type", taskInfo.taskType);
                    values.put("task_directory", (taskInfo.isDirectory ? 1 : 0));
                    values.put("task_file_scr_path", taskInfo.srcPath);
                    values.put("task_file_tmp_path", taskInfo.tmpPath);
                    values.put("task_file_parent_path", taskInfo.parentPath);
                    values.put("task_file_size", taskInfo.size);
                    values.put("task_file_name", taskInfo.fileName);
                    values.put("task_file_id", taskInfo.fileId);
                    values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                    values.put("task_msg_id", taskInfo.msgId);
                    values.put("task_progress", taskInfo.progress);
                    values.put("task_file_dst_path", taskInfo.dstPath);
                    long id = mDBProvider.insert(db, "skydrive_task_table", values);
                    if (id < 0) {
                        Log.e("SkyDrive.java", "writeTaskToDB(), insert db fail");
                        return;
                    }
                }
            }
        }
    }

    /**
     * This matches the table's _id, not group_uuid. The int is passed as a string selection
     * argument.
     */
    private void removeGroupFomeDbByID(int groupID) {
        if (DBG) Log.d("SkyDrive.java", "removeGroupFomeDbByID for " + groupID);
        if (mDBProvider != null) {
            final String whereClause = "(_id = ?)";
            final String[] whereArgs = {"" + groupID};
            final int lines = mDBProvider.delete("skydrive_task_group_table", whereClause, whereArgs);
            if(DBG) Log.d("SkyDrive.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Only the group row is deleted. Its task rows stay unless removeTaskByGroupUUId is also
     * called with the same uuid.
     */
    private void removeGroupFomeDbByUUID(String groupUUID) {
        if (DBG) Log.d("SkyDrive.java", "removeGroupFomeDbByUUID for " + groupUUID);
        if (mDBProvider != null) {
            final String whereClause = "(group_uuid = ?)";
            final String[] whereArgs = {groupUUID};
            final int lines = mDBProvider.delete("skydrive_task_group_table", whereClause, whereArgs);
            if(DBG) Log.d("SkyDrive.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) Log.d("SkyDrive.java", "removeTaskByGroupId for " + groupId);
        if (mDBProvider != null) {
            final String whereClause = "(task_group_uuid = ?)";
            final String[] whereArgs = {groupId};
            final int lines = mDBProvider.delete("skydrive_task_table", whereClause, whereArgs);
            if(DBG) Log.d("SkyDrive.java", "removeTaskByGroupId lines = " + lines);
        }
    }
}
