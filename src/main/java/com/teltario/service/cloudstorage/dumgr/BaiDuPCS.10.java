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
 * Keeps two group lists. pause() and resume() search mTaskInfoGroupsList first and look in
 * mOnlyWifiGroupsList only when nothing matched there.
 */
public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    private ArrayList<BaiDuPCSTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();

    /**
     * The one task that pause() and resume() act on directly. Any other task id is resolved by
     * searching the group lists.
     */
    private BaiDuPCSIOTask mCurTask;

    private DBProvider mDBProvider;

    /**
     * A single thread, so the jobs queued here run one at a time in submission order and off the
     * caller's thread.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * A task group that also carries the token. The token is stored with the group row and is
     * required when groups are read back.
     */
    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public BaiDuPCSTaskInfoGroup(Context context, String uuid, String token) {
            // The cloud type comes from the enclosing BaiDuPCS instance, so a group can only be
            // built from inside one.
            super(context, BaiDuPCS.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Pauses the task with this id. The current task is paused in place; a task that only sits in
     * a group is paused through a fresh IOTask with status 3. A null or empty id matches nothing
     * and leaves everything unchanged.
     */
    @Override
    void pause(String taskId) {
        if(DBG){
            Log.d("BaiDuPCS.java","----- [pause] start ------");
            Log.d("BaiDuPCS.java","  taskId = "+taskId);
            if(mCurTask != null){
                Log.d("BaiDuPCS.java","  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d("BaiDuPCS.java","  mCurTask fileName = "
                                    +mCurTask.taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  mCurTask status = "
                                    +mCurTask.taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  mCurTask progress = "
                                    +mCurTask.taskInfo.getProgress());
            }else {
                Log.d("BaiDuPCS.java","  mCurTask = null");
            }
        }
        // Only a current task that is not already paused takes this path. A paused current task
        // with the same id falls through to the group search.
        if(mCurTask != null
            && mCurTask.taskInfo.getTaskId().equals(taskId)
            && !mCurTask.isPause()){
            if(DBG){
                Log.d("BaiDuPCS.java"," @@ found @@ ");
            }
            mCurTask.pause();
            // For downloads, the group entry at the progress index is replaced by a copy, and
            // mCurTask is rebuilt around that copy. A later resume then works on the copy, not on
            // the object held by the paused task.
            if(mCurTask.isDownLoadTask()){
                BaiDuPCSTaskInfo i_taskInfo = 
                            (BaiDuPCSTaskInfo) mCurTask.taskInfo.clone();
                mCurTask.taskInfo.getGroup()
                    .replaceTask(
                        mCurTask.taskInfo.getGroup().getProgressIndex(),
                        i_taskInfo);
                //拷贝之后新建一个mCurTask对于。
                mCurTask = new BaiDuPCSIOTask(mCurTask.context,i_taskInfo);
            }
        }else{
            boolean bFound = false;
            if(mTaskInfoGroupsList.size() > 0) {
                if(taskId != null && taskId.length() > 0){
                  for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for(int j=0;j<curGroup.getCount();j++){
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskId="+taskId+" curGroup.getCount():"
                               +curGroup.getCount()+" curGroup.getUuid:"
                               +curGroup.getUuid());
                        }
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskid:"
                               +curGroup.getChildAt(j).getTaskId()
                               +" name:"
                               +curGroup.getChildAt(j).getFileName());
                        }
                        // Ids are compared with equals on the stored id, so a child with a null
                        // task id would throw here.
                        if(curGroup.getChildAt(j)
                             .getTaskId().equals(taskId)){
                                bFound = true;
                                break;
                        }
                    }
                    // The match only selects the group. The status change below goes to the
                    // group's current task, not necessarily to child j.
                    if(bFound){
                        if(DBG){
                            Log.d("BaiDuPCS.java"," bFound == true "
                               +"mCurTask.getGroup().getUuid():"
                               +mCurTask.getGroup().getUuid());
                        }
                        BaiDuPCSIOTask mTask = new BaiDuPCSIOTask(curGroup.getContext(),
                                       (BaiDuPCSTaskInfo)curGroup.currentTask());
                        // The break stops at the first group that holds the id, so duplicate ids
                        // in later groups are not touched.
                        mTask.setStatus(3, false);
                        break;
                    }else{
                       if(DBG) {
                         Log.d("BaiDuPCS.java","  bFound == false " + " @@ not found @@ ");
                       }
                    }
                  }
                }
            }

            // The wifi-only list is consulted only if the main list had no match.
            if (!bFound && mOnlyWifiGroupsList.size() > 0) {
                if(taskId != null && taskId.length() > 0){
                  for (int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for(int j=0;j<curGroup.getCount();j++){
                        if(DBG){
                            Log.d("BaiDuPCS.java","mOnlyWifiGroupsList taskId="+taskId
                               +" curGroup.getCount():"+curGroup.getCount()
                               +" curGroup.getUuid:"+curGroup.getUuid());
                        }
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskid:"
                               +curGroup.getChildAt(j).getTaskId()
                               +" name:"
                               +curGroup.getChildAt(j).getFileName());
                        }
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound){
                        if(DBG){
                            Log.d("BaiDuPCS.java"," bFound == true "
                            +"mCurTask.getGroup().getUuid():"
                            +mCurTask.getGroup().getUuid());
                        }
                        BaiDuPCSIOTask mTask = new BaiDuPCSIOTask(curGroup.getContext(),
                                       (BaiDuPCSTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    }else{
                        if(DBG) {
                          Log.d("BaiDuPCS.java","  bFound == false "+" @@ not found @@ ");
                        }
                    }
                  }
                }
            }
        }
        if(DBG) {
          Log.d("BaiDuPCS.java","----- [pause] end ------");
        }
    }

    /**
     * Resumes the task with this id. The current task is resumed and re-executed; a task found
     * only in a group gets status 4 through a fresh IOTask. A null or empty id does nothing.
     */
    @Override
    void resume(String taskId) {
        if(DBG){
            Log.d("BaiDuPCS.java","----- [resume] start ------");
            Log.d("BaiDuPCS.java","  taskId = "+taskId);
            if(mCurTask != null){
                Log.d("BaiDuPCS.java","  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d("BaiDuPCS.java","  mCurTask fileName = "
                    +mCurTask.taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  mCurTask status = "
                    +mCurTask.taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  mCurTask progress = "
                    +mCurTask.taskInfo.getProgress());
            }else {
                Log.d("BaiDuPCS.java","  mCurTask = null");
            }
        }
        // The current task is restarted only if it is neither cancelled nor already running.
        // Otherwise the id is looked up in the groups, even when it equals the current task's id.
        if(mCurTask != null
            && mCurTask.taskInfo.getTaskId().equals(taskId)
            && !mCurTask.isCancel()
            && !mCurTask.isRunning()){
                mCurTask.resume();
                executeTask(mCurTask,true);
        }else{
            boolean bFound = false;
            if(mTaskInfoGroupsList.size() > 0) {
                if(taskId != null && taskId.length() > 0){
                  for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for(int j=0;j<curGroup.getCount();j++){
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskId="+taskId+" curGroup.getCount():"
                               +curGroup.getCount()+" curGroup.getUuid:"
                               +curGroup.getUuid());
                        }
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskid:"
                            +curGroup.getChildAt(j).getTaskId()
                            +" name:"
                            +curGroup.getChildAt(j).getFileName());
                        }
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
                            bFound = true;
                            break;
                        }
                    }
                    // As in pause(), the status goes to the group's current task, and only the
                    // first matching group is changed.
                    if(bFound){
                        if(DBG) {
                            Log.d("BaiDuPCS.java"," bFound == true "
                            +"mCurTask.getGroup().getUuid():"
                            +mCurTask.getGroup().getUuid());
                        }
                        BaiDuPCSIOTask mTask = new BaiDuPCSIOTask(curGroup.getContext(),
                                       (BaiDuPCSTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    }else{
                       if(DBG) {
                         Log.d("BaiDuPCS.java","  bFound == false "+ " @@ not found @@ ");
                       }
                    }
                  }
                }
            }

            if(!bFound && mOnlyWifiGroupsList.size() > 0) {
                if(taskId != null && taskId.length() > 0){
                  for (int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for(int j=0;j<curGroup.getCount();j++){
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskId="
                                +taskId+" curGroup.getCount():"
                                +curGroup.getCount()+" curGroup.getUuid:"
                                +curGroup.getUuid());
                        }
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskid:"
                                +curGroup.getChildAt(j).getTaskId()
                                +" name:"
                                +curGroup.getChildAt(j).getFileName());
                        }
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound){
                        if(DBG){
                            Log.d("BaiDuPCS.java"," bFound == true "
                                +"mCurTask.getGroup().getUuid():"
                                +mCurTask.getGroup().getUuid());
                        }
                        BaiDuPCSIOTask mTask = new BaiDuPCSIOTask(curGroup.getContext(),
                                       (BaiDuPCSTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    }else{
                        if(DBG){
                          Log.d("BaiDuPCS.java","  bFound == false "+" @@ not found @@ ");
                        }
                    }
                  }
                }
            }
        }
        if(DBG){
           Log.d("BaiDuPCS.java","----- [resume] end ------");
        }
    }

    /**
     * Writes the task's own status to its resume row. newStatus is used only in the failure log;
     * the stored value is always taskInfo.status.
     */
    private void updateTaskStatus(BaiDuPCSIOTask task, int newStatus) {
        if (mDBProvider != null){
            String selection = "(task_id = ?)";
            String[] selectionArgs = {task.taskInfo.getTaskId()};

            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            if (DBG) Log.d("BaiDuPCS.java", "updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
            // Progress, upload url and MD5 are saved only for status 6 or 3. For any other status,
            // the values already stored in the row are kept.
            if(task.taskInfo.status == 6
                  || task.taskInfo.status == 3){
              if (DBG) Log.d("BaiDuPCS.java", "updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);
              values.put("task_progress", task.taskInfo.progress);
              values.put("task_upload_url", task.taskInfo.uploadUrl);
              values.put("file_md5", task.taskInfo.fileMD5);
            }

            int d = mDBProvider.update("baidupcs_resume_table",
                                   values, selection, selectionArgs);
            // Zero rows updated means no resume row exists for this task id. It is logged, not
            // created.
            if (d == 0) {
                Log.e(
                   "BaiDuPCS.java", "updateTaskStatus failed, filename = "
                   +task.taskInfo.fileName + " newstatus = " +newStatus);
            }
        }
    }

    /**
     * Queued on the single-thread executor, so this write runs after earlier queued jobs. tmpPath
     * is read when the job runs, not when it is queued.
     */
    private void updateTaskInfo(final BaiDuPCSIOTask task) {
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mDBProvider != null){
                    String selection = "(task_id = ?)";
                    String[] selectionArgs = {task.taskInfo.getTaskId()};

                    ContentValues values = new ContentValues();
                    values.put("file_tmp_path", task.taskInfo.tmpPath);

                    int d = mDBProvider.update("baidupcs_resume_table",
                                           values, selection, selectionArgs);
                    if (d == 0) {
                        Log.e(
                           "BaiDuPCS.java", "updateTaskInfo failed, filename = "
                           +task.taskInfo.fileName + " tmpPath = "
                           +task.taskInfo.tmpPath);
                    }
                }
            }
        });
    }


    /**
     * Insert-or-update keyed by group uuid. Exactly one row per uuid is kept as long as all writes
     * come through here.
     */
    private void writeGroupToDB(BaiDuPCSTaskInfoGroup group) {
        if (DBG) Log.d("BaiDuPCS.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null){
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("baidupcs_task_group_table",
                 ConstantValue.COLS_BAIDUPCS_TASK_GROUP,
                 selection, selectionArgs, null, null, null);
            // Only the existence of a row matters. Its contents are overwritten below.
            boolean hasExit = false;
            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
                if(cur != null){
                   cur.close();
                }
            }
            ContentValues values = new ContentValues();
            //组uuid
            values.put("group_uuid", group.getUuid());
            //key
            values.put("group_token", group.getToken());
            //组的文件总大小
            values.put("group_file_size", group.getTotalFileSize(false));
            //app名字
            values.put("group_app_name", group.getAppName());
            //app类型
            values.put("group_app_type",group.getAppType());
            //用户选择的网络类型
            values.put("group_net_type",group.getNetType());
            //账号名字
            values.put("group_account_name",group.getAccountName());
            //是否是外置SD
            values.put("group_externa_sdcard",group.isExternalSdcard()?1:0);
            if (DBG){
                Log.d("BaiDuPCS.java", "  group.getId()    ="+group.getUuid());
                Log.d("BaiDuPCS.java", "  group.getTotalFileSize(false) ="+group.getTotalFileSize(false));
                Log.d("BaiDuPCS.java", "  group.getAppName() ="+group.getAppName());
                Log.d("BaiDuPCS.java", "  group.getAppType() ="+group.getAppType());
                Log.d("BaiDuPCS.java", "  group.getNetType() ="+group.getNetType());
                Log.d("BaiDuPCS.java", "  group.isExternalSdcard() ="+group.isExternalSdcard());
            }
            // A failed insert or update returns early, skipping the end log. Nothing is retried.
            if (!hasExit) {
                long d = mDBProvider.insert(
                             "baidupcs_task_group_table", values);
                if (d < 0) {
                    Log.e("BaiDuPCS.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int d = mDBProvider.update("baidupcs_task_group_table",
                                                values, selection, selectionArgs);
                if (d == 0) {
                    Log.e("BaiDuPCS.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) Log.d("BaiDuPCS.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one resume row per child, all through the same writable database. It stops at the
     * first failed insert; rows already inserted for earlier children stay in the table.
     */
    private void writeTaskToDB(BaiDuPCSTaskInfoGroup group) {
        if (mDBProvider != null){
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
               return;
            }

            // Rows are always inserted, never updated. Calling this twice for the same group adds
            // duplicate task ids.
            for (int i=0; i<group.getCount(); i++) {
                BaiDuPCSTaskInfo taskInfo = (BaiDuPCSTaskInfo) group.getChildAt(i);
                ContentValues values = new ContentValues();
                //任务uuid
                values.put("task_id", taskInfo.taskId);
                //任务状态
                values.put("task_state", taskInfo.status);
                //任务类型，上传，下载
                values.put("task_type", taskInfo.taskType);
                //是否是目录
                values.put("directory",taskInfo.isDirectory?1:0);
                //源路径
                values.put("file_scr_path",taskInfo.srcPath);
                //临时路径
                values.put("file_tmp_path",taskInfo.tmpPath);
                //父路径
                values.put("file_parent_path",taskInfo.parentPath);
                //文件大小
                values.put("file_size",taskInfo.size);
                //文件名
                values.put("file_name",taskInfo.fileName);
                //文件id
                values.put("file_id",taskInfo.fileId);
                //任务组uuid
                values.put("task_group_uuid",taskInfo.getGroup().getUuid());
                //消息id
                values.put("task_msg_id",taskInfo.msgId);
                //进度
                values.put("task_progress",taskInfo.progress);
                //上传url
                values.put("task_upload_url",taskInfo.uploadUrl);
                //目标路径
                values.put("file_dst_path",taskInfo.dstPath);

                long d = mDBProvider.insert(db,
                                "baidupcs_resume_table",values);
                if (d < 0) {
                    Log.e("BaiDuPCS.java", "insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes by row id. The int is passed as text because selection arguments are strings.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByID for "+id);
        if (mDBProvider != null){
            String selection = "(_id = ?)";
            String[] selectionArgs = {id+""};

            int lines = mDBProvider.delete(
                    "baidupcs_task_group_table", selection, selectionArgs);
            if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByID lines = "+lines);
        }
    }

    private void removeGroupFomeDbByUUID(String uuid) {
        if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByUUID for "+uuid);
        if (mDBProvider != null){
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = {uuid};

            int lines = mDBProvider.delete(
                    "baidupcs_task_group_table", selection, selectionArgs);
            if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByUUID lines = "+lines);
        }
    }

    /**
     * Deletes every resume row belonging to the group, whatever its state.
     */
    private void removeTaskByGroupUUId(String uuid) {
        if (DBG) Log.d("BaiDuPCS.java", "removeTaskByGroupId for "+uuid);
        if (mDBProvider != null){
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {uuid};

            int lines = mDBProvider.delete(
                    "baidupcs_resume_table", selection, selectionArgs);
            if (DBG) Log.d("BaiDuPCS.java", "removeTaskByGroupId lines = "+lines);
        }
    }

    /**
     * Rebuilds groups and their tasks from the database. Unusable groups are dropped from the
     * result and deleted from both tables. With no provider, the result is an empty list.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<BaiDuPCSTaskInfoGroup> taskInfoGroups = new ArrayList<BaiDuPCSTaskInfoGroup>();
        if (mDBProvider != null){
            Cursor cur = mDBProvider.query("baidupcs_task_group_table",
                    ConstantValue.COLS_BAIDUPCS_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null){
                while (cur.moveToNext()) {
                    // Column positions follow the order of ConstantValue.COLS_BAIDUPCS_TASK_GROUP:
                    // 0 row id, 1 uuid, 2 token, 3 size, 4 app name, 5 app type, 6 net type, 7
                    // account, 8 external flag. Reordering that array breaks these reads.
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    //组的文件总大小
                    long totalFileSize = cur.getLong(3);
                    //app名字
                    String appName = cur.getString(4);
                    //app类型
                    int appType = cur.getInt(5);
                    //用户选择的网络类型
                    int netType = cur.getInt(6);
                    //账号名字
                    String accountName = cur.getString(7);
                    //是否是外置SD
                    boolean isExternalSdcard;
                    // Only the value 1 counts as external storage. 0 and any other value read as
                    // false.
                    if (cur.getInt(8)==1) {
                        isExternalSdcard = true;
                    } else {
                        isExternalSdcard = false;
                    }

                    // A group without a uuid or a token cannot be rebuilt. It is marked for
                    // removal instead.
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("BaiDuPCS.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        // invalidGroupIds and invalidGroupsUUIDs are parallel lists: entry i of
                        // one belongs with entry i of the other.
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    BaiDuPCSTaskInfoGroup newGroup = new BaiDuPCSTaskInfoGroup(context, uuid, token);
                    //设置相关的参数
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    newGroup.setExternalSdcard(isExternalSdcard);
                    //读具体的任务
                    readTaskFromDB(newGroup);

                    // A group whose tasks all failed to load is treated as invalid too, and is
                    // deleted along with its rows.
                    if (newGroup.getCount() > 0) {
                        taskInfoGroups.add(newGroup);
                    } else {
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e("BaiDuPCS.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cur != null){
                cur.close();
            }
            if (DBG) Log.d("BaiDuPCS.java", "readTaskGroupFromDB(), invalidGroups.size() = "+invalidGroupIds.size());
            // Deletion waits until the cursor is closed, so rows are not removed from the table
            // while the cursor is still walking it.
            if (invalidGroupIds.size() > 0){
                for (int i=0; i<invalidGroupIds.size(); i++){
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if (DBG) Log.d("BaiDuPCS.java", "invalidGroup "+i+" id="+id+" uuid="+uuid);
                    removeGroupFomeDbByID(id);
                    // Task rows are looked up by group uuid. A group invalid for an empty uuid
                    // therefore loses only its group row.
                    if (uuid != null && uuid.length() > 0){
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }
}
