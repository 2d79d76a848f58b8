/*
 * Connects a cloud-storage message protocol to AuCloudClient. handleMessage turns each request
 * code into a CloudTask that the CloudHandler base queues, and each task's doInBackground calls
 * one private operation here. An operation pulls an access token out of the account JSON, calls
 * the client, builds a fresh MsgObj carrying the request's message id, and posts it to the shared
 * mRemoteStorageServiceHandler with the requester's Messenger in replyTo. Lists come back 100
 * items per request, as one reply per page. Thumbnail requests are split into one task per file,
 * and several request codes get a fixed failure with no server call.
 */
package com.teltario.service.cloudstorage.auCloud;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudFileInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudListInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudQuotaInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudSimplefieldResponse;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuCloudService extends CloudHandler {
    private final String TAG = "AuCloudService";
    /**
     * Single shared instance. It is built on the first getInstance call and reused after that, so
     * the arguments passed on later calls have no effect.
     */
    private static AuCloudService mAuCloudService;
    /**
     * Item count asked for on every paged list call. If the server reports a next page after pages
     * 1 and 2 but not after page 3, a listing comes back as three reply messages.
     */
    private final int PAGE_SIZE = 100;
    /**
     * Receives every reply Message built here. The requester's Messenger is not sent to directly;
     * it travels in Message.replyTo.
     */
    private Handler mRemoteStorageServiceHandler = null;
    
    /**
     * Private, so instances come only from getInstance. The looper is handed to the CloudHandler
     * base.
     */
    private AuCloudService (Handler remoteStorageServiceMessenger, Looper looper){
        super(looper);
        mRemoteStorageServiceHandler = remoteStorageServiceMessenger;
        setCloudType(8);
    }
    
    
    /**
     * Expects one caller at a time, because the null check and the assignment are not
     * synchronized. Only the first call's handler and looper are ever used.
     */
    public static AuCloudService getInstance(Handler remoteStorageServiceMessenger, Looper looper) {
        if (mAuCloudService == null) {
            mAuCloudService = new AuCloudService(remoteStorageServiceMessenger, looper);
        }
        return mAuCloudService;
    }
    
    @Override
    @SuppressLint("NewApi")
    public void handleMessage(Message msg) {
        // Each request code maps to a fixed reply code: 17→103, 31→129, 6→104, 8→106, 9→107,
        // 12→110, 14→111, 15→112, 16→113, 18→115, 24→119 and 26→126. The work runs later inside
        // the queued task, not in this switch.
        switch(msg.what) {
        case 17: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_STORAGE_USAGE", false);
            GetStorageUsageAsyncTask task = new GetStorageUsageAsyncTask((MsgObj)msg.obj, msg.replyTo);
            // addCommonTask queues the task with the base class. Only the thumbnail case uses
            // addThumbnailTask instead.
            addCommonTask(task);
            break;
        }
        case 31: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_ALL_ALBUM", false);
            GetAlbumAsyncTask task = new GetAlbumAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        case 6: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_FOLDER_LIST", false);
            GetFolderAsyncTask task = new GetFolderAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        case 8: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_FILE_INFO", false);
            GetFileInfoAsyncTask task = new GetFileInfoAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        case 9: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_FILE_THUMBNAIL", false);
            // Thumbnails are not queued as one task. splitTask fans the request out so each file
            // gets its own task and its own reply.
            splitTask(msg.obj, msg.replyTo);
            break;
        }
        case 12: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", false);
            CopyUpdateAsyncTask task = new CopyUpdateAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        case 14: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_CREATE_FOLDER", false);
            CreateFolderAsyncTask task = new CreateFolderAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        case 15: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_DELETE_FILES", false);
            DeleteFilesAsyncTask task = new DeleteFilesAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        case 16: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_RENAME_FILE", false);
            RenameFileAsyncTask task = new RenameFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        case 18: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_SEARCH_FILES", false);
            SearchFileAsyncTask task = new SearchFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        case 24: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", false);
            SearchAllMediaFileAsyncTask task = new SearchAllMediaFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        case 26: {
            MyLog.d(TAG, "AuCloudService : MSG_REQUEST_FILE_URI", false);
            GetFileUriAsyncTask task = new GetFileUriAsyncTask((MsgObj)msg.obj, msg.replyTo);
            addCommonTask(task);
            break;
        }
        default: 
            // Codes not listed here fall through to CloudHandler's own handling.
            super.handleMessage(msg);
            break;
        }
    }
    
    /**
     * Builds one GetFileThumbnailAsyncTask per file named in the request and queues them all
     * together.
     */
    private void splitTask(Object object, Messenger replyTo) {
    	MsgObj obj = (MsgObj)object;
    	MsgObj.FileObj file = obj.getFileObjPath();
    	MsgObj.FileObj []files = null;
    	// A single path takes precedence. The files array is read only when no path is set.
    	if (file != null) {
    		files = new MsgObj.FileObj[1];
    		files[0] = file;
    	} else {
    		files = obj.getFileObjFiles();
    	}
    	// With nothing to fetch, the original request object is answered once, with reply 107 and
    	// error 5.
    	if (files == null || files.length == 0) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w(TAG, "---------\terrMsg: 5 ---------");
            sendErrMsg(obj, replyTo, 107, 5);
    	} else {
    		// one thumbnail task per file
    		List<CloudTask> tasklist = new ArrayList<CloudTask>();
    		for (int i = 0; i < files.length;i++) {
    			// Each per-file MsgObj carries the same storage object, argument and message id.
    			// The requester therefore sees one 107 reply per file, all sharing one id.
    			MsgObj mObj = new MsgObj(obj.getStorageObj());
    			mObj.setArgument(obj.getArgument());
    			MsgObj.FileObj fileObj = MsgObj.FileObj.clone(files[i]);
    			mObj.setFileObjPath(fileObj);
    			mObj.setMsgId(obj.getMsgId());
    			GetFileThumbnailAsyncTask task = new GetFileThumbnailAsyncTask(mObj, replyTo);
    			tasklist.add(task);
    		}
    		// The whole list is handed over in one call, after every per-file task is built.
    		addThumbnailTask(tasklist);
    		
    	}
    }
    
    /**
     * Returns the access_token string from an account given as JSON text. It returns null when the
     * account is null, is not a String, fails to parse, or lacks that key, and every caller
     * reports null as error 4.
     */
    private String createAuCloudTokens (Object accountMsg) {
        String tokens = null;
        if (accountMsg == null) {
            return null;
        }
        
		if (accountMsg instanceof String)
		{
			try {
				JSONObject ms = new JSONObject((String)accountMsg);
				if (ms.has("access_token")) {
					tokens = (String)ms.get("access_token");
				}
				if(tokens == null) {
					return tokens;
				}
			} catch (JSONException e) {
				// A parse failure is only logged. tokens is still null here, so the caller reports
				// a missing token.
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		} 
		
		return tokens;
    }
    
    /**
     * Marks the caller's own MsgObj as failed and posts it under the given reply code. Unlike the
     * success paths, no new MsgObj is built, so the request's path, files and argument go back
     * unchanged.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msg, int errMsg) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null, msg, msgObj);
        message.replyTo = replyTo;
        // The requester's Messenger is attached here; delivery to the requester is left to the
        // receiving handler.
        mRemoteStorageServiceHandler.sendMessage(message);
    }
    
    
    /**
     * Lists the media in one album page by page, using the path FileObj's id, name and cover id,
     * and sends one reply 104 per page.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        String auCloud_token = null;
        auCloud_token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (auCloud_token == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w(TAG, "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 104, 4);
            return;
        }
        
        MsgObj.FileObj file = msgObj.getFileObjPath();
        String albumID = null;
        // The album id is the path's file id, and a missing path or id is error 5. The token is
        // checked first, so a request lacking both gets error 4.
        if (file == null || (albumID = file.getFileId()) == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w(TAG, "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }
        
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(auCloud_token);
        
        // Pages are numbered from 1, and that number is echoed in each reply.
        int page = 1;
        boolean hasNextpage = true;
        // hasEnd is the loop condition despite its name: true means request another page.
        boolean hasEnd = true;
        String albumName = file.getFileName();
        String coverId = file.getCoverId();
        do {
            AuCloudListInfoResponse js = api.getMediaListInAlbum(albumID, albumName, coverId, PAGE_SIZE, page);
            // The local variable shares its class's name, so within this loop MsgObj in an
            // expression means this reply, not the class. The request's path is copied so every
            // page reply names the album it belongs to.
            MsgObj MsgObj = new MsgObj(msgObj.getStorageObj());
            MsgObj.setMsgId(msgObj.getMsgId());
            MsgObj.setArgument(msgObj.getArgument());
            MsgObj.setFileObjPath(msgObj.getFileObjPath());
            
            // A server error ends the listing. The error page is flagged as the end page and
            // hasEnd turns false, so no more pages are requested.
            if (js.getStatus().getErrorCode() != 0) {
                MsgObj.setErrMsg(js.getStatus().getErrorCode());
                MsgObj.setResultCode(-1); // operation failed
                MsgObj.setPageNum(page);
                MsgObj.setEndPage(true);
                hasEnd = false;
            } else {
                hasNextpage = js.getHasNextpage();
                MsgObj.setFileObjFiles(js.getList());
                MsgObj.setPageNum(page);
                // endPage is the inverse of hasNextpage. If page 1 reports more and page 2 reports
                // none, replies go out as (1, not end) and (2, end), and the loop stops after page
                // 2.
                MsgObj.setEndPage(hasNextpage?false:true);
                MsgObj.setResultCode(1); // operation successful.
                MsgObj.setErrMsg(0);
                hasEnd = hasNextpage?true:false;
            }
            Message message = Message.obtain(null, 104, MsgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", false);
            MyLog.d(TAG, "---------\terrMsg: "+MsgObj.getErrMsg()+" ---------", false);
            MyLog.d(TAG, "---------\tpage Number: "+MsgObj.getPageNum()+" ---------", false);
            MyLog.d(TAG, "---------\tis end page: "+MsgObj.getEndPage()+" ---------", false);
            mRemoteStorageServiceHandler.sendMessage(message);
            page++;
        } while(hasEnd);
    }
    
    /**
     * Uses the same paging scheme as getFolderList but over all albums. Replies use code 129, and
     * no path or argument is copied into them.
     */
    private void getAlbumList(MsgObj msgObj, Messenger replyTo) {
        String auCloud_token = null;
        auCloud_token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (auCloud_token == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_ALL_ALBUM");
            MyLog.w(TAG, "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 129, 4);
            return;
        }
        
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(auCloud_token);
        
        int page = 1;
        boolean hasNextpage = true;
        do {
            AuCloudListInfoResponse js = api.getAlbumList(PAGE_SIZE, page);
            MsgObj MsgObj = new MsgObj(msgObj.getStorageObj());
            MsgObj.setMsgId(msgObj.getMsgId());
            
            // Forcing hasNextpage false both ends the loop and, through the shared end-page rule,
            // would also mark the page as last; here endPage is set true explicitly.
            if (js.getStatus().getErrorCode() != 0) {
                hasNextpage = false;
                MsgObj.setErrMsg(js.getStatus().getErrorCode());
                MsgObj.setResultCode(-1); // operation failed
                MsgObj.setPageNum(page);
                MsgObj.setEndPage(true);
            } else {
                hasNextpage = js.getHasNextpage();
                MsgObj.setFileObjFiles(js.getList());
                MsgObj.setPageNum(page);
                MsgObj.setEndPage(hasNextpage?false:true);
                MsgObj.setResultCode(1); // operation successful.
                MsgObj.setErrMsg(0);
            }
            Message message = Message.obtain(null, 129, MsgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_ALL_ALBUM", false);
            MyLog.d(TAG, "---------\terrMsg: "+MsgObj.getErrMsg()+" ---------", false);
            MyLog.d(TAG, "---------\tpage Number: "+MsgObj.getPageNum()+" ---------", false);
            MyLog.d(TAG, "---------\tis end page: "+MsgObj.getEndPage()+" ---------", false);
            mRemoteStorageServiceHandler.sendMessage(message);
            page++;
        } while(hasNextpage);
    }
    
    /**
     * Fetches one media item's details through getFileSize and sends a single reply 106.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
        String auCloud_token = null;
        auCloud_token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (auCloud_token == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w(TAG, "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 106, 4);
            return;
        }
        
        MsgObj.FileObj file = msgObj.getFileObjPath();
        String mediaID = null;
        if (file == null || (mediaID = file.getFileId()) == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w(TAG, "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 106, 5);
            return;
        }
        
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(auCloud_token);
        // A new client is built per call with the token set before any request.
        AuCloudFileInfoResponse js = api.getFileSize(mediaID);
        MsgObj MsgObj = new MsgObj(msgObj.getStorageObj());
        MsgObj.setMsgId(msgObj.getMsgId());
        
        // On failure the request's own path is echoed back so the requester can tell which file
        // failed. On success the server's FileObj replaces it.
        if (js.getStatus().getErrorCode() != 0) {
            MsgObj.setFileObjPath(file);
            MsgObj.setErrMsg(js.getStatus().getErrorCode());
            MsgObj.setResultCode(-1); // operation failed
        } else {
            MsgObj.setFileObjPath(js.getFile());
            MsgObj.setResultCode(1); // operation successful.
            MsgObj.setErrMsg(0);
        }
        Message message = Message.obtain(null, 106, MsgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", false);
        MyLog.d(TAG, "---------\terrMsg: "+MsgObj.getErrMsg()+" ---------", false);
        mRemoteStorageServiceHandler.sendMessage(message);
    }
    
    /**
     * Fetches a thumbnail, then makes a second call for media info to learn its orientation. It
     * rotates the bitmap when needed and sends one reply 107.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
        String auCloud_token = null;
        auCloud_token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (auCloud_token == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w(TAG, "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 107, 4);
            return;
        }
        
        MsgObj.FileObj file = msgObj.getFileObjPath();
        String mediaID = null;
        if (file == null || (mediaID = file.getFileId()) == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w(TAG, "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }
        
        // The request argument is passed to getThumbnail as the height, still as a string.
        String height = msgObj.getArgument();
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(auCloud_token);
        AuCloudFileInfoResponse js = api.getThumbnail(mediaID, height);
        MsgObj MsgObj = new MsgObj(msgObj.getStorageObj());
        MsgObj.setMsgId(msgObj.getMsgId());
        MsgObj.setArgument(msgObj.getArgument());
        MsgObj.setThumbnailType(msgObj.getThumbnailType());
        if (js.getStatus().getErrorCode() != 0) {
            MsgObj.setFileObjPath(file);
            MsgObj.setErrMsg(js.getStatus().getErrorCode());
            MsgObj.setResultCode(-1); // operation failed
        } else {
        	// Media info is a separate request. If it fails, the unrotated thumbnail is still
        	// returned as a success, without image info.
        	AuCloudFileInfoResponse js_info = api.getMediaInfo(mediaID);
        	if (js_info.getStatus().getErrorCode()== 0) {
        		MsgObj.FileObj fileobj =  js.getFile();
        		if (fileobj!= null && js_info.getFile()!=null){
        			MsgObj.ImageObj img = js_info.getFile().getImage();
        			if (img != null) {
        				String orientation = img.getOrientation();
        				if (orientation != null ) {
        					// The original bitmap is kept so it can be recycled once a rotated
        					// copy replaces it. When rotateBitmap returns null, the original stays
        					// in place and is not recycled.
        					Bitmap source = fileobj.getThumbnail();
        					Bitmap bm =rotateBitmap(fileobj.getFileId(), fileobj.getThumbnail(), orientation);
        					if(bm!=null) {
        						fileobj.setThumbnail(bm);
        						source.recycle();
        					}
        				}
        			}
        			// Image info is attached whether or not a rotation took place.
        			fileobj.setImage(js_info.getFile().getImage());
        		}
        		// If the thumbnail response had no FileObj, a null path is sent with a success
        		// result.
        		MsgObj.setFileObjPath(fileobj);
        	}else {
        		MsgObj.setFileObjPath(js.getFile());
        	}
        	MsgObj.setResultCode(1); // operation successful.
        	MsgObj.setErrMsg(0);
        }
        Message message = Message.obtain(null, 107, MsgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", false);
        MyLog.d(TAG, "---------\terrMsg: "+MsgObj.getErrMsg()+" ---------", false);
        MyLog.d(TAG, "---------\tpage Number: "+MsgObj.getPageNum()+" ---------", false);
        MyLog.d(TAG, "---------\tis end page: "+MsgObj.getEndPage()+" ---------", false);
        mRemoteStorageServiceHandler.sendMessage(message);
    }
    
    // Rotates by the EXIF orientation value; returns null when no rotation was made
    private Bitmap rotateBitmap (String id, Bitmap source, String orientation) {
    	Bitmap bm = null;
        try {
        	if (source != null) {
        		// Only orientations "3", "6" and "8" map to a rotation, of 180, 90 and 270
        		// degrees. "1" and any other string leave bm null.
        		if (!orientation.equals("1")) {
        			Matrix mtx = null;
        			if (orientation.equals("3")){
                    	mtx = new Matrix();
                        mtx.setRotate(180);
        			} else if (orientation.equals("6")) {
                        mtx = new Matrix();
                        mtx.setRotate(90);
                    } else if (orientation.equals("8")) {
                        mtx = new Matrix();
                        mtx.setRotate(270);
                    }
        			if (mtx != null) {
        				// The rotated copy is built with filtering. For "6" or "8", width and
        				// height swap, so a 160x120 thumbnail becomes 120x160.
        				bm = Bitmap.createBitmap(source, 0,0, source.getWidth(), source.getHeight(), mtx, true);
        			}
        		}
        	}
        } catch (OutOfMemoryError ex) {
        	// An OutOfMemoryError while allocating the copy is logged and swallowed. bm stays
        	// null, so the caller keeps the unrotated source.
        	Log.e(TAG, "OutOfMemoryError: " + ex.toString());
        }
        return bm;
    }
    
    /**
     * Adds each media in the files array to the album named by the path's id. There is one
     * addMedia call and one reply 110 per media, so three files yield three replies sharing the
     * message id.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
        String auCloud_token = null;
        auCloud_token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (auCloud_token == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
            MyLog.w(TAG, "---------\terrMsg: 4 ---------", false);
            sendErrMsg(msgObj, replyTo, 110, 4);
            return;
        }
        
        MsgObj.FileObj file = msgObj.getFileObjPath();
        MsgObj.FileObj []file_array = msgObj.getFileObjFiles();
        String albumIDUpdate = null;
        if (file_array == null || file_array.length == 0) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
            MyLog.w(TAG, "---------\terrMsg: 5 ---------", false);
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }
        
        // Only the first element is checked for null; later elements are used as given.
        if (file_array[0] == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
            MyLog.w(TAG, "---------\terrMsg: 5 ---------", false);
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }
        
        // The target album id is read from the path only after the files array passes its checks.
        albumIDUpdate = file.getFileId();
        for (int i=0 ; i < file_array.length ; i++) {
            
            String mediaID = file_array[i].getFileId();
            
            AuCloudClient api = new AuCloudClient();
            api.setAccessToken(auCloud_token);
            AuCloudSimplefieldResponse js = api.addMedia(mediaID, albumIDUpdate);
            MsgObj MsgObj = new MsgObj(msgObj.getStorageObj());
            MsgObj.setMsgId(msgObj.getMsgId());
            MsgObj.setArgument(msgObj.getArgument());
            
            // This response type exposes the error code directly rather than through getStatus. A
            // failure on one media does not stop the loop, so the remaining media are still
            // attempted.
            if (js.getErrorCode() != 0) {
                MsgObj.setErrMsg(js.getErrorCode());
                MsgObj.setResultCode(-1); // operation failed
            } else {
                MsgObj.setResultCode(1); // operation successful.
                MsgObj.setErrMsg(0);
            }
            Message message = Message.obtain(null, 110, MsgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
            MyLog.d(TAG, "---------\terrMsg: "+MsgObj.getErrMsg()+" ---------", false);
            mRemoteStorageServiceHandler.sendMessage(message);
        }        
    }
    
    /**
     * Creates one album named after the first entry of the files array; extra entries are ignored.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
        String auCloud_token = null;
        auCloud_token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (auCloud_token == null) {
            MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", false);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", false);
            sendErrMsg(msgObj, replyTo, 111, 4);
            return;
        }
        MsgObj.FileObj []folders_array = msgObj.getFileObjFiles();
        String FolderName = null;
        if (folders_array == null || folders_array.length == 0) {
            MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", false);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", false);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }
        if (folders_array[0] == null || folders_array[0].getFileName() == null) {
            MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", false);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", false);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }
        FolderName = folders_array[0].getFileName();
        
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(auCloud_token);
        AuCloudFileInfoResponse js = api.createAlbum(FolderName);
        MsgObj MsgObj = new MsgObj(msgObj.getStorageObj());
        MsgObj.setMsgId(msgObj.getMsgId());
        MsgObj.setArgument(msgObj.getArgument());
        
        if (js.getStatus().getErrorCode() != 0) {
            MsgObj.setErrMsg(js.getStatus().getErrorCode());
            MsgObj.setResultCode(-1); // operation failed
        } else {
            // The new album's FileObj is returned as a one-element files array, in the same form
            // the name arrived.
            MsgObj.FileObj fileNew = js.getFile();
            MsgObj.FileObj []fileNew_array = new MsgObj.FileObj[1];
            fileNew_array[0]= fileNew;
            MsgObj.setFileObjFiles(fileNew_array);
            MsgObj.setResultCode(1); // operation successful.
            MsgObj.setErrMsg(0);
        }
        Message message = Message.obtain(null, 111, MsgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", false);
        MyLog.d(TAG, "---------\terrMsg: "+MsgObj.getErrMsg()+" ---------", false);
        mRemoteStorageServiceHandler.sendMessage(message);
    }
    
    /**
     * Answers at once with reply 112, result -1 and error 1 on the caller's own MsgObj, with no
     * server call.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(1);
        Message message = Message.obtain(null, 112, msgObj);
        message.replyTo = replyTo;
        mRemoteStorageServiceHandler.sendMessage(message);
    }
    /**
     * Same immediate failure as deleteFiles, under reply 113.
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(1);
        Message message = Message.obtain(null, 113, msgObj);
        message.replyTo = replyTo;
        mRemoteStorageServiceHandler.sendMessage(message);
    }
    
    /**
     * Same immediate failure, under reply 115, ignoring any search argument.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(1);
        Message message = Message.obtain(null, 115, msgObj);
        message.replyTo = replyTo;
        mRemoteStorageServiceHandler.sendMessage(message);
    }
    
    /**
     * Lists all media of a type code given in the argument as decimal text. Each type is paged
     * separately, but page numbers run on across types, so the requester sees one sequence of
     * reply 119 messages.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
        String auCloud_token = null;
        auCloud_token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (auCloud_token == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w(TAG, "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 119, 4);
            return;
        }
        
        String KeyWord = msgObj.getArgument();
        if (KeyWord == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w(TAG, "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, replyTo, 119, 5);
            return;
        }

        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(auCloud_token);
        // A non-numeric argument makes Integer.valueOf throw NumberFormatException, which this
        // method does not catch.
        int searchType = Integer.valueOf(KeyWord).intValue();
        int[] requestSearchMediaArray = null;
        int tempPageNum = 0;
        // type 104 is searched as two requests, type 102 and type 103
        if (searchType == 104) {
        	requestSearchMediaArray = new int[2];
        	requestSearchMediaArray[0] = 102;
        	requestSearchMediaArray[1] = 103;
        } else {
        	requestSearchMediaArray = new int[1];
        	requestSearchMediaArray[0] = searchType;
        }
        for (int t=0; t < requestSearchMediaArray.length; t++) {
	        int page = 1;
	        boolean hasNextpage;
	        do {
	            // Reset on every round, so an error page leaves it false and ends paging for the
	            // current type. The outer loop then moves on to the next type.
	            hasNextpage = false;
	            AuCloudListInfoResponse js = api.getAllMediaList(requestSearchMediaArray[t], PAGE_SIZE, page);
	            MsgObj MsgObj = new MsgObj(msgObj.getStorageObj());
	            MsgObj.setMsgId(msgObj.getMsgId());
	            MsgObj.setArgument(msgObj.getArgument());
	            
	            if (js.getStatus().getErrorCode() != 0) {
	                MsgObj.setErrMsg(js.getStatus().getErrorCode());
	                MsgObj.setResultCode(-1); // operation failed
	                MsgObj.setPageNum(page + tempPageNum);
	                // A page is the end page only when it is the last page of the last type. Pages
	                // of earlier types never set it, even on error.
	                if (hasNextpage == true || t != requestSearchMediaArray.length - 1) {
	                	MsgObj.setEndPage(false);
	                } else {
	                	MsgObj.setEndPage(true);
	                }
	            } else {
	                hasNextpage = js.getHasNextpage();
	                MsgObj.setFileObjFiles(js.getList());
	                MsgObj.setPageNum(page+ tempPageNum);
	                if (hasNextpage == true || t != requestSearchMediaArray.length - 1) {
	                	MsgObj.setEndPage(false);
	                } else {
	                	MsgObj.setEndPage(true);
	                }
	                MsgObj.setResultCode(1); // operation successful.
	                MsgObj.setErrMsg(0);
	            }
	            Message message = Message.obtain(null, 119, MsgObj);
	            message.replyTo = replyTo;
	            MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", false);
	            MyLog.d(TAG, "---------\terrMsg: "+MsgObj.getErrMsg()+" ---------", false);
	            MyLog.d(TAG, "---------\tpage Number: "+MsgObj.getPageNum()+" ---------", false);
	            MyLog.d(TAG, "---------\tis end page: "+MsgObj.getEndPage()+" ---------", false);
	            mRemoteStorageServiceHandler.sendMessage(message);
	            // tempPageNum becomes the last page number of the finished type and offsets the
	            // next type. With type 104, if 102 returns pages 1 and 2 and 103 returns one page,
	            // replies are numbered 1, 2, 3 and only page 3 is flagged as end.
	            if (!hasNextpage) {
					tempPageNum = page;
				}
	            page++;
	        } while(hasNextpage);
        }
    }
    
    /**
     * Reads total and used quota in one call and sends reply 103 with both stored on the reply's
     * storage object.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
        String auCloud_token = null;
        auCloud_token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (auCloud_token == null) {
            MyLog.w(TAG, "AuCloudService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
            MyLog.w(TAG, "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, replyTo, 103, 4);
            return;
        }
        
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(auCloud_token);
        AuCloudQuotaInfoResponse js = api.getStorageUsage();
        MsgObj MsgObj = new MsgObj(msgObj.getStorageObj());
        MsgObj.setMsgId(msgObj.getMsgId());
        MsgObj.setArgument(msgObj.getArgument());
        
        if (js.getStatus().getErrorCode() != 0) {
            MsgObj.setErrMsg(js.getStatus().getErrorCode());
            MsgObj.setResultCode(-1); // operation failed
        } else {
            // The quota values go on the storage object obtained from the new reply, which was
            // built from the request's storage object.
            MsgObj.getStorageObj().setStorageQuota(js.getQuotaTotal());
            MsgObj.getStorageObj().setStorageQuotaUsed(js.getQuotaUsed());
            MsgObj.setResultCode(1); // operation successful.
            MsgObj.setErrMsg(0);
        }
        Message message = Message.obtain(null, 103, MsgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_STORAGE_USAGE", false);
        MyLog.d(TAG, "---------\terrMsg: "+MsgObj.getErrMsg()+" ---------", false);
        mRemoteStorageServiceHandler.sendMessage(message);
    }
    
    /**
     * Same immediate failure as deleteFiles, under reply 126.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(1);
        Message message = Message.obtain(null, 126, msgObj);
        message.replyTo = replyTo;
        mRemoteStorageServiceHandler.sendMessage(message);
    }

    /**
     * Every task class below follows one pattern. doInBackground reads the MsgObj and Messenger
     * held by CloudTask, runs the matching operation (which sends its own replies), and returns
     * null; onPostExecute only logs, then defers to CloudTask.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start GetStorageUsageAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);
            return null;
        }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end GetStorageUsageAsyncTask", false);
            super.onPostExecute(v);
        }
    }
    
    /**
     * Runs getAlbumList, which may send several page replies before this task ends.
     */
    private class GetAlbumAsyncTask extends CloudTask {
        public GetAlbumAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start GetAlbumAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            getAlbumList (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end GetAlbumAsyncTask", false);
            super.onPostExecute(v);
        }
    }
    
    /**
     * Runs getFolderList, whose page replies are all sent from within this one task.
     */
    private class GetFolderAsyncTask extends CloudTask {
        public GetFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start GetFolderAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            getFolderList (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end GetFolderAsyncTask", false);
            super.onPostExecute(v);
        }
    }
    
    /**
     * Runs getFileInfo, which sends exactly one reply.
     */
    private class GetFileInfoAsyncTask extends CloudTask {
        public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start GetFileInfoAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            getFileInfo (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end GetFileInfoAsyncTask", false);
            super.onPostExecute(v);
        }
    }

    /**
     * Created only by splitTask, so each instance carries a single file in its path.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {
        public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start GetFileThumbnailAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
			// A task that CloudTask flags as a duplicate answers with error 8 on reply 107 instead
			// of fetching, so that file still gets a reply.
			if (getIsDuplicateTask()) {
				sendErrMsg( msgObj, replyTo, 107, 8);
			} else {
				getFileThumbnail (msgObj, replyTo);
			}
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end GetFileThumbnailAsyncTask", false);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs copyFilesUpdateRemote, which sends one reply per media in the request.
     */
    private class CopyUpdateAsyncTask extends CloudTask {
        public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start CopyUpdateAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            copyFilesUpdateRemote (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end CopyUpdateAsyncTask", false);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs createFolder, which creates at most one album per task.
     */
    private class CreateFolderAsyncTask extends CloudTask {
        public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start CreateFolderAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            createFolder (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end CreateFolderAsyncTask", false);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs deleteFiles, which replies with a failure at once.
     */
    private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start DeleteFilesAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            deleteFiles (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end DeleteFilesAsyncTask", false);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs renameFile, which replies with a failure at once.
     */
    private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start RenameFileAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            renameFile (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end RenameFileAsyncTask", false);
            super.onPostExecute(v);
        }
    }
    
    /**
     * Runs searchFile, which replies with a failure at once.
     */
    private class SearchFileAsyncTask extends CloudTask {
        public SearchFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start SearchFileAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            searchFile (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end SearchFileAsyncTask", false);
            super.onPostExecute(v);
        }
    }
    
    /**
     * Runs searchAllMediaFile; for type 104 this one task covers both sub-types in order, 102
     * first.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {
        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start SearchAllMediaFileAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            searchAllMediaFile (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end SearchAllMediaFileAsyncTask", false);
            super.onPostExecute(v);
        }
    }
    
    /**
     * Runs getFileUri, which replies with a failure at once.
     */
    private class GetFileUriAsyncTask extends CloudTask {
        public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AuCloudService : start GetFileUriAsyncTask", false);
            MsgObj msgObj = getMsgObj();
            Messenger  replyTo = getReplyToMessenger();
            getFileUri (msgObj, replyTo);
            return null;
         }  
        
        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AuCloudService : end GetFileUriAsyncTask", false);
            super.onPostExecute(v);
        }
    }
    
}
