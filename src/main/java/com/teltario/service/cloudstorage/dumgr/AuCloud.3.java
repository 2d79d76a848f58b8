package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Upload manager for one cloud type. Groups are kept in two lists: Wi-Fi-only groups and all
 * others. Tasks in a group run one after another, and mCurTask holds the one running now.
 */
public class AuCloud extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    private static final String TAG = "AuCloud.java";
    private ExecutorService mIOTaskExecutor;
    private ExecutorService mAddTaskExecutor;
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    private AuCloudIOTask mCurTask = null;

    /**
     * A group carries the bearer token that every upload in it sends in its Authorization header.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, AuCloud.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Every failure path marks the task status 6 and removes its group so the next group starts.
     * The only exception is an unexpected upload error code, which keeps the group.
     */
    private void executeUploadTask(final AuCloudIOTask task) {
        String mimeType = getMimeType(task.taskInfo.getSrcPath());
        if (!isShouldUpload( mimeType)) {
            Log.e(TAG, "executeUploadTask, The specified extension or file format cannot be uploaded!");
            task.taskInfo.setErrorCode(5);
            task.taskInfo.setErrorMsg("The specified extension or file format cannot be uploaded!");
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();
        Log.d(TAG,"executeUploadTask desPath:" + desPath + " getSrcPath:" + task.taskInfo.getSrcPath() + ",fileName:" + task.taskInfo.getFileName() );
        // The stored progress can never exceed the file size. A file that shrank since the
        // progress was saved ends in error 104 below.
        if (file != null && file.exists() && file.length() >= task.taskInfo.progress) {
            if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
                Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
                // This path reports state 2 without setting a task status, then moves on to the
                // next group.
                sendOnTaskStateChanged( task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
            }else{
                task.setStatus(1, true);
                task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
                    // These are written on the background thread and read in onPostExecute on the
                    // main thread, hence volatile.
                    private volatile int errorCode;
                    private volatile String errorString;
                    private  volatile  String fileId;
                    // Touched only in onProgressUpdate, which runs on the main thread.
                    private long curProcess = 0;
                    private long lastProcess = 0;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean result = false;
                        InputStream in = null;
                        DataOutputStream out = null;
                        HttpsURLConnection con = null;
                        InputStream in2 = null;

                        String urlstr = "https://au-cloud-api.auone.jp/v1/service";
                        try {
                            if(DBG) Log.d(TAG, "uploadOperation urlstr:" + urlstr);
                            URL url = new URL(urlstr);
                            SSLContext sslcontext;
                            // Default trust managers validate the server certificate chain
                            try {
                                sslcontext = SSLContext.getInstance("SSL");
                                sslcontext.init(null, null, new SecureRandom());
                            } catch (Exception ec) {
                                // Wrapping the failure sends it to the IOException handler, so it
                                // reports 206 instead of 999.
                                throw new IOException(ec);
                            }

                            con = (HttpsURLConnection) url.openConnection();
                            con.setSSLSocketFactory(sslcontext.getSocketFactory());
                            con.setRequestProperty("Authorization", "Bearer " + task.getGroup().getToken());
                            con.setDoInput(true);
                            con.setDoOutput(true);
                            con.setUseCaches(false);
                            con.setRequestMethod("POST");
                            con.setRequestProperty("Connection", "Keep-Alive");
                            con.setRequestProperty("Charset", "UTF-8");
                            // This boundary must match, character for character, every delimiter
                            // written into the body below.
                            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "__boundary_au_smart_cloud_media_data__");

                            // Chunked mode streams the body in 1 MiB chunks. No Content-Length is
                            // needed and the file is never held in memory whole.
                            con.setChunkedStreamingMode(1024 * 1024);

                            // All request headers must be set before this call. They cannot change
                            // once connected.
                            con.connect();

                            out = new DataOutputStream(con.getOutputStream());
                            // Each part is a delimiter line, a Content-Disposition line, a blank
                            // line, the value, then CRLF. The parts are method, format,
                            // media_title and media_data.
                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
                            out.writeBytes("Content-Disposition: form-data; name=\"method\"" + "\r\n");
                            out.writeBytes("\r\n");
                            // writeBytes keeps only the low byte of each char, so values that may
                            // hold non-ASCII text go through getBytes("utf-8") instead.
                            out.write("auone.photoapi.media.upload".getBytes("utf-8"));
                            out.writeBytes("\r\n");
                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
                            out.writeBytes("Content-Disposition: form-data; name=\"format\"" + "\r\n");
                            out.writeBytes("\r\n");
                            out.write("json".getBytes("utf-8"));
                            out.writeBytes("\r\n");

                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
                            out.writeBytes("Content-Disposition: form-data; name=\"media_title\"" + "\r\n");
                            out.writeBytes("\r\n");
                            out.write(task.taskInfo.fileName.getBytes("utf-8"));

                            out.writeBytes("\r\n");
                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
                            out.writeBytes("Content-Disposition: form-data; name=\"media_data\";filename=" + "\"" + task.taskInfo.fileName + "\"" + "\r\n");

                            // The blank line ends the file part's headers. The raw file bytes
                            // follow directly.
                            out.writeBytes("\r\n");
                            int read = 0;
                            byte[] bytes = new byte[1024 * 8];
                            long totalLen = 0;
                            in = new FileInputStream(task.taskInfo.srcPath);
                            while ((read = in.read(bytes)) != -1) {
                                out.write(bytes, 0, read);
                                totalLen += read;
                                out.flush();

                                // Closing both streams makes the next read throw, so the loop ends
                                // through the IOException handler. A cancelled AsyncTask then gets
                                // onCancelled, not onPostExecute.
                                if (isCancelled()) {
                                    if (DBG) Log.d(TAG, "upload task is cancelled!");
                                    in.close();
                                    out.close();
                                } else {
                                    // updateProgress
                                    publishProgress(totalLen,  task.taskInfo.size);
                                }
                            }

                            out.writeBytes("\r\n");
                            // The trailing "--" marks the end of the multipart body.
                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "--" + "\r\n");

                            in.close();
                            out.flush();
                            out.close();

                            // This waits for the server's reply. An HTTP error status makes it
                            // throw an IOException, which reports 206.
                            in2 = con.getInputStream();
                            if (DBG) Log.d(TAG, "begin to analyze the response stream!");
                            if (null != in2) {
                                StringBuffer buffer = new StringBuffer();
                                byte[] b = new byte[1024 * 4];
                                int len = 0;
                                while ((len = in2.read(b)) != -1) {
                                    buffer.append(new String(b, 0, len));
                                }

                                String temp = buffer.toString();
                                if (DBG) Log.d(TAG, "response: " + temp);
                                AuCloudJsonUtil auCloudObject =  AuCloudJsonUtil.create(new JSONObject(temp));
                                String stat = auCloudObject.getStat();
                                if (stat.equals("ok")) {
                                    AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                                    if (DBG) Log.d(TAG, "auResponse: " + auResponse.toString());

                                    int totalSize =  auResponse.getMediaListCount();
                                    Log.d(TAG, "media account: " + totalSize);

                                    AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
                                    if( mediaFiles != null && mediaFiles.length > 0 ){
                                        // fileId ends up as the id of the last entry. With no
                                        // entries it stays null and is stored that way.
                                        for(int i=0; i < mediaFiles.length; i++){
                                            String fileName = mediaFiles[i].getMediaTitle();
                                            fileId = mediaFiles[i].getMediaId();
                                            Log.d(TAG, "fileName:" + fileName + ", fileId:" + fileId);
                                        }
                                    }
                                    in2.close();
                                    con.disconnect();
                                    result = true;
                                }else{
                                    Log.e(TAG,"stat is not ok");
                                    errorCode = auCloudObject.getErrorCode();
                                    String errorString = auCloudObject.getErrorMessage();
                                    Log.e(TAG,"errorCode:" + errorCode + ", errorString:" + errorString);
                                    // The server's code is mapped to the task's own codes before
                                    // onPostExecute sees it. result stays false.
                                    errorCode = transformUploadErrorCode(errorCode);
                                }
                            } else {
                                Log.e(TAG,"in is null");
                            }

                        } catch (IOException e) {
                            Log.e(TAG,"upload IOException");
                            errorCode = 206;
                            this.errorString = e.getMessage();
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.e(TAG,"upload Exception");
                            errorCode = 999;
                            this.errorString = e.getMessage();
                            e.printStackTrace();
                        } finally {
                            try {
                                con.disconnect();
                            } catch (Exception e) {
                            }
                            try {
                                if ( out != null )
                                    out.close();
                            } catch (Exception e) {
                            }
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                            try {
                                if(in2!=null){
                                    in2.close();
                                }
                            }catch (Exception e){}
                        }
                        return result;
                    }

                    @Override
                    protected void onProgressUpdate(Long... values) {
                        // Progress from a paused or cancelled task is dropped and not stored in
                        // taskInfo.
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }

                        curProcess = values[0];
                        task.taskInfo.progress = curProcess;
                        // A report goes out once more than 1% of the total or more than 512 KiB
                        // has been sent since the last one. For a 10,485,760-byte file the 1%
                        // limit is 104,857.6 bytes, so it fires every 13 reads of 8 KiB. For 100
                        // MiB the 512 KiB limit governs, firing every 65 reads (532,480 bytes).
                        if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                            sendOnTaskProcess(task.taskInfo, values[1].longValue(), curProcess);
                            lastProcess = curProcess;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (DBG) {
                            Log.d(TAG, "----- [uploadOperation] onPostExecute start ------");
                            Log.d(TAG, "  result:" + result);
                            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                            Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
                            Log.d(TAG, "  errorCode   = " + errorCode);
                            Log.d(TAG, "  errorString = " + errorString);
                            Log.d(TAG, "----- [uploadOperation] onPostExecute end ------");
                        }
                        // The reference is cleared before the pause/cancel check, so a stopped
                        // task never keeps a finished operation.
                        task.uploadOperation = null;
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }

                        if (result) {
                            // set fileId to taskinfo instance
                            task.taskInfo.setFileId(fileId);
                            // Throttling may have skipped the last chunk, so full size is reported
                            // explicitly.
                            sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                            task.setStatus(5, true);

                            if (task.taskInfo.isDirectory()) {
                                updateDirectory(task, fileId);
                            }
                            startNewTask(task);
                        } else {
                            // Results 0 and 2 both drop the group and move on. Any other result
                            // leaves the task failed, keeps the group and starts nothing.
                            if( isRemovedByErrorCode(errorCode) == 0){
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                removeGroupAndStartNewOne(task.getGroup());
                            }else if( isRemovedByErrorCode(errorCode) == 2 ){
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                removeGroupAndStartNewOne(task.getGroup());
                            }else{
                                // set err code to task info
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                            }
                        }
                    }
                }.executeOnExecutor(mIOTaskExecutor);
            }
        } else{
            Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
            Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.e(TAG, "  status = " + task.taskInfo.getStatus());
            Log.e(TAG, "  desPath= " + desPath);
            Log.e(TAG, "  file.exists() = " + file.exists());
            Log.e(TAG, "----- [executeUploadTask] checkerror end ------");
            // Error 104 covers a missing file or one shorter than the recorded progress.
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Runs the next task of the same group. Once the group is exhausted, the group is removed,
     * which starts another group.
     */
    private void startNewTask(AuCloudIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
            // The cast assumes groups here only hold AuCloudTaskInfo. Anything else throws
            // ClassCastException.
            AuCloudTaskInfo auCloudTaskInfo = (AuCloudTaskInfo) taskInfo;
            mCurTask = new AuCloudIOTask(task.context, auCloudTaskInfo);
            executeTask(mCurTask, true);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * The in-memory lists change at once, but the database rows are deleted later on
     * mAddTaskExecutor. Until that runs, the database still holds the group and its tasks.
     */
    private void removeGroup(final AuCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "----- [removeGroup] start ------");
            Log.d(TAG, "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d(TAG, "  group.getId() = " + group.getUuid() +", group.getNetType():" + group.getNetType());
        }
        // net type 1: group runs on Wi-Fi only
        if (group.getNetType() == 1) {
            // A group is removed only from the list its net type selects.
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }
        mAddTaskExecutor.execute( new Runnable(){
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId( group.getUuid() );
            }
        });
        if (DBG) {
            Log.d(TAG, "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d(TAG, "----- [removeGroup] end ------");
        }
    }

}
