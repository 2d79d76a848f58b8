package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queued transfer groups are split into a general list and a wifi-only list, and at most one task,
 * mCurTask, is held as the current task.
 */
public class AsusWebStorage extends CloudBase{

    private static final boolean DBG = MgrLog.DBG;
    private AsusWebStorageIOTask mCurTask;
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    
    private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    
    /**
     * A task group that also carries the token passed in when it is created. Its cloud type always
     * comes from the enclosing class.
     */
    final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public AsusWebStorageTaskInfoGroup(Context ctx, String groupId,
                String token) {
            super(ctx, getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
    
    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {

            @Override
            public void run() {
                // The task is restarted only when it is idle: not cancelled, not paused, not
                // already running and not waiting on a permission, so a connection event never
                // starts a second run of the same task.
                if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning() && !mCurTask.isGetPermission()) {
                    // try start the task if it's not cancelled, not paused and not running
                    boolean result = false;
                    Log.d("AsusWebStorage.java", "run onNetworkConnection");
                    try {
                        // This waits 10 s (10 * 1000 ms) on the thread this Runnable is posted to
                        // before retrying the task.
                        Thread.sleep(10 * 1000);
                        result = true;
                    } catch (InterruptedException e) {
                        Log.e("AsusWebStorage.java", "onNetworkConnection error:" + e.toString());
                    } catch (Exception e) {
                        Log.e("AsusWebStorage.java", "onNetworkConnection Exception error:" + e.toString());
                    }
                    // Cancellation is checked again after the wait, so a task cancelled during
                    // those 10 s is not restarted. If the sleep was interrupted, result stays
                    // false and the task is left as it is.
                    if (mCurTask != null && !mCurTask.isCancel() && result) {
                        executeTask(mCurTask, false);
                    } else {
                        Log.e("AsusWebStorage.java", "onNetworkConnection sleep fail");
                    }
                }
            }
        });
    }
    
    @Override
    void cancelAllTaskByLoginAccount( Context ctx){
        try {
            AccountManager accountManager = AccountManager.get(ctx);
            Account[] asusAmount = accountManager.
                    getAccountsByType("com.teltario.account.asusservice");
            
            // Both sizes are read once, before any group is removed, and bound the loops below.
            int tasklistSize = mTaskInfoGroupsList.size();
            int taskOnlyWifilistSize = mOnlyWifiGroupsList.size();
            // With no account of this type signed in, every queued group in both lists is dropped,
            // whichever account it belongs to.
            if(asusAmount.length == 0) {
                if(tasklistSize <= 0 && taskOnlyWifilistSize <= 0) {
                    return;
                }
                
                if(mCurTask != null) {
                    mCurTask.cancel();
                    // For task type 0 the temporary file at getTmpPath() is deleted after
                    // cancelling. The result of the delete is only logged.
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if(DBG) Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                    }
                }
                
                if(tasklistSize > 0) {
                    for(int i = 0; i < tasklistSize; i++) {
                        TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                        // Observers get state 2 for the group's current task before the group is
                        // removed.
                        sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        removeGroup((AsusWebStorageTaskInfoGroup)curGroup);
                    }
                }
                
                if(taskOnlyWifilistSize > 0) {
                    for(int i = 0; i < taskOnlyWifilistSize; i++) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        removeGroup((AsusWebStorageTaskInfoGroup)curGroup);
                    }
                }
                
                return;
            }
            
            // With at least one account signed in, only groups whose account name matches none of
            // the signed-in accounts are cancelled and removed.
            if(tasklistSize > 0) {
                for(int i = 0; i < tasklistSize; i++) {
                    AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    String accountName = curGroup.getAccountName();
                    boolean contains = isContainsAccountName(asusAmount, accountName);
                    if(contains) {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                        continue;
                    } else {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    }
                    
                    // The running task is cancelled only if its group has the same account name as
                    // the group being removed.
                    if(mCurTask !=null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }
            }
            
            if(taskOnlyWifilistSize > 0) {
                for(int i = 0; i < taskOnlyWifilistSize; i++) {
                    AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    String accountName = curGroup.getAccountName();
                    boolean contains = isContainsAccountName(asusAmount, accountName);
                    if(contains) {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                        continue;
                    } else {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    }
                    
                    if(mCurTask !=null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }
            }
            
        } catch (Exception e) {
            Log.e("AsusWebStorage.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }
    
    /**
     * The match is exact and case-sensitive. An empty array gives false. accountName must not be
     * null, because equals is called on it.
     */
    private boolean isContainsAccountName(Account[] account, String accountName) {
        for (int i = 0; i < account.length; i++) {
            if (accountName.equals(account[i].name)) {
                return true;
            }
        }
        return false;
    }
    
    private void removeGroupAndStartNewOne(final AsusWebStorageTaskInfoGroup group) {
        if(DBG) {
            Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("AsusWebStorage.java", "  group.getId() = " + group.getUuid());
            Log.d("AsusWebStorage.java", "  group.getNetType() = " + group.getNetType());
            Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] end ------");
        }
        // Groups with net type 1 are kept in mOnlyWifiGroupsList and all others in
        // mTaskInfoGroupsList, so the group is removed from the list matching its type.
        if(group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }
        // Database cleanup runs on the single-thread executor, so removals are applied one at a
        // time in the order they were queued. Cleanup may still be pending when the next task
        // starts below.
        mAddTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if(DBG) Log.d("AsusWebStorage.java", "group.currentTask().isError():" + group.currentTask().isError());
        // The running task is cancelled only when it belongs to the removed group and that group's
        // current task is in error. In any other case mCurTask is simply replaced below.
        if (mCurTask != null
                && mCurTask.getGroup().getUuid()
                        .equals(group.getUuid()) && group.currentTask().isError()) {
            if(DBG) Log.d("AsusWebStorage.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        }
        
        if(DBG) {
            Log.d("AsusWebStorage.java", "mTaskInfoGroupsList.size()=" 
                    + mTaskInfoGroupsList.size() 
                    + ", mOnlyWifiGroupsList.size()="
                    + mOnlyWifiGroupsList.size());
        }
        // The next task comes from the head of the list the removed group was in. A wifi-only
        // removal prefers mOnlyWifiGroupsList and then mTaskInfoGroupsList; any other removal
        // checks them the other way round. When both lists are empty, mCurTask is cleared.
        if(group.getNetType() == 1) {
            if(mOnlyWifiGroupsList.size() > 0) {
                AsusWebStorageTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(), (AsusWebStorageTaskInfo)(newGroup.currentTask()));
                if(DBG) {
                    Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                
                // A paused task becomes current but is not executed.
                if(!mCurTask.isPause()) {
                	executeTask(mCurTask, true);
                }
            } else if(mTaskInfoGroupsList.size() > 0) {
                AsusWebStorageTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(), (AsusWebStorageTaskInfo)(newGroup.currentTask()));
                
                if(DBG) Log.d("AsusWebStorage.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        } else {
            if(mTaskInfoGroupsList.size() > 0) {
                AsusWebStorageTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(), (AsusWebStorageTaskInfo)(newGroup.currentTask()));
                if(DBG) Log.d("AsusWebStorage.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                
                if(!mCurTask.isPause()) {
                	executeTask(mCurTask, true);
                }
            } else {
                if(mOnlyWifiGroupsList.size() > 0) {
                    AsusWebStorageTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                    mCurTask = new AsusWebStorageIOTask(newGroup.getContext(), (AsusWebStorageTaskInfo)(newGroup.currentTask()));
                    if(DBG) Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                    if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                    
                    if(!mCurTask.isPause()) {
                    	executeTask(mCurTask, true);
                    }
                } else {
                    mCurTask = null;
                }
            }
        }
        if(DBG) Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] end ------");
    }
    
    @Override
    void onSdcardRemoved(Context ctx, ArrayList<String> mRemovedSdcardList) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [onSdcardRemoved] start ------");
            Log.d("AsusWebStorage.java", "mRemovedSdcardList.size:"
                    + mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }
        }

        String destPath;
        boolean isStartNewTask = false;
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                // Task type 0 is matched on its dstPath and every other type on its srcPath. Only
                // groups whose path falls on a removed card are cancelled.
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                boolean contains = isRemoveGroup(mRemovedSdcardList, destPath);

                if (contains) {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                } else {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved not contains destPath:" + destPath);
                    continue;
                }

                // isStartNewTask is set only when the running task's group was among the removed
                // ones. Otherwise the current task keeps running and no new task is started.
                if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved remove mCurTask");
                    isStartNewTask = true;
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG)
                            Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                    }

                }

                sendOnTaskStateChanged(curGroup.currentTask(), 2);
                removeGroup(curGroup);
            }
        }

        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                boolean contains = isRemoveGroup(mRemovedSdcardList, destPath);

                if (contains) {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                } else {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved not contains destPath:" + destPath);
                    continue;
                }

                if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved remove mCurTask");
                    isStartNewTask = true;
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG)
                            Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                    }
                }
                sendOnTaskStateChanged(curGroup.currentTask(), 2);
                removeGroup(curGroup);
            }
        }
        if (DBG) {
            Log.d("AsusWebStorage.java",
                    "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + 
                    "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + 
                    " isStartNewTask:" + isStartNewTask);
        }
        // A replacement is taken from the general list first and the wifi-only list second. It is
        // not executed if it is paused.
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                AsusWebStorageTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(),
                        (AsusWebStorageTaskInfo) (newGroup.currentTask()));
                if(DBG) Log.d("AsusWebStorage.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                	executeTask(mCurTask, false);
                }
            } else {
                if (DBG)
                    Log.d("AsusWebStorage.java", "don't need to start new task!");
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                AsusWebStorageTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(),
                        (AsusWebStorageTaskInfo) (newGroup.currentTask()));
                if(DBG) Log.d("AsusWebStorage.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                	executeTask(mCurTask, false);
                }
            } else {
                if (DBG)
                    Log.d("AsusWebStorage.java", "don't need to start new task!");
            }
        } else {
            mCurTask = null;
        }

        if (DBG)
            Log.d("AsusWebStorage.java", "----- [onSdcardRemoved] end ------");
    }
}
