package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import com.yandex.disk.client.exceptions.WebdavException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Yandex extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    /******************DATA DEFINE START******************/
    private Context mContext = null;
    /**
     * Index 0 of each list is the next group to be started.
     */
    private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<YandexTaskInfoGroup>();
    private ArrayList<YandexTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<YandexTaskInfoGroup>();
    private YandexIOTask mCurTask;
    /**
     * A single thread keeps database writes in the order they were submitted and off the caller's
     * thread.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private DBProvider mDBProvider;
    /******************DATA DEFINE END******************/

    /******************TASK START******************/
    final class YandexTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        /**
         * Each group carries its own token, and the cloud type comes from the enclosing instance.
         */
        public YandexTaskInfoGroup(Context context, String id, String token) {
            super(context, Yandex.this.getCloudType(), id);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Removes a finished or failed group and starts the next one. A wifi-only group is followed
     * first by another wifi-only group. Any other group is followed first by a group from the
     * general list. If both lists are empty, mCurTask becomes null.
     */
    private void removeGroupAndStartNewOne(final YandexTaskInfoGroup group) {
        if (DBG) {
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("Yandex.java", "  group.getId() = " + group.getUuid());
            Log.d("Yandex.java", "  group.getNetType() = " + group.getNetType());
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] end ------");
        }
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }
        // Database cleanup runs on the same single-thread executor as updateTaskDstPath writes, so
        // it comes after any writes already queued for this group.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if (DBG) {
            Log.d("Yandex.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        // if group has error cases, cancel current thread.
        if ((mCurTask != null) && mCurTask.getGroup().getUuid().equals(group.getUuid())
                && group.currentTask().isError()) {
            // cancel the failed connection
            if (DBG) {
                Log.d("Yandex.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }

        if (DBG) {
            Log.d("Yandex.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size()
                    + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        }
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                YandexTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                // currentTask() is cast without a check, so a Yandex group must only hold
                // YandexTaskInfo children.
                mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG)
                    Log.d("Yandex.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused task still becomes mCurTask but is not started here.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                YandexTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG)
                    Log.d("Yandex.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                YandexTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG)
                    Log.d("Yandex.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                YandexTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG)
                    Log.d("Yandex.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }
        if (DBG)
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * After a folder task completes, every later task in the group whose parent path equals this
     * task's source path gets fileId as both its destination and its file id. Only direct children
     * match. Tasks at or before the progress index are left alone.
     */
    private void updateDirectory(YandexIOTask task, final String fileId) {
        if (DBG)
            Log.d("Yandex.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():"
                    + task.taskInfo.getSrcPath());
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final YandexTaskInfo item = (YandexTaskInfo) task.getGroup().getChildAt(i);
            if (DBG)
                Log.d("Yandex.java", "item.taskInfo.getParentPath():" + item.getParentPath() + " getFileName:"
                        + item.getFileName());
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG)
                    Log.d("Yandex.java", "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                // The in-memory task changes at once, but the database row is written later on the
                // single executor thread.
                item.setDstPath(fileId);
                item.setFileId(fileId);
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }

                });
            }
        }
    }

    /**
     * Writes file_dst_path for the row with this task_id. When no row matches, only an error is
     * logged, with no retry. Nothing happens if mDBProvider is null.
     */
    private void updateTaskDstPath(YandexTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[] {
                item.getTaskId()
            };
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int d = mDBProvider.update("yandex_resume_table", values, selection, selectionArgs);
            if (d == 0) {
                Log.e("Yandex.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * A wifi-only task with no wifi connection is not started, and the toast appears only when
     * isShowToast is true. A task type other than 0 or 1 does nothing.
     */
    private void executeTask(YandexIOTask task, boolean isShowToast) {
        if (DBG) {
            Log.d("Yandex.java", "----- [executeTask] start ------");
            Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("Yandex.java", "  netType = " + task.getGroup().getNetType());
            Log.d("Yandex.java", "----- [executeTask] end ------");
        }
        // task type 1 is upload, 0 is download; net type 1 is wifi only
        if (task.taskInfo.getTaskType() == 1) {
            if (task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeUploadTask(task);
                } else {
                    if (isShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
            } else {
                executeUploadTask(task);
            }
        } else if (task.taskInfo.getTaskType() == 0) {
            if (task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeDownLoadTask(task);
                } else {
                    if (isShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
            } else {
                executeDownLoadTask(task);
            }
        }
    }

    /******************TASK END******************/

    /******************UTILS START******************/
    public ArrayList<YandexTaskInfo> expandFiles(Credentials credentials, MsgObj.FileObj[] copyFileObj,
            String parentPath, YandexTaskInfoGroup group) throws Exception {
        // Every selected item is fetched again from the server before expanding. If any single
        // lookup returns null, the whole call returns null and no partial list is produced.
        if (DBG) {
            Log.d("Yandex.java", "expandFiles");
        }
        ArrayList<YandexTaskInfo> taskInfos = new ArrayList<YandexTaskInfo>();
        ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            MsgObj.FileObj returnFiles = getFileInfo(fileObj.getFileId(), credentials);
            if (returnFiles == null) {
                return null;
            }
            files.add(returnFiles);
        }
        return expandFiles(credentials, files, taskInfos, parentPath, group);
    }

    /**
     * Flattens the tree depth first. Each entry is appended before its children, so a folder's
     * task always comes before the tasks for its contents. updateDirectory depends on this,
     * because it only looks ahead of the progress index.
     */
    private ArrayList<YandexTaskInfo> expandFiles(Credentials credentials, ArrayList<MsgObj.FileObj> files,
            ArrayList<YandexTaskInfo> taskInfos, String parentPath, YandexTaskInfoGroup group) throws Exception {
        if (DBG)
            Log.d("Yandex.java", "ArrayList<YandexTaskInfo> expandFiles");
        if (files != null && files.size() > 0) {
            if (DBG)
                Log.d("Yandex.java", "files.size():" + files.size());
            for (MsgObj.FileObj file : files) {
                // For example, parentPath "/sdcard/Download" and name "a.txt" give
                // "/sdcard/Download/a.txt". Children of a folder are nested under the folder's own
                // destPath.
                String destPath = parentPath + "/" + file.getFileName();
                if (DBG) {
                    Log.d("Yandex.java", "fileInfo.getLastModified()=" + file.getLastModified());
                    Log.d("Yandex.java", "fileInfo.getFileName()=" + file.getFileName());
                    Log.d("Yandex.java", "fileInfo.getFileId()=" + file.getFileId());
                    Log.d("Yandex.java", "destPath=" + destPath);
                    Log.d("Yandex.java", "fileInfo.getIsDirectory()" + file.getIsDirectory());
                    Log.d("Yandex.java", "fileInfo.getFileSize()=" + file.getFileSize());
                }
                YandexTaskInfo newTaskInfo = new YandexTaskInfo(0, group);
                newTaskInfo.setLastModifidTime(file.getLastModified() + "");
                newTaskInfo.setFileName(file.getFileName());
                newTaskInfo.setFileId(file.getFileId());
                newTaskInfo.setDstPath(destPath);
                newTaskInfo.setDirectory(file.getIsDirectory());
                // Both the source path and the file id hold the remote full path that getFileInfo
                // and childList set as the file id.
                newTaskInfo.setSrcPath(file.getFileId());
                newTaskInfo.setSize(file.getFileSize());
                taskInfos.add(newTaskInfo);
                if (file.getIsDirectory()) {
                    expandFiles(credentials, childList(file.getFileId(), credentials), taskInfos, destPath, group);
                }
            }
        } else {
            // An empty folder reaches this branch as well as a null list. The accumulated
            // taskInfos is still returned unchanged.
            Log.e("Yandex.java", "files == null || && files.size() = 0");
        }
        return taskInfos;
    }

    /**
     * Returns the first parsed item, or null when the request throws or nothing was parsed. Every
     * exception is logged and swallowed, and the client is always shut down in finally.
     */
    private MsgObj.FileObj getFileInfo(String path, Credentials credentials) {
        if (DBG)
            Log.d("Yandex.java", "getFileInfo");
        YandexTransportClient client = null;
        MsgObj.FileObj returnFileObj = null;
        List<MsgObj.FileObj> fileObjList = new ArrayList<MsgObj.FileObj>();
        try {
            client = YandexTransportClient.getInstance(mContext, credentials);
            client.getFileInfo(path, new com.yandex.disk.client.ListParsingHandler() {
                private ListItem listitme;

                @Override
                public boolean handleItem(ListItem item) {
                    // Only the last item handed to this handler is kept, and onPageFinished builds
                    // the result from it.
                    listitme = item;
                    return true;
                }

                @Override
                public void onPageFinished(int itemsOnPage) {
                    if (DBG)
                        Log.d("Yandex.java", "item: " + listitme.toString());
                    String nameString = listitme.getDisplayName();
                    String fullPathString = listitme.getFullPath();
                    boolean isDirectory = listitme.isCollection();
                    String mimeType = listitme.getContentType();
                    String fileParentPathString = null;
                    if (fullPathString != null) {
                        // The parent path is the full path minus its last segment, keeping the
                        // trailing slash. For "/disk/a/b.txt" the last segment is "b.txt",
                        // lastIndexOf gives 8, and the parent is "/disk/a/". The limit of -1 keeps
                        // trailing empty segments, so for "/disk/a/" the last segment is "" and
                        // the whole path is returned.
                        String[] split = fullPathString.split("/", -1);
                        if (null == split || 0 == split.length) {
                            fileParentPathString = null;
                        } else {
                            fileParentPathString = split[split.length - 1];
                            int index = fullPathString.lastIndexOf(fileParentPathString);
                            fileParentPathString = fullPathString.substring(0, index);
                        }
                    }
                    // etime is treated as seconds and converted to milliseconds. lastUpdated is
                    // used as it is.
                    long createTime = listitme.getEtime() * 1000L;
                    long modifyTime = listitme.getLastUpdated();
                    long size = listitme.getContentLength();
                    MsgObj.FileObj fileObj = new MsgObj.FileObj(nameString, fileParentPathString, isDirectory, size,
                            modifyTime, isDirectory ? "DWR" : "-WR", false);
                    fileObj.setFileId(fullPathString);
                    fileObj.setCreateTime(createTime);
                    fileObj.setMimeType(mimeType);
                    fileObjList.add(fileObj);
                }
            });
        } catch (WebdavException e) {
            Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
        } catch (IOException e) {
            Log.e("Yandex.java", "IOException e.toString():" + e.toString());
        } catch (Exception e) {
            Log.e("Yandex.java", "Exception e.toString():" + e.toString());
        } finally {
            YandexTransportClient.shutdown(client);
        }
        if (fileObjList != null && fileObjList.size() > 0) {
            if (DBG) {
                Log.d("Yandex.java", "fileObjList.size():" + fileObjList.size());
            }
            returnFileObj = fileObjList.get(0);
        }
        return returnFileObj;
    }

    /**
     * Lists a remote folder in pages of 200 items. It never returns null. When the request fails,
     * the items gathered so far, possibly none, are returned.
     */
    private ArrayList<MsgObj.FileObj> childList(String dir, Credentials credentials) {
        if (DBG)
            Log.d("Yandex.java", "GetFolderList");
        YandexTransportClient client = null;
        List<ListItem> fileItemList = new ArrayList<ListItem>();
        ArrayList<MsgObj.FileObj> fileObjs = new ArrayList<MsgObj.FileObj>();
        try {
            client = YandexTransportClient.getInstance(mContext, credentials);
            client.getList(dir, 200, new com.yandex.disk.client.ListParsingHandler() {
                // The first item of every page is not collected, and the flag is set again in
                // onPageFinished so the next page skips its first item too.
                boolean ignoreFirstItem = true;
                int offset = 0;

                @Override
                public boolean handleItem(ListItem item) {
                    boolean isHasNext = false;
                    if (ignoreFirstItem) {
                        ignoreFirstItem = false;
                        isHasNext = false;
                    } else {
                        fileItemList.add(item);
                        isHasNext = true;
                    }
                    return isHasNext;

                }

                @Override
                public void onPageFinished(int itemsOnPage) {
                    ignoreFirstItem = true;
                    for (int i = 0; i < itemsOnPage; ++i) {
                        // fileItemList keeps growing across pages, so offset says where this
                        // page's items begin. It moves on by 200 only after a full page. With
                        // pages of 200 and then 37, the second call reads indices 200 to 236.
                        ListItem item = fileItemList.get(offset + i);
                        String nameString = item.getDisplayName();
                        String fullPathString = item.getFullPath();
                        boolean isDirectory = item.isCollection();
                        String mimeType = item.getContentType();
                        String fileParentPathString = null;
                        if (fullPathString != null) {
                            String[] split = fullPathString.split("/", -1);
                            if (null == split || 0 == split.length) {
                                fileParentPathString = null;
                            } else {
                                fileParentPathString = split[split.length - 1];
                                int index = fullPathString.lastIndexOf(fileParentPathString);
                                fileParentPathString = fullPathString.substring(0, index);
                            }
                        }
                        long createTime = item.getEtime() * 1000L;
                        long modifyTime = item.getLastUpdated();
                        long size = item.getContentLength();
                        MsgObj.FileObj fileObj = new MsgObj.FileObj(nameString, fileParentPathString, isDirectory,
                                size, modifyTime, isDirectory ? "DWR" : "-WR", false);
                        fileObj.setFileId(fullPathString);
                        fileObj.setCreateTime(createTime);
                        fileObj.setMimeType(mimeType);
                        fileObjs.add(fileObj);
                    }
                    if (itemsOnPage == 200) {
                        offset += 200;
                    }
                }
            });
        } catch (WebdavException e) {
            Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
        } catch (IOException e) {
            Log.e("Yandex.java", "IOException e.toString():" + e.toString());
        } catch (Exception e) {
            Log.e("Yandex.java", "Exception e.toString():" + e.toString());
        } finally {
            YandexTransportClient.shutdown(client);
        }
        return fileObjs;
    }

    /**
     * Probes writability by creating the "ganxin" subfolder. A folder that already existed is only
     * checked and left in place. One created here is deleted after a successful check. Any
     * exception gives false.
     */
    private boolean isFolderWritable(String fullPath) {
        boolean result = false;

        try {
            if (DBG)
                Log.d("Yandex.java", "download fullPath:" + fullPath);
            String path = fullPath + File.separator + "ganxin";
            if (DBG)
                Log.d("Yandex.java", "download path:" + path);

            File file = new File(path);
            if (file.exists()) {
                if (file.canWrite()) {
                    result = true;
                } else {
                    Log.e("Yandex.java", "111 download file.canWrite():" + file.canWrite());
                }
            } else {
                file.mkdirs();
                if (file.canWrite()) {
                    result = true;
                    if (DBG)
                        Log.d("Yandex.java", "download file.canWrite()");
                    file.delete();
                } else {
                    Log.e("Yandex.java", "download file.canWrite():" + file.canWrite());
                }
            }
        } catch (Exception e) {
            Log.e("Yandex.java", "download exception");
        }

        return result;
    }

    /**
     * Codes 5, 201 and 209 give 0, code 2 gives 2, and every other code gives 1.
     */
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("Yandex.java", "isRemovedByErrorCode errorCode:" + errorCode);
        int isRemoved = 1;
        switch (errorCode) {
            case 5:
            case 201:
            case 209:
                isRemoved = 0;
                break;
            case 2:
                isRemoved = 2;
                break;
        }
        return isRemoved;
    }

    /**
     * Takes only a String holding a JSON object. Null, a non-String, malformed JSON or a missing
     * "token" key all give null.
     */
    private String createYandexTokens(Object accountMsg) {
        Object returnAccountMsg = null;
        if (accountMsg == null) {
            return null;
        } else {
            returnAccountMsg = accountMsg;
            if (!(returnAccountMsg instanceof String)) {
                return null;
            }
        }
        String token = null;
        try {
            JSONObject tokenJson = new JSONObject((String) returnAccountMsg);
            if (tokenJson.has("token")) {
                token = (String) tokenJson.get("token");
            }
        } catch (JSONException e) {
            Log.d("Yandex.java", e.toString());
            e.printStackTrace();
        }
        return token;
    }
}
