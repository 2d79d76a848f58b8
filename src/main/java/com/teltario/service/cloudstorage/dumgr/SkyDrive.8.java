package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperationException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Live Connect downloads: it checks each request, expands it into per-file tasks, stores
 * them, and queues the group on a general list or a Wi-Fi-only list.
 */
public class SkyDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    /**
     * Request ids cancelled by the caller. The add-task worker thread reads this list, and
     * onPostExecute removes entries once a request has been handled.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();

    private SkyDriveIOTask mCurTask;

    /**
     * A single thread, so add requests are expanded one at a time in arrival order. The database
     * rollback runnables also run here, after any earlier add work.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * A task group that also keeps the raw token string it was created with.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public SkyDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, SkyDrive.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    @Override
    void download(final Context context, Message msg) {
        // Every validation failure below reports code 5 and returns before any background work
        // starts.
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("SkyDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
            return;
        }
        if (msgObj.getStorageObj().getAccount() == null
                || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }
        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        // A null result means the account string could not be turned into the three token values
        // used below.
        final Object[] tokens = createSkyDriveTokens(tokenString);
    
        if (tokens == null) {
            Log.e("SkyDrive.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("SkyDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e("SkyDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("SkyDrive.java",
                    "msgObj.getStorageObj().getStorageName() == null "
                            + "|| msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        AsyncTask<Void, Void, SkyDriveTaskInfoGroup> AddTaskAsync
                = new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            // Volatile because it is set in doInBackground and read in onPostExecute on the main
            // thread.
            private volatile String msgId;
            private int errorCode;
            private String errorMessage;

            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
                
                // Checks for cancellation first, so a request cancelled while queued does no
                // network work.
                msgId = msgObj.getMsgId();
                if ((msgId != null) && (msgId.length() > 0)
                        && canceList.contains(msgId)) {
                    Log.e("SkyDrive.java", "cancel task!!");
                    return null;
                }
                // For Skydrive
                LiveAuthClient liveAuthClient = new LiveAuthClient(context,
                            "YOUR_LIVE_CLIENT_ID");
                // The casts assume the token layout is [0] access token String, [1] expiry Date,
                // [2] refresh token String.
                liveAuthClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
                liveAuthClient.getSession().setAccessToken((String) tokens[0]);
                liveAuthClient.getSession().setExpiresIn((Date) tokens[1]);
                liveAuthClient.getSession().setRefreshToken((String) tokens[2]);
                LiveConnectSession connectSession = liveAuthClient.getSession();
                LiveConnectClient client = new LiveConnectClient(connectSession);
               
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();

                SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                newGroup.setThumbnailType(msgObj.getThumbnailType());
                if (DBG) {
                    Log.d("SkyDrive.java", "download appName:" + msgObj.getAppName() 
                        + ", appType:" + newGroup.getAppType() 
                        + ", isShowNotification:" + msgObj.isShowNotificationBar() 
                        + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() 
                        + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                long totalFileSize = 0;
                // If the folder cannot be written directly, SAF permission for an external SD card
                // is accepted instead. If neither applies, the method returns null with errorCode
                // still 0.
                if (!isFolderWritable(copyDir.getFullPath())) {
                    if (!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                        Log.e("SkyDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
                        return null;
                    }
                    Log.d("SkyDrive.java", "download setExternalSdcard=true");
                    newGroup.setExternalSdcard(true);
                }  
                try {
                    
                    for (SkyDriveTaskInfo info : expandDownloadFiles(client, copyFileObj,
                            newGroup)) {
                        String path = info.getDstPath();
                        // The relative path is joined to the folder by plain concatenation, with
                        // no separator added.
                        String dstPath = copyDir.getFullPath() + path;
                        // Entries whose resolved path falls outside the target folder are dropped,
                        // and the rest of the group still downloads.
                        if (!isInsideFolder(copyDir.getFullPath(), dstPath)) {
                            Log.e("SkyDrive.java", "download skip entry outside target folder: " + path);
                            continue;
                        }
                        info.setDstPath(dstPath);
                        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("HH:mm:ss");
                        // The time of day becomes the temp-file suffix. For example,
                        // "/sdcard/a.jpg" at 14:05:09 becomes "/sdcard/a.jpg_140509.tmp".
                        info.setTmpPath(info.dstPath + "_"
                                + df.format(new Date()).replaceAll(":", "") + ".tmp");
                        info.setReplyto(replyto);
                        info.setCopyDir(copyDir);
                        info.setCopyfile(copyFileObj);
                        info.setMsgId(msgId);
                        info.setMsgObj(msgObj);
                        newGroup.addTask(info);
                        totalFileSize += info.getSize();
                    }
                    
                } catch (LiveOperationException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorMessage = e.getMessage();
                    // The exception message is parsed as a JSON body, and error.code is mapped
                    // through transformErrorCode. A message that is not JSON gives 206. JSON
                    // without "error" leaves errorCode unchanged and keeps the raw message.
                    try {
                    	JSONObject json = new JSONObject(e.getMessage());
						if(json.has("error")) {
							JSONObject error = json.optJSONObject("error");
							if (DBG) {
			                    Log.d("SkyDrive.java", "download error:" + error);
			                }
							if(error != null) {
								errorMessage = error.optString("message");
								String code = error.optString("code");
								if (DBG) {
				                    Log.d("SkyDrive.java", "download code:" + code + " message:" + errorMessage);
				                }
								errorCode = transformErrorCode(code);
							} else {
								if (DBG) {
				                    Log.d("SkyDrive.java", "download error == null");
				                }
							}
						}
                    } catch(Exception err) {
                    	errorCode = 206;
                    }
                    return null;
                } catch (IOException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                    return null;
                } catch (JSONException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                    return null;
                } catch (IllegalArgumentException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 6007;
                    errorMessage = e.getMessage();
                    return null;
                } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;
                    errorMessage = e.getMessage();
                    return null;
                }
                Log.d("SkyDrive.java", "download(), newGroup.getCount() = "
                        + newGroup.getCount());
                // Checks again, because a cancel may arrive while the remote listing is being
                // expanded.
                if ((msgId != null) && (msgId.length() > 0)
                        && canceList.contains(msgId)) {
                    Log.e("SkyDrive.java", "11 cancel task!!");
                    return null;
                }
                if (newGroup.getCount() > 0) {
                   
                    // Only the first task is checked, since every task in the group shares
                    // copyDir.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("SkyDrive.java", "download, external sdcard is Removed!");
                        newGroup = null;
                    } else {
                        // The tasks and the group are persisted before the main thread sees the
                        // group. Later rejections must therefore delete them again.
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize(totalFileSize);
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                    }
                    
                } else {
                    newGroup = null;
                }
                return newGroup;
            }

            @Override
            protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
                // A null result covers cancellation, validation and error paths alike. Any cancel
                // entry is cleared so canceList does not keep stale ids.
                if (result == null) {
                    if(isRemovedByErrorCode(errorCode) == 2) {
                        if (DBG) {
                            Log.d("SkyDrive.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                        }
                        if ((msgId != null) && (msgId.length() > 0) && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    } else {
                        if (DBG) {
                            Log.d("SkyDrive.java", "download, result is null");
                        }
                        if ((msgId != null) && (msgId.length() > 0) && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    }
                    return;
                }

                // The account may have been removed while the group was built. Its database rows
                // are deleted on the executor, not the main thread.
                if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                    return;
                }

                // A cancel that came after the database write needs the same rollback.
                if ((msgId != null) && (msgId.length() > 0) && canceList.contains(msgId)) {
                    if (DBG) {
                        Log.d("SkyDrive.java", "onPostExecute cancel task!!");
                    }
                    canceList.remove(msgId);
                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    return;
                }

                // Emptiness is read before adding, so a task starts only when its list was idle.
                // Otherwise the group just waits in the list.
                boolean bShouldRun = (mTaskInfoGroupsList.size() == 0);
                boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
                Log.d("SkyDrive.java", "download bShouldRun:" + bShouldRun 
                    + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                // net type 1: wifi only
                if(result.getNetType() == 1) {
                    mOnlyWifiGroupsList.add(result);
                } else {
                    mTaskInfoGroupsList.add(result);
                }
                // A paused first task is not executed; its status is set to 3 instead.
                if (bShouldRun && (mTaskInfoGroupsList.size() > 0)) {
                    mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                    Log.d("SkyDrive.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()){
                        executeDownLoadTask(mCurTask);
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else if(bShouldRun_onlyWifi && (mOnlyWifiGroupsList.size() > 0)){
                    mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                    Log.d("SkyDrive.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()){
                        // A Wi-Fi-only group starts only while Wi-Fi is connected. Otherwise a
                        // toast is shown and the task stays unstarted.
                        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            executeDownLoadTask(mCurTask);
                        }
                        else {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d("SkyDrive.java", "download add new task");
                    // The group was only queued, so state 7 is reported for its first task. A
                    // current task that is in error is retried now.
                    sendOnTaskStateChanged((SkyDriveTaskInfo) result.currentTask(), 7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        };
        AddTaskAsync.executeOnExecutor(mAddTaskExecutor);
    }

    
    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
     * separator stops a sibling with the same prefix from matching. For example, with folder
     * "/sdcard/Download", "/sdcard/Download/../x" and "/sdcard/Downloads/f" both return false.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Returns true for a null or empty name, when no accounts of this type exist, or when none
     * matches by name.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        AccountManager accountManager = AccountManager.get(context);
        Account[] skydriveAccount = accountManager.getAccountsByType("com.teltario.account.skydriver");
        if (skydriveAccount.length == 0) {
            if (DBG) {
                Log.d("SkyDrive.java", "isLoginAccountRemoved skydriveAccount.length == 0 remove skydrive data!");
            }
            return true;
        } else if (DBG) {
            Log.d("SkyDrive.java", "isLoginAccountRemoved asusAccount");
        }
        for (int i = 0; i < skydriveAccount.length; i++) {
            if (accountName.equals(skydriveAccount[i].name)) {
                if (DBG) {
                    Log.d("SkyDrive.java", "accountName.equals(skydriveAccount[i].name)");
                }
                return false;
            }
        }
        return true;
    }

    @Override
    void onNetworkConnection() {
        // Runs on the main thread, where the task lists and mCurTask are also changed.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (null == mCurTask) {
                    return;
                }
                // Resumes only a task that is idle and not waiting for permission. The retry
                // counter is reset so the task gets its full set of retries again.
                if (!mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()
                    && !mCurTask.isGetPermission()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }
}
