package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;


    private DBProvider mDBProvider;

    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    /**
     * The one task currently being executed. It is replaced whenever a group finishes or is
     * removed.
     */
    private DropBoxIOTask mCurTask;

    /**
     * A single thread keeps database writes in the order they were queued.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Carries a per-group token. The cloud type comes from the enclosing DropBox instance.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup {

        private String token = null;


        public DropboxTaskInfoGroup(Context context, String groupId,
                                    String token) {
            super(context, DropBox.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    private boolean isResumeUpload(DropBoxIOTask task, long historySpeed) {
        if (DBG) {
            Log.d("DropBox.java", "isResumeUpload fileSize:" + task.taskInfo.size
                    + " historySpeed:" + historySpeed + " isNewTask" + task.taskInfo.isNewTask);
        }

        boolean result = true;
        ConnectivityManager connManager = null;
        if (task.context != null) {
            connManager = (ConnectivityManager) task.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connManager != null) {
            NetworkInfo.State wifiState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (historySpeed == 0) {
                // A new task under 50 MB (52,428,800 bytes) is not resumed when there is no speed
                // history and Wi-Fi is connected, or when the history speed is above 300. Every
                // other case returns true, including a missing context or ConnectivityManager.
                if (NetworkInfo.State.CONNECTED == wifiState && task.taskInfo.size < 50 * 1024 * 1024 && task.taskInfo.isNewTask) {
                    result = false;
                }
            } else if (historySpeed > 300 && task.taskInfo.size < 50 * 1024 * 1024 && task.taskInfo.isNewTask) {
                result = false;
            }
        }
        return result;
    }

    private void startNewTask(DropBoxIOTask task) {
        // Moves to the group's next task. Once the group is exhausted, the group is dropped and
        // the next group is started.
        if (task.getGroup().hasNext()) {
            if (DBG) {
                Log.d("DropBox.java", "startNewTask executeTask(mCurTask)");
            }
            TaskInfo mTaskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new DropBoxIOTask(task.context,
                    (DropBoxTaskInfo) mTaskInfo);

            executeTask(mCurTask, true);
        } else {
            if (DBG) {
                Log.d("DropBox.java", "startNewTask removeGroupAndStartNewOne task.getGroup():" + task.getGroup());
            }
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    private void removeGroup(DropboxTaskInfoGroup group) {
        if (DBG) Log.d("DropBox.java", "----- [removeGroup] start ------");
        if (DBG)
            Log.d("DropBox.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
        if (DBG) Log.d("DropBox.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
        // Net type 1 groups live in mOnlyWifiGroupsList and all others in mTaskInfoGroupsList, so
        // removal must use the same split.
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }


        // Database cleanup is queued on the single-thread executor, so it runs off the caller's
        // thread and in submission order after earlier queued writes. Unlike
        // removeGroupAndStartNewOne, this does not start another task.
        mAddTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());

            }


        });


        if (DBG)
            Log.d("DropBox.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());

        if (DBG) Log.d("DropBox.java", "----- [removeGroup] end ------");
    }

    private void removeGroupAndStartNewOne(DropboxTaskInfoGroup group) {
        if (DBG) Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] start ------");
        if (DBG) Log.d("DropBox.java", "  group.getId() = " + group.getUuid());
        if (DBG) Log.d("DropBox.java", "  group.getNetType() = " + group.getNetType());
        if (DBG) Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] end ------");
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }

        mAddTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());

            }


        });

        if (DBG) Log.d("DropBox.java", "group.currentTask().isError():" + group.currentTask().isError());


        // Cancel only when the running task belongs to the removed group and that group's current
        // task has failed. Otherwise the running task is left alone before it is replaced below.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {

            if (DBG) Log.d("DropBox.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();

        }

        if (DBG)
            Log.d("DropBox.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());

        // The next group is taken from the list with the same net type as the removed group,
        // falling back to the other list. A paused task becomes mCurTask but is not started.
        // mCurTask is null once both lists are empty.
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                DropboxTaskInfoGroup as = mOnlyWifiGroupsList.get(0);
                mCurTask = new DropBoxIOTask(as.getContext(), (DropBoxTaskInfo) as.currentTask());
                if (DBG) Log.d("DropBox.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                DropboxTaskInfoGroup as = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(as.getContext(), (DropBoxTaskInfo) as.currentTask());
                if (DBG) Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                DropboxTaskInfoGroup as = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(as.getContext(), (DropBoxTaskInfo) as.currentTask());
                if (DBG) Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                DropboxTaskInfoGroup as = mOnlyWifiGroupsList.get(0);
                mCurTask = new DropBoxIOTask(as.getContext(), (DropBoxTaskInfo) as.currentTask());
                if (DBG) Log.d("DropBox.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }

        if (DBG) Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] end ------");
    }

    private void updateDirectory(final DropBoxIOTask task, final String fileId) {
        // Only tasks after the current progress index are checked, and only direct children
        // (parent path equal to this folder's source path) are redirected to the created folder's
        // id. Deeper levels are redirected when their own parent folder finishes.
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); ++i) {
            final DropBoxTaskInfo item = (DropBoxTaskInfo) task.getGroup().getChildAt(i);
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {

                item.setDstPath(fileId);
                item.setFileId(fileId);

                // The in-memory task is changed at once. Its stored dst path is written later on
                // the executor.
                mAddTaskExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileId);

                    }


                });
            }

        }
    }

    private void updateTaskDstPath(DropBoxTaskInfo item, String dstPath) {
        if (mDBProvider != null) {

            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[]{item.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            // Zero updated rows means no stored row has this task_id, and that is only logged.
            // Nothing is written when mDBProvider is null.
            int d = mDBProvider.update("dropbox_resume_table", values, selection, selectionArgs);
            if (d == 0) {
                Log.e("DropBox.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
            }
        }
    }

    private void executeTask(DropBoxIOTask task, boolean isShowToast) {
        if (DBG) {
            Log.d("DropBox.java", "----- [executeTask] start ------");
            Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
            Log.d("DropBox.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("DropBox.java", "  netType = " + task.getGroup().getNetType());
            Log.d("DropBox.java", "----- [executeTask] end ------");
        }

        try {
            // task type 1 is upload, 0 is download; net type 1 means Wi-Fi only
            if (task.taskInfo.getTaskType() == 1) {
                // A Wi-Fi-only task without Wi-Fi is not started and stays current. It only shows
                // a toast when isShowToast is set. Other task types are ignored.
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
        } catch (Exception exception) {

        }
    }

    private ArrayList<DropBoxTaskInfo> expandFiles(final DropboxAPI<AndroidAuthSession> mApi,
                                                    MsgObj.FileObj[] copyFileObj, final String targetFolder, DropboxTaskInfoGroup group)
            throws DropboxServerException, DropboxUnlinkedException, DropboxIOException, Exception {
        final ArrayList<DropBoxTaskInfo> taskInfos = new ArrayList<>();
        final List<DropboxAPI.Entry> filesEntry = new ArrayList<DropboxAPI.Entry>();

        // The first file's parent is used as the common prefix for every selected file, so all
        // files are expected to share one parent. An empty array throws here.
        final String srcDst = copyFileObj[0].getFileParentPath();

        for (MsgObj.FileObj fileObj : copyFileObj) {
            if (DBG) Log.d("DropBox.java", "fileObj path : " + fileObj.getFullPath());
            DropboxAPI.Entry fileEntry = mApi.metadata(fileObj.getFullPath(), 0, null, true, null);
            filesEntry.add(fileEntry);
        }
        return expandFiles(mApi, filesEntry, taskInfos, targetFolder, srcDst, group);

    }

    private List<DropboxAPI.Entry> childList(final DropboxAPI<AndroidAuthSession> mApi, final String filePath)
            throws DropboxServerException, DropboxUnlinkedException, DropboxIOException, Exception {
        DropboxAPI.Entry fileEntry = mApi.metadata(filePath, 0, null, true, null);
        List<DropboxAPI.Entry> fileList = fileEntry.contents;
        return fileList;
    }

    private ArrayList<DropBoxTaskInfo> expandFiles(final DropboxAPI<AndroidAuthSession> mApi,
                                                   final List<DropboxAPI.Entry> filesEntry, final ArrayList<DropBoxTaskInfo> taskInfos, final String parentPath,
                                                   final String srcDst, DropboxTaskInfoGroup group) throws DropboxServerException, DropboxUnlinkedException,
            DropboxIOException, Exception {
        if (DBG) Log.d("DropBox.java", "expandFiles 2");
        // A null or empty list adds nothing. This also covers childList on an entry whose contents
        // are null.
        if (filesEntry != null && filesEntry.size() > 0) {
            if (DBG) Log.d("DropBox.java", "expandFiles filesEntry.size():" + filesEntry.size());
            for (DropboxAPI.Entry entry : filesEntry) {
                // Paths keep their layout below srcDst: the srcDst prefix is cut from entry.path
                // and the rest is appended to parentPath after a slash. Every entry path must
                // start with srcDst, or the cut lands in the wrong place or throws when the path
                // is shorter.
                String path = parentPath + "/" + entry.path.substring(srcDst.length());

                DropBoxTaskInfo newTaskInfo = new DropBoxTaskInfo(0, group);
                newTaskInfo.setLastModifidTime(entry.modified);
                newTaskInfo.setFileName(entry.fileName());
                newTaskInfo.setFileId("");
                newTaskInfo.setDstPath(path);
                newTaskInfo.setDirectory(entry.isDir);
                newTaskInfo.setSrcPath(entry.path);
                if (!entry.isDir) {
                    newTaskInfo.setSize(entry.bytes);
                }
                taskInfos.add(newTaskInfo);

                if (DBG)
                    Log.d("DropBox.java", "entry.fileName():" + entry.fileName() + " path:" + path + " entry.isDir:" + entry.isDir);

                if (entry.isDir) {
                    // Recursion passes the same parentPath and srcDst, so nested entries are still
                    // placed relative to the top of the selection. A folder's task is added before
                    // its children, and updateDirectory relies on that order.
                    expandFiles(mApi, childList(mApi, entry.path), taskInfos, parentPath, srcDst, group);
                }
            }

        }
        return taskInfos;
    }

    private boolean isFolderWritable(String fullPath) {
        boolean downloadable = true;
        try {
            if (DBG) Log.d("DropBox.java", "download fullPath:" + fullPath);
            // Writability is probed by creating a subfolder and checking canWrite, then deleting
            // it. If mkdirs fails, canWrite on the missing path is false, so the result is false.
            String path = fullPath + File.separator + "ganxin";
            if (DBG) Log.d("DropBox.java", "download path:" + path);
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                if (file.canWrite()) {
                    if (DBG) Log.d("DropBox.java", "download file.canWrite()");
                    file.delete();
                } else {
                    downloadable = false;
                    Log.e("DropBox.java", "download file.canWrite():" + file.canWrite());
                }
            } else if (!file.canWrite()) {
                downloadable = false;
                Log.e("DropBox.java", "download !file.canWrite()");
            }
        } catch (Exception e) {
            Log.e("DropBox.java", "download exception");
            downloadable = false;
        }
        return downloadable;
    }
}
