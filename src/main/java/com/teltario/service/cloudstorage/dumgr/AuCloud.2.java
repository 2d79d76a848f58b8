package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    
    private ExecutorService mAddTaskExecutor;
    
    private AuCloudIOTask mCurTask;

    // Task group that carries the access token used by its upload tasks
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public AuCloudTaskInfoGroup(Context c, String uuid, String token) {
            super(c, getCloudType(), uuid);
            this.token = token;
        }
        public String getToken() {
            return token;
        }
    }
    
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;

    @Override
    void upload(Context context, Message msg) {
        Log.d("AuCloud.java","upload");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger	replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("AuCloud.java","msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }
        // The token is resolved once per request and shared by every task in the group.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            Log.e("AuCloud.java","token == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        // An empty file array is rejected here, before any background work is queued.
        if ((msgObj.getFileObjFiles() == null) || (msgObj.getFileObjFiles().length == 0)) {
            Log.e("AuCloud.java","msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e("AuCloud.java","msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("AuCloud.java","msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void,Void,AuCloudTaskInfoGroup> addTask = new AsyncTask<Void,Void,AuCloudTaskInfoGroup>() {

            @Override
            protected AuCloudTaskInfoGroup doInBackground(Void... arg0) {
                AuCloudTaskInfoGroup group = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
                group.setAppName(msgObj.getAppName());
                group.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                group.setNetType(msgObj.getNetType());
                group.setAccountName(msgObj.getStorageObj().getStorageName());
                group.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d("AuCloud.java","upload appName:" + msgObj.getAppName() + ", appType:" + group.getAppType() +
                        ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());
                
                MsgObj.FileObj copyFileObj[] = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String dstRoot = targetfile.getFileId();
                String msgId = msgObj.getMsgId();

                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj,msgObj.getIsAlreadyExpanded());

                // The parent of the first expanded entry defines the top level. Entries sharing
                // that parent are the selected items; deeper entries are their contents.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                Log.d("AuCloud.java","upload topFileParentPath:" + topFileParentPath);

                Iterator<File> it = expandFilesInfo.expandfiles.iterator();
                while (it.hasNext()) {
                    File file = it.next();
                    AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(1, group);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    if (DBG) Log.d("AuCloud.java","upload taskInfo.getPath():" + file.getPath() +  " getAbsolutePath:" + file.getAbsolutePath());
                    if (DBG) Log.d("AuCloud.java","upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);
                    // Only top-level entries get the target folder as destination
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(dstRoot);
                    }
                    // Directories keep the default size. Only regular files report their length.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }
                    if (DBG) Log.d("AuCloud.java","upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() + " taskInfo.getDstPath():" + taskInfo.getDstPath());
                    // Every task uses the app cache directory as its temporary path.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    group.addTask(taskInfo);
                }
                if (group.getCount() > 0) {
                    // Only the first task's source path is checked for a removed external card. A
                    // null group makes onPostExecute report "empty group".
                    if (isExternalSdcardRemoved(context, group.getChildAt(0).srcPath)) {
                        Log.e("AuCloud.java", "upload, external sdcard is Removed!");
                        group = null;
                    } else {
                        // The group is rewound before saving, so currentTask() later returns the
                        // first entry. Tasks are written before the group row.
                        group.moveToFrist();
                        // The total comes from the expansion, not from summing the per-file sizes.
                        group.setTotalFileSize((long) expandFilesInfo.totalSize);
                        writeTaskToDB(group);
                        writeGroupToDB(group);
                    }
                } else {
                    group = null;
                }
                return group;
            }

            @Override
            protected void onPostExecute(final AuCloudTaskInfoGroup result) {
                if (result == null) {
                    Log.e("AuCloud.java","upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                } else {
                    // The group rows are already in the database at this point. They are deleted
                    // on the add-task executor rather than the UI thread, and the caller gets an
                    // error.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        };
                        mAddTaskExecutor.execute(runnable);
                        sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                        return;
                    }
                    // Emptiness is captured before the new group is added. A task starts only when
                    // this group makes its list non-empty. Otherwise it just queues behind the
                    // existing work.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0);
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
                    Log.d("AuCloud.java","upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // Net type 1 marks a Wi-Fi-only group. Every other value goes to the general
                    // list.
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }
                    // The general list is checked first. The Wi-Fi-only branch is reached only
                    // when that branch does not start a task.
                    if(bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo)result.currentTask());
                        Log.d("AuCloud.java","upload !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        }else{
                            // A paused first task is not executed. It is only given status 3
                            // again.
                            mCurTask.setStatus(3, true);
                        }
                    }else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo)result.currentTask());
                        Log.d("AuCloud.java","upload !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()) {
                            // Without Wi-Fi the task is created but not run. The user sees a toast
                            // and the group stays queued.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeUploadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                    }else{
                        Log.d("AuCloud.java","upload add new task");
                        // State 7 reports the new group as queued behind the current task.
                        sendOnTaskStateChanged((AuCloudTaskInfo)result.currentTask(), 7);
                        // A current task in error is restarted through executeTask when a new
                        // group arrives. A task with status 3 has that status set again.
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask, true);
                        }else{
                            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                                mCurTask.setStatus(3, true);
                            }
                        }
                    }
                }
            }
        };
        // The work runs on mAddTaskExecutor, the same executor later used for database cleanup.
        addTask.executeOnExecutor(mAddTaskExecutor);
    }


    /**
     * This returns "" when the name has no dot. It can return null for an extension MimeTypeMap
     * does not know. Only the text after the last dot counts, so "clip.tar.MP4" gives "mp4".
     */
    private String getMimeType(String file) {
        int pos = file.lastIndexOf('.');
        if (pos < 0)
            return "";
        String extension = file.substring(pos + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(DBG)Log.d("AuCloud.java","getMimeType extension:" + extension +", mimeType:" + mimeType);
        return mimeType;
    }
    
    /**
     * Only the listed types return true. A null or empty type returns false.
     */
    private boolean isShouldUpload(String mimeType) {
        if("image/jpeg".equals(mimeType) || "video/3gpp".equals(mimeType) ||
                "video/mp4".equals(mimeType) || "video/webm".equals(mimeType) ||
                "application/octet-stream".equals(mimeType) || "video/quicktime".equals(mimeType)) {
            return true;
        }
        return false;
    }
}
