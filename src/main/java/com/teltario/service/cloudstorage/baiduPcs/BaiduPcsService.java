/*
 * Serves Baidu PCS cloud-storage requests. handleMessage receives a request Message, wraps its
 * MsgObj and reply messenger in a CloudTask subclass and queues it through the base class; the
 * task's background step then calls one private worker method. Each worker reads an access token
 * from the account JSON, checks any client paths with escapesRoot and prefixes them with ROOT_DIR.
 * It then calls BaiduPCSClient or a raw HTTPS GET through HttpOperation and turns the results into
 * FileObj entries with the root prefix stripped again. All replies, including errors, are Messages
 * posted to mCloudStorageHandler with the caller's replyTo attached; listings go out in pages of
 * at most PAGE_SIZE entries, and thumbnail and URL requests for several files are split into one
 * task per file first.
 */
package com.teltario.service.cloudstorage.baiduPcs;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.AudioObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists per process, created by getInstance. Requests are dispatched on the
 * looper handed to the constructor, while the PCS calls happen inside each queued task's
 * doInBackground, so the worker methods below may block on the network.
 */
public class BaiduPcsService extends CloudHandler {

    // app folder on Baidu PCS that all relative paths are based on
    private static final String ROOT_DIR = "/apps/asus";

    /**
     * Receiver of every reply and error Message this class builds; it is fixed by the first
     * getInstance call and never replaced.
     */
    private Handler mCloudStorageHandler;
    /**
     * Upper bound of entries per reply page in getFolderList, and the limit parameter of each
     * stream-list request in searchAllMediaFile, which also advances its start index by this
     * amount.
     */
    private final int PAGE_SIZE = 500;
    /**
     * Maximum number of attempts, counting the first one, in the retry loop of getFileThumbnail.
     */
    private final int TRY_COUNT = 5;
    /**
     * Holder of the single instance returned by getInstance; it stays set for the life of the
     * process.
     */
    private static BaiduPcsService mBaiduPcsService;
    
    /**
     * Private, so instances come only from getInstance; setCloudType(7) hands this service's cloud
     * type number to the base class before any message is handled.
     */
    private BaiduPcsService(Handler handler, Looper looper) {
        super(looper);
        mCloudStorageHandler = handler;
        setCloudType(7);
    }
    
    /**
     * Creates the instance lazily on the first call and returns that same object afterwards; the
     * handler and looper passed on later calls are ignored, so replies keep going to the handler
     * given first.
     */
    public static BaiduPcsService getInstance(Handler handler, Looper looper) {
        if(mBaiduPcsService == null) {
            mBaiduPcsService = new BaiduPcsService(handler, looper);
        }
        return mBaiduPcsService;
    }

