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

/**
 * Keeps cloud tasks in groups, split by network type, and moves or copies finished files into
 * place.
 */
public class AsusWebStorage extends CloudBase {
    private final static boolean DBG = MgrLog.DBG;

    private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<>();

    /**
     * Holds groups whose net type is 1; all other groups go in mTaskInfoGroupsList, as removeGroup
     * shows.
     */
    private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();
    /**
     * Single thread, so the database removals queued here run one at a time in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Single thread, so move and copy jobs never write to disk at the same time and finish in the
     * order they were queued.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Inner class so the group takes its cloud type from the enclosing AsusWebStorage; it also
     * keeps the token given at construction.
     */
    final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AsusWebStorageTaskInfoGroup(Context context, String uuid, String token) {
            super(context, AsusWebStorage.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * Moves oriFile to dstFile by trying a rename first and falling back to copy then delete. If
     * dstFile is taken, a free name is picked and written back into the task info.
     */
    private void executeMoveTask(final AsusWebStorageIOTask task, final File oriFile, File dstFile) {
        AsyncTask<File, Void, Boolean> moveOperation = new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                if (destFile.exists()) {
                    // One call may still return a name that exists, so the loop keeps asking until
                    // the name is free.
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }

                    Log.d("AsusWebStorage.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    // Keep the new file name in the matching copyfile entry.
                    MsgObj.FileObj[] copyfileObjs = task.taskInfo.getCopyfile();
                    if(copyfileObjs != null) {
                        for(MsgObj.FileObj fileObj : copyfileObjs) {
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if(DBG) Log.d("AsusWebStorage.java", "executeMoveTask equals");
                                fileObj.setFileName(destFile.getName());
                            }

                        }
                        task.taskInfo.setCopyfile(copyfileObjs);
                    }
                }

                // Set before the rename so the cache entry written in onPostExecute uses the final
                // path, including a changed name.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                boolean renameSuccess = false;
                // On the external sdcard the rename goes through the SAF document, and renameTo
                // there takes only the new name, not a path.
                if(task.getGroup().isExternalSdcard()) {
                    DocumentFile documentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    renameSuccess = documentFile.renameTo(destFile.getName());

                } else {
                    renameSuccess = oriFile.renameTo(destFile);
                }

                if(DBG) Log.d("AsusWebStorage.java", "executeMoveTask renameSuccess:" + renameSuccess);

                if (renameSuccess) {
                    return true;
                }

                // File.renameTo fails across file systems, among other cases; the content is then
                // copied instead.
                boolean copySuccess = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());

                if (copySuccess) {
                    // A failed or throwing delete is only logged; the move still counts as done,
                    // so the source may remain.
                    boolean isDelete = false;
                    try {
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile documentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                            isDelete = documentFile.delete();
                        } else {
                            isDelete = oriFile.delete();
                        }

                        if (DBG)
                            Log.d("AsusWebStorage.java", "executeMoveTask isDelete:" + isDelete);
                    } catch (Exception e) {

                    }

                    return true;
                } else {
                    // 206 is the same code used for an IOException during a copy.
                    errorCode = 206;
                    errorString = "copy error!";
                    return false;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AsusWebStorage.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("AsusWebStorage.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("AsusWebStorage.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                // A cancelled or paused task keeps its current status; no cache entry is written.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if(DBG) Log.d("AsusWebStorage.java", " result:" + result);

                if (result) {
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
                            task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(),
                            task.getGroup().isExternalSdcard());

                    task.taskInfo.setFileName(destFile.getName());

                    // Status 5 on success, 6 on failure; startNewTask follows only on success.
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);

                    //ERROR HANDLE
                    task.setStatus(6, true);

                }
            }
        };

        moveOperation.executeOnExecutor(mIOTaskExecutor, dstFile);

    }


    /**
     * Copies the file at cachePath to the task's dstPath, with a free space check, name collision
     * handling and throttled progress reports.
     */
    private void executeCopyTask(final AsusWebStorageIOTask task, final String cachePath) {

        AsyncTask<Void, Long, Boolean> copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private long curProcess = 0;
            private long lastProcess = 0;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(Void... params) {

                // Shifting by 10 divides by 1024, e.g. 5,242,880 bytes gives 5120; this is the
                // value compared with getAvailSpace.
                long taskLenth = task.taskInfo.size >> 10;
                long storageSize = getAvailSpace(task.context, task.taskInfo.dstPath);

                if (taskLenth > storageSize) {
                    // Task failed, there is no disk space available.
                    Log.e("AsusWebStorage.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }

                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());

                if (dstFile.exists()) {
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while (dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("AsusWebStorage.java","executeCopyTask dstFile.getName():" + dstFile.getName());
                    // Keep the new file name in the matching copyfile entry.
                    MsgObj.FileObj[] copyfileObjs = task.taskInfo.getCopyfile();
                    if(copyfileObjs != null) {
                        for(MsgObj.FileObj fileObj : copyfileObjs) {
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if(DBG) Log.d("AsusWebStorage.java", "executeCopyTask equals");
                                fileObj.setFileName(dstFile.getName());
                            }

                        }
                        task.taskInfo.setCopyfile(copyfileObjs);
                    }
                }

                // Both path and name follow a dstFile that was renamed above.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());

                DocumentFile doc = null;
                File parentFile = dstFile.getParentFile();

                // On the external sdcard the target is created through SAF; otherwise only the
                // parent folders are made and FileOutputStream creates the file.
                if(task.getGroup().isExternalSdcard()) {
                    try {
                        if(!parentFile.exists()) {
                            //if parentFile not exist, create it
                            createExternalSdcardFolders(parentFile);       //Create external sdcard folder
                            DocumentFile parent = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);

                            if(DBG) Log.d("AsusWebStorage.java","executeCopyTask mimeType:" + mimeType);
                            doc = parent.createFile(mimeType, dstFile.getName());
                        } else if (!dstFile.exists()) {
                            //if the file doesn't exist, create a doc
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG) Log.d("AsusWebStorage.java","executeCopyTask createFile mimeType:" + mimeType);
                            DocumentFile parent = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            doc = parent.createFile(mimeType, dstFile.getName());
                        } else {
                            //if file exist.get it
                            doc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }

                        if(DBG) Log.d("AsusWebStorage.java","executeCopyTask docFile.getName():" + doc.getName() + ", dstFile.getName():" + dstFile.getName());
                        // The document may exist under another name than asked; dstPath then
                        // follows the document's name, while the task's file name keeps dstFile's.
                        if(!doc.getName().equals(dstFile.getName())) {
                            // The document got another name; follow it.
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + doc.getName());
                            Log.d("AsusWebStorage.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        // Errors here are only logged. doc may then still be null, and opening its
                        // descriptor below throws into the generic catch, ending with code 999.
                        Log.e("AsusWebStorage.java", "executeCopyTask Exception:" + e.toString());
                    }
                } else {
                    parentFile.mkdirs();
                }

                BufferedInputStream iStream = null;
                BufferedOutputStream oStream = null;
                ParcelFileDescriptor pfd = null;

                try {
                    iStream = new BufferedInputStream(new FileInputStream(srcFile));
                    if(task.getGroup().isExternalSdcard()) {
                        // The descriptor backs oStream, so it is closed after the stream in
                        // finally.
                        pfd = task.context.getContentResolver().openFileDescriptor(doc.getUri(), "rw");
                        oStream = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    } else {
                        oStream = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }

                    // 32 << 10 gives a 32,768-byte buffer.
                    byte[] buffer = new byte[32 << 10];
                    long process = 0;
                    long total = srcFile.length();
                    int len;
                    while ((len = iStream.read(buffer)) != -1) {
                        // cancel or pause
                        if (this.isCancelled()) break;

                        oStream.write(buffer, 0, len);
                        process += len;

                        publishProgress(process, total);
                    }

                    // Also reached after the cancel break; AsyncTask then calls onCancelled
                    // instead of onPostExecute, so this true is not acted on.
                    oStream.flush();
                    return true;
                } catch (FileNotFoundException ex) {
                    Log.e("AsusWebStorage.java", ex.toString());
                    errorCode = 104;
                    errorString = ex.getMessage();
                } catch (IOException iOEx) {
                    Log.e("AsusWebStorage.java", iOEx.toString());
                    errorCode = 206;
                    errorString = iOEx.getMessage();
                } catch (Exception ex) {
                    Log.e("AsusWebStorage.java", ex.toString());
                    errorCode = 999;
                    errorString = ex.getMessage();
                } finally {
                    if (iStream != null) {
                        try {
                            iStream.close();
                        } catch (Exception e) {
                        }
                        iStream = null;
                    }
                    if (oStream != null) {
                        try {
                            oStream.close();
                        } catch (Exception e) {
                        }
                        oStream = null;
                    }

                    if(pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception e) {

                        }
                        pfd = null;
                    }
                }

                // Only reached after one of the catches, each of which sets errorCode and
                // errorString.
                return false;
            }

            @Override
            protected void onProgressUpdate(Long... values) {


                if (task.isCancel() || task.isPause()) return;

                curProcess = values[0];
                if(DBG) Log.d("AsusWebStorage.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                task.taskInfo.progress = curProcess;
                // Report when progress grew by more than 1% of the total or more than 512 KiB,
                // whichever comes first. For a 10,000,000-byte file 1% is 100,000 bytes, so that
                // rule fires; for 100,000,000 bytes the 524,288-byte limit fires first.
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > (512 << 10)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {

                if (DBG) {
                    Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AsusWebStorage.java", "  cachePath = " + cachePath);
                    Log.d("AsusWebStorage.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared before the cancel check so the task never keeps a reference to a
                // finished operation.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    // Sent on every success because the throttle in onProgressUpdate may have
                    // skipped the last chunk.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    //ERROR HANDLE
                    task.setStatus(6, true);
                }

            }



        };

        task.copyOperation = copyOperation;
        copyOperation.executeOnExecutor(mIOTaskExecutor);
    }



    /**
     * Drops the group at once from the list matching its net type; the database rows are removed
     * later on the background executor.
     */
    private void removeGroup(final AsusWebStorageTaskInfoGroup group) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [removeGroup] start ------");
            Log.d("AsusWebStorage.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("AsusWebStorage.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
        }

        if(group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }

        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Group row first, then its tasks, both on mAddTaskExecutor so they stay ordered
                // with other queued database work.
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        if (DBG) {
            Log.d("AsusWebStorage.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("AsusWebStorage.java", "----- [removeGroup] end ------");
        }
    }


}
