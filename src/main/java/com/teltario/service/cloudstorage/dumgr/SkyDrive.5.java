package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperationException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class SkyDrive extends CloudBase{
	private static final boolean DBG = MgrLog.DBG;
	private SkyDriveIOTask mCurTask = null;
	/**
	 * A single thread, so queued download operations run one after another.
	 */
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    private void executeDownloadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient){
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if(DBG)Log.d("SkyDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
        if(DBG)Log.d("SkyDrive.java", "  time = " + System.currentTimeMillis());
        if(DBG)Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
        if(DBG)Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.fileId);
        if(DBG)Log.d("SkyDrive.java", "  url = " + task.taskInfo.getSrcPath());
        if(DBG)Log.d("SkyDrive.java", "  progress = " + task.taskInfo.getProgress());
        if(DBG)Log.d("SkyDrive.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
        if(DBG)Log.d("SkyDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        Log.d("SkyDrive.java", "executeDownloadFile fileName = "+task.taskInfo.getFileName());

        task.downloadOperation = new AsyncTask<Void,Long,Boolean>(){
            private long lastprocess = 0;
            // Stays 999 if nothing sets it, e.g. when the stream comes back null.
            int errorCode = 999;//unknown
            String errorMessage = "";

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                RandomAccessFile fout = null;
                BufferedOutputStream bos = null;
                ParcelFileDescriptor pfd = null;
                InputStream is = null;
                int bytesRead;
                long totalBytesRead = 0;
                try{
                    if(DBG)Log.d("SkyDrive.java","downloadOperation doInBackground start");
                    long progress = 0;
                    DocumentFile docFile = null;
                    // On external SD card the temp file is reached through document files and a
                    // content-resolver descriptor, not through a RandomAccessFile, so fout stays
                    // null on this path.
                    if (task.getGroup().isExternalSdcard()) {
                        File folderFile = constTmpFile.getParentFile();
                        if (!folderFile.exists()) {
                            createExternalSdcardFolders(folderFile);
                            DocumentFile folderDocumentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(folderFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG)Log.d("SkyDrive.java", "executeDownloadFile mimeType:" + mimeType);
                            docFile = folderDocumentFile.createFile(mimeType, constTmpFile.getName());

                        } else if (!constTmpFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG)Log.d("SkyDrive.java", "executeDownloadFile createFile mimeType:" + mimeType);
                            DocumentFile folderDocumentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(folderFile.getAbsolutePath());
                            docFile = folderDocumentFile.createFile(mimeType, constTmpFile.getName());
                        } else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFile.getAbsolutePath());
                        }
                        if (DBG)Log.d("SkyDrive.java", "executeDownloadFile docFile.getName():" + docFile.getName() + ", constTmpFile.getName():" + constTmpFile.getName());
                        // The document provider may give the created file a different name than
                        // the one asked for. The real name is saved into tmpPath and persisted, so
                        // the later move and the failure cleanup find the file actually written.
                        if (!docFile.getName().equals(constTmpFile.getName())) {
                            task.taskInfo.setTmpPath(constTmpFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                            Log.d("SkyDrive.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                            updateTaskInfo(task);
                        }
                        // Same rule as the local path: after more than three tries start from 0,
                        // otherwise resume from the document's current length.
                        if (task.taskInfo.tryCounter > 3) {
                            progress = 0;
                        } else {
                            progress = docFile.length();
                        }
                        if (DBG)Log.d("SkyDrive.java", "executeDownloadFile isExternalSdcard progress:" + progress);
                    }else {
                        File folderFile = constTmpFile.getParentFile();
                        if (!folderFile.exists()) {
                            folderFile.mkdirs();
                        }
                        fout = new RandomAccessFile(constTmpFile, "rw");
                        // After more than three counted tries, the offset is 0 and the whole file
                        // is fetched and written again from position 0.
                        if(task.taskInfo.tryCounter > 3){//re-download from scratch
                            progress = 0;
                            if(DBG)Log.d("SkyDrive.java", "downloadOperation download from scratch");
                        }else{//resume download
                            // Resuming uses the length of the existing temp file as the offset,
                            // and the write position is moved to its end.
                            progress = (long)fout.length();
                            fout.seek(progress);
                            if(DBG)Log.d("SkyDrive.java", "seek progress:"+progress+" task.taskInfo.progress:" + task.taskInfo.progress);
                        }
                    }

                    // Only the bytes still to fetch are checked against free space. The shift
                    // converts bytes to KiB, e.g. size 5,242,880 with 1,048,576 already on disk
                    // leaves 4,194,304 bytes, which is 4096.
                    long availSize = task.taskInfo.size - progress;
                    long availKBytes = availSize >> 10;
                    if(availKBytes > getAvailSpace(task.context,task.taskInfo.dstPath)){
                        errorCode = 3;
                        errorMessage = "insufficient storage";
                        Log.e("SkyDrive.java", "executeDownloadFile "+errorMessage);
                        // This early return is outside the stream's finally block, so the local
                        // file has to be closed here.
                        if(fout != null){
                            try{
                                fout.close();
                            }catch(Exception ex){/*dummy*/}
                        }
                        return false;
                    }

                    // progress is the starting offset of the request, so on resume only the
                    // missing tail is fetched.
                    LiveDownloadOperation operation = connectClient.download(task.taskInfo.getSrcPath(),progress);
                    if(DBG)Log.d("SkyDrive.java", "operation.getContentLength() : " + operation.getContentLength());
                    is = operation.getStream();
                    if(is != null){
                        try {
                            // Counting starts from the bytes already on disk, so published
                            // progress covers the whole file and not just this session.
                            totalBytesRead = (progress != 0) ? progress : totalBytesRead;
                            byte[] buffer = new byte[8192];
                            if (task.getGroup().isExternalSdcard()) {
                                pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                                // Writes start at the resume offset so new bytes follow the ones
                                // already in the document.
                                pfd.seekTo(progress);
                                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                                bos = new BufferedOutputStream(out);
                                while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0) {
                                    bos.write(buffer, 0, bytesRead);
                                    totalBytesRead += bytesRead;
                                    publishProgress(totalBytesRead, task.taskInfo.size);
                                    if (isCancelled()) {
                                        is.close();
                                        return false;
                                    }
                                }
                            } else {
                                while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1 ) {
                                    fout.write(buffer, 0, bytesRead);
                                    totalBytesRead += bytesRead;
                                    publishProgress(totalBytesRead, task.taskInfo.size);
                                    if (isCancelled()) {
                                        return false;
                                    }
                                }
                            }
                            if(DBG)Log.d("SkyDrive.java","nRead:" + bytesRead + " task.taskInfo.progress:" + task.taskInfo.progress + " task.taskInfo.size:" + task.taskInfo.size + ",total:" + totalBytesRead);

                        }finally{
                            if(is != null){
                                try{
                                    is.close();
                                }catch(Exception ex){/*dummy*/}
                            }
                            if(fout != null){
                                try{
                                    fout.close();
                                }catch(Exception ex){/*dummy*/}
                            }
                            // The buffered stream is closed before the descriptor so its remaining
                            // buffered bytes are flushed while the descriptor is still open.
                            if(bos != null){
                                try{
                                    bos.close();
                                }catch(IOException ex){/*dummy*/}
                            }
                            if(pfd != null){
                                try{
                                    pfd.close();
                                }catch(Exception ex){/*dummy*/}
                            }
                        }
                        result = true;
                    }
                    else {
                        if(DBG)Log.d("SkyDrive.java", "downloadOperation - inputStream is null");
                    }

                } catch(LiveOperationException ex){
                    Log.e("SkyDrive.java", ex.toString());
                    errorMessage = ex.getMessage();
                    try {
                        // The exception message is expected to be JSON with an "error" object
                        // holding "code" and "message". If it cannot be parsed, the code is 206
                        // and errorMessage keeps the raw message.
                        JSONObject jError = new JSONObject(ex.getMessage());

                        if (jError.has("error")) {
                            JSONObject jSubError = jError.optJSONObject("error");
                            if(DBG)Log.d("SkyDrive.java", "downloadOperation error:"+jSubError);
                            if (jSubError != null) {
                                errorMessage = jSubError.optString("message");
                                String code = jSubError.optString("code");
                                if(DBG)Log.d("SkyDrive.java", "downloadOperation code:"+code+" message:"+errorMessage);
                                errorCode = transformErrorCode(code);
                            }else{
                                if(DBG)Log.d("SkyDrive.java", "downloadOperation error == null");
                            }
                        }
                    } catch (Exception e) {
                        errorCode = 206;
                    }

                } catch(FileNotFoundException ex){
                    Log.e("SkyDrive.java", ex.toString());
                    errorCode = 201;
                    errorMessage = ex.getMessage();
                } catch(IOException ex){
                    Log.e("SkyDrive.java", ex.toString());
                    errorCode = 206;
                    errorMessage = ex.getMessage();
                } catch(Exception ex){
                    Log.e("SkyDrive.java", ex.toString());
                    errorCode = 999;
                    errorMessage = ex.getMessage();
                }
                if(DBG)Log.d("SkyDrive.java", "downloadOperation doInBackground return at " + System.currentTimeMillis());
                return result;
            }

            @Override
            protected void onCancelled(Boolean result) {
                Log.d("SkyDrive.java", "downloadOperation onCancelled at " + System.currentTimeMillis());
                // The counter is reset so the next run resumes from the partial file instead of
                // starting over.
                task.taskInfo.setTryCounter(0);
                super.onCancelled(result);
            }

            @Override
            protected void onProgressUpdate(Long... values) {

                if(task.isCancel()){
                    //shall we call a method here to clear user cancelled task?
                }
                else if(task.isPause()){

                }else{
                    long curProcess = values[0];
                    long totalSize = values[1];
                    // Runs on the main thread. mCurTask gets the same value as task.
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = task.taskInfo.progress;
                    // Throttles progress callbacks: a callback is sent once the download has
                    // advanced more than 1% of the total or more than 0x80000 (524,288) bytes
                    // since the last one, whichever comes first. For a 100 MiB file 1% is
                    // 1,048,576 bytes, so the 512 KiB limit fires first; for a 10 MiB file 1% is
                    // about 104,858 bytes.
                    if( curProcess - lastprocess > (totalSize * 0.01) || curProcess - lastprocess > 0x80000 ) {
                        sendOnTaskProcess(task.taskInfo, (long)totalSize, curProcess);
                        lastprocess = curProcess;
                    }
                    super.onProgressUpdate(values);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG)Log.d("SkyDrive.java", "downloadOperation onPostExecute result = " + result);
                // Cleared first, so the task no longer refers to a finished operation whatever
                // branch follows.
                task.downloadOperation = null;
                // Cancelled or paused tasks get no completion, retry or cleanup handling here.
                if(task.isCancel()){
                    //shall we call a method here to clear user cancelled task?
                }
                else if(task.isPause()){

                }else{
                    
                    if(result){//download succeeded
                        if(DBG)Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted start ------");
                        if(DBG)Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                        if(DBG)Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                        if(DBG)Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted end ------");
                        task.taskInfo.setTryCounter(0);
                        sendOnTaskProcess(task.taskInfo, (long)task.taskInfo.size, (long)task.taskInfo.size);

                        // The destination folder is created before the temp file is moved into it,
                        // through the document helper on external SD card.
                        File file = new File(task.taskInfo.getDstPath());
                        File folderFile = file.getParentFile();
                        if(!folderFile.exists()) {
                            if (task.getGroup().isExternalSdcard()) {
                                createExternalSdcardFolders(folderFile);
                            } else {
                                folderFile.mkdirs();
                            }
                        }
                        executeMoveTask(task, new File(task.taskInfo.getTmpPath()), file);

                    }else{//download failed
                        if(DBG)Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed start ------");
                        if(DBG)Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                        if(DBG)Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                        if(DBG)Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.getFileId());
                        if(DBG)Log.d("SkyDrive.java", "  errorcode = " + errorCode);
                        if(DBG)Log.d("SkyDrive.java", "  errorMsg = " + errorMessage);
                        if(DBG)Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed end ------");

                        // Result 0: the error ends the task, its temp file is deleted and the
                        // group is removed.
                        if(isRemovedByErrorCode(errorCode) == 0 ){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            File constTmpFileName = new File(task.taskInfo.getTmpPath());
                            boolean isSuccess;
                            if (task.getGroup().isExternalSdcard()) {
                                DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFileName.getAbsolutePath());
                                isSuccess = docFile.delete();
                            } else {
                                isSuccess = constTmpFileName.delete();
                            }
                            if (DBG)Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else if(isRemovedByErrorCode(errorCode) == 2){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }else{
                            // Any other result counts as a retry. The download resumes only while
                            // the network is connected and at most three tries have been counted;
                            // after that the error is recorded on the task.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if(DBG)Log.d("SkyDrive.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);

                            if(isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 3){
                                task.setStatus(6, false);
                                // The resume is keyed on mCurTask's id, not on the id of the task
                                // that just failed.
                                resume(mCurTask.taskInfo.taskId);
                            }else{
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            }
                        }
                    }
                    super.onPostExecute(result);
                }
            }

        };

        // All downloads run on one single-thread executor, so they run one at a time.
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
}
