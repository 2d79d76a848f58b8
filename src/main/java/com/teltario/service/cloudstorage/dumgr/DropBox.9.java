package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

/**
 * Dropbox task manager. Queued task groups live in two lists, mTaskInfoGroupsList and
 * mOnlyWifiGroupsList, and every cancel, pause and card-removal path here searches both,
 * mTaskInfoGroupsList first. At most one DropBoxIOTask is held as mCurTask.
 */
public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<>();
    private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();
    private DropBoxIOTask mCurTask;

    // Task group that carries the Dropbox access token of its account.
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        /**
         * The cloud type comes from the enclosing DropBox instance, so a group can only be created
         * through one.
         */
        public DropboxTaskInfoGroup(Context context, String groupId, String token) {
            super(context, DropBox.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            Account[] dropboxAccount = AccountManager.get(context).getAccountsByType("com.dropbox.android.account");
            int sizeDropBox = this.mTaskInfoGroupsList.size();
            int sizeOnlyWifi = this.mOnlyWifiGroupsList.size();
            boolean isSuccess;
            File file;
            // With no Dropbox account on the device, every queued group in both lists is
            // cancelled. Otherwise only groups whose account name is no longer among the device's
            // Dropbox accounts are removed.
            if(dropboxAccount.length == 0) {
                if(sizeDropBox <= 0 && sizeOnlyWifi <= 0) {
                    return;
                }

                if(this.mCurTask != null) {
                    this.mCurTask.cancel();
                    // For task type 0 the partial file at the temporary path is deleted after
                    // cancelling. A false result from delete is only logged and never retried.
                    if(this.mCurTask.taskInfo.getTaskType() == 0) {
                        file = new File(this.mCurTask.taskInfo.getTmpPath());
                        isSuccess = file.delete();
                        if(DBG) {
                            Log.d("DropBox.java", "isSuccess:" + isSuccess);
                        }
                    }
                }

                if(sizeDropBox > 0) {
                    for(int i = 0; i < sizeDropBox; ++i) {
                        TaskInfoGroup curGroup = this.mTaskInfoGroupsList.get(i);
                        // State 2 is the code every cancel path in this class reports for a
                        // dropped task. It is sent before the group is removed.
                        this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        this.removeGroup((DropboxTaskInfoGroup)curGroup);
                    }
                }

                if(sizeOnlyWifi > 0) {
                    for(int i = 0; i < sizeOnlyWifi; ++i) {
                        TaskInfoGroup curGroup = this.mOnlyWifiGroupsList.get(i);
                        this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        this.removeGroup((DropboxTaskInfoGroup)curGroup);
                    }
                }
            } else {
                if(sizeDropBox > 0) {
                    for(int i = 0; i < sizeDropBox; ++i) {
                        DropboxTaskInfoGroup curGroup = this.mTaskInfoGroupsList.get(i);
                        String accountName = curGroup.getAccountName();
                        if(this.isContainsAccountName(dropboxAccount, accountName)) {
                            if(DBG) {
                                Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                            }
                        } else {
                            Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                            // The running task is stopped only when its group belongs to the
                            // account being removed, so tasks of remaining accounts keep running.
                            // No replacement task is started in this method.
                            if(this.mCurTask != null && this.mCurTask.getGroup().getAccountName().equals(accountName)) {
                                if(DBG) {
                                    Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                }

                                this.mCurTask.cancel();
                                if(this.mCurTask.taskInfo.getTaskType() == 0) {
                                    file = new File(this.mCurTask.taskInfo.getTmpPath());
                                    isSuccess = file.delete();
                                    if(DBG) {
                                        Log.d("DropBox.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }

                            this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            this.removeGroup(curGroup);
                        }
                    }
                }

                if(sizeOnlyWifi > 0) {
                    for(int i = 0; i < sizeOnlyWifi; ++i) {
                        DropboxTaskInfoGroup curGroup = this.mOnlyWifiGroupsList.get(i);
                        String accountName = curGroup.getAccountName();
                        if(this.isContainsAccountName(dropboxAccount, accountName)) {
                            if(DBG) {
                                Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                            }
                        } else {
                            Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                            if(this.mCurTask != null && this.mCurTask.getGroup().getAccountName().equals(accountName)) {
                                if(DBG) {
                                    Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                }

                                this.mCurTask.cancel();
                                if(this.mCurTask.taskInfo.getTaskType() == 0) {
                                    file = new File(this.mCurTask.taskInfo.getTmpPath());
                                    isSuccess = file.delete();
                                    if(DBG) {
                                        Log.d("DropBox.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }

                            this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            this.removeGroup(curGroup);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DropBox.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
            return;
        }

    }

    /**
     * Linear scan by exact, case-sensitive name. A null accountName throws NullPointerException,
     * which the calling method catches and logs.
     */
    private boolean isContainsAccountName(Account[] account, String accountName) {
        for(int i = 0; i < account.length; ++i) {
            if(accountName.equals(account[i].name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if(DBG) {
            Log.d("DropBox.java", "----- [onSdcardRemoved] start ------");
            Log.d("DropBox.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
            if(this.mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask uuid = " + this.mCurTask.getGroup().getUuid());
                Log.d("DropBox.java", "  mCurTask fileName = " + this.mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + this.mCurTask.taskInfo.getStatus());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }

        // Set only when the group of mCurTask is removed; it decides whether a replacement is
        // started after both lists have been scanned.
        boolean isStartNewTask = false;
        if(this.mTaskInfoGroupsList.size() > 0) {
            for(int i = 0; i < this.mTaskInfoGroupsList.size(); ++i) {
                DropboxTaskInfoGroup curGroup = this.mTaskInfoGroupsList.get(i);
                // The path matched against the removed cards is the local side of the group's
                // current task: dstPath for task type 0, srcPath for every other type. Only the
                // current task is checked, and a match drops the whole group.
                String destPath;
                if(curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                if(this.isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if(DBG) {
                        Log.d("DropBox.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    }

                    // Groups are matched by uuid. Only the group holding mCurTask stops the
                    // running transfer and leads to a new task being started below.
                    if(this.mCurTask != null && this.mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {
                            Log.d("DropBox.java", "onSdcardRemoved remove mCurTask");
                        }

                        isStartNewTask = true;
                        this.mCurTask.cancel();
                        if(this.mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(this.mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) {
                                Log.d("DropBox.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }

                    this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    this.removeGroup(curGroup);
                } else if(DBG) {
                    Log.d("DropBox.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if(this.mOnlyWifiGroupsList.size() > 0) {
            for(int i = 0; i < this.mOnlyWifiGroupsList.size(); ++i) {
                DropboxTaskInfoGroup curGroup = this.mOnlyWifiGroupsList.get(i);
                String destPath;
                if(curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                if(this.isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if(DBG) {
                        Log.d("DropBox.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    }

                    if(this.mCurTask != null && this.mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {
                            Log.d("DropBox.java", "onSdcardRemoved remove mCurTask");
                        }

                        isStartNewTask = true;
                        this.mCurTask.cancel();
                        if(this.mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(this.mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) {
                                Log.d("DropBox.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }

                    this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    this.removeGroup(curGroup);
                } else if(DBG) {
                    Log.d("DropBox.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if(DBG) {
            Log.d("DropBox.java", "  mTaskInfoGroupsList.size() = " + this.mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = " + this.mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        }

        // A replacement is started only when the running task's group was removed. The normal list
        // is always preferred; an only-Wi-Fi group gets the slot just when the normal list is
        // empty. With both lists empty, mCurTask is cleared even if its group was not removed.
        if(this.mTaskInfoGroupsList.size() > 0) {
            if(isStartNewTask) {
                DropboxTaskInfoGroup newGroup = this.mTaskInfoGroupsList.get(0);
                this.mCurTask = new DropBoxIOTask(newGroup.getContext(), (DropBoxTaskInfo)newGroup.currentTask());
                if(DBG) {
                    Log.d("DropBox.java", "  task file name = " + this.mCurTask.taskInfo.getFileName());
                }

                if(DBG) {
                    Log.d("DropBox.java", "  task status = " + this.mCurTask.taskInfo.getStatus());
                }

                // A task whose info is already paused becomes current but is not run.
                if(!this.mCurTask.isPause()) {
                    this.executeTask(this.mCurTask, false);
                }
            } else if(DBG) {
                Log.d("DropBox.java", "don\'t need to start new task!");
            }
        } else if(this.mOnlyWifiGroupsList.size() > 0) {
            if(isStartNewTask) {
                DropboxTaskInfoGroup newGroup = this.mOnlyWifiGroupsList.get(0);
                this.mCurTask = new DropBoxIOTask(newGroup.getContext(), (DropBoxTaskInfo)newGroup.currentTask());
                if(DBG) {
                    Log.d("DropBox.java", "  task file name = " + this.mCurTask.taskInfo.getFileName());
                }

                if(DBG) {
                    Log.d("DropBox.java", "  task status = " + this.mCurTask.taskInfo.getStatus());
                }

                if(!this.mCurTask.isPause()) {
                    this.executeTask(this.mCurTask, false);
                }
            } else if(DBG) {
                Log.d("DropBox.java", "don\'t need to start new task!");
            }
        } else {
            this.mCurTask = null;
        }

        if(DBG) {
            Log.d("DropBox.java", "----- [onSdcardRemoved] end ------");
        }

    }

    @Override
    void cancel(String taskId) {
        if(DBG) {
            Log.d("DropBox.java", "----- [cancel] start ------");
            Log.d("DropBox.java", "  taskId = " + taskId);
            if(this.mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask taskId = " + this.mCurTask.taskInfo.getTaskId());
                Log.d("DropBox.java", "  mCurTask fileName = " + this.mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + this.mCurTask.taskInfo.getStatus());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }

        int i = 0;
        boolean bFound = false;
        TaskInfoGroup curGroup;
        int j;
        // A null or empty taskId cancels nothing. The only-Wi-Fi list is searched only when no
        // match was found in the normal list, and the first matching task id wins.
        if(this.mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for(i = 0; i < this.mTaskInfoGroupsList.size(); ++i) {
                curGroup = this.mTaskInfoGroupsList.get(i);

                for(j = 0; j < curGroup.getCount(); ++j) {
                    if(DBG) {
                        Log.d("DropBox.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    }

                    if(DBG) {
                        Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    }

                    if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel notify cancel action");
                        }

                        // The notification names the matching child task, not the group's current
                        // task, and it is sent before the group is removed.
                        this.sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }

                if(bFound) {
                    if(DBG) {
                        Log.d("DropBox.java", "  bFound == true mCurTask.getGroup().getUuid():" + this.mCurTask.getGroup().getUuid());
                    }

                    // When the match is in the running task's group, the transfer is stopped and
                    // removeGroupAndStartNewOne picks the next task. Any other group is just
                    // dropped from the queue, and the running task continues.
                    if(this.mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel removeGroupAndStartNewOne");
                        }

                        if(this.mCurTask != null) {
                            this.mCurTask.cancel();
                            if(this.mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(this.mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if(DBG) {
                                    Log.d("DropBox.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }

                        this.removeGroupAndStartNewOne((DropboxTaskInfoGroup)curGroup);
                    } else {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel removeGroup");
                        }

                        this.removeGroup((DropboxTaskInfoGroup)curGroup);
                    }
                    break;
                }

                if(DBG) {
                    Log.d("DropBox.java", "  bFound == false");
                }
            }
        }

        if(!bFound && this.mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for(i = 0; i < this.mOnlyWifiGroupsList.size(); ++i) {
                curGroup = this.mOnlyWifiGroupsList.get(i);

                for(j = 0; j < curGroup.getCount(); ++j) {
                    if(DBG) {
                        Log.d("DropBox.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    }

                    if(DBG) {
                        Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    }

                    if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel notify cancel action");
                        }

                        this.sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }

                if(bFound) {
                    if(DBG) {
                        Log.d("DropBox.java", "  bFound == true mCurTask.getGroup().getUuid():" + this.mCurTask.getGroup().getUuid());
                    }

                    if(this.mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel removeGroupAndStartNewOne");
                        }

                        if(this.mCurTask != null) {
                            this.mCurTask.cancel();
                            if(this.mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(this.mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if(DBG) {
                                    Log.d("DropBox.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }

                        this.removeGroupAndStartNewOne((DropboxTaskInfoGroup)curGroup);
                    } else {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel removeGroup");
                        }

                        this.removeGroup((DropboxTaskInfoGroup)curGroup);
                    }
                    break;
                }

                if(DBG) {
                    Log.d("DropBox.java", "  bFound == false");
                }
            }
        }

        if(DBG) {
            Log.d("DropBox.java", "----- [cancel] end ------");
        }

    }

    @Override
    void pause(String taskId) {
        if(DBG) {
            Log.d("DropBox.java", "----- [pause] start ------");
            Log.d("DropBox.java", "  taskId = " + taskId);
            if(this.mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask taskId = " + this.mCurTask.taskInfo.getTaskId());
                Log.d("DropBox.java", "  mCurTask fileName = " + this.mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + this.mCurTask.taskInfo.getStatus());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }

        int i = 0;
        boolean bFound = false;
        DropBoxTaskInfo taskInfo;
        int j;
        TaskInfoGroup curGroup;
        // Fast path: the running task is paused in place. A running task that is already paused
        // falls through to the queue search below, which only records a status on its group.
        if(this.mCurTask != null && this.mCurTask.taskInfo.getTaskId().equals(taskId) && !this.mCurTask.isPause()) {
            if(DBG) {
                Log.d("DropBox.java", " @@ found @@ ");
            }

            this.mCurTask.pause();
            // Only download tasks get this treatment. The task info is cloned, the clone replaces
            // the entry at the group's progress index, and mCurTask is rebuilt around the clone.
            // After this the paused IO task keeps the old info object, while the group and
            // mCurTask share the new one, so a later resume works on a fresh task object.
            if(this.mCurTask.isDownLoadTask()) {
                taskInfo = (DropBoxTaskInfo)this.mCurTask.taskInfo.clone();
                this.mCurTask.taskInfo.getGroup().replaceTask(this.mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                this.mCurTask = new DropBoxIOTask(this.mCurTask.context, taskInfo);
            }
        } else {
            if(this.mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for(i = 0; i < this.mTaskInfoGroupsList.size(); ++i) {
                    curGroup = this.mTaskInfoGroupsList.get(i);

                    for(j = 0; j < curGroup.getCount(); ++j) {
                        if(DBG) {
                            Log.d("DropBox.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }

                        if(DBG) {
                            Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }

                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if(bFound) {
                        if(DBG) {
                            Log.d("DropBox.java", " bFound == true mCurTask.getGroup().getUuid():" + this.mCurTask.getGroup().getUuid());
                        }

                        // The task built here is never executed; it only serves to call
                        // setStatus(3, false) on the group's current task. That is the group's
                        // current task even when the matching taskId belongs to another child of
                        // the same group.
                        DropBoxIOTask mTask = new DropBoxIOTask(curGroup.getContext(), (DropBoxTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    }

                    if(DBG) {
                        Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            // Reached only when the normal list held no task with this id, or when the taskId is
            // null or empty, in which case nothing is searched.
            if(!bFound && this.mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for(i = 0; i < this.mOnlyWifiGroupsList.size(); ++i) {
                    curGroup = this.mOnlyWifiGroupsList.get(i);

                    for(j = 0; j < curGroup.getCount(); ++j) {
                        if(DBG) {
                            Log.d("DropBox.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }

                        if(DBG) {
                            Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }

                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if(bFound) {
                        if(DBG) {
                            Log.d("DropBox.java", " bFound == true mCurTask.getGroup().getUuid():" + this.mCurTask.getGroup().getUuid());
                        }

                        DropBoxIOTask mTask = new DropBoxIOTask(curGroup.getContext(), (DropBoxTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    }

                    if(DBG) {
                        Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if(DBG) {
            Log.d("DropBox.java", "----- [pause] end ------");
        }

    }
}
