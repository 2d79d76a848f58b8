/*
 * Connects a message-driven cloud storage front end to a remote web storage account. Requests
 * arrive as Android Messages on the looper given to the singleton. handleMessage wraps each
 * request in a CloudTask subclass and queues it with the inherited addCommonTask, addThumbnailTask
 * or addUrlTask. Each task's background method rebuilds an ApiConfig from the account JSON on the
 * request, calls the storage API through helpers or raw XML POSTs, and posts a reply Message to
 * the handler fixed at creation, with the requester's Messenger as replyTo. Server codes go
 * through parseErrMsg before returning, and folder listings and searches are streamed as numbered
 * pages ending with an end-page flag.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.Attribute;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.entity.EntryInfo;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.entity.GetMySyncFolderResponse;
import net.yostore.aws.api.entity.SqlQueryResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BaseHelper;
import net.yostore.aws.api.helper.BrowseFolderHelper;
import net.yostore.aws.api.helper.FileRemoveHelper;
import net.yostore.aws.api.helper.FileRenameHelper;
import net.yostore.aws.api.helper.FolderCreateHelper;
import net.yostore.aws.api.helper.FolderRemoveHelper;
import net.yostore.aws.api.helper.FolderRenameHelper;
import net.yostore.aws.api.helper.GetMySyncFolderHelper;
import net.yostore.aws.api.helper.GetResizedPhotoHelper;
import net.yostore.aws.api.helper.GetVideoSnapshotHelper;
import net.yostore.aws.api.helper.SqlQueryHelper;
import net.yostore.utility.Base64;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Singleton CloudHandler whose only work on the looper thread is dispatching by msg.what. All
 * network work happens in the private CloudTask subclasses below. Every outcome, success or
 * failure, is reported the same way: a Message is obtained with a reply code and a MsgObj, replyTo
 * is set, and the Message is sent through mCloudStorageHandler rather than straight to the
 * caller's Messenger.
 */
public class AsusWebStorageService extends CloudHandler
{

    /**
     * Shared instance created by the first getInstance call; its reply handler and looper stay
     * fixed from then on, whatever later callers pass.
     */
    private static AsusWebStorageService             mAsusWebStorageService;
    
    /**
     * Receives every reply Message built here. The requester's Messenger only travels as
     * message.replyTo, so routing the reply back is left to whatever owns this handler.
     */
    private Handler                                  mCloudStorageHandler;
    private final int                                BUFFER_SIZE = 1024 * 1024;
    /**
     * Page size for both folder browsing and search paging, and the step that decides when paging
     * stops. With 450 entries, three pages of up to 200 are fetched and the third is flagged as
     * the end page.
     */
    private final int                                PAGE_SIZE = 200;
    private final String                             MICROTHUMBNAIL_TARGET_SIZE = "96x96";
    /**
     * Size string given to getThumbnailUrl whenever file info, search hits or file URI replies
     * carry a thumbnail link.
     */
    private final String                             LARGETHUMBNAIL_TARGET_SIZE = "640x640";

    // number of attempts for a request to the server
    private final int 								 TRY_COUNT = 5;
    
    private int                                      sortBy = -1;
    private int                                      sortByDesc = -1;
    
    /**
     * Creates the instance on first use and otherwise returns the existing one unchanged, so only
     * the first call's handler and looper take effect and later arguments are ignored.
     */
    public static AsusWebStorageService getInstance(Handler handler,
                                      Looper looper)
    {
        if (mAsusWebStorageService == null)
        {
            mAsusWebStorageService = new AsusWebStorageService(handler, looper);
        }
        return mAsusWebStorageService;
    }

    /**
     * Passes the looper to CloudHandler, so handleMessage runs on that looper's thread, and keeps
     * the handler that will receive every reply. setCloudType(5) tags the instance for the base
     * class.
     */
    private AsusWebStorageService(Handler handler,
                                  Looper looper)
    {
        super(looper);
        
        mCloudStorageHandler = handler;     
        setCloudType(5);
    }

    /**
     * Turns a request into a queued task and returns at once, so the looper thread is never
     * blocked by network calls. Every recognised what value casts msg.obj to MsgObj, so senders
     * must put a MsgObj there and set replyTo.
     */
    @SuppressLint("NewApi")
    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        // Folder listing goes on the common queue; getFolderList then answers page by page under
        // what 104.
        case 6:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_FOLDER_LIST", false);
            
