package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

public class HomeCloud extends CloudBase{
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Groups in the normal queue. The first entry is the one restarted after an SD card removal.
     */
    private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
    /**
     * Groups kept apart from the normal queue. They are started only when the normal queue is
     * empty.
     */
    private ArrayList<HomeCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
    /**
     * The task currently running or paused. It is null when nothing is queued.
     */
    private HomeCloudIOTask mCurTask;

    /**
     * This is a task group for this cloud type that also carries the token given at construction.
     * The token is never changed afterwards.
     */
    final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public HomeCloudTaskInfoGroup(Context context, String uuid, String token) {
            // The cloud type is taken from the enclosing HomeCloud instance, so a group can only
            // be created through an instance of it.
            super(context, HomeCloud.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType("com.teltario.account.asusservice");
            // Both list sizes are read once, before any group is removed, and the loops below use
            // these counts.
            int sizeTaskInfoGroupsList = mTaskInfoGroupsList.size();
            int sizeOnlyWifiGroupsList = mOnlyWifiGroupsList.size();
            boolean isFound = false;

            // With no account of this type on the device, the current task is cancelled whatever
            // account it belongs to, and every group in both lists is reported with state 2 and
            // removed.
            if (accounts.length == 0) {
                // no account logged in: cancel every task
                if (sizeTaskInfoGroupsList > 0 || sizeOnlyWifiGroupsList > 0) {
                    if (mCurTask != null) {
                        
                        // The task is cancelled before its temp file is deleted. The delete result
                        // is only logged, and a failed delete is not retried.
                        mCurTask.cancel();
                        // task type 0: download, drop its temp file
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File mFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = mFile.delete();
                            if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                        }
                    }
                    if (sizeTaskInfoGroupsList > 0) {
                        for (int i = 0; i < sizeTaskInfoGroupsList; i++) {
                            
                            HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                    if (sizeOnlyWifiGroupsList > 0) {
                        for (int i = 0; i < sizeOnlyWifiGroupsList; i++) {
                            
                            HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
            } else {
                // cancel the groups whose account is no longer logged in
                    if (sizeTaskInfoGroupsList > 0) {
                        for (int i = 0; i < sizeTaskInfoGroupsList; i++) {
                            HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            String accountName = curGroup.getAccountName();
                            
                            isFound = isContainsAccountName(accounts, accountName);
                            
                            if (isFound)
                            {
                                if (DBG) {
                                    Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                                }
                            } else {
                                Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);

                                // The current task may belong to a different group than curGroup.
                                // In that case it keeps running while curGroup is removed.
                                if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                    if (DBG) Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                    mCurTask.cancel();

                                    if (mCurTask.taskInfo.getTaskType() == 0) {
                                        File mFile = new File(mCurTask.taskInfo.getTmpPath());
                                        boolean isSuccess = mFile.delete();
                                        if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                                    }
                                }
                                // Every dropped group is reported with state 2 before it is
                                // removed, whether or not it held the running task.
                                sendOnTaskStateChanged(curGroup.currentTask(),
                                        2);
                                removeGroup(curGroup);

                            }

                        }
                    }
                    // only-WiFi groups
                    if (sizeOnlyWifiGroupsList > 0) {
                        for (int i = 0; i < sizeOnlyWifiGroupsList; i++) {
                            HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                            String accountName = curGroup.getAccountName();
                            isFound = isContainsAccountName(accounts, accountName);
                            if (isFound) {
                                if (DBG) {
                                    Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                                }
                            } else {
                                Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);

                                if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                    if (DBG) Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                    mCurTask.cancel();

                                    if (mCurTask.taskInfo.getTaskType() == 0) {
                                        File mFile = new File(mCurTask.taskInfo.getTmpPath());
                                        boolean isSuccess = mFile.delete();
                                        if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                                    }
                                }
                                sendOnTaskStateChanged(curGroup.currentTask(),
                                        2);
                                removeGroup(curGroup);
                            }

                        }

                    }
            
            }
        } catch (Exception e) {
            Log.e("HomeCloud.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }

    /**
     * Account names are compared exactly and case-sensitively. An empty account array gives false,
     * and a null accountName throws NullPointerException, which the caller's catch absorbs.
     */
    private boolean isContainsAccountName(Account[] account, String accountName) {
        for (int i = 0; i < account.length; i++) {
            if (accountName.equals(account[i].name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList){
        if(DBG) Log.d("HomeCloud.java", "----- [onSdcardRemoved] start ------");
        if(DBG) Log.d("HomeCloud.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
        // This becomes true only when a removed group held the running task. It decides whether a
        // new task is started after both sweeps.
        boolean isNeedNewTask = false;
        if (DBG) {
            if (mCurTask != null) {
                Log.d("HomeCloud.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("HomeCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("HomeCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("HomeCloud.java", "  mCurTask = null");
            }
        }

        // Normal tasks
        if (mTaskInfoGroupsList.size() > 0) {
            // The loop bound is read from the list on every pass, not cached as in
            // cancelAllTaskByLoginAccount.
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath = null;
                // The path matched against the removed cards is dstPath for task type 0 and
                // srcPath for every other type.
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;

                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                boolean removeGroupFound = isRemoveGroup(mRemovedSdcardList, destPath);
                if (removeGroupFound) {
                    if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
                    // Groups are matched to the running task by uuid. Only that match cancels the
                    // running transfer and deletes its temp file.
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved remove mCurTask");
                        isNeedNewTask = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File mFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = mFile.delete();
                            if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }else {
                    if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved not contains destPath:"+destPath);
                }
            }
        }
        // Only Wifi tasks
        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                String destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;

                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                boolean removeGroupFound = isRemoveGroup(mRemovedSdcardList, destPath);
                if (removeGroupFound) {
                    if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved remove mCurTask");
                        isNeedNewTask = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File mFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = mFile.delete();
                            if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }else {
                    if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved not contains destPath:"+destPath);
                }
                    
            }
        }
        if(DBG) Log.d("HomeCloud.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size()+" isNeedNewTask:"+isNeedNewTask);
        // start new task
        if (mTaskInfoGroupsList.size() > 0) {
            if (isNeedNewTask) {
                HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                if (DBG) Log.d("HomeCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // The new current task is created either way, but it is executed only if it is not
                // paused. A paused task stays as mCurTask until it is resumed.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            }else{
                if(DBG) Log.d("HomeCloud.java", "don't need to start new task!");
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if(isNeedNewTask){
                HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                if (DBG) Log.d("HomeCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            }else{
                if(DBG) Log.d("HomeCloud.java", "don't need to start new task!");
            }
        }else{
            mCurTask = null;
        }
        if(DBG) Log.d("HomeCloud.java", "----- [onSdcardRemoved] end ------");
    }

    @Override
    void cancel(String taskId) {
        if(DBG) Log.d("HomeCloud.java", "----- [cancel] start ------");

        if (DBG) {
            Log.d("HomeCloud.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("HomeCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("HomeCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("HomeCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("HomeCloud.java", "  mCurTask = null");
            }
        }

        boolean bFound = false;
        // A null or empty taskId does nothing. Normal groups are searched first, and only-WiFi
        // groups are searched only if no normal group has the id. At most one group is cancelled,
        // the first one holding a child with that id.
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {            
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG) Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +" name:"+curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        Log.d("HomeCloud.java", "cancel notify cancel action");
                        // The state change is reported for the matched child before its group is
                        // removed.
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if(DBG) Log.d("HomeCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                   // If the group holds the running task, that task is stopped and its temp file
                   // is dropped, and then the next group is started. Any other group is just
                   // removed and the running task continues.
                   if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
                        if(DBG) Log.d("HomeCloud.java", "cancel removeGroupAndStartNewOne");
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File mFile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = mFile.delete();
                                if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                            }
                        }
                        removeGroupAndStartNewOne((HomeCloudTaskInfoGroup) curGroup);
                    }else {
                        if(DBG) Log.d("HomeCloud.java", "cancel removeGroup");
                        removeGroup((HomeCloudTaskInfoGroup) curGroup);
                    }
                    break;
                }else{
                    if(DBG) Log.d("HomeCloud.java", "  bFound == false");
                }
            }
        }
        
        // This branch runs only when the normal-group search found nothing. It cancels in the same
        // way for only-WiFi groups.
        if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) Log.d("HomeCloud.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG) Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +" name:"+curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        Log.d("HomeCloud.java", "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if(DBG) Log.d("HomeCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                   if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
                        if(DBG) Log.d("HomeCloud.java", "cancel removeGroupAndStartNewOne");
                        if (mCurTask != null) {
                            mCurTask.cancel();

                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File mFile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = mFile.delete();
                                if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                            }
                        }
                         removeGroupAndStartNewOne((HomeCloudTaskInfoGroup) curGroup);
                    }else {
                        if(DBG) Log.d("HomeCloud.java", "cancel removeGroup");
                        removeGroup((HomeCloudTaskInfoGroup) curGroup);
                    }
                    break;
                }else{
                    if(DBG) Log.d("HomeCloud.java", "  bFound == false");
                }
            }
        }
        if(DBG) Log.d("HomeCloud.java", "----- [cancel] end ------");
    }

    @Override
    void pause(String taskId) {
        if(DBG) Log.d("HomeCloud.java", "----- [pause] start ------");
        if (DBG) {
            Log.d("HomeCloud.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("HomeCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("HomeCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("HomeCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("HomeCloud.java", "  mCurTask translation = " + mCurTask.taskInfo.getTranslationId());
                Log.d("HomeCloud.java", "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
            } else {
                Log.d("HomeCloud.java", "  mCurTask = null");
            }
        }
        // The pause-and-swap path runs only when the id matches the current task and that task is
        // not already paused. Pausing the current task twice falls through to the group search
        // below.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG) Log.d("HomeCloud.java", " @@ found @@ ");
            mCurTask.pause();

            // keep a fresh copy of the paused task so it can be resumed later
            HomeCloudTaskInfo mClone = (HomeCloudTaskInfo) mCurTask.taskInfo.clone();
            mClone.setProgress(mCurTask.taskInfo.progress);
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), mClone);
            HomeCloudIOTask mTask = new HomeCloudIOTask(mCurTask.context, mClone);
            mCurTask = mTask;
        } else{
            
          // The taskId is not the running task here, so the group holding it is searched, normal
          // groups first and then only-WiFi groups.
          boolean bFound = false;
          if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {            
              for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                  TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                  for (int j = 0; j < curGroup.getCount(); j++) {
                      if(DBG) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                      if (DBG) Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +" name:"+curGroup.getChildAt(j).getFileName());
                      if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                          bFound = true;
                          break;
                      }
                  }
                  if (bFound) {
                      if(DBG) Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
         
                      // The status is set on a new task built from the group's current task, not
                      // from the child whose id matched. This task is never executed or stored in
                      // mCurTask; only its status change has an effect.
                      HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                      mTask.setStatus(3, false);
                      break;
                  }else{
                      if(DBG) Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");                 
                  }
              }
          }
          
          // Like cancel, this searches only-WiFi groups only when no normal group holds the id. A
          // null or empty taskId leaves everything unchanged.
          if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
              for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                  TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                  for (int j = 0; j < curGroup.getCount(); j++) {
                      if(DBG) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                      if (DBG) Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +" name:"+curGroup.getChildAt(j).getFileName());
                      if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                          bFound = true;
                          break;
                      }
                  }
                  if (bFound) {
                      if(DBG) Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
         
                      HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                      mTask.setStatus(3, false);
                      break;
                  }else{
                      if(DBG) Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");                 
                  }
              }
              
          }
            
      }

    }

}
