package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

/**
 * Keeps two queues of transfer groups, mTaskInfoGroupsList and mOnlyWifiGroupsList, with at most
 * one running task in mCurTask. Every handler here scans mTaskInfoGroupsList first.
 */
public class BaiDuPCS extends CloudBase {
	
	/**
	 * A task group bound to the outer instance's cloud type. It carries a token that is fixed at
	 * construction.
	 */
	final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		
		public BaiDuPCSTaskInfoGroup(Context context,String uuid,String token){
			super(context, BaiDuPCS.this.getCloudType(), uuid);
			this.token = token;
		}
		
		public String getToken(){
			return token;
		}
	}

	private static final boolean DBG = MgrLog.DBG;

	private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
	private ArrayList<BaiDuPCSTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
	/**
	 * May be null. When set, its group is expected to sit in one of the two queues.
	 */
	private BaiDuPCSIOTask mCurTask; // current task;

    @Override
    void onNetworkConnection() {
        // The check and restart of mCurTask run on the main thread.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                // restart the current task if it is waiting and not cancelled, paused or running
                if (mCurTask != null && !mCurTask.isCancel()
                        && !mCurTask.isPause() && !mCurTask.isRunning()
                        && !mCurTask.isGetPermission()) {
                    // The retry count is reset so the restarted task gets its full number of
                    // attempts again.
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }
	
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
    	try {
    		String baidupcsAccountType = "com.teltario.account.baidupcs";

    		Account[] BaiDuPCSAccount = AccountManager.get(context).getAccountsByType(baidupcsAccountType);
    		int groupLength = mTaskInfoGroupsList.size();
    		int onlygroupLength = mOnlyWifiGroupsList.size();
    		// With no account of this type left, every group in both queues is dropped, whatever
    		// its account name.
    		if (BaiDuPCSAccount.length == 0) {
        		if (groupLength > 0 || onlygroupLength > 0) {
        			if (mCurTask != null) {
        		        mCurTask.cancel();
        		        // Only type 0 tasks have a temp file at getTmpPath to delete. The result
        		        // is only logged, so a failed delete does not stop the cancel.
        		        if (mCurTask.taskInfo.getTaskType() == 0) {
        		        	File file = new File(mCurTask.taskInfo.getTmpPath());
        		    		boolean isSuccess = file.delete();
        		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
        		        }
        			}
        			
        			if (groupLength > 0) {
        				for (int i=0;i<groupLength;i++){
        					BaiDuPCSTaskInfoGroup group = mTaskInfoGroupsList.get(i);
        					// The state 2 notice is sent before removeGroup, while the group still
        					// yields its current task.
        					sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
        				}
        			}
        			
        			if (onlygroupLength > 0) {
        				for (int i=0;i<onlygroupLength;i++){
        					BaiDuPCSTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
        					sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
        				}
        			}
        		}
    		} else {
    			// 1.check group queue
    			if (groupLength > 0) {
    				for (int i=0;i<groupLength;i++){
    					BaiDuPCSTaskInfoGroup group = mTaskInfoGroupsList.get(i);
    					String accName = group.getAccountName();
    					// True means the account still exists on the device, and the group is
    					// kept. Only groups whose account is gone are cancelled.
    					boolean isNeedRemove = isContainsAccountName(BaiDuPCSAccount, accName);
    					if (isNeedRemove) {
    						if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount contains accountName:" + accName);
    					}else{
    						if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accName);
    						if (mCurTask != null) {
    							if (mCurTask.getGroup().getAccountName().equals(accName)) {
    								if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount remove mCurTask");
    								mCurTask.cancel();
    								if (mCurTask.taskInfo.getTaskType() == 0) {
    									File file = new File(mCurTask.taskInfo.getTmpPath());
    			    		    		boolean isSuccess = file.delete();
    			    		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
    								}
    							}
    						}
    						sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
    					}
    				}
    			}
    			
    			// 2.check only wifi group queue
    			if (onlygroupLength > 0) {
    				for (int i=0;i<onlygroupLength;i++){
    					BaiDuPCSTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
    					String accName = group.getAccountName();
    					boolean isNeedRemove = isContainsAccountName(BaiDuPCSAccount, accName);
    					if (isNeedRemove) {
    						if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount contains accountName:" + accName);
    					}else{
    						if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accName);
    						if (mCurTask != null) {
    							if (mCurTask.getGroup().getAccountName().equals(accName)) {
    								if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount remove mCurTask");
    								mCurTask.cancel();
    								if (mCurTask.taskInfo.getTaskType() == 0) {
    									File file = new File(mCurTask.taskInfo.getTmpPath());
    			    		    		boolean isSuccess = file.delete();
    			    		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
    								}
    							}
    						}
    						sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
    					}
    				}
    			}
    		}
		} catch (Exception e) {
			// Any exception is logged and swallowed. Groups already removed before it stay
			// removed, and the caller sees no failure.
			Log.e("BaiDuPCS.java","cancelAllTaskByLoginAccount Exception:" + e.toString());
		}
    }
    
    /**
     * Exact, case-sensitive match on the account name. An empty array gives false, and a null name
     * throws NullPointerException from equals.
     */
    private boolean isContainsAccountName(Account[] account, String name){
    	boolean isExisted = false;
		for (int i=0; i < account.length; i++) {
			if (name.equals(account[i].name)){
				isExisted = true;
				break;
			}
		}
    	return isExisted;
    }
    
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if(DBG) Log.d("BaiDuPCS.java", "----- [onSdcardRemoved] start ------");
        if(DBG) Log.d("BaiDuPCS.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
        if(DBG){
  		  if (mCurTask != null) {
		       Log.d("BaiDuPCS.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
		       Log.d("BaiDuPCS.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
		       Log.d("BaiDuPCS.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
		   } else {
		       Log.d("BaiDuPCS.java", "  mCurTask = null");
		   }
        }
        
        // Set only when a removed group is the one mCurTask belongs to. A replacement task is then
        // started after both queues are scanned.
        boolean isNeedStartNewTask = false;

        // 1.check group queue
		if (mTaskInfoGroupsList.size() > 0) {			
			String destPath = null;
			for (int i=0; i < mTaskInfoGroupsList.size(); i++) {
				BaiDuPCSTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
				// Type 0 tasks are matched against removed cards by dstPath, other types by
				// srcPath.
				if (curGroup.currentTask().getTaskType() == 0) {
					destPath = curGroup.currentTask().dstPath;
				} else {
					destPath = curGroup.currentTask().srcPath;
				}
		    	boolean isNeedRemove = isRemoveGroup(mRemovedSdcardList, destPath);
		    	if (isNeedRemove) {
		    		if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
		    		if (mCurTask != null) {
		    			if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
		    				if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved remove mCurTask");
		    				isNeedStartNewTask = true;
		    				mCurTask.cancel();
		    				if (mCurTask.taskInfo.getTaskType() == 0) {
		    					File file = new File(mCurTask.taskInfo.getTmpPath());
		    		    		boolean isSuccess = file.delete();
		    		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
		    				}
		    			}
		    		}
		    		sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
		    	} else {
		    		if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved not contains destPath:" + destPath);
		    	}
			}
		}
		
		// 2.check only wifi group queue
		if (mOnlyWifiGroupsList.size() > 0) {			
			String destPath = null;
			for (int i=0; i < mOnlyWifiGroupsList.size(); i++) {
				BaiDuPCSTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
				if (curGroup.currentTask().getTaskType() == 0) {
					destPath = curGroup.currentTask().dstPath;
				} else {
					destPath = curGroup.currentTask().srcPath;
				}
		    	boolean isNeedRemove = isRemoveGroup(mRemovedSdcardList, destPath);
		    	if (isNeedRemove) {
		    		if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
		    		if (mCurTask != null) {
		    			if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
		    				if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved remove mCurTask");
		    				isNeedStartNewTask = true;
		    				mCurTask.cancel();
		    				if (mCurTask.taskInfo.getTaskType() == 0) {
		    					File file = new File(mCurTask.taskInfo.getTmpPath());
		    		    		boolean isSuccess = file.delete();
		    		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
		    				}
		    			}
		    		}
		    		sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
		    	} else {
		    		if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved not contains destPath:" + destPath);
		    	}
			}
		}

		if(DBG) Log.d("BaiDuPCS.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isNeedStartNewTask);
        // mTaskInfoGroupsList wins over mOnlyWifiGroupsList, and the replacement comes from its
        // first group. If nothing was cancelled, mCurTask stays as it was.
        if (mTaskInfoGroupsList.size() > 0) {
        	if (isNeedStartNewTask) {
        		BaiDuPCSTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
        		// The cast requires every group's current task to be a BaiDuPCSTaskInfo.
        		mCurTask = new BaiDuPCSIOTask(curGroup.getContext(), (BaiDuPCSTaskInfo)curGroup.currentTask());
                if(DBG) Log.d("BaiDuPCS.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());
				// A paused task still becomes mCurTask but is not executed.
				if (!mCurTask.isPause()) {
					executeTask(mCurTask, false);
				}
				
			} else {
				 if(DBG) Log.d("BaiDuPCS.java", "don't need to start new task!");
			}
		} else if (mOnlyWifiGroupsList.size() > 0) {
			if (isNeedStartNewTask) {
				BaiDuPCSTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new BaiDuPCSIOTask(curGroup.getContext(), (BaiDuPCSTaskInfo)curGroup.currentTask());
		        if(DBG) Log.d("BaiDuPCS.java", "mOnlyWifiGroupsList  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG) Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask, false);
				}
			} else {
				if(DBG) Log.d("BaiDuPCS.java", "don't need to start new task!");
			}
        
        } else {
           // Both queues are empty, so no task is current.
           mCurTask = null;
        }
        if(DBG) Log.d("BaiDuPCS.java", "----- [onSdcardRemoved] end ------");
    }
	
    @Override
    void cancel(String taskId) {
        if(DBG) Log.d("BaiDuPCS.java", "----- [cancel] start ------");

        if(DBG) Log.d("BaiDuPCS.java", "  taskId = " + taskId);
        if (mCurTask != null) {
            if(DBG) Log.d("BaiDuPCS.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
            if(DBG) Log.d("BaiDuPCS.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
            if(DBG) Log.d("BaiDuPCS.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
        } else {
            if(DBG) Log.d("BaiDuPCS.java", "  mCurTask = null");
        }
		TaskInfoGroup curGroup = null;
		boolean bFound = false;
		
		//1.check queue
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) Log.d("BaiDuPCS.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if(DBG) Log.d("BaiDuPCS.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    // Only the first child with an equal id is matched, and the state 2 notice
                    // goes to that child rather than to the group's current task.
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                    	if(DBG) Log.d("BaiDuPCS.java", "cancel notify cancel action");
                    	sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                    	bFound = true;
                    	break;
                    }
                }
                if (bFound){
            		if(DBG) Log.d("BaiDuPCS.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
            		// The whole group is removed, not only the matched task. If it is mCurTask's
            		// group, the running transfer is cancelled and the next group is started.
            		if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
            			if(DBG) Log.d("BaiDuPCS.java", "cancel removeGroupAndStartNewOne");
                    	if (mCurTask != null) {
            		        mCurTask.cancel();
            		        if (mCurTask.taskInfo.getTaskType() == 0) {
            		        	File file = new File(mCurTask.taskInfo.getTmpPath());
            		    		boolean isSuccess = file.delete();
            		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
            		        }
            			}
                    	removeGroupAndStartNewOne((BaiDuPCSTaskInfoGroup)curGroup);
                	} else {
                		if(DBG) Log.d("BaiDuPCS.java", "cancel removeGroup");
                  	    removeGroup((BaiDuPCSTaskInfoGroup)curGroup);
                	}
                	break;
                } else {
                	if(DBG) Log.d("BaiDuPCS.java", "  bFound == false");
                }
            }
        }
        
      //2.check only wifi queue
        if (bFound == false && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curGroup = mOnlyWifiGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) Log.d("BaiDuPCS.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if(DBG) Log.d("BaiDuPCS.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                    	if(DBG) Log.d("BaiDuPCS.java", "cancel notify cancel action");
                    	sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                    	bFound = true;
                    	break;
                    }
                }
                if (bFound){
                	if(DBG) Log.d("BaiDuPCS.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                	if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                		if(DBG) Log.d("BaiDuPCS.java", "cancel removeGroupAndStartNewOne");
                    	if (mCurTask != null) {
            		        mCurTask.cancel();
            		        if (mCurTask.taskInfo.getTaskType() == 0) {
            		        	File file = new File(mCurTask.taskInfo.getTmpPath());
            		    		boolean isSuccess = file.delete();
            		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
            		        }
            			}
                		removeGroupAndStartNewOne((BaiDuPCSTaskInfoGroup)curGroup);
            		} else {
            			if(DBG) Log.d("BaiDuPCS.java", "cancel removeGroup");
                    	removeGroup((BaiDuPCSTaskInfoGroup)curGroup);
            		}
                	break;
                } else {
                	if(DBG) Log.d("BaiDuPCS.java", "  bFound == false");
                }
            }
        }
         
        if(DBG) Log.d("BaiDuPCS.java", "----- [cancel] end ------");
    }
}
