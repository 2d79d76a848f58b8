package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase{

	private static final boolean DBG = MgrLog.DBG;
	
	 private DBProvider mDBProvider=null; 
	 /**
	  * A single thread runs queued DB updates one at a time in submission order, so status and
	  * tmp-path writes for a task never overtake each other.
	  */
	 private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	 
	 //--------------------------Google Drive Group Operation----------------------------------------
	    private void updateTaskInfo(final GoogleDriveIOTask task) {
	        this.mAddTaskExecutor.execute(new Runnable() {
	            public void run() {
	                if (GoogleDrive.this.mDBProvider != null) {
	                    String selection = "(task_id = ?)";
	                    String[] selectionArgs = new String[]{task.taskInfo.getTaskId()};
	                    ContentValues values = new ContentValues();
	                    values.put("file_tmp_path", task.taskInfo.tmpPath);
	                    if (GoogleDrive.this.mDBProvider.update("googledrive_resume_table", values, selection, selectionArgs) == 0) {
	                        Log.e("GoogleDrive.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " tmpPath = " + task.taskInfo.tmpPath);
	                    }
	                }
	            }
	        });
	    }
	 /**
	  * Stores the group as one row keyed by group_uuid. It updates the row if one exists and
	  * inserts one otherwise. The lookup and the write are separate calls, not one statement.
	  */
	 private void writeGroupToDB(GoogleDriveTaskInfoGroup mGroup){
		 if(DBG) Log.d("GoogleDrive.java", "---- writeGroupToDB() start ----");
		 
		 if(mDBProvider!=null){
			 long insertID =0;
			 boolean hasExit = false;
			 String selection = "(group_uuid = ?)";
			 String[] selectionArgs = new String[]{mGroup.getUuid()};
			 Cursor cur = mDBProvider.query("google_task_group_table", ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, selection, selectionArgs, null, null, null);
			 if(cur!=null){
				 // Any matching row counts as existing, and only the first one is checked.
				 if(cur.moveToNext()) hasExit=true;
				 if(cur!=null) cur.close();
				 cur = null;
			 }
			 ContentValues values = new ContentValues();
			 values.put("group_uuid", mGroup.getUuid());
			 values.put("group_token", mGroup.getToken());
			 values.put("group_file_size", mGroup.getTotalFileSize(false));
			 values.put("group_app_name", mGroup.getAppName());
			 values.put("group_app_type", mGroup.getAppType());
			 values.put("group_net_type", mGroup.getNetType());
			 values.put("group_account_name",mGroup.getAccountName());
			 values.put("group_externa_sdcard", (mGroup.isExternalSdcard() ? 1 : 0));
			 
			 if(DBG) Log.d("GoogleDrive.java", "  group.getId()    ="+ mGroup.getUuid());
			 if(DBG) Log.d("GoogleDrive.java", "  group.getTotalFileSize(false) ="+mGroup.getTotalFileSize(false));
			 if(DBG) Log.d("GoogleDrive.java", "  group.getAppName() ="+mGroup.getAppName());
			 if(DBG) Log.d("GoogleDrive.java", "  group.getAppType() ="+mGroup.getAppType());
			 if(DBG) Log.d("GoogleDrive.java", "  group.getNetType() ="+mGroup.getNetType());
			 if(DBG) Log.d("GoogleDrive.java", "  group.isExternalSdcard() ="+mGroup.isExternalSdcard());
			 
			 // On a failed insert or update, the method returns before the end log.
			 if(!hasExit){
				 insertID = mDBProvider.insert("google_task_group_table", values);
				 if(insertID <0){
					 Log.e("GoogleDrive.java", "writeGroupToDB, insert db fail");
					 return;
				 }
			 }else{
				 int lines = mDBProvider.update("google_task_group_table", values, selection, selectionArgs);
				 if(lines==0){
					Log.e("GoogleDrive.java", "writeGroupToDB, update db fail");
					return;
				 }
			 }
		 }
		 if(DBG) Log.d("GoogleDrive.java", "---- writeGroupToDB() end ----");
	 }
	 /**
	  * Every child is inserted as a new row, with no check for existing rows. All inserts share
	  * one writable database handle.
	  */
	 private void writeTaskToDB(GoogleDriveTaskInfoGroup mGroup){
			if(mDBProvider!=null){
				 SQLiteDatabase db = mDBProvider.getWritableDatabase();
				 if(db!=null){

					 for(int i=0;i<mGroup.getCount();i++){
						 GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo)mGroup.getChildAt(i);
						 ContentValues cv = new ContentValues();
							cv.put("task_id", taskInfo.taskId);
							cv.put("task_state", taskInfo.status);
							cv.put("task_type", taskInfo.taskType);

							cv.put("directory", taskInfo.isDirectory ? 1 :0);
							cv.put("file_scr_path", taskInfo.srcPath);
							cv.put("file_tmp_path", taskInfo.tmpPath);
							cv.put("file_parent_path", taskInfo.parentPath);

							cv.put("file_size", taskInfo.size);
							cv.put("file_name", taskInfo.fileName);
							cv.put("file_id", taskInfo.fileId);
							cv.put("task_group_uuid", taskInfo.getGroup().getUuid());
							cv.put("task_msg_id", taskInfo.msgId );
							cv.put("task_progress", taskInfo.progress );
							
							cv.put("task_upload_url", taskInfo.uploadUrl);
							
							cv.put("file_dst_path",  taskInfo.dstPath);
							
							long insertID = mDBProvider.insert(db, "googledrive_resume_table", cv);
			                // The first failed insert stops the loop. Rows inserted before it stay
			                // in the table, and later children are not written.
			                if (insertID < 0) {
				                Log.e("GoogleDrive.java", "insert db fail");
				                return;
			                }
					 }
				 }
			}
	 }
	 /**
	  * The integer id is passed as a string selection argument.
	  */
	 private void removeGroupFomeDbByID(int id){
		if(DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByID for "+id);
		if(mDBProvider!=null){
			 String selection = "(_id = ?)";
			 String[] selectionArgs = new String[]{id+""};
			 int lines = mDBProvider.delete("google_task_group_table", selection, selectionArgs);
			 if(DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByID lines = "+lines);
		}
	 }
	 
	 private void removeGroupFomeDbByUUID(String uuid){
			if(DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID for "+uuid);
			if(mDBProvider!=null){
				 String selection = "(group_uuid = ?)";
				 String[] selectionArgs = new String[]{uuid};
				 int lines = mDBProvider.delete("google_task_group_table", selection, selectionArgs);
				 if(DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID lines = "+lines);
			}
    }
	 
	 private void removeTaskByGroupUUId(String uuid){
		if(DBG) Log.d("GoogleDrive.java", "removeTaskByGroupId for "+uuid);
		if(mDBProvider!=null){
			 String selection = "(task_group_uuid = ?)";
			 String[] selectionArgs = new String[]{uuid};
			 int lines = mDBProvider.delete("googledrive_resume_table", selection, selectionArgs);
			 if(DBG) Log.d("GoogleDrive.java", "removeTaskByGroupId lines = "+lines);
		}
	 }
	 
	    /**
	     * Rebuilds every stored group with its tasks, removing invalid groups from the DB as a
	     * side effect. Returns an empty list when there is no DB provider.
	     */
	    private ArrayList<GoogleDriveTaskInfoGroup> readTaskGroupFromDB(Context context) {
	        ArrayList<GoogleDriveTaskInfoGroup> taskInfoGroups = new ArrayList();
	        if (this.mDBProvider != null) {
	            Cursor cur = this.mDBProvider.query("google_task_group_table", ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, null, null, null, null, null);
	            ArrayList<Integer> invalidGroupIds = new ArrayList();
	            ArrayList<String> invalidGroupsUUIDs = new ArrayList();
	            if (cur != null) {
	                while (cur.moveToNext()) {
	                    int id = cur.getInt(0);
	                    String uuid = cur.getString(1);
	                    String token = cur.getString(2);
	                    long totalFileSize = cur.getLong(3);
	                    String appName = cur.getString(4);
	                    int appType = cur.getInt(5);
	                    int netType = cur.getInt(6);
	                    String accountName = cur.getString(7);
	                    boolean isExternalSdcard = cur.getInt(8) == 1;
	                    // Groups missing a uuid or token are never rebuilt. They are collected for
	                    // deletion instead, and the same happens below to groups that load no
	                    // tasks.
	                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
	                        Log.e("GoogleDrive.java", "readTaskGroupFromDB(), invalid group");
	                        invalidGroupIds.add(Integer.valueOf(id));
	                        invalidGroupsUUIDs.add(uuid);
	                    } else {
	                        GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(context, uuid, token);
	                        newGroup.setTotalFileSize(totalFileSize);
	                        newGroup.setAppName(appName);
	                        newGroup.setAppType(appType);
	                        newGroup.setNetType(netType);
	                        newGroup.setAccountName(accountName);
	                        newGroup.setExternalSdcard(isExternalSdcard);
	                        readTaskFromDB(newGroup);
	                        if (newGroup.getCount() > 0) {
	                            taskInfoGroups.add(newGroup);
	                        } else {
	                            invalidGroupIds.add(Integer.valueOf(id));
	                            invalidGroupsUUIDs.add(uuid);
	                            Log.e("GoogleDrive.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
	                        }
	                    }
	                }
	            }
	            if (cur != null) {
	                cur.close();
	            }
	            if (DBG) {
	                Log.d("GoogleDrive.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
	            }
	            // Deletion runs only after the cursor is closed, so no rows are removed while the
	            // group table is still being iterated. Groups are removed by _id because their
	            // uuid may be null or empty. Task rows are removed only when a uuid exists to
	            // match them on.
	            if (invalidGroupIds.size() > 0) {
	                for (int i = 0; i < invalidGroupIds.size(); i++) {
	                    int id = ((Integer) invalidGroupIds.get(i)).intValue();
	                    String uuid = (String) invalidGroupsUUIDs.get(i);
	                    if (DBG) {
	                        Log.d("GoogleDrive.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
	                    }
	                    removeGroupFomeDbByID(id);
	                    if (uuid != null && uuid.length() > 0) {
	                        removeTaskByGroupUUId(uuid);
	                    }
	                }
	            }
	        }
	        return taskInfoGroups;
	    }

	    private void readTaskFromDB(GoogleDriveTaskInfoGroup group) {
	        // A group without a non-empty uuid cannot be matched to task rows, so nothing is read
	        // for it.
	        if (this.mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
	            Cursor cur = this.mDBProvider.query("googledrive_resume_table", ConstantValue.COLS_GOOGLEDRIVE, "(task_group_uuid = ?)", new String[]{group.getUuid()}, null, null, null);
	            if (cur != null) {
	                int progressIndex = 0;
	                long progressSize = 0;
	                // Columns are read by position in ConstantValue.COLS_GOOGLEDRIVE, so
	                // reordering that array silently shifts every field read here. Index 12 is not
	                // read; the group is taken from the argument instead.
	                while (cur.moveToNext()) {
	                    int tasktype = cur.getInt(3);
	                    GoogleDriveTaskInfo taskInfo = new GoogleDriveTaskInfo(tasktype, group);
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
	                    taskInfo.uploadUrl = cur.getString(15);
	                    if (DBG) {
	                        Log.d("GoogleDrive.java", "----- [readTaskFromDB]  start ------");
	                        Log.d("GoogleDrive.java", "  fileName = " + taskInfo.getFileName());
	                        Log.d("GoogleDrive.java", "  status = " + taskInfo.getStatus());
	                        Log.d("GoogleDrive.java", "----- [readTaskFromDB]  end ------");
	                    }
	                    // A single row with status 2 (the value isCancel() tests) empties the
	                    // whole group, including tasks already added from earlier rows, and stops
	                    // reading. The caller then sees a count of 0 and deletes the group and all
	                    // its task rows, so one cancelled task purges its group on the next load.
	                    if (taskInfo.status == 2) {
	                        if (DBG) {
	                            Log.w("GoogleDrive.java", "group is canceled");
	                        }
	                        group.removeAll();
	                        cur.close();
	                        return;
	                    }
	                    // Only rows with status 5 count towards progress, and directories add to
	                    // the count but not to the size. For example, status-5 rows for a 100-byte
	                    // file, a 50-byte file and a directory give progressIndex 3 and
	                    // progressSize 150.
	                    if (taskInfo.status == 5) {
	                        progressIndex++;
	                        if (!taskInfo.isDirectory()) {
	                            progressSize += taskInfo.getSize();
	                        }
	                    }
	                    group.addTask(taskInfo);
	                }
	                // Progress is set only when at least one task was loaded, so an empty group
	                // keeps its existing progress values.
	                if (group.getCount() > 0) {
	                    group.setProgressIndex(progressIndex);
	                    group.setProgressSize(progressSize);
	                }
	                if (DBG) {
	                    Log.d("GoogleDrive.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
	                }
	            }
	            if (cur != null) {
	                cur.close();
	            }
	        }
	    }
	    /**
	     * Tracks one task's AsyncTask handles. Any handle may be null when that stage was never
	     * started or has already been cancelled.
	     */
	    class GoogleDriveIOTask {
	        AsyncTask<Void, Long, Boolean> copyOperation;
	        Context context;
	        AsyncTask<Void, Long, Boolean> downloadOperation;
	        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
	        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
	        GoogleDriveTaskInfo taskInfo;
	        AsyncTask<Void, Long, Boolean> uploadOperation;

	        GoogleDriveIOTask(Context context, GoogleDriveTaskInfo taskInfo) {
	            this.context = context;
	            this.taskInfo = taskInfo;
	        }

	        public GoogleDriveTaskInfoGroup getGroup() {
	            return (GoogleDriveTaskInfoGroup) this.taskInfo.getGroup();
	        }

	        public String getGroupToken() {
	            return getGroup().getToken();
	        }

	        void setStatus(final int newState, boolean sendCallback) {
	            if (GoogleDrive.DBG) {
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus start ------");
	                Log.d("GoogleDrive.java", "  fileName    = " + this.taskInfo.getFileName());
	                Log.d("GoogleDrive.java", "  last status = " + this.taskInfo.getStatus());
	                Log.d("GoogleDrive.java", "  new  status = " + newState);
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus end ------");
	            }
	            // Once the status is 2, every later change is ignored, so cancellation is final
	            // for this task. When cancel() calls this with 2 on a task already at 2, it does
	            // nothing.
	            if (!isCancel()) {
	                // The in-memory status changes first. The DB write is queued on the
	                // single-thread executor, and the callback fires right away on the caller's
	                // thread, so listeners may see the new state before it is stored.
	                if (this.taskInfo.getStatus() != newState) {
	                    this.taskInfo.setStatus(newState);
	                    GoogleDrive.this.mAddTaskExecutor.execute(new Runnable() {
	                        public void run() {
	                            GoogleDrive.this.updateTaskStatus(GoogleDriveIOTask.this, newState);
	                        }
	                    });
	                    if (sendCallback) {
	                        GoogleDrive.this.sendOnTaskStateChanged(this.taskInfo, newState);
	                    }
	                } else if (this.taskInfo.getStatus() == 3 && sendCallback) {
	                    GoogleDrive.this.sendOnTaskStateChanged(this.taskInfo, newState);
	                }
	            }
	        }

	        boolean isCancel() {
	            if (this.taskInfo.getStatus() == 2) {
	            	return true;
	            }else
	            	return false;
	        }

	        boolean isPause() {
	            if (this.taskInfo.getStatus() == 3) {
	            	return true;
	            }else
	            	return false;
	        }

	        boolean isGetPermission() {
	            if (this.taskInfo.getStatus() == 8) {
	            	return true;
	            }else
	            	return false;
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

	        /**
	         * Running operations are interrupted and their references dropped. Status 2 is then
	         * set whether or not the task was running.
	         */
	        void cancel() {
	            if (GoogleDrive.DBG) {
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] cancel start ------");
	                Log.d("GoogleDrive.java", "  fileName = " + this.taskInfo.getFileName());
	                Log.d("GoogleDrive.java", "  status = " + this.taskInfo.getStatus());
	                Log.d("GoogleDrive.java", "  isRunning() = " + isRunning());
	                Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
	                Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] cancel end ------");
	            }
	            if (isRunning()) {
	                // For download tasks all four download-side operations are cancelled; for
	                // upload tasks only uploadOperation is.
	                if (isDownLoadTask()) {
	                    if (this.downloadOperation != null) {
	                        this.downloadOperation.cancel(true);
	                        this.downloadOperation = null;
	                    }
	                    if (this.copyOperation != null) {
	                        this.copyOperation.cancel(true);
	                        this.copyOperation = null;
	                    }
	                    if (this.executeDownloadOperation != null) {
	                        this.executeDownloadOperation.cancel(true);
	                        this.executeDownloadOperation = null;
	                    }
	                    if (this.executeCheckDownloadOperation != null) {
	                        this.executeCheckDownloadOperation.cancel(true);
	                        this.executeCheckDownloadOperation = null;
	                    }
	                } else if (isUpLoadTask()) {
	                    if (this.uploadOperation != null) {
	                        this.uploadOperation.cancel(true);
	                        this.uploadOperation = null;
	                    }
	                }
	            }
	            setStatus(2, true);
	        }

	        /**
	         * Acts on tasks that are running or at status 0. For any other status it changes
	         * nothing and sends no callback.
	         */
	        void pause() {
	            if (GoogleDrive.DBG) {
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] pause start ------");
	                Log.d("GoogleDrive.java", "  fileName = " + this.taskInfo.getFileName());
	                Log.d("GoogleDrive.java", "  status = " + this.taskInfo.getStatus());
	                Log.d("GoogleDrive.java", "  progress = " + this.taskInfo.getProgress());
	                Log.d("GoogleDrive.java", "  isRunning() = " + isRunning());
	                Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
	                Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] pause end ------");
	            }
	            if (isRunning() || this.taskInfo.getStatus() == 0) {
	                if (isDownLoadTask()) {
	                    if (this.downloadOperation != null) {
	                        this.downloadOperation.cancel(true);
	                        this.downloadOperation = null;
	                    }
	                    if (this.copyOperation != null) {
	                        this.copyOperation.cancel(true);
	                        this.copyOperation = null;
	                    }
	                    if (this.executeDownloadOperation != null) {
	                        this.executeDownloadOperation.cancel(true);
	                        this.executeDownloadOperation = null;
	                    }
	                    if (this.executeCheckDownloadOperation != null) {
	                        this.executeCheckDownloadOperation.cancel(true);
	                        this.executeCheckDownloadOperation = null;
	                    }
	                } else if (isUpLoadTask()) {
	                    if (this.uploadOperation != null) {
	                        this.uploadOperation.cancel(true);
	                        this.uploadOperation = null;
	                    }
	                }
	                setStatus(3, true);
	            }
	        }

	        /**
	         * Only the status moves to 4. No operation is started here, and a cancelled task stays
	         * cancelled.
	         */
	        void resume() {
	            if (GoogleDrive.DBG) {
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] resume start ------");
	                Log.d("GoogleDrive.java", "  fileName = " + this.taskInfo.getFileName());
	                Log.d("GoogleDrive.java", "  status = " + this.taskInfo.getStatus());
	                Log.d("GoogleDrive.java", "  isRunning() = " + isRunning());
	                Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
	                Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] resume end ------");
	            }
	            if (!isCancel()) {
	                setStatus(4, true);
	            }
	        }
	     }
	    final class GoogleDriveTaskInfo extends TaskInfo implements Cloneable {
	        private String parentPath = null;
	        private String uploadUrl = null;

	        public GoogleDriveTaskInfo(int taskType, TaskInfoGroup group) {
	            super(taskType, GoogleDrive.this.getCloudType(), group);
	        }

	        public String getParentPath() {
	            return this.parentPath;
	        }

	        public void setParentPath(String parentPath) {
	            this.parentPath = parentPath;
	        }

	        /**
	         * Copies field by field, including parentPath and uploadUrl. Reference fields such as
	         * msgObj and the group are shared with the original, not duplicated.
	         */
	        protected Object clone() {
	            GoogleDriveTaskInfo newTaskInfo = new GoogleDriveTaskInfo(getTaskType(), getGroup());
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
	            newTaskInfo.uploadUrl = this.uploadUrl;
	            return newTaskInfo;
	        }
	    }
	   /**
	    * The token is part of a group's stored identity, and a group read back with a null or
	    * empty token is deleted on load.
	    */
	   final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {
	        private String token = null;

	        public GoogleDriveTaskInfoGroup(Context context, String groupId, String token) {
	            super(context, GoogleDrive.this.getCloudType(), groupId);
	            this.token = token;
	        }

	        public String getToken() {
	            return this.token;
	        }
	    }

}
