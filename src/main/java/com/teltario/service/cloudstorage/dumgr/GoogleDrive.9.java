package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

/**
 * Keeps transfer groups for this cloud in two queues and runs at most one task at a time through
 * mCurTask.
 */
public class GoogleDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Groups in this list are preferred when choosing the next task to run.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    private GoogleDriveIOTask mCurTask;
    /**
     * This list is used for the next task only when mTaskInfoGroupsList is empty, and it is
     * searched second by cancel, pause and resume.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    private DBProvider mDBProvider;

    /**
     * A group that also carries an account token; its cloud type comes from the enclosing
     * GoogleDrive.
     */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public GoogleDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, GoogleDrive.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

    }
    
    /**
     * Exact, case-sensitive match on Account.name. An empty array returns false; a null
     * accountName throws once the array has an entry.
     */
    private boolean isContainsAccountName(Account[] accounts, String accountName){
    	for(int i=0;i<accounts.length;i++){
    		if(accountName.equals(accounts[i].name))
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
	@Override
	void onSdcardRemoved(Context context, ArrayList<String> sdcards) {
		if(DBG)Log.d("GoogleDrive.java","----- [onSdcardRemoved] start ------");
		if(DBG)Log.d("GoogleDrive.java","mRemovedSdcardList.size:"+sdcards.size());
		if(DBG){
		    if(mCurTask != null) {
		        Log.d("GoogleDrive.java","  mCurTask uuid = " + mCurTask.getGroup().getUuid());
		        Log.d("GoogleDrive.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
		        Log.d("GoogleDrive.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
		    } else {
		        Log.d("GoogleDrive.java","  mCurTask = null");
		    }
		}
		boolean isNeedStartNewTask = false;
		if(mTaskInfoGroupsList.size() > 0) {
			for(int i=0;i<mTaskInfoGroupsList.size();i++)
			{
				GoogleDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
				// The local side of the transfer is dstPath for type 0 tasks and srcPath
				// otherwise; that path is tested against the removed cards.
				String destPath = (curGroup.currentTask().getTaskType()==0)?curGroup.currentTask().dstPath:curGroup.currentTask().srcPath;
				if(isRemoveGroup(sdcards, destPath)){
					if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
					// The running task is matched by group uuid, because it always belongs to its
					// group's current task.
					if(mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved remove mCurTask");
						isNeedStartNewTask = true;
						// Cancel first, then delete the partial temp file of a type 0 task; a
						// failed delete is only logged.
						mCurTask.cancel();
			            if(mCurTask.taskInfo.getTaskType() == 0) {
			                File file = new File(mCurTask.taskInfo.getTmpPath());
			                boolean isSuccess = file.delete();
			                if(DBG)Log.d("GoogleDrive.java","isSuccess:"+isSuccess);
			            }	
					}
					// Listeners get state 2 for the group's current task while the group is still
					// in the list.
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
				}else{
					if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved not contains destPath:"+ destPath);
				}
			}
		}
		if(mOnlyWifiGroupsList.size() > 0){
			for(int i=0;i<mOnlyWifiGroupsList.size();i++)
			{
				GoogleDriveTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
				String destPath = (curGroup.currentTask().getTaskType()==0)?curGroup.currentTask().dstPath:curGroup.currentTask().srcPath;
				if(isRemoveGroup(sdcards, destPath)){
					if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
					if(mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved remove mCurTask");
						isNeedStartNewTask = true;
						mCurTask.cancel();
			            if(mCurTask.taskInfo.getTaskType() == 0) {
			                File file = new File(mCurTask.taskInfo.getTmpPath());
			                boolean isSuccess = file.delete();
			                if(DBG)Log.d("GoogleDrive.java","isSuccess:"+isSuccess);
			            }	
					}
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
				}else{
					if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved not contains destPath:"+ destPath);
				}
			}
		}
		if(DBG)Log.d("GoogleDrive.java","  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()+
		            "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() +
		            " isStartNewTask:" + isNeedStartNewTask);
		// A new task starts only if the running one was dropped; otherwise mCurTask is left alone.
		// The head of mTaskInfoGroupsList always wins over the wifi list, and a paused head is
		// built but not executed.
		if(mTaskInfoGroupsList.size() > 0) {
	        if(isNeedStartNewTask){
	            GoogleDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
	            mCurTask = new GoogleDriveIOTask(newGroup.getContext(), (GoogleDriveTaskInfo)newGroup.currentTask());
			    if(DBG) Log.d("GoogleDrive.java","  task file name = " + mCurTask.taskInfo.getFileName());
			    if(DBG) Log.d("GoogleDrive.java","  task status = " + mCurTask.taskInfo.getStatus());
			    if(!mCurTask.isPause()) {
			        executeTask(mCurTask,false);
			    }
	        }else{
	            if(DBG)Log.d("GoogleDrive.java","don't need to start new task!");
	        }
		} else if(mOnlyWifiGroupsList.size() > 0) {
		    if(isNeedStartNewTask){
                GoogleDriveTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(newGroup.getContext(), (GoogleDriveTaskInfo)newGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java","  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java","  task status = " + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask,false);
                }
		    }else{
		        if(DBG)Log.d("GoogleDrive.java","don't need to start new task!");
		    }
		} else {
	        // With both lists empty, no task is left to run, so the reference is cleared.
	        mCurTask = null;
		}
       if(DBG)Log.d("GoogleDrive.java","----- [onSdcardRemoved] end ------");
	}

	@Override
	void cancel(String taskid) {
	    if(DBG)Log.d("GoogleDrive.java","----- [cancel] start ------");
	    if(DBG)Log.d("GoogleDrive.java","  taskId = " + taskid);
	   if(DBG){
	        if(mCurTask != null) {
	            Log.d("GoogleDrive.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
	            Log.d("GoogleDrive.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
	            Log.d("GoogleDrive.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
	        } else {
	            Log.d("GoogleDrive.java","  mCurTask = null");
	        }
	    }
	    boolean bFound = false;
	    if(mTaskInfoGroupsList.size()>0)
	    {
	    	if(taskid!=null && taskid.length()>0)
	    	{
	    		for(int j=0;j<mTaskInfoGroupsList.size();j++)
	            {
	          	TaskInfoGroup curGroup=mTaskInfoGroupsList.get(j);
	            for(int i=0;i<curGroup.getCount();i++) {
	                if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
	                if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
	                if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
	                    if(DBG)Log.d("GoogleDrive.java","cancel notify cancel action");
	                    // The notification names the matched child, not the group's current task.
	                    sendOnTaskStateChanged(curGroup.getChildAt(i), 2);
	                	bFound = true;
	                	break;
	                }
	            }
	            if(bFound){
	                if(DBG)Log.d("GoogleDrive.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
	            	// Only when the matched group is the running one is the task stopped and the
	            	// next group started; otherwise the group is dropped and the running task goes
	            	// on.
	            	if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
	                    if(DBG)Log.d("GoogleDrive.java","cancel removeGroupAndStartNewOne");
	                    if(mCurTask!=null) {
	                        mCurTask.cancel();
	    		            if(mCurTask.taskInfo.getTaskType() == 0) {
	    		                File file = new File(mCurTask.taskInfo.getTmpPath());
	    		                boolean isSuccess = file.delete();
	    		                if(DBG)Log.d("GoogleDrive.java","isSuccess:"+isSuccess);
	    		            }
	                    }
	            		removeGroupAndStartNewOne((GoogleDriveTaskInfoGroup)curGroup);
	            	} else  {
	                    if(DBG)Log.d("GoogleDrive.java","cancel removeGroup");
	                    removeGroup((GoogleDriveTaskInfoGroup)curGroup);
	            	}
	            	// Stop after the first group that holds the id.
	            	break;
	            } else {
	                if(DBG)Log.d("GoogleDrive.java","  bFound == false");
	            }
	            }
	    	}
	    }
	    // The wifi list is searched only when the first list had no match.
	    if(bFound == false)
	    {
	        if(mOnlyWifiGroupsList.size()>0)
	        {
	            if(taskid!=null && taskid.length()>0)
	            {
	                for(int j=0;j<mOnlyWifiGroupsList.size();j++)
	                {
	                    TaskInfoGroup curGroup=mOnlyWifiGroupsList.get(j);
	                    for(int i=0;i<curGroup.getCount();i++) {
	                        if(DBG)Log.d("GoogleDrive.java","mOnlyWifiGroupsList taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
	                        if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
	                        if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
	                            if(DBG)Log.d("GoogleDrive.java","cancel notify cancel action");
	                            sendOnTaskStateChanged(curGroup.getChildAt(i), 2);
	                            bFound = true;
	                            break;
	                        }
	                    }
	                    if(bFound){
	                        if(DBG)Log.d("GoogleDrive.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
	                        if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
	                            if(DBG)Log.d("GoogleDrive.java","cancel removeGroupAndStartNewOne");
	                            if(mCurTask!=null) {
	                                mCurTask.cancel();
	                                if(mCurTask.taskInfo.getTaskType() == 0) {
	                                    File file = new File(mCurTask.taskInfo.getTmpPath());
	                                    boolean isSuccess = file.delete();
	                                    if(DBG)Log.d("GoogleDrive.java","isSuccess:"+isSuccess);
	                                }
	                            }
	                            removeGroupAndStartNewOne((GoogleDriveTaskInfoGroup)curGroup);
	                        } else  {
	                            if(DBG)Log.d("GoogleDrive.java","cancel removeGroup");
	                            removeGroup((GoogleDriveTaskInfoGroup)curGroup);
	                        }
	                        break;
	                    } else {
	                        if(DBG)Log.d("GoogleDrive.java","  bFound == false");
	                    }
	                }
	            }
	        }
	    }
	    if(DBG)Log.d("GoogleDrive.java","----- [cancel] end ------");
	}

	 @Override
	 void pause(String taskid){
	    if(DBG)Log.d("GoogleDrive.java","----- [pause] start ------");
	    if(DBG)Log.d("GoogleDrive.java","  taskId = " + taskid);
	   if(DBG){
	        if(mCurTask != null) {
	            Log.d("GoogleDrive.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
	            Log.d("GoogleDrive.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
	            Log.d("GoogleDrive.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
	            Log.d("GoogleDrive.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
	        } else {
	            Log.d("GoogleDrive.java","  mCurTask = null");
	        }
	    }
       // An already paused running task falls through to the queue search below.
       if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskid)&&!mCurTask.isPause()) {
            if(DBG)Log.d("GoogleDrive.java",  " @@ found @@ ");
           mCurTask.pause();
            // a paused download continues later from a fresh task built on a copy of its info
            if(mCurTask.isDownLoadTask()) {
                // The clone replaces the original at the group's progress index, so the group and
                // the new task share one info object while the paused task keeps its own.
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo)mCurTask.taskInfo.clone();
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new GoogleDriveIOTask(mCurTask.context,  taskInfo);
            }
	    } else {
	    	boolean bFound =false;
		    if(mTaskInfoGroupsList.size()>0)
		    {
		    	if(taskid!=null && taskid.length()>0)
		    	{
		    		for(int j=0;j<mTaskInfoGroupsList.size();j++)
		            {
		          	TaskInfoGroup curGroup=mTaskInfoGroupsList.get(j);
	                for(int i=0;i<curGroup.getCount();i++) {
	                    if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
	                    if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
	                    if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
	                        bFound = true;
	                        break;
	                    }
	                }
	                if(bFound){
                        if(DBG)Log.d("GoogleDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
	                	// The status goes to the group's current task, which may be a different
	                	// child from the one whose id matched.
	                	GoogleDriveIOTask mTask= new GoogleDriveIOTask(curGroup.getContext(),(GoogleDriveTaskInfo)curGroup.currentTask());
	                	mTask.setStatus(3,false);
	                	break;
	                } else {
                        if(DBG)Log.d("GoogleDrive.java",  "  bFound == false" + "  @@ not found @@ ");
	                }
		        }
	         }
	       }
        if(bFound == false) {
            if(mOnlyWifiGroupsList.size()>0) {
                if(taskid!=null && taskid.length()>0) {
                    for(int j=0;j<mOnlyWifiGroupsList.size();j++) {
                        TaskInfoGroup curGroup=mOnlyWifiGroupsList.get(j);
                        for(int i=0;i<curGroup.getCount();i++) {
                            if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                            if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
                            if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
                                bFound = true;
                                break;
                            }
                        }
                        if(bFound){
                            if(DBG)Log.d("GoogleDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                            // As in the first list, the status is set on the group's current task,
                            // not necessarily on the matched child.
                            GoogleDriveIOTask mTask= new GoogleDriveIOTask(curGroup.getContext(),(GoogleDriveTaskInfo)curGroup.currentTask());
                            mTask.setStatus(3,false);
                            break;
                        } else {
                            if(DBG)Log.d("GoogleDrive.java",  "  bFound == false" + "  @@ not found @@ ");
                        }
                    }
                }
            }
        }
       }
		 if(DBG)Log.d("GoogleDrive.java","----- [pause] end ------");
	}

	 @Override
	 void resume(String taskid){
	        if(DBG)Log.d("GoogleDrive.java","----- [resume] start ------");
	        if(DBG)Log.d("GoogleDrive.java","  taskId = " + taskid);
	        if(DBG){
	            if(mCurTask != null) {
	                Log.d("GoogleDrive.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
	                Log.d("GoogleDrive.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
	                Log.d("GoogleDrive.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
	                Log.d("GoogleDrive.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
	            } else {
	                Log.d("GoogleDrive.java","  mCurTask = null");
	            }
	        }
	       // A cancelled or already running task with this id falls through to the queue search.
	       if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskid)&&!mCurTask.isCancel() && !mCurTask.isRunning()) {
	            mCurTask.resume();
	        	// Resume passes true to executeTask, where onSdcardRemoved passes false.
	        	executeTask(mCurTask,true);
	        }else{
	        	boolean bFound =false;
		        if(mTaskInfoGroupsList.size()>0)
		        {
		        	if(taskid!=null && taskid.length()>0)
		        	{
		        		for(int j=0;j<mTaskInfoGroupsList.size();j++)
		                {
		                	TaskInfoGroup curGroup=mTaskInfoGroupsList.get(j);
			                for(int i=0;i<curGroup.getCount();i++)
			                {
			                    if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
			                    if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
		                        if(curGroup.getChildAt(i).getTaskId().equals(taskid))
		                        {
		                        	bFound = true;
		                        	break;
		                        }
		                    }
			                if(bFound)
			                {
		                        if(DBG)Log.d("GoogleDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
		                    	// Same as pause: status 4 is written through a throwaway task
		                    	// wrapped around the group's current task, and nothing is started
		                    	// here.
		                    	GoogleDriveIOTask mTask= new GoogleDriveIOTask(curGroup.getContext(),(GoogleDriveTaskInfo)curGroup.currentTask());
		                    	mTask.setStatus(4,false);
		                    	break;
			                }
			                else
			                {
		                        if(DBG)Log.d("GoogleDrive.java",  "  bFound == false" + "  @@ not found @@ ");
			                }
		                }
		        	}
		        }
	            if(bFound == false) {
	                if(mOnlyWifiGroupsList.size()>0) {
	                    if(taskid!=null && taskid.length()>0) {
	                        for(int j=0;j<mOnlyWifiGroupsList.size();j++) {
	                            TaskInfoGroup curGroup=mOnlyWifiGroupsList.get(j);
	                            for(int i=0;i<curGroup.getCount();i++) {
	                                if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
	                                if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
	                                if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
	                                    bFound = true;
	                                    break;
	                                }
	                            }
	                            if(bFound){
	                                if(DBG)Log.d("GoogleDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
	                                GoogleDriveIOTask mTask= new GoogleDriveIOTask(curGroup.getContext(),(GoogleDriveTaskInfo)curGroup.currentTask());
	                                mTask.setStatus(4,false);
	                                break;
	                            } else {
	                                if(DBG)Log.d("GoogleDrive.java",  "  bFound == false" + "  @@ not found @@ ");
	                            }
	                        }
	                    }
	                }
	            }
	       }
	        if(DBG)Log.d("GoogleDrive.java","----- [resume] end ------");
	}

     /**
      * Writes the task's state to its googledrive_resume_table row and does nothing when
      * mDBProvider is null. The stored state comes from task.taskInfo.status; newStatus is used
      * only in the failure log.
      */
     private void updateTaskStatus(GoogleDriveIOTask task, int newStatus) {
        if(mDBProvider != null) {
            // The task id is bound as a selection argument instead of being pasted into the
            // clause.
            String taskselection = "(task_id = ?)";
            String[] taskid_arg = new String[] {
                task.taskInfo.getTaskId()
            };
            // Only columns put here change; for statuses other than 6 and 3 the stored progress
            // and upload url stay as they were.
            ContentValues values = new ContentValues();
            values.put("task_state", Integer.valueOf(task.taskInfo.status));
            if(DBG)Log.d("GoogleDrive.java","updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
            // progress and upload url are kept so the transfer can be continued
            if(task.taskInfo.status == 6 ||
	            task.taskInfo.status == 3) 
            {
                if(DBG)Log.d("GoogleDrive.java","updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);
                values.put("task_progress", Long.valueOf(task.taskInfo.progress));
                values.put("task_upload_url", task.taskInfo.uploadUrl);
            }

            // The return value is the count of rows changed; 0 means no row has this task id,
            // which is only logged and no row is inserted.
            int d = mDBProvider.update("googledrive_resume_table", values, taskselection, taskid_arg);
            if(d == 0) {
                Log.e("GoogleDrive.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }            
        }
	}
	
}
