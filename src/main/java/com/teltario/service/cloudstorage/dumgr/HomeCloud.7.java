package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Groups and tasks are kept in memory in two lists and persisted in homecloud_task_group_table and
 * homecloud_task_table, joined on group_uuid = task_group_uuid.
 */
public class HomeCloud extends CloudBase {

    private static final boolean DBG = MgrLog.DBG && true;

    private HomeCloudIOTask mCurTask;

    private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
    private ArrayList<HomeCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();

    private DBProvider mDBProvider;

    /**
     * A single worker thread runs the queued updateTaskInfo writes one at a time, in the order
     * they were submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * The token is stored as group_token. A group reloaded with a null or empty token is discarded
     * in readTaskGroupFromDB.
     */
    final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public HomeCloudTaskInfoGroup(Context context, String id, String token) {
            super(context, HomeCloud.this.getCloudType(), id);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * A paused current task with this id that is not canceled is resumed and executed again.
     * Otherwise mTaskInfoGroupsList is scanned, then mOnlyWifiGroupsList, and the first group
     * holding the id gets a new task with setStatus(4, false).
     */
    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d("HomeCloud.java", "----- [resume] start ------");
            Log.d("HomeCloud.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("HomeCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("HomeCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("HomeCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("HomeCloud.java", "  mCurTask translationId = " + mCurTask.taskInfo.getTranslationId());
                Log.d("HomeCloud.java", "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
            } else {
                Log.d("HomeCloud.java", "  mCurTask = null");
            }
        }

        // the current task is paused: resume and run it again
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel()
                && !mCurTask.isRunning()) {
            mCurTask.resume();
            executeTask(mCurTask, true);
        } else { // otherwise look the task up in the stored groups
            boolean bFound = false;
            // A null or empty taskId skips the scan entirely, so nothing is resumed.
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            // This break leaves only the inner loop. The bFound check below ends
                            // the outer loop.
                            break;
                        }
                    }

                    if (bFound) {
                        if (DBG)
                            Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        // The new task is built from the group's currentTask(), not from the child
                        // whose id matched, so the two can differ when the group holds more than
                        // one task.
                        HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    }
                    else {
                        if (DBG)
                            Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            // The second list is searched only when the first had no match.
            if (!bFound) {

                if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG)
                                Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            if (DBG)
                                Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (bFound) {
                            if (DBG)
                                Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                            mTask.setStatus(4, false);
                            break;
                        }
                        else {
                            if (DBG)
                                Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }
        }

