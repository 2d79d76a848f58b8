/*
 * Runs cloud-storage requests against Yandex Disk through the Yandex Disk WebDAV client library,
 * driven by Android Messages that arrive on this handler's Looper. handleMessage wraps each
 * request in a CloudTask subclass whose doInBackground calls the matching private method: folder
 * list, file info, thumbnail, copy or move, create folder, delete, rename, storage usage, search
 * or file URI. Each network method reads an access token from the account JSON, checks the
 * request's file objects, opens a TransportClient with that token, calls the library and shuts the
 * client down in a finally block. Outcomes go back as Messages posted to the shared handler given
 * at construction, with the requester's Messenger as replyTo, result code 1 on success, -1 on
 * failure, and an error code from parseErrMsg. Folder listings and file info are built inside
 * ListParsingHandler callbacks, which post their own replies; listings go out one message per page
 * of up to PAGE_SIZE entries.
 */
package com.teltario.service.cloudstorage.yandex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import com.yandex.disk.client.TransportClient;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.FilesLimitExceededServerException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance, reached through getInstance, that receives request Messages and fans
 * them out to background CloudTasks queued through the CloudHandler base class.
 */
public class YandexDiskService extends CloudHandler {
    /**
     * Lazily created singleton. After the first getInstance call it holds the instance built with
     * the first caller's context, reply handler and looper.
     */
    private static YandexDiskService mYandexDiskService;
    private Context mContext;
    /**
     * Every reply Message from every operation, including the parsing-handler callbacks, is posted
     * here. The requester's Messenger travels only as Message.replyTo.
     */
    private Handler mCloudStorageHandler;

    /**
     * Entries requested per listing page. It is passed to TransportClient.getList and compared in
     * MyListParsingHandler.onPageFinished: a page holding exactly this many entries is taken to
     * mean that another page follows.
     */
    private final int PAGE_SIZE = 200;
    private static final String TAG = "YandexDiskService";

    /**
     * The handler is bound to the given looper, so handleMessage runs on that looper's thread. The
     * actual network work runs later, inside the tasks it creates.
     */
    private YandexDiskService(Context context, Handler handler, Looper looper) {
        super(looper);
        mContext = context;
        mCloudStorageHandler = handler;
        setCloudType(9);
    }

    /**
     * The arguments are used only on the first call. Later calls return the existing instance
     * unchanged, even if they pass a different context, handler or looper.
     */
    public static YandexDiskService getInstance(Context context, Handler handler, Looper looper) {
        if (mYandexDiskService == null) {
            mYandexDiskService = new YandexDiskService(context, handler, looper);
        }

        return mYandexDiskService;
    }

    /**
     * Maps each request type to a CloudTask. Thumbnail (9) and file-URI (26) requests go through
     * splitTask and splitUrlTask, which may create one task per file. All the other listed types
     * create one task and pass it to addCommonTask. Any type not listed falls through to
     * CloudHandler.handleMessage.
     */
    @Override
    @SuppressLint("NewApi")
    public void handleMessage(Message msg) {
        switch (msg.what) {

            case 6:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_FOLDER_LIST", false);
                GetFolderAsyncTask getFolderTask = new GetFolderAsyncTask((MsgObj)msg.obj, msg.replyTo);
                addCommonTask(getFolderTask);
                break;

            case 8:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_FILE_INFO", false);
                GetFileInfoAsyncTask getFileinfoTask = new GetFileInfoAsyncTask((MsgObj)msg.obj, msg.replyTo);
                addCommonTask(getFileinfoTask);
                break;

            case 9:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_FILE_THUMBNAIL", false);
                // Thumbnail requests may name several files. splitTask decides whether they run as
                // one task or as one task per file.
                splitTask(msg.obj, msg.replyTo);
                break;

            case 12:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", false);
                CopyUpdateAsyncTask copyUpdateWorker = new CopyUpdateAsyncTask((MsgObj)msg.obj, msg.replyTo);
                addCommonTask(copyUpdateWorker);
                break;

            case 14:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_CREATE_FOLDER", false);
                CreateFolderAsyncTask createFolderWorker = new CreateFolderAsyncTask((MsgObj)msg.obj, msg.replyTo);
                addCommonTask(createFolderWorker);
                break;

            case 15:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_DELETE_FILES", false);
                DeleteFilesAsyncTask deleteFilesWorker = new DeleteFilesAsyncTask((MsgObj)msg.obj, msg.replyTo);
                addCommonTask(deleteFilesWorker);
                break;

            case 16:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_RENAME_FILE", false);
                RenameFileAsyncTask renameFileWorker = new RenameFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
                addCommonTask(renameFileWorker);
                break;

            case 18:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_SEARCH_FILES", false);
                SearchFileAsyncTask searchFileWorker = new SearchFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
                addCommonTask(searchFileWorker);
                break;

            case 17:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_STORAGE_USAGE", false);
                GetStorageUsageAsyncTask getSSGUsageTask = new GetStorageUsageAsyncTask((MsgObj)msg.obj, msg.replyTo);
                addCommonTask(getSSGUsageTask);
                break;

            case 24:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", false);
                SearchAllMediaFileAsyncTask searchAllMediaFileWorker 
                = new SearchAllMediaFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
                addCommonTask(searchAllMediaFileWorker);
                break;

            case 26:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_FILE_URI", false);
                // URI requests are split per file in the same way, but each resulting task is
                // queued on its own through addUrlTask.
                splitUrlTask(msg.obj, msg.replyTo);
                break;

            default:
                // Request types this class does not handle are left to the base class. The cast of
                // msg.obj to MsgObj above therefore happens only for the types listed here.
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Collects the target files and queues thumbnail work. A single fileObjPath takes precedence
     * over the fileObjFiles array. With one file, the original MsgObj goes into a single task.
     * With several, each file gets a fresh MsgObj carrying the same storage object, argument,
     * message id and thumbnail type, and the tasks are queued together as a list.
     */
    private void splitTask(Object object, Messenger replyTo) {
        MsgObj msgObj = (MsgObj) object;
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        MsgObj.FileObj[] fileObjFiles = null;
        
        // A set fileObjPath is wrapped into a one-element array, so the length test below always
        // takes the single-task branch and leaves the array untouched.
        if(fileObjPath != null) {
            fileObjFiles = new MsgObj.FileObj[] {
                fileObjPath
            };
        } else {
            fileObjFiles = msgObj.getFileObjFiles();
        }
        
        // Both a null array and an empty array are answered at once with error code 5 on reply
        // type 107, before any task is created.
        if(fileObjFiles == null || fileObjFiles.length == 0) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            
            int errMsg = 5;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 107, errMsg);
            return;
        }
        
        // One file: the original request object goes to getFileThumbnail unchanged, and that
        // method reads fileObjPath or fileObjFiles itself.
        if(1 == fileObjFiles.length) {
            GetFileThumbnailAsyncTask getFileThumbnailTask = new GetFileThumbnailAsyncTask(msgObj, replyTo);
            addThumbnailTask(getFileThumbnailTask);
        } else {
            // Reached only when fileObjPath is null, so the fileObjFiles[i] read inside the loop
            // indexes the same array as fileObjFiles.
            List<CloudTask> tasklist = new ArrayList<CloudTask>();
            
            for(int i = 0; i < fileObjFiles.length; i++) {
                // Each per-file request puts its file into fileObjPath. getFileThumbnail then
                // takes the single-path branch and posts exactly one reply for that file. Example:
                // three files give three tasks and three replies, all sharing one message id.
                MsgObj getFileThumbObj = new MsgObj(msgObj.getStorageObj());
                getFileThumbObj.setArgument(msgObj.getArgument());
                getFileThumbObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
                getFileThumbObj.setMsgId(msgObj.getMsgId());
                getFileThumbObj.setThumbnailType(msgObj.getThumbnailType());
                GetFileThumbnailAsyncTask getFileThumbnailTask = new GetFileThumbnailAsyncTask(getFileThumbObj, replyTo);
                tasklist.add(getFileThumbnailTask);
            }
            
            addThumbnailTask(tasklist);
        }
    }
    
