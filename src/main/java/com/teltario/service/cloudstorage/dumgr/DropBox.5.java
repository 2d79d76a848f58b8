package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues Dropbox downloads as groups of per-file tasks. Normal and Wi-Fi-only groups are held in
 * separate lists, and one current task is tracked in mCurTask.
 */
public class DropBox extends CloudBase {

    final static private boolean DBG = MgrLog.DBG;

    public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    public final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    // dropbox access mode
    // DROPBOX = has access to entire Dropbox
    // APP_FOLDER = has access to only the sandbox folder

    private DropBoxIOTask mCurTask;

    /**
     * The list is read with contains() from doInBackground, and its entries are removed in
     * onPostExecute on the main thread.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();

    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Keeps the raw token string so later transfers for this group can open their own sessions.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context context, String uuid, String token) {
            super(context, DropBox.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * Every invalid request is answered with an error reply and adds no task. Building the group
     * needs a remote listing, so it runs off the main thread.
     */
    @Override
    void download(final Context context, final Message msg) {
        Log.d("DropBox.java", "download");

        final Bundle extras = msg.getData();
        extras.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = extras.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("DropBox.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }

        if ((msgObj.getStorageObj().getAccount() == null)
                || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("DropBox.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;

        }

        // The storage object's account field carries the Dropbox token string, not an account
        // name. The name comes from getStorageName() instead.
        final String tokenString = (String) msgObj.getStorageObj().getAccount();

        // A null result means the token string could not be split. Index 0 becomes the access key
        // and index 1 the secret of the AccessTokenPair.
        final String[] tokens = createDropBoxTokenPair(tokenString);

        if (tokens == null) {
            Log.e("DropBox.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }

        // An empty file array is rejected the same as a null one.
        if ((msgObj.getFileObjFiles() == null)
                || (msgObj.getFileObjFiles().length == 0)) {
            Log.e("DropBox.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("DropBox.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if ((msgObj.getStorageObj().getStorageName() == null)
                || (msgObj.getStorageObj().getStorageName().length() == 0)) {
            Log.e("DropBox.java", "msgObj.getStorageObj().getStorageName() == null || "
                    + "msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {
            private volatile String msgId;
            private int errorCode;
            private String errorString;

            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... unused) {
                DropboxTaskInfoGroup newGroup = null;
                msgId = msgObj.getMsgId();
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.d("DropBox.java", "cancel task!!");
                    return null;
                }
                newGroup = new DropboxTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                newGroup.setThumbnailType(msgObj.getThumbnailType());

                if (DBG) {

                    Log.d("DropBox.java", "download"
                            + " appName:" + msgObj.getAppName()
                            + ", appType:" + newGroup.getAppType()
                            + ", isShowNotification:" + msgObj.isShowNotificationBar()
                            + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType()
                            + ", msgObj.getNetType():" + msgObj.getNetType());
                }

                final AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
                AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
                AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
                final DropboxAPI<AndroidAuthSession> dropboxAPI = new DropboxAPI<AndroidAuthSession>(session);

                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();

                String targetFolder = copyDir.getFullPath();

                long totalFileSize = 0;

                // A folder that is not directly writable is accepted only when SAF allows writing
                // to the external sdcard. The group is then flagged so that executeDownLoadTask
                // asks for that permission first.
                if (!isFolderWritable(copyDir.getFullPath())) {
                    // check this because of newGroup need to know is external sdcard or not
                    if (!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                        Log.e("DropBox.java", "download !isFolderWritable(copyDir.getFullPath())");
                        return null;
                    }
                    Log.d("DropBox.java", "download setExternalSdcard=true");
                    newGroup.setExternalSdcard(true);
                }

                try {
                    ArrayList<DropBoxTaskInfo> taskInfoList = expandFiles(dropboxAPI, copyFileObj, "", newGroup);
                    if (DBG) {
                        Log.d("DropBox.java", "download taskInfoList.size():" + taskInfoList.size());
                    }
                    for (DropBoxTaskInfo taskInfo : taskInfoList) {

                        String dstPath = taskInfo.getDstPath();
                        // No separator is inserted. With targetFolder "/sdcard/Download" and
                        // dstPath "/a/b.jpg", the result is "/sdcard/Download/a/b.jpg".
                        taskInfo.setDstPath(targetFolder + dstPath);
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                        // A download at 14:03:27 to "/x/a.jpg" uses the temp file
                        // "/x/a.jpg_140327.tmp". The time is read again for every task, so files
                        // in one group can get different suffixes.
                        taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");
                        taskInfo.setReplyto(replyto);
                        taskInfo.setCopyDir(copyDir);
                        taskInfo.setCopyfile(copyFileObj);
                        taskInfo.setMsgId(msgId);
                        taskInfo.setMsgObj(msgObj);

                        newGroup.addTask(taskInfo);
                        totalFileSize += taskInfo.getSize();
                    }

                } catch (DropboxServerException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = transformErrorCode(e.error);
                    Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                    errorString = e.getMessage();
                    // Error paths set errorCode and errorString for onPostExecute. Null returns
                    // without an exception (cancel, folder not writable, sdcard removed, no tasks)
                    // leave errorCode at 0 and errorString null.
                    newGroup = null;
                    return null;
                } catch (DropboxUnlinkedException e) {
                    Log.e("DropBox.java", e.toString());
                    // Unlinked/Invalid token
                    errorCode = 208;
                    errorString = e.getMessage();
                    newGroup = null;
                    return null;
                } catch (DropboxIOException e) {
                    Log.e("DropBox.java", e.toString());
                    // Network error.
                    errorCode = 206;
                    errorString = e.getMessage();
                    newGroup = null;
                    return null;
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    newGroup = null;
                    return null;
                } finally {
                    // The HTTP client is shut down on every path, including success. This session
                    // serves only the listing.
                    session.shutdownHttpClient();
                }

                Log.d("DropBox.java", "download(), newGroup.getCount() = " + newGroup.getCount());

                // The cancel list is checked again after the slow remote listing, so a cancel that
                // arrived meanwhile stops the group before it is written to the database.
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.e("DropBox.java", "11 cancel task!!");
                    return null;
                }
                // A group whose listing produced no tasks is dropped without touching the
                // database.
                if (newGroup.getCount() > 0) {

                    // Only the first task is checked, because every task in the group shares
                    // targetFolder.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("DropBox.java", "download, external sdcard is Removed!");
                        return null;
                    }

                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(totalFileSize);

                    // Tasks are written before the group, and both writes happen before
                    // onPostExecute. So every later rejection there must delete the stored rows.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);

                    return newGroup;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final DropboxTaskInfoGroup result) {
                if (result == null) {
                    if (isRemovedByErrorCode(errorCode) == 2) {
                        if (DBG) {
                            Log.d("DropBox.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                        }
                        if (msgId != null && msgId.length() > 0
                                && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("DropBox.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            // The cancel entry is removed once it has been honoured, so the list
                            // does not keep ids of finished requests.
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    } else {
                        if (DBG) {
                            Log.d("DropBox.java", "download, result is null");
                        }
                        if (msgId != null && msgId.length() > 0
                                && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("DropBox.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    }
                } else {
                    // The group's storage name must still match an account of type
                    // com.dropbox.android.account. If it does not, the just-stored rows are
                    // deleted on the executor.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                    } else {
                        // A cancel that arrives after the rows were written is handled here. The
                        // stored group and its tasks are deleted on the executor, and an error
                        // reply goes back.
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("DropBox.java", "onPostExecute cancel task!!");
                            }
                            canceList.remove(msgId);
                            //remove from db and singleExecutor
                            mAddTaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    removeGroupFomeDbByUUID(result.getUuid());
                                    removeTaskByGroupUUId(result.getUuid());
                                }
                            });
                            sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        } else {
                            // Both flags are taken before the new group is added. A new IO task
                            // starts only when the list receiving this group was empty. Otherwise
                            // the group just waits behind the ones already queued.
                            boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                            boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                            Log.d("DropBox.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                            // A net type of 1 routes the group to the Wi-Fi-only list. Its head
                            // task runs only while Wi-Fi is connected; otherwise a toast is shown
                            // and the task stays as mCurTask.
                            if (result.getNetType() == 1) {
                                mOnlyWifiGroupsList.add(result);
                            } else {
                                mTaskInfoGroupsList.add(result);
                            }
                            if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                                mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());

                                Log.d("DropBox.java", "download !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if (!mCurTask.isPause()) {
                                    executeDownLoadTask(mCurTask);
                                } else {
                                    mCurTask.setStatus(3, true/*isAddNotify*/);
                                }
                            } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                                mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                                Log.d("DropBox.java", "download !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if (!mCurTask.isPause()) {
                                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                        executeDownLoadTask(mCurTask);
                                    } else {
                                        DownloadAndUploadManager.getInstance().showToast();
                                    }

                                } else {
                                    mCurTask.setStatus(3, true/*isAddNotify*/);
                                }
                            } else {
                                Log.d("DropBox.java", "download add new task");
                                sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(), 7);
                                // When no new task is started, an errored current task is retried
                                // through executeTask, and a current task with status 3 has that
                                // status set again with notification.
                                if ((mCurTask != null) && mCurTask.taskInfo.isError()) {
                                    executeTask(mCurTask, true);
                                } else if ((mCurTask != null) && (mCurTask.taskInfo.status == 3)) {
                                    mCurTask.setStatus(3, true);
                                }
                            }
                        }
                    }
                }
            }
        };
        // Every add runs doInBackground on this single-thread executor, so groups are built and
        // persisted one at a time, in request order. The cleanup runnables queued from
        // onPostExecute on the same executor run only after any add already waiting there.
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Returns true for a null or empty name, when no Dropbox accounts exist, or when no account
     * name matches exactly (case-sensitive). It returns false only on a match.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if ((accountName == null) || (accountName.length() == 0)) {
            return true;
        }
        AccountManager acountManager = AccountManager.get(context);
        Account[] dropboxAccount = acountManager.getAccountsByType("com.dropbox.android.account");
        if (dropboxAccount.length == 0) {
            if (DBG)
                Log.d("DropBox.java", "isLoginAccountRemoved dropboxAccount.length == 0 remove dropbox data!");
            return true;
        }
        if (DBG) Log.d("DropBox.java", "isLoginAccountRemoved dropboxAccount");
        for (int index = 0; index < dropboxAccount.length; index++) {
            if (accountName.equals(dropboxAccount[index].name)) {
                if (DBG) Log.d("DropBox.java", "accountName.equals(dropboxAccount[i].name)");
                return false;
            }
        }
        return true;
    }

    /**
     * For a group on the external sdcard, the download waits until the SAF permission prompt is no
     * longer needed.
     */
    private void executeDownLoadTask(DropBoxIOTask task) {
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) { // need to get right to visit the external sdcard
                Log.d("DropBox.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                // The SAF permission activity is opened at most three times per task. After that
                // the task gets status 6 and its group is removed so the next one can start.
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
                    Bundle options = new Bundle();
                    options.putInt("storagetype", task.taskInfo.storageType);
                    Intent intent = new Intent();
                    String packagename = task.context.getPackageName();
                    intent.setClassName(packagename, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(options);

                    task.context.startActivity(intent); // start SAF dialog
                } else {
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("DropBox.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        } else {
            downLoadTask(task);
        }
    }

    @Override
    public void runDownload() {
        Log.d("DropBox.java", "runDownload");
        // Only a current task that is neither cancelled nor running is resumed. This path calls
        // downLoadTask directly, without the sdcard permission step.
        if ((mCurTask != null) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

}
