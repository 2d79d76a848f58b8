package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.aws.api.entity.FinishBinaryUploadResponse;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.entity.InitBinaryUploadResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.FinishBinaryUploadHelper;
import net.yostore.aws.api.helper.FolderCreateHelper;
import net.yostore.aws.api.helper.InitBinaryUploadHelper;
import net.yostore.utility.ByteUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AsusWebStorage extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private AsusWebStorageIOTask mCurTask;
    private long offset = 0;
    private InputStream fi = null;
    
    private static final String LOG_TAG = "AsusWebStorage.java";
  
    private void executeUploadTask(final AsusWebStorageIOTask task) {
        File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();

        Log.d(LOG_TAG, "executeUploadTask desPath:" + desPath 
            +" getSrcPath:" + task.taskInfo.getSrcPath()
            + " filename:" + task.taskInfo.getFileName());
         
        if (null == desPath||0 == desPath.length()||null == file||!file.exists()) {
            Log.e(LOG_TAG, "----- [executeUploadTask] checkerror start ------");
            Log.e(LOG_TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.e(LOG_TAG, "  status = " + task.taskInfo.getStatus());
            Log.e(LOG_TAG, "  desPath= " + desPath);
            Log.e(LOG_TAG, "  file.exists() = " + file.exists());
            Log.e(LOG_TAG, "----- [executeUploadTask] checkerror end ------");
            
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            
            return;
        }
        
        if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())){
            Log.e(LOG_TAG, "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return ;
        }
        
        try {
            Long.parseLong(task.taskInfo.getDstPath());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Long.parseLong(task.taskInfo.getDstPath()) exception");
            task.taskInfo.setErrorCode(5);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        final ApiConfig apiCfg = createApiConfig(task.getGroupToken());
        if (apiCfg == null) {
            Log.e(LOG_TAG, "apiCfg == null");
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        task.setStatus(1, true);

        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private long curProcess = 0;
            private long lastProcess = 0;
            private int errorCode;
            private String errorString = null;
            
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ret = false;
                long progress = 0;
                HttpsURLConnection connection = null;
                boolean isConnected = false;
                boolean isInputStreamOpen =false;
                boolean isSkipedInputStreamOpen =false;
                boolean isOutputStreamOpen =false;
                boolean isOtherInputStreamOpen =false;

                InputStream in = null;
                OutputStream os = null;

                Log.d("ganxintest", "uploadOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                if (task.taskInfo.getTryCounter() != 0) {
                    try {
                        Thread.sleep(task.taskInfo.getTryCounter() * 2000);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "uploadOperation error:" + e.toString());
                        errorCode = 999;
                        return ret;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "uploadOperation Exception error:" + e.toString());
                        errorCode = 999;
                        return ret;
                    }
                }

                // check free capacity
                if (task.getGroup().getProgressIndex() == 0) {
                    String xml = "<getinfo><userid>" + task.getGroup().getAccountName() + "</userid><token>"
                            + apiCfg.token + "</token><time>" + System.currentTimeMillis() +"</time></getinfo>";
                    HttpHelper httpHelper = new HttpHelper();
                    try {
                        HttpResponse response = httpHelper.doPost("https://" + apiCfg.ServiceGateway + "/member/getinfo/", xml);

                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 

                            DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                                    .newDocumentBuilder(); 
                            Document doc = mDocBuilder.parse(response.getEntity().getContent());

                            Element retRoot = doc.getDocumentElement();
                            NodeList nodeList = retRoot.getElementsByTagName("status");

                            if (nodeList.getLength() == 1 && nodeList.item(0).getTextContent().equals("0")) {
                                nodeList = retRoot.getElementsByTagName("freecapacity");

                                String freecapacity = nodeList.item(0).getFirstChild().getNodeValue();
                                if (DBG) {
                                    Log.d(LOG_TAG, "freecapacity: " + freecapacity);
                                }

                                if (freecapacity ==null ||freecapacity.length() == 0) {
                                    errorCode = 999;
                                    errorString ="freecapacity is null";
                                    return false;
                                } else {
                                    // compare the group's total size in MB with the free capacity
                                    try {
                                        long totalSize = task.getGroup().getTotalFileSize(false)>>20;
                                        long reCapacity = Long.parseLong(freecapacity);
                                        if ( totalSize > reCapacity) {
                                            Log.e(LOG_TAG, "executeUploadTask resume"
                                                + " insufficient storage");
                                            errorCode = 3;
                                            errorString = "insufficient storage";
                                            return false;
                                        }        
                                    }catch(Exception e){
                                        errorCode = 999;
                                        errorString = e.getMessage();
                                        return false;
                                    }
                                    
                                }
                            }
                        } else {
                            errorCode 
                                = awsErrorConvert(response.getStatusLine().getStatusCode());
                            errorString = "get freecapacity error";
                            return false;
                        }
                    } catch (Exception e) {
                        errorCode = 999;
                        errorString = e.getMessage();
                        return false;
                    } finally {
                        httpHelper.shutDown();
                    }
                    
                }
                
                if(task.taskInfo.isDirectory) {
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    long nowTimeStamp = cal.getTimeInMillis() / 1000;
                    
                    StringBuilder attribute = new StringBuilder();
                    attribute.append("<creationtime>").append(nowTimeStamp).append("</creationtime>");
                    attribute.append("<lastaccesstime>").append(nowTimeStamp).append("</lastaccesstime>");
                    attribute.append("<lastwritetime>").append(nowTimeStamp).append("</lastwritetime>");
                    
                    String entityId = null;
                    if (DBG) Log.d(LOG_TAG, "createFolder entryId: " + task.taskInfo.getDstPath());
                    if (DBG) Log.d(LOG_TAG, "createFolder apiCfg.currentFolderId: " + apiCfg.currentFolderId);
                    
                    FolderCreateHelper funcCreateFolder = new FolderCreateHelper(task.taskInfo.getDstPath(),
                            task.taskInfo.fileName, attribute.toString());
                    
                    int status;
                    try {
                        FolderCreateResponse response = (FolderCreateResponse) funcCreateFolder.process(apiCfg);
                        status = response.getStatus();
                        if (status == APIException.GENERAL_SUCC) 
                            entityId = String.valueOf(response.getId());
                            
                    }catch(APIException e1){
                        Log.e(LOG_TAG, "FolderCreateResponse APIException e.status:" 
                            + e1.status);
                        if (e1.status == 214) {
                            if (DBG) Log.d(LOG_TAG, "in executeUploadTask,"
                                        +"folder has existed on cloud,try to change name.");
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            String newfoldername = task.taskInfo.fileName + "_"
                                + (formatter.format(new Date()).replaceAll(":", ""));
                                
                            if(DBG)Log.d(LOG_TAG, "newfoldername:" + newfoldername);
                            FolderCreateHelper funcCreateFolder1 = new FolderCreateHelper(task.taskInfo.getDstPath(),
                                newfoldername, attribute.toString());
                            
                            try {
                                FolderCreateResponse response = (FolderCreateResponse) funcCreateFolder1.process(apiCfg);
                                status = response.getStatus();
                                if (status == APIException.GENERAL_SUCC) 
                                    entityId = String.valueOf(response.getId());
                                
                            }catch(APIException e2){
                                status = e2.status;
                            }
                        }else{
                            status = e1.status;
                        }
                        
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "FolderCreateResponse Exception:" + e.toString());
                        status = 999;
                    }
                    
                    switch (status) {
                        case APIException.GENERAL_SUCC:
                            break;

                        case 2:
                            Log.e(LOG_TAG, "delete file but we get the msg: Authenticatioin Fail");
                            errorString = "Authenticatioin Fail";
                            break;

                        case 3:
                            Log.e(LOG_TAG, "delete file but we get the msg: Payload is not valid");
                            errorString = "Payload is not valid";
                            // falls through
                        case 200:
                            Log.e(LOG_TAG, "delete file but we get the msg: Access Deny");
                            errorString = "Access Deny";
                            break;

                        case 211:
                            Log.e(LOG_TAG, "delete file but we get the msg: Name can not be empty");
                            errorString = "Name can not be empty";
                            break;

                        case 213:
                            Log.e(LOG_TAG, "delete file but we get the msg: Name is too long");
                            errorString = "Name is too long";
                            break;

                        case 214:
                            Log.e(LOG_TAG, "delete file but we get the msg: Folder Not Found");
                            errorString = "Folder Not Found";
                            break;

                        case 218:
                            Log.e(LOG_TAG, "delete file but we get the msg: Parent is not existed");
                            errorString = "Parent is not existed";
                            break;
                    }
                    
                    if (DBG) Log.d(LOG_TAG, "executeUploadTask,isDirectory, folderId=" + entityId);
                    if (entityId != null && entityId.length() > 0) {
                        task.taskInfo.setFileId(entityId);
                        ret = true;
                    }
                    else{
                        if(status != 0)            
                            awsErrorConvert(status);

                        errorString = "Create Remote Folder Fail:"+errorString;
                        ret = false;
                    }
                }
                else{
                    // Get file checksum
                    if(DBG)Log.d(LOG_TAG, "fileCheckSum:"+task.taskInfo.fileCheckSum);
                    if ( task.taskInfo.fileCheckSum == null ) {
                        if(DBG)Log.d(LOG_TAG, "task.taskInfo.fileCheckSum == null Calculating file checksum...");
                        DigestInputStream dis = null;
                        MessageDigest messageDigest = null;
                        int md_succ = 0;
                        try {
                            messageDigest = MessageDigest.getInstance("SHA-512");
                        } catch (NoSuchAlgorithmException e1) {
                            e1.printStackTrace();
                            md_succ = 6006;
                        } catch (Exception e) {
                            e.printStackTrace();
                            md_succ = 6006;
                        }
                        
                        try {
                            dis = new DigestInputStream(new FileInputStream(new File(task.taskInfo.getSrcPath())), messageDigest);
                            byte[] buffer = new byte[1024*1024];
                            int length  =0;
                            long collectLen = 0;
                            while (true) {
                               int ret_len = dis.read(buffer, length, buffer.length);
                               if(ret_len==-1)break;
                               collectLen+=ret_len;
                                if (isCancelled()) {
                                    Log.d(LOG_TAG, "getFileCheckSum  is cancelled!");
                                    dis.close();
                                    continue;
                                }
                                collectLen+=ret_len;
                            }
                            
                            if ( DBG )Log.d(LOG_TAG, "Read Length:"+collectLen);
                            if ( DBG )Log.d(LOG_TAG, "task.taskInfo.size:"+task.taskInfo.size);
                            
                            byte[] digest = messageDigest.digest();
                            task.taskInfo.fileCheckSum=ByteUtils.getHexString(digest);
                        } catch (IOException e) {
                            String msg = e.getMessage();
                            md_succ = 206;
                            task.taskInfo.setErrorCode(md_succ);
                            task.taskInfo.setErrorMsg(msg);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, e.toString());
                            String msg = e.getMessage();
                            md_succ = 6006;
                            task.taskInfo.setErrorCode(md_succ);
                            task.taskInfo.setErrorMsg(msg);
                        } finally {
                            try {
                                if ( dis != null) dis.close();
                            } catch (Exception e1) {
                            }
                        }
                        
                        if (md_succ == 6006 
                              || md_succ == 206) 
                            return false;
                    }
    
                FinishBinaryUploadResponse response = null;
                FinishBinaryUploadHelper helper ;
              
                final int buflen = 8 * 1024;
                
                    //Initial Binary Upload
                    InitBinaryUploadResponse ibr = null;
                    InitBinaryUploadHelper util;
                    try {
                        Log.d(LOG_TAG, "Initial Binary Uploading..." 
                            + ",parentid=" + Long.parseLong(task.taskInfo.getDstPath())
                            + ",attribute=" + task.taskInfo.attribute
                            + ",filesize=" + task.taskInfo.size);
                        util = new InitBinaryUploadHelper(apiCfg.token, 
                            Long.parseLong(task.taskInfo.getDstPath()),
                            task.taskInfo.fileName, task.taskInfo.attribute,
                            task.taskInfo.size, task.taskInfo.fileCheckSum);
                    
                        if(task.taskInfo.translationId!=null){
                           util.setTransactionId(task.taskInfo.translationId);  
                         }
        
                        ibr = (InitBinaryUploadResponse) util.process(apiCfg);
                    
                        if (ibr.getStatus() == APIException.GENERAL_SUCC) {
                            task.taskInfo.translationId = ibr.getTransactionId();
                            
                            offset = ibr.getOffSet();
                            updateTaskInfo(task);
                            
                            if (DBG) Log.d(LOG_TAG, "End Binary Uploading... translationId = "
                                + task.taskInfo.translationId + " offset:" + offset);
                        } else {
                            errorCode = awsErrorConvert(ibr.getStatus());
                            return false;
                        }
                    }
                    catch(APIException e){
                        if (DBG) Log.e(LOG_TAG,
                            "uploadOperation APIException,errorCode=" + e.status);
                        if (e.status == 214) {
                            
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            if (DBG) Log.d(LOG_TAG, "in executeUploadTask,"
                                        +"file has existed on cloud,try to change name.");

                            // a name without an extension gets the suffix at its end
                            int dot = task.taskInfo.fileName.lastIndexOf('.');
                            if (dot < 0) {
                                dot = task.taskInfo.fileName.length();
                            }
                            String newfilename= task.taskInfo.fileName.substring(0,
                                dot) 
                                + "_" + (formatter.format(new Date()).replaceAll(":", ""))
                                + task.taskInfo.fileName.substring(dot);
                                
                            if(DBG)Log.d(LOG_TAG, "newfilename:" + newfilename);
                            util = new InitBinaryUploadHelper(apiCfg.token, 
                                Long.parseLong(task.taskInfo.getDstPath()),
                                newfilename, task.taskInfo.attribute,
                                task.taskInfo.size, task.taskInfo.fileCheckSum);
                            if(task.taskInfo.translationId!=null){
                               util.setTransactionId(task.taskInfo.translationId);
                            }
                            try {
                                ibr = (InitBinaryUploadResponse) util.process(apiCfg);
                            } catch (APIException e1) {
                                Log.e(LOG_TAG, "try fails, delet the task!" 
                                    + " e1.status:" + e1.status);
                                e1.printStackTrace();
                                errorCode = 5;
                                errorString = e1.getMessage();
                                return false;
                            } catch (Exception e1) {
                                Log.e(LOG_TAG, "try fails, Exception:" + e1.toString());
                                errorCode = 5;
                                errorString = e1.getMessage();
                                return false;
                            } 
                            
                            if (ibr.getStatus() == APIException.GENERAL_SUCC) {
                                errorCode = APIException.GENERAL_SUCC;
                            } else {
                                errorCode = awsErrorConvert(ibr.getStatus());
                                errorString = "error status:" + ibr.getStatus();
                                return false;  
                            }
    
                            errorString = e.getMessage();
                            task.taskInfo.translationId = ibr.getTransactionId();
                            
                            offset = ibr.getOffSet();
                            updateTaskInfo(task);
                            if (DBG) Log.d(LOG_TAG, "e.status == 214 translationId:"
                                + task.taskInfo.translationId + " offset:" + offset);
                        }
                        else{
                            errorCode = awsErrorConvert(e.status);
                            errorString = e.getMessage();
                            return false;
                        }
                    } catch(Exception e){
                        Log.e(LOG_TAG, "uploadOperation Exception:" + e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return false;
                    }
                    
    
                    if (ibr.getFileId() != null && ibr.getFileId() > 0) {
                        Long fid = ibr.getFileId();
                        if (DBG) Log.d(LOG_TAG, "Get FileId:" + fid);
                        task.taskInfo.setFileId("" + fid);
                        ret = true;
                    }
                    else{
                        if(task.taskInfo.translationId == null 
                            || task.taskInfo.translationId.trim().length() == 0) {
                            errorCode = 999;
                            errorString = "Fetching transactionId fail!";
                            Log.e(LOG_TAG, "uploadOperation transId == null"
                                +" || transId.trim().length() == 0");
                            return false;
                        }
                          
                        Log.d(LOG_TAG, "Resume Binary Uploading..."
                           + " token=" + apiCfg.token
                           + ",transId=" + task.taskInfo.translationId
                           + ",srcPath=" + task.taskInfo.srcPath);
                    
                        StringBuilder apiurl = new StringBuilder();
                        apiurl.append("/webrelay/resumebinaryupload/");
                        apiurl.append("?tk=").append(apiCfg.token);
                        apiurl.append("&tx=").append(task.taskInfo.translationId);
                        apiurl.append("&dis=").append(ApiCookies.sid);
                        
                        try {
                                fi = new FileInputStream(
                                    new File(task.taskInfo.getSrcPath()));
                            if (null == fi) {
                                Log.e(LOG_TAG, "fi == null");
                                return false;
                            }
                            isInputStreamOpen = true;
                            // seek file to offset
                            if (offset != 0) {
                                BufferedInputStream bufIn = new BufferedInputStream(fi);
                                bufIn.skip(offset);
                                fi = new BufferedInputStream(bufIn);
                                isSkipedInputStreamOpen = true;
                                progress = offset;
                            }
                            try {
                                connection = ResumeUploadConnection(apiCfg.webRelay, apiurl.toString());
                                isConnected = true;
                                os = connection.getOutputStream();
                                isOutputStreamOpen = true;
                                byte[] buff = new byte[buflen];
                                for (int n; 0 <= (n = fi.read(buff, 0,
                                        buflen)); ) {
                                    os.write(buff, 0, n);
                                    os.flush();

                                    progress += n;

                                    task.taskInfo.progress = progress;

                                    // canceled
                                    if (isCancelled()) {
                                        if (DBG) 
                                            Log.d(LOG_TAG,"upload task is cancelled!");
                                        fi.close();
                                        os.close();
                                        continue;
                                    }
                                    
                                    publishProgress(progress, task.taskInfo.size);
                                }

                                isOtherInputStreamOpen = true;
                                in = connection.getInputStream();
                                in.close();

                                os.flush();
                                os.close();

                                ret = true;
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "Resume Binary Uploading..." 
                                              + " IOException");
                                errorCode = 206;
                                
                                errorString = e.getMessage();
                                e.printStackTrace();
    
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Resume Binary Uploading..." 
                                              + " Exception");
                                errorCode = 999;
                                errorString = e.getMessage();
                                e.printStackTrace();
                            }

                        } catch (IOException e) {
                            Log.e(LOG_TAG, "Resume Binary Uploading... IOException");
                            errorCode = 206;
                            errorString = e.getMessage();
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Resume Binary Uploading... Exception");
                            errorCode = 999;                   
                            errorString =e.getMessage();
                            e.printStackTrace();
                        } finally {
                            if (isConnected) {
                                try {
                                    connection.disconnect();
                                } catch (Exception e) {
                                }
                            }
    
                            if (isInputStreamOpen) {
                                try {
                                    fi.close();
                                } catch (Exception e) {
                                }
                            }
    
                            if (isSkipedInputStreamOpen) {
                                try {
                                    fi.close();
                                } catch (Exception e) {
                                }
                            }
    
                            if (isOutputStreamOpen) {
                                try {
                                    os.close();
                                } catch (Exception e) {
                                }
                            }
    
                            if (isOtherInputStreamOpen) {
                                try {
                                    in.close();
                                } catch (Exception e) {
                                }
                            }

                            if (ret == false) {
                                return false;
                            } 
                        }
        
                        ret = false;

                        try {
                             Log.d(LOG_TAG, "Finish Binary Uploading...,translationId=" 
                                + task.taskInfo.translationId);
                             helper = new FinishBinaryUploadHelper(apiCfg.token, task.taskInfo.translationId);
                             response = (FinishBinaryUploadResponse) helper.process(apiCfg);

                            if (response.getStatus() == APIException.GENERAL_SUCC) {
                                // get fileId
                                Long fid = response.getFileId();
                                
                                task.taskInfo.setFileId(fid + "");
                                ret = true;

                                task.taskInfo.translationId = null;
                                
                                // reset the upload state
                                offset = 0;
                                fi = null;
                            } else {
                                errorCode = awsErrorConvert(response.getStatus());
                                errorString = "error status:" + response.getStatus();
                                Log.e(LOG_TAG, "Finish Binary Uploading..."
                                    +" fbuResponse.getStatus() != APIException.GENERAL_SUCC");
                                return false;
                            }

                        } catch (APIException e) {
                            e.printStackTrace();
                            errorCode = 999;
                            errorString = "error status:" + e.status;
                            Log.e(LOG_TAG, "Finish Binary Uploading... APIException");
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorCode = 999;
                            Log.e(LOG_TAG, "Finish Binary Uploading... Exception");
                        }
                    }
                }

                return ret;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                task.taskInfo.progress = curProcess;

                if (curProcess - lastProcess > values[1] * 0.01
                        || curProcess - lastProcess > 512 * 1024){
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled(Boolean result) {
                task.taskInfo.setTryCounter(0);
                super.onCancelled(result);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(LOG_TAG, "----- [executeUploadTask] onPostExecute start ------");
                    Log.d(LOG_TAG, "  fileName    = " + task.taskInfo.getFileName());
                    Log.d(LOG_TAG, "  status      = " + task.taskInfo.getStatus());
                    Log.d(LOG_TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d(LOG_TAG, "  result      = " + result);
                    Log.d(LOG_TAG, "----- [executeUploadTask] onPostExecute end ------");
                }
                
                task.uploadOperation = null;

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) { 
                    task.taskInfo.setTryCounter(0);
                  
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    
                    if (task.taskInfo.isDirectory()){
                        updateDirectory(task, task.taskInfo.getFileId());
                    } 
                    startNewTask(task);
                } else {
                    if (DBG) Log.d("ganxintest", "errorCode:" + errorCode);

                    // retry network failures a limited number of times
                    if (isNetworkConnected(task.context) 
                        && awsErrorConvert(errorCode) == 999
                        && task.taskInfo.tryCounter < 6) {
                        if (DBG) Log.d("ganxintest", "tryCounter:" + task.taskInfo.tryCounter);
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        
                        if (mCurTask != null) {
                            if (DBG) Log.d("ganxintest", "try again!");
                            mCurTask.resume();
                            executeTask(mCurTask, true);
                            return;
                        }
                    }
                  
                    task.taskInfo.setTryCounter(0);
                    errorString = "error status:" + errorCode;
                                 
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    
                    if (isFatalError(errorCode)) 
                        removeGroupAndStartNewOne(task.getGroup());
                }

            }
        };
        task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
    }
}
