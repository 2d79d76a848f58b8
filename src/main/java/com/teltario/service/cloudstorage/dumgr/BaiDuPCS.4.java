package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.baidu.pcs.BaiduPCSClient;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private DBProvider mDBProvider;

    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public BaiDuPCSTaskInfoGroup(Context context, String groupId, String token) {
            super(context, BaiDuPCS.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Children of a just-created remote folder get that folder's id as both destination path and
     * file id, so their own uploads land inside it.
     */
    private void updateDirectory(BaiDuPCSIOTask task, String fileId) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        }
        int progressIndex = task.taskInfo.getGroup().getProgressIndex();
        // Only entries after the group's progress index are touched; entries already processed
        // keep their destination.
        for (int i = progressIndex + 1; i < task.getGroup().getCount(); i++) {
            BaiDuPCSTaskInfo baiDuPCSTaskInfo = (BaiDuPCSTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) {
                Log.d("BaiDuPCS.java", "item.taskInfo.getParentPath():" + baiDuPCSTaskInfo.getParentPath() + " getFileName:" + baiDuPCSTaskInfo.getFileName());
            }
            // The match is by exact string equality of parent path and this task's source path.
            if (baiDuPCSTaskInfo.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                }
                baiDuPCSTaskInfo.setDstPath(fileId);
                baiDuPCSTaskInfo.setFileId(fileId);
                // The single-thread executor applies the database writes one at a time, in the
                // order they were queued, off the caller's thread.
                this.mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskDstPath(baiDuPCSTaskInfo, fileId);
                    }
                });
            }
        }
    }

    /**
     * Stores the new destination in the resume table so a resumed task uses it. This does nothing
     * when no provider is set. Zero updated rows is only logged.
     */
    private void updateTaskDstPath(BaiDuPCSTaskInfo taskInfo, String filePath) {
        if (this.mDBProvider != null) {
            String where = "(task_id = ?)";
            String[] selectionArgs = {taskInfo.getTaskId()};
            ContentValues value = new ContentValues();
            value.put("file_dst_path", filePath);
            int result = this.mDBProvider.update("baidupcs_resume_table", value, where, selectionArgs);
            if (result == 0) {
                Log.e("BaiDuPCS.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + filePath);
            }
        }
    }

    /**
     * Type 1 uploads and type 0 downloads; any other type does nothing. With net type 1 the task
     * runs only on Wi-Fi.
     */
    private void executeTask(BaiDuPCSIOTask task, boolean tryAgain) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [executeTask] start ------");
            Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
            Log.d("BaiDuPCS.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("BaiDuPCS.java", "  netType = " + task.getGroup().getNetType());
            Log.d("BaiDuPCS.java", "----- [executeTask] end ------");
        }
        try {
            // task type 1: upload, 0: download; net type 1: Wi-Fi only
            if (task.taskInfo.getTaskType() == 1) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeUploadTask(task);
                    } else if (tryAgain) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
                else {
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getTaskType() == 0) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownLoadTask(task);
                    } else if (tryAgain) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
                else {
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each selected item is re-queried first, so expansion uses current metadata rather than the
     * values the caller passed in.
     */
    public ArrayList<BaiDuPCSTaskInfo> expandFiles(BaiduPCSClient api, MsgObj.FileObj[] copyFileObj, String rootDst, BaiDuPCSTaskInfoGroup taskInfoGroup) throws Exception {
        if (DBG) {
            Log.d("BaiDuPCS.java", "expandFiles");
        }
        ArrayList<BaiDuPCSTaskInfo> taskGroup = new ArrayList();
        ArrayList<MsgObj.FileObj> fileObjList = new ArrayList();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            MsgObj.FileObj fileObjInfo = getFileInfo(api, fileObj);
            fileObjList.add(fileObjInfo);
        }
        return expandFiles(api, fileObjList, taskGroup, rootDst, taskInfoGroup);
    }

    /**
     * Builds a depth-first list in which every folder appears before its contents. An empty or
     * null list adds nothing and returns the list as it was.
     */
    private ArrayList<BaiDuPCSTaskInfo> expandFiles(BaiduPCSClient api, ArrayList<MsgObj.FileObj> copyFileObj, ArrayList<BaiDuPCSTaskInfo> taskGroup, String rootDst, BaiDuPCSTaskInfoGroup taskInfoGroup) throws Exception {
        if (DBG) {
            Log.d("BaiDuPCS.java", "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        }
        if (copyFileObj != null && copyFileObj.size() > 0) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "files.size():" + copyFileObj.size());
            }
            for (MsgObj.FileObj fileInfo : copyFileObj) {
                // For example, rootDst "/sdcard/Download" and name "a.txt" give
                // "/sdcard/Download/a.txt".
                String dest = rootDst + "/" + fileInfo.getFileName();
                // For example, file id "/docs/a.txt" gives "/apps/asus/docs/a.txt".
                String SourceUri = "/apps/asus" + fileInfo.getFileId();
                if (DBG) {
                    Log.d("BaiDuPCS.java", "fileInfo.getSourceUri()=" + SourceUri);
                    Log.d("BaiDuPCS.java", "fileInfo.getLastModified()=" + fileInfo.getLastModified());
                    Log.d("BaiDuPCS.java", "fileInfo.getFileName()=" + fileInfo.getFileName());
                    Log.d("BaiDuPCS.java", "fileInfo.getFileId()=" + fileInfo.getFileId());
                    Log.d("BaiDuPCS.java", "destPath=" + dest);
                    Log.d("BaiDuPCS.java", "fileInfo.getIsDirectory()" + fileInfo.getIsDirectory());
                    Log.d("BaiDuPCS.java", "fileInfo.getFileSize()=" + fileInfo.getFileSize());
                }
                // Type 0 marks every expanded entry as a download.
                BaiDuPCSTaskInfo InfoItem = new BaiDuPCSTaskInfo(0, taskInfoGroup);
                InfoItem.setLastModifidTime("" + fileInfo.getLastModified());
                InfoItem.setFileName(fileInfo.getFileName());
                InfoItem.setFileId(fileInfo.getFileId());
                InfoItem.setDstPath(dest);
                InfoItem.setDirectory(fileInfo.getIsDirectory());
                InfoItem.setSrcPath(SourceUri);
                InfoItem.setSize((long) fileInfo.getFileSize());
                taskGroup.add(InfoItem);
                // Recursion passes this folder's destination as the new root, so the local tree
                // mirrors the remote one.
                if (fileInfo.getIsDirectory()) {
                    expandFiles(api, childList(api, SourceUri), taskGroup, dest, taskInfoGroup);
                }
            }
        } else {
            Log.e("BaiDuPCS.java", "files == null || && files.size() = 0");
        }
        return taskGroup;
    }

    private ArrayList<MsgObj.FileObj> childList(BaiduPCSClient api, String path) {
        Log.d("BaiDuPCS.java", "childList path =" + path);
        MsgObj.FileObj[] returnFiles = getFolderList(api, path);
        ArrayList<MsgObj.FileObj> result = new ArrayList();
        for (MsgObj.FileObj fileObj : returnFiles) {
            result.add(fileObj);
        }
        return result;
    }

    /**
     * Checks writability by creating a probe directory inside the folder. Any exception yields
     * false.
     */
    private boolean isFolderWritable(String folder) {
        boolean result = false;
        try {
            if (DBG) {
                Log.d("BaiDuPCS.java", "download fullPath:" + folder);
            }
            if (DBG) {
                Log.d("BaiDuPCS.java", "download path:" + (folder + File.separator + "ganxin"));
            }
            File temp = new File(folder + File.separator + "ganxin");
            // A probe that this method created is deleted after the check. One that already
            // existed is only checked and left in place.
            if (!temp.exists()) {
                temp.mkdirs();
                if (temp.canWrite()) {
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "download file.canWrite()");
                    }
                    temp.delete();
                } else {
                    Log.e("BaiDuPCS.java", "download file.canWrite():" + temp.canWrite());
                    return false;
                }
            } else if (!temp.canWrite()) {
                Log.e("BaiDuPCS.java", "download !file.canWrite()");
                return false;
            }
            result = true;
        } catch (Exception e) {
            Log.e("BaiDuPCS.java", "download exception");
        }
        return result;
    }
}
