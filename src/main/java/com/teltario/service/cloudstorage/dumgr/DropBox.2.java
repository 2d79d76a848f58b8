package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private DropBoxIOTask mCurTask;
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();

    /**
     * Single thread, so group building and database cleanup run one at a time in submission order.
     * Because of that, a group reaches the queues in the order its upload request arrived.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Each group keeps the Dropbox token string, so all of its tasks upload with the same account.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup{

        private String token = null;

        public DropboxTaskInfoGroup(Context context, String groupId, String token) {
            super(context, DropBox.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    @Override
    void upload(final Context context, Message msg) {
        Log.d("DropBox.java", "upload");
        Bundle data = msg.getData();
        // The Bundle needs this class loader to unmarshal the custom MsgObj parcelable.
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        // All checks run on the calling thread before anything is queued. Each failure reports
        // through sendOnAddTaskError and returns.
        if(msgObj == null){
            Log.e("DropBox.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }else if(msgObj.getStorageObj().getAccount() == null
                || !(msgObj.getStorageObj().getAccount() instanceof String)){
            Log.e("DropBox.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        // A token string that cannot be split into a pair is rejected like a missing account.
        Object[] tokens = createDropBoxTokenPair(tokenString);
        if (tokens == null) {
            Log.e("DropBox.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        if(msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0){
            Log.e("DropBox.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }

        if(msgObj.getFileObjPath() == null){
            Log.e("DropBox.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("DropBox.java",
                    "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        // doInBackground runs on mAddTaskExecutor. onPostExecute runs on the main thread, where
        // both group lists are changed.
        AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>(){

            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... params) {
                DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context, TaskInfoGroup.createGroupId(),
                        tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d("DropBox.java", "upload appName:" + msgObj.getAppName() + ", appType:"
                            + newGroup.getAppType() + ", isShowNotification:"
                            + msgObj.isShowNotificationBar() + ", msgObj.getNetType():"
                            + msgObj.getNetType());
                }
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String msgId = msgObj.getMsgId();

                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                // The parent of the first expanded entry counts as the top-level parent that other
                // entries are compared against.
                String topFileParentPath= expandFilesInfo.expandfiles.get(0).getParent();

                for(File file : expandFilesInfo.expandfiles){
                    DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(1, newGroup);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    taskInfo.setDstPath(targetfile.getFullPath());
                    // Stored as a string of epoch milliseconds, for example "1700000000000".
                    taskInfo.setLastModifidTime(String.valueOf(file.lastModified()));
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(targetfile.getFullPath());
                    }
                    // Directories keep their default size, and the group total comes from
                    // expandFilesInfo.totalSize.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }
                    // Every task gets the app cache directory as its temporary path.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);
                }
                Log.d("DropBox.java", "upload newGroup.getCount():" + newGroup.getCount());
                if(newGroup.getCount() > 0){
                    // Only the first task's source path is checked. Returning null makes
                    // onPostExecute report "empty group".
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e("DropBox.java", "upload, external sdcard is Removed!");
                        return null;
                    }
                    // Rewinds to the first task before saving, so currentTask() in onPostExecute
                    // points at the first entry. Tasks are written before their group.
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(expandFilesInfo.totalSize);
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                }else{
                    return null;
                }
                return newGroup;
            }

            @Override
            protected void onPostExecute(final DropboxTaskInfoGroup result) {
                if(result == null){
                    Log.e("DropBox.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                    return;
                }

                // user may remove account from content provider while upload
                if (!isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    // Emptiness is read before the new group is added. Only a group entering an
                    // empty list starts a task; any later group just waits in its list.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                    Log.d("DropBox.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:"
                            + bShouldRun_onlyWifi);

                    // Groups with net type 1 go to the Wi-Fi-only list and are kept apart from
                    // ordinary groups.
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }

                    // The ordinary list is tried first. A Wi-Fi-only group reaches the next branch
                    // only when this one does not start a task.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                        Log.d("DropBox.java", "upload !mCurTask.isPause():"
                                + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);

                        if (!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        } else {
                            Log.d("DropBox.java", "1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                        Log.d("DropBox.java", "upload !mCurTask.isPause():"
                                + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);

                        if (!mCurTask.isPause()) {
                            // A Wi-Fi-only group is started only while Wi-Fi is connected.
                            // Otherwise a toast is shown and the group stays queued.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeUploadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            Log.d("DropBox.java", "1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d("DropBox.java", "upload add new task");
                        sendOnTaskStateChanged(((DropBoxTaskInfo) result.currentTask()), 7);
                        // When another group is only queued, a current task in error is run again,
                        // and status 3 is applied again to the current task.
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            Log.d("DropBox.java", "22222");
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            Log.d("DropBox.java", "33333");
                            mCurTask.setStatus(3, true);
                        }
                    }
                } else {
                    //remove group from DB
                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }
}
