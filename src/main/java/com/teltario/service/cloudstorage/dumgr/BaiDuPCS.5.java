package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cloud backend for one storage service. A download request is validated, expanded into a task
 * group, written to the db and then queued. All add requests run one at a time on
 * mAddTaskExecutor.
 */
public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private BaiDuPCSIOTask mCurTask = null;
    /**
     * Message ids whose add request was cancelled. An id is checked before and after file
     * expansion and again in onPostExecute, which removes it once it has been acted on.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private BaiduPCSClient mBaiduPCSClient = null;
    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    /**
     * Groups with netType 1 are kept apart from all other groups. Only this list waits for WiFi
     * before it starts.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    /**
     * A single thread keeps add requests and the db removals they schedule in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Carries the raw account token string of the request that created the group.
     */
    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public BaiDuPCSTaskInfoGroup(Context context, String name, String token) {
            super(context, BaiDuPCS.this.getCloudType(), name);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Each validation failure replies through msg.replyTo and returns before any background work.
     * A missing msgObj, token or file list gives code 999. A missing target path or storage name
     * gives code 5.
     */
    @Override
    void download(final Context context, final Message msg) {
        Log.d("BaiDuPCS.java", "download");
        Bundle b = (Bundle) msg.getData();
        b.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = b.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("BaiDuPCS.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        if (tokenString == null) {
            Log.e("BaiDuPCS.java", "tokenString == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }
        // An empty file array is rejected the same way as a null one.
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("BaiDuPCS.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("BaiDuPCS.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("BaiDuPCS.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj()" +
                    ".getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, BaiDuPCSTaskInfoGroup> addTask = new AsyncTask<Void, Void,
                BaiDuPCSTaskInfoGroup>() {
            private int errorCode;
            private String errorString;
            private volatile String msgId;

            @Override
            protected BaiDuPCSTaskInfoGroup doInBackground(Void... voids) {

                // First cancel check. A request cancelled while waiting in the executor skips all
                // network and db work.
                msgId = msgObj.getMsgId();
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    Log.e("BaiDuPCS.java", "cancel task!!");
                    return null;
                }

                if (DBG) Log.d("BaiDuPCS.java", "download(), start at = " + System.currentTimeMillis());
                BaiDuPCSTaskInfoGroup newGroup = new BaiDuPCSTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);

                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                newGroup.setThumbnailType(msgObj.getThumbnailType());
                if (DBG)
                    Log.d("BaiDuPCS.java", "download appName:" + msgObj.getAppName() + ", appType:" + newGroup
                            .getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() +
                            ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() + ", netType:" +
                            newGroup.getNetType());
                // If no usable token can be built, the request fails with code 4 and
                // "TOKEN_IS_INVALIDATE".
                String token = createBaiduPcsTokens(tokenString);
                if (token == null) {
                    errorCode = 4;
                    errorString = "TOKEN_IS_INVALIDATE";
                    return null;
                }

                // The client is one shared instance. The access token is replaced on every
                // request, which works because requests run one at a time.
                mBaiduPCSClient = getBaiduPCSClient();
                mBaiduPCSClient.setAccessToken(token);
                if (mBaiduPCSClient != null) {
                    MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                    MsgObj.FileObj[] copyFileObjs = msgObj.getFileObjFiles();

                    String targetFolder = copyDir.getFullPath();
                    long totalFileSize = 0;

                    // A folder that is not directly writable is accepted only when the external
                    // sdcard grants write access. Otherwise null is returned with errorCode still
                    // 0 and errorString null.
                    if(!isFolderWritable(copyDir.getFullPath())){
                        //external sdcard
                        if(!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())){
                            Log.e("BaiDuPCS.java", "download !isFolderWritable(copyDir.getFullPath())");
                            return null;
                        }
                        Log.d("BaiDuPCS.java", "download setExternalSdcard=true");
                        newGroup.setExternalSdcard(true);
                    }

                    try {
                        // Destination paths come back relative, because the prefix is "". They are
                        // joined to targetFolder with no separator added, e.g. "/sdcard/Download"
                        // + "/a.jpg".
                        ArrayList<BaiDuPCSTaskInfo> taskInfoList = expandFiles(mBaiduPCSClient,
                                copyFileObjs, "", newGroup);
                        for (BaiDuPCSTaskInfo taskInfo : taskInfoList) {
                            String dstPath = taskInfo.getDstPath();
                            taskInfo.setDstPath(targetFolder + dstPath);
                            // The temp name is the destination plus a time-of-day stamp without
                            // colons, e.g. "/sdcard/Download/a.jpg_142305.tmp". The stamp has
                            // second resolution and no date.
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date())
                                    .replaceAll(":", "") + ".tmp");
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObjs);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setMsgObj(msgObj);
                            newGroup.addTask(taskInfo);
                            totalFileSize += taskInfo.getSize();
                        }
                    } catch (IOException e) {
                        Log.e("BaiDuPCS.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return null;
                    } catch (Exception e) {
                        Log.e("BaiDuPCS.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return null;
                    }

                    Log.d("BaiDuPCS.java", "download(), newGroup.getCount() = " + newGroup.getCount());
                    // Second cancel check, after a listing that may be slow, so a cancelled
                    // request writes nothing to the db.
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) Log.d("BaiDuPCS.java", "11 cancel task!!");
                        return null;
                    }
                    // If expansion yields no tasks, null is returned with errorCode 0.
                    if (newGroup.getCount() > 0) {
                        // Only the first task is checked, since every destination starts with the
                        // same targetFolder.
                        if(isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)){
                            Log.e("BaiDuPCS.java", "download, external sdcard is Removed!");
                            return null;
                        }
                        // Rewinds the group so currentTask() in onPostExecute gives its first
                        // task.
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize(totalFileSize);
                        //write to db
                        if (DBG) Log.d("BaiDuPCS.java", "download(), start write db = " + System.currentTimeMillis());
                        // Tasks are written before the group row.
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                        //end write to db
                        if (DBG)
                            Log.d("BaiDuPCS.java", "download(), end write db = " + System.currentTimeMillis());
                        return newGroup;
                    }

                } else {
                    Log.e("BaiDuPCS.java", "drive == null");
                }
                return null;
            }

            @Override
            protected void onPostExecute(final BaiDuPCSTaskInfoGroup result) {
                // Both branches clear a pending cancel id, so canceList does not keep stale ids.
                // Both report whatever code doInBackground left, which is 0 for cancel, sdcard and
                // empty cases.
                if (result == null) {
                    if(isRemovedByErrorCode(errorCode) == 2){
                        if (DBG) Log.d("BaiDuPCS.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) Log.d("BaiDuPCS.java", "onPostExecute cancel msgId:" + msgId);
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    } else {

                        if (DBG) Log.d("BaiDuPCS.java", "download, result is null");
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) Log.d("BaiDuPCS.java", "onPostExecute cancel msgId:" + msgId);
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    }
                    return;
                }

                // The group is already in the db. Its rows are removed on the add executor so the
                // removal runs after any add still queued there.
                if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    // the account is removed, so drop this group and its tasks from the db.
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });

                    sendOnAddTaskError(msgObj, replyto, 0, 999,
                            "account is removed");
                } else {
                    /**
                     * Important! if it is cancelled, the task is not executed
                     */
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) Log.d("BaiDuPCS.java", "onPostExecute cancel task!!");
                        canceList.remove(msgId);
                        // The group was already persisted before the cancel was seen, so its group
                        // and task rows are deleted here.
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });

                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    } else {
                        // A group starts at once only if its list was empty before it was added.
                        // Both flags are read before the add so the add cannot change them.
                        boolean bShouldRun = false;
                        boolean bShouldRun_onlyWifi = false;
                        if (mTaskInfoGroupsList.size() == 0) {
                            bShouldRun = true;
                        }
                        if (mOnlyWifiGroupsList.size() == 0) {
                            bShouldRun_onlyWifi = true;
                        }
                        Log.d("BaiDuPCS.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                        if (result.getNetType() == 1) {
                            mOnlyWifiGroupsList.add(result);
                        } else {
                            mTaskInfoGroupsList.add(result);
                        }
                        // The ordinary list is tried first. The WiFi-only branch runs only when
                        // the ordinary one does not start a task.
                        if (bShouldRun == true && mTaskInfoGroupsList.size() > 0) {
                            mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo) result
                                    .currentTask());
                            Log.d("BaiDuPCS.java", "download !mCurTask.isPause():" + !mCurTask.isPause()
                                    + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);

                            // A paused first task is not executed. Its status is set to 3 with the
                            // notify flag instead.
                            if (!mCurTask.isPause()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                mCurTask.setStatus(3, true);
                            }
                        } else if (bShouldRun_onlyWifi == true && mOnlyWifiGroupsList.size() > 0) {
                            mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo) result
                                    .currentTask());
                            Log.d("BaiDuPCS.java", "download !mCurTask.isPause():" + !mCurTask.isPause()
                                    + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);

                            if (!mCurTask.isPause()) {
                                // Without WiFi the task is not started and a toast is shown. The
                                // group stays in mOnlyWifiGroupsList.
                                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                    //Execute task run
                                    executeDownLoadTask(mCurTask);
                                } else {
                                    // Need pop message;
                                    DownloadAndUploadManager.getInstance().showToast();
                                }
                            } else {
                                mCurTask.setStatus(3, true);
                            }
                        } else {
                            // Another group is active, so the new group's first task is reported
                            // with state 7 (queued). A current task in error is retried. One in
                            // status 3 has its status sent again.
                            Log.d("BaiDuPCS.java", "download add new task");
                            sendOnTaskStateChanged((BaiDuPCSTaskInfo) result.currentTask(), 7);
                            if (mCurTask != null && mCurTask.taskInfo.isError()) {
                                executeTask(mCurTask, true);
                            } else if ( mCurTask != null && mCurTask.taskInfo.status == 3) {
                                mCurTask.setStatus(3, true);
                            }
                        }
                    }
                }

            }
        };
        // doInBackground runs on the single-thread executor. onPostExecute runs on the main
        // thread, which is the only place the group lists are changed.
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    // business interface =====>
    private BaiduPCSClient getBaiduPCSClient() {
        if (mBaiduPCSClient == null) {
            mBaiduPCSClient = new BaiduPCSClient();
        }
        return mBaiduPCSClient;
    }

    /**
     * Looks up one file under the "/apps/asus" app root. Returns null when the call returns
     * nothing or a non-zero error code.
     */
    private MsgObj.FileObj getFileInfo(BaiduPCSClient api, MsgObj.FileObj file) {
        if (DBG) Log.d("BaiDuPCS.java", "getFileInfo");
        long createTime;
        long modifyTime;
        long fileId;
        String filePathString;
        String fileParentPathString;
        long fileSize;
        Boolean isDirectory;
        String fileName = null;

        MsgObj.FileObj returnFileObj = null;
        String path = "/apps/asus";
        path = path + file.getFileParentPath() + "/" + file.getFileName();

        BaiduPCSActionInfo.PCSMetaResponse ret = api.meta(path);
        if (ret != null && ret.status.errorCode == 0) {
            BaiduPCSActionInfo.PCSCommonFileInfo fileInfo = ret.commonFileInfo;
            // Server times are in seconds and are scaled to milliseconds, e.g. 1500000000 becomes
            // 1500000000000.
            createTime = fileInfo.cTime * 1000L;
            modifyTime = fileInfo.mTime * 1000L;
            fileId = fileInfo.fsId;
            isDirectory = fileInfo.isDir;
            filePathString = fileInfo.path;
            // The "/apps/asus" prefix is stripped, so ids are relative to the app root, e.g.
            // "/apps/asus/photos/a.jpg" becomes "/photos/a.jpg".
            filePathString = filePathString.substring("/apps/asus".length());
            fileSize = fileInfo.size;

            fileName = null;
            fileParentPathString = null;
            if (filePathString != null) {
                // A limit of -1 keeps trailing empty parts, so a path ending in "/" gives an empty
                // name. The parent is the text before the last occurrence of the name, e.g.
                // "/photos/a.jpg" gives "a.jpg" and "/photos/".
                String[] names = filePathString.split("/", -1);
                if (names != null && names.length != 0) {
                    fileName = names[names.length - 1];
                    int index = filePathString.lastIndexOf(fileName);
                    fileParentPathString = filePathString.substring(0, index);
                } else {
                    fileName = null;
                    fileParentPathString = null;
                }
            }

            // The permission string is "DWR" for folders and "-WR" for files.
            returnFileObj = new MsgObj.FileObj(fileName, fileParentPathString, isDirectory, fileSize,
                    modifyTime, (isDirectory ? "DWR"
                    : "-WR"), false);
            returnFileObj.setCreateTime(createTime);
            returnFileObj.setFileId(filePathString);
            returnFileObj.setParentId(fileParentPathString);
            // The source uri keeps the full server path, including the app root prefix.
            returnFileObj.setSourceUri(path);

            if (DBG) Log.d("BaiDuPCS.java", "file name: " + fileName + "; fileId: " + fileId
                    + "; file parent path: " + fileParentPathString + "; isDirectory: "
                    + isDirectory + "; create time: " + createTime + "; modify time: " + modifyTime
                    + "; fileSize: " + fileSize + "; file full path: " + filePathString + "; ret" +
                    ".type: " + ret.type);
        }
        return returnFileObj;
    }

    /**
     * Lists one folder sorted by name, ascending. Returns null on failure and an empty array for
     * an empty folder. Entries keep the server's order.
     */
    private MsgObj.FileObj[] getFolderList(BaiduPCSClient api, String path) {
        if (DBG) Log.d("BaiDuPCS.java", "GetFolderList");
        MsgObj.FileObj[] returnFiles = null;
        long createTime;
        long modifyTime;
        long fileId;
        String filePathString;
        String fileParentPathString;
        long fileSize;
        Boolean isDirectory;
        String fileName = null;

        BaiduPCSActionInfo.PCSListInfoResponse ret = api.list(path, "name", "asc");
        if (ret != null && ret.status.errorCode == 0) {
            List<BaiduPCSActionInfo.PCSCommonFileInfo> list = ret.list;
            int size = list.size();
            if (DBG) Log.d("BaiDuPCS.java", "GetFolderList: browse in folder: " + path + "; file num: " + size);
            returnFiles = new MsgObj.FileObj[size];
            int i = 0;
            for (BaiduPCSActionInfo.PCSCommonFileInfo fileInfo : list) {
                createTime = fileInfo.cTime * 1000L;
                modifyTime = fileInfo.mTime * 1000L;
                fileId = fileInfo.fsId;
                isDirectory = fileInfo.isDir;
                filePathString = fileInfo.path;
                filePathString = filePathString.substring("/apps/asus".length());
                fileSize = fileInfo.size;

                fileName = null;
                fileParentPathString = null;
                if (filePathString != null) {
                    String[] names = filePathString.split("/", -1);
                    if (names != null && names.length != 0) {
                        fileName = names[names.length - 1];
                        int index = filePathString.lastIndexOf(fileName);
                        fileParentPathString = filePathString.substring(0, index);
                    } else {
                        fileName = null;
                        fileParentPathString = null;
                    }
                }
                returnFiles[i] = new MsgObj.FileObj(fileName, fileParentPathString, isDirectory, fileSize,
                        modifyTime, isDirectory ? "DWR" :
                        "-WR", false);
                returnFiles[i].setCreateTime(createTime);
                // File and parent ids are relative paths, not fsId. fsId is only logged.
                returnFiles[i].setFileId(filePathString);
                returnFiles[i].setParentId(fileParentPathString);

                if (DBG) Log.d("BaiDuPCS.java", "file name: " + fileName + "; fileId: " + fileId
                        + "; file parent path: " + fileParentPathString + "; isDirectory: "
                        + isDirectory + "; create time: " + createTime + "; modify time: "
                        + modifyTime + "; fileSize: " + fileSize + "; file full path: "
                        + filePathString);
                i++;
            }
        }
        return returnFiles;
    }
}