    /**
     * Chooses a worker by msg.what, the request codes named in each case's log text. Every case
     * passes msg.replyTo along so the worker can attach it to its reply; codes not listed here
     * fall through to the base class handler.
     */
    @Override
    @SuppressLint("NewApi")
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Folder listing is queued as a common task; its worker may answer with several paged
        // replies under one request.
        case 6: {
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_FOLDER_LIST", false);
            GetFolderAsyncTask getFolderList = new GetFolderAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(getFolderList);
        }
            break;
        case 8: {
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_FILE_INFO", false);
            GetFileInfoAsyncTask getFileInfo = new GetFileInfoAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(getFileInfo);
        }
            break;
        // Thumbnail requests are not wrapped here: splitThumbnailTask may turn one request into
        // one task per file and queues them on the thumbnail queue instead of the common one.
        case 9:
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_FILE_THUMBNAIL", false);
            splitThumbnailTask(msg.obj, msg.replyTo);
            break;
        case 12: {
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", false);
            CopyUpdateAsyncTask copyUpdate = new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(copyUpdate);
        }
            break;
        case 14: {
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_CREATE_FOLDER", false);
            CreateFolderAsyncTask createFolder = new CreateFolderAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(createFolder);
        }
            break;
        case 15: {
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_DELETE_FILES", false);
            DeleteFilesAsyncTask deleteFiles = new DeleteFilesAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(deleteFiles);
        }
            break;
        case 16: {
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_RENAME_FILE", false);
            RenameFileAsyncTask renameFile = new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(renameFile);
        }
            break;
        case 17: {
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_STORAGE_USAGE", false);
            GetStorageUsageAsyncTask getStorageUsage = new GetStorageUsageAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(getStorageUsage);
        }
            break;
        case 18: {
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_SEARCH_FILES", false);
            SearchFileAsyncTask searchFile = new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(searchFile);
        }
            break;
        case 24: {
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", false);
            SearchAllMediaFileAsyncTask searchAllMediaFile = new SearchAllMediaFileAsyncTask(
                    (MsgObj) msg.obj, msg.replyTo);
            addCommonTask(searchAllMediaFile);
        }
            break;
        // URI requests are likewise split per file by splitUrlTask and queued on the URL queue.
        case 26:
            MyLog.d("BaiduPcsService", "BaiduPcsService : MSG_REQUEST_FILE_URI", false);
            splitUrlTask(msg.obj, msg.replyTo);
            break;
        default:
            super.handleMessage(msg);
        }
    }

    /**
     * Task wrapper for getFolderList; the worker posts all of its own replies, so doInBackground
     * returns null and onPostExecute only logs and defers to the base class.
     */
    private class GetFolderAsyncTask extends CloudTask {
        public GetFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start GetFolderAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            getFolderList(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end GetFolderAsyncTask", false);
            super.onPostExecute(n);
        }
    }

    /**
     * Task wrapper for getFileInfo, whose single reply uses code 106 and carries the entry's
     * metadata.
     */
    private class GetFileInfoAsyncTask extends CloudTask {
        public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start GetFileInfoAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            getFileInfo(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end GetFileInfoAsyncTask", false);
            super.onPostExecute(n);
        }
    }

    /**
     * Task wrapper for getFileThumbnail; each instance handles one file, either the original
     * request or a per-file MsgObj built by splitThumbnailTask.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {
        public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start GetFileThumbnailAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            // When the base task flags this task as a duplicate, the request gets an immediate 107
            // error reply with errMsg 8 and no thumbnail is fetched.
            if(getIsDuplicateTask()) {
                sendErrMsg(msgObj, replyTo, 107, 8);
            } else {
                getFileThumbnail(msgObj, replyTo);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end GetFileThumbnailAsyncTask", false);
            super.onPostExecute(n);
        }
    }

    /**
     * Task wrapper for copyFilesUpdateRemote, which sends one progress reply per file plus a
     * closing reply.
     */
    private class CopyUpdateAsyncTask extends CloudTask {
        public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start CopyUpdateAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            copyFilesUpdateRemote(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end CopyUpdateAsyncTask", false);
            super.onPostExecute(n);
        }
    }

    /**
     * Task wrapper for createFolder, answered with code 111.
     */
    private class CreateFolderAsyncTask extends CloudTask {
        public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start CreateFolderAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            createFolder(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end CreateFolderAsyncTask", false);
            super.onPostExecute(n);
        }
    }

    /**
     * Task wrapper for deleteFiles, answered with code 112 after one batch call.
     */
    private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start DeleteFilesAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            deleteFiles(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end DeleteFilesAsyncTask", false);
            super.onPostExecute(n);
        }
    }

    /**
     * Task wrapper for renameFile, answered with code 113.
     */
    private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start RenameFileAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            renameFile(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end RenameFileAsyncTask", false);
            super.onPostExecute(n);
        }
    }

    /**
     * Task wrapper for searchFile, whose matches come back in a single 115 reply.
     */
    private class SearchFileAsyncTask extends CloudTask {
        public SearchFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start SearchFileAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            searchFile(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end SearchFileAsyncTask", false);
            super.onPostExecute(n);
        }
    }
    
    /**
     * Task wrapper for searchAllMediaFile, which may send many 119 pages under one request.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {
        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start SearchAllMediaFileAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            searchAllMediaFile(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end SearchAllMediaFileAsyncTask", false);
            super.onPostExecute(n);
        }
    }

    /**
     * Task wrapper for getStorageUsage, answered with code 103 after the quota is written into the
     * storage object.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start GetStorageUsageAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            getStorageUsage(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end GetStorageUsageAsyncTask", false);
            super.onPostExecute(n);
        }
    }
    
    /*************************************************************
     * get file uri
     ************************************************************/
    private class GetFileUriAsyncTask extends CloudTask {
        public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        /**
         * Runs getFileUri for the one-file MsgObj prepared by splitUrlTask; the worker builds the
         * URL locally and posts the 126 reply itself.
         */
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : start GetFileUriAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            getFileUri(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object n) {
            MyLog.d("BaiduPcsService", "BaiduPcsService : end GetFileUriAsyncTask", false);
            super.onPostExecute(n);
        }
    }

    /**
     * Turns a thumbnail request into queued GetFileThumbnailAsyncTask instances, one per file, or
     * answers at once with a 107 error (errMsg 5) when no file is given.
     */
    private void splitThumbnailTask(Object obj, Messenger replyTo) {
        MsgObj msgObj = (MsgObj) obj;
        MsgObj.FileObj fileobject = msgObj.getFileObjPath();

        MsgObj.FileObj[] fileobjects;
        // A file in the path slot wins over the files array, so a request carrying both is treated
        // as a single-file request.
        if (fileobject != null) { // single file
            fileobjects = new MsgObj.FileObj[] { fileobject };
        } else { // list of files
            fileobjects = msgObj.getFileObjFiles();
        }

        // Both a missing array and an empty one end here, before any task is created.
        if (fileobjects == null || fileobjects.length == 0) {
            MyLog.w("BaiduPcsService",
                    "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }

        // send async task to get thumbnail of file
        if (1 == fileobjects.length) {
            // With one file the original MsgObj is queued unchanged; getFileThumbnail falls back
            // to getFileObjFiles()[0] when the path slot is empty, which covers a one-element
            // array.
            GetFileThumbnailAsyncTask mGetFileThumbnail = new GetFileThumbnailAsyncTask(msgObj,
                    replyTo);
            addThumbnailTask(mGetFileThumbnail);
        } else {
            // Each file gets its own MsgObj with the same storage object, size argument, msgId and
            // thumbnail type, and that file in the path slot; for three files the caller later
            // receives three separate 107 replies sharing one msgId. The tasks are handed over
            // together as one list.
            List<CloudTask> tasklist = new ArrayList<CloudTask>();
            for (int i = 0; i < fileobjects.length; i++) {
                MsgObj onefileobj = new MsgObj(msgObj.getStorageObj());
                onefileobj.setArgument(msgObj.getArgument());
                onefileobj.setFileObjPath(msgObj.getFileObjFiles()[i]);
                onefileobj.setMsgId(msgObj.getMsgId());
                onefileobj.setThumbnailType(msgObj.getThumbnailType());
                GetFileThumbnailAsyncTask mGetFileThumbnail = new GetFileThumbnailAsyncTask(
                        onefileobj, replyTo);
                tasklist.add(mGetFileThumbnail);
            }
            addThumbnailTask(tasklist);
        }
    }
    
    /**
     * Splits a URI request into GetFileUriAsyncTask instances; only the files array is read, and
     * an empty or missing array gets a 126 error reply with errMsg 5.
     */
    private void splitUrlTask(Object obj, Messenger replyTo) {
        MsgObj msgObj = (MsgObj) obj;
        MsgObj.FileObj[] fileobjects = msgObj.getFileObjFiles();

        if (fileobjects == null || fileobjects.length == 0) {
            MyLog.w("BaiduPcsService",
                    "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_URI");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 126, 5);
            return;
        }

        // send async task to get url of file
        if (1 == fileobjects.length) {
            // A single file keeps the original MsgObj; getFileUri reads index 0 of its files
            // array.
            GetFileUriAsyncTask mGetFileUri = new GetFileUriAsyncTask(msgObj, replyTo);
            addUrlTask(mGetFileUri);
        } else {
            // Each file is wrapped in a new MsgObj holding a one-element files array, so
            // getFileUri can always read index 0; tasks are queued one by one and their replies
            // share the request's msgId.
            for (int i = 0; i < fileobjects.length; i++) {
                MsgObj onefileobj = new MsgObj(msgObj.getStorageObj());
                onefileobj.setArgument(msgObj.getArgument());
                onefileobj.setFileObjFiles(new MsgObj.FileObj[] {msgObj.getFileObjFiles()[i]});
                onefileobj.setMsgId(msgObj.getMsgId());
                GetFileUriAsyncTask mGetFileUri = new GetFileUriAsyncTask(
                        onefileobj, replyTo);
                addUrlTask(mGetFileUri);
            }
        }
    }

    /**
     * Extracts the access token from the account object, which must be a JSON string holding the
     * key ASUS_BAIDUPCS_TOKEN. A null or non-String account, text that is not valid JSON, and JSON
     * without that key all yield null, which each worker turns into an error reply with errMsg 4.
     */
    private String createBaiduPcsTokens(Object account) {
        String accessToken = null;

        if (account == null) {
            return null;
        } else if (account instanceof String) {
            try {
                JSONObject baiduPCSTokenJson = new JSONObject((String) account);
                if (baiduPCSTokenJson.has("ASUS_BAIDUPCS_TOKEN")) {
                    accessToken = (String) baiduPCSTokenJson
                            .get("ASUS_BAIDUPCS_TOKEN");
                }
            } catch (JSONException e) {
                e.printStackTrace();

                accessToken = null;
            }
        }
        return accessToken;
    }

    /**
     * Returns true when any path segment is exactly "..", which would let a client path climb
     * above ROOT_DIR once the two are joined.
     */
    private static boolean escapesRoot(String relativePath) {
        // The pattern splits on both '/' and '\', and limit -1 keeps trailing empty segments.
        // "/a/../b" gives "", "a", "..", "b" and returns true, while "/a/..b" and "/a/.../b"
        // return false. Callers check for null first, since split on a null string throws
        // NullPointerException.
        for (String segment : relativePath.split("[/\\\\]", -1)) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the caller's own MsgObj as failed (result -1 plus the given errMsg) and posts it under
     * the reply code what. Its other fields are left as the request sent them, so the receiver can
     * match the error to its request by msgId and paths.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errMsg) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null, what, msgObj);
        message.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Maps a numeric failure code, either a PCS status errorCode or an HTTP status from the raw
     * requests, onto this app's error numbers; many inputs share one output. For example 404,
     * 31066 and 31079 all give 104, 500 gives 205, and any value not listed, such as 12345, gives
     * 999.
     */
    public static int parseErrMsg(int errorCode) {
        int errMsg;
        switch (errorCode) {
        case 110:
        case 111:
        case 401:
            errMsg = 2;
            break;
        case 400:
        case 31023:
        case 31024:
        case 31065:
        case 31111:
        case 31112:
        case 31201:
        case 31203:
        case 31204:
        case 31205:
        case 31207:
        case 31208:
            errMsg = 5;
            break;
        case 31062:
            errMsg = 6009;
            break;
        case 500:
        case 501:
        case 503:
        case 31001:
        case 31002:
        case 31003:
        case 31021:
        case 31022:
        case 31025:
        case 31067:
        case 31068:
        case 31069:
        case 31070:
        case 31071:
        case 31072:
        case 31073:
        case 31081:
        case 31082:
        case 31083:
        case 31101:
        case 31102:
        case 31103:
        case 31141:
        case 31209:
        case 31210:
        case 31212:
        case 31213:
        case 31214:
        case 31215:
        case 31216:
        case 31217:
        case 31298:
        case 31299:
            errMsg = 205;
            break;
        case 4:
        case 5:
        case 6:
        case 403:
        case 31041:
        case 31042:
        case 31043:
        case 31044:
        case 31045:
        case 31046:
        case 31064:
        case 31110:
        case 31113:
        case 31114:
        case 31211:
            errMsg = 108;
            break;
        case 31218:
            errMsg = 3;
            break;
        case 31219:
            errMsg = 301;
            break;
        case 31220:
            errMsg = 302;
            break;
        case 31061:
            errMsg = 105;
            break;
        case 31063:
            errMsg = 103;
            break;
        case 31079:
        case 31202:
        case 31206:
        case 31066:
        case 404:
            errMsg = 104;
            break;
        case 3:
            errMsg = 202;
            break;
        default:
            errMsg = 999;
            break;
        }
        return errMsg;
    }

    /**
     * Lists one folder with BaiduPCSClient.list sorted by name ascending and sends the entries as
     * one or more 104 replies of at most PAGE_SIZE entries. Each failure path sends a single 104
     * reply instead, marked page 1 and end page, with no files.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;
        int resultCode = 1;

        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);
        if (accessToken == null) {
            MyLog.w("BaiduPcsService",
                    "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 104, 4);
            return;
        }

        // A missing entry, a missing path or a path with a ".." segment gets a 104 error reply
        // with errMsg 5 before any PCS call.
        FileObj folder = msgObj.getFileObjPath();
        if (folder == null || folder.getFullPath() == null || escapesRoot(folder.getFullPath())) {
            MyLog.w("BaiduPcsService",
                    "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(accessToken);

        // The client root "/" maps onto ROOT_DIR itself and any other path is appended with no
        // separator added, so "/docs" becomes "/apps/asus/docs"; the client path therefore has to
        // begin with '/'.
        String rootDir = ROOT_DIR;
        String browseFolder = folder.getFullPath();
        String folderToBrowse = rootDir;
        if (!browseFolder.equals("/")) {
            folderToBrowse = folderToBrowse + browseFolder;
        }

        BaiduPCSActionInfo.PCSListInfoResponse ret = api.list(folderToBrowse,"name", "asc");
        if(ret != null) {
            // A zero errorCode means the listing succeeded; any other code is mapped through
            // parseErrMsg in the else branch.
            if (ret.status.errorCode == 0) {
                resultCode = 1;

                List<BaiduPCSActionInfo.PCSCommonFileInfo> list = ret.list;
                int totalsize = list.size();
                MyLog.d("BaiduPcsService", "BaiduPcsService: browse in folder: "
                        + folderToBrowse + "; file num: " + totalsize, false);

                // Paging trace for 1200 entries: page 1 covers offsets 0 to 499, page 2 covers 500
                // to 999, page 3 covers the last 200 and is flagged as the end. An empty folder
                // still produces one reply with an empty array and the end flag set, because the
                // do-while body runs once.
                int pagenum = 0;
                int offset = 0; // point to the offset of file list to be shown 
                boolean hasNextPage;
                do {
                    MyLog.d("BaiduPcsService", "offset: " + offset, false);

                    MsgObj responeMsgObj = new MsgObj(msgObj.getStorageObj());
                    responeMsgObj.setFileObjPath(msgObj.getFileObjPath());
                    responeMsgObj.setMsgId(msgObj.getMsgId());

                    // Page size is the smaller of PAGE_SIZE and what remains, so the final page of
                    // 1200 entries holds 1200 - 1000 = 200.
                    int pagesize = (totalsize - offset) > PAGE_SIZE ? PAGE_SIZE
                            : (totalsize - offset);

                    MyLog.d("BaiduPcsService", "page size: " + pagesize, false);
                    FileObj[] fileobjectlist = new FileObj[pagesize];
                    for (int i = 0; i < pagesize; i++) {
                        BaiduPCSActionInfo.PCSCommonFileInfo fileInfo = list.get(i + offset);
                        // PCS reports times in seconds; multiplying by 1000L converts them to
                        // milliseconds in long arithmetic, so large values do not overflow int.
                        long cTime = fileInfo.cTime * 1000L; // createTime in ms
                        long mTime = fileInfo.mTime * 1000L; // modifyTime in ms
                        long fid = fileInfo.fsId;           // fsid
                        Boolean isDir = fileInfo.isDir;
                        String fullPath = fileInfo.path;

                        // strip the app root folder from the full path
                        fullPath = fullPath.substring(ROOT_DIR.length());

                        // PCS size is stored as the entry's size whether the entry is a file or a
                        // folder.
                        long dirSize = fileInfo.size;

                        String name = null;
                        String path = null;
                        if (fullPath != null) {
                            // For "/docs/a.txt" the split gives "", "docs", "a.txt", so the name
                            // is "a.txt" and the parent path is everything before its last
                            // occurrence, "/docs/" with its trailing slash. An entry at the top
                            // level such as "/a.txt" gets "/" as its parent.
                            String[] words = fullPath.split("/", -1);
                            if ((words == null) || (words.length == 0)) {
                                name = null;
                            } else {
                                name = words[words.length - 1];
                                int indexOfParentPath = fullPath.lastIndexOf(name);
                                path = fullPath.substring(0, indexOfParentPath);
                            }
                        }

                        // Folders get the permission string "DWR" and files "-WR"; the stripped
                        // full path is used as the file id and the parent path as the parent id,
                        // so ids here are plain path strings.
                        fileobjectlist[i] = new FileObj(name, path, isDir, dirSize, mTime,
                                isDir ? "DWR" : "-WR", false);
                        // set createTime
                        fileobjectlist[i].setCreateTime(cTime);
                        // set fileId
                        fileobjectlist[i].setFileId(fullPath);
                        // set parent's fileId
                        fileobjectlist[i].setParentId(path);
                        // MIME type is derived from the file name alone by FileUtility.
                        fileobjectlist[i].setMimeType(FileUtility.getMimeType(name));
                        MyLog.d("BaiduPcsService","name: "+name+"; mimetype: "+FileUtility.getMimeType(name), false);
                    }

                    offset += PAGE_SIZE;
                    pagenum++;

                    responeMsgObj.setPageNum(pagenum);

                    // With exactly 500 entries offset becomes 500 and nothing remains, so the
                    // first page is also the last.
                    if ((totalsize - offset) > 0) {
                        hasNextPage = true;
                    } else {
                        hasNextPage = false;
                    }
                    responeMsgObj.setEndPage(!hasNextPage);
                    responeMsgObj.setFileObjFiles(fileobjectlist);
                    responeMsgObj.setResultCode(resultCode);
                    responeMsgObj.setErrMsg(errMsg);

                    // Each page travels in a new MsgObj carrying the request's path and msgId, so
                    // the request object itself is left for the error path below.
                    Message message = Message.obtain(null,
                            104, responeMsgObj);
                    message.replyTo = replyTo;
                    MyLog.d("BaiduPcsService", "BaiduPcsService : "
                            + "MSG_CLOUD_RESPONE_FOLDER_LIST", false);
                    MyLog.d("BaiduPcsService", "---------\terrMsg: " + responeMsgObj.getErrMsg()
                            + " ---------", false);
                    MyLog.d("BaiduPcsService", "---------\tpage Number: "
                            + responeMsgObj.getPageNum() + " ---------", false);
                    MyLog.d("BaiduPcsService", "---------\tis end page: "
                            + responeMsgObj.getEndPage() + " ---------", false);
                    mCloudStorageHandler.sendMessage(message);

                } while (hasNextPage);
                
                // Returning here keeps the success pages from being followed by the single
                // error-style reply at the end of the method.
                return;
            } else {
                // The PCS error code is translated for the reply, while the raw code and message
                // go only to the log.
                resultCode = -1;
                errMsg = parseErrMsg(ret.status.errorCode);
                MyLog.e("BaiduPcsService", "BaiduPcsService : browser in folder: "
                        + folderToBrowse + " ERROR!!, err code: " + ret.status.errorCode
                        + "; err msg: " + ret.status.message);
            }
        } else {
            // A null response from the client is reported with the catch-all number 999.
            resultCode = -1;
            errMsg = 999;
            MyLog.e("BaiduPcsService", "BaiduPcsService : browser in folder: "
                    + folderToBrowse + " ERROR!!, err msg: response is null");
        }

        // Error reply built on the request's own MsgObj: page 1, end page set and no files, so the
        // receiver can close the listing.
        msgObj.setPageNum(1);
        msgObj.setEndPage(true);
        msgObj.setErrMsg(errMsg);
        msgObj.setResultCode(resultCode);
        msgObj.setFileObjFiles(null);

        Message message = Message.obtain(null, 104,
                msgObj);
        message.replyTo = replyTo;

        if (errMsg != 0) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
        } else {
            MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", false);
            MyLog.d("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
            MyLog.d("BaiduPcsService",
                    "---------\tpage Number: " + msgObj.getPageNum() + " ---------", false);
            MyLog.d("BaiduPcsService",
                    "---------\tis end page: " + msgObj.getEndPage() + " ---------", false);
        }
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Fetches one entry's metadata with BaiduPCSClient.meta and replies with code 106, placing a
     * FileObj built from it in the request's path slot, or null when the call fails.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;
        int resultCode = -1;

        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);

        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 106, 4);
            return;
        }

        FileObj filetobebrowsed = msgObj.getFileObjPath();
        // A missing entry or path, or a ".." segment, gets a 106 error reply with errMsg 5 before
        // any PCS call.
        if (filetobebrowsed == null || filetobebrowsed.getFullPath() == null
                || escapesRoot(filetobebrowsed.getFullPath())) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 106, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(accessToken);

        String rootDir = ROOT_DIR;
        // "/" is not special-cased here, so a request for the root itself becomes "/apps/asus/".
        String browseFile = rootDir + filetobebrowsed.getFullPath();

        FileObj fileobject = null;
        BaiduPCSActionInfo.PCSMetaResponse ret = api.meta(browseFile);
        if(ret != null) {
            // On success the entry is converted just as getFolderList does it: times to
            // milliseconds, ROOT_DIR stripped, then name and parent path split at the last '/'.
            if (ret.status.errorCode == 0) {
                resultCode = 1;
                
                BaiduPCSActionInfo.PCSCommonFileInfo fileInfo = ret.commonFileInfo;
                long cTime = fileInfo.cTime * 1000L; // createTime
                long mTime = fileInfo.mTime * 1000L; // modifyTime
                long fid = fileInfo.fsId;           // fsid

                Boolean isDir = fileInfo.isDir;
                String fullPath = fileInfo.path;
                // strip the app root folder from the full path
                fullPath = fullPath.substring(ROOT_DIR.length());
                long dirSize = fileInfo.size;

                String name = null;
                String path = null;
                if (fullPath != null) {
                    String[] words = fullPath.split("/", -1);
                    if ((words == null) || (words.length == 0)) {
                        name = null;
                    } else {
                        name = words[words.length - 1];
                        int indexOfParentPath = fullPath.lastIndexOf(name);
                        path = fullPath.substring(0, indexOfParentPath);
                    }
                }
                
                // Folders get "DWR" and files "-WR"; file id and parent id are the stripped path
                // and its parent path.
                fileobject = new FileObj(name, path, isDir, dirSize, mTime,
                        isDir ? "DWR" : "-WR", false);
                // set create time of file
                fileobject.setCreateTime(cTime);
                // set id of file
                fileobject.setFileId(fullPath);
                // set id of file's parent
                fileobject.setParentId(path);

                MyLog.d("BaiduPcsService", "file name: " + name + "; fileId: " + fid
                        + "; file parent path: " + path + "; isDirectory: " + isDir
                        + "; create time: " + cTime + "; modify time: " + mTime + "; fileSize: "
                        + dirSize + "; file full path: " + fullPath +"; ret.type: "+ret.type, false);

                // ret.type names the concrete subclass of the meta response, which lets the cases
                // below cast it for the media fields.
                switch (ret.type) {
                    case Media_Audio: {
                        // Only title, album, artist and duration reach the reply, via an AudioObj
                        // attached to the entry; the other audio fields are written to the log
                        // only.
                        BaiduPCSActionInfo.PCSAudioMetaResponse audioInt = (BaiduPCSActionInfo.PCSAudioMetaResponse) ret;
                        if(audioInt != null) {
                            String trackTitle = audioInt.trackTitle;
                            String albumTitle = audioInt.albumTitle;
                            String artistName = audioInt.artistName;
                            long duration = audioInt.duration;
                            String albumArt = audioInt.albumArt;
                            String albumArtist = audioInt.albumArtist;
                            String compilation = audioInt.compilation;
                            String composer = audioInt.composer;
                            String date = audioInt.date;
                            String genre = audioInt.genre;
                            boolean hasthumbnail = audioInt.hasthumbnail;
                            long trackNumber = audioInt.trackNumber;
                            AudioObj audioobject = new AudioObj(trackTitle, albumTitle, artistName, duration);

                            MyLog.d("BaiduPcsService", "audio Info--- trackTitle: "+trackTitle+
                                    "; albumTitle: " + albumTitle + "; artistName: " + artistName +
                                    "; duration: " + duration + "; albumArt: " + albumArt + 
                                    "; albumArtist: " + albumArtist + "; compilation: " + compilation + 
                                    "; composer: " + composer + "; date: " + date + "; genre: " + genre + 
                                    "; hasthumbnail: " + hasthumbnail + "; trackNumber: " + trackNumber, false);
                            
                            fileobject.setAudio(audioobject);
                        }
                        break;
                    }
                    // Image metadata is logged but not copied into the reply entry.
                    case Media_Image: {
                        BaiduPCSActionInfo.PCSImageMetaResponse imageInfo = (BaiduPCSActionInfo.PCSImageMetaResponse) ret;
                        if(imageInfo != null) {
                            long dateTaken = imageInfo.dateTaken;
                            boolean hasthumbnail = imageInfo.hasthumbnail;
                            double latitude = imageInfo.latitude;
                            double longtitude = imageInfo.longtitude;
                            String resolution = imageInfo.resolution;
                            
                            MyLog.d("BaiduPcsService", "image Info---- dateTaken: "+dateTaken +
                                    "; hasthumbnail: " + hasthumbnail +"; latitude: " + latitude +
                                    "; longtitude: " + longtitude +"; resolution: " + resolution, false);
                        }
                        break;
                    }
                    default:
                        break;
                }

            } else {
                resultCode = -1;
                errMsg = parseErrMsg(ret.status.errorCode);
                MyLog.e("BaiduPcsService", "BaiduPcsService : info with file: "
                        + browseFile + " ERROR!!, err code: " + ret.status.errorCode
                        + "; err msg: " + ret.status.message);
            }
        }else {

            // A null response is reported here with errMsg -1, where most other workers in this
            // class use 999.
            resultCode = -1;
            errMsg = -1;
            MyLog.e("BaiduPcsService", "BaiduPcsService : info with file: "
                    + browseFile + " ERROR!!, err msg: response is null");
        }

        // The reply reuses the request's MsgObj, so its path slot now holds the result entry
        // instead of the requested path.
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        msgObj.setFileObjPath(fileobject);

        Message message = Message.obtain(null, 106,
                msgObj);
        message.replyTo = replyTo;

        if (errMsg != 0) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
        } else {
            MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_INFO", false);
            MyLog.d("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
        }
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Fetches a thumbnail with a raw HTTPS GET to the PCS thumbnail endpoint, decodes the body
     * into a Bitmap on a copy of the file entry, and retries on network or unknown errors. The
     * outcome goes out as one 107 reply in a fresh MsgObj.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;
        int resultCode = 1;

        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);

        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 107, 4);
            return;
        }

        // When the path slot is empty, as for a one-file request sent as an array, the first array
        // entry is used.
        FileObj fileobj = msgObj.getFileObjPath();
        if (fileobj == null) {
            fileobj = msgObj.getFileObjFiles()[0];
        }
        // The chosen entry is put into the path slot before the error reply, so the receiver can
        // tell which file failed.
        if (fileobj == null || fileobj.getFullPath() == null || escapesRoot(fileobj.getFullPath())) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            msgObj.setFileObjPath(fileobj);
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }

        // The argument has the form width "x" height, for example "120x80" gives width 120 and
        // height 80; a null argument keeps 90 by 90. Text without 'x' or with non-numeric parts
        // throws here, before any request is made.
        String argument = msgObj.getArgument();
        int image_height = 90;
        int image_width = 90;
        if (argument != null) {
            int middleOfString = argument.indexOf("x");
            image_width = Integer.valueOf(argument.substring(0, middleOfString));
            image_height = Integer.valueOf(argument.substring(middleOfString + 1,
                    argument.length()));
        }
        // Working on a clone keeps the request's entry untouched; the copy gets its path as file
        // id and its parent path as parent id, matching the listing replies.
        FileObj onefile = FileObj.clone(fileobj);
        // set id of file
        onefile.setFileId(onefile.getFullPath());
        // set id of file's parent
        onefile.setParentId(onefile.getFileParentPath());
        String filePath = onefile.getFullPath();

        String rootDir = ROOT_DIR;
        String picpath = rootDir + filePath;
        String path = "";
        try {
            // URLEncoder also turns each '/' into %2F, because the whole PCS path is sent as one
            // query parameter.
            path = URLEncoder.encode(picpath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MyLog.e("BaiduPcsService", e.toString());
        }
        MyLog.d("BaiduPcsService", "path=" + path);

        HttpOperation mHttpOperation;
        HttpResponse response;
        String url = "https://pcs.baidu.com/rest/2.0/pcs/thumbnail";

        // Quality is fixed at 100 and the size comes from the parsed argument; the access token
        // travels in the query string.
        String para = "method=generate&access_token=" + accessToken + "&path=" + path
                + "&quality=100&width=" + image_width + "&height=" + image_height;
        mHttpOperation = new HttpOperation();
        // retry on network or unknown errors
        int try_num = 1;
        boolean isNeedTry;
        
        // Each attempt starts from result -1 and errMsg 0 and sets both from its own outcome, so
        // only the last attempt's result reaches the reply.
        do {
            MyLog.d("BaiduPcsService", "try_num in get thumbnail: "+try_num, false);
            resultCode = -1;
            errMsg = 0;
            try {
                response = mHttpOperation.doGet(url + "?" + para, null);
                MyLog.d("BaiduPcsService", "CODE: " + response.getStatusLine().getStatusCode(), false);
                // Any 2xx status counts as success; other statuses map through parseErrMsg.
                if (response.getStatusLine().getStatusCode() / 100 == 2) { // success
                    InputStream inputstream = response.getEntity().getContent();
                    if (inputstream != null) {
                        MyLog.d("BaiduPcsService", "stream is not null", false);
                        Bitmap bp = BitmapFactory.decodeStream(inputstream);
                        onefile.setThumbnail(bp);
                        resultCode = 1;
                    } else {
                        resultCode = -1;
                        errMsg = 999;
                        MyLog.e("BaiduPcsService", "BaiduPcsService : get thumbnail of file: "
                                + picpath + " ERROR!!, err msg: response is null");
                    }
                } else {
                    resultCode = -1;
                    errMsg = parseErrMsg(response.getStatusLine().getStatusCode());
                    MyLog.e("BaiduPcsService", "BaiduPcsService : get thumbnail of file: "
                            + picpath + " ERROR!!, err code: "
                            + response.getStatusLine().getStatusCode());
                }
            } catch (IOException e) {
                resultCode = -1;
                errMsg = 206;
                MyLog.e("BaiduPcsService", "BaiduPcsService : get thumbnail of file: " + picpath
                        + " ERROR!!, errMsg: " + e.getMessage());
            } catch (Exception e) {
                // HcOperationException gets 6003, which is not one of the retried numbers, so it
                // ends the loop at once.
                if(e instanceof HcOperationException) {
                    errMsg = 6003;
                } else {
                    errMsg = 999;
                }
                MyLog.e("BaiduPcsService", "BaiduPcsService : get thumbnail of file: " + picpath
                        + " ERROR!!, errMsg: " + e.getMessage());
            }
            // A retry follows only for 206 (IOException) or 999, and only while try_num is below
            // TRY_COUNT, giving at most 5 attempts. An unlisted HTTP status such as 418 maps to
            // 999 and is retried, while 404 maps to 104 and stops the loop.
            if(try_num < TRY_COUNT && (errMsg == 206 ||
                    errMsg == 999)) {
                isNeedTry = true;
            } else {
                isNeedTry = false;
            }
            // The 500 ms pause comes after every attempt, including the last one.
            try_num++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while(isNeedTry);
        
        // One HttpOperation serves all attempts and is shut down once after the loop.
        mHttpOperation.shutDown();
        
        // A new reply object carries the thumbnail entry together with the request's msgId, size
        // argument and thumbnail type, so split per-file replies can be matched to their file.
        MsgObj responeMsgObj = new MsgObj(msgObj.getStorageObj());
        responeMsgObj.setFileObjPath(onefile);
        responeMsgObj.setMsgId(msgObj.getMsgId());
        responeMsgObj.setArgument(msgObj.getArgument());
        responeMsgObj.setThumbnailType(msgObj.getThumbnailType());
        responeMsgObj.setResultCode(resultCode);
        responeMsgObj.setErrMsg(errMsg);

        Message message = Message.obtain(null,
                107, responeMsgObj);
        message.replyTo = replyTo;

        if (errMsg != 0) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("BaiduPcsService", "---------\terrMsg: " + responeMsgObj.getErrMsg()
                    + " ---------");
        } else {
            MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL", false);
            MyLog.d("BaiduPcsService", "---------\terrMsg: " + responeMsgObj.getErrMsg()
                    + " ---------", false);
        }
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Copies (argument "0") or moves (any other argument) each listed entry into the target folder
     * with one PCS call per file. A 110 progress reply follows every file, and a closing 110 reply
     * follows when the last file succeeded.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;
        int resultCode = -1;

        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);
        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 110, 4);
            return;
        }

        FileObj targetfolderObj = msgObj.getFileObjPath();
        FileObj[] copyfileObjs = msgObj.getFileObjFiles();
        String argument = msgObj.getArgument();

        // The copy mode, the target folder and at least one source entry are required; otherwise a
        // 110 error with errMsg 5 is sent.
        if (argument == null || targetfolderObj == null || copyfileObjs == null
                || copyfileObjs.length == 0) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }

        // Every source is placed under the target by the part of its path after the first file's
        // parent folder, so the sources are meant to share that parent.
        String targetFolderPath = targetfolderObj.getFullPath();
        String filesParentFolderPath = copyfileObjs[0].getFileParentPath();

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(accessToken);
        
        String rootDir = ROOT_DIR;
        int indexStartInPath = filesParentFolderPath.length();
        // The target, each source path and each source's relative tail are all checked for ".."
        // before anything is copied, so one bad entry rejects the whole batch.
        boolean outsideRoot = targetFolderPath != null && escapesRoot(targetFolderPath);
        for (FileObj copyfileObj : copyfileObjs) {
            String p = copyfileObj.getFullPath();
            // The length test keeps substring from throwing on a path shorter than the parent
            // prefix.
            if (p != null && (escapesRoot(p) || (p.length() >= indexStartInPath
                    && escapesRoot(p.substring(indexStartInPath))))) {
                outsideRoot = true;
            }
        }
        if (outsideRoot) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }
        for (int i = 0; i < copyfileObjs.length; i++) {
            
            BaiduPCSActionInfo.PCSFileFromToResponse ret = null;
            errMsg = 0;
            
            String singlefilepath = copyfileObjs[i].getFullPath();

            List<BaiduPCSActionInfo.PCSFileFromToInfo> info = new ArrayList<BaiduPCSActionInfo.PCSFileFromToInfo>();
            BaiduPCSActionInfo.PCSFileFromToInfo data = new BaiduPCSActionInfo.PCSFileFromToInfo();
            // If the first parent path is "/docs/" (length 6), the file "/docs/a.txt" with target
            // "/backup" goes from "/apps/asus/docs/a.txt" to "/apps/asus/backup/" + "a.txt".
            data.from = rootDir + singlefilepath;
            data.to = rootDir + targetFolderPath + "/"
                    + singlefilepath.substring(indexStartInPath);
            info.add(data);
            
            // Each file is sent as its own one-element list, so a failure affects only that file's
            // progress reply and the loop moves on.
            if (argument.equals("0")) {
                ret = api.copy(info);
            } else {
                ret = api.move(info);
            }
            if(ret != null) {
                if (ret.status.errorCode == 0) {
                    resultCode = 1;
                } else {
                    resultCode = -1;
                    errMsg = parseErrMsg(ret.status.errorCode);
                    MyLog.e("BaiduPcsService", "BaiduPcsService : move/copy: " + argument
                            + " file from: " + data.from + " to: " + data.to + " ERROR!!, err code: "
                            + ret.status.errorCode + "; err msg: " + ret.status.message);
                }
            } else {
                resultCode = -1;
                errMsg = 999;
                MyLog.e("BaiduPcsService", "BaiduPcsService : move/copy: " + argument
                        + " file from: " + data.from + " to: " + data.to + " ERROR!!, err msg: response is null");
            }

            // Each progress reply is a new MsgObj repeating the request's argument, files, target
            // and msgId.
            MsgObj responeMsgObj = new MsgObj(msgObj.getStorageObj());
            responeMsgObj.setArgument(msgObj.getArgument());
            responeMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
            responeMsgObj.setFileObjPath(msgObj.getFileObjPath());
            responeMsgObj.setMsgId(msgObj.getMsgId());
            // On success the progress reply carries result code 2 and setCopyProgress(i + 1,
            // total), for example 2 of 3 after the second file; a failed file carries result -1
            // and its error number instead.
            if (resultCode == 1) {
                responeMsgObj.setResultCode(2);
                responeMsgObj.setCopyProgress(i + 1, copyfileObjs.length);
            } else {
                responeMsgObj.setResultCode(resultCode);
                responeMsgObj.setErrMsg(errMsg);
            }

            Message msg = Message.obtain(null, 110,
                    responeMsgObj);
            msg.replyTo = replyTo;
            if (responeMsgObj.getErrMsg() != 0) {
                MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
                MyLog.w("BaiduPcsService", "---------\terrMsg: " + responeMsgObj.getErrMsg()
                        + " ---------");
            } else {
                MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
                MyLog.d("BaiduPcsService",
                        "---------\terrMsg: " + responeMsgObj.getErrMsg() + " ---------", false);
                MyLog.d("BaiduPcsService", "---------\tupdate copy progress ---------", false);
                MyLog.d("BaiduPcsService", "---------\tcopy size: " + responeMsgObj.getCopySize() +
                        " total size: " + responeMsgObj.getCopyTotalSize() + " ---------", false);
            }
            mCloudStorageHandler.sendMessage(msg);
        }

        // resultCode only reflects the last file's call, so the closing reply on the request's
        // MsgObj is sent when that call succeeded and left out when it failed.
        if (resultCode == 1) {
            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);

            Message msg = Message.obtain(null, 110,
                    msgObj);
            msg.replyTo = replyTo;

            MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
            MyLog.d("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);

            mCloudStorageHandler.sendMessage(msg);
        }
    }
    
    /**
     * Creates a folder at the first entry's path under ROOT_DIR with BaiduPCSClient.makeDir and
     * replies with code 111, replacing the request's files array by an entry built from the
     * returned folder info.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;
        int resultCode = 1;

        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);
        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 111, 4);
            return;
        }

        FileObj[] fileobjs = msgObj.getFileObjFiles();
        // The first entry is checked for null here, since its path is read right after.
        if (fileobjs == null || fileobjs.length == 0 || fileobjs[0] == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(accessToken);
        
        String filePath = fileobjs[0].getFullPath();
        
        // The path must be present and free of ".." segments; otherwise a 111 error with errMsg 5
        // is sent.
        if (filePath == null || escapesRoot(filePath)) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }

        String folderPath = ROOT_DIR + filePath;

        BaiduPCSActionInfo.PCSFileInfoResponse ret = api.makeDir(folderPath);
        if(ret != null) {
            if (ret.status.errorCode == 0) {
                resultCode = 1;
                // The returned info is converted like a listing entry: times to milliseconds,
                // ROOT_DIR stripped, then name and parent path split at the last '/'.
                BaiduPCSActionInfo.PCSCommonFileInfo fileInfo = ret.commonFileInfo;
                long cTime = fileInfo.cTime * 1000L; // createTime
                long mTime = fileInfo.mTime * 1000L; // modifyTime
                long fid = fileInfo.fsId;           // fsid

                Boolean isDir = fileInfo.isDir;
                String fullPath = fileInfo.path;
                // strip the app root folder from the full path
                fullPath = fullPath.substring(ROOT_DIR.length());
                long dirSize = fileInfo.size;

                String name = null;
                String path = null;
                if (fullPath != null) {
                    String[] words = fullPath.split("/", -1);
                    if ((words == null) || (words.length == 0)) {
                        name = null;
                    } else {
                        name = words[words.length - 1];
                        int indexOfParentPath = fullPath.lastIndexOf(name);
                        path = fullPath.substring(0, indexOfParentPath);
                    }
                }
                FileObj fileobject = new FileObj(name, path, isDir, dirSize, mTime,
                        isDir ? "DWR" : "-WR", false);
                // set create time of file
                fileobject.setCreateTime(cTime);

                MyLog.d("BaiduPcsService", "file name: " + name + "; fileId: " + fid
                        + "; file parent path: " + path + "; isDirectory: " + isDir
                        + "; create time: " + cTime + "; modify time: " + mTime + "; fileSize: "
                        + dirSize + "; file full path: " + fullPath, false);
                // On success the request's files array now holds only the created folder; on
                // failure it stays as the client sent it.
                msgObj.setFileObjFiles(new FileObj[] { fileobject });

            } else {
                resultCode = -1;
                errMsg = parseErrMsg(ret.status.errorCode);
                MyLog.e("BaiduPcsService", "BaiduPcsService : create folder: " + folderPath
                        + " ERROR!!, err code: " + ret.status.errorCode + "; err msg: "
                        + ret.status.message);
            }
        } else {
            resultCode = -1;
            errMsg = 999;
            MyLog.e("BaiduPcsService", "BaiduPcsService : create folder: " + folderPath
                    + " ERROR!!, err msg: response is null");
        }
        
        // The reply reuses the request's MsgObj with the result and error number set.
        msgObj.setErrMsg(errMsg);
        msgObj.setResultCode(resultCode);

        Message message = Message.obtain(null,
                111, msgObj);
        message.replyTo = replyTo;

        if (resultCode != 1) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
        } else {
            MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_CREATE_FOLDER", false);
            MyLog.d("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
        }
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Deletes every listed entry with a single BaiduPCSClient.deleteFiles call and replies with
     * code 112 on the request's MsgObj.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;
        int resultCode = 1;

        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);
        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 112, 4);
            return;
        }

        FileObj[] fileobjs = msgObj.getFileObjFiles();
        if (fileobjs == null || fileobjs.length == 0) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 112, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(accessToken);

        List<String> filePaths = new ArrayList<String>();
        // All entries are checked before the call, so one null entry, missing path or ".." segment
        // rejects the whole batch and nothing is deleted.
        for (FileObj file : fileobjs) {
            if (file == null || file.getFullPath() == null || escapesRoot(file.getFullPath())) {
                MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_DELETE_FILES");
                MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
                sendErrMsg(msgObj, replyTo, 112, 5);
                return;
            }
            filePaths.add(ROOT_DIR + file.getFullPath());
        }
        // This simplified response carries errorCode and message directly rather than under a
        // status field.
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = api.deleteFiles(filePaths);
        if(ret != null) {
            if (ret.errorCode == 0) {
                resultCode = 1;
            } else {
                resultCode = -1;
                errMsg = parseErrMsg(ret.errorCode);
                MyLog.e("BaiduPcsService", "BaiduPcsService : deleate files:  ERROR!!, err code: "
                        + ret.errorCode + "; err msg: " + ret.message);
            }
        } else {
            resultCode = -1;
            errMsg = 999;
            MyLog.e("BaiduPcsService", "BaiduPcsService : deleate files:  ERROR!!, err msg: response is null");
        }
        
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);

        Message message = Message.obtain(null,
                112, msgObj);
        message.replyTo = replyTo;

        if (resultCode != 1) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
        } else {
            MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_DELETE_FILES", false);
            MyLog.d("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
        }
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Renames the entry in the path slot to the name taken from the first files-array entry and
     * replies with code 113 on the request's MsgObj.
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;
        int resultCode = 1;

        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);
        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 113, 4);
            return;
        }
        
        FileObj orgfileObj = msgObj.getFileObjPath();
        FileObj[] filesObj = msgObj.getFileObjFiles();
        // Both the source entry and a first target entry are required; otherwise a 113 error with
        // errMsg 5 is sent.
        if (orgfileObj == null || filesObj == null || filesObj.length == 0 || filesObj[0] == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 113, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(accessToken);

        String orgFilePath = orgfileObj.getFullPath();
        String newName = filesObj[0].getFileName();
        // The new name must not contain '/' or be exactly "..", and the source path must be
        // present and free of ".." segments.
        if (newName == null || orgFilePath == null || escapesRoot(orgFilePath)
                || newName.indexOf('/') >= 0 || newName.equals("..")) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 113, 5);
            return;
        }
        
        String fromFile = ROOT_DIR + orgFilePath;

        // Only the source gets the ROOT_DIR prefix; the new name is passed as a bare name.
        BaiduPCSActionInfo.PCSFileFromToResponse ret = api.rename(fromFile, newName);
        if(ret != null) {
            if (ret.status.errorCode == 0) {
                resultCode = 1;
            } else {
                resultCode = -1;
                errMsg = parseErrMsg(ret.status.errorCode);
                MyLog.e("BaiduPcsService", "BaiduPcsService : rename file form: " + fromFile
                        + "; to: " + newName + " ERROR!!, err code: " + ret.status.errorCode
                        + "; err msg: " + ret.status.message);
            }
        } else {
            resultCode = -1;
            errMsg = 999;
            MyLog.e("BaiduPcsService", "BaiduPcsService : rename file form: " + fromFile
                    + "; to: " + newName + " ERROR!!, err msg: response is null");
        }
        
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);

        Message message = Message.obtain(null, 113,
                msgObj);
        message.replyTo = replyTo;

        if (resultCode != 1) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
        } else {
            MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_RENAME_FILE", false);
            MyLog.d("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
        }
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Searches a folder for a keyword with a raw HTTPS GET to the PCS file endpoint
     * (method=search, re=1) and sends all matches in one 115 reply marked page 1 and end page.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;
        int resultCode = 1;

        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);
        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_SEARCH_FILES");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 115, 4);
            return;
        }

        FileObj folder = msgObj.getFileObjPath();
        String keyword = msgObj.getArgument();
        // The keyword and the folder path are required, and the path must have no ".." segment.
        if (keyword == null || folder == null || folder.getFullPath() == null
                || escapesRoot(folder.getFullPath())) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_SEARCH_FILES");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 115, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(accessToken);

        String rootDir = ROOT_DIR;
        String browseFolder = rootDir + folder.getFullPath();

        String path = "";
        String encodedKeyword = keyword;
        // Both the folder path and the keyword are URL-encoded because they travel as query
        // parameters.
        try {
            path = URLEncoder.encode(browseFolder, "UTF-8");
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MyLog.d("BaiduPcsService", e.toString());
        }
        MyLog.d("BaiduPcsService", "path=" + path, false);

        String url = "https://pcs.baidu.com/rest/2.0/pcs/file";
        String para = "method=search&access_token=" + accessToken + "&path=" + path + "&wd="
                + encodedKeyword + "&re=1";

        HttpOperation mHttpOperation;
        HttpResponse response;
        FileObj[] fileobjectlist = null;
        mHttpOperation = new HttpOperation();
        try {
            response = mHttpOperation.doGet(url + "?" + para);
            // Only status 200 counts as success here, unlike the 2xx test in getFileThumbnail.
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream Streamtemp = response.getEntity().getContent();
                StringBuffer out_tempzip = null;
                if (Streamtemp != null) {
                    out_tempzip = new StringBuffer();
                    ByteArrayOutputStream bytes_temp = new ByteArrayOutputStream();
                    byte[] b_temp = new byte[4096];
                    // The whole body is read into memory in 4096-byte chunks and decoded as UTF-8
                    // before JSON parsing.
                    for (int n_temp; (n_temp = Streamtemp.read(b_temp)) != -1;) {
                        bytes_temp.write(b_temp, 0, n_temp);
                    }
                    out_tempzip.append(bytes_temp.toString("UTF-8"));
                    String temp = out_tempzip.toString();
                    try {
                        JSONObject baiduPcsJsonObject = new JSONObject(temp);
                        // BaiduPcsFile.create turns the parsed JSON into the match entries read
                        // below.
                        BaiduPcsFile baiduPcsFile = BaiduPcsFile.create(baiduPcsJsonObject);

                        BaiduPcsFile.BaiduFile[] files = baiduPcsFile.getFiles();
                        int size = files.length;
                        MyLog.d("BaiduPcsService", "BaiduPcsService: " + "search in folder: "
                                + browseFolder + "; file num: " + size, false);

                        fileobjectlist = new FileObj[size];
                        for (int i = 0; i < size; i++) {
                            long cTime = files[i].getFileCreateTime() * 1000L; // create time in second -> ms
                            long mTime = files[i].getFileModifyTime() * 1000L; // modify time in second -> ms
                            files[i].getFileId();
                            // Any nonzero directory flag marks a folder.
                            boolean isDir = files[i].getFileIsDir() == 0? false : true;
                            String fullPath = files[i].getFilePath();

                            // strip the app root folder from the full path
                            fullPath = fullPath.substring(ROOT_DIR.length());

                            // Entries are converted as in getFolderList: seconds become
                            // milliseconds, ROOT_DIR is stripped, and the name and parent path are
                            // split at the last '/'.
                            long dirSize = files[i].getFileSize();

                            String name = null;
                            String path2 = null;
                            if (fullPath != null) {
                                String[] words = fullPath.split("/", -1);

                                if ((words == null) || (words.length == 0)) {
                                    name = null;
                                } else {
                                    name = words[words.length - 1];
                                    int indexOfParentPath = fullPath.lastIndexOf(name);
                                    path2 = fullPath.substring(0, indexOfParentPath);
                                }
                            }
                            fileobjectlist[i] = new FileObj(name, path2, isDir, dirSize, mTime,
                                    isDir ? "DWR" : "-WR", false);
                            // set createTime
                            fileobjectlist[i].setCreateTime(cTime);
                            // set fileId
                            fileobjectlist[i].setFileId(fullPath);
                            // set parent's fileId
                            fileobjectlist[i].setParentId(path2);
                        }
                        // All matches go into one array with no paging, however many there are.
                        resultCode = 1;

                    } catch (JSONException e) {
                        resultCode = -1;
                        errMsg = 999;
                        MyLog.e("BaiduPcsService", "BaiduPcsService: " + "search in folder: "
                                + browseFolder + " ERROR!!, errMsg: " + e.getMessage());
                    }
                } else {
                    resultCode = -1;
                    errMsg = 999;
                    MyLog.e("BaiduPcsService", "BaiduPcsService: " + "search in folder: "
                            + browseFolder + " ERROR!!, response is null");
                }
            } else {
                resultCode = -1;
                errMsg = parseErrMsg(response.getStatusLine().getStatusCode());
                MyLog.e("BaiduPcsService", "BaiduPcsService: " + "search in folder: "
                        + browseFolder + " ERROR!!, errCode: "
                        + response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            resultCode = -1;
            errMsg = 206;
            MyLog.e("BaiduPcsService", "BaiduPcsService: " + "search in folder: " + browseFolder
                    + " ERROR!!, errMsg: " + e.getMessage());
        } catch (Exception e) {
            // HcOperationException gets 6003 and any other unexpected exception 999; IOException
            // is handled above with 206.
            if(e instanceof HcOperationException) {
                errMsg = 6003;
            } else {
                errMsg = 999;
            }
            resultCode = -1;
            MyLog.e("BaiduPcsService", "BaiduPcsService: " + "search in folder: " + browseFolder
                    + " ERROR!!, errMsg: " + e.getMessage());
        }
        // The HttpOperation is shut down once, after success or any handled failure.
        mHttpOperation.shutDown();

        // The reply reuses the request's MsgObj; its files array is null on every failure path.
        msgObj.setPageNum(1);
        msgObj.setEndPage(true);
        msgObj.setErrMsg(errMsg);
        msgObj.setResultCode(resultCode);
        msgObj.setFileObjFiles(fileobjectlist);

        Message message = Message.obtain(null, 115,
                msgObj);
        message.replyTo = replyTo;

        if (resultCode != 1) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_SEARCH_FILES");
            MyLog.w("BaiduPcsService", "---------\terrMsg: "
                    + msgObj.getErrMsg() + " ---------");
        } else {
            MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_SEARCH_FILES", false);
            MyLog.d("BaiduPcsService", "---------\terrMsg: "
                    + msgObj.getErrMsg() + " ---------", false);
            MyLog.d("BaiduPcsService",
                    "---------\tpage Number: " + msgObj.getPageNum() + " ---------", false);
            MyLog.d("BaiduPcsService",
                    "---------\tis end page: " + msgObj.getEndPage() + " ---------", false);
        }
        mCloudStorageHandler.sendMessage(message);
    }
    
    /**
     * Lists all audio, image or video files of the account through the PCS stream endpoint page by
     * page and sends each page as a 119 reply. Each entry also carries a download URL, the token's
     * expiry time, and the parent folder's name, modify time and create time.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);
        
        long expireLong = 0L;
        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 119, 4);
            return;
        }
        // the fourth dot-separated part of the token is its expiry time in seconds
        String[] tesdata = accessToken.split("\\.");
        // Only a token with exactly five dot-separated parts and a ten-digit fourth part sets
        // expireLong, in milliseconds; otherwise, or when parsing fails, it stays 0 and that 0 is
        // still copied into each entry.
        if (tesdata.length == 5) {
            String timeStamp = tesdata[3];
            if (timeStamp.length() == 10) {
                try {
                    expireLong = Long.valueOf(timeStamp) * 1000;
                    Log.d("BaiduPcsService", "expireLong: " + expireLong);
                } catch (Exception e) {

                }
            }
        }

        // The argument carries the media type number used by the switch below.
        String keyword = msgObj.getArgument();

        if (keyword == null || Integer.valueOf(keyword) == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 119, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(accessToken);

        int mediaType = Integer.valueOf(keyword);
        String typeStr = null;
        // 101 selects audio, 102 image and 103 video; any other number leaves typeStr null.
        switch (mediaType) {
            case 101:
                typeStr = "audio";
                break;
            case 102:
                typeStr = "image";
                break;
            case 103:
                typeStr = "video";
                break;
            default:
                break;
        }
        String url = "https://pcs.baidu.com/rest/2.0/pcs/stream";
        int startindex = 0;
        boolean haveNext = true;
        int num = 0;
        int resultCode = 1;
        int errMsg = 0;

        HttpOperation mHttpOperation = new HttpOperation();
        
        // Caches per parent path an array of name, modify time and create time, so meta is called
        // once per parent folder across all pages.
        HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();

        do {
            // haveNext and errMsg are reset at the top of each round; haveNext becomes true again
            // only after a page is fully processed, so any failure ends the loop.
            haveNext = false;
            errMsg = 0;
 
            MsgObj respMessage = new MsgObj(msgObj.getStorageObj());
            respMessage.setArgument(msgObj.getArgument());
            respMessage.setMsgId(msgObj.getMsgId());

            // start and limit page through the stream list, 500 entries at a time.
            String para = "method=list&type=" + typeStr + "&start=" + startindex + "&limit="
                    + PAGE_SIZE + "&access_token=" + accessToken;
            HttpResponse response;
            try {
                response = mHttpOperation.doGet(url + "?" + para);
                if (response.getStatusLine().getStatusCode() == 200) {
                    InputStream Streamtemp = response.getEntity().getContent();
                    StringBuffer out_tempzip = null;
                    if (Streamtemp != null) {
                        out_tempzip = new StringBuffer();
                        ByteArrayOutputStream bytes_temp = new ByteArrayOutputStream();
                        byte[] b_temp = new byte[4096];
                        for (int n_temp; (n_temp = Streamtemp.read(b_temp)) != -1;) {
                            bytes_temp.write(b_temp, 0, n_temp);
                        }
                        out_tempzip.append(bytes_temp.toString("UTF-8"));
                        String temp = out_tempzip.toString();
                        try {
                            JSONObject baiduPcsJsonObject = new JSONObject(temp);
                            // optInt returns 0 when "total" is missing, which makes the current
                            // page the last one.
                            int total = baiduPcsJsonObject.optInt("total");
                            BaiduPcsFile baiduPcsFile = BaiduPcsFile
                                    .create(baiduPcsJsonObject);

                            BaiduPcsFile.BaiduFile[] files = baiduPcsFile.getFiles();
                            int size = files.length;
                            MyLog.d("BaiduPcsService", "BaiduPcsService: " + "list all media file: "
                                    + typeStr + "; file num: " + size, false);

                            FileObj[] fileobjectlist = new FileObj[size];
                            for (int i = 0; i < size; i++) {
                                long cTime = files[i].getFileCreateTime() * 1000L; // create time in second -> ms
                                long mTime = files[i].getFileModifyTime() * 1000L; // modify time in second -> ms
                                files[i].getFileId();
                                boolean isDir = files[i].getFileIsDir() == 0 ? false : true;
                                String fullPath = files[i].getFilePath();

                                // The download URL is built from the full PCS path, before the
                                // root prefix is stripped, with the path URL-encoded as one query
                                // parameter.
                                String downpath = "";
                                try {
                                    downpath = URLEncoder.encode(fullPath, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    MyLog.e("BaiduPcsService", e.toString());
                                }

                                String source_url = "https://d.pcs.baidu.com/rest/2.0/pcs/file?"
                                        + "method=download&access_token=" + accessToken
                                        + "&path=" + downpath;
                                // strip the app root folder from the full path
                                String rootstr = ROOT_DIR;
                                // From here on the path is relative to ROOT_DIR, as in the other
                                // listings.
                                fullPath = fullPath.substring(rootstr.length());

                                long dirSize = files[i].getFileSize();

                                String name = null;
                                String path = null;
                                if (fullPath != null) {
                                    String[] words = fullPath.split("/", -1);

                                    if ((words == null) || (words.length == 0)) {
                                        name = null;
                                    } else {
                                        name = words[words.length - 1];
                                        int indexOfParentPath = fullPath.lastIndexOf(name);
                                        path = fullPath.substring(0, indexOfParentPath);
                                    }
                                }
                                fileobjectlist[i] = new FileObj(name, path, isDir, dirSize, mTime,
                                        isDir ? "DWR" : "-WR", false);

                                // set createTime
                                fileobjectlist[i].setCreateTime(cTime);
                                // set fileId
                                fileobjectlist[i].setFileId(fullPath);
                                // set parent's fileId
                                fileobjectlist[i].setParentId(path);
                                
                                fileobjectlist[i].setSourceUri(source_url);
                                fileobjectlist[i].setUrlExpiresIn(expireLong);
                                fileobjectlist[i].setMimeType(FileUtility.getMimeType(name));
                                MyLog.d("BaiduPcsService","name: "+name+"; mimetype: "+FileUtility.getMimeType(name), false);
                                
                                //parent name
                                if(path != null) {
                                    // Parent info is looked up by the parent path with its
                                    // trailing slash, such as "/music/".
                                    Object[] parentNameInfo = parentInfoHashMap.get(path);
                                    if(parentNameInfo == null) {
                                        String parentName = null;
                                        // For "/music/" the split gives "", "music", "", so the
                                        // second-last segment "music" is the parent's name; the
                                        // root keeps "/" as its name.
                                        if(path.equals("/")) {
                                            parentName = "/";
                                        } else {
                                            String[] words = path.split("/", -1);
                                            if ((words == null) || (words.length == 0)) {
                                                parentName = null;
                                            } else {
                                                parentName = words[words.length - 2];
                                            }
                                        }
                                        // query the parent's times once per parent folder
                                        String parentPath = path;
                                        // The trailing slash is dropped and ROOT_DIR added, so
                                        // "/music/" is queried as "/apps/asus/music" and "/" as
                                        // "/apps/asus".
                                        if(!parentPath.equals("/")) {
                                            parentPath = rootstr + parentPath.substring(0, parentPath.length()-1);
                                        } else {
                                            parentPath = rootstr;
                                        }
                                        BaiduPCSActionInfo.PCSMetaResponse parentRet = api.meta(parentPath);
                                        // Either failure throws out of the page; the generic catch
                                        // below records 999 and paging stops, so the page is never
                                        // sent.
                                        if (parentRet == null) {
                                            throw new Exception("response of meta is null");
                                        }
                                        if (parentRet.status.errorCode != 0) {
                                            errMsg = parseErrMsg(parentRet.status.errorCode);
                                            throw new Exception(String.valueOf(errMsg));
                                        }
                                        BaiduPCSActionInfo.PCSCommonFileInfo parentfileInfo = parentRet.commonFileInfo;
                                        long parentCreateTime = parentfileInfo.cTime * 1000L; // createTime
                                        long parentModifyTime = parentfileInfo.mTime * 1000L; // modifyTime
                                        // Parent times are converted from seconds to milliseconds,
                                        // as for the files.
                                        parentNameInfo = new Object[3];
                                        parentNameInfo[0] = parentName;
                                        parentNameInfo[1] = Long.valueOf(parentModifyTime);
                                        parentNameInfo[2] = Long.valueOf(parentCreateTime);

                                        parentInfoHashMap.put(path, parentNameInfo);
                                    }
                                    
                                    if(parentNameInfo != null) {
                                        fileobjectlist[i].setParentName((String)parentNameInfo[0]);
                                        fileobjectlist[i].setParentLastModified((Long)parentNameInfo[1]);
                                        fileobjectlist[i].setParentCreateTime((Long)parentNameInfo[2]);
                                    }
                                }
                            }

                            // Trace for total 1200: pages start at 0, 500 and 1000; at 1000 the
                            // test 1200 > 1500 fails, so the third page is flagged as the end.
                            if (total > (startindex + PAGE_SIZE)) {
                                haveNext = true;
                                startindex += PAGE_SIZE;
                            } else {
                                haveNext = false;
                            }

                            resultCode = 1;

                            // num counts the pages sent so far and becomes the page number of this
                            // reply.
                            num++;
                            respMessage.setPageNum(num);
                            respMessage.setEndPage(haveNext ? false : true);
                            respMessage.setErrMsg(0);
                            respMessage.setResultCode(resultCode);
                            respMessage.setFileObjFiles(fileobjectlist);

                            // Every page is posted as soon as it is built, in a new MsgObj
                            // carrying the request's argument and msgId.
                            Message message = Message.obtain(null,
                                    119, respMessage);
                            message.replyTo = replyTo;

                            MyLog.d("BaiduPcsService", "BaiduPcsService : "
                                    + "MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", false);
                            MyLog.d("BaiduPcsService", "---------\terrMsg: "
                                    + respMessage.getErrMsg() + " ---------", false);
                            MyLog.d("BaiduPcsService", "---------\tpage Number: "
                                    + respMessage.getPageNum() + " ---------", false);
                            MyLog.d("BaiduPcsService", "---------\tis end page: "
                                    + respMessage.getEndPage() + " ---------", false);
                            mCloudStorageHandler.sendMessage(message);
                        } catch (JSONException e) {
                            resultCode = -1;
                            errMsg = 999;
                            MyLog.e("BaiduPcsService", "BaiduPcsService: " + "list all media file: "
                                    + typeStr + " ERROR!!, errMsg: " + e.getMessage());
                        }
                    } else {
                        resultCode = -1;
                        errMsg = 999;
                        MyLog.e("BaiduPcsService", "BaiduPcsService: " + "list all media file: "
                                + typeStr + " ERROR!!, response is null");
                    }
                } else {
                    resultCode = -1;
                    errMsg = parseErrMsg(response.getStatusLine().getStatusCode());
                    MyLog.e("BaiduPcsService", "BaiduPcsService: " + "list all media file: " + typeStr
                            + " ERROR!!, errCode: " + response.getStatusLine().getStatusCode());
                }
                // The status is logged for every response that arrived, whether it succeeded or
                // not.
                MyLog.d("BaiduPcsService", "response code: " + response.getStatusLine().getStatusCode(), false);
            } catch (IOException e) {
                resultCode = -1;
                errMsg = 206;
                MyLog.e("BaiduPcsService", "BaiduPcsService: " + "list all media file: " + typeStr
                        + " ERROR!!, errMsg: " + e.toString());
            } catch (Exception e) {
                if(e instanceof HcOperationException) {
                    errMsg = 6003;
                } else {
                    errMsg = 999;
                }
                resultCode = -1;
                MyLog.e("BaiduPcsService", "BaiduPcsService: " + "list all media file: " + typeStr
                        + " ERROR!!, errMsg: " + e.toString());
            }
        } while (haveNext);
        mHttpOperation.shutDown();

        // After a failed round, one more 119 reply on the request's MsgObj follows the pages
        // already sent, numbered num + 1 with the end flag set and no files. If page 2 fails after
        // page 1 was sent, this error reply is page 2.
        if (resultCode == -1) {

            num++;
            msgObj.setPageNum(num);
            msgObj.setEndPage(haveNext ? false : true);
            msgObj.setErrMsg(errMsg);
            msgObj.setResultCode(resultCode);
            msgObj.setFileObjFiles(null);

            Message message = Message.obtain(null, 119,
                    msgObj);
            message.replyTo = replyTo;

            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w("BaiduPcsService", "---------\terrMsg: "
                    + msgObj.getErrMsg() + " ---------");
            MyLog.d("BaiduPcsService",
                    "---------\tpage Number: " + msgObj.getPageNum() + " ---------", false);
            MyLog.d("BaiduPcsService",
                    "---------\tis end page: " + msgObj.getEndPage() + " ---------", false);
            mCloudStorageHandler.sendMessage(message);
        }
    }

    /**
     * Reads the account quota with BaiduPCSClient.quota and replies with code 103 on the request's
     * MsgObj.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;
        int resultCode = 1;

        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);
        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_STORAGE_USAGE");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 103, 4);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(accessToken);

        BaiduPCSActionInfo.PCSQuotaResponse info = api.quota();
        if(info != null) {
            if (info.status.errorCode == 0) {
                resultCode = 1;
                // Total and used are written into the request's storage object, so the reply
                // carries them without a separate field.
                msgObj.getStorageObj().setStorageQuota(info.total);
                msgObj.getStorageObj().setStorageQuotaUsed(info.used);
                MyLog.d("BaiduPcsService", "BaiduPcsService: " +
                        "quota: total: " + info.total + "; used: " + info.used, false);
            } else {
                resultCode = -1;
                errMsg = parseErrMsg(info.status.errorCode);
                MyLog.e("BaiduPcsService", "BaiduPcsService : quota ERROR!!, err code: "
                        + info.status.errorCode + "; err msg: " + info.status.message);
            }
        } else {
            resultCode = -1;
            errMsg = 999;
            MyLog.e("BaiduPcsService", "BaiduPcsService : quota ERROR!!, err msg: response is null");
        }

        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);

        Message message = Message.obtain(null, 103,
                msgObj);
        message.replyTo = replyTo;

        if (resultCode != 1) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_STORAGE_USAGE");
            MyLog.w("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
        } else {
            MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_STORAGE_USAGE", false);
            MyLog.d("BaiduPcsService",
                    "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
        }
        mCloudStorageHandler.sendMessage(message);
    }
    
    /**
     * Builds a download URL for one file without contacting PCS and replies with code 126,
     * carrying the entry with that URL, its id fields and an expiry time taken from the token.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo) {
        Object BaiduAccount = msgObj.getStorageObj().getAccount();
        String accessToken = createBaiduPcsTokens(BaiduAccount);
        
        long expireLong = 0L;
        if (accessToken == null) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_URI");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 126, 4);
            return;
        }
        // the fourth dot-separated part of the token is its expiry time in seconds
        String[] tesdata = accessToken.split("\\.");
        // As in searchAllMediaFile, only a five-part token with a ten-digit fourth part yields an
        // expiry; an unparsed token skips the age check below and keeps expireLong at 0.
        if (tesdata.length == 5) {
            String timeStamp = tesdata[3];
            if (timeStamp.length() == 10) {
                try {
                    expireLong = Long.valueOf(timeStamp) * 1000;
                    MyLog.d("BaiduPcsService","expireLong: " + expireLong, false);
                    // The request is refused with errMsg 2 only when the expiry lies more than two
                    // hours in the past: an expiry three hours ago fails, one an hour ago still
                    // gets a URL.
                    if(expireLong < System.currentTimeMillis() - 7200*1000) {
                        MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_URI");
                        MyLog.w("BaiduPcsService", "---------\terrMsg: 2 ---------");
                        sendErrMsg(msgObj, replyTo, 126, 2);
                        return;
                    }
                } catch (Exception e) {

                }
            }
        }

        FileObj[] fileObjs = msgObj.getFileObjFiles();
        // splitUrlTask creates this task only with a non-empty files array, so index 0 exists.
        FileObj fileObj = fileObjs[0];
        // A null entry, missing path or ".." segment is put into the path slot and answered with a
        // 126 error, errMsg 5.
        if (fileObj == null || fileObj.getFullPath() == null || escapesRoot(fileObj.getFullPath())) {
            MyLog.w("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_URI");
            MyLog.w("BaiduPcsService", "---------\terrMsg: 5 ---------");
            msgObj.setFileObjPath(fileObj);
            sendErrMsg(msgObj, replyTo, 126, 5);
            return;
        }

        // A new reply object carries only the request's msgId and the finished entry.
        MsgObj respMessage = new MsgObj(msgObj.getStorageObj());
        respMessage.setMsgId(msgObj.getMsgId());
        
        String filePath = fileObj.getFullPath();
        String rootDir = ROOT_DIR;
        String picpath = rootDir + filePath;
        String path = "";
        try {
            // The whole PCS path is URL-encoded, slashes included, because it goes into a single
            // query parameter.
            path = URLEncoder.encode(picpath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MyLog.e("BaiduPcsService", e.toString());
        }
        MyLog.d("BaiduPcsService", "path=" + path, false);
        
        String baseUrl = "https://d.pcs.baidu.com/rest/2.0/pcs/file";
        String para = "method=download&access_token=" + accessToken + "&path=" + path;
        String sourceuri = baseUrl+"?"+para;
        // The URL is set on the request's own FileObj instance, which then becomes the reply
        // entry.
        fileObj.setSourceUri(sourceuri);
        MyLog.d("BaiduPcsService","URL: "+baseUrl+"; path="+path, false);
        
        // With an unparsed token expireLong is 0, so the reported value becomes -3600000.
        fileObj.setUrlExpiresIn(expireLong - 3600*1000);  // report expiry one hour before the token's
        // File id and parent id are set to the full path and the parent path, matching the listing
        // replies.
        fileObj.setFileId(fileObj.getFullPath());
        fileObj.setParentId(fileObj.getFileParentPath());
        
        respMessage.setFileObjPath(fileObj);
        respMessage.setResultCode(1);
        respMessage.setErrMsg(0);

        Message message = Message.obtain(null, 126,
                respMessage);
        message.replyTo = replyTo;

        MyLog.d("BaiduPcsService", "BaiduPcsService : " + "MSG_CLOUD_RESPONE_FILE_URI", false);
        MyLog.d("BaiduPcsService", "---------\terrMsg: "
                + respMessage.getErrMsg() + " ---------", false);
        mCloudStorageHandler.sendMessage(message);
    }

}