        if (DBG)
            Log.d("HomeCloud.java", "----- [resume] end ------");
    }

    /**
     * Stores task.taskInfo.status and progress. newStatus appears only in the error log. Runs on
     * the caller's thread, unlike updateTaskInfo. A return of 0 (no row with that task_id) is only
     * logged.
     */
    private void updateTaskStatus(HomeCloudIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            values.put("task_progress", task.taskInfo.progress);

            int d = mDBProvider.update("homecloud_task_table", values, whereClause, whereArgs);
            if (d == 0)
                Log.e("HomeCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName +
                           " newstatus = " + newStatus);
        }
    }

    /**
     * The write runs later on mAddTaskExecutor, so this returns before the row changes. The values
     * are read from task.taskInfo when the runnable runs, not when it is queued, so a checksum
     * changed in between is the one stored.
     */
    private void updateTaskInfo(final HomeCloudIOTask task) {
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mDBProvider != null) {
                    String whereClause = "(task_id = ?)";
                    String[] whereArgs = {task.taskInfo.getTaskId()};
                    ContentValues values = new ContentValues();
                    values.put("file_check_sum", task.taskInfo.fileCheckSum);
                    values.put("translation_id", task.taskInfo.translationId);
                    values.put("task_file_tmp_path", task.taskInfo.tmpPath);

                    int d = mDBProvider.update("homecloud_task_table", values, whereClause, whereArgs);
                    if (d == 0)
                        Log.e("HomeCloud.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName +
                                   " fileCheckSum = " + task.taskInfo.fileCheckSum + " translationId:" + task.taskInfo.translationId);
                }
            }
        });
    }

    /**
     * Writes the group keyed by group_uuid: it queries first, then inserts when no row exists and
     * updates otherwise. A failed insert or update is logged and ends the method.
     */
    private void writeGroupToDB(HomeCloudTaskInfoGroup group) {
        if (DBG)
            Log.d("HomeCloud.java", "---- writeGroupToDB() start ----");

        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = { group.getUuid() };
            boolean hasExit = false;
            Cursor cur = mDBProvider.query("homecloud_task_group_table", null,
                                           whereClause, whereArgs, null, null, null);
            if (cur != null && cur.moveToNext()) // group already stored, just update it
                hasExit = true;
            if (cur != null)
                cur.close();

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            values.put("group_externa_sdcard", group.isExternalSdcard() ? 1 : 0);
            if (DBG)
                Log.d("HomeCloud.java", "  group.getId()    =" + group.getUuid());
            if (DBG)
                Log.d("HomeCloud.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG)
                Log.d("HomeCloud.java", "  group.getAppName() =" + group.getAppName());
            if (DBG)
                Log.d("HomeCloud.java", "  group.getAppType() =" + group.getAppType());
            if (DBG)
                Log.d("HomeCloud.java", "  group.getNetType() =" + group.getNetType());
            if (DBG)
                Log.d("HomeCloud.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

            if (!hasExit) {
                long d = mDBProvider.insert("homecloud_task_group_table", values);
                if (d < 0) {
                    Log.e("HomeCloud.java", "writeGroupToDB, insert db fail");
                    return;
                }
            }
            else {
                int d = mDBProvider.update("homecloud_task_group_table", values, whereClause, whereArgs);
                if (d == 0) {
                    Log.e("HomeCloud.java", "writeGroupToDB, update db fail");
                    return;
                }
            } 
         }
        if (DBG)
            Log.d("HomeCloud.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Always inserts, one row per child, and never updates existing rows. The first failed insert
     * stops the loop and leaves the rows already inserted in place.
     */
    private void writeTaskToDB(HomeCloudTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return;
            }
	
            // One ContentValues is reused for every child. Each pass puts every key again, so no
            // value carries over from the previous task.
            ContentValues values = new ContentValues();
            for (int i = 0; i < newGroup.getCount(); i++) {
                HomeCloudTaskInfo taskInfo = (HomeCloudTaskInfo) newGroup.getChildAt(i);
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
                // This uuid links the task row to its group row. readTaskFromDB and
                // removeTaskByGroupUUId select tasks by it.
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_attribute", taskInfo.attribute);
                values.put("task_file_dst_path", taskInfo.dstPath);
                values.put("task_device_id", taskInfo.deviceId);
                values.put("file_check_sum", taskInfo.fileCheckSum);
                values.put("translation_id", taskInfo.translationId);


                long d = mDBProvider.insert(db, "homecloud_task_table", values);
                if (d < 0) {
                    Log.e("HomeCloud.java", "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes by row _id, so it works for groups that have no usable uuid.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG)
            Log.d("HomeCloud.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            String whereClause = "(_id = ?)";
            String[] whereArgs = {"" + id};
            int lines = mDBProvider.delete("homecloud_task_group_table",
                                           whereClause, whereArgs);
            if (DBG)
                Log.d("HomeCloud.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    private void removeGroupFomeDbByUUID(String groupId) {
        if (DBG)
            Log.d("HomeCloud.java", "removeGroupFomeDbByUUID for " + groupId);
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = {groupId};
            int lines = mDBProvider.delete("homecloud_task_group_table",
                                           whereClause, whereArgs);
            if (DBG)
                Log.d("HomeCloud.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Removes every task row of the group, whatever its status.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG)
            Log.d("HomeCloud.java", "removeTaskByGroupId for " + groupId);
        if (mDBProvider != null) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = { groupId };
            int lines = mDBProvider.delete("homecloud_task_table",
                                           whereClause, whereArgs);
            if (DBG)
                Log.d("HomeCloud.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Loads every stored group with its tasks. A group is dropped from the result and deleted from
     * the database when its uuid or token is null or empty, or when it ends up with no tasks,
     * which includes canceled groups.
     */
    private ArrayList<HomeCloudTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<HomeCloudTaskInfoGroup> taskInfoGroups = new ArrayList<HomeCloudTaskInfoGroup>();
        HomeCloudTaskInfoGroup newGroup;
        if (mDBProvider != null) {
            Cursor cur = mDBProvider.query("homecloud_task_group_table",
            		ConstantValue.COLS_HOMECLOUD_TASK_GROUP, null, null, null, null, null);
            int id, appType, netType;
            long totalFileSize;
            String uuid, token, appName, accountName;
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    // These indices follow the column order of
                    // ConstantValue.COLS_HOMECLOUD_TASK_GROUP, so a change to that array shifts
                    // every read here.
                    id = cur.getInt(0);
                    uuid = cur.getString(1);
                    token = cur.getString(2);
                    totalFileSize = cur.getLong(3);
                    appName = cur.getString(4);
                    appType = cur.getInt(5);
                    netType = cur.getInt(6);
                    accountName = cur.getString(7);
                    // Only 1 reads as true. writeGroupToDB stores this flag as 1 or 0.
                    boolean isExternalSdcard = cur.getInt(8) == 1 ? true : false;

                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("HomeCloud.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                    }
                    else {
                        newGroup = new HomeCloudTaskInfoGroup(context, uuid, token);
                        newGroup.setTotalFileSize(totalFileSize);
                        newGroup.setAppName(appName);
                        newGroup.setAppType(appType);
                        newGroup.setNetType(netType);
                        newGroup.setAccountName(accountName);
                        newGroup.setExternalSdcard(isExternalSdcard);
                        readTaskFromDB(newGroup);

                        if (newGroup.getCount() > 0)
                            taskInfoGroups.add(newGroup);
                        else {
                            invalidGroupIds.add(id);
                            invalidGroupsUUIDs.add(uuid);
                            Log.e("HomeCloud.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }
                    }
                } // end of while (cur.moveToNext())
            } // end of if (cur != null)
            if (cur != null)
                cur.close();

            if (DBG)
                Log.d("HomeCloud.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            // Deletes run only after the cursor is closed, never while it is still being read.
            if (invalidGroupIds.size() > 0) {
                for (int i = 0; i < invalidGroupIds.size(); i++) {
                    id = invalidGroupIds.get(i);
                    uuid = invalidGroupsUUIDs.get(i);
                    if (DBG)
                        Log.d("HomeCloud.java", "invalidGroup " + i + " id="+id+" uuid="+uuid);
                    // The group row is deleted by _id because its uuid may be null or empty. Task
                    // rows are matched only by uuid, so a group stored with uuid "" loses its
                    // group row but no task delete runs.
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        } // end of if (mDBProvider != null)
        return taskInfoGroups;
    }

    /**
     * Needs a non-empty group uuid. Otherwise nothing is added, the group stays empty, and
     * readTaskGroupFromDB drops it.
     */
    private void readTaskFromDB(HomeCloudTaskInfoGroup group) {
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("homecloud_task_table",
                                           ConstantValue.COLS_HOMECLOUD_TASK, whereClause, whereArgs,
                                           null, null, null);
            int tasktype;
            HomeCloudTaskInfo taskInfo;
            int progressIndex = 0;
            long progressSize = 0;
	
            if (cur != null) {
                while (cur.moveToNext()) {
                    // The type is read first because the HomeCloudTaskInfo constructor needs it.
                    // Column 12 is not read here.
                    tasktype = cur.getInt(3);
                    taskInfo = new HomeCloudTaskInfo(tasktype, group);

                    taskInfo.taskId = cur.getString(1);
                    taskInfo.status = cur.getInt(2);
                    taskInfo.isDirectory = cur.getInt(4) != 0;
                    taskInfo.srcPath = cur.getString(5);
                    taskInfo.tmpPath = cur.getString(6);
                    taskInfo.parentPath = cur.getString(7);
                    taskInfo.dstPath = cur.getString(8);
                    taskInfo.size = cur.getLong(9);
                    taskInfo.fileName = cur.getString(10);
                    taskInfo.fileId = cur.getString(11);
                    taskInfo.msgId = cur.getString(13);
                    taskInfo.progress = cur.getLong(14);
                    taskInfo.attribute = cur.getString(15);
                    taskInfo.deviceId = cur.getString(16);
                    taskInfo.fileCheckSum = cur.getString(17);
                    taskInfo.translationId = cur.getString(18);
     
                    if (DBG) {
                        Log.d("HomeCloud.java", "----- [readTaskFromDB]  start ------");
                        Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("HomeCloud.java", "  deviceId = " + taskInfo.getDeviceId());
                        Log.d("HomeCloud.java", "  fileCheckSum = " + taskInfo.getFileCheckSum());
                        Log.d("HomeCloud.java", "  translationId = " + taskInfo.getTranslationId());
                        Log.d("HomeCloud.java", "  progress = " + taskInfo.getProgress());
                        Log.d("HomeCloud.java", "  status = " + taskInfo.getStatus());
                        Log.d("HomeCloud.java", "----- [readTaskFromDB]  end ------");
                    }
     

                    // status 2: the whole group was canceled
                    if (taskInfo.status == 2) {
                        if (DBG)
                            Log.d("HomeCloud.java", "group is canceled");
                        // A single task row with status 2 empties the whole group, including tasks
                        // added before it, and stops reading. The cursor is closed here because
                        // this return skips the close further down. The caller then sees a count
                        // of 0 and deletes the group.
                        group.removeAll();
                        cur.close();
                        return;
                    }
                    // status 5: task already done, counts towards the group's progress
                    if (taskInfo.status == 5) {
                        // Only status 5 rows count towards progress, and directories add no size.
                        // For example, a status 5 file of 100, a status 5 directory and a status 1
                        // file of 50 give progressIndex 2 and progressSize 100.
                        progressIndex++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }

                    group.addTask(taskInfo);
                }
	
                // Progress is set only when at least one task was added.
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }

                if (DBG)
                    Log.d("HomeCloud.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
            }
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Reports each group's current task with its stored progress, mTaskInfoGroupsList first, then
     * mOnlyWifiGroupsList.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        if(mTaskInfoGroupsList != null){
            if (DBG)
                Log.d("HomeCloud.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
    
                if (DBG)
                    Log.d("HomeCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }

        if(mOnlyWifiGroupsList != null){
            if (DBG)
                Log.d("HomeCloud.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
    
                if (DBG)
                    Log.d("HomeCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }
}