    /**
     * Queues file-URI work: one task for a single file, otherwise one task per file. Each task
     * gets a MsgObj whose fileObjFiles holds just that file. Unlike splitTask, only fileObjFiles
     * is consulted here, and the thumbnail type is not copied into the per-file objects.
     */
    private void splitUrlTask(Object object, Messenger replyTo) {
        MsgObj msgObj = (MsgObj) object;
        MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();
        
        // A missing or empty file list is answered at once with error code 5 on reply type 126.
        if(fileObjFiles == null || fileObjFiles.length == 0) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_URI");
            
            int errMsg = 5;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 126, errMsg);
            return;
        }
        
        if(1 == fileObjFiles.length) {
            GetFileUriAsyncTask getFileUriTask = new GetFileUriAsyncTask(msgObj, replyTo);
            addUrlTask(getFileUriTask);
        } else {
            // Each per-file task is passed to addUrlTask as soon as it is built, rather than being
            // collected into a list first.
            for(int i = 0; i < fileObjFiles.length; i++) {
                MsgObj getFileUriObj = new MsgObj(msgObj.getStorageObj());
                getFileUriObj.setArgument(msgObj.getArgument());
                // A one-element array keeps the same request shape that getFileUri would see for a
                // single-file request.
                getFileUriObj.setFileObjFiles(new MsgObj.FileObj[] {
                    msgObj.getFileObjFiles()[i]
                });
                getFileUriObj.setMsgId(msgObj.getMsgId());
                
                GetFileUriAsyncTask getFileUriTask = new GetFileUriAsyncTask(getFileUriObj, replyTo);
                addUrlTask(getFileUriTask);
            }
        }
    }
    
    /**
     * Pulls the access token out of the account value. The value must be a JSON object string with
     * a "token" member, for example {"token":"abc"} returns "abc". It returns null when the
     * account is null, is not a String, lacks "token", or fails to parse. Callers treat null as
     * error code 4.
     */
    private String createYandexTokens(Object account) {
        String token = null;
        
        // A null account and a non-String account both leave token null. Every caller then answers
        // with error code 4 without contacting the server.
        if(account == null) {
            return token;
        }
        
        // jsonObject.get returns Object, and the cast to String throws ClassCastException if
        // "token" holds a number or a nested object. That exception is not caught here, because
        // only JSONException is.
        if(account instanceof String) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject((String)account);
                if(jsonObject.has("token")) {
                    token = (String) jsonObject.get("token");
                }
                
                // token type and expire date are read but not used
                if(jsonObject.has("token_type")) {
                    String tokenType = (String) jsonObject.get("token_type");
                }
                
                if(jsonObject.has("expireDate")) {
                    String expireDate = (String) jsonObject.get("expireDate");
                }
               
            } catch (JSONException e) {
                // A malformed JSON string is reported like a missing token. The null assignment
                // also drops any token read before the exception.
                e.printStackTrace();
                token = null;
            }
        }
        
        return token;
    }
    
    /**
     * Marks the request object itself as failed (result -1 plus the error code) and posts it on
     * the shared handler under the given reply type, so the reply carries everything the request
     * held.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msgType, int errMsg) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        
        Message msg = Message.obtain(null, msgType, msgObj);
        msg.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(msg);
    }
    
    /**
     * Variant for paged replies: it also stamps the page number and marks the page as the last
     * one, so a listing that fails part-way still ends its page sequence for the receiver.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msgType, int errMsg, int pageNum) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        msgObj.setPageNum(pageNum);
        // Setting end page to true tells the receiver that no further pages will arrive for this
        // message id after the error.
        msgObj.setEndPage(true);
        
        Message msg = Message.obtain(null, msgType, msgObj);
        msg.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(msg);
    }
    
    /**
     * Turns a library or I/O exception into the numeric error code sent back to the requester. The
     * instanceof tests run in order and the first match wins. Any exception that matches none
     * keeps the default 999. Example: a WebdavFileNotFoundException yields 201, and a plain
     * IOException yields 206.
     */
    private int parseErrMsg(Exception exception) {
        int errMsg = 999;
        
        // Because the first match wins, moving a subtype test below a test for its supertype would
        // change the code that subtype gets. Keep the more specific classes above the broader ones
        // when editing.
        if(exception instanceof DuplicateFolderException) {
            errMsg = 105;
        } else if(exception instanceof FilesLimitExceededServerException) {
            errMsg = 3;
        } else if(exception instanceof InsufficientStorageException) {
            errMsg = 3;
        } else if(exception instanceof IntermediateFolderNotExistException) {
            errMsg = 201;
        } else if(exception instanceof PreconditionFailedException) {
            errMsg = 999;
        } else if(exception instanceof ServerWebdavException) {
            errMsg = 205;
        } else if(exception instanceof ServiceUnavailableWebdavException) {
            errMsg = 205;
        } else if(exception instanceof UnknownServerWebdavException) {
            errMsg = 205;
        } else if(exception instanceof UnsupportedMediaTypeException) {
            errMsg = 999;
        } else if(exception instanceof WebdavClientInitException) {
            errMsg = 999;
        } else if(exception instanceof WebdavFileNotFoundException) {
            errMsg = 201;
        } else if(exception instanceof WebdavForbiddenException) {
            errMsg = 2;
        } else if(exception instanceof WebdavInvalidUserException) {
            errMsg = 2;
        } else if(exception instanceof IOException) {
            errMsg = 206;
        } else if(exception instanceof WebdavNotAuthorizedException) {
            errMsg = 2;
        } else if(exception instanceof WebdavUserNotInitialized) {
            errMsg = 2;
        }
        
        return errMsg;
    }

    /**
     * Lists a folder page by page. The request is checked for a token (error 4) and a folder path
     * (error 5). getList then streams the entries into a MyListParsingHandler, which posts one
     * success reply per page on reply type 104. This method posts nothing on success. On a library
     * or I/O failure it posts a single error reply numbered one past the last delivered page.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        MyListParsingHandler parsingHandler = null;
        String userAccount = "";
        String accessToken;
        accessToken = createYandexTokens(msgObj.getStorageObj().getAccount());
        
        TransportClient transportClient = null;
        
        // This check and the path check below return before any client is created, so the finally
        // block's shutdown is never reached on these paths.
        if(accessToken == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST");

            int errMsg = 4;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 104, errMsg);
            return;
        }
        
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        
        // Both the path object and its full path must be present, because the full path is the
        // folder that getList lists.
        if(fileObjPath == null || fileObjPath.getFullPath() == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            
            int errMsg = 5;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 104, errMsg);
            return;
        }
        
        // The library Credentials are built with an empty user name and the token alone.
        Credentials credentials = new Credentials(userAccount, accessToken);
        // The handler is created before the try block so that the catch blocks can ask it how many
        // pages it has already posted.
        parsingHandler = new MyListParsingHandler(msgObj, replyTo);
        try {
            String folderPath = fileObjPath.getFullPath();
            transportClient = TransportClient.getInstance(mContext, credentials);
            // Blocks until the listing ends. Replies for successful pages are posted from inside
            // this call, through onPageFinished.
            transportClient.getList(folderPath, PAGE_SIZE, parsingHandler);
        } catch (CancelledPropfindException exception) {
            // Cancelled listings are caught ahead of the general WebdavException handler below.
            // parseErrMsg has no case for them, so they report the default code 999.
            Log.d(TAG, "CancelledPropfindException: " + exception.toString());
            int errMsg = parseErrMsg(exception);
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            // getPageNum() + 1 numbers the error as the next page. Example: after two full pages
            // were posted, the error reply carries page 3 with the end flag set.
            sendErrMsg(msgObj, replyTo, 104, errMsg, parsingHandler.getPageNum() + 1);
            return;
        } catch (WebdavException exception) {
            Log.e(TAG, "WebdavException: " + exception.toString());
            int errMsg = parseErrMsg(exception);
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 104, errMsg, parsingHandler.getPageNum() + 1);
            return;
        } catch(IOException exception) {
            Log.e(TAG, "IOException: " + exception.toString());
            int errMsg = parseErrMsg(exception);
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 104, errMsg, parsingHandler.getPageNum() + 1);
            return;
        } finally {
            // Runs on success and on every caught failure. transportClient may still be null here
            // if getInstance itself threw.
            TransportClient.shutdown(transportClient);
        }
    }

    /**
     * Fetches the properties of one file or folder. The validation and error replies mirror
     * getFolderList, but use reply type 106 with no page fields. On success the reply is posted by
     * MyGetInfoParsingHandler.onPageFinished, not by this method.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
        MyGetInfoParsingHandler parsingHandler;
        TransportClient transportClient = null;

        String userAccount = "";
        String accessToken;
        accessToken = createYandexTokens(msgObj.getStorageObj().getAccount());
        
        if(accessToken == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO");

            int errMsg = 4;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 106, errMsg);
            return;
        }
        
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        
        if(fileObjPath == null || fileObjPath.getFullPath() == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO");
            
            int errMsg = 5;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 106, errMsg);
            return;
        }

        Credentials credentials = new Credentials(userAccount, accessToken);
        // The parsing handler updates the request object itself and posts it when the library
        // finishes the page.
        parsingHandler = new MyGetInfoParsingHandler(msgObj, replyTo);
        try {
            String path = fileObjPath.getFullPath();
            transportClient = TransportClient.getInstance(mContext, credentials);
            // Blocks until the info has been parsed. The success reply has already been posted by
            // the time this call returns normally.
            transportClient.getFileInfo(path, parsingHandler);
        } catch (CancelledPropfindException exception) {
            Log.e(TAG, "CancelledPropfindException: " + exception.toString());
            int errMsg = parseErrMsg(exception);
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 106, errMsg);
            return;
        } catch (WebdavException exception) {
            Log.e(TAG, "WebdavException: " + exception.toString());
            int errMsg = parseErrMsg(exception);
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 106, errMsg);
            return;
        } catch(IOException exception) {
            Log.e(TAG, "IOException: " + exception.toString());
            int errMsg = parseErrMsg(exception);
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 106, errMsg);
            return;
        } finally {
            TransportClient.shutdown(transportClient);
        }
    }

    /**
     * Downloads preview images and posts one reply on type 107 for each entry: the bitmap on
     * success, an error code otherwise. The size comes from the argument, defaulting to 90 by 90.
     * A fresh TransportClient is obtained for each file and shut down in that file's finally
     * block.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {

        String accessToken = createYandexTokens(msgObj.getStorageObj().getAccount());
        
        if(accessToken == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");

            int errMsg = 4;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 107, errMsg);
            return;
        }
        
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        MsgObj.FileObj[] fileObjFiles = null;
        // Same precedence as splitTask: a single fileObjPath wins over the fileObjFiles array.
        if(fileObjPath != null) {
            fileObjFiles = new MsgObj.FileObj[] {
                fileObjPath
            };
        } else {
            fileObjFiles = msgObj.getFileObjFiles();
        }
            
        // An empty array passes this test. The loop below then runs zero times and no reply is
        // posted.
        if(fileObjFiles == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            
            int errMsg = 5;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 107, errMsg);
            return;
        }

        int width, height;
        
        // argument has the form "<width>x<height>"
        String argument = msgObj.getArgument();
        
        // A null argument falls back to a 90 by 90 preview.
        if(null == argument) {
            width = 90;
            height = 90;
        } else {
            // Example: "200x150" gives x = 3, width = 200 and height = 150. An argument without
            // "x" makes indexOf return -1, and substring(0, -1) then throws, which is not caught
            // here.
            int x = argument.indexOf("x");
            width = Integer.valueOf(argument.substring(0, x));
            height = Integer.valueOf(argument.substring(x + 1, argument.length()));
        }

        String userAccount = "";
        Credentials credentials = new Credentials(userAccount, accessToken);
        TransportClient transportClient = null;
        // Declared outside the loop, so the value is shared by all iterations of the loop below.
        short resultCode = -1;
        // Every entry that gets past the null check produces exactly one reply, because the reply
        // is built and posted in the finally block whether or not the download succeeded.
        for(int i = 0; i < fileObjFiles.length; i++) {
            MsgObj responseMsgObj = null;
            int errMsg = 0;
            // A bad entry is reported with error 5 against the whole request object, and the loop
            // moves on to the next file instead of stopping.
            if(fileObjFiles[i] == null || fileObjFiles[i].getFullPath() == null) {
                MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
                
                errMsg = 5;
                MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
                sendErrMsg(msgObj, replyTo, 107, errMsg);
                continue;
            }
            
            // The reply carries a clone of the file object, so the thumbnail bitmap is attached to
            // the copy rather than to the entry in the request's array.
            MsgObj.FileObj tmpFileObj = MsgObj.FileObj.clone(fileObjFiles[i]);
            try {
                transportClient = TransportClient.getInstance(mContext, credentials);
                String path = fileObjFiles[i].getFullPath();
                // The library turns the file path and the pixel size into the path of the
                // server-side preview, and downloadPreview fetches that path as raw bytes.
                path = TransportClient.makePreviewPath(path, width, height);
                byte[] data = transportClient.downloadPreview(path);
                // BitmapFactory returns null for bytes it cannot decode. That null is stored as
                // the thumbnail and does not by itself change the result code.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                tmpFileObj.setThumbnail(bitmap);
                
                resultCode = 1;
            } catch (IOException exception) {
                Log.e(TAG, "IOException: " + exception.toString());
                errMsg = parseErrMsg(exception);
            } catch (WebdavException exception) {
                Log.e(TAG, "WebdavException: " + exception.toString());
                errMsg = parseErrMsg(exception);
            } finally {
                // A new reply object per file carries the original storage object, message id,
                // argument and thumbnail type, so the receiver can match each reply to its
                // request.
                responseMsgObj = new MsgObj(msgObj.getStorageObj());
                responseMsgObj.setFileObjPath(tmpFileObj);
                responseMsgObj.setMsgId(msgObj.getMsgId());
                responseMsgObj.setArgument(msgObj.getArgument());
                responseMsgObj.setThumbnailType(msgObj.getThumbnailType());
                responseMsgObj.setResultCode(resultCode);
                responseMsgObj.setErrMsg(errMsg);
                
                Message msg = Message.obtain(null, 107, responseMsgObj);
                msg.replyTo = replyTo;
                
                if(resultCode != 1) {
                    MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
                    MyLog.w(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------");
                } else {
                    MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", false);
                    MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", false);
                }
                
                mCloudStorageHandler.sendMessage(msg);
                // Shuts down the client that this iteration created, before the next iteration
                // obtains a new one.
                TransportClient.shutdown(transportClient);
            }
        }

    }

    /**
     * Copies or moves each listed file into the folder in fileObjPath, using a single client for
     * the whole batch. After each file a progress reply with result code 2 is posted on type 110.
     * A final reply on the request object follows with result 1 if every file succeeded, or -1 and
     * an error code if one threw. Files handled before the failure stay copied or moved, and the
     * remaining files are skipped.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
        TransportClient transportClient = null;
        short resultCode = -1;
        int errMsg = 0;
        
        String userAccount = "";
        
        // access token
        String accessToken = createYandexTokens(msgObj.getStorageObj().getAccount());
        if(accessToken == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            
            errMsg = 4;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 110, errMsg);
            return;
        }
        
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();
        String operationType = msgObj.getArgument();
        // The argument selects move or copy, so it is required along with a destination folder and
        // at least one source file. Otherwise the reply is error 5.
        if(operationType == null || fileObjPath == null || fileObjFiles == null || fileObjFiles.length == 0) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            
            errMsg = 5;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 110, errMsg);
            return;
        }
        
        String path = fileObjPath.getFullPath();
        Credentials credentials = new Credentials(userAccount, accessToken);

        try {
            transportClient = TransportClient.getInstance(mContext, credentials);
            // The loop has no guard for null entries, unlike deleteFiles.
            for(int i = 0; i < fileObjFiles.length; i++) {
                errMsg = 0;
                String input = fileObjFiles[i].getFullPath();
                // The destination is the folder path plus "/" plus the source file name. Example:
                // folder "/dest" and file "a.txt" give "/dest/a.txt".
                String output = path + "/" + fileObjFiles[i].getFileName();

                // argument "1" means move, anything else means copy
                if(operationType.equals("1")) {
                    transportClient.move(input, output);
                } else {
                    transportClient.copy(input, output);
                }
                
                // update copy progress
                MsgObj responseMsgObj2 = new MsgObj(msgObj.getStorageObj());
                // The progress reply is a fresh MsgObj that shares the request's file array and
                // destination, so the receiver sees the full batch with each update.
                responseMsgObj2.setArgument(msgObj.getArgument());
                responseMsgObj2.setFileObjFiles(msgObj.getFileObjFiles());
                responseMsgObj2.setFileObjPath(msgObj.getFileObjPath());
                responseMsgObj2.setMsgId(msgObj.getMsgId());
                // Result code 2 distinguishes these per-file progress updates from the final 1 or
                // -1 result posted in the finally block.
                responseMsgObj2.setResultCode(2);
                // Progress counts files, not bytes. Example: a batch of three files posts (1, 3),
                // (2, 3) and (3, 3) before the final reply.
                responseMsgObj2.setCopyProgress(i + 1, fileObjFiles.length);
                
                Message msg = Message.obtain(null, 110, responseMsgObj2);
                msg.replyTo = replyTo;
                
                if(responseMsgObj2.getErrMsg() != 0) {
                    MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
                    MyLog.w(TAG, "---------\terrMsg: " + responseMsgObj2.getErrMsg() + " ---------");
                } else {
                    MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
                    MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj2.getErrMsg() + " ---------", false);
                }
                
                MyLog.d(TAG, "---------\tupdate copy progress ---------", false);
                MyLog.d(TAG, "---------\tcopy size: " + responseMsgObj2.getCopySize() + " total size: " + responseMsgObj2.getCopyTotalSize() + " ---------", false);
                
                mCloudStorageHandler.sendMessage(msg);
            }
            // Reached only if every file in the batch was handled without an exception.
            resultCode = 1;
        } catch (IOException exception) {
            Log.e(TAG, "IOException:" + exception.toString());
            errMsg = parseErrMsg(exception);
            resultCode = -1;
        } catch (WebdavException exception) {
            Log.e(TAG, "WebdavException:" + exception.toString());
            errMsg = parseErrMsg(exception);
            resultCode = -1;
        } finally {
            // The final reply is posted from the finally block, so it goes out exactly once, after
            // the last progress update or the first failure.
            TransportClient.shutdown(transportClient);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            
            Message msg = Message.obtain(null, 110, msgObj);
            msg.replyTo = replyTo;
            
            if(resultCode != 1) {
                MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
                MyLog.w(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
            } else {
                MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
                MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
            }
            
            mCloudStorageHandler.sendMessage(msg);
        }
    }

    /**
     * Creates one folder at the full path of the first entry in fileObjFiles. Any further entries
     * are ignored. It replies once on type 111 with result 1, or with -1 and the mapped error, for
     * example 105 when the library reports a DuplicateFolderException.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        TransportClient transportClient = null;
        Credentials credentials;
        
        String userAccount = "";
        // access token
        String accessToken = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (accessToken == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
            
            errMsg = 4;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 111, errMsg);
            return;
        }

        MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();
        // The null checks are evaluated left to right, so fileObjFiles[0] is only read once the
        // array is known to be non-empty, and getFullPath is only called on a non-null entry.
        if (fileObjFiles == null || fileObjFiles.length == 0 || fileObjFiles[0] == null ||
                fileObjFiles[0].getFullPath() == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
            
            errMsg = 5;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 111, errMsg);
            return;
        }

        credentials = new Credentials(userAccount, accessToken);
        // The full path is the folder to create, and makeFolder is given that path unchanged.
        String input = fileObjFiles[0].getFullPath();
        
        try {
            transportClient = TransportClient.getInstance(mContext, credentials);
            transportClient.makeFolder(input);
            resultCode = 1;
        } catch (IOException exception) {
            Log.e(TAG, "IOException:" + exception.toString());
            errMsg = parseErrMsg(exception);
            resultCode = -1;
        } catch (WebdavException exception) {
            Log.e(TAG, "WebdavException:" + exception.toString());
            errMsg = parseErrMsg(exception);
            resultCode = -1;
        } finally {
            TransportClient.shutdown(transportClient);
            msgObj.setErrMsg(errMsg);
            msgObj.setResultCode(resultCode);
            
            Message msg = Message.obtain(null, 111, msgObj);
            msg.replyTo = replyTo;
            
            if(resultCode != 1) {
                MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
                MyLog.w(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
            } else {
                MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER", false);
                MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
            }
            
            mCloudStorageHandler.sendMessage(msg);
        }
    }

    /**
     * Deletes every listed path in order through a single client. On success one reply with result
     * 1 is posted on type 112. A library or I/O failure stops the loop and posts one reply with -1
     * and the mapped error. Paths deleted before the stop are not restored.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        TransportClient transportClient = null;
        Credentials credentials;
        
        String userAccount = "";
        
        // access token
        String accessToken = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (accessToken == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES");
            
            errMsg = 4;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 112, errMsg);
            return;
        }

        MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();
        // Only the array is checked here. Individual entries are checked inside the loop, after
        // any earlier deletions have already been made.
        if (fileObjFiles == null || fileObjFiles.length == 0) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES");
            
            errMsg = 5;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 112, errMsg);
            return;
        }

        credentials = new Credentials(userAccount, accessToken);
        
        try {
            transportClient = TransportClient.getInstance(mContext, credentials);
            for (int i = 0; i < fileObjFiles.length; i++) {
                // A null entry ends the whole request with error 5. The return still runs the
                // finally block, so the client is shut down.
                if(fileObjFiles[i] == null || fileObjFiles[i].getFullPath() == null) {
                    MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES");
                    
                    errMsg = 5;
                    MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
                    sendErrMsg(msgObj, replyTo, 112, errMsg);
                    return;
                }
                
                String inputPath = fileObjFiles[i].getFullPath();
                transportClient.delete(inputPath);
            }
            // Unlike the other operations, the success reply is posted inside the try block. A
            // failure therefore posts only the error reply, never both.
            resultCode = 1;
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            
            Message msg = Message.obtain(null, 112, msgObj);
            msg.replyTo = replyTo;
            
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", false);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
            
            mCloudStorageHandler.sendMessage(msg);
        } catch (IOException exception) {
            Log.e(TAG, "IOException:" + exception.toString());
            // resultCode is still -1 at this point, because it is set to 1 only after the loop
            // finishes.
            errMsg = parseErrMsg(exception);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            
            Message msg = Message.obtain(null, 112, msgObj);
            msg.replyTo = replyTo;
            
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
            mCloudStorageHandler.sendMessage(msg);
        } catch (WebdavException exception) {
            Log.e(TAG, "WebdavException:" + exception.toString());
            errMsg = parseErrMsg(exception);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            
            Message msg = Message.obtain(null, 112, msgObj);
            msg.replyTo = replyTo;
            
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
            mCloudStorageHandler.sendMessage(msg);
        } finally {
            // Only the client shutdown lives in finally; each path posts its own reply before
            // reaching it.
            TransportClient.shutdown(transportClient);
        }
    }

    /**
     * Renames by moving fileObjPath to a sibling path named after the first entry of fileObjFiles,
     * then replies once on type 113 with result 1, or with -1 and the mapped error.
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        TransportClient transportClient = null;
        Credentials credentials;
        
        String userAccount = "";
        
        // access token
        String accessToken = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (accessToken == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE");
            
            errMsg = 4;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 113, errMsg);
            return;
        }

        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        MsgObj.FileObj[] newfileObjFiles = msgObj.getFileObjFiles();
        // Only the new name's entry is checked for null. fileObjPath's full path and parent path
        // are used as they are.
        if (fileObjPath == null || newfileObjFiles == null || newfileObjFiles.length == 0 || newfileObjFiles[0] == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE");
            
            errMsg = 5;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 113, errMsg);
            return;
        }
        
        String srcPath = fileObjPath.getFullPath();
        // Parent path and new name are joined with no separator added. Example: parent "/docs/"
        // and name "b.txt" give "/docs/b.txt", so the parent path must already end with "/" for
        // the result to stay in the same folder.
        String dstPath = fileObjPath.getFileParentPath() + newfileObjFiles[0].getFileName();
        
        credentials = new Credentials(userAccount, accessToken);
        
        try {
            transportClient = TransportClient.getInstance(mContext, credentials);
            transportClient.move(srcPath, dstPath);
            resultCode = 1;
        } catch (IOException exception) {
            Log.e(TAG, "IOException:" + exception.toString());
            errMsg = parseErrMsg(exception);
            resultCode = -1;
        } catch (WebdavException exception) {
            Log.e(TAG, "WebdavException:" + exception.toString());
            errMsg = parseErrMsg(exception);
            resultCode = -1;
        } finally {
            TransportClient.shutdown(transportClient);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            
            Message msg = Message.obtain(null, 113, msgObj);
            msg.replyTo = replyTo;
            
            if(resultCode != 1) {
                MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE");
                MyLog.w(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
            } else {
                MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE", false);
                MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
            }
            
            mCloudStorageHandler.sendMessage(msg);
        }
    }
    
    /**
     * Makes no server call: it always answers type 115 with result -1 and error code 1.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo) {
        MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_SEARCH_FILES", false);

        // Logged at debug level rather than as a warning, unlike the failure paths of the network
        // operations.
        int errMsg = 1;
        MyLog.d(TAG, "---------\terrMsg: " + errMsg + " ---------", false);
        sendErrMsg(msgObj, replyTo, 115, errMsg);
    }

    /**
     * Makes no server call: it always answers type 119 with result -1 and error code 1.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
        MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", false);
        
        int errMsg = 1;
        MyLog.d(TAG, "---------\terrMsg: " + errMsg + " ---------", false);
        sendErrMsg(msgObj, replyTo, 119, errMsg);
    }

    /**
     * Reads quota figures from the server and stores them on the request's storage object before
     * replying once on type 103. The total quota is computed as available plus used.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        
        String accessToken = createYandexTokens(msgObj.getStorageObj().getAccount());
        
        if(accessToken == null) {
            MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
            
            errMsg = 4;
            MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
            sendErrMsg(msgObj, replyTo, 103, errMsg);
            return;
        }
        
        String userAccount = "";
        Credentials credentials = new Credentials(userAccount, accessToken);
        TransportClient transportClient = null;
        
        try {
            transportClient = TransportClient.getInstance(mContext, credentials);
            // has() is checked before optLong, so a key missing from the response leaves that
            // figure at 0 instead of whatever optLong would return for it.
            JSONObject jsonObject = transportClient.getStorageUsage();

            long available = 0;
            long used = 0;
            
            if(jsonObject.has("available")) {
                available = jsonObject.optLong("available");
            }
            
            if(jsonObject.has("used")) {
                used = jsonObject.optLong("used");
            }
            
            // Example: available 7000 and used 3000 store a quota of 10000 with 3000 used. If both
            // keys are missing, both stored values are 0 and the result is still 1.
            msgObj.getStorageObj().setStorageQuota(available + used);
            msgObj.getStorageObj().setStorageQuotaUsed(used);
            resultCode = 1;
        } catch (IOException exception) {
            Log.e(TAG, "IOException:" + exception.toString());
            errMsg = parseErrMsg(exception);
            resultCode = -1;
        } catch (WebdavException exception) {
            Log.e(TAG, "WebdavException:" + exception.toString());
            errMsg = parseErrMsg(exception);
            resultCode = -1;
        } finally {
            TransportClient.shutdown(transportClient);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            
            Message msg = Message.obtain(null, 103, msgObj);
            msg.replyTo = replyTo;
            
            if(resultCode != 1) {
                MyLog.w(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
                MyLog.w(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
            } else {
                MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_STORAGE_USAGE", false);
                MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
            }
            
            mCloudStorageHandler.sendMessage(msg);
        }
    }
    
    /**
     * Makes no server call: every URI request, including each per-file task from splitUrlTask, is
     * answered on type 126 with result -1 and error code 1.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo) {
        MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_URI", false);
        
        int errMsg = 1;
        MyLog.d(TAG, "---------\terrMsg: " + errMsg + " ---------", false);
        
        sendErrMsg(msgObj, replyTo, 126, errMsg);
    }

    /**
     * Receives the streamed entries of a folder listing. handleItem buffers every entry except the
     * first of each page, and onPageFinished converts that page's slice of the buffer into FileObj
     * records and posts it as one numbered page reply on type 104.
     */
    private class MyListParsingHandler extends ListParsingHandler {
        private MsgObj msgObj;
        private Messenger mReplyTo;
        /**
         * Reset to true at the end of every page, so the first item of every page is skipped, not
         * only the first item of the listing.
         */
        private boolean ignoreFirstItem = true;
        /**
         * Count of page replies posted so far. It is incremented before each post, so pages are
         * numbered from 1.
         */
        private int pageNum = 0;
        private boolean hasNextPage = false;
        /**
         * Index in fileItemList where the current page's entries begin. The buffer keeps entries
         * from earlier pages, so each page must read from this offset.
         */
        private int offset = 0;
        /**
         * Grows across pages and is never cleared. It holds every entry of the listing until the
         * handler is discarded.
         */
        private ArrayList<ListItem> fileItemList = new ArrayList<ListItem>();
        
        public MyListParsingHandler(MsgObj msgObj, Messenger replyTo) {
            super();
            this.msgObj = msgObj;
            mReplyTo = replyTo;
        }

        /**
         * itemsOnPage is taken as the number of entries buffered for this page starting at offset.
         * Example: a folder of 450 entries arrives as pages of 200, 200 and 50, read from offsets
         * 0, 200 and 400, and only the third page is marked as the end page.
         */
        @Override public void onPageFinished(int itemsOnPage) {
            ignoreFirstItem = true;
            
            MsgObj.FileObj[] fileObjArray = new MsgObj.FileObj[itemsOnPage];
            
            for(int i = 0; i < itemsOnPage; i++) {
                // Reads through offset + i, because fileItemList still holds the entries of all
                // earlier pages ahead of this one.
                ListItem item = fileItemList.get(offset + i);
            
                MyLog.d(TAG, "item: " + item.toString(), false);
                
                String nameString = item.getDisplayName();
                String fullPathString = item.getFullPath();
                boolean isCollection = item.isCollection();
                String contentTypeString = item.getContentType();
                String pathString = null;
                
                if(fullPathString != null) {
                    // The limit -1 keeps trailing empty strings, so the last element is always the
                    // part after the final "/". Example: "/docs/a.txt" splits into "", "docs" and
                    // "a.txt", its name "a.txt" starts at index 6, and the parent path becomes
                    // "/docs/".
                    String[] splitName = fullPathString.split("/", -1);
                    if(splitName != null && splitName.length != 0) {
                        String name = splitName[splitName.length - 1];
                        // A path ending in "/" has an empty last element. lastIndexOf("") returns
                        // the string's length, so the parent path becomes the whole full path,
                        // trailing slash included.
                        int endIndex = fullPathString.lastIndexOf(name);
                        pathString = fullPathString.substring(0, endIndex);
                    }
                }
                
                // The 1000L literal makes the multiplication run in long arithmetic before the
                // value is stored as the creation time.
                long creationDate = item.getEtime() * 1000L;
                long lastModified = item.getLastUpdated();
                long size = item.getContentLength();
                
                // isCollection selects both the folder flag and the permission string, "DWR" for
                // folders and "-WR" for other entries. The full path doubles as the file id.
                fileObjArray[i] = new MsgObj.FileObj(nameString, pathString, isCollection, size, lastModified, isCollection ? "DWR" : "-WR", false);
                fileObjArray[i].setFileId(fullPathString);
                fileObjArray[i].setCreateTime(creationDate);
                fileObjArray[i].setMimeType(contentTypeString);
            }
            
            // A page that is exactly full is taken to mean that another follows. Example: if a
            // listing ends on a page of exactly 200 entries, that page is still not marked as the
            // end page.
            if (itemsOnPage == PAGE_SIZE) {
                hasNextPage = true;
                offset += PAGE_SIZE;
            } else {
                hasNextPage = false;
            }

            // Each page gets its own reply object carrying the request's storage object, folder
            // path and message id, so every page can be matched to the original listing request.
            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
            responseMsgObj.setMsgId(msgObj.getMsgId());
            // The counter is incremented before use, so the first page is sent as page 1.
            // getFolderList's error path relies on this count to number its error reply.
            responseMsgObj.setPageNum(++pageNum);
            responseMsgObj.setEndPage(!hasNextPage);
            responseMsgObj.setFileObjFiles(fileObjArray);
            responseMsgObj.setResultCode(1);
            responseMsgObj.setErrMsg(0);
            
            Message msg = Message.obtain(null, 104, responseMsgObj);
            msg.replyTo = mReplyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", false);
            MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", false);
            MyLog.d(TAG, "---------\tpage Number: " + responseMsgObj.getPageNum() + " ---------", false);
            MyLog.d(TAG, "---------\tis end page: " + responseMsgObj.getEndPage() + " ---------", false);
            mCloudStorageHandler.sendMessage(msg);
        }

        /**
         * Returning false for the skipped first item and true for buffered entries tells the
         * library which items were taken. The existing comment explains why the first item is
         * skipped.
         */
        @Override public boolean handleItem(ListItem item) {
            // the first item is the listed folder itself
            if (ignoreFirstItem) {
                ignoreFirstItem = false;
                return false;
            }
            
            fileItemList.add(item);
            return true;
        }

        /**
         * Called from getFolderList's catch blocks, so it reports the number of page replies
         * already posted when the failure occurred.
         */
        public int getPageNum() {
           return pageNum;
        }
    }

    /**
     * Captures the single entry returned for a file-info request and, when the page finishes,
     * writes it into the request's fileObjPath and posts the request itself on type 106 with
     * result 1.
     */
    private class MyGetInfoParsingHandler extends ListParsingHandler {
        private MsgObj msgObj;
        private Messenger mReplyTo;
        /**
         * Overwritten by every handleItem call, so onPageFinished sees only the last item
         * delivered.
         */
        private ListItem listitme;
        
        public MyGetInfoParsingHandler(MsgObj msgObj, Messenger replyTo) {
            super();
            this.msgObj = msgObj;
            mReplyTo = replyTo;
        }

        /**
         * Builds the FileObj the same way MyListParsingHandler does: the parent path comes from
         * splitting the full path, and the creation time is the etime multiplied by 1000.
         */
        @Override public void onPageFinished(int itemsOnPage) {
            
            MyLog.d(TAG, "item: " + listitme.toString(), false);
            
            String nameString = listitme.getDisplayName();
            String fullPathString = listitme.getFullPath();
            boolean isCollection = listitme.isCollection();
            String contentTypeString = listitme.getContentType();
            String pathString = null;
            
            if(fullPathString != null) {
                String[] splitName = fullPathString.split("/", -1);
                if(splitName != null && splitName.length != 0) {
                    String name = splitName[splitName.length - 1];
                    int endIndex = fullPathString.lastIndexOf(name);
                    pathString = fullPathString.substring(0, endIndex);
                }
            }
            
            long creationDate = listitme.getEtime() * 1000L;
            long lastModified = listitme.getLastUpdated();
            long size = listitme.getContentLength();
            
            MsgObj.FileObj fileObjPath = new MsgObj.FileObj(nameString, pathString, isCollection, size, lastModified, isCollection ? "DWR" : "-WR", false);
            fileObjPath.setFileId(fullPathString);
            fileObjPath.setCreateTime(creationDate);
            fileObjPath.setMimeType(contentTypeString);
            
            // The original request object is mutated in place and sent as the reply, replacing the
            // path object the caller passed in.
            msgObj.setFileObjPath(fileObjPath);
            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);
            
            Message msg = Message.obtain(null, 106, msgObj);
            msg.replyTo = mReplyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", false);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
            mCloudStorageHandler.sendMessage(msg);
        }

        /**
         * Unlike the listing handler, no item is skipped, so for a folder the item captured is
         * whichever one the library delivers last.
         */
        @Override public boolean handleItem(ListItem item) {
            this.listitme = item;
            return true;
        }
    }
    
    /**
     * Background wrapper that runs getFileUri for one queued URI request. The request and reply
     * Messenger are read from the CloudTask base class.
     */
    private class GetFileUriAsyncTask extends CloudTask {
        public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        /**
         * Runs off the handler thread. getFileUri posts its reply itself, so there is no result to
         * return.
         */
        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start GetFileUriAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileUri(msgObj, replyTo);

            return null;
        }

        @Override 
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end GetFileUriAsyncTask", false);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Background wrapper that runs getStorageUsage, which posts the quota reply on its own.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start GetStorageUsageAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);

            return null;
        }

        @Override 
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end GetStorageUsageAsyncTask", false);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper that runs searchAllMediaFile, which answers at once with error code 1.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {
        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start SearchAllMediaFileAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchAllMediaFile(msgObj, replyTo);
            
            return null;
        }

        @Override 
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end SearchAllMediaFileAsyncTask", false);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Background wrapper that runs searchFile, which answers at once with error code 1.
     */
    private class SearchFileAsyncTask extends CloudTask {
        public SearchFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start SearchFileAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();         
            searchFile(msgObj, replyTo);
            
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end SearchFileAsyncTask", false);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Background wrapper that runs renameFile with the request held by the CloudTask base.
     */
    private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start RenameFileAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();          
            renameFile(msgObj, replyTo);
            
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end RenameFileAsyncTask", false);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Background wrapper that runs deleteFiles. All of the listed deletions run within this one
     * task.
     */
    private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start DeleteFilesAsyncTask", false);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();         
            deleteFiles(msgObj, replyTo);
            
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end DeleteFilesAsyncTask", false);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Background wrapper that runs createFolder for the first listed path.
     */
    private class CreateFolderAsyncTask extends CloudTask {
        public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start CreateFolderAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            createFolder(msgObj, replyTo);
            
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end CreateFolderAsyncTask", false);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Background wrapper that runs copyFilesUpdateRemote. The progress replies for the whole batch
     * are posted from this one task.
     */
    private class CopyUpdateAsyncTask extends CloudTask {
        public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start CopyUpdateAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            copyFilesUpdateRemote(msgObj, replyTo);
            
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end CopyUpdateAsyncTask", false);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Background wrapper for one thumbnail request. A task that the base class flags as a
     * duplicate skips the download and replies on type 107 with error code 8 instead.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {
        public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start GetFileThumbnailAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            
            // The duplicate check happens when the task runs, not when it is queued in splitTask,
            // so a flagged task still posts exactly one reply.
            if(getIsDuplicateTask()) {
                YandexDiskService.this.sendErrMsg(msgObj, replyTo, 107, 8);
            } else {
                getFileThumbnail(msgObj, replyTo);
            }
            
            return null;
        }

        @Override 
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end GetFileThumbnailAsyncTask", false);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper that runs getFileInfo. The success reply comes from
     * MyGetInfoParsingHandler during that call.
     */
    private class GetFileInfoAsyncTask extends CloudTask {
        public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start GetFileInfoAsyncTask", false);
            
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileInfo(msgObj, replyTo);
            
            return null;
        }

        @Override 
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end GetFileInfoAsyncTask", false);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Background wrapper that runs getFolderList. All page replies are posted while doInBackground
     * is still running.
     */
    private class GetFolderAsyncTask extends CloudTask {
        public GetFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override 
        protected Void doInBackground(Object... arg0) {
            MyLog.d(TAG, "YandexDiskService : start GetFolderAsyncTask", false);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFolderList(msgObj, replyTo);
            
            return null;
        }

        @Override 
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "YandexDiskService : end GetFolderAsyncTask", false);
            super.onPostExecute(result);
        }
    }
 
}