            GetFolderAsyncTask getfolderAsyncTask = new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(getfolderAsyncTask);
        }
            break;

        // Thumbnail requests are not queued directly; splitThumbnailTask may fan out one task per
        // file and uses the thumbnail queue instead of the common one.
        case 9:
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_FILE_THUMBNAIL", false);

            splitThumbnailTask(msg.obj, msg.replyTo);

            break;

        // Details of a single entry, answered under what 106 with the request's own path object
        // filled in.
        case 8:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_FILE_INFO", false);
            
            GetFileInfoAsyncTask getfileInfoAsyncTask = new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(getfileInfoAsyncTask);
        }
            break;
            
        // Quota query, answered under what 103 with used and total bytes written onto the
        // request's StorageObj.
        case 17:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_STORAGE_USAGE", false);
            GetStorageUsageAsyncTask getstorageUsageAsyncTask = new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(getstorageUsageAsyncTask);
        }
            break;
            
        // Search inside a given folder. It shares search() with case 24 and differs only in the
        // reply code 115, which also makes the folder path mandatory.
        case 18:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_SEARCH_FILES", false);
            
            SearchFileAsyncTask searchfileAsyncTask = new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(searchfileAsyncTask);
        }
            break;
        
        // Search anchored at the sync folder; the reply code 119 makes search() ignore any folder
        // path on the request.
        case 24:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", false);
            
            SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(searchAllMediaFileAsyncTask);
        }
            break;
            
        // Rename, answered under what 113 with the path object's name updated on success.
        case 16:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_RENAME_FILE", false);
            
            RenameFileAsyncTask renamefileAsyncTask = new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(renamefileAsyncTask);
        }
            break;
            
        // Deletion of every entry in the files array, answered once under what 112.
        case 15:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_DELETE_FILES", false);
            
            DeleteFilesAsyncTask deletefilesAsyncTask = new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(deletefilesAsyncTask);
        }
            break;
            
        // Folder creation, answered under what 111 with the new folder id written into the first
        // files entry.
        case 14:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_CREATE_FOLDER", false);
            
            CreateFolderAsyncTask createfolderAsyncTask = new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(createfolderAsyncTask);
        }
            break;
            
        // Move or copy into a target folder, answered under what 110; progress messages with
        // result code 2 come before the final reply.
        case 12:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", false);
            
            CopyUpdateAsyncTask copyupdateAsyncTask = new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(copyupdateAsyncTask);
        }
            break;
            
        // URI requests, like thumbnails, pass through a splitter so that each queued task handles
        // exactly one file.
        case 26:
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_FILE_URI", false);
            
            splitUrlTask(msg.obj, msg.replyTo);
            
            break;
            
        // Token validity probe, answered under what 127.
        case 30:
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_REQUEST_IS_TOKEN_INVALIDATE", false);
            
            GetIsTokenInvalidateAsyncTask getIsTokenInvalidateAsyncTask = new GetIsTokenInvalidateAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(getIsTokenInvalidateAsyncTask);
        }
            break;
            
        // Codes not handled here fall back to CloudHandler's own handling.
        default:
            super.handleMessage(msg);
        }
    }
    
    /**
     * Picks the files to thumbnail. A single path on the request wins over the files array. When
     * neither yields an entry, error 5 goes back under what 107 at once and nothing is queued.
     */
    private void splitThumbnailTask(Object obj, Messenger replyTo)
    {
        MsgObj msgObj = (MsgObj) obj;
        MsgObj.FileObj[] filearray;
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        if(fileObjPath != null)
        {
            filearray = new MsgObj.FileObj[] { fileObjPath };
        }
        else
        {
            filearray = msgObj.getFileObjFiles();
        }
        
        if(filearray == null || filearray.length == 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }
        
        // One file: the request object itself is queued. getFileThumbnail falls back to
        // getFileObjFiles()[0] when no path is set, so both request shapes work.
        if(1 == filearray.length)
        {
            GetFileThumbnailAsyncTask getfileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(msgObj, replyTo);
            addThumbnailTask(getfileThumbnailAsyncTask);
        }
        else
        {
            // Several files become one MsgObj each, copying storage, argument, message id and
            // thumbnail type and putting the file in the path slot, so every task sends its own
            // reply. The whole list is handed to addThumbnailTask in a single call.
            List<CloudTask> tasklist = new ArrayList<CloudTask>();
            for (int i = 0; i < filearray.length; i++)
            {
                MsgObj tmpobj = new MsgObj(msgObj.getStorageObj());
                tmpobj.setArgument(msgObj.getArgument());

                // Indexing getFileObjFiles() matches filearray here, because this branch only runs
                // when the request had no single path and filearray came from that array.
                tmpobj.setFileObjPath(msgObj.getFileObjFiles()[i]);

                tmpobj.setMsgId(msgObj.getMsgId());
                tmpobj.setThumbnailType(msgObj.getThumbnailType());
                GetFileThumbnailAsyncTask getfileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(tmpobj, replyTo);
                tasklist.add(getfileThumbnailAsyncTask);
            }
            addThumbnailTask(tasklist);
        }
    }
    
    /**
     * Unlike thumbnails, only the files array is read, and the split tasks are queued one at a
     * time with addUrlTask. The copies carry storage, argument and message id but no thumbnail
     * type. A missing or empty array is answered with error 5 under what 126.
     */
    private void splitUrlTask(Object obj, Messenger replyTo)
    {
        MsgObj msgObj = (MsgObj) obj;
        MsgObj.FileObj[] filearray = msgObj.getFileObjFiles();
        
        if(filearray == null || filearray.length == 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 126, 5);
            return;
        }
        
        if(1 == filearray.length)
        {
            GetFileUriAsyncTask getfileUrlAsyncTask = new GetFileUriAsyncTask(msgObj, replyTo);
            addUrlTask(getfileUrlAsyncTask);
        }
        else
        {
            for (int i = 0; i < filearray.length; i++)
            {
                MsgObj tmpobj = new MsgObj(msgObj.getStorageObj());
                tmpobj.setArgument(msgObj.getArgument());
                // Each copy holds a one-element files array because getFileUri only reads index 0.
                tmpobj.setFileObjFiles(new MsgObj.FileObj[] { msgObj.getFileObjFiles()[i] });
                tmpobj.setMsgId(msgObj.getMsgId());
                GetFileUriAsyncTask getfileUrlAsyncTask = new GetFileUriAsyncTask(tmpobj, replyTo);
                addUrlTask(getfileUrlAsyncTask);
            }
        }
    }

    /**
     * Rebuilds connection settings from the account JSON for every request, so nothing learned on
     * one request, such as the sync folder id, carries over to the next. Missing webRelay and
     * infoRelay fall back to fixed hosts, a missing serviceGateway is derived from webRelay, and
     * the search server may stay null. The result is null when the account string is null or
     * invalid JSON, or when the token is missing or equals "error"; every caller reports that null
     * as error 4.
     */
    private ApiConfig createApiConfig(String accountToken)
    {
        ApiConfig apiCfg = new ApiConfig();

        if (accountToken != null) {
            try
            {
                JSONObject jsonObj = new JSONObject(accountToken);
                
                String infoRelay;
                String webRelay;
                String serviceGateway;
                String token = null;
                String awssearchserver = null;
                
                if(jsonObj.has("webRelay"))
                    webRelay =  (String) jsonObj.get("webRelay");
                else
                    webRelay = "w03.asuswebstorage.com";
                
                if(jsonObj.has("infoRelay"))
                    infoRelay =  (String) jsonObj.get("infoRelay");
                else
                    infoRelay = "ir03.asuswebstorage.com";
                
                if(jsonObj.has("token"))
                    token =  (String) jsonObj.get("token");
                
                if(jsonObj.has("awssearchserver"))
                    awssearchserver =  (String) jsonObj.get("awssearchserver");
                
                // The derived gateway replaces the first character of webRelay with "sg": a relay
                // name starting "w03." gives a gateway name starting "sg03.".
                if(jsonObj.has("serviceGateway"))
                    serviceGateway = (String) jsonObj.get("serviceGateway");
                else
                    serviceGateway = "sg" + webRelay.substring(1);
                
                // The token is judged only after every field has been read. Only a present token
                // other than the literal "error" yields a config, and the relay values are copied
                // in only then.
                if(token == null || token.equals("error") )
                {
                    apiCfg = null;
                }
                else
                {
                    apiCfg.token = token;
                    apiCfg.infoRelay = infoRelay;
                    apiCfg.webRelay = webRelay;
                    apiCfg.searchServer = awssearchserver;
                    apiCfg.ServiceGateway = serviceGateway;
                }
                
            }
            catch(JSONException e)
            {
                // Malformed JSON is treated the same as a missing token: the caller receives null
                // and answers with error 4.
                apiCfg = null;
            }
        } else {
            MyLog.e("AsusWebStorageService","AccountManagerCallback.run(), token is null");
            apiCfg = null;
        }

        return apiCfg;
    }

    /**
     * Turns server statuses and the internal codes used in this class into the codes placed in
     * MsgObj.setErrMsg. 0 stays 0, and 2 and 403 both become 2. Any code not listed, for example
     * 404 or 7, becomes 999. The internal codes map too: 1000, set on IOException, becomes 206;
     * 1234, set for a folder thumbnail, becomes 5; and 6003 passes through unchanged.
     */
    private int parseErrMsg(int errCode)
    {
        int errMsg = 999;
        
        switch (errCode)
        {
        case 0:
            errMsg = 0;
            break;
            
        case 2:
        case 403:
            errMsg = 2;
            break;
            
        case 200:
            errMsg = 108;
            break;
            
        case 205:
            errMsg = 205;
            break;
            
        case 211:
            errMsg = 107;
            break;
            
        case 213:
            errMsg = 106;
            break;
            
        case 214:
            errMsg = 105;
            break;
            
        case 218:
            errMsg = 103;
            break;
            
        case 219:
            errMsg = 104;
            break;
            
        case 224:
            errMsg = 3;
            break;
            
        case 999:
            errMsg = 999;
            break;
            
        case 1000:
            errMsg = 206;
            break;
            
        case 1234:
            errMsg = 5;
            break;
            
        case 6003:
            errMsg = 6003;
            break;
        }
        return errMsg;
    }
    
    /**
     * Builds a direct-download link from the web relay, the token and the entry id, or returns
     * null for a null config. The scheme and host part can be overridden by a system property
     * named "host." followed by the relay name; otherwise it is https followed by the relay.
     */
    private String getSourceUrl(ApiConfig apiCfg, String entryFileId)
    {
        if(apiCfg == null) return null;
        
        String link = System.getProperty("host." + apiCfg.webRelay, "https://" + apiCfg.webRelay) + "/webrelay/directdownload/"
                + apiCfg.token + "/?" + "fi="
                + entryFileId + "&" + "fue=1";

        return link;
    }
    
    /**
     * Chooses the endpoint by MIME prefix, checked with indexOf(...) == 0. Types starting with
     * "image" use the resized-photo path with a size and pv=true. Types starting with "video" use
     * the snapshot path without a size and pv=false. Anything else returns null. mime must be
     * non-null, which every caller checks before calling.
     */
    private String getThumbnailUrl(ApiConfig apiCfg, String mime, String fileId, String size)
    {
        if(apiCfg == null) return null;
        
        String api = null;
        String headerString = null;
        
        boolean isPreview = false;
        int ecd = 1;
        
        if(mime.indexOf("image") == 0) // image
        {
            api = "/webrelay/getresizedphoto/";
            isPreview = true;
            // For mime "image/jpeg", id "42" and size "640x640" the parameters read
            // "pfd=42,size=640x640,pv=true" before encoding.
            headerString = "pfd="+fileId+",size="+size + "," + "pv="+isPreview;
        }
        else if(mime.indexOf("video") == 0) // video
        {
            api = "/webrelay/getvideosnapshot/";
            headerString = "fi="+fileId + "," + "pv="+isPreview;
        }
        else
        {
            return null;
        }
        
        // Base64 turns the comma-separated parameters into one path segment. The link then ends
        // with ".jpg", the session id from ApiCookies.sid as dis, and ecd=1.
        String enHeaderString = Base64.encodeToBase64String(headerString);
        
        String link = System.getProperty("host." + apiCfg.webRelay, "https://" + apiCfg.webRelay) + api
                + apiCfg.token + "/" + enHeaderString + ".jpg?dis=" + ApiCookies.sid + "&ecd=" + ecd;

        return link;
    }
    
    /**
     * Shared failure reply. It marks the given MsgObj with result -1 and the code exactly as
     * passed; callers pass codes already in reply form, such as 4, 5, 8, 999 or a parseErrMsg
     * result. The request object itself is sent, so any other fields it carries go out unchanged.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errMsg)
    {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null, what, msgObj);
        message.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(message);
    }
    
    /**
     * Background wrapper that runs getFolderList with the MsgObj and Messenger it was built with.
     * Every task class below follows the same pattern: the constructor stores both in CloudTask,
     * and doInBackground fetches them back.
     */
    private class GetFolderAsyncTask extends CloudTask
    {

        public GetFolderAsyncTask(MsgObj msgObj, Messenger replyTo)
        {
            super(msgObj, replyTo);
        }

        /**
         * Runs off the looper thread. The reply is sent from inside getFolderList, so the Void
         * result is always null and carries nothing.
         */
        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start GetFolderAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFolderList(msgObj, replyTo);
            
            return null;
        }
        
        /**
         * Logs the end of the task and passes completion on to CloudTask.onPostExecute.
         */
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end GetFolderAsyncTask", false);
            super.onPostExecute(v);
        }
    }

    
    /**
     * Resolves the folder to list, then pages through it with BrowseFolderHelper and sends one
     * what-104 reply per page through sendFolderListMsg. The path "/" is mapped to the sync folder
     * id fetched from the server; any other path uses the file id on the request's path object.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo)
    {
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            
            sendErrMsg(msgObj, replyTo, 104, 4);
            
            return;
        }
        
        
        // A missing path object is error 5, checked before the full path is read from it.
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        if(fileObjPath == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }
        String tmpParentFullPath = fileObjPath.getFullPath();
        String tmpParentId = fileObjPath.getFileId();
        
        // check whether the requested full path is root("/")
        
        int errCode = 0;
        
        // Root requests need the sync folder id. The config was just built from the account JSON,
        // so the id is fetched whenever the config holds none.
        if(tmpParentFullPath.equals("/"))
        {
            if(apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length() == 0)
            {
                GetMySyncFolderHelper helper = new GetMySyncFolderHelper();
                try
                {
                    GetMySyncFolderResponse rsp = (GetMySyncFolderResponse)helper.process(apiCfg);
                    
                    // A non-zero status produces a single reply with no entries, page 1 and the
                    // end-page flag set, so the caller sees the failed root listing as a finished
                    // one-page result.
                    if(rsp.getStatus() != 0)
                    {
                        sendFolderListMsg(msgObj, null, replyTo, rsp.getStatus(), tmpParentFullPath, apiCfg.currentFolderId, 1, true);
                        return;
                    }
                    
                    // Besides the sync folder id, this request's config is given parent "-5", the
                    // folder id and the sync folder name. These values exist only on this config.
                    apiCfg.mySyncFolderId = rsp.getId();

                    apiCfg.parentFolderId = "-5";
                    apiCfg.currentFolderId = rsp.getId();
                    apiCfg.folderName = "MySyncFolder";
                    
                }
                catch(APIException e)
                {
                    sendFolderListMsg(msgObj, null, replyTo, e.status, tmpParentFullPath, apiCfg.currentFolderId, 1, true);
                    return;
                }
            }
            
            // Root always lists the sync folder, whether its id was already on the config or was
            // fetched just above.
            apiCfg.currentFolderId = apiCfg.mySyncFolderId;
        }
        else
        {
            apiCfg.currentFolderId = tmpParentId;
        }
        
        // A non-root request whose path object has no file id ends here with error 5, before any
        // listing call.
        if(apiCfg.currentFolderId == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }
        
        // get folder list with pages
        int pageNum = 1;
        
        boolean isTotalneedsend = true;
        
        // pageNum starts at 1 and only grows, so the loop is really driven by isTotalneedsend.
        // That flag is cleared at the top of each pass and set again only when the server reports
        // more entries than the pages read so far. Any error therefore ends the listing after that
        // page's reply.
        while(pageNum > 0 && isTotalneedsend)
        {
            isTotalneedsend = false;
            errCode = 0;
            
            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            
            // The request's own path object receives the resolved folder id and is shared by every
            // page's reply. For root requests the caller therefore gets back the sync folder id
            // instead of the id it sent.
            msgObj.getFileObjPath().setFileId(apiCfg.currentFolderId);
            responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
            
            responseMsgObj.setMsgId(msgObj.getMsgId());

            List<FsInfo> tmpList = new LinkedList<FsInfo>();

            MyLog.d("fstrace", "-----folder id: " + apiCfg.currentFolderId + "---------", false);
            MyLog.d("fstrace", "------pageNum: " + pageNum + "--------", false);
            // Asks for page pageNum of at most PAGE_SIZE entries in the current folder; the
            // remaining numeric arguments are passed as given.
            BrowseFolderHelper fbHelp = new BrowseFolderHelper(apiCfg.currentFolderId, 1, 0, PAGE_SIZE,
                    pageNum);

            try
            {
                BrowseFolderResponse fbRsp = (BrowseFolderResponse)fbHelp.process(apiCfg);
                
                if(fbRsp.getStatus() != 0)
                {
                    errCode = fbRsp.getStatus();
                    MyLog.e("AsusWebStorageService", "errCode: " + errCode);
                }
                else
                {
                    // Parent id and raw name are kept on the config only; they are not copied into
                    // the reply.
                    apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());

                    apiCfg.parentName = fbRsp.getRawfoldername();

                    MyLog.d("AsusWebStorageService", "fbRsp.getTotalcount(): " + fbRsp.getTotalcount(), false);
                    int totalCount = fbRsp.getTotalcount();
                    // With 450 entries: page 1 leaves 250 and page 2 leaves 50, so both continue;
                    // page 3 gives 450 - 600 = -150, so its reply is flagged as the end page.
                    if((totalCount - pageNum * PAGE_SIZE) > 0)
                    {
                        isTotalneedsend = true;
                    }
                    
                    // Folders are appended before files, so within each page all folders come
                    // first.
                    Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
                    while(foIter.hasNext()) {
                        B_FolderInfo fo = foIter.next();
                        tmpList.add(new FsInfo(fo));
                    }
                    
                    Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
                    while(fiIter.hasNext()) {
                        B_FileInfo fi = fiIter.next();
                        tmpList.add(new FsInfo(fi));
                    }
                }
            }
            catch(APIException e)
            {
                errCode = e.status;
                MyLog.e("AsusWebStorageService", "errCode: " + errCode);
            }
            catch(Exception e)
            {
              // Any exception other than APIException is reported as 999 and, like an API error,
              // ends the loop after this page's reply.
              errCode = 999;
            }
            
            MyLog.d("AsusWebStorageService", "errCode: " + errCode, false);
            MyLog.d("AsusWebStorageService", "pageNum: " + pageNum, false);
            
            // The last argument marks the end page. A successful page with no entries is still
            // sent, so the caller always receives a reply flagged as the end.
            sendFolderListMsg(responseMsgObj, tmpList, replyTo, errCode, tmpParentFullPath, apiCfg.currentFolderId, pageNum, !isTotalneedsend);
            pageNum++;
        }
    }
    
    /**
     * Converts FsInfo entries into MsgObj.FileObj records and posts them under what 104, with the
     * page number and end-page flag. resultCode is 1 only when result is 0. errMsg is always
     * parseErrMsg(result), so a successful page carries 0.
     */
    private void sendFolderListMsg(MsgObj msgObj, List<FsInfo> fsInfos, Messenger replyTo, int result, String parentpath, String parentId, int pageNum, boolean isendpage)
    {
        short resultCode = -1;
        // A null or empty list leaves the files array untouched, so error pages and empty pages
        // carry no entries.
        if (fsInfos != null
                && fsInfos.size() > 0) {
            MyLog.d("AsusWebStorageService", "size: " + fsInfos.size(), false);
            MsgObj.FileObj[] fobjs = new MsgObj.FileObj[fsInfos.size()];

            // Entries are filled in only when result is 0; for any other result the new array
            // stays all null.
            if (result == 0) {
                for (int i = 0; i < fobjs.length; i++) {
                    boolean isDirectory;
                    // entryType 1 marks a directory. This also selects the "DWR" permission string
                    // below instead of "-WR".
                    if (fsInfos.get(i).entryType == 1)
                        isDirectory = true;
                    else
                        isDirectory = false;
                    
                    double filesize;
                    filesize = fsInfos.get(i).size;

                    long lastModifyLong  = 0;
                    long createTimeLong = 0;
                    // Times are taken with fallbacks. Modify time comes from lastwritetime, then
                    // creationtime, then lastaccesstime; create time comes from creationtime, then
                    // the modify time. A value below 10000000000 is read as seconds and scaled, so
                    // "1400000000" becomes 1400000000000 ms, while a value already in milliseconds
                    // is kept. One try covers all three fields, so a malformed number stops the
                    // rest and leaves them at 0.
                    try {
                    // modify time
                    if(fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastwritetime()!=null && fsInfos.get(i).attribute.getLastwritetime().trim().length()>0)
                    {
                        String lastModify = fsInfos.get(i).attribute.getLastwritetime();
                        if(lastModify != null && !lastModify.equals(""))
                        {
                        double lastModifyD = Double.valueOf(lastModify);
                            lastModifyLong = (long) lastModifyD;
                        
                        if(lastModifyLong<10000000000L)
                            lastModifyLong *= 1000;
                    }
                    }
                    if(fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getCreationtime()!=null&& fsInfos.get(i).attribute.getCreationtime().trim().length()>0)
                    {
                        String CreationTime = fsInfos.get(i).attribute.getCreationtime();
                        if(CreationTime != null && !CreationTime.equals(""))
                        {
                        double createTimeD = Double.valueOf(CreationTime);
                        createTimeLong = (long)createTimeD;
                        
                        if (createTimeLong < 10000000000L)
                            createTimeLong *= 1000;
                    }
                        // This runs only when creationtime is present. An entry with no
                        // lastwritetime but creationtime "1400000000" ends with both times at
                        // 1400000000000.
                        if(lastModifyLong == 0)
                        {
                            lastModifyLong = createTimeLong;
                        }
                    }
                    
                    if(fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastaccesstime()!=null && fsInfos.get(i).attribute.getLastaccesstime().trim().length()>0)
                    {
                        
                        // Last access time is used only when neither earlier field produced a
                        // modify time.
                        if(lastModifyLong == 0)
                        {
                            String lastModify = fsInfos.get(i).attribute.getLastaccesstime();
                            if(lastModify != null && !lastModify.equals(""))
                            {
                        double lastModifyD = Double.valueOf(lastModify);
                            lastModifyLong = (long) lastModifyD;
                        
                        if(lastModifyLong<10000000000L)
                            lastModifyLong *= 1000;
                    }
                        }
                    
                        // Without a creation time, the create time copies whatever modify time was
                        // found, possibly 0.
                        if(createTimeLong == 0)
                            createTimeLong = lastModifyLong;
                    }
                    } catch (Exception e) {
                        MyLog.e("AsusWebStorageService", e.toString());
                    }
                    
                    // Every entry gets the requested folder path as its parent path and the listed
                    // folder id as its parent id, whatever parent data the server holds.
                    fobjs[i] = new MsgObj.FileObj(fsInfos.get(i).display,
                            parentpath,
                            isDirectory,
                            filesize,
                            lastModifyLong,
                            isDirectory? "DWR" : "-WR",
                            false);
                    
                    // A missing entry id is only logged; the entry is still sent with a null file
                    // id.
                    fobjs[i].setFileId(fsInfos.get(i).entryId);
                    if(fsInfos.get(i).entryId==null)
                    {
                        MyLog.e("fstrace","!!!!!!!!!!!!!entry id == null");
                    }
                    fobjs[i].setParentId(parentId);
                    fobjs[i].setCreateTime(createTimeLong);
                    MyLog.d("AsusWebStorageService", "FILE NAME: " + fsInfos.get(i).display + "; modifyTime: " + lastModifyLong + "; createTime: " + createTimeLong, false);
                    
                    // The MIME type is guessed from the display name by FileUtility, not taken
                    // from the server.
                    fobjs[i].setMimeType(FileUtility.getMimeType(fsInfos.get(i).display));
                    MyLog.d("AsusWebStorageService", "name: " + fsInfos.get(i).display + "; mimetype: " + FileUtility.getMimeType(fsInfos.get(i).display), false);
                }
            }

            msgObj.setFileObjFiles(fobjs);
        }

        msgObj.setErrMsg(parseErrMsg(result));

        if(result == 0)
        {
            resultCode = 1;
        }
        
        msgObj.setResultCode(resultCode);
        
        msgObj.setPageNum(pageNum);
        
        msgObj.setEndPage(isendpage);
        
        // replyTo is copied onto the pooled Message so the receiver of mCloudStorageHandler can
        // route this page back to the requester.
        Message message = Message.obtain(null, 104, msgObj);
        message.replyTo = replyTo;

        if (msgObj.getErrMsg() != 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                    + " ---------");
        }
        else
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", false);
            MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + parseErrMsg(result)
                    + " ---------", false);
            MyLog.d("AsusWebStorageService", "---------" + "\tpage Number: " + msgObj.getPageNum()
                    + " ---------", false);
            MyLog.d("AsusWebStorageService", "---------" + "\tis end page: " + msgObj.getEndPage() + " ---------", false);
        }

        mCloudStorageHandler.sendMessage(message);
    }

    // entryId => entry id of the parent folder; returns {name, lastModified, createTime}
    private Object[] getParentFileInfo(ApiConfig apiCfg, String entryId) throws Exception
    {
        // Looks up a folder's decoded name and times for search(). The same XML body is used for
        // every attempt and always asks about a folder, since callers pass the parent of a search
        // hit. It makes up to TRY_COUNT attempts with one second between them and returns on the
        // first status-0 reply. If the attempt at index 4 fails, it throws an Exception whose
        // message is the numeric error code, which search() parses back.
        String xmlTemplate = "<getentryinfo>"
                + "<token>" + apiCfg.token
                + "</token>"
                + "<isfolder>" + "1"
                + "</isfolder>"
                + "<entryid>" + entryId
                + "</entryid>"
                + "</getentryinfo>";
        
        int errCode = 0;
        
        for(int i = 0; i < TRY_COUNT; i++)
        {
            // A new HttpOperation per attempt. It is shut down in the finally block whether the
            // attempt succeeds, fails or throws.
            HttpOperation httpOperation = new HttpOperation();      
            if(i > 0)
                MyLog.d("AsusWebStorageService", "!!!  get parent file info try again : " + i, false);
            try {
                HttpResponse response = httpOperation.doPost("https://" + apiCfg.infoRelay +
                        "/fsentry/getentryinfo/", xmlTemplate);
    
                // HTTP 500, 501, 503 and 504 become 205; any other non-200 code becomes 999.
                // Before the fifth attempt the loop simply sleeps and tries again.
                if(response.getStatusLine().getStatusCode() != 200)
                {
                    int responseCode = response.getStatusLine().getStatusCode();
                    switch (responseCode) {
                        case 500:
                        case 501:
                        case 503:
                        case 504:
                            errCode = 205;
                            break;
                        default:
                            errCode = 999;
                            break;
                    }
                    // Index 4 is the fifth attempt. The Exception thrown here is caught by the
                    // generic catch below, which keeps the code because it is non-zero and throws
                    // again with the same message.
                    if(i==4)
                    {
                        MyLog.e("AsusWebStorageService", "response.getStatusLine().getStatusCode(): " + response.getStatusLine().getStatusCode() + ", throw Exception");
                        throw new Exception(String.valueOf(errCode));
                    }
                }
                else
                {
                // parse the result
                    DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                // The body is parsed as a DOM. The first status element decides success, and only
                // the exact text "0" counts.
                Document doc = mDocBuilder.parse(response.getEntity().getContent());
                Element root = doc.getDocumentElement();

                NodeList statuses = root.getElementsByTagName("status");
                        if (statuses.item(0)!=null&&statuses.item(0).getTextContent() != null&&statuses.item(0).getTextContent().equals("0")) {
                            String displayName = "";
                            if(root.getElementsByTagName("display").item(0)!=null)
                            displayName = root.getElementsByTagName("display").item(0).getTextContent();
                    // The display name arrives Base64-encoded and is decoded as UTF-8 into the
                    // name returned to the caller.
                    String parentName = new String(Base64.decodeFast(displayName), "UTF8");
                    
                    // get modify time
                    long lastModifyLong  = 0;
                    long createTimeLong = 0;
                    
                    // lastwritetime is read from its own element when present. Otherwise it is
                    // searched for inside the attribute element's text, in either literal tag form
                    // or percent-encoded form, where %3C stands for < and %2F for /.
                    if(root.getElementsByTagName("lastwritetime").item(0)!=null)
                    {
                        String lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
                        try {
                            if(lastModify != null && !lastModify.equals(""))
                            {
                        double lastModifyD = Double.valueOf(lastModify);
                                lastModifyLong = (long)lastModifyD;
                        
                        if(lastModifyLong < 10000000000L)
                                    lastModifyLong *= 1000;
                            }
                        } catch (Exception e) {
                            MyLog.e("AsusWebStorageService", e.toString());
                        }
                    }
                    else if(root.getElementsByTagName("attribute").item(0)!=null)
                    {
                        String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
                        
                        if(attributeStr != null)
                        {
                            int i1 = -1;
                            int i2 = -1;
                            String pre = null;
                            
                            if(attributeStr.contains("<lastwritetime>")) {
                                i1 = attributeStr.indexOf("<lastwritetime>");
                                pre = "<lastwritetime>";
                            }
                            else if(attributeStr.contains("%3Clastwritetime%3E")) {
                                i1 = attributeStr.indexOf("%3Clastwritetime%3E");
                                pre = "%3Clastwritetime%3E";
                            }
                            
                            if(attributeStr.contains("</lastwritetime>"))
                                i2 = attributeStr.indexOf("</lastwritetime>");
                            else if(attributeStr.contains("%3C%2Flastwritetime%3E"))
                                i2 = attributeStr.indexOf("%3C%2Flastwritetime%3E");
                            
                            if(i1 != -1 && i2 != -1) {
                                // Takes the text between the end of the opening marker and the
                                // start of the closing one. From
                                // "<lastwritetime>1400000000</lastwritetime>" it yields
                                // "1400000000", which is then scaled to 1400000000000 ms.
                                String lastModify = attributeStr.substring(i1+pre.length(), i2);
                                try {
                                    if(lastModify != null && !lastModify.equals(""))
                                    {
                                double lastModifyD = Double.valueOf(lastModify);
                                        lastModifyLong = (long)lastModifyD;
                                
                                if(lastModifyLong < 10000000000L)
                                    lastModifyLong *= 1000;
                                    }
                                } catch (Exception e) {
                                    MyLog.e("AsusWebStorageService", e.toString());
                                }
                            }
                        }
                    }
                    
                    // Creation time uses the same element-then-attribute lookup, but the text is
                    // converted only after both sources have been tried, under a single try.
                    String CreationTime = null;
                    
                    if(root.getElementsByTagName("creationtime").item(0)!=null)
                    {
                        CreationTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
                    }
                    else if(root.getElementsByTagName("attribute").item(0)!=null)
                    {
                        String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
                        
                        if(attributeStr != null)
                        {
                            MyLog.d("AsusWebStorageService", "ATTRIBUTE: " + attributeStr, false);
                            int i1 = -1;
                            int i2 = -1;
                            String pre = null;
                            
                            if(attributeStr.contains("<creationtime>")) {
                                i1 = attributeStr.indexOf("<creationtime>");
                                pre = "<creationtime>";
                            }
                            else if(attributeStr.contains("%3Ccreationtime%3E")) {
                                i1 = attributeStr.indexOf("%3Ccreationtime%3E");
                                pre = "%3Ccreationtime%3E";
                            }
                            
                            if(attributeStr.contains("</creationtime>"))
                                i2 = attributeStr.indexOf("</creationtime>");
                            else if(attributeStr.contains("%3C%2Fcreationtime%3E"))
                                i2 = attributeStr.indexOf("%3C%2Fcreationtime%3E");
                            
                            if(i1 != -1 && i2 != -1) {
                                CreationTime = attributeStr.substring(i1+pre.length(), i2);
                            }
                        }
                    }

                    try {
                        if(CreationTime != null && !CreationTime.equals(""))
                        {
                            double createTimeD = Double.valueOf(CreationTime);
                            createTimeLong = (long)createTimeD;
                            if (createTimeLong < 10000000000L)
                                createTimeLong *= 1000;
                        }
                    } catch (Exception e) {
                        MyLog.e("AsusWebStorageService", e.toString());
                    }
                    
                    MyLog.d("AsusWebStorageService", "PARENT FILE NAME: " + parentName + "; modifyTime: " + lastModifyLong + "; createTimeLong: " + createTimeLong, false);
                    // The times are autoboxed to Long so search() can cast them back. The order is
                    // name, modify time, create time.
                    return new Object[] {parentName, lastModifyLong, createTimeLong};

                } else {
                    // A non-zero status becomes the error code; a missing or empty status gives
                    // 999. A non-numeric status makes Integer.valueOf throw, which the generic
                    // catch turns into 999 unless a code is already set.
                    if (statuses.item(0) != null) {
                        String statusCode = statuses.item(0).getTextContent();
                        if(statusCode != null && !statusCode.equals("") && Integer.valueOf(statusCode) != null)
                            errCode = Integer.valueOf(statusCode);
                        else
                            errCode = 999;
                    }
                    else
                        errCode = 999;
                    if(i==4) {
                        MyLog.e("AsusWebStorageService", "aws response xml status code: " + errCode + ", throw Exception");
                        throw new Exception(String.valueOf(errCode));
                    }
                }
                }
            } catch (IOException e) {
                // IOException becomes 1000. On the fifth attempt it leaves the method at once as
                // an Exception carrying that code, since a sibling catch does not handle it.
                errCode = 1000;
                if(i==4) {
                    MyLog.e("AsusWebStorageService", "throw IOException: " + e.toString());
                    throw new Exception(String.valueOf(errCode));
                }
                
            } catch (Exception e) {
                // HcOperationException maps to 6003. Any other exception keeps a code already set
                // in this method and otherwise uses 999.
                if(e instanceof HcOperationException) {
                    errCode = 6003;
                }
                else if(errCode == 0)
                    errCode = 999;
                if(i==4) {
                    MyLog.e("AsusWebStorageService", "throw Exception: " + e.toString());
                    throw new Exception(String.valueOf(errCode));
                }
                
            } finally {
                httpOperation.shutDown();
            }
            // The sleep is reached only after an attempt that neither returned nor threw. Success
            // and the final failure therefore cost no extra second.
            Thread.sleep(1000);
        }
        // The method reaches this point only when the loop ends without returning or throwing.
        // search() treats null as no parent data and does not cache it.
        return null;
    }
    
    /**
     * Wrapper that runs getFileInfo for one entry on the common queue.
     */
    private class GetFileInfoAsyncTask extends CloudTask
    {
        public GetFileInfoAsyncTask(MsgObj msgObj,
                Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start GetFileInfoAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileInfo(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end GetFileInfoAsyncTask", false);
            super.onPostExecute(v);
        }

    }
    
    /**
     * Fetches one entry's details with a single getentryinfo POST, with no retries. The results
     * are written into the request's own path object, which is then posted back under what 106.
     * The isfolder value sent to the server comes from the request's getIsDirectory.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo)
    {
        short resultCode = -1;
        
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 106, 4);
            
            return;
        }
        
        int errCode = 0;
        
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        if(fileObjPath == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 106, 5);
            return;
        }
        
        String entryId = fileObjPath.getFileId();
        
        boolean isFolder = fileObjPath.getIsDirectory();
        
        String tmpisFolder;
        if (isFolder)
            tmpisFolder = "1";
        else
        tmpisFolder = "0";

        // A missing entry id is answered with error 5 before any request is made.
        if (entryId == null ||tmpisFolder==null) {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 106, 5);
            return;
        } else {
            String xmlTemplate = "<getentryinfo>"
                    + "<token>" + apiCfg.token
                    + "</token>"
                    + "<isfolder>" + tmpisFolder
                    + "</isfolder>"
                    + "<entryid>" + entryId
                    + "</entryid>"
                    + "</getentryinfo>";
            HttpOperation httpOperation = new HttpOperation();
            try {
                HttpResponse response = httpOperation.doPost("https://" + apiCfg.infoRelay +
                        "/fsentry/getentryinfo/", xmlTemplate);

                // Any non-200 status is 999 here. Unlike getParentFileInfo, 5xx codes are not told
                // apart.
                if(response.getStatusLine().getStatusCode() != 200)
                {
                    errCode = 999;
                }
                else
                {
                    // parse the result
                    DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder();
                Document doc = mDocBuilder.parse(response.getEntity().getContent());
                Element root = doc.getDocumentElement();
                
                NodeList statuses = root.getElementsByTagName("status");
                    if (statuses.item(0)!=null&&statuses.item(0).getTextContent() != null&&statuses.item(0).getTextContent().equals("0")) {
                        // isfolder from the reply, not from the request, decides whether MIME type
                        // and size are read. A folder keeps size 0 and no MIME type, and so gets
                        // no thumbnail link.
                        String isfolder1 = "";
                        if(root.getElementsByTagName("isfolder").item(0)!=null)
                            isfolder1 = root.getElementsByTagName("isfolder").item(0).getTextContent();
                        
                        String displayName = "";
                        if(root.getElementsByTagName("display").item(0)!=null)
                            displayName = root.getElementsByTagName("display").item(0).getTextContent();
                    // The decoded display name is later stored as the entry's file name on the
                    // path object.
                    String parentName = new String(Base64.decodeFast(displayName), "UTF8");
                        
                        // The parent id is taken as raw text and stays empty when the element is
                        // absent.
                        String newParentId = "";
                        if(root.getElementsByTagName("parent").item(0)!=null)
                            newParentId = root.getElementsByTagName("parent").item(0).getTextContent();
                        
                        
                        // modify time
                        long lastModifyLong  = 0;
                        long createTimeLong = 0;
                        
                        // Same time extraction as getParentFileInfo: the element first, then the
                        // attribute text in literal or percent-encoded form. Second values below
                        // 10000000000 are scaled to milliseconds.
                        if(root.getElementsByTagName("lastwritetime").item(0)!=null)
                        {
                            String lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
                            try {
                                if(lastModify != null && !lastModify.equals(""))
                                {
                            double lastModifyD = Double.valueOf(lastModify);
                                    lastModifyLong = (long)lastModifyD;
                            
                            if(lastModifyLong < 10000000000L)
                                        lastModifyLong *= 1000;
                                }
                            } catch (Exception e) {
                                MyLog.e("AsusWebStorageService", e.toString());
                            }
                        }
                        else if(root.getElementsByTagName("attribute").item(0)!=null)
                        {
                            String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
                            
                            if(attributeStr != null)
                            {
                                int i1 = -1;
                                int i2 = -1;
                                String pre = null;
                                
                                if(attributeStr.contains("<lastwritetime>")) {
                                    i1 = attributeStr.indexOf("<lastwritetime>");
                                    pre = "<lastwritetime>";
                                }
                                else if(attributeStr.contains("%3Clastwritetime%3E")) {
                                    i1 = attributeStr.indexOf("%3Clastwritetime%3E");
                                    pre = "%3Clastwritetime%3E";
                                }
                                
                                if(attributeStr.contains("</lastwritetime>"))
                                 i2 = attributeStr.indexOf("</lastwritetime>");
                                else if(attributeStr.contains("%3C%2Flastwritetime%3E"))
                                    i2 = attributeStr.indexOf("%3C%2Flastwritetime%3E");
                                
                                if(i1 != -1 && i2 != -1) {
                                    String lastModify = attributeStr.substring(i1+pre.length(), i2);
                                    try {
                                        if(lastModify != null && !lastModify.equals(""))
                                        {
                                    double lastModifyD = Double.valueOf(lastModify);
                                            lastModifyLong = (long)lastModifyD;
                                    
                                    if(lastModifyLong < 10000000000L)
                                        lastModifyLong *= 1000;
                                        }
                                    } catch (Exception e) {
                                        MyLog.e("AsusWebStorageService", e.toString());
                                    }
                                }
                            }
                        }
                        
                        String CreationTime = null;
                        
                        if(root.getElementsByTagName("creationtime").item(0)!=null)
                        {
                            CreationTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
                        }
                        else if(root.getElementsByTagName("attribute").item(0)!=null)
                        {
                            String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
                            
                            if(attributeStr != null)
                            {
                                MyLog.d("AsusWebStorageService", "ATTRIBUTE: " + attributeStr);
                                int i1 = -1;
                                int i2 = -1;
                                String pre = null;
                                
                                if(attributeStr.contains("<creationtime>")) {
                                    i1 = attributeStr.indexOf("<creationtime>");
                                    pre = "<creationtime>";
                                }
                                else if(attributeStr.contains("%3Ccreationtime%3E")) {
                                    i1 = attributeStr.indexOf("%3Ccreationtime%3E");
                                    pre = "%3Ccreationtime%3E";
                                }
                                
                                if(attributeStr.contains("</creationtime>"))
                                 i2 = attributeStr.indexOf("</creationtime>");
                                else if(attributeStr.contains("%3C%2Fcreationtime%3E"))
                                    i2 = attributeStr.indexOf("%3C%2Fcreationtime%3E");
                                
                                if(i1 != -1 && i2 != -1) {
                                    CreationTime = attributeStr.substring(i1+pre.length(), i2);
                                }
                            }
                        }

                        try {
                            if(CreationTime != null && !CreationTime.equals(""))
                            {
                                double createTimeD = Double.valueOf(CreationTime);
                                createTimeLong = (long)createTimeD;
                                if (createTimeLong < 10000000000L)
                                    createTimeLong *= 1000;
                            }
                        } catch (Exception e) {
                            MyLog.e("AsusWebStorageService", e.toString());
                        }
                        
                        
                          String mimeType = null;
                          long filesize = 0;
                          if (isfolder1.equals("0")) {
                              if (root.getElementsByTagName("mimetype").item(0)!=null)
                              mimeType = root.getElementsByTagName("mimetype").item(0).getTextContent();
                              if(root.getElementsByTagName("filesize").item(0)!=null)
                              {
                                  String filesizestr = root.getElementsByTagName("filesize").item(0).getTextContent();
                                  // The size is parsed with Long.valueOf; a non-numeric size
                                  // throws and the whole request is reported as 999.
                                  if(filesizestr != null && !filesizestr.equals("") && Long.valueOf(filesizestr) != null)
                              filesize = Long.valueOf(filesizestr);
                              }
                          }
                        
                          // The download link is built for folders and files alike. The thumbnail
                          // link is built only for files whose MIME type starts with image or
                          // video, since getThumbnailUrl returns null for anything else.
                          String sourceUrl = getSourceUrl(apiCfg, entryId);
                          String thumbnailUrl = null;
                          
                          if(mimeType != null)
                              thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, entryId, LARGETHUMBNAIL_TARGET_SIZE);
                          
                        // All results go into the request's path object, so the reply carries the
                        // very FileObj the caller sent, now updated.
                        msgObj.getFileObjPath().setFileName(parentName);
                        msgObj.getFileObjPath().setParentId(newParentId);
                        msgObj.getFileObjPath().setFileSize(filesize);
                        msgObj.getFileObjPath().setLastModified(lastModifyLong);
                        msgObj.getFileObjPath().setCreateTime(createTimeLong);
                        msgObj.getFileObjPath().setSourceUri(sourceUrl);
                        msgObj.getFileObjPath().setThumbnailUri(thumbnailUrl);
                        
                    } else {
                        if (statuses.item(0) != null) {
                        String statusCode = statuses.item(0).getTextContent();
                            if(statusCode != null && !statusCode.equals("") && Integer.valueOf(statusCode) != null)
                            errCode = Integer.valueOf(statusCode);
                            else
                                errCode = 999;
                        }
                        else
                            errCode = 999;
                    }
                }
            } catch (IOException e) {
                errCode = 1000;
            } catch (Exception e) {
                if(e instanceof HcOperationException)
                    errCode = 6003; 
                else
                    errCode = 999;
            } finally {
                httpOperation.shutDown();
            }
        }

        // On success errMsg is not written, so the reply keeps whatever error value the request
        // arrived with.
        if (errCode == 0)
            resultCode = 1;
        else
        {
            msgObj.setErrMsg(parseErrMsg(errCode));
        }
        msgObj.setResultCode(resultCode);

        Message message = Message.obtain(null, 106, msgObj);
        message.replyTo = replyTo;
        
        if (msgObj.getErrMsg() != 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                    + " ---------");
        }
        else
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO", false);
            MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                    + " ---------", false);
        }
        
        mCloudStorageHandler.sendMessage(message);
    }
    
    /**
     * Wrapper for one thumbnail fetch, queued by splitThumbnailTask either alone or as part of a
     * list.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask
    {
        public GetFileThumbnailAsyncTask(MsgObj msgObj,
                Messenger replyTo)
        {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start GetFileThumbnailAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            
            // Tasks the base class marks as duplicates are answered with error 8 under what 107,
            // without contacting the server.
            if (getIsDuplicateTask())
            {
            	sendErrMsg(msgObj, replyTo, 107, 8);
            }
            else
            {
                getFileThumbnail(msgObj, replyTo);
            }	
            
           
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end GetFileThumbnailAsyncTask", false);
            super.onPostExecute(v);
        }

    }
    
    /**
     * Fetches a bitmap thumbnail for one file. It first looks up the MIME type with getentryinfo,
     * then downloads a resized photo for images or a snapshot for videos. The bitmap is stored on
     * a clone of the request's FileObj, which becomes the path of a new reply MsgObj under what
     * 107.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo)
    {
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 107, 4);
            
            return;
        }
        
        // With no path, the first files entry is used, which matches a single-file request queued
        // unchanged by splitThumbnailTask.
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        if(fileObj == null)
        {
            fileObj = msgObj.getFileObjFiles()[0];
        }
        
        if(fileObj == null || fileObj.getFileId()==null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            // The failing FileObj, possibly null, is set as the path so the receiver can tell
            // which thumbnail failed.
            msgObj.setFileObjPath(fileObj);
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }
        
        // Cloning keeps the bitmap off the caller's FileObj; only the clone travels in the reply.
        fileObj = MsgObj.FileObj.clone(fileObj);
        
        String entryId = fileObj.getFileId();

        String xmlTemplate = "<getentryinfo>"
                + "<token>" + apiCfg.token
                + "</token>"
                + "<isfolder>" + "0"
                + "</isfolder>"
                + "<entryid>" + entryId
                + "</entryid>"
                + "</getentryinfo>";

        String mimeType = null;
        
        String argument = msgObj.getArgument();

        // map the requested "WxH" size to a server size format
        int size;
        // argument has the form "WxH", and the larger side picks the size code: up to 50 gives 2,
        // up to 100 gives 1, up to 150 gives 4, up to 640 gives 3, and anything larger gives 0. No
        // argument gives 1. For "200x120" the larger side is 200, so the code is 3.
        if(argument==null)
            size = 1;
        else
        {
            int i = argument.indexOf("x");
            int w = Integer.valueOf(argument.substring(0, i));
            int h = Integer.valueOf(argument.substring(i+1, argument.length()));
            int mex=0;
            if(w>h)
                mex = w;
            else
                mex = h;
            
            if(mex <= 50)
                size = 2;
            else if(mex <= 100)
                size = 1;
            else if(mex <= 150)
                size = 4;
            else if(mex <= 640)
                size = 3;
            else
                size = 0;
        }
        
        // One HttpOperation serves every attempt and is shut down once, after the loop.
        HttpOperation httpOperation  = new HttpOperation();
        
        int errCode;
        short resultCode;
        boolean shouldTryAgain;
        
        // retry on network or undefined errors
        int try_num = 1;
        // Each attempt resets errCode and resultCode, but mimeType survives. Once the type is
        // known, later attempts skip the info request and go straight to the image or video
        // download.
        do {
            MyLog.d("AsusWebStorageService", "try_num in get thumbnail: " + try_num, false);
            
            errCode = 0;
            resultCode = -1;
            
            if (mimeType == null) {
        try {
            HttpResponse response = httpOperation.doPost("https://" + apiCfg.infoRelay +
                    "/fsentry/getentryinfo/", xmlTemplate);

            if (response.getStatusLine().getStatusCode() != 200) {
                errCode = 999;
            } else {
                // parse the result
                DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                Document doc = mDocBuilder.parse(response.getEntity().getContent());
                Element root = doc.getDocumentElement();

                NodeList statuses = root.getElementsByTagName("status");
                        if (statuses.item(0)!=null&&statuses.item(0).getTextContent() != null&&statuses.item(0).getTextContent().equals("0")) {
                            String isfolder = "";
                            if(root.getElementsByTagName("isfolder").item(0)!=null)
                            isfolder = root.getElementsByTagName("isfolder").item(0)
                                .getTextContent();

                    // A folder is answered with internal code 1234. That code is not retried, and
                    // parseErrMsg turns it into 5.
                    if (isfolder.equals("0")) {
                                if(root.getElementsByTagName("mimetype").item(0)!=null)
                            mimeType = root.getElementsByTagName("mimetype").item(0)
                                    .getTextContent();

                            if (mimeType != null && mimeType.indexOf("image") == 0)
                            {
                                // The file id is parsed as a long for the helper. A non-numeric id
                                // throws, and the generic catch reports 999.
                                GetResizedPhotoHelper helper = new GetResizedPhotoHelper(
                                        Long.valueOf(fileObj.getFileId()).longValue(), size);
                                Bitmap bmp = helper.process(apiCfg);

                                MyLog.d("AsusWebStorageService", "AWS +  - setThumbnail : "
                                                + bmp.getWidth() + " x " + bmp.getHeight() + "byte: " + bmp.getByteCount(), false);
                                fileObj.setThumbnail(bmp);
                                resultCode = 1;
                            }
                            else if (mimeType != null && mimeType.indexOf("video") == 0)
                            {
                                GetVideoSnapshotHelper helper =
                                        new GetVideoSnapshotHelper(Long.valueOf(fileObj.getFileId())
                                                .longValue());
                                Bitmap bmp = helper.process(apiCfg);
                                fileObj.setThumbnail(bmp);
                                resultCode = 1;
                            }
                            else
                            {
                                // A file that is neither image nor video gets 999. Since 999 is
                                // retried, it is checked again on every remaining attempt before
                                // the failure is reported.
                                MyLog.e("AsusWebStorageService", "get mimeType error");
                                fileObj.setThumbnail(null);
                                errCode =  999;
                            }
                    }
                    else
                    {
                        MyLog.e("AsusWebStorageService", "folder has no thumbnial");
                        fileObj.setThumbnail(null);
                        errCode = 1234;
                    }

                } else {
                    if (statuses.item(0) != null) {
                        String statusCode = statuses.item(0).getTextContent();
                        if(statusCode != null && !statusCode.equals("") && Integer.valueOf(statusCode) != null)
                        errCode = Integer.valueOf(statusCode);
                        else
                            errCode = 999;
                    }
                    else
                        errCode = 999;
                }
            }
        }
        catch (APIException e)
        {
            MyLog.e("AsusWebStorageService", "APIException: " + e.toString());
            // An APIException carries its own status. Unless that status is 999, it ends the
            // retries at once.
            errCode = e.status;
        }
        catch (IOException e)
        {
            MyLog.e("AsusWebStorageService", "IOException: " + e.toString());
            errCode = 1000;
        }
        catch (Exception e)
        {
            MyLog.e("AsusWebStorageService", "Exception: " + e.toString());
            if(e instanceof HcOperationException)
                errCode = 6003; 
            else
                errCode = 999;
        }
            }
            else
            {
                // Taken on retries once the MIME type is known. It repeats the download with the
                // same size code and the same error mapping as the first pass.
                try
                {
                    Bitmap bmp;
                    
                    if (mimeType.indexOf("image") == 0)
                    {
                        GetResizedPhotoHelper helper = new GetResizedPhotoHelper(Long.valueOf(fileObj.getFileId()).longValue(), size);
                        bmp = helper.process(apiCfg);

                        MyLog.d("AsusWebStorageService", "AWS +  - setThumbnail : "
                                        + bmp.getWidth() + " x " + bmp.getHeight() + "byte: " + bmp.getByteCount(), false);
                        fileObj.setThumbnail(bmp);
                        resultCode = 1;
                    }
                    else if (mimeType.indexOf("video") == 0)
                    {
                        GetVideoSnapshotHelper helper =
                                new GetVideoSnapshotHelper(Long.valueOf(fileObj.getFileId())
                                        .longValue());
                         bmp = helper.process(apiCfg);
                        fileObj.setThumbnail(bmp);
                        resultCode = 1;
                    }
                    else
                    {
                        MyLog.e("AsusWebStorageService", "get mimeType error");
                        fileObj.setThumbnail(null);
                        errCode =  999;
                    }
                }
                catch (APIException e)
                {
                    errCode = e.status;
                }
                catch (IOException e)
                {
                    errCode = 1000;
                }
                catch (Exception e)
                {
                    if(e instanceof HcOperationException)
                        errCode = 6003; 
                    else
                        errCode = 999;
                }
            }
            // no permission error (403), token not found in server (404)
            // we needn't try again,  
            shouldTryAgain = false;
            
            // Only 1000 and 999 lead to another attempt, and only while try_num is below 5, so
            // there are at most five attempts.
            if(try_num < 5 && (errCode == 1000 || errCode == 999)) {
                shouldTryAgain = true;
            }
            
            try_num++;
            
            // sleep 500 ms
            try {
                // The pause follows every attempt, including the last, so five failed attempts
                // spend 5 × 500 = 2500 ms sleeping alone.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while(shouldTryAgain);

        httpOperation.shutDown();
        
        // The reply is a new MsgObj that copies argument, message id and thumbnail type.
        // resultCode is 1 only when a bitmap helper ran, and errMsg is always
        // parseErrMsg(errCode), so success carries 0.
        MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
        responseMsgObj.setArgument(msgObj.getArgument());
        responseMsgObj.setMsgId(msgObj.getMsgId());
        responseMsgObj.setThumbnailType(msgObj.getThumbnailType());
        responseMsgObj.setFileObjPath(fileObj);

        responseMsgObj.setResultCode(resultCode);
        responseMsgObj.setErrMsg(parseErrMsg(errCode));

        Message message = Message.obtain(null, 107, responseMsgObj);
        message.replyTo = replyTo;

        if (responseMsgObj.getErrMsg() != 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + responseMsgObj.getErrMsg()
                    + " ---------");
        }
        else
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", false);
            MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + responseMsgObj.getErrMsg()
                    + " ---------", false);
        }
        mCloudStorageHandler.sendMessage(message);
    }
    
    /**
     * Wrapper that runs copyFilesUpdateRemote for one move or copy batch.
     */
    private class CopyUpdateAsyncTask extends CloudTask
    {
        public CopyUpdateAsyncTask(MsgObj msgObj,
                Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start CopyUpdateAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            copyFilesUpdateRemote(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end CopyUpdateAsyncTask", false);
            super.onPostExecute(v);
        }

    }
    
    /**
     * Moves or copies the entries in getFileObjFiles() into the folder given by getFileObjPath().
     * Argument "1" selects a server-side move for each entry; any other value copies, creating
     * folders and copying files one at a time. Progress replies under what 110 carry result code
     * 2, and a final what-110 reply carries 1 or -1.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo)
    {
        short resultCode = -1;
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 110, 4);
            return;
        }
        
        MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
        MsgObj.FileObj targetFolderObj = msgObj.getFileObjPath();
        if (copyFileObj == null || targetFolderObj == null || copyFileObj.length == 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }
        else
        {
            String targetFolderId = targetFolderObj.getFileId();
            if(targetFolderId == null) {
                MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
                MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
                sendErrMsg(msgObj, replyTo, 110, 5);
                return;
            }
            
            // The storage name is sent as the userid in both the move XML and the copy XML.
            String accountName = msgObj.getStorageObj().getStorageName();
            
            int errCode = 0;
            
            // Move mode sends one XML request per selected entry and picks the folder or file move
            // endpoint by getIsDirectory.
            if(msgObj.getArgument().equals("1"))
            {
                // move the entries into the target folder
                HttpOperation httpOperation = new HttpOperation();
                try {
                    for (int i = 0; i < copyFileObj.length; i++)
                    {
                        // A new MsgObj per entry carries the progress, so a later update cannot
                        // change an earlier progress message. It shares the request's file arrays.
                        MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                        responseMsgObj.setArgument(msgObj.getArgument());
                        responseMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                        responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
                        responseMsgObj.setMsgId(msgObj.getMsgId());
                    
                        String copyFileName = copyFileObj[i].getFileName();
                        String copyFileId = copyFileObj[i].getFileId();
                        Boolean isfolder = copyFileObj[i].getIsDirectory();
                        
                        MyLog.d("AsusWebStorageService", "copy file: " + copyFileName + " -- " + copyFileId + " -- " + isfolder, false);
                        String xmlTemplate = "<move>"
                                + "<token>" + apiCfg.token
                                + "</token>"
                                + "<userid>" + accountName
                                + "</userid>"
                                + "<id>" + copyFileId
                                + "</id>"
                                + "<parent>" + targetFolderId
                                + "</parent>"
                                + "</move>";
                        HttpResponse response = null;
                        if(isfolder) {
                            response = httpOperation.doPost("https://" + apiCfg.infoRelay +
                                    "/folder/move/", xmlTemplate);
                        } else {
                            response = httpOperation.doPost("https://" + apiCfg.infoRelay +
                                    "/file/move/", xmlTemplate);
                        }
                        
                        if(response.getStatusLine().getStatusCode() != 200)
                        {
                            errCode = 999;
                            // Throwing ends the loop at the first failed entry; entries moved
                            // before it stay moved. errCode is already set, so the generic catch
                            // keeps it instead of using 999.
                            throw new Exception("Error : ");
                        }
                        // parse the result
                        DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder();
                        Document doc = mDocBuilder.parse(response.getEntity().getContent());
                        Element root = doc.getDocumentElement();
                        
                        NodeList statuses = root.getElementsByTagName("status");
                        if (statuses.item(0)!=null&&statuses.item(0).getTextContent() != null&&statuses.item(0).getTextContent().equals("0")) {
                            
                            // update progress bar
                            responseMsgObj.setResultCode(2);
                            // In move mode progress counts entries: after the second of five moves
                            // the reply reports 2 of 5.
                            responseMsgObj.setCopyProgress(i+1, copyFileObj.length);
                            Message message = Message.obtain(null, 110, responseMsgObj);
                            message.replyTo = replyTo;
                            
                            if (responseMsgObj.getErrMsg() != 0)
                            {
                                MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
                                MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + responseMsgObj.getErrMsg()
                                        + " ---------");
                            }
                            else
                            {
                                MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
                                MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + responseMsgObj.getErrMsg()
                                        + " ---------", false);
                                MyLog.d("AsusWebStorageService", "---------" + "\tupdate copy progress ---------", false);
                                MyLog.d("AsusWebStorageService", "---------" + "\tcopy size: " + responseMsgObj.getCopySize() + " total size: " + responseMsgObj.getCopyTotalSize() + " ---------", false);
                            }
                            
                            mCloudStorageHandler.sendMessage(message);
                            
                        } else {
                            if (statuses.item(0) != null) {
                                String statusCode = statuses.item(0).getTextContent();
                            if(statusCode != null && !statusCode.equals("") && Integer.valueOf(statusCode) != null)
                                errCode = Integer.valueOf(statusCode);
                                else
                                    errCode = 999;
                            }
                            else
                                errCode = 999;
                            // A server status other than 0 is stored before throwing, so the final
                            // reply reports that status through parseErrMsg.
                            throw new Exception("Error : ");
                        }
                    }
                    // Reached only when every entry moved, so result 1 means the whole batch
                    // succeeded.
                    resultCode = 1;
                } catch (IOException e) {
                    errCode = 1000;
                } catch (Exception e) {
                    if(e instanceof HcOperationException)
                        errCode = 6003;
                    else if(errCode == 0)
                        errCode = 999;
                } finally {
                    // The final reply is sent from finally, so it goes out after success or after
                    // any caught failure, with the request object itself as payload.
                    httpOperation.shutDown();
                    
                    // update progress bar
                    msgObj.setErrMsg(parseErrMsg(errCode));
                    msgObj.setResultCode(resultCode);
                    
                    Message message = Message.obtain(null, 110, msgObj);
                    message.replyTo = replyTo;
                    
                    if (msgObj.getErrMsg() != 0)
                    {
                        MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
                        MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                                + " ---------");
                    }
                    else
                    {
                        MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
                        MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                                + " ---------", false);
                        MyLog.d("AsusWebStorageService", "---------" + "\tcopy finishes ---------", false);
                    }
                    mCloudStorageHandler.sendMessage(message);
                }
            } else {
                // expand file
                AsusWebStorageFileUtility.ExpandAsusWebStorageFilesInfo expandAsusWebStorageFilesInfo = null;
                try
                {
                    // The expandFiles utility supplies the flat list of folders and files, with
                    // their paths, sizes and ids, plus the total size. A null result or an
                    // IOException is answered with error 999 before anything is copied.
                    expandAsusWebStorageFilesInfo = AsusWebStorageFileUtility.expandFiles(apiCfg, copyFileObj);
                    if(expandAsusWebStorageFilesInfo == null)
                    {
                        MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
                        MyLog.w("AsusWebStorageService", "---------\terrMsg: 999 ---------");
                        sendErrMsg(msgObj, replyTo, 110, 999);
                        return;
                    }
                }
                catch (IOException e1)
                {
                    MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
                    MyLog.w("AsusWebStorageService", "---------\terrMsg: 999 ---------");
                    sendErrMsg(msgObj, replyTo, 110, 999);
                    return;
                }
                
                double currentSize = 0;
                
                // Maps each path to its server folder id, starting with "/" for the target folder,
                // so every copied folder's children find the id created for it. For "/a/b.jpg",
                // the folder "/a" must appear earlier in the list; "/b.jpg" goes straight into the
                // target folder.
                HashMap<String, String> path2IdMap = new HashMap<String, String>();
                path2IdMap.put("/", targetFolderObj.getFileId());
                
                HttpOperation httpOperation = new HttpOperation();
                try
                {
                    for(int i=0;i<expandAsusWebStorageFilesInfo.files.size();i++)
                    {
                        MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                        responseMsgObj.setArgument(msgObj.getArgument());
                        responseMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                        responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
                        responseMsgObj.setMsgId(msgObj.getMsgId());
                        
                        AsusWebStorageFileUtility.CopyFile copyFile = expandAsusWebStorageFilesInfo.files.get(i);
                        
                        File tempFile = new File(copyFile.mPath);
                        // Folders are created rather than copied. They add nothing to the byte
                        // progress and send no progress message.
                        if (copyFile.mIsDirectory)
                        {
                            String parentId = path2IdMap.get(tempFile.getParent());
                            
                            // New folders get the current UTC time in whole seconds as creation,
                            // access and write time.
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            long timestamp = (long) (cal.getTimeInMillis() / 1000);
                            StringBuilder attributes = new StringBuilder();
                            attributes.append("<creationtime>" + timestamp
                                    + "</creationtime>");
                            attributes.append("<lastaccesstime>" + timestamp
                                    + "</lastaccesstime>");
                            attributes.append("<lastwritetime>" + timestamp
                                    + "</lastwritetime>");
                            
                            FolderCreateHelper helper = new FolderCreateHelper(
                                    parentId, copyFile.mFileName, attributes.toString());
                            
                            FolderCreateResponse response = (FolderCreateResponse)helper.process(apiCfg);

                            errCode = response.getStatus();
                            if(errCode != 0) {
                                MyLog.e("AsusWebStorageService", "Error : can't insert Folder");
                                throw new Exception("Error : can't insert Folder");
                            }
                            
                            // The id of the new folder is stored under the folder's own path, so
                            // files whose parent is that path are copied into it.
                            long newFolderId = response.getId();
                            path2IdMap.put(copyFile.mPath, String.valueOf(newFolderId));
                        }
                        else
                        {
                            String parentId = path2IdMap.get(tempFile.getParent());
                            // A file whose parent path has no id, because its folder was not
                            // created earlier, stops the whole copy with 999.
                            if(parentId == null) {
                                MyLog.e("AsusWebStorageService", "Error : can't get ParentId");
                                throw new Exception("Error : can't get ParentId");
                            }
                            String xmlTemplate = "<copy>"
                                    + "<token>" + apiCfg.token
                                    + "</token>"
                                    + "<userid>" + accountName
                                    + "</userid>"
                                    + "<parent>" + parentId
                                    + "</parent>"
                                    + "<fileid>" + copyFile.mFileId
                                    + "</fileid>"
                                    + "</copy>";
                            // Files are copied server-side by id into the looked-up parent; no
                            // data passes through the device.
                            HttpResponse response = httpOperation.doPost("https://" + apiCfg.infoRelay +
                                    "/file/copy/", xmlTemplate);

                            if(response.getStatusLine().getStatusCode() != 200)
                            {
                                errCode = 999;
                                throw new Exception("Error : can't insert Folder");
                            }
                            
                            // parse the result
                            DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                                    .newDocumentBuilder();
                            Document doc = mDocBuilder.parse(response.getEntity().getContent());
                            Element root = doc.getDocumentElement();
                            
                            NodeList statuses = root.getElementsByTagName("status");
                            if (statuses.item(0)!=null&&statuses.item(0).getTextContent() != null&&statuses.item(0).getTextContent().equals("0")) {
                            // normal end
                            }
                            else
                            {
                                if (statuses.item(0) != null) {
                                    String statusCode = statuses.item(0).getTextContent();
                                    if(statusCode != null && !statusCode.equals("") && Integer.valueOf(statusCode) != null)
                                    errCode = Integer.valueOf(statusCode);
                                    else
                                        errCode = 999;
                                }
                                else
                                errCode = 999;
                                throw new Exception("Error : can't insert Folder");
                            }
                            
                                // Progress here counts bytes. With files of 3 MB and 5 MB and a
                                // total of 8 MB, the replies report 3 of 8, then 8 of 8.
                                currentSize += copyFile.mFileSize;
                                
                                responseMsgObj.setResultCode(2);
                                responseMsgObj.setCopyProgress(currentSize, expandAsusWebStorageFilesInfo.totalSize);
                                
                                Message message = Message.obtain(null, 110, responseMsgObj);
                                message.replyTo = replyTo;
                                
                                if (responseMsgObj.getErrMsg() != 0)
                                {
                                    MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
                                    MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + responseMsgObj.getErrMsg()
                                            + " ---------");
                                }
                                else
                                {
                                    MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
                                    MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + responseMsgObj.getErrMsg()
                                            + " ---------", false);
                                    MyLog.d("AsusWebStorageService", "---------" + "\tupdate copy progress ---------", false);
                                    MyLog.d("AsusWebStorageService", "---------" + "\tcopy size: " + responseMsgObj.getCopySize() + " total size: " + responseMsgObj.getCopyTotalSize() + " ---------", false);
                                }
                                
                                mCloudStorageHandler.sendMessage(message);
                        }
                    }
                    // Result 1 is set only after every expanded entry has been handled.
                    resultCode = 1;
                }
                catch(APIException e)
                {
                    errCode = e.status;
                }
                catch(IOException e)
                {
                    errCode = 1000;
                }
                catch(Exception e)
                {
                    if(e instanceof HcOperationException)
                        errCode = 6003;
                    else if(errCode == 0)
                        errCode = 999;
                }
                // The final reply is sent after the try. The catches above take every Exception,
                // so this point is reached after success or failure alike.
                httpOperation.shutDown();
                // update progress bar
                msgObj.setErrMsg(parseErrMsg(errCode));
                msgObj.setResultCode(resultCode);
                
                Message message = Message.obtain(null, 110, msgObj);
                message.replyTo = replyTo;
                
                MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
                MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                        + " ---------", false);
                MyLog.d("AsusWebStorageService", "---------" + "\tcopy finishes ---------", false);
                mCloudStorageHandler.sendMessage(message);
            }
        }
    }
    
    /**
     * Wrapper that runs createFolder on the common queue.
     */
    private class CreateFolderAsyncTask extends CloudTask
    {
        public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyTo)
        {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start CreateFolderAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            createFolder(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end CreateFolderAsyncTask", false);
            super.onPostExecute(v);
        }

    }
    
    /**
     * Creates a folder named by the first files entry inside the folder whose id is on the path
     * object, then posts what 111. On success the new id is written into getFileObjFiles()[0], so
     * the caller finds it on the object it sent.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo)
    {
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 111, 4);
            return;
        }
        
        int errCode = 0;
        short resultCode = -1;
        
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] newNamefileObj = msgObj.getFileObjFiles();
        
        // The parent path object and at least one non-null files entry are required; otherwise the
        // reply is error 5.
        if(newNamefileObj == null || fileObj == null || newNamefileObj.length == 0 || newNamefileObj[0] == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }
        
        String entryId = fileObj.getFileId();
        String newFolderName = newNamefileObj[0].getFileName();
        
        if (entryId != null && newFolderName != null)
        {
            long newFolderId = 0;
            
            // The timestamp is in whole seconds: a clock of 1400000000123 ms gives 1400000000.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long timestamp = (long) (cal.getTimeInMillis() / 1000);
            StringBuilder attributes = new StringBuilder();
            attributes.append("<creationtime>" + timestamp
                    + "</creationtime>");
            attributes.append("<lastaccesstime>" + timestamp
                    + "</lastaccesstime>");
            attributes.append("<lastwritetime>" + timestamp
                    + "</lastwritetime>");
            
            FolderCreateHelper helper = new FolderCreateHelper(
                    entryId, newFolderName, attributes.toString());
            
            try
            {
                FolderCreateResponse response = (FolderCreateResponse)helper.process(apiCfg);
                errCode = response.getStatus();
                if(errCode == 0)
                    newFolderId = response.getId();
            }
            catch(APIException e)
            {
                errCode = e.status;
            }
            catch(Exception e)
            {
                // Any non-API exception is reported as 999 and leaves the new folder id at 0.
                errCode = 999; 
            }
            
            if(errCode == 0)
                resultCode = 1;
            else
                msgObj.setErrMsg(parseErrMsg(errCode));
            
            msgObj.setResultCode(resultCode);
            
           
            // The id is written only on success, so a failed reply leaves the caller's files entry
            // as it was.
            if(errCode == 0)
                msgObj.getFileObjFiles()[0].setFileId(String.valueOf(newFolderId));
            
            Message message = Message.obtain(null, 111, msgObj);
            message.replyTo = replyTo;

            if (msgObj.getErrMsg() != 0)
            {
                MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
                MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                        + " ---------");
            }
            else
            {
                MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER", false);
                MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                        + " ---------", false);
            }

            mCloudStorageHandler.sendMessage(message);
        }
        else
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 111, 5);
        }
    }
    
    /**
     * Wrapper that runs deleteFiles for the whole files array.
     */
    private class DeleteFilesAsyncTask extends CloudTask
    {
        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyTo)
        {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start DeleteFilesAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            deleteFiles(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end DeleteFilesAsyncTask", false);
            super.onPostExecute(v);
        }

    }

    /**
     * Deletes each entry in order with FileRemoveHelper or FolderRemoveHelper and posts a single
     * what-112 reply. The first failure stops the loop, and entries removed before it stay
     * removed.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo)
    {
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 112, 4);
            return;
        }
        
        int errCode = 0;
        short resultCode = -1;
        
        MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
        if(fileObjs == null || fileObjs.length == 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 112, 5);
            return;
        }
        
        try
        {
            for (int i = 0; i < fileObjs.length; i++)
            {
                // A null entry or id found partway through returns error 5 at once, after earlier
                // entries have already been deleted.
                if(fileObjs[i] == null || fileObjs[i].getFileId() == null)
                {
                    MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES");
                    MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
                    sendErrMsg(msgObj, replyTo, 112, 5);
                    return;
                }
                
                String entryId = fileObjs[i].getFileId();
                BaseHelper helper;
                
                if (!fileObjs[i].getIsDirectory())
                    helper = new FileRemoveHelper(entryId);
                else
                    helper = new FolderRemoveHelper(entryId);
                
                ApiResponse rsp = helper.process(apiCfg);
                errCode = rsp.getStatus();
                // A non-zero status is kept in errCode before throwing, so the catch below reports
                // that status rather than 999.
                if (errCode != 0)
                    throw new Exception("Error : ");
                
            }
            // Reached only when every entry succeeded.
            errCode = 0;
        }
        catch(APIException e)
        {
            errCode = e.status;
        }
        catch(Exception e)
        {
            if(errCode == 0)
                errCode = 999;
        }
        
        if(errCode == 0)
            resultCode = 1;
        else
            msgObj.setErrMsg(parseErrMsg(errCode));
        
        msgObj.setResultCode(resultCode);
        Message message = Message.obtain(null, 112, msgObj);
        message.replyTo = replyTo;

        if (msgObj.getErrMsg() != 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                    + " ---------");
        }
        else
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES", false);
            MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                    + " ---------", false);
        }

        mCloudStorageHandler.sendMessage(message);
    }
    
    
    /**
     * Wrapper that runs renameFile on the common queue.
     */
    private class RenameFileAsyncTask extends CloudTask
    {
        public RenameFileAsyncTask(MsgObj msgObj, Messenger replyTo)
        {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start RenameFileAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            renameFile(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end RenameFileAsyncTask", false);
            super.onPostExecute(v);
        }

    }

    /**
     * Renames the path entry to the name of the first files entry, choosing the folder or file
     * helper by getIsDirectory; the two false flags are passed as given. On success the new name
     * is written into the request's path object.
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo)
    {
        short resultCode = -1;
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 113, 4);
            return;
        }
        
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] newNamefileObj = msgObj.getFileObjFiles();
        
        if(newNamefileObj == null || fileObj == null || newNamefileObj.length == 0 || newNamefileObj[0] == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 113, 5);
            return;
        }
        
        String entryId = fileObj.getFileId();
        String newNameString = newNamefileObj[0].getFileName();

        if (entryId != null && newNameString != null)
        {
            boolean isDirectory = fileObj.getIsDirectory();
            
            BaseHelper helper = null;
            
            if(isDirectory)
                helper = new FolderRenameHelper(entryId, false, false, newNameString);
            else
                helper = new FileRenameHelper(entryId, false, false, newNameString);
            
            // errCode starts at 999, so an exception other than APIException, which the empty
            // catch below ignores, is reported as 999.
            int errCode = 999;
            
            try
            {
                ApiResponse rsp = helper.process(apiCfg);
                errCode = rsp.getStatus();
            }
            catch(APIException e)
            {
                errCode = e.status;
            }
            catch(Exception e)
            {
                
            }
            
            if(errCode == 0)
                resultCode = 1;
            else
                msgObj.setErrMsg(parseErrMsg(errCode));
            
            msgObj.setResultCode(resultCode);
            
            if(resultCode == 1)
            {
                msgObj.getFileObjPath().setFileName(newNameString);
            }
            
            Message message = Message.obtain(null, 113, msgObj);
            message.replyTo = replyTo;

            if (msgObj.getErrMsg() != 0)
            {
                MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE");
                MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                        + " ---------");
            }
            else
            {
                MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE", false);
                MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                        + " ---------", false);
            }

            mCloudStorageHandler.sendMessage(message);
        }
        else
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 113, 5);
        }
    }
    

    /**
     * Wrapper for a folder-scoped search; searchFile runs search() with reply code 115.
     */
    private class SearchFileAsyncTask extends CloudTask
    {
        public SearchFileAsyncTask(MsgObj msgObj, Messenger replyTo)
        {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start SearchFileAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchFile(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end SearchFileAsyncTask", false);
            super.onPostExecute(v);
        }

    }

    /**
     * Wrapper for a search across the sync folder; searchAllMediaFile runs search() with reply
     * code 119.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask
    {
        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyTo)
        {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start SearchAllMediaFileAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchAllMediaFile(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end SearchAllMediaFileAsyncTask", false);
            super.onPostExecute(v);
        }

    }
    
    /**
     * Shared by both search requests. which is the reply code, 115 or 119, and also switches
     * behaviour, since only 115 needs and uses the request's folder path. The method sets the
     * search ancestor to that folder or to the sync folder, then pages through SqlQueryHelper
     * results PAGE_SIZE at a time. Each hit gets its parent's name and times, and one reply is
     * posted per page.
     */
    private void search(MsgObj msgObj, Messenger replyTo, int which)
    {
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + which);
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");

            sendErrMsg(msgObj, replyTo, which, 4);
            return;
        }

        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        String searchConfig = msgObj.getArgument();
        // A folder path is required only for 115; a 119 request may come without one.
        if (fileObj == null&&which==115)
        {
            MyLog.w("AsusWebStorageService", "FILE OBJ IS NULL");
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + which);
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");

            sendErrMsg(msgObj, replyTo, which, 5);
            return;
        }

        short resultCode = -1;
        
        int errCode = 0;

        String keyword = null;
        int kind=2;
        String extensions = null;
        // argument is a JSON object with optional keyword, kind and ext, and kind defaults to 2. A
        // JSON error is only logged, and the search still runs with the defaults.
        try {
            JSONObject jsonObj = new JSONObject(searchConfig);
            
            if(jsonObj.has("keyword"))
                keyword =  jsonObj.getString("keyword");
            if(jsonObj.has("kind"))
                kind =  jsonObj.getInt("kind");
            else
                kind = 2;
            if(jsonObj.has("ext"))
                extensions = jsonObj.getString("ext");
        } catch (JSONException e) {
            MyLog.d("AsusWebStorageService", "exception: ");
            e.printStackTrace();
        }
        
        String mimeType = null;
        
        // Thumbnail links are produced only when ext equals one of these two exact strings. Every
        // hit is then given an image or video thumbnail link, whatever its own type; any other ext
        // gives no thumbnail links.
        if(extensions != null)
        {
            if(extensions.equals("jpg gif png jpeg bmp"))
                mimeType = "image" + "/" + "*";
            else if(extensions.equals("avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv"))
                mimeType = "video" + "/" + "*";
        }

        String accountName = msgObj.getStorageObj().getStorageName();
        // The storage name is set as the config's userid before any query is made.
        apiCfg.userid = accountName;
        
        // keyword and kind come from the argument; the second and fourth constructor arguments are
        // passed as null and 0.
        SqlQueryHelper m_sqlHelp = new SqlQueryHelper(keyword, null, kind, 0);
        String folderId = null;
        // folderId stays null for 119, which sends that request down the sync-folder branch below.
        if(fileObj != null&&which==115)
            folderId = fileObj.getFileId();
        
        
        MyLog.d("AsusWebStorageService", "search folder id: " + folderId, false);
        // For 119, and for 115 with folder id "root" or null, the ancestor is the sync folder id
        // fetched now. A failure is reported through sendErrMsg with the mapped code, so a 403
        // becomes 2.
        if("root".equals(folderId)||folderId == null)
        {
            GetMySyncFolderHelper helper = new GetMySyncFolderHelper();
            try
            {
                GetMySyncFolderResponse rsp = (GetMySyncFolderResponse)helper.process(apiCfg);
                errCode = rsp.getStatus();
                if(rsp.getStatus() == 0)
                {
                    MyLog.d("AsusWebStorageService", "setAncestorId: " + rsp.getId(), false);
                    m_sqlHelp.setAncestorId(rsp.getId());
                }
            }
            catch(APIException e)
            {
                MyLog.e("AsusWebStorageService", "throw APIException: " + e.toString());
                errCode = e.status;
            }

            if(errCode != 0)
            {
                MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + which);
                MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + parseErrMsg(errCode)
                        + " ---------");
                sendErrMsg(msgObj, replyTo, which, parseErrMsg(errCode));
                return;
            }
        }
        else
        {
            MyLog.d("AsusWebStorageService", "setAncestorId: " + folderId, false);
            m_sqlHelp.setAncestorId(folderId);
        }
        
        // The page size must be set before the first query, since the offset below moves in the
        // same step.
        m_sqlHelp.setPageSize(PAGE_SIZE);
        
        m_sqlHelp.setExtensions(extensions);
        int offset = 0;
        ApiResponse rsp = null;

        // Caches parent info by parent id across all pages, so each parent folder is looked up at
        // most once per search when the lookup succeeds.
        HashMap<String, Object[]> getParentFileInfoHashMap = new HashMap<String, Object[]>();
        int pageNum = 0;
        // offset moves by PAGE_SIZE. With a total of 450, queries run at offsets 0, 200 and 400,
        // and the loop stops once total minus offset is no longer positive.
        boolean isneedloop = true;

        // search
        while (isneedloop)
        {
            resultCode = -1;
            
            MyLog.d("AsusWebStorageService", "offset: " + offset, false);
            m_sqlHelp.setOffset(offset);

            isneedloop = false;
            // Each page gets a new reply object. Its files are attached only after every entry on
            // the page has converted, so one failing entry leaves the whole page without entries.
            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setArgument(msgObj.getArgument());
            responseMsgObj.setMsgId(msgObj.getMsgId());
            responseMsgObj.setFileObjPath(msgObj.getFileObjPath());

            int tempnum = 0;
            try
            {
                rsp = m_sqlHelp.process(apiCfg);
                errCode = rsp.getStatus();
                MyLog.d("AsusWebStorageService", "err code: " + errCode, false);

                if (errCode == 0)
                {
                    int total = ((SqlQueryResponse)rsp).getTotal();
                    MyLog.d("AsusWebStorageService", "total: " + total, false);
                    
                    // send files
                    MyLog.d("AsusWebStorageService", "response size: " + ((SqlQueryResponse)rsp).getEntryList().size(), false);
                    // A successful page with no entries still sends a reply, with no files
                    // attached.
                    if (((SqlQueryResponse)rsp).getEntryList() != null && ((SqlQueryResponse)rsp).getEntryList().size() != 0)
                    {
                        MsgObj.FileObj[] fobjs = new MsgObj.FileObj[((SqlQueryResponse)rsp)
                                .getEntryList().size()];
                        
                        for (int i = 0; i < ((SqlQueryResponse)rsp).getEntryList().size(); i++)
                        {
                            EntryInfo entryInfo = (EntryInfo) ((SqlQueryResponse)rsp).getEntryList().get(i);
                            String id = entryInfo.getId();
                            String display = entryInfo.getRawentryname();
                            
                            String parentId = entryInfo.getParent();
                            
                            long size = entryInfo.getSize();
                            
                            Attribute attr = entryInfo.getAttribute();
                            
                            String createTime = attr.getCreationtime();
                            String modifyTime = attr.getLastwritetime();
                            
                            MyLog.d("AsusWebStorageService", "id: " + id + "; name: " + display + "; createTime: " + createTime + "; modifytime: " + modifyTime, false);
                            long  createTimeLong = 0;
                            long  modifyLong = 0;
                            // Same seconds-to-milliseconds rule as the folder listing. A parse
                            // error is only logged and leaves that time at 0.
                            try {
                                
                                if(createTime != null && !createTime.equals(""))
                                {
                                    double createTimeD = Double.valueOf(createTime);
                                    createTimeLong = (long) createTimeD;
                                    if (createTimeLong < 10000000000L)
                                        createTimeLong *= 1000;
                                }
                                
                                if(modifyTime != null && !modifyTime.equals(""))
                                {
                                    double createTimeD = Double.valueOf(modifyTime);
                                    modifyLong = (long) createTimeD;
                                    if (modifyLong < 10000000000L)
                                        modifyLong *= 1000;
                                }
                            
                                MyLog.d("AsusWebStorageService", "id: " + id + "; name: " + display + "; createTime: " + modifyLong + "; modifytime: " + modifyLong, false);
                            } catch (Exception e) {
                                MyLog.e("AsusWebStorageService", e.toString());
                            }

                            // A missing kind aborts the page. Kind 2 becomes a file with "-WR";
                            // every other kind becomes a directory with "DWR".
                            EntryInfo.KIND entryKind = entryInfo.getKind();
                            if(entryKind == null)
                            {
                                throw new Exception("Error : getKind is null");
                            }
                            int entryKindValue = entryKind.getInt();

                            // The source link is built for every hit. The thumbnail link depends
                            // only on the MIME type derived from ext, not on the hit itself.
                            String sourceUrl = getSourceUrl(apiCfg, id);
                            String thumbnailUrl = null;
                          
                            if(mimeType != null)
                                thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, id, LARGETHUMBNAIL_TARGET_SIZE);
                            if (entryKindValue == 2)
                                fobjs[i] = new MsgObj.FileObj(display,
                                        "",
                                        false,
                                        size,
                                        modifyLong,
                                        "-WR",
                                        false);
                            else
                                fobjs[i] = new MsgObj.FileObj(display,
                                        "",
                                        true,
                                        size,
                                        modifyLong,
                                        "DWR",
                                        false);

                            fobjs[i].setFileId(id);
                            fobjs[i].setParentId(parentId);
                            
                            fobjs[i].setMimeType(FileUtility.getMimeType(display));

                            // tempnum counts server lookups on this page for the log; hits whose
                            // parent is already cached need none.
                            Object[] tempObject = getParentFileInfoHashMap.get(parentId);
                            if(tempObject == null)
                            {
                                tempnum++;
                                try {
                                    tempObject = getParentFileInfo(apiCfg, parentId);
                                } catch (Exception e) {
                                    // getParentFileInfo's exception message is the numeric code.
                                    // It is parsed back into errCode and the page is aborted, and
                                    // the generic catch keeps that code because it is non-zero.
                                    if(e.getMessage() != null && !e.getMessage().equals("") && Integer.valueOf(e.getMessage()) != null)
                                        errCode = Integer.valueOf(e.getMessage());
                                    else
                                        errCode = 999;
                                    throw new Exception("get parent file info error: " + errCode);
                                }

                                // Only non-null results are cached, so a parent that returned
                                // nothing is looked up again for its next hit.
                                if (tempObject != null) {
                                    getParentFileInfoHashMap.put(parentId, tempObject);
                                }
                            }
                            
                            if (tempObject != null) {
                                fobjs[i].setParentName((String) tempObject[0]);
                                fobjs[i].setParentLastModified((Long) tempObject[1]);
                                fobjs[i].setParentCreateTime((Long) tempObject[2]);
                            }

                            fobjs[i].setCreateTime(createTimeLong);
                            
                            fobjs[i].setSourceUri(sourceUrl);
                            fobjs[i].setThumbnailUri(thumbnailUrl);
                        }

                        responseMsgObj.setFileObjFiles(fobjs);
                    }
                    
                    // deal with page
                    offset+=PAGE_SIZE;
                    
                    // isneedloop is set only on a successful page, so any failure makes that page
                    // the end page and stops the search.
                    if((total - offset) > 0)
                    {
                        isneedloop = true;
                    }
                    resultCode = 1;
                }
            }
            catch (APIException e)
            {
                errCode = e.status;
                MyLog.e("AsusWebStorageService", "err code in APIException: " + errCode);
            }
            catch (IOException e)
            {
                errCode = 1000;
            }
            catch(Exception e)
            {
                // A code already set, such as the one parsed from a parent lookup, is kept;
                // otherwise the failure becomes 999.
                if(errCode == 0) {
                    errCode = 999;
                }
                MyLog.e("AsusWebStorageService", "exception e: " + e.getMessage());
            }
            
            MyLog.d("AsusWebStorageService", "temp num: " + tempnum, false);
            
            responseMsgObj.setErrMsg(parseErrMsg(errCode));
            responseMsgObj.setResultCode(resultCode);
            // pageNum is incremented before sending, so the first reply carries page 1.
            pageNum++;
            responseMsgObj.setPageNum(pageNum);
            responseMsgObj.setEndPage(!isneedloop);
            Message message = Message.obtain(null, which, responseMsgObj);
            message.replyTo = replyTo;
            if (responseMsgObj.getErrMsg() != 0)
            {
                MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES");
                MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: "
                        + responseMsgObj.getErrMsg() + " ---------");
            }
            else
            {
                MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + which, false);
                MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: "
                        + responseMsgObj.getErrMsg() + " ---------", false);
                MyLog.d("AsusWebStorageService", "---------" + "\tpage Number: " + responseMsgObj.getPageNum()
                        + " ---------", false);
                MyLog.d("AsusWebStorageService", "---------" + "\tis end page: " + responseMsgObj.getEndPage() + " ---------", false);

            }

            mCloudStorageHandler.sendMessage(message);
        }
        
    }
    
    
    /**
     * Folder-scoped search: the code 115 sets the reply type and makes the request's path
     * mandatory.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo)
    {
        search(msgObj, replyTo, 115);
    }
    
    
    /**
     * Search from the sync folder: the code 119 makes search() ignore any path and anchor at the
     * sync folder.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo)
    {
        search(msgObj, replyTo, 119);
    }
    
    /**
     * Wrapper that runs getStorageUsage on the common queue.
     */
    private class GetStorageUsageAsyncTask extends CloudTask
    {

        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyTo)
        {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start GetStorageUsageAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end GetStorageUsageAsyncTask", false);
            super.onPostExecute(v);
        }

    }

    
    /**
     * Asks the service gateway's member info endpoint for used and free capacity and stores them
     * in bytes on the request's StorageObj, with quota equal to used plus free. The reply goes out
     * under what 103 with the request object.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo)
    {
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 103, 4);
            return;
        }
        
        String accountName = msgObj.getStorageObj().getStorageName();
        int errCode = 0;
        short resultCode = -1;
        
        // The request time is UTC seconds taken from a GregorianCalendar.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        String timeStamp = String.valueOf(cal.getTimeInMillis()/1000);
        
        String xmlTemplate = "<getinfo>"
                + "<userid>" + accountName
                + "</userid>"
                + "<token>" + apiCfg.token
                + "</token>"
                + "<time>" + timeStamp
                + "</time>"
                + "</getinfo>";
        
        HttpOperation httpOperation = new HttpOperation();
        try {
            // This call goes to the service gateway host, unlike the entry calls, which go to the
            // info relay.
            HttpResponse response = httpOperation.doPost("https://" + apiCfg.ServiceGateway +
                    "/member/getinfo/", xmlTemplate);

            if(response.getStatusLine().getStatusCode() != 200)
            {
                errCode = 999;
            }
            else
            {
                // parse the result
                DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                Document doc = mDocBuilder.parse(response.getEntity().getContent());
                Element root = doc.getDocumentElement();
                
                NodeList statuses = root.getElementsByTagName("status");
                    if (statuses.item(0)!=null&&statuses.item(0).getTextContent() != null&&statuses.item(0).getTextContent().equals("0")) {
                        NodeList useds = root.getElementsByTagName("usedcapacity");
                        NodeList frees = root.getElementsByTagName("freecapacity");
                        
                        long used = 0;
                        long free = 0;
                        
                        // capacities are reported in MB
                        if(useds.item(0)!=null)
                        {
                            String usedstring = useds.item(0).getTextContent();
                            // "1024" becomes 1073741824 bytes. A missing element leaves 0, and a
                            // non-numeric value throws and is reported as 999.
                            if(usedstring != null && !usedstring.equals("") && Long.valueOf(usedstring) != null)
                        used = Long.valueOf(usedstring) * 1048576L;
                        }

                        if(frees.item(0)!=null)
                        {
                            String freestring = frees.item(0).getTextContent();
                            if(freestring != null && !freestring.equals("") && Long.valueOf(freestring) != null)
                        free = Long.valueOf(freestring) * 1048576L;
                        }
                        
                        MsgObj.StorageObj tempObj = msgObj.getStorageObj();
                        // With 1024 used and 3072 free, the quota is 4096 × 1048576 = 4294967296
                        // bytes and the used amount is 1073741824.
                        tempObj.setStorageQuota(used + free);
                        tempObj.setStorageQuotaUsed(used);
                        msgObj.setStorageObj(tempObj);
                } else {
                    if (statuses.item(0) != null) {
                        String statusCode = statuses.item(0).getTextContent();
                        if(statusCode != null && !statusCode.equals("") && Integer.valueOf(statusCode) != null)
                        errCode = Integer.valueOf(statusCode);
                        else
                            errCode = 999;
                    }
                    else
                        errCode = 999;
                }
            }
        } catch (IOException e) {
            errCode = 1000;
        } catch (Exception e) {
            if(e instanceof HcOperationException)
                errCode = 6003; 
            else
                errCode = 999;
        }
        
        // Shut down after the try; every Exception is caught above, so this point is always
        // reached.
        httpOperation.shutDown();
        if (errCode == 0)
            resultCode = 1;
        else
        {
            msgObj.setErrMsg(parseErrMsg(errCode));
        }
        msgObj.setResultCode(resultCode);

        Message message = Message.obtain(null, 103, msgObj);
        message.replyTo = replyTo;
        
        if (msgObj.getErrMsg() != 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
            MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                    + " ---------");
        }
        else
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_STORAGE_USAGE", false);
            MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                    + " ---------", false);
        }
        
        mCloudStorageHandler.sendMessage(message);
    }
    
    
    /**
     * Wrapper for one file's URI lookup, queued singly by splitUrlTask.
     */
    private class GetFileUriAsyncTask extends CloudTask
    {

        public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyTo)
        {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start GetFileUriAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileUri(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end GetFileUriAsyncTask", false);
            super.onPostExecute(v);
        }

    }
    
    /**
     * Resolves download and thumbnail links for files[0]. It confirms the entry with getentryinfo,
     * then builds both links locally from the config. The links are written onto the request's
     * FileObj, which is returned as the path of a new what-126 reply; on failure both links are
     * cleared.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo)
    {
        ApiConfig apiCfg = createApiConfig((String) msgObj.getStorageObj().getAccount());

        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            
            sendErrMsg(msgObj, replyTo, 126, 4);
            return;
        }
        
        // Only index 0 is read; splitUrlTask makes sure every queued request holds exactly one
        // file.
        MsgObj.FileObj fileObj = msgObj.getFileObjFiles()[0];
        
        if(fileObj == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            msgObj.setFileObjPath(fileObj);
            sendErrMsg(msgObj, replyTo, 126, 5);
            return;
        }
        
        String entryId = fileObj.getFileId();
        
        boolean isFolder = fileObj.getIsDirectory();
        
        String tmpisFolder;
        if (isFolder)
            tmpisFolder = "1";
        else
        tmpisFolder = "0";

        if (entryId == null ||tmpisFolder==null) {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 5 ---------");
            msgObj.setFileObjPath(fileObj);
            sendErrMsg(msgObj, replyTo, 126, 5);
            return;
        } else {
            String xmlTemplate = "<getentryinfo>"
                    + "<token>" + apiCfg.token
                    + "</token>"
                    + "<isfolder>" + tmpisFolder
                    + "</isfolder>"
                    + "<entryid>" + entryId
                    + "</entryid>"
                    + "</getentryinfo>";
            
            HttpOperation httpOperation = new HttpOperation();
            // Up to TRY_COUNT attempts share one HttpOperation. Only 999 and 1000 lead to a retry,
            // and every attempt is followed by a 500 ms pause.
            int try_num = 1;
            int errCode;
            short resultCode;
            boolean isNeedTry;
            do
            {
                MyLog.d("AsusWebStorageService", "try_num in get url: " + try_num, false);
                resultCode = -1;
                errCode = 0;
                try
                {
                    HttpResponse response = httpOperation.doPost("https://" + apiCfg.infoRelay
                            + "/fsentry/getentryinfo/", xmlTemplate);

                    if (response.getStatusLine().getStatusCode() != 200)
                    {
                        errCode = 999;
                    }
                    else
                    {
                        // parse the result
                        DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        Document doc = mDocBuilder.parse(response.getEntity().getContent());
                        Element root = doc.getDocumentElement();
                        MyLog.d("AsusWebStorageService", "doc: " + root.getTextContent(), false);

                        NodeList statuses = root.getElementsByTagName("status");
                        if(statuses.item(0)!=null&&(statuses.item(0).getTextContent() != null&&statuses.item(0).getTextContent().equals("0")))
                        {
                            String isfolder = "";
                            if(root.getElementsByTagName("isfolder").item(0)!=null)
                                isfolder = root.getElementsByTagName("isfolder").item(0).getTextContent();
                            
                            
                            String mimeType = null;
                            
                            // The MIME type is read only for files, so folders get a source link
                            // but no thumbnail link.
                            if (isfolder.equals("0") && root.getElementsByTagName("mimetype").item(0)!=null)
                            {
                                mimeType = root.getElementsByTagName("mimetype").item(0).getTextContent();
                            }
                            
                            // The links need no extra server call; they are built from the relay,
                            // the token and the entry id.
                            String sourceUrl = getSourceUrl(apiCfg, entryId);
                            String thumbnailUrl = null;
                            if (mimeType != null)
                                thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, entryId,
                                        LARGETHUMBNAIL_TARGET_SIZE);

                            fileObj.setSourceUri(sourceUrl);
                            fileObj.setThumbnailUri(thumbnailUrl);

                            resultCode = 1;
                        }
                        else
                        {
                            if (statuses.item(0) != null)
                            {
                                String statusCode = statuses.item(0).getTextContent();
                                if (statusCode != null && !statusCode.equals("")
                                        && Integer.valueOf(statusCode) != null)
                                    errCode = Integer.valueOf(statusCode);
                                else
                                    errCode = 999;
                            }
                            else
                                errCode = 999;
                        }
                    }
                }
                catch (IOException e)
                {
                    errCode = 1000;
                }
                catch (Exception e)
                {
                    if (e instanceof HcOperationException)
                        errCode = 6003;
                    else
                        errCode = 999;
                }
                
                // no permission error (403), token not found in server (404)
                // we needn't try again,  
                
                if(try_num < TRY_COUNT && (errCode == 1000 || errCode == 999)) {
                    // With TRY_COUNT at 5, a lookup that keeps failing with 999 makes five
                    // attempts and sleeps 2500 ms in total.
                    isNeedTry = true;
                } else
                    isNeedTry = false;
                
                try_num++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while(isNeedTry);
            
            httpOperation.shutDown();
            // The reply is a new MsgObj with argument and message id copied. errMsg is always
            // parseErrMsg(errCode), so success carries 0.
            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setArgument(msgObj.getArgument());
            responseMsgObj.setMsgId(msgObj.getMsgId());
            responseMsgObj.setErrMsg(parseErrMsg(errCode));
            responseMsgObj.setResultCode(resultCode);

            // On failure both links are set to null, so a failed reply carries no links from
            // earlier use of the FileObj.
            if (resultCode != 1) {
                fileObj.setSourceUri(null);
                fileObj.setThumbnailUri(null);
            }
            
            responseMsgObj.setFileObjPath(fileObj);

            Message message = Message
                    .obtain(null, 126, responseMsgObj);
            message.replyTo = replyTo;

            if (responseMsgObj.getErrMsg() != 0)
            {
                MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI");
                MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: "
                        + responseMsgObj.getErrMsg() + " ---------");
            }
            else
            {
                MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", false);
                MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: "
                        + responseMsgObj.getErrMsg() + " ---------", false);
            }

            mCloudStorageHandler.sendMessage(message);
        }
    }
    
    

    /**
     * Wrapper that runs getIsTokenInvalidate on the common queue.
     */
    private class GetIsTokenInvalidateAsyncTask extends CloudTask
    {
        public GetIsTokenInvalidateAsyncTask(MsgObj msgObj,
                Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : start GetIsTokenInvalidateAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getIsTokenInvalidate(msgObj, replyTo);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object v)
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : end GetIsTokenInvalidateAsyncTask", false);
            super.onPostExecute(v);
        }

    }
    
    /**
     * Tests the token by fetching the sync folder. Status 0 means the token is valid. Status 403
     * still counts as a finished check, with result 1 and the invalidate flag set. Any other
     * failure gives result -1 with the flag cleared.
     */
    private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyTo)
    {
        ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        
        if (apiCfg == null)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE");
            MyLog.w("AsusWebStorageService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 127, 4);
            return;
        }
        
        int errCode = 0;
        
        // Only APIException is caught here; the status of a normal response is taken from
        // rsp.getStatus().
        GetMySyncFolderHelper helper = new GetMySyncFolderHelper();
        try
        {
            GetMySyncFolderResponse rsp = (GetMySyncFolderResponse)helper.process(apiCfg);
            
            if(rsp.getStatus() != 0)
            {
                errCode = rsp.getStatus();
            }
        }
        catch(APIException e)
        {
            errCode = e.status;
        }

        if (errCode == 0)
        {
            msgObj.setResultCode(1);
            msgObj.getStorageObj().setIsTokenInvalidate(false);
        }
        else if(errCode == 403)
        {
            // A 403 is the one failure reported as a successful check. Since errMsg is
            // parseErrMsg(403), the reply carries result 1 together with error 2.
            msgObj.setResultCode(1);
            msgObj.getStorageObj().setIsTokenInvalidate(true);
        }
        else
        {
            msgObj.setResultCode(-1);
            msgObj.getStorageObj().setIsTokenInvalidate(false);
        }
        
        // errMsg is always set, so a valid token replies with 0 and other failures carry their
        // mapped code, for example 999 for an unlisted status.
        msgObj.setErrMsg(parseErrMsg(errCode));
        
        Message message = Message.obtain(null, 127, msgObj);
        message.replyTo = replyTo;

        if (msgObj.getErrMsg() != 0)
        {
            MyLog.w("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE");
            MyLog.w("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                    + " ---------");
        }
        else
        {
            MyLog.d("AsusWebStorageService", "AsusWebStorageService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", false);
            MyLog.d("AsusWebStorageService", "---------" + "\terrMsg: " + msgObj.getErrMsg()
                    + " ---------", false);
        }
        
        mCloudStorageHandler.sendMessage(message);
    }
    
}
