package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

// Manages the queue of cloud transfer task groups.
public class AuCloud extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	
	/**
	 * Inner (non-static) class so that the constructor can read the cloud type from the enclosing
	 * AuCloud. It adds the token that was given when the group was created.
	 */
	final class AuCloudTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		
		public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
			super(context, AuCloud.this.getCloudType(), groupId);
			this.token = token;
		}
		
		public String getToken() { return token; }
	}
	
	/**
	 * Queue of groups that can run now. When a new task has to be picked, the head of this list
	 * always wins over the Wi-Fi-only list.
	 */
	private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
	/**
	 * Groups held back for Wi-Fi. A task is taken from here only when mTaskInfoGroupsList is
	 * empty.
	 */
	private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
	
	private AuCloudIOTask mCurTask;
	private DBProvider mDBProvider;	
	
	/**
	 * Drops every queued group whose local file is on a removed card. For each one the app gets
	 * state 2 before the group goes. If the running task belonged to such a group, the next task
	 * is started; if both lists end up empty, mCurTask is cleared.
	 */
	@Override    
	void onSdcardRemoved (Context context,ArrayList<String> mRemovedSdcardList) {
		boolean isStartNewTask = false;
		int i;
		String destPath="";
		AuCloudTaskInfoGroup curGroup;
		File file;
		boolean isSuccess;
		
		if(DBG)
		{
			Log.d("AuCloud.java","----- [onSdcardRemoved] start ------");
			Log.d("AuCloud.java","mRemovedSdcardList.size:" + mRemovedSdcardList.size());
			
			if(mCurTask != null){
				Log.d("AuCloud.java","  mCurTask uuid = " + mCurTask.getGroup().getUuid());
				Log.d("AuCloud.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
			}else{
				Log.d("AuCloud.java","  mCurTask = null");
			}
		}	
		
		if(mTaskInfoGroupsList.size()>0){
			for(i=0;i<mTaskInfoGroupsList.size();i++){
				curGroup = mTaskInfoGroupsList.get(i);
				// task type 0: download, the local file is the destination
				if(curGroup.currentTask().getTaskType() == 0){
                    destPath = curGroup.currentTask().dstPath;
				}else{
					destPath = curGroup.currentTask().srcPath;
				}
				
				// isRemoveGroup decides from the local path alone, so a group is judged only by
				// its current task's file.
				if(isRemoveGroup(mRemovedSdcardList,destPath)){
					if(DBG)Log.d("AuCloud.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
					if(mCurTask !=null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						if(DBG)Log.d("AuCloud.java","onSdcardRemoved remove mCurTask");
						isStartNewTask = true;
						// The transfer is stopped before its temp file is deleted, so the running
						// task is not still using the file when it goes. Only downloads (type 0)
						// have a temp file to clean up.
						mCurTask.cancel();
							
						if(mCurTask.taskInfo.getTaskType() == 0){
							file = new File(mCurTask.taskInfo.getTmpPath());
							isSuccess = file.delete();
							if(DBG) Log.d("AuCloud.java","isSuccess:"+isSuccess);	
						} 
					}
					//notify the app for this task cancelled
						
					sendOnTaskStateChanged(curGroup.currentTask(), 2);


					//remove this group
					removeGroup(curGroup);						
				}else{
					if(DBG)Log.d("AuCloud.java","onSdcardRemoved not contains destPath:"+destPath);
				}
					
			}
		}
		
		if(mOnlyWifiGroupsList.size()>0){
			for(i=0;i<mOnlyWifiGroupsList.size();i++){
				curGroup = mOnlyWifiGroupsList.get(i);
				if(curGroup.currentTask().getTaskType() == 0){
                    destPath = curGroup.currentTask().dstPath;
				}else{
					destPath = curGroup.currentTask().srcPath;
				}
				
				if(isRemoveGroup(mRemovedSdcardList,destPath)){
					if(DBG)Log.d("AuCloud.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
					
					if(mCurTask !=null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						if(DBG)Log.d("AuCloud.java","onSdcardRemoved remove mCurTask");
						isStartNewTask = true;
						mCurTask.cancel();
							
						if(mCurTask.taskInfo.getTaskType() == 0){
							file = new File(mCurTask.taskInfo.getTmpPath());
							isSuccess = file.delete();
							if(DBG) Log.d("AuCloud.java","isSuccess:"+isSuccess);	
						} 
					}
					//notify the app for this task cancelled
						
					sendOnTaskStateChanged(curGroup.currentTask(), 2);


					//remove this group
					removeGroup(curGroup);						
				}else{
					if(DBG)Log.d("AuCloud.java","onSdcardRemoved not contains destPath:"+destPath);
				}
					
			}
		}
		
		if(DBG){
			Log.d("AuCloud.java","  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
					+ "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() +" isStartNewTask:"+isStartNewTask);
		}
		
		//start any task?
		if(mTaskInfoGroupsList.size() > 0){
			// A new task is started only when the running one was cancelled above. Otherwise the
			// transfer already in progress keeps going untouched.
			if (isStartNewTask){
				AuCloudTaskInfoGroup group = mTaskInfoGroupsList.get(0);
				
				mCurTask = new AuCloudIOTask(group.getContext(), (AuCloudTaskInfo)group.currentTask());
				
				if(DBG)Log.d("AuCloud.java","  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG)Log.d("AuCloud.java","  task status = " + mCurTask.taskInfo.getStatus());
					
				// A task created in the paused state becomes mCurTask but is not executed.
				// resume() is expected to start it later.
				if(!mCurTask.isPause()) executeTask(mCurTask, false);
			}else{
				if(DBG)Log.d("AuCloud.java","don't need to start new task!");
			}				
		}else if(mOnlyWifiGroupsList.size() > 0){
			if (isStartNewTask){
				AuCloudTaskInfoGroup group = mOnlyWifiGroupsList.get(0);
				
				mCurTask = new AuCloudIOTask(group.getContext(), (AuCloudTaskInfo)group.currentTask());
				
				if(DBG)Log.d("AuCloud.java","  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG)Log.d("AuCloud.java","  task status = " + mCurTask.taskInfo.getStatus());
					
				if(!mCurTask.isPause()) executeTask(mCurTask, false);
			}else{
				if(DBG)Log.d("AuCloud.java","don't need to start new task!");
			}
		}else{
			// Nothing is left in either queue, so there is no current task.
			mCurTask = null;
		}
		if(DBG)Log.d("AuCloud.java","----- [onSdcardRemoved] end ------");
	}
	
	@Override
	void cancel(String taskId) {
		int i,j;
		TaskInfoGroup curGroup;
		boolean bFound;
        File file;
        boolean isSuccess;
			
		if(DBG)
		{
			Log.d("AuCloud.java","----- [cancel] start ------");
			Log.d("AuCloud.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("AuCloud.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
			}else{
				Log.d("AuCloud.java","  mCurTask = null");
			}
		}
		
		bFound = false;
		if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {			
			for(i = 0; i < mTaskInfoGroupsList.size(); ++i) {
				curGroup = mTaskInfoGroupsList.get(i);
				
				for(j = 0; j < curGroup.getCount(); ++j) {
					if(DBG)Log.d("AuCloud.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
					if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());					
					if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
						if(DBG)Log.d("AuCloud.java","cancel notify cancel action");
						// State 2 is sent for the matched child task, which need not be the
						// group's current task.
						sendOnTaskStateChanged(curGroup.getChildAt(j), 2);		
						bFound = true;
						break;
					}
				}
				
				if(bFound) {
					if(DBG)Log.d("AuCloud.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
					
					// Only the running group needs its transfer stopped and a successor started.
					// Any other group is simply dropped from the queue.
					if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						   if(DBG) Log.d("AuCloud.java","cancel removeGroupAndStartNewOne");
						   if(mCurTask != null)
						   {
							   mCurTask.cancel();
							   if(mCurTask.taskInfo.getTaskType() == 0){
								   file = new File(mCurTask.taskInfo.getTmpPath());
								   isSuccess = file.delete();
								   if(DBG) Log.d("AuCloud.java","isSuccess:"+isSuccess);	
							   } 
						   }
						   removeGroupAndStartNewOne((AuCloudTaskInfoGroup)curGroup);
					}else{
						   if(DBG)Log.d("AuCloud.java","cancel removeGroup");
						   removeGroup((AuCloudTaskInfoGroup)curGroup);
					}
					
					break;
				} else {
					if(DBG)Log.d("AuCloud.java","  bFound == false");
				}
			}
		}
		
		if(!bFound)
		{			
			if(mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
				for(i = 0; i < mOnlyWifiGroupsList.size(); ++i) {
					curGroup = mOnlyWifiGroupsList.get(i);
					
					for(j = 0; j < curGroup.getCount(); ++j) {
						if(DBG)Log.d("AuCloud.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());						
						if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
							if(DBG) Log.d("AuCloud.java","cancel notify cancel action");
							sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
						
							bFound = true;
							break;
						}
					}
					
					if(bFound) {
						if(DBG)Log.d("AuCloud.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
						
						if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
							if(DBG)Log.d("AuCloud.java","cancel removeGroupAndStartNewOne");
							if(mCurTask != null)
							{
								mCurTask.cancel();
								if(mCurTask.taskInfo.getTaskType() == 0){
								    file = new File(mCurTask.taskInfo.getTmpPath());
								    isSuccess = file.delete();
									if(DBG)Log.d("AuCloud.java","isSuccess:"+isSuccess);	
							    }
							}							
							removeGroupAndStartNewOne((AuCloudTaskInfoGroup)curGroup);
						}else{
							if(DBG)Log.d("AuCloud.java","cancel removeGroup");
							removeGroup((AuCloudTaskInfoGroup)curGroup);
						}
							
						break;
					} else {
						if(DBG)Log.d("AuCloud.java","  bFound == false");
					}
				}
			}
		}
		if(DBG)Log.d("AuCloud.java","----- [cancel] end ------");
	}	
	
	@Override
	void pause(String taskId) {
		boolean bFound;
		int i,j;
		AuCloudIOTask mTask;
		TaskInfoGroup curGroup;

		if(DBG)
		{
			Log.d("AuCloud.java","----- [pause] start ------");
			Log.d("AuCloud.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("AuCloud.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AuCloud.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			}else{
				Log.d("AuCloud.java","  mCurTask = null");
			}
		}
			
		if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause())
		{
			if(DBG)Log.d("AuCloud.java"," @@ found @@ ");
			
			mCurTask.pause();
				
			// For downloads, a clone of the task info takes the place of the task at the group's
			// progress index, and mCurTask is rebuilt around it. A later resume() then runs a new
			// AuCloudIOTask instead of the paused one.
			if(mCurTask.isDownLoadTask())
			{					
				AuCloudTaskInfo taskInfo = (AuCloudTaskInfo)mCurTask.taskInfo.clone();						
				mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
				
				mCurTask = new AuCloudIOTask(mCurTask.context, taskInfo);
			}
		}else {		
			bFound = false;
			if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
				for(i = 0; i < mTaskInfoGroupsList.size(); ++i) {
					curGroup = mTaskInfoGroupsList.get(i);

					for(j = 0; j < curGroup.getCount(); ++j) {
						if(DBG)Log.d("AuCloud.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
						if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
							bFound = true;
							break;
						}
					}
					if(bFound) {
						if(DBG)Log.d("AuCloud.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
						
						// The AuCloudIOTask here exists only to set the status. It marks the
						// group's current task, not necessarily child j, and is never executed.
						mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
						// status 3: paused
						mTask.setStatus(3, false);
						break;
					} else {
						if(DBG)Log.d("AuCloud.java","  bFound == false  @@ not found @@ ");
					}
				}
			}
			
			//if not found
			if(bFound == false) {
				if(mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0)	{
					for(i = 0; i < mOnlyWifiGroupsList.size(); ++i) {
						curGroup = mOnlyWifiGroupsList.get(i);

						for(j = 0; j < curGroup.getCount(); ++j) {
							if(DBG)Log.d("AuCloud.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
							if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
							
							if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}
						if(bFound) {
							if(DBG)Log.d("AuCloud.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
			
							mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
							mTask.setStatus(3, false);
							break;							
						} else {
							if(DBG)Log.d("AuCloud.java","  bFound == false  @@ not found @@ ");
						}
					}
				}
			}			
		}
		
		if(DBG)Log.d("AuCloud.java","----- [pause] end ------");
	}
	
	@Override
	void resume(String taskId) {
		boolean bFound;
		AuCloudIOTask mTask;
		TaskInfoGroup curGroup;
		int i,j;

		if(DBG)
		{
			Log.d("AuCloud.java","----- [resume] start ------");
			Log.d("AuCloud.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("AuCloud.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AuCloud.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			}else{
				Log.d("AuCloud.java","  mCurTask = null");
			}
		}
			
		if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) &&
				!mCurTask.isCancel() && !mCurTask.isRunning())
		{
            mCurTask.resume();
			// The true flag separates this resume path from the fresh starts in onSdcardRemoved,
			// which pass false.
			executeTask(mCurTask, true);
		}else {		
			bFound = false;
			if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
				for(i = 0; i < mTaskInfoGroupsList.size(); ++i) {
					curGroup = mTaskInfoGroupsList.get(i);
				
					for(j = 0; j < curGroup.getCount(); ++j) {
						if(DBG)Log.d("AuCloud.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
						
						if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
							bFound = true;
							break;
						}
					}
					if(bFound) {
						if(DBG)Log.d("AuCloud.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
				
						mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
						mTask.setStatus(4, false);
						break;
					} else {
						if(DBG)Log.d("AuCloud.java","  bFound == false  @@ not found @@ ");
					}
				}
			}
			
			//if not found
			if(bFound == false) {
				if(mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
					for(i = 0; i < mOnlyWifiGroupsList.size(); ++i) {
						curGroup = mOnlyWifiGroupsList.get(i);
					
						for(j = 0; j < curGroup.getCount(); ++j) {
							if(DBG)Log.d("AuCloud.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
							if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
							
							if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}
						if(bFound) {
							if(DBG)Log.d("AuCloud.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
			
							mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
							mTask.setStatus(4, false);
							break;							
						} else {
							if(DBG)Log.d("AuCloud.java","  bFound == false  @@ not found @@ ");
						}
					}
				}
			}
		
		}

		if(DBG) Log.d("AuCloud.java" ,"----- [resume] end ------");
	}
	
	/**
	 * Writes the task's state to the row in aucloud_resume_table whose task_id matches. The stored
	 * state is read from task.taskInfo.status; newStatus appears only in the failure log. When
	 * mDBProvider is null, nothing is written.
	 */
	private void updateTaskStatus(AuCloudIOTask task, int newStatus)
	{
		if(mDBProvider != null) {
			String where = "(task_id = ?)";
			String []whereArgs = new String[1];
			whereArgs[0] = task.taskInfo.getTaskId();
		
			ContentValues cv = new ContentValues();
			cv.put("task_state", task.taskInfo.status);
			if(DBG)Log.d("AuCloud.java","updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);	
			// progress and upload url are kept so that the transfer can be resumed
			if(task.taskInfo.status == 6 || task.taskInfo.status == 3)
			{
				if(DBG)Log.d("AuCloud.java","updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);	
				cv.put("task_progress", task.taskInfo.progress);
				cv.put("task_upload_url", task.taskInfo.uploadUrl); 
			}

			int count = mDBProvider.update("aucloud_resume_table", cv, where, whereArgs); 
		
			// A count of 0 means no row matched this task_id. Only a log entry is made; no row is
			// inserted.
			if(count == 0) Log.e("AuCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
		}
	}
}
