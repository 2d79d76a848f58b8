package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDrive extends CloudBase
{
    private final static boolean DBG = MgrLog.DBG;
    private static final String TAG = "SkyDrive.java";

    /**
     * Groups allowed only on Wi-Fi are held apart from the rest. Every cancel path scans both
     * lists, the regular one first.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    /**
     * The task currently handed to executeTask. Its group's uuid or account name is what ties it
     * back to an entry in the lists.
     */
    private SkyDriveIOTask mCurTask;

    /** Builds {token, expiry date, refresh token} from a JSON string, or passes an Object[] through. */
    private Object[] createSkyDriveTokens(Object account) {
        if (account == null) {
            return null;
        } else {
            if (account instanceof String) {
                try {
                    JSONObject accountData = new JSONObject((String) account);
                    String token = null;
                    Date expiresIn = null;
                    String refreshToken = null;
                    if (accountData.has("ASUS_SKYDRIVER_TOKEN")) {
                        token = (String) accountData.get("ASUS_SKYDRIVER_TOKEN");
                    }
                    if (accountData.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
                        // The expiry is stored as a string of epoch milliseconds, e.g. "60000"
                        // gives a Date 60 seconds after the epoch. A non-numeric string, or a
                        // value that is not a String, throws; the catch below then returns null
                        // for the whole result, not just a null expiry.
                        String millsecond = (String) accountData.get("ASUS_SKYDRIVER_EXPIRES_IN");
                        expiresIn = new Date (Long.valueOf(millsecond));
                    }
                    if (accountData.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
                        refreshToken = (String) accountData.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
                    }
                    // The array always has three slots in this order. A key missing from the JSON
                    // leaves its slot null rather than failing.
                    return new Object[] {token, expiresIn, refreshToken};
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                // Any other non-null input must already be an Object[]. This cast is outside the
                // try, so a wrong type throws ClassCastException to the caller.
                return (Object[]) account;
            }
        }
    }

    @Override
    void cancelAllTaskByLoginAccount(Context accountContext) {
        try {
            AccountManager am = AccountManager.get(accountContext);
            Account[] skydriveAccount = am.getAccountsByType("com.teltario.account.skydriver");

            int tempGroupSize = mTaskInfoGroupsList.size();
            int tempOnlyWiFiSize = mOnlyWifiGroupsList.size();
            // With no account of this type left, every group in both lists is cancelled, whatever
            // account name it carries.
            if(skydriveAccount.length == 0){
                if((tempGroupSize > 0) || (tempOnlyWiFiSize > 0)) {
                    if(mCurTask != null){
                        mCurTask.cancel();
                        // For task type 0 the temporary file at getTmpPath is deleted after
                        // cancelling. The result is only logged, so a failed delete leaves the
                        // file behind.
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File f = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = f.delete();
                            if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                    }
                    if (tempGroupSize > 0){
                        for(int i=0; i<tempGroupSize; i++)
                        {
                            TaskInfoGroup tempGroupInfo = mTaskInfoGroupsList.get(i);
                            // The group's current task is reported with state 2 before its group
                            // is removed. Every cancel path in this class uses this same order and
                            // value.
                            sendOnTaskStateChanged(tempGroupInfo.currentTask(), 2);
                            removeGroup((SkyDriveTaskInfoGroup) tempGroupInfo);
                        }
                    }

                    if(tempOnlyWiFiSize > 0){
                        for(int i=0; i<tempOnlyWiFiSize; i++)
                        {
                            TaskInfoGroup tempGroupInfo = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(tempGroupInfo.currentTask(), 2);
                            removeGroup((SkyDriveTaskInfoGroup) tempGroupInfo);
                        }
                    }
                }
            } else {
                if (tempGroupSize > 0){
                    for(int i=0; i<tempGroupSize; i++)
                    {
                        SkyDriveTaskInfoGroup tempSkyDriveTaskInfoGroup = mTaskInfoGroupsList.get(i);
                        String tempAccountName = tempSkyDriveTaskInfoGroup.getAccountName();
                        boolean isSuccess = false;
                        // Names are compared with String.equals, so the match is exact and
                        // case-sensitive.
                        isSuccess = isContainsAccountName(skydriveAccount, tempAccountName);
                        if(isSuccess)
                        {
                            if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:"+tempAccountName);
                        } else {
                            if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove "+tempAccountName);
                            // Only the running task whose group belongs to the missing account is
                            // cancelled; tasks of other accounts keep running.
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(tempAccountName)){
                                if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File f = new File(mCurTask.taskInfo.getTmpPath());
                                    isSuccess = f.delete();
                                    if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                                }
                            }
                            sendOnTaskStateChanged(tempSkyDriveTaskInfoGroup.currentTask(), 2);
                            removeGroup(tempSkyDriveTaskInfoGroup);
                        }
                    }
                }
                if(tempOnlyWiFiSize > 0) {
                    for(int i=0; i<tempOnlyWiFiSize; i++)
                    {
                        SkyDriveTaskInfoGroup tempSkyDriveTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                        String tempAccountName = tempSkyDriveTaskInfoGroup.getAccountName();
                        boolean isSuccess = false;
                        isSuccess = isContainsAccountName(skydriveAccount, tempAccountName);
                        if(isSuccess)
                        {
                            if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:"+tempAccountName);
                        } else {
                            if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove "+tempAccountName);
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(tempAccountName)){
                                if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File f = new File(mCurTask.taskInfo.getTmpPath());
                                    isSuccess = f.delete();
                                    if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                                }
                            }
                            sendOnTaskStateChanged(tempSkyDriveTaskInfoGroup.currentTask(), 2);
                            removeGroup(tempSkyDriveTaskInfoGroup);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cancelAllTaskByLoginAccount Exception:"+e.toString());
        }
    }

    /**
     * Returns true on the first exact name match. An empty array gives false; a null accountName
     * throws NullPointerException if the array is not empty.
     */
    private boolean isContainsAccountName(Account[] account, String accountName)
    {
        boolean flag = false;
        int length = account.length;
        for(int i=0; i<length; i++){
            String tempAccountName = account[i].name;
            if(accountName.equals(tempAccountName)){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /** Cancels and removes the groups whose path lies on a removed sdcard. */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList){
        boolean isCurrTaskNeedToBeRemoved = false;
        if(DBG)Log.d(TAG, "----- [onSdcardRemoved] start ------");
        if(DBG)Log.d(TAG, "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
        if(DBG) {
            if(mCurTask != null){
                Log.d(TAG, "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        if(mTaskInfoGroupsList.size() > 0) {
            for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
                SkyDriveTaskInfoGroup currGroupInfo = mTaskInfoGroupsList.get(i);

                String path = "";
                // Type 0 is checked against its dstPath and all other types against srcPath. So
                // the group counts as being on the sdcard by its local end.
                if(currGroupInfo.currentTask().getTaskType() == 0) {
                    path = currGroupInfo.currentTask().dstPath;
                } else {
                    path = currGroupInfo.currentTask().srcPath;
                }

                if(isRemoveGroup(mRemovedSdcardList, path)){
                    if(DBG) Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + currGroupInfo.getUuid());
                    if(mCurTask != null && mCurTask.getGroup().getUuid().equals(currGroupInfo.getUuid())){
                        if(DBG)Log.d(TAG, "onSdcardRemoved remove mCurTask");
                        // Records that the running task was cancelled, so a replacement is started
                        // only after both lists have been scanned.
                        isCurrTaskNeedToBeRemoved = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File f = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = f.delete();
                            if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(currGroupInfo.currentTask(), 2);
                    removeGroup(currGroupInfo);
                } else {
                    if(DBG) Log.d(TAG, "onSdcardRemoved not contains destPath:" + path);
                }
            }
        }

        if(mOnlyWifiGroupsList.size() > 0) {
            for (int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                SkyDriveTaskInfoGroup currGroupInfo = mOnlyWifiGroupsList.get(i);

                String path = "";
                if(currGroupInfo.currentTask().getTaskType() == 0) {
                    path = currGroupInfo.currentTask().dstPath;
                } else {
                    path = currGroupInfo.currentTask().srcPath;

                }

                if(isRemoveGroup(mRemovedSdcardList, path)){
                    if(DBG) Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + currGroupInfo.getUuid());
                    if(mCurTask != null && mCurTask.getGroup().getUuid().equals(currGroupInfo.getUuid())){
                        if(DBG)Log.d(TAG, "onSdcardRemoved remove mCurTask");
                        isCurrTaskNeedToBeRemoved = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File f = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = f.delete();
                            if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(currGroupInfo.currentTask(), 2);
                    removeGroup(currGroupInfo);
                } else {
                    if(DBG) Log.d(TAG, "onSdcardRemoved not contains destPath:" + path);
                }
            }
        }

        if(DBG){
            Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
                  "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() +
                  " isStartNewTask:" + isCurrTaskNeedToBeRemoved);
        }

        // The regular list takes priority over the Wi-Fi-only list. A new task is built only when
        // the running one was cancelled above; otherwise the running task keeps going.
        if(mTaskInfoGroupsList.size() > 0) {
            if(isCurrTaskNeedToBeRemoved){
                SkyDriveTaskInfoGroup groupInfo = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(groupInfo.getContext(), (SkyDriveTaskInfo) groupInfo.currentTask());
                if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused task is still made current but is not executed.
                if (!mCurTask.isPause()) {
                    executeTask((SkyDriveIOTask)mCurTask, false);
                }
            } else {
                if (DBG) Log.d(TAG, "don't need to start new task!");
            }
        } else if(mOnlyWifiGroupsList.size() > 0) {
            if(isCurrTaskNeedToBeRemoved){
                SkyDriveTaskInfoGroup groupInfo = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(groupInfo.getContext(), (SkyDriveTaskInfo) groupInfo.currentTask());
                if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask((SkyDriveIOTask)mCurTask, false);
                }
            } else {
                if (DBG) Log.d(TAG, "don't need to start new task!");
            }
        } else {
            // no groups left
            mCurTask = null;
        }
        if(DBG)Log.d(TAG, "----- [onSdcardRemoved] end ------");
    }

    @Override
    void cancel(String taskId) {
        if(DBG)Log.d(TAG, "----- [cancel] start ------");
        if (DBG)Log.d(TAG, "  taskId = " + taskId);
        if (DBG) {
            if(mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        // Shared by both searches, so the Wi-Fi-only list is searched only when the regular list
        // had no match.
        boolean bFound = false;
        if(mTaskInfoGroupsList.size() > 0) {
            // A null or empty taskId cancels nothing.
            if(taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j=0; j<curGroup.getCount(); j++) {
                        if(DBG)Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if(DBG)Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        // Any child of the group can match, not only its current task; the whole
                        // group is then dropped.
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if(DBG)Log.d(TAG, "cancel notify cancel action");
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if(DBG)Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        // Only the running group has its task cancelled and its temp file deleted
                        // before the next group is started. Any other group is removed and the
                        // running task is left alone.
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if(DBG)Log.d(TAG, "cancel removeGroupAndStartNewOne");
                            if(mCurTask != null){
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File f = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess =f.delete();
                                    if(DBG)Log.d(TAG, "isSuccess:" +isSuccess);
                                }
                            }
                            removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                        } else {
                            if(DBG)Log.d(TAG, "cancel removeGroup");
                            removeGroup((SkyDriveTaskInfoGroup) curGroup);
                        }
                        // Stops at the first matching group, so a taskId found in several groups
                        // affects only the first.
                        break;
                    } else {
                        if(DBG)Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }
        if (!bFound && mOnlyWifiGroupsList.size() > 0) {
            if(taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j=0; j<curGroup.getCount(); j++) {
                        if(DBG)Log.d(TAG, "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if(DBG)Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if(DBG)Log.d(TAG, "cancel notify cancel action");
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if(DBG)Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if(DBG)Log.d(TAG, "cancel removeGroupAndStartNewOne");
                            if(mCurTask != null){
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File f = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess =f.delete();
                                    if(DBG)Log.d(TAG, "isSuccess:" +isSuccess);
                                }
                            }
                            removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                        } else {
                            if(DBG)Log.d(TAG, "cancel removeGroup");
                            removeGroup((SkyDriveTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if(DBG)Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }
        if(DBG)Log.d(TAG, "----- [cancel] end ------");
    }

    /**
     * Holds the token given at construction. The cloud type comes from the enclosing SkyDrive
     * instance.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public SkyDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, SkyDrive.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

}
