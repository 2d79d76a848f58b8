package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class AuCloud extends CloudBase {
    private final static boolean DBG = MgrLog.DBG;
    private ExecutorService mAddTaskExecutor;
    private DBProvider mDBProvider = null;

    private void updateTaskInfo(final AuCloudIOTask task) {
		// The update runs on mAddTaskExecutor, not on the caller's thread, and stores only the
		// temporary file path, keyed by task_id.
		mAddTaskExecutor.execute(new Runnable(){
			public void run() {
				if (mDBProvider == null) {
                    return;
                }

                //get select condition
                String whereClause = "(task_id = ?)";
                String[] whereArgs = {task.taskInfo.getTaskId()};

                //get insert content value
                ContentValues values = new ContentValues();
                values.put("file_tmp_path", task.taskInfo.tmpPath);

                //update data to DB
                int d = mDBProvider.update("aucloud_resume_table", values, whereClause, whereArgs);
                // Zero matched rows is only logged; the in-memory tmpPath is kept anyway.
                if (d == 0) {
                    Log.e("AuCloud.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " tmpPath = " + task.taskInfo.tmpPath);
                }
			}});
    }

    /**
     * Inserts the group row if no row has its uuid yet, otherwise updates that row, so a uuid
     * never gets a second row through this method.
     */
    private void writeGroupToDB(AuCloudTaskInfoGroup group) {
        if (DBG) Log.d("AuCloud.java", "---- writeGroupToDB() start ----");

        if (mDBProvider != null) {
            //check group uuid is exist
            boolean hasExit = false;

            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("aucloud_task_group_table", ConstantValue.COLS_AUCLOUD_TASK_GROUP, whereClause, whereArgs, null, null, null);
    	    if (cur != null) {
    			if (cur.moveToNext()) {
    				hasExit = true;
    			}
    		}
    	    
    	    // The lookup cursor is closed before the insert or update runs.
    	    if (cur != null) {
                cur.close();
            }

            //get insert content value
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());

            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            // Stored as 1 or 0; readTaskGroupFromDB treats only 1 as true.
            values.put("group_externa_sdcard", ((group.isExternalSdcard() == true) ? 1 : 0));

            if (DBG) Log.d("AuCloud.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("AuCloud.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("AuCloud.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("AuCloud.java", "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d("AuCloud.java", "  group.getNetType() =" + group.getNetType());
            if (DBG) Log.d("AuCloud.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

            if (!hasExit) {
                //insert group to DB
                long ret = mDBProvider.insert("aucloud_task_group_table", values);
                if (ret < 0) {
                    Log.e("AuCloud.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                //update group to DB
                int d = mDBProvider.update("aucloud_task_group_table", values, whereClause, whereArgs);
                if (d == 0) {
                    Log.e("AuCloud.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        
        if (DBG) Log.d("AuCloud.java", "---- writeGroupToDB() end ----");
    }

    private void writeTaskToDB(AuCloudTaskInfoGroup group) {
        if (mDBProvider != null) {
            // One writable database is fetched once and reused for every insert in the loop.
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return;
            }

            for (int i = 0; i < group.getCount(); i++) {
                AuCloudTaskInfo taskInfo = (AuCloudTaskInfo) group.getChildAt(i);

                //get insert content value
                ContentValues values = new ContentValues();
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", taskInfo.status);

                values.put("task_type", taskInfo.taskType);
                // Stored as 1 or 0; readTaskFromDB treats any nonzero value as a directory.
                values.put("directory", ((taskInfo.isDirectory == true) ? 1 : 0));

                values.put("file_scr_path", taskInfo.srcPath);
                values.put("file_tmp_path", taskInfo.tmpPath);
                values.put("file_parent_path", taskInfo.parentPath);

                values.put("file_size", taskInfo.size);
                values.put("file_name", taskInfo.fileName);
                values.put("file_id", taskInfo.fileId);
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_upload_url", taskInfo.uploadUrl);
                values.put("file_dst_path", taskInfo.dstPath);

                //insert to DB
                long ret = mDBProvider.insert(db, "aucloud_resume_table", values);
                // The first failed insert stops the loop; rows already inserted for earlier tasks
                // stay in the table.
                if (ret < 0) {
                    Log.e("AuCloud.java", "insert db fail");
                    return;
                }
            }
        }
    }

    private void removeGroupFomeDbByID(int id) {
        if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            String whereClause = "(_id = ?)";
            // The int id is turned into a string because selection arguments are bound as strings.
            String[] whereArgs = {"" + id};

            int lines = mDBProvider.delete("aucloud_task_group_table", whereClause, whereArgs);
            if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    private void removeGroupFomeDbByUUID(String groupId) {
        if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID for " + groupId);
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = {groupId};

            int lines = mDBProvider.delete("aucloud_task_group_table", whereClause, whereArgs);
            if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) Log.d("AuCloud.java", "removeTaskByGroupId for " + groupId);
        if (mDBProvider != null) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = {groupId};

            int lines = mDBProvider.delete("aucloud_resume_table", whereClause, whereArgs);
            if (DBG) Log.d("AuCloud.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    private ArrayList<AuCloudTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<AuCloudTaskInfoGroup> taskInfoGroups = new ArrayList<AuCloudTaskInfoGroup>();
        if (mDBProvider != null) {
            Cursor cur = mDBProvider.query("aucloud_task_group_table", ConstantValue.COLS_AUCLOUD_TASK_GROUP, null, null, null, null, null);

            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

            if (cur != null) {
                while (cur.moveToNext()) {
                    int id = cur.getInt(0);
                    // Columns are read by position, so this block depends on the column order of
                    // ConstantValue.COLS_AUCLOUD_TASK_GROUP: 0 is _id, 1 the uuid, 2 the token,
                    // then size, app name, app type, net type, account and the sdcard flag.
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);

                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    boolean isExternalSdcard = (cur.getInt(8) == 1) ? true : false;

                    // A group with no uuid or no token cannot be rebuilt, so it is queued for
                    // deletion instead of being returned.
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("AuCloud.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        // The two invalid lists are filled together and must stay the same length,
                        // because the cleanup loop below pairs them by index.
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    AuCloudTaskInfoGroup newGroup = new AuCloudTaskInfoGroup(context, uuid, token);

                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    newGroup.setExternalSdcard(isExternalSdcard);
                    // read task list for this group
                    readTaskFromDB(newGroup);

                    // An empty group is dropped from the result and deleted from the DB together
                    // with its task rows, so a canceled group is purged on the next read.
                    if (newGroup.getCount() <= 0) {
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e("AuCloud.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    } else {
                        // insert the newGroup
                        taskInfoGroups.add(newGroup);
                    }
                }
                
                if (cur != null) {
                    cur.close();
                }
            }

            if (DBG) Log.d("AuCloud.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            // remove the invalid GroupInfo
            if (invalidGroupIds.size() > 0) {
                for (int i = 0; i < invalidGroupIds.size(); i++) {
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);

                    if (DBG) Log.d("AuCloud.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    removeGroupFomeDbByID(id);
                    // A group stored without a uuid is removed by _id only, because its task rows
                    // cannot be matched by task_group_uuid.
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        // The list is empty, not null, when there is no provider or no valid group.
        return taskInfoGroups;
    }

    private void readTaskFromDB(AuCloudTaskInfoGroup group) {
        // A group without a uuid cannot be matched to task rows, so nothing is loaded and the
        // group stays unchanged.
        if (mDBProvider == null || group == null || group.getUuid() == null || group.getUuid().length() <= 0) {
        	return;
        }
        int progressIndex = 0;
        long progressSize = 0;
        String whereClause = "(task_group_uuid = ?)";
        String[] whereArgs = {group.getUuid()};
        // Columns are read by position from ConstantValue.COLS_AUCLOUD; index 12 is not read into
        // the task.
        Cursor cur = mDBProvider.query("aucloud_resume_table", ConstantValue.COLS_AUCLOUD, whereClause, whereArgs, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                int tasktype = cur.getInt(3);

                AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(tasktype, group);

                taskInfo.taskId = cur.getString(1);
                taskInfo.status = cur.getInt(2);
                taskInfo.isDirectory = ((cur.getInt(4) == 0) ? false : true);

                taskInfo.srcPath = cur.getString(5);
                taskInfo.tmpPath = cur.getString(6);
                taskInfo.parentPath = cur.getString(7);
                taskInfo.dstPath = cur.getString(8);

                taskInfo.size = cur.getLong(9);
                taskInfo.fileName = cur.getString(10);
                taskInfo.fileId = cur.getString(11);

                taskInfo.msgId = cur.getString(13);
                taskInfo.progress = cur.getLong(14);
                taskInfo.uploadUrl = cur.getString(15);

                if (DBG) {
                    Log.d("AuCloud.java", "----- [readTaskFromDB]  start ------");
                    Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                    Log.d("AuCloud.java", "----- [readTaskFromDB]  end ------");
                }
                // status 2: the task was canceled, drop the whole group
                if (taskInfo.status == 2) {
                    // Any one row with status 2 discards every task already added for this group
                    // and stops reading; the cursor is closed here because the close below is
                    // skipped by this return.
                    if (DBG) Log.w("AuCloud.java", "group is canceled");
                    group.removeAll();
                    cur.close();
                    return;
                }
                // if file is completed, need to update the progress.
                if (taskInfo.status == 5) {
                    // Completed tasks count toward the restored progress. Directories count in the
                    // index but add no bytes; for example, two finished files of 10 and 20 bytes
                    // plus one finished directory give progressIndex 3 and progressSize 30.
                    progressIndex++;
                    if (!taskInfo.isDirectory()) {
                        progressSize+= taskInfo.getSize();
                    }
                }
                group.addTask(taskInfo);
            }
            // Progress is written back only when at least one task was loaded.
            if (group.getCount() > 0) {
                group.setProgressIndex(progressIndex);
                group.setProgressSize(progressSize);
            }
            if (DBG) Log.d("AuCloud.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());            			
            
        }

        if (cur != null) {
            cur.close();
        }
    }

    // maps a download error code to the task status to report
    private int transformDownloadErrorCode(int errorCode) {
        Log.d("AuCloud.java", "transformDownloadErrorCode errorCode:"+errorCode);
        // Any code not listed maps to 999.
        int ret = 999;
        switch (errorCode) {
        case 101:
        case 102:
        case 103:
        case 104:
        case 1001:
        case 1101:
            ret = 5;
            break;
        case 201:
        case 204:
        case 1102:
            ret = 2;
            break;
        case 701:
        case 702:
        case 801:
        case 901:
        case 1100:
            ret = 205;
            break;
        default:
            ret = 999;
            break;
        }
    	return ret;
    }

    // maps an upload error code to the task status to report
    private int transformUploadErrorCode(int errorCode) {
        Log.d("AuCloud.java", "transformUploadErrorCode errorCode:"+errorCode);
        int ret = 999;
        switch (errorCode) {
        case 101:
        case 102:
        case 103:
        case 104:
        case 1001:
        // Unlike the download mapping, upload codes 1002 and 1003 also map to status 5.
        case 1002:
        case 1003:
        case 1101:
            ret = 5;
            break;
        case 201:
        case 204:
        case 1102:
            ret = 2;
            break;
        case 701:
        case 702:
        case 801:
        case 901:
        case 1100:
            ret = 205;
            break;
        default:
            ret = 999;
            break;
        }
        return ret;
    }

    /**
     * Holds one task and the asynchronous operations run for it; cancel and pause only act on the
     * operations that match the task's type.
     */
    class AuCloudIOTask {
        Context context = null;
        AuCloudTaskInfo taskInfo = null;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation = null;
        AsyncTask<Void, Long, Boolean> downloadOperation = null;
        AsyncTask<Void, Long, Boolean> copyOperation = null;
        AsyncTask<Void, Long, Boolean> uploadOperation = null;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation = null;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation = null;

        AuCloudIOTask(Context context, AuCloudTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }
        public AuCloudTaskInfoGroup getGroup() {
            return (AuCloudTaskInfoGroup) taskInfo.getGroup();
        }
        void setStatus(final int newState, boolean sendCallback) {
            if (DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus start ------");
                Log.d("AuCloud.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  last status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  new  status = " + newState);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus end ------");
            }
            // Once a task has status 2 it is final: no later status is stored or reported.
            // cancel() still works because it calls this while the status is not yet 2.
            if (!isCancel()) {
            	if(taskInfo.getStatus() != newState){
		    		// The in-memory status changes at once, while the DB write runs later on
		    		// mAddTaskExecutor with the captured newState.
		    		taskInfo.setStatus(newState);	
	            	mAddTaskExecutor.execute(new Runnable() {
						public void run() {
							updateTaskStatus(AuCloudIOTask.this, newState);
						}
					});
		    		// The callback runs only on a real change, with one exception below.
		    		if(sendCallback) sendOnTaskStateChanged(taskInfo, newState);
            	}else{
            		// Setting status 3 again re-sends the state callback even though nothing
            		// changed, so a repeated pause is still reported.
            		if(taskInfo.getStatus() == 3 && sendCallback){
            			sendOnTaskStateChanged(taskInfo, newState);
            		}
            	}
            }
        }
        boolean isCancel() {
            return (taskInfo.getStatus() == 2) ? true : false;
        }
        boolean isPause() {
            return (taskInfo.getStatus() == 3) ? true : false;
        }
        boolean isGetPermission() {
            return (taskInfo.getStatus() == 8) ? true : false;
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
                Log.d("AuCloud.java", "----- [AuCloudIOTask] cancel start ------");
                Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  isRunning() = " + isRunning());
                Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] cancel end ------");
            }
            // Every pending operation is canceled with interruption and its reference cleared, so
            // a later cancel or pause does not touch it again.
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
            // The canceled status is stored and reported even when the task was not running.
            setStatus(2, true);
        }
        void pause() {
            if (DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] pause start ------");
                Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  progress = " + taskInfo.getProgress());
                Log.d("AuCloud.java", "  isRunning() = " + isRunning());
                Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] pause end ------");
            }
            // A task with status 0 can also be paused, not only a running one; in any other state
            // pause does nothing.
            if (isRunning() || taskInfo.getStatus() == 0) {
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
                setStatus(3, true);
            }
        }
        void resume() {
            if (DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] resume start ------");
                Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  isRunning() = " + isRunning());
                Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] resume end ------");
            }
            if (!isCancel()) {
                // This changes the status only and restarts no operation here; a canceled task
                // stays canceled.
                setStatus(4, true);
            }
        }
    }

    final class AuCloudTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private String uploadUrl = null;

        public AuCloudTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }
        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }
        @Override
    	protected Object clone(){
			// The copy shares the same group, and object fields such as msgObj and replyto are
			// copied as references, so both instances point at the same objects.
			AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(getTaskType(), getGroup());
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
    		newTaskInfo.uploadUrl = uploadUrl;
    		return newTaskInfo;
    	}
    }

    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        /**
         * A group read back from the DB is only built when both groupId and token are non-empty.
         */
        public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
