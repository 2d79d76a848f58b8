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

public class GoogleDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    /**
     * A single thread runs every add task and the account-removal DB cleanup, so they run one at a
     * time in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private GoogleDriveIOTask mCurTask;
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList =
                new ArrayList<GoogleDriveTaskInfoGroup>();
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList =
                new ArrayList<GoogleDriveTaskInfoGroup>();

    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public GoogleDriveTaskInfoGroup(Context context, String groupId, String token) {
            super(context, GoogleDrive.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    @Override
    void upload(final Context context, Message msg) {
        Log.d("GoogleDrive.java", "upload");
        Bundle b = msg.getData();
        // The class loader must be set before getParcelable, or the bundle cannot unmarshal the
        // MsgObj parcelable.
        b.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = b.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("GoogleDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }
        final String storageName = msgObj.getStorageObj().getStorageName();
        if (storageName == null) {
            Log.e("GoogleDrive.java", "storageName == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        // Null was rejected above; this also rejects an empty storage name.
        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("GoogleDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, GoogleDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() {

            @Override
            protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {
                // The storage name is stored as the group's token.
                GoogleDriveTaskInfoGroup mGroup = new GoogleDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), storageName);
                mGroup.setAppName(msgObj.getAppName());
                mGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                mGroup.setNetType(msgObj.getNetType());
                mGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                mGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d("GoogleDrive.java", "upload appName:" + msgObj.getAppName() + ", appType:"
                        + mGroup.getAppType() + ", isShowNotification:"
                        + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());

                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String topDstDir = targetfile.getFileId();
                String msgId = msgObj.getMsgId();
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                // The parent of the first expanded file marks the top level. For /sdcard/a.txt and
                // /sdcard/d/b.txt, the top parent is /sdcard.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                if (DBG) Log.d("GoogleDrive.java", "upload topFileParentPath:" + topFileParentPath);
                for (File f : expandFilesInfo.expandfiles) {
                    GoogleDriveTaskInfo info = new GoogleDriveTaskInfo(1, mGroup);
                    info.setFileName(f.getName());
                    info.setSrcPath(f.getAbsolutePath());
                    info.setDirectory(f.isDirectory());
                    info.setParentPath(f.getParent());
                    info.setMsgObj(msgObj);
                    info.setCopyDir(targetfile);
                    info.setCopyfile(copyFileObj);
                    info.setMsgId(msgId);
                    info.setReplyto(replyto);
                    if (DBG) Log.d("GoogleDrive.java", "upload taskInfo.getPath():" + f.getPath()
                        + " getAbsolutePath:" + f.getAbsolutePath());
                    if (DBG) Log.d("GoogleDrive.java", "upload taskInfo.getParentPath():" + info.getParentPath()
                        + " topFileParentPath:" + topFileParentPath);
                    // Only entries directly under the top parent get the target folder as their
                    // destination here. In the example, a.txt gets it and b.txt (parent /sdcard/d)
                    // does not.
                    if (info.getParentPath().equals(topFileParentPath)) {
                        info.setDstPath(topDstDir);
                    }
                    // Directories keep no size; the group total comes from expandFilesInfo
                    // instead.
                    if (!f.isDirectory()) {
                        info.setSize(f.length());
                    }
                    if (DBG) Log.d("GoogleDrive.java", "upload file.getName():" + f.getName() + " isdir:"
                        + f.isDirectory() + " taskInfo.getDstPath():" + info.getDstPath());
                    info.setTmpPath(context.getCacheDir().getAbsolutePath());
                    mGroup.addTask(info);
                }

                // An empty group, or a removed SD card, returns null, which onPostExecute reports
                // as "empty group".
                if (mGroup.getCount() > 0) {
                    // external SD card removed
                    boolean fakeError = isExternalSdcardRemoved(context, mGroup.getChildAt(0).srcPath);
                    if(fakeError) {
                        Log.e("GoogleDrive.java", "upload, external sdcard is Removed!");
                        mGroup = null;
                    } else {
                        // This resets the group to its first task before it is persisted, so
                        // currentTask() in onPostExecute returns that task.
                        mGroup.moveToFrist();
                        mGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                        // Tasks are written to the DB before their group.
                        writeTaskToDB(mGroup);
                        writeGroupToDB(mGroup);
                    }
                } else {
                    mGroup = null;
                }
                return mGroup;
            }

            @Override
            protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {
                if(result == null) {
                    Log.e("GoogleDrive.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                    return;
                }
                // if account which group belongs to is removed, remove all info on db
                if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    // The DB rows are removed on the add-task executor, off the main thread, in
                    // order with other queued add work.
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                    return;
                }
                // add group to mainlist
                boolean bShouldRun = mTaskInfoGroupsList.size() == 0 ?  true : false;
                boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 ?  true : false;
                Log.d("GoogleDrive.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                // A net type of 1 sends the group to the Wi-Fi-only queue; every other value uses
                // the general queue.
                if(result.getNetType() == 1) {
                    mOnlyWifiGroupsList.add(result);
                } else {
                    mTaskInfoGroupsList.add(result);
                }

                // to consider run new task instantly
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo) result.currentTask());
                    Log.d("GoogleDrive.java","upload !mCurTask.isPause():"+ !mCurTask.isPause()+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName );
                    if (!mCurTask.isPause()) {
                        executeUploadTask(mCurTask);
                    } else {
                        // A paused task is not started; its status is set to 3 again instead.
                        mCurTask.setStatus(3, true);
                    }
                } else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                    mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo) result.currentTask());
                    Log.d("GoogleDrive.java","upload !mCurTask.isPause():"+ !mCurTask.isPause()+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName );
                    if (!mCurTask.isPause()) {
                        // A Wi-Fi-only task starts only while Wi-Fi is connected; otherwise a
                        // toast is shown and the group stays queued.
                        if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            executeUploadTask(mCurTask);
                        } else {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    // Another group is already queued, so the new group is only reported with
                    // state 7 and waits. A current task in error is executed again.
                    Log.d("GoogleDrive.java", "upload add new task");
                    sendOnTaskStateChanged((GoogleDriveTaskInfo) result.currentTask(), 7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

}
