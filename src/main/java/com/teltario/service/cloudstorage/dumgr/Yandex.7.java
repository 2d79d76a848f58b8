package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

/**
 * Transfer manager for the Yandex cloud. Queued groups live in two lists: mTaskInfoGroupsList is
 * searched and started from first, mOnlyWifiGroupsList second. mCurTask is the single task tracked
 * as running.
 */
public class Yandex extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    // Task list
    private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<YandexTaskInfoGroup>();
    private ArrayList<YandexTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<YandexTaskInfoGroup>();
    /**
     * Null when nothing is tracked as running. It is replaced when a download is paused and when
     * the running group is removed on SD card removal.
     */
    private YandexIOTask mCurTask = null;
    
    // Task group class
    final class YandexTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        
        public YandexTaskInfoGroup( Context context, String groupId, String token) {
            // The cloud type comes from the enclosing Yandex instance, which is why this group
            // class is an inner, non-static class.
            super( context, Yandex.this.getCloudType(), groupId);
            this.token = token;
        }
                        
        public String getToken() {
            return token;
        }  
    }

    /**
     * Returns true when any account has exactly this name. An empty array returns false, and
     * accountName must not be null, since it is the receiver of equals.
     */
    private boolean isContainsAccountName(Account[] accounts, String accountName) {
        for (int i = 0; i < accounts.length; i++) {
            if (accountName.equals(accounts[i].name) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    void cancelAllTaskByLoginAccount(Context context){
        try {
            // The account type string selects this cloud's accounts from AccountManager. An empty
            // result means no account of that type is signed in.
            Account [] yAccount = AccountManager.get(context).getAccountsByType("com.teltario.account.ydcloud");
            int sizeTaskInfoGroup = mTaskInfoGroupsList.size();
            int sizeOnlyWifiGroups = mOnlyWifiGroupsList.size();
            if ( yAccount.length == 0 ) {
                if ( sizeTaskInfoGroup > 0 || sizeOnlyWifiGroups > 0 ) {
                    // The running task is cancelled before any group is removed, and for type 0
                    // its temp file is deleted as well.
                    if ( mCurTask != null ) {
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tempfile.delete();
                            if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                        }
                    }
                    if ( sizeTaskInfoGroup > 0 ) {
                        for ( int i = 0; i < sizeTaskInfoGroup; i++) {
                            TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged( curGroup.currentTask(), 2);
                            removeGroup( (YandexTaskInfoGroup)curGroup);
                        }
                    }

                    if ( sizeOnlyWifiGroups > 0 ) {
                        for ( int i = 0; i < sizeOnlyWifiGroups; i++) {
                            TaskInfoGroup curGroupWifi = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged( curGroupWifi.currentTask(), 2);
                            removeGroup( (YandexTaskInfoGroup)curGroupWifi);
                        }
                    }

                }
            }
            else {
                if ( sizeTaskInfoGroup > 0 ) {
                    for ( int i = 0; i < sizeTaskInfoGroup; i++ ) {
                        YandexTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                        String taskAccountName = curGroup.getAccountName();
                        if ( isContainsAccountName(yAccount, taskAccountName) ) {
                            if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount contains accountName:" + taskAccountName);
                        } else {
                            if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + taskAccountName);
                            // The running task is stopped only when its group has the same account
                            // name as the group being removed.
                            if ( ( mCurTask == null ) ||
                                        (!( mCurTask.getGroup().getAccountName().equals(taskAccountName) )) ) {
                            }
                            else {
                                if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempfile.delete();
                                    if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                }
                            }                            
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }

                if ( sizeOnlyWifiGroups > 0 ) {
                    for ( int i = 0; i < sizeOnlyWifiGroups; i++ ) {
                        YandexTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        String taskAccountName = curGroup.getAccountName();
                        if ( isContainsAccountName(yAccount, taskAccountName) ) {
                            if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount contains accountName:" + taskAccountName);
                        } else {
                            if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + taskAccountName);
                            if ( ( mCurTask == null ) ||
                                        (!( mCurTask.getGroup().getAccountName().equals(taskAccountName) )) ) {
                            }
                            else {
                                if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempfile.delete();
                                    if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                }
                            }                            
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception ends the whole pass: groups not yet reached stay queued, and the error
            // is only logged.
            Log.e("Yandex.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if (DBG) Log.d("Yandex.java", "----- [onSdcardRemoved] start ------");
        if (DBG) Log.d("Yandex.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
        boolean bFound = false;
        if (DBG) {
            if( mCurTask != null) {
                Log.d("Yandex.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            }
            else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }
        
        // Search in task list queue
        if ( mTaskInfoGroupsList.size() > 0 ) {
            for ( int i = 0; i < mTaskInfoGroupsList.size(); i++ ) {
                YandexTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath ;
                // The path checked is the local end of the transfer: dstPath for type 0, which is
                // also the only type whose temp file gets deleted, and srcPath for every other
                // type.
                if (curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) Log.d("Yandex.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    // If the tasks in group is executed by task, delete task.
                    // Otherwise, just delete group.
                    if (( mCurTask == null ) || (!( mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) ))) {
                    }
                    else {
                        if (DBG) Log.d("Yandex.java", "onSdcardRemoved remove mCurTask");
                        // bFound is set only when the running task's group was removed, and it
                        // alone decides whether a replacement task is started below.
                        bFound = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tempfile.delete();
                            if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                        }
                    }
                    
                    sendOnTaskStateChanged( curGroup.currentTask(), 2);
                    removeGroup( curGroup);
                } 
                else {
                    if (DBG) Log.d("Yandex.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if ( mOnlyWifiGroupsList.size() > 0 ) {
            for ( int i = 0; i < mOnlyWifiGroupsList.size(); i++ ) {
                YandexTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                String destPath ;
                if (curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) Log.d("Yandex.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    // If the tasks in group is executed by task, delete task.
                    // Otherwise, just delete group.
                    if ( ( mCurTask == null ) || (!( mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) )) ) {
                    }
                    else {
                        if (DBG) Log.d("Yandex.java", "onSdcardRemoved remove mCurTask");
                        bFound = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tempfile.delete();
                            if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                        }
                    }

                    sendOnTaskStateChanged( curGroup.currentTask(), 2);
                    removeGroup( curGroup);
                } 
                else {
                    if (DBG) Log.d("Yandex.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if (DBG)Log.d("Yandex.java","  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
           "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + bFound);
        // If current task is contained in removed group, start new task
        if (mTaskInfoGroupsList.size() > 0 ) {
            if (bFound) {
                YandexTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new YandexIOTask( newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG) Log.d("Yandex.java","  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("Yandex.java","  task status = " + mCurTask.taskInfo.getStatus());
                if ( !mCurTask.isPause() ) {
                    executeTask( mCurTask, false);
                }
            } else {
                if (DBG) Log.d("Yandex.java", "don't need to start new task!");
            }
        } 
        else if (mOnlyWifiGroupsList.size() > 0) {
            if (bFound) {
                YandexTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new YandexIOTask( newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG) Log.d("Yandex.java","  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("Yandex.java","  task status = " + mCurTask.taskInfo.getStatus());
                if ( !mCurTask.isPause() ) {
                    executeTask( mCurTask, false);
                }
            } else {
                if (DBG) Log.d("Yandex.java", "don't need to start new task!");
            }
        } else {
            // With both lists empty, mCurTask is cleared whether or not bFound was set.
            mCurTask = null;
        }
        if (DBG) Log.d("Yandex.java", "----- [onSdcardRemoved] end ------");
    }
  
    @Override
    void cancel( String taskId) {

        if (DBG) Log.d("Yandex.java", "----- [cancel] start ------");
        if (DBG) Log.d("Yandex.java", "  taskId = " + taskId);
        if (DBG) {
            if(mCurTask != null){
                Log.d("Yandex.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            }else{
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }
        boolean bFound = false;
        // Search in task list queue
        if ( mTaskInfoGroupsList.size() > 0  && taskId != null && taskId.length() > 0 ) {
            for ( int i = 0; i < mTaskInfoGroupsList.size(); i++ ) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for ( int j = 0; j < curGroup.getCount(); j++ ) {
                    if (DBG)Log.d("Yandex.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                    if (DBG)Log.d("Yandex.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                    // The first matching id ends the search, so at most one group is cancelled per
                    // call even if an id appears twice.
                    if ( curGroup.getChildAt(j).getTaskId().equals(taskId) ) {
                        if (DBG)Log.d("Yandex.java","cancel notify cancel action");
                        // 2 is the state this class reports for every cancellation and removal.
                        // Here it goes to the matched child, not to the group's current task.
                        sendOnTaskStateChanged( curGroup.getChildAt(j), 2);

                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG)Log.d("Yandex.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                    // If the tasks in group is executed by task, delete task.
                    // Otherwise, just delete group.
                    if ( mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) ) {
                        if (DBG) Log.d("Yandex.java", "cancel removeGroupAndStartNewOne");
                        // Cancel this task
                        if(mCurTask != null) {
                            mCurTask.cancel();
                            // Type 0 tasks write to a temp file, which is deleted after
                            // cancelling. The delete result is only logged, and a failed delete
                            // does not stop the group's removal.
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = tempfile.delete();
                                if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                            }
                        }

                        // Remove from task group list and create a new task
                        removeGroupAndStartNewOne( (YandexTaskInfoGroup)curGroup);
                        break;
                    }
                    else {
                        if (DBG) Log.d("Yandex.java", "cancel removeGroup");
                        // Remove from task group list
                        removeGroup( (YandexTaskInfoGroup)curGroup);
                        break;
                    }
                } 
                else {
                    if (DBG)Log.d("Yandex.java","  bFound == false");
                }
            }
        }

        // The Wi-Fi-only list is searched only when the main list held no match.
        if ( !bFound ) { 
            if ( mOnlyWifiGroupsList.size() > 0  && taskId != null && taskId.length() > 0 ) {
                for ( int i = 0; i < mOnlyWifiGroupsList.size(); i++ ) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for ( int j = 0; j < curGroup.getCount(); j++ ) {
                        if (DBG)Log.d("Yandex.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if (DBG)Log.d("Yandex.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if ( curGroup.getChildAt(j).getTaskId().equals(taskId) ) {
                            if (DBG)Log.d("Yandex.java","cancel notify cancel action");
                            sendOnTaskStateChanged( curGroup.getChildAt(j), 2);

                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)Log.d("Yandex.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        // If the tasks in group is executed by task, delete task.
                        // Otherwise, just delete group.
                        if ( mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) ) {
                            if (DBG) Log.d("Yandex.java", "cancel removeGroupAndStartNewOne");
                            // Cancel this task
                            if(mCurTask != null) {
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempfile.delete();
                                    if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                }
                            }
    
                            // Remove from task group list and create a new task
                            removeGroupAndStartNewOne( (YandexTaskInfoGroup)curGroup);
                            break;
                        }
                        else {
                            if (DBG) Log.d("Yandex.java", "cancel removeGroup");
                            // Remove from task group list
                            removeGroup( (YandexTaskInfoGroup)curGroup);
                            break;
                        }
                    } 
                    else {
                        if (DBG)Log.d("Yandex.java","  bFound == false");
                    }
                }
            }
        }
        if (DBG) Log.d("Yandex.java", "----- [cancel] end ------");
    }
   
    @Override
    void pause(String taskId) {

        if (DBG) Log.d("Yandex.java", "----- [pause] start ------");
        if (DBG) Log.d("Yandex.java", "  taskId = " + taskId);
        if (DBG) {
            if( mCurTask != null) {
                Log.d("Yandex.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("Yandex.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("Yandex.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            }
            else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }
        
        // Only a current task with this id that is not already paused is paused directly. A null
        // or unmatched id, or an already paused current task, falls through to the queue search
        // below.
        if ( (mCurTask != null) && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause() ) {
            if (DBG) Log.d("Yandex.java", " @@ found @@ ");
            mCurTask.pause();
            if( mCurTask.isDownLoadTask() ) {
                // Replace the paused task with a clone held by a new task
                YandexTaskInfo taskInfo = (YandexTaskInfo)mCurTask.taskInfo.clone();
                // Pausing a download swaps in a clone at the group's progress index, so the group
                // and the new mCurTask share the clone while the paused task object keeps the
                // original info. The new task is not executed here.
                mCurTask.taskInfo.getGroup().replaceTask( mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new YandexIOTask( mCurTask.context, taskInfo);
            }
        } else {
            boolean bFound = false;
            // Search in task list queue
            if ( mTaskInfoGroupsList.size() > 0  && taskId != null && taskId.length() > 0 ) {
                for ( int i = 0; i < mTaskInfoGroupsList.size(); i++ ) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for ( int j = 0; j < curGroup.getCount(); j++ ) {
                        if (DBG)Log.d("Yandex.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if (DBG)Log.d("Yandex.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if ( curGroup.getChildAt(j).getTaskId().equals(taskId) ) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)Log.d("Yandex.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        // A queued task is marked paused through a new task that is neither kept
                        // nor executed; 3 is the status this class sets for a pause. The task
                        // wrapped is the group's current task, not necessarily the child at index
                        // j whose id matched.
                        YandexIOTask mTask = new YandexIOTask( curGroup.getContext(), (YandexTaskInfo) curGroup.currentTask());
                        mTask.setStatus( 3, false);
                        break;
                    } 
                    else {
                        if (DBG)Log.d("Yandex.java","  bFound == false  @@ not found @@ ");
                    }
                }
            }
            if ( !bFound ) { 
                if ( mOnlyWifiGroupsList.size() > 0  && taskId != null && taskId.length() > 0 ) {
                    for ( int i = 0; i < mOnlyWifiGroupsList.size(); i++ ) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        for ( int j = 0; j < curGroup.getCount(); j++ ) {
                            if (DBG)Log.d("Yandex.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                            if (DBG)Log.d("Yandex.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                            if ( curGroup.getChildAt(j).getTaskId().equals(taskId) ) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound) {
                            if (DBG)Log.d("Yandex.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                            YandexIOTask mTask = new YandexIOTask( curGroup.getContext(), (YandexTaskInfo) curGroup.currentTask());
                            mTask.setStatus( 3, false);
                            break;
                        } 
                        else {
                            if (DBG)Log.d("Yandex.java","  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }
        }
        if (DBG) Log.d("Yandex.java", "----- [pause] end ------");
    }

   
}
