package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.session.Session;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class DropBox extends CloudBase {
    private final static boolean DBG = MgrLog.DBG;

    private DropBoxIOTask mCurTask;
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    private DBProvider mDBProvider;
    /**
     * A single thread, so work submitted here never runs concurrently with other work on this
     * executor.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * A task group that also carries the token stored in the group_token column. Groups read back
     * with a null or empty token are discarded.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context context, String uuid, String token) {
            super(context, DropBox.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * Resumes a paused task. If the current task has this id and is neither canceled nor running,
     * it restarts in place. Otherwise the stored groups are searched for a group containing the
     * id. A null or empty tid skips the search.
     */
    @Override
    void resume(String tid) {
        if(DBG) {
            Log.d("DropBox.java", "----- [resume] start ------");
            Log.d("DropBox.java", "  taskId = " + tid);
            if(mCurTask!=null) {
                Log.d("DropBox.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("DropBox.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("DropBox.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
                Log.d("DropBox.java", "  mCurTask offset = " + mCurTask.taskInfo.getOffset());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }

        // All four conditions are needed: a canceled or already running current task must not be
        // executed again.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(tid) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            if(DBG)Log.d("DropBox.java", "resume 1111111");

            mCurTask.resume();
            executeTask(mCurTask, true);
        } else {
            boolean bFound=false;
            if (mTaskInfoGroupsList.size() > 0 && tid != null && tid.length() > 0) {
                TaskInfoGroup curGroup = null;

                for (int countgroup=0; countgroup < mTaskInfoGroupsList.size(); countgroup++ ){
                    curGroup = mTaskInfoGroupsList.get(countgroup);

                    for (int indexgroup = 0; indexgroup < curGroup.getCount(); indexgroup++) {
                        if(DBG)Log.d("DropBox.java", "taskId=" + tid + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if(DBG)Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(indexgroup).getTaskId() + " name:" + curGroup.getChildAt(indexgroup).getFileName());
                        if (curGroup.getChildAt(indexgroup).getTaskId().equals(tid)){
                            bFound=true;
                            break;
                        }
                    }
                    if (bFound){
                        if(DBG)Log.d("DropBox.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        // The new task is built from the group's currentTask(), which need not be
                        // the task whose id matched.
                        DropBoxIOTask mTask = new DropBoxIOTask(curGroup.getContext(), (DropBoxTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    }
                    else {
                        if(DBG)Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                        continue;
                    }
                }
            }

            if (bFound == false && mTaskInfoGroupsList.size() > 0 && tid != null && tid.length() > 0) {
                TaskInfoGroup curGroup = null;

                for (int countgroup=0; countgroup < mTaskInfoGroupsList.size(); countgroup++ ){
                    curGroup = mTaskInfoGroupsList.get(countgroup);

                    for (int indexgroup = 0; indexgroup < curGroup.getCount(); indexgroup++) {
                        if(DBG)Log.d("DropBox.java", "taskId=" + tid + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if(DBG)Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(indexgroup).getTaskId() + " name:" + curGroup.getChildAt(indexgroup).getFileName());
                        if (curGroup.getChildAt(indexgroup).getTaskId().equals(tid)){
                            bFound=true;
                            break;
                        }
                    }
                    if (bFound){
                        if(DBG)Log.d("DropBox.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        DropBoxIOTask mTask = new DropBoxIOTask(curGroup.getContext(), (DropBoxTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if(DBG)Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                        continue;
                    }
                }
            }
        }
        if(DBG) Log.d("DropBox.java", "----- [resume] end ------");
    }

    /**
     * Writes task.taskInfo.status, not newstatus; newstatus only appears in the failure log. The
     * caller must update taskInfo.status before calling. When no row matches task_id, the failure
     * is only logged and no row is inserted.
     */
    private void updateTaskStatus(DropBoxIOTask task, int newstatus) {
        if (mDBProvider != null) {
            String where = "(task_id = ?)";
            String[] whereArgs = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();

            values.put("task_state", task.taskInfo.status);
            if (DBG) Log.d("DropBox.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            // Progress, offset and uploadId are persisted only in states 6 and 3. In every other
            // state the stored values stay as last written.
            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if (DBG) Log.d("DropBox.java", "updateTaskStatus progress:" + task.taskInfo.progress + " offset:" + task.taskInfo.offset);
                values.put("task_progress", task.taskInfo.progress);
                // update offset data & uploadId
                values.put("task_offset", task.taskInfo.offset);
                values.put("task_uploadid", task.taskInfo.uploadId);
            }
            int d = mDBProvider.update("dropbox_resume_table", values, where, whereArgs);
            if (d == 0) {
                Log.e("DropBox.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newstatus);
            }
        }
    }

    /**
     * Updates the tmpPath of 'task' in the db, asynchronously on the add-task executor.
     * @param task
     */
    private void updateTaskInfo(final DropBoxIOTask task) {
        // Runs on the single-thread executor, so these updates are applied one at a time in
        // submission order. tmpPath is read when the runnable runs, not when this method is
        // called.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run () {
                if (mDBProvider != null) {
                    String where = "(task_id = ?)";
                    String[] whereArgs = {task.taskInfo.getTaskId()};
                    ContentValues values = new ContentValues();

                    values.put("file_tmp_path", task.taskInfo.tmpPath);
                    int d = mDBProvider.update("dropbox_resume_table", values, where, whereArgs);
                    if (d == 0) {
                        Log.e("DropBox.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " tmpPath = " + task.taskInfo.tmpPath);
                    }
                }
            }
        });
    }

    /**
     * Inserts or updates the group row keyed by group_uuid. Querying first means this method never
     * adds a second row for a uuid that already exists.
     */
    private void writeGroupToDB(DropboxTaskInfoGroup group) {
        if(DBG)Log.d("DropBox.java", "---- writeGroupToDB() start ---- group.getUuid():" + group.getUuid() + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereargs = {group.getUuid()};
            Cursor cur = mDBProvider.query("dropbox_task_group_table", ConstantValue.COLS_DROPBOX_TASK_GROUP, where, whereargs, null, null, null);

            boolean hasExit = false;
            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
                if (cur != null) cur.close();
            }

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            // Stored as 1/0; readTaskGroupFromDB treats only 1 as true.
            values.put("group_externa_sdcard", group.isExternalSdcard()?1:0);

        if(DBG)Log.d("DropBox.java", "  group.getId()    =" + group.getUuid() + " hasExit:" + hasExit);
        if(DBG)Log.d("DropBox.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
        if(DBG)Log.d("DropBox.java", "  group.getAppName() =" + group.getAppName());
        if(DBG)Log.d("DropBox.java", "  group.getAppType() =" + group.getAppType());
        if(DBG)Log.d("DropBox.java", "  group.getNetType() =" + group.getNetType());
        if(DBG)Log.d("DropBox.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());


            if (!hasExit) {
                Log.d("DropBox.java", "dddddd");
                long id = mDBProvider.insert("dropbox_task_group_table", values);
                if (id < 0) {
                    Log.e("DropBox.java", "writeGroupToDB, insert db fail");
                    return;
                }
            }
            else {
                Log.d("DropBox.java", "ffffff");
                int d = mDBProvider.update("dropbox_task_group_table", values, where, whereargs);
                if (d == 0) {
                    Log.e("DropBox.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }

        if(DBG)Log.d("DropBox.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one resume row per task in the group through a single writable database. On the
     * first failed insert it returns, and rows already inserted for earlier tasks stay in the
     * table.
     */
    private void writeTaskToDB(DropboxTaskInfoGroup newGroup) {
        if (mDBProvider != null) {

            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db != null) {
                for (int i = 0; i < newGroup.getCount(); i++) {
                    DropBoxTaskInfo taskInfo = (DropBoxTaskInfo)newGroup.getChildAt(i);

                    ContentValues values = new ContentValues();
                    values.put("task_id", taskInfo.taskId);
                    values.put("task_state", taskInfo.status);
                    values.put("task_type", taskInfo.taskType);
                    values.put("directory", taskInfo.isDirectory ? 1 : 0);
                    values.put("file_scr_path", taskInfo.srcPath);
                    values.put("file_tmp_path", taskInfo.tmpPath);
                    values.put("file_parent_path", taskInfo.parentPath);
                    values.put("file_size", taskInfo.size);
                    values.put("file_name", taskInfo.fileName);
                    values.put("file_id", taskInfo.fileId);
                    // Links the row to its group by uuid, the key used by readTaskFromDB and
                    // removeTaskByGroupUUId.
                    values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                    values.put("task_msg_id", taskInfo.msgId);
                    values.put("task_progress", taskInfo.progress);
                    values.put("task_uploadid", taskInfo.uploadId);
                    values.put("task_offset", taskInfo.offset);
                    values.put("file_dst_path", taskInfo.dstPath);

                    long id = mDBProvider.insert(db, "dropbox_resume_table", values);
                    if (id < 0) {
                        Log.e("DropBox.java", "insert db fail");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Remove group from db by group's id.
     * <br/> This will not remove tasks with current group id.
     * @param gid
     */
    private void removeGroupFomeDbByID(int gid) {
        if(DBG)Log.d("DropBox.java", "removeGroupFomeDbByID for " + gid + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null) {
            String where = "(_id = ?)";
            // The integer id is passed as a string bind argument.
            String[] whereargs = {""+gid};
            int lines = mDBProvider.delete("dropbox_task_group_table", where, whereargs);
            if(DBG)Log.d("DropBox.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Remove group from db by group's uuid.
     * <br/> This will not remove tasks with current group id.
     * @param uuid
     */
    private void removeGroupFomeDbByUUID(String uuid) {
        if(DBG)Log.d("DropBox.java", "removeGroupFomeDbByUUID for " + uuid + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereargs = {uuid};
            // Only the group row is deleted; its task rows need removeTaskByGroupUUId.
            int lines = mDBProvider.delete("dropbox_task_group_table", where, whereargs);
            if(DBG)Log.d("DropBox.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Remove all tasks with the group uuid.
     * @param uuid
     */
    private void removeTaskByGroupUUId(String uuid) {
        if(DBG)Log.d("DropBox.java", "removeTaskByGroupId for " + uuid + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null) {
            //remove tasks from table
            String where = "(task_group_uuid = ?)";
            String[] whereargs = {uuid};
            // Deletes every resume row of the group in one statement and returns the number
            // removed.
            int lines = mDBProvider.delete("dropbox_resume_table", where, whereargs);
            if(DBG)Log.d("DropBox.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Rebuilds groups from the group table and attaches each group's tasks. A group is dropped
     * from the result, and deleted from both tables, when its uuid or token is null or empty, or
     * when it ends up with no tasks.
     */
    private ArrayList<DropboxTaskInfoGroup> readTaskGroupFromDB(Context context) {
        if(DBG)Log.d("DropBox.java", "readTaskGroupFromDB  mDBProvider:" + mDBProvider);

        ArrayList<DropboxTaskInfoGroup> taskInfoGroups = new ArrayList<DropboxTaskInfoGroup>();
        if (mDBProvider != null) {

            Cursor cur = mDBProvider.query("dropbox_task_group_table", ConstantValue.COLS_DROPBOX_TASK_GROUP, null, null, null, null, null);

            // ids in database and uuids of the invalid groups, at matching indexes
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

            if (cur != null) {
                int id = 0;
                String uuid = null;
                String token = null;
                long totalFileSize = 0;
                String appName=null;
                int appType;
                int netType;
                String accountName=null;
                boolean isExternalSdcard;
                while (cur.moveToNext()) {
                    // Column indexes follow the order of ConstantValue.COLS_DROPBOX_TASK_GROUP.
                    // Reordering that array changes what each getX(n) reads.
                    id = cur.getInt(0);
                    uuid = cur.getString(1);
                    token = cur.getString(2);
                    totalFileSize = cur.getLong(3);
                    appName = cur.getString(4);
                    appType = cur.getInt(5);
                    netType = cur.getInt(6);
                    accountName = cur.getString(7);
                    isExternalSdcard = (cur.getInt(8) == 1) ? true : false;

                    if(DBG)Log.d("DropBox.java", "readTaskGroupFromDB id:" + id + " uuid:" + uuid + " totalFileSize:" + totalFileSize);

                    // if group uuid or token is invalid, the group and its tasks are removed below
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("DropBox.java", "readTaskGroupFromDB(), invalid group");

                        // Ids and uuids are queued in parallel lists and deleted only after the
                        // cursor is closed. This avoids deleting rows from the table being
                        // iterated.
                        invalidGroups.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    newGroup.setExternalSdcard(isExternalSdcard);

                    readTaskFromDB(newGroup);
                    if(DBG)Log.d("DropBox.java", "readTaskGroupFromDB newGroup.getCount():" + newGroup.getCount());

                    if (newGroup.getCount() > 0) {
                        taskInfoGroups.add(newGroup);
                    } else {
                        invalidGroups.add(id);
                        invalidGroupsUUIDs.add(uuid);

                        Log.e("DropBox.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cur != null) cur.close();

            if(DBG)Log.d("DropBox.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());

            // remove invalid groups & tasks
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i ++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);

                    if(DBG)Log.d("DropBox.java", "invalidGroup removeGroupFomeDbByID:" + i + " id=" + id + " uuid=" + uuid);
                    removeGroupFomeDbByID(id);
                    // With a null or empty uuid, only the group row is deleted by id. Orphan task
                    // rows keyed by that uuid are left in place.
                    if ((uuid != null) && (uuid.length()>0)) {
                        if(DBG)Log.d("DropBox.java", "1111 removeTaskByGroupUUId");
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }

    /**
     * Loads the tasks whose task_group_uuid matches the group and restores its progress counters.
     * Nothing is read when the provider, group or uuid is missing.
     */
    private void readTaskFromDB(DropboxTaskInfoGroup group) {
        if(DBG)Log.d("DropBox.java", "readTaskFromDB group.getUuid():" + group.getUuid() + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            if(DBG)Log.d("DropBox.java", "readTaskFromDB group.getUuid() 1");

            String where = "(task_group_uuid = ?)";
            String[] whereargs = {group.getUuid()};
            Cursor cur = mDBProvider.query("dropbox_resume_table", ConstantValue.COLS_DROPBOX, where, whereargs, null, null, null);

            int progressIndex = 0;
            long progressSize = 0;

            if (cur != null) {
                int tasktype;
                while (cur.moveToNext()) {

                    // Indexes follow ConstantValue.COLS_DROPBOX. Column 12 is not read here.
                    tasktype = cur.getInt(3);
                    DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(tasktype , group);
                    taskInfo.taskId = cur.getString(1);
                    taskInfo.status = cur.getInt(2);
                    taskInfo.isDirectory = (cur.getInt(4) == 0) ? false : true;
                    taskInfo.srcPath = cur.getString(5);
                    taskInfo.tmpPath = cur.getString(6);
                    taskInfo.parentPath = cur.getString(7);
                    taskInfo.dstPath = cur.getString(8);
                    taskInfo.size = cur.getLong(9);
                    taskInfo.fileName = cur.getString(10);
                    taskInfo.fileId = cur.getString(11);
                    taskInfo.msgId = cur.getString(13);
                    taskInfo.progress = cur.getLong(14);
                    taskInfo.uploadId = cur.getString(15);
                    taskInfo.offset = cur.getLong(16);
                    if (DBG) {
                        Log.d("DropBox.java", "----- [readTaskFromDB]  start ------");
                        Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                        Log.d("DropBox.java", "  offset = " + taskInfo.getOffset());
                        Log.d("DropBox.java", "----- [readTaskFromDB]  end ------");
                    }
                    // canceled
                    if (taskInfo.status == 2) {
                        if(DBG)Log.d("DropBox.java", "group is canceled");
                        group.removeAll();
                        cur.close();
                        return;
                    }

                    // finished
                    if (taskInfo.status == 5) {
                        progressIndex ++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }

                    group.addTask(taskInfo);

                }

                if(DBG)Log.d("DropBox.java", "readTaskFromDB(), group.getCount()" + group.getCount());

                // init progress
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }

                if(DBG)Log.d("DropBox.java", "readTaskFromDB(), progressIndex="+group.getProgressIndex()+" ProgressSize="+group.getProgressSize());
            }
            if (cur != null) cur.close();
        }
    }

    /**
     * Runs one prepared chunked-upload request and parses the JSON reply into a
     * ChunkedUploadResponse.
     */
    protected final static class ChunkedUploadRequest {
        private final HttpUriRequest request;
        private final Session session;

        protected ChunkedUploadRequest(HttpUriRequest request, Session session) {
            this.request = request;
            this.session = session;
        }

        public DropboxAPI.ChunkedUploadResponse upload() throws DropboxException
        {
            HttpResponse hresp;
            try {
                // 180000 ms, i.e. three minutes, is the timeout passed to RESTUtility.execute.
                hresp = RESTUtility.execute(session, request, 180000);
            } catch (DropboxIOException e) {
                // An aborted request surfaces as DropboxPartialFileException rather than an IO
                // error. This lets callers tell a deliberate abort apart from a network failure.
                // Any other IO error is rethrown unchanged.
                if (request.isAborted()) {
                    throw new DropboxPartialFileException(-1L); //offset =-1 dummy
                }
                throw e;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> fields = (Map<String, Object>) RESTUtility.parseAsJSON(hresp);
            return new DropboxAPI.ChunkedUploadResponse(fields);
        }
    }
}
