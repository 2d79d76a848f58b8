package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<>();
    private ArrayList<HomeCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();
    /**
     * Both executors are single-threaded, so group database removals run in submission order and
     * copies run one at a time, apart from each other.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private HomeCloudIOTask mCurTask;

    final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public HomeCloudTaskInfoGroup(Context context, String id, String token) {
            super(context, HomeCloud.this.getCloudType(), id);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * Copies the cached file at cachePath to the task's destination on mIOTaskExecutor, choosing a
     * free name on a clash and reporting progress, success or an error code back to the task.
     */
    private void executeCopyTask(final HomeCloudIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean result = false;
                // The byte size is shifted right by 10 to count 1024-byte units, e.g. 5,242,880
                // bytes becomes 5120, and is compared directly with getAvailSpace, so both must
                // use the same unit.
                long fileSize = task.taskInfo.size >> 10;
                long availSize = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (fileSize > availSize) {
                    Log.e("HomeCloud.java", "executeCopyTask insufficient storage");
                    result = false;
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return result;
                }
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                ParcelFileDescriptor pfd = null;
                if (dstFile.exists()) {
                    // pick the next free file name beside the existing one
                    String newname = FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath());
                    dstFile = new File(newname);
                    // The next available name can itself exist, so keep stepping until a name is
                    // free.
                    while (dstFile.exists()) {
                        newname = FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath());
                        dstFile = new File(newname);
                    }
                    Log.d("HomeCloud.java", "executeCopyTask dstFile.getName():" + dstFile.getName());

                    MsgObj.FileObj[] copyfiles = task.taskInfo.getCopyfile();
                    if(copyfiles != null) {
                        for(MsgObj.FileObj f : copyfiles) {
                            // Only the entry for this task's file takes the new name, so the
                            // reported copy list matches what is written.
                            if(f.getFileId().equals(task.taskInfo.getFileId())){
                                if(DBG) {
                                    Log.d("HomeCloud.java", "executeCopyTask equals");
                                }
                                f.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfiles);
                    }
                }
                // The final path and name are stored before any writing, so later progress and
                // results refer to the renamed file.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());

                File dstFileParent = dstFile.getParentFile();
                DocumentFile docFile = null;
                // External SD card destinations are created and opened through SAF DocumentFile,
                // not through java.io.File.
                if(task.getGroup().isExternalSdcard()) {
                    try {
                        if(!dstFileParent.exists()){
                            createExternalSdcardFolders(dstFileParent);
                            DocumentFile dstFileParentDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFileParent.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("HomeCloud.java", "executeCopyTask mimeType:" + mimeType);
                            }
                            docFile = dstFileParentDoc.createFile(mimeType, dstFile.getName());
                        }else if(!dstFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("HomeCloud.java", "executeCopyTask createFile mimeType:" + mimeType);
                            }
                            DocumentFile dstFileParentDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFileParent.getAbsolutePath());
                            docFile = dstFileParentDoc.createFile(mimeType, dstFile.getName());
                        }else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }

                        if (DBG) {
                            Log.d("HomeCloud.java", "executeCopyTask docFile.getName():" + docFile.getName() + ", dstFile.getName():" + dstFile.getName());
                        }
                        // the SAF provider may have renamed the new file
                        if (!docFile.getName().equals(dstFile.getName())) {
                            // Keep the parent directory but take the provider's name, then persist
                            // it with updateTaskInfo.
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                            Log.d("HomeCloud.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    }catch (Exception e) {
                        Log.e("HomeCloud.java", "executeCopyTask Exception:" + e.toString());
                    }
                }
                else{
                    // The mkdirs result is ignored; if the folder cannot be made, opening the
                    // output fails with error code 104.
                    dstFileParent.mkdirs();
                }

                try {
                    in = new BufferedInputStream(new FileInputStream(srcFile));
                    if(task.getGroup().isExternalSdcard()) {
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                        out = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    }else {
                       out = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }
                    byte[] buf = new byte[32768];
                    long downloadLen = 0;
                    // Progress totals come from the cache file's length, while the final report in
                    // onPostExecute uses taskInfo.size.
                    long totalLen = srcFile.length();
                    int len = -1;
                    // Cancellation is checked once per 32 KB chunk. After a cancel, AsyncTask
                    // calls onCancelled instead of onPostExecute, so this result is not delivered.
                    while ((len = in.read(buf)) != -1 && !isCancelled()) {
                        out.write(buf, 0, len);
                        downloadLen += len;
                        publishProgress(downloadLen, totalLen);
                    }
                    out.flush();
                    result = true;
                } catch (FileNotFoundException ex) {
                    Log.e("HomeCloud.java", ex.toString());
                    errorCode = 104;
                    errorString = ex.getMessage();
                } catch (IOException ex) {
                    Log.e("HomeCloud.java", ex.toString());
                    errorCode = 206;
                    errorString = ex.getMessage();
                } catch (Exception ex) {
                    Log.e("HomeCloud.java", ex.toString());
                    errorCode = 999;
                    errorString = ex.getMessage();
                } finally {
                    // out is closed before pfd because on the SAF path out writes through pfd's
                    // descriptor.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress from a cancelled or paused task is dropped, and taskInfo.progress is
                // left unchanged.
                if (task.isCancel() || task.isPause()) return;
                // Example: with a 10 MiB total, 1% is about 104,858 bytes and triggers first. With
                // a 100 MiB total, 1% is 1,048,576 bytes, so the 512 KB limit triggers first.
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                // report only after 1% of the total or 512 KB of progress
                if(curProcess - lastProcess > (double)values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                    if (!isCancelled()) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    }
                    // lastProcess moves only when a report is sent, so small steps add up until a
                    // threshold is passed.
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("HomeCloud.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("HomeCloud.java", "  cachePath = " + cachePath);
                    Log.d("HomeCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("HomeCloud.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared before the cancel and pause check, so a finished operation is never left
                // on the task.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) return;
                if (result) {
                    // A last report at the full size is sent because throttling can skip the final
                    // chunks.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    // Status 5 marks success and 6 failure. The error code and message are set
                    // before the status so they are present when the status is applied.
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Groups with net type 1 are kept only in mOnlyWifiGroupsList and all others in
     * mTaskInfoGroupsList, so removal must use the matching list. Database cleanup is queued on
     * mAddTaskExecutor, while the in-memory removal happens at once.
     */
    private void removeGroup(final HomeCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d("HomeCloud.java", "----- [removeGroup] start ------");
            Log.d("HomeCloud.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
                ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("HomeCloud.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
        }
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

        if (DBG) {
            Log.d("HomeCloud.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
                ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("HomeCloud.java", "----- [removeGroup] end ------");
        }
    }


    /**
     * Removes the group like removeGroup, cancels the running task if it belongs to this group and
     * failed, then makes the first remaining group's current task the new mCurTask.
     */
    private void removeGroupAndStartNewOne(final HomeCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d("HomeCloud.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("HomeCloud.java", "  group.getId() = " + group.getUuid());
            Log.d("HomeCloud.java", "  group.getNetType() = " + group.getNetType());
            Log.d("HomeCloud.java", "----- [removeGroupAndStartNewOne] end ------");
        }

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

        if(DBG){
            Log.d("HomeCloud.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        // The running task is cancelled only when it belongs to the removed group and that group's
        // current task is in error.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()){
            if(DBG){
                Log.d("HomeCloud.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }

        if(DBG)Log.d("HomeCloud.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        // prefer a group of the same network type as the removed one
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                HomeCloudTaskInfoGroup tempGroup = mOnlyWifiGroupsList.get(0);
                // A new HomeCloudIOTask wraps the group's current task info. If paused, it still
                // becomes mCurTask but is not started, and onNetworkConnection also skips it while
                // it stays paused.
                mCurTask = new HomeCloudIOTask(tempGroup.getContext(), (HomeCloudTaskInfo) tempGroup.currentTask());
                if (DBG) {
                    Log.d("HomeCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                HomeCloudTaskInfoGroup tempGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(tempGroup.getContext(), (HomeCloudTaskInfo) tempGroup.currentTask());
                if (DBG) {
                    Log.d("HomeCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                // With no groups left, mCurTask is cleared so onNetworkConnection has nothing to
                // resume.
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                HomeCloudTaskInfoGroup tempGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(tempGroup.getContext(), (HomeCloudTaskInfo) tempGroup.currentTask());
                if (DBG) {
                    Log.d("HomeCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                HomeCloudTaskInfoGroup tempGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(tempGroup.getContext(), (HomeCloudTaskInfo) tempGroup.currentTask());
                if (DBG) {
                    Log.d("HomeCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask,true);
                }
            } else {
                mCurTask = null;
            }
        }
        if (DBG) {
            Log.d("HomeCloud.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    @Override
    void onNetworkConnection() {
        // The check and the restart run on the main thread.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                // Only an idle task is resumed: not cancelled, paused, running, or waiting for
                // permission.
                if (mCurTask != null &&
                        !mCurTask.isCancel() &&
                        !mCurTask.isPause() &&
                        !mCurTask.isRunning() &&
                        !mCurTask.isGetPermission()) {
                    Log.d("HomeCloud.java", "in onNetworkConnection,resume task.");
                    executeTask(mCurTask, false);
                }
            }
        });
    }

}
