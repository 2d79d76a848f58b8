/*
 * Handles Dropbox cloud-storage requests that arrive as Messages and answers each with one or more
 * response Messages. handleMessage maps a request code to a CloudTask subclass and queues it
 * through the CloudHandler base. When the task runs, its doInBackground calls one private worker
 * method. Each worker first turns the account stored in the request's MsgObj into a token pair,
 * which can also reset the static APP_KEY and APP_SECRET. It then builds its own DropboxAPI
 * session, makes the remote calls and posts results to mCloudStorageHandler with the caller's
 * replyTo attached, folding failures into numeric error codes and splitting long listings into
 * pages of PAGE_SIZE entries.
 */
package com.teltario.service.cloudstorage.dropBox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Formatter;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton handler: getInstance creates one instance per process. Every request code handled here
 * is wrapped in a task, not served inside handleMessage.
 */
public class DropBoxService extends CloudHandler 
{
	/**
	 * createDropBoxTokenPair overwrites this field and APP_SECRET with one of two key pairs,
	 * depending on the account's form. Each worker reads both right after that call, when it
	 * builds its AppKeyPair, so that call must come first.
	 */
	public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Full-Dropbox access type, passed to each AndroidAuthSession built in this class.
	 */
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	/**
	 * searchAllMediaFile searches these extensions one by one from the root for type 101; the
	 * image and video arrays serve types 102 and 103 the same way. Array order sets the order in
	 * which result pages are sent.
	 */
	static final String[] FILE_EXT_MUSIC = 
	{
		".mp3",".m4a",".mid",".xmf",".ogg",".wav", ".amr", ".flac"
	};
    static final String[] FILE_EXT_IMAGE = 
    {
    	".jpg",".gif",".png",".jpeg",".bmp",".tif"
    };
    /**
     * Longest list, with 17 extensions, so a video request makes the most search calls: one per
     * extension plus any parent lookups.
     */
    static final String[] FILE_EXT_VIDEO = 
    {	
    	".avi",".mp4",".mpeg",".mpg",".m4v",".mov", ".mkv", 
    	".vob",".vcd",".svcd",".rm",".rmvb",".divx",".wmv",".3gp",".3gpp",".flv"
    };
	/**
	 * Most FileObj entries packed into one response message; listings are cut at this size. For
	 * 1201 entries the pages hold 500, 500 and 201, and only the third is marked as the end page.
	 */
	private final int PAGE_SIZE = 500;
	/**
	 * Milliseconds added to the current time to stamp when a media URL from getFileUri counts as
	 * expired; 12,600,000 ms is 3.5 hours.
	 */
	private final long EXPIRES_TIME = 12600000L;
	/**
	 * Upper bound on attempts in the thumbnail and URL retry loops. Attempt n retries only while n
	 * < 5, so a request makes at most five calls.
	 */
	private final int TRY_COUNT = 5;
	
	/**
	 * Every response is posted through this handler, not straight to the caller; the caller's
	 * Messenger only travels along in Message.replyTo.
	 */
	private Handler mCloudStorageHandler;
	/**
	 * Used only to format quota sizes for the log in getStorageUsage.
	 */
	private Context mContext;
	/**
	 * Created lazily by getInstance; it keeps the first context, handler and looper ever passed
	 * in.
	 */
	private static DropBoxService mDropBoxService = null;
	
	/**
	 * Private, so instances come only from getInstance. Passing the looper to super makes
	 * handleMessage run on that looper's thread.
	 */
	private DropBoxService(Context context, Handler cloudStorageHandler, Looper looper)
	{
		super(looper);
		mCloudStorageHandler = cloudStorageHandler;
		mContext = context;
		setCloudType(3);
	}
	
	/**
	 * Creates the instance on the first call only. Later calls return it and ignore their
	 * arguments, so a different context, handler or looper passed later has no effect.
	 */
	public static DropBoxService getInstance(Context context, Handler cloudStorageHandler, Looper looper)
	{
		if(mDropBoxService == null){
			mDropBoxService = new DropBoxService(context, cloudStorageHandler, looper);
		}
		return mDropBoxService;
	}

	/**
	 * Dispatches on msg.what. Every handled case casts msg.obj to MsgObj and queues a task rather
	 * than calling Dropbox here, so this method returns without network I/O. Thumbnail (9) and URL
	 * (26) requests go through split helpers that may create one task per file.
	 */
	@Override
	@SuppressLint("NewApi")
	public void handleMessage(Message msg)
	{
		switch (msg.what) 
		{
		
			// get folder list
		case 6:
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_FOLDER_LIST", false);
			
			// execute get folder
			GetFolderAsyncTask getFolderAsyncTask = new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
			// Queued on the base class's common task queue; the reply is posted later by
			// getFolderList, not here.
			addCommonTask(getFolderAsyncTask);			
			break;
				
			// get file info
		case 8:
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_FILE_INFO", false);
			
			// execute get file info
			GetFileInfoAsyncTask getFileInfoAsyncTask = new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(getFileInfoAsyncTask);
			break;
			
		case 9:
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_FILE_THUMBNAIL", false);
			
			// Not queued directly: splitThumbnailTask checks the file list first and may create
			// one task per file.
			splitThumbnailTask(msg.obj, msg.replyTo);
			break;
			
		case 12:
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", false);
			
			// execute copy update
			CopyUpdateAsyncTask copyUpdateAsyncTask = new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(copyUpdateAsyncTask);
			break;
			
		case 14:
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_CREATE_FOLDER", false);
			
			// execute create folder 
			CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(createFolderAsyncTask);	
			break;
			
		case 15:
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_DELETE_FILES", false);
			
			// execute delete files
			DeleteFilesAsyncTask deleteFilesAsyncTask = new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(deleteFilesAsyncTask);
			break;
			
		case 16:
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_RENAME_FILE", false);
			
			// execute rename file
			RenameFileAsyncTask renameFileAsyncTask = new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(renameFileAsyncTask);
			break;
		
		case 17: 
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_STORAGE_USAGE", false);
			
			// execute get storage usage
			GetStorageUsageAsyncTask getStorageUsageAsyncTask = new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(getStorageUsageAsyncTask);
			break;
			
		case 18: 
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_SEARCH_FILES", false);
			
			// execute search file
			SearchFileAsyncTask searchFileAsyncTask = new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(searchFileAsyncTask);
			break;
					
		case 24: 
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", false);
			
			// execute search all media file
			SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(searchAllMediaFileAsyncTask);
			break;
				
		case 26: 
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_FILE_URI", false);
			
			// Same pattern as thumbnails, but each per-file task is queued separately on the URL
			// queue.
			splitUrlTask(msg.obj, msg.replyTo);
			break;
				
		case 30: 
			MyLog.d("DropBoxService", "DropBoxService : MSG_REQUEST_IS_TOKEN_INVALIDATE", false);
			
			// execute token check
			GetIsTokenInvalidateAsyncTask getIsTokenInvalidateAsyncTask = new GetIsTokenInvalidateAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(getIsTokenInvalidateAsyncTask);
			break;
						
		default:
			// Codes not listed here are left to CloudHandler's own handling.
			super.handleMessage(msg);
			break;
		}
	}

	/**
	 * Picks the files to thumbnail, preferring the single path over the files array, and answers
	 * code 107 with error 5 when neither holds a file. One file reuses the request MsgObj as it
	 * is. Several files each get their own MsgObj, so every thumbnail comes back in its own 107
	 * reply with the original msgId.
	 */
	private void splitThumbnailTask(final Object object, final Messenger replyTo)
	{		
		MsgObj msgObj = (MsgObj) object;		
		
		MsgObj.FileObj[] files;		
		MsgObj.FileObj file = msgObj.getFileObjPath();
		if(file != null)
		{
			// Wrapping the single path in an array lets both sources share the count check below.
			files = new MsgObj.FileObj[]{file};
		}
		else
		{
			files = msgObj.getFileObjFiles();
		}		
		
		// fileObjs = null or 0 file
		if(files == null || files.length == 0)
		{
			// Null and empty lists are both rejected before any task exists, so no Dropbox session
			// is opened for them.
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
			MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 107, 5);
			return;
		}
				
		// normal
		if(1 == files.length)
		{
			// execute get thumbnail			
			GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(msgObj, replyTo);
			addThumbnailTask(getFileThumbnailAsyncTask);
		}
		// multi thread
		else
		{
			List<CloudTask> tasklistCloudTasks = new ArrayList<CloudTask>();
			for(int i = 0; i < files.length; i++ )
			{
				// Each per-file copy carries the storage, argument, msgId and thumbnail type but
				// sets only the path, which getFileThumbnail reads before the files array.
				MsgObj msgObjForMultiThread = new MsgObj(msgObj.getStorageObj());
				msgObjForMultiThread.setArgument(msgObj.getArgument());
				// Indexing getFileObjFiles() matches files[i]. This branch runs only with more
				// than one file, which means the path was null and files came from that array.
				msgObjForMultiThread.setFileObjPath(msgObj.getFileObjFiles()[i]);
				msgObjForMultiThread.setMsgId(msgObj.getMsgId());
				msgObjForMultiThread.setThumbnailType(msgObj.getThumbnailType());				
		
				GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(msgObjForMultiThread, replyTo);
				tasklistCloudTasks.add(getFileThumbnailAsyncTask);
			}
			
			// List overload: all per-file tasks are handed to the thumbnail queue together, not
			// one at a time.
			addThumbnailTask(tasklistCloudTasks);
		}	
	}
	
	/**
	 * Like splitThumbnailTask, but reads only the files array and answers code 126 on empty input.
	 * Each file is re-wrapped in a one-element array because getFileUri reads element 0. Each
	 * per-file task is queued on its own with addUrlTask rather than as a list.
	 */
	private void splitUrlTask(final Object object, final Messenger replyTo)
	{		
		MsgObj msgObj = (MsgObj) object;		
	
		MsgObj.FileObj[] fileObjs;		
		fileObjs = msgObj.getFileObjFiles();
		
		// fileObjs = null or 0 file
		if(fileObjs == null || fileObjs.length == 0)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI");
			MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 126, 5);
			return;
		}
				
		// normal
		if(1 == fileObjs.length)
		{
			// execute get file uri			
			GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(msgObj, replyTo);
			addUrlTask(getFileUriAsyncTask);					
		}
		// multi thread
		else
		{
			for(int i = 0; i < fileObjs.length; i++ )
			{
				MsgObj msgObjForMultiThread = new MsgObj(msgObj.getStorageObj());
				msgObjForMultiThread.setArgument(msgObj.getArgument());
				msgObjForMultiThread.setFileObjFiles(new MsgObj.FileObj[]{msgObj.getFileObjFiles()[i]});
				msgObjForMultiThread.setMsgId(msgObj.getMsgId());			
		
				GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(msgObjForMultiThread, replyTo);
				addUrlTask(getFileUriAsyncTask);				
			}			
		}	
	}
	
	/**
	 * Turns the stored account into {token, secret} and picks which static app key pair the
	 * session will use. A JSON string selects one pair and a TokenPair object the other. Returns
	 * null only for a null account or malformed JSON, which every caller reports as error 4.
	 */
	private String[] createDropBoxTokenPair(final Object accountMsg)
	{
		String[] tokenPair = null; 
		
		if(accountMsg != null)
		{
			// account given as a JSON string
			if(accountMsg instanceof String)
			{
				try
				{
					JSONObject object = new JSONObject((String) accountMsg);
					String oauthToken = null;
					String oauthTokenSecret = null;
					// A missing key leaves its slot null, but the array is still returned. Callers
					// then build an AccessTokenPair with a null part instead of stopping with
					// error 4.
					if(object.has("ASUS_DROPBOX_TOKEN_KEY"))
					{
						oauthToken = (String)object.get("ASUS_DROPBOX_TOKEN_KEY");
					}
					if(object.has("ASUS_DROPBOX_TOKEN_SECRET"))
					{
						oauthTokenSecret = (String)object.get("ASUS_DROPBOX_TOKEN_SECRET");
					}
					// Reset on every JSON account because the TokenPair branch below writes the
					// same static fields.
					APP_KEY = "YOUR_DROPBOX_APP_KEY";
					APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
					tokenPair = new String[]{oauthToken, oauthTokenSecret};
				}
				catch (JSONException e) 
				{
					// Malformed JSON leaves tokenPair null.
					e.printStackTrace();
					MyLog.d("DropBoxService", "key null");
				}
			}
			// account given as a TokenPair
			else
			{
				// Any account that is not a String is cast here, so an object of another type
				// throws ClassCastException out of this method.
				TokenPair token = (TokenPair) accountMsg;
				// The token's key and secret are used as given; only the app key pair differs from
				// the JSON branch.
				APP_KEY = "YOUR_DROPBOX_LEGACY_APP_KEY";
				APP_SECRET = "YOUR_DROPBOX_LEGACY_APP_SECRET";
				tokenPair = new String[]{token.key, token.secret};
			}
		}
		
		return tokenPair;
	}
	
	/**
	 * Maps the HTTP status carried by a DropboxServerException to the internal error code sent
	 * back; anything not listed becomes 999. For example, 401 gives 2, 507 gives 3, 400 and 403
	 * both give 5, 502 gives 205 and 409 gives 999.
	 */
	private int parseErrMsg(int errCode)
	{
		int errMsg = 999;
		switch (errCode) 
		{
		case 401:
			errMsg = 2;
			break;
		case 507:
			errMsg = 3;
			break;
		case 400:
			errMsg = 5;
			break;
		case 403:
			errMsg = 5;
			break;
		case 404:
			errMsg = 201;
			break;
		case 405:
			errMsg = 202;
			break;
		case 406:
			errMsg = 203;
			break;
		case 415:
			errMsg = 204;
			break;
		case 500:
		case 502:
		case 503:
			errMsg = 205;
			break;
		}
		
		return errMsg;
	}
	
	/**
	 * Marks the request MsgObj itself as failed (result -1) and posts it with the given response
	 * code. The object is changed, not copied, so any later reply built from it carries this error
	 * too.
	 */
	private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errMsg)
	{
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errMsg);
		Message msg = Message.obtain(null, what, msgObj);
		msg.replyTo = replyTo;
		// Posted to the shared handler with replyTo attached, the same way success replies are
		// sent.
		mCloudStorageHandler.sendMessage(msg);
	}
	/*
	 * get folder list
	 */
	private void getFolderList(MsgObj msgObj, Messenger replyTo)
	{		
		// key secret authentication
		String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Lists the children of the requested folder and replies with code 104, in PAGE_SIZE pages
		// when there are any. An empty folder or any failure produces one closing message instead.
		// A null token pair is answered with error 4 before a session exists.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 104, 4);
			return;
		}
		
		// Each worker builds its own session from the static key pair just chosen;
		// shutdownHttpClient at the end releases that session's connections.
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
		// run response 		
		int errMsg = 0;
		// Stays -1 unless the metadata call returns, so any exception leaves the reply marked as
		// failed.
		short resultCode = -1;

		int pageNum = 0;
		MsgObj.FileObj[] fileArray = null;	
		MsgObj.FileObj fileObjSelected = msgObj.getFileObjPath();
		String queryPath = null;

		// no file obj path
		if(fileObjSelected == null )
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 104, 5);
			return;
		}
		
		// query path is null
		queryPath = fileObjSelected.getFullPath();
		if(queryPath == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 104, 5);
			return;
		}		
		
		try
		{
        	// With list set to true, the returned entry's contents holds the folder's children.
        	// All of them arrive in this one call and are paged locally below.
        	DropboxAPI.Entry fileEntry = dropboxApi.metadata(queryPath, 0, null, true, null);	       
        	List<DropboxAPI.Entry> folderArray = fileEntry.contents;
        	// Set before paging, so an empty folder still ends with result 1 in the single closing
        	// message below.
        	resultCode = 1;
        	
        	// has folder
			if(folderArray != null && folderArray.size() > 0)
			{
				boolean isHasNextPage;
				boolean isDirectory = false;
				long lastModifiedDate = 0;
				long createDate = 0;
				MsgObj msgObjForOnePage;
				Message msg;
				int offset = 0;
				int pageSize;
				MyLog.d("DropBoxService", "total size: " + folderArray.size(), false);
			
				// Page loop: each pass sends entries offset through offset+pageSize-1. With 1201
				// entries, offset 0 gives 500, offset 500 gives 500 and offset 1000 gives 201.
				// Offset then becomes 1500, and 1201 - 1500 is not positive, so the third page is
				// the end page. With exactly 500 entries, one page is sent and it is already
				// marked as the end.
				do
				{	
					// set response values exclude file obj array
					msgObjForOnePage = new MsgObj(msgObj.getStorageObj());
					msgObjForOnePage.setFileObjPath(msgObj.getFileObjPath());
					msgObjForOnePage.setMsgId(msgObj.getMsgId());
					MyLog.d("DropBoxService", "offset: " + offset, false);
					
					// calculate page size
					if(folderArray.size() - offset > PAGE_SIZE)
					{
						pageSize = PAGE_SIZE;
					}
					else
					{
						pageSize = folderArray.size() - offset;
					}
					MyLog.d("DropBoxService", "page size: " + pageSize, false);
					
					
					fileArray = new MsgObj.FileObj[pageSize];
					for(int i = 0; i < pageSize; i++)
					{
						MsgObj.FileObj fileObj = null;	
						DropboxAPI.Entry file = folderArray.get(i + offset);	
						
						// get file last modified date and create date
						isDirectory = file.isDir;
						// Reset for each entry, so dates from the previous entry never carry over
						// to this one.
						lastModifiedDate = 0;
						createDate = 0;
						
						if(file.modified != null){
							lastModifiedDate = RESTUtility.parseDate(file.modified).getTime();
						}
						// Create time comes only from a file's client modification time; folders
						// keep 0.
						if(!isDirectory && file.clientMtime != null){
							createDate = RESTUtility.parseDate(file.clientMtime).getTime();
						}
						fileObj = new MsgObj.FileObj(
															file.fileName(),
															file.parentPath(),
															isDirectory,
															file.bytes,
															lastModifiedDate,
															(isDirectory)? "DWR" : "-WR",
															false);
						
						fileObj.setHasThumbnail(file.thumbExists);
						fileObj.setCreateTime(createDate);
						fileObj.setParentId(file.parentPath());
						// Dropbox addresses items by path, so the full path serves as the file id
						// and the parent path as the parent id.
						fileObj.setFileId(fileObj.getFullPath());
						fileObj.setMimeType(file.mimeType);
						// add to array
						fileArray[i] = fileObj;
					}
				
					// update offset
					offset += PAGE_SIZE;
				
					// set page num
					msgObjForOnePage.setPageNum(++pageNum);
						
					// set end page
					isHasNextPage = (folderArray.size() - offset > 0)? true : false;
					// isHasNextPage is computed after offset has advanced, so the page just built
					// is the end page exactly when no entries remain beyond it.
					msgObjForOnePage.setEndPage(!isHasNextPage);
					
					// set file objects
					msgObjForOnePage.setFileObjFiles(fileArray);
						
					// set result code
					msgObjForOnePage.setResultCode(resultCode);
					
					// send new msg
					msg = Message.obtain(null, 104, msgObjForOnePage);
        			msg.replyTo = replyTo;
			
					// log
					if(resultCode != 1)
					{
						MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST");
			            MyLog.w("DropBoxService", "---------\terrMsg: " + msgObjForOnePage.getErrMsg() + " ---------");
					}
					else
					{
						MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", false);
			            MyLog.d("DropBoxService", "---------\terrMsg: " + msgObjForOnePage.getErrMsg() + " ---------", false);
			            MyLog.d("DropBoxService", "---------\tpage Number: " + msgObjForOnePage.getPageNum() + " ---------", false);
			            MyLog.d("DropBoxService", "---------\tis end page: " + msgObjForOnePage.getEndPage() + " ---------", false);
					}
					
					mCloudStorageHandler.sendMessage(msg);
					
				}while(isHasNextPage);
				
				// all pages sent, no end message needed
				session.shutdownHttpClient();
				// Returning here skips the closing message below, which is sent only for an empty
				// folder or a failure.
				return;
			}				
		}
		catch(DropboxServerException e)
		{
			// Catch order matters: the Dropbox subclasses are tested before DropboxException. Only
			// server errors keep their HTTP status, through parseErrMsg.
			e.printStackTrace();
			errMsg = parseErrMsg(e.error);
			msgObj.setErrMsg(errMsg);
		}
		catch(DropboxUnlinkedException e)
		{
			e.printStackTrace();
			// A session the server reports as unlinked is reported as 208.
			errMsg = 208;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxIOException e) 
		{
			e.printStackTrace();
			// A network-level failure is reported as 206.
			errMsg = 206;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxException e) 
		{
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		catch (Exception e2) 
		{
			// Any other exception, such as a runtime error while building entries, ends as 999.
			MyLog.d("DropBoxService", "Exception: " + e2.toString());
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		
		// This path never follows a sent page, so pageNum goes from 0 to 1 and the closing message
		// is page 1.
		pageNum++;
		// set response value exclude file obj array and errMsg
		msgObj.setResultCode(resultCode);
		msgObj.setPageNum(pageNum);
		msgObj.setEndPage(true);
				
		// The request MsgObj itself becomes the closing reply; its files array is left as the
		// request set it.
		Message msg = Message.obtain(null, 104, msgObj);
    	msg.replyTo = replyTo;
				
		// log end message			
		if(resultCode != 1)
		{ 
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST");
            MyLog.w("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
		}
		else
		{
			MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", false);
            MyLog.d("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
            MyLog.d("DropBoxService", "---------\tpage Number: " + msgObj.getPageNum() + " ---------", false);
            MyLog.d("DropBoxService", "---------\tis end page: " + msgObj.getEndPage() + " ---------", false);
		}
		
		mCloudStorageHandler.sendMessage(msg);	
		
		session.shutdownHttpClient();
		
	}
	
    private void getFileInfo(MsgObj msgObj, Messenger replyTo)
    {
    	// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Fetches metadata for one path and replies once with code 106, putting the result in the
		// path slot. A missing account, a missing path object or a null path is answered before
		// the session is used.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 106, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
    	// run response
		int errMsg = 0;
		short resultCode = -1;

		MsgObj.FileObj fileObj = null;	
		MsgObj.FileObj fileObjSelected = msgObj.getFileObjPath();
		String queryPath = null;

		// no file obj path
		if(fileObjSelected == null )
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 106, 5);
			return;
		}
		
		// query path is null
		queryPath = fileObjSelected.getFullPath();
		if(queryPath == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 106, 5);
			return;
		}		
	
		try
		{
			// get file metadata
            DropboxAPI.Entry file = dropboxApi.metadata(queryPath, 1, null, false, null);
            if(file != null)
            {
            	// Success is set as soon as metadata returns a non-null entry.
            	resultCode = 1;
                // get file last modified date and create date
        		boolean isDirectory = file.isDir;
        		long lastModifiedDate = 0;
        		long createDate = 0;
        		
        		if(file.modified != null){
        			lastModifiedDate = RESTUtility.parseDate(file.modified).getTime();
        		}
        		if(!isDirectory && file.clientMtime != null){
        			createDate = RESTUtility.parseDate(file.clientMtime).getTime();
        		}
        		fileObj = new MsgObj.FileObj(
        												file.fileName(),
        												file.parentPath(),
        												isDirectory,
														file.bytes,
														lastModifiedDate,
        												(isDirectory)? "DWR" : "-WR",
        												false);
        		fileObj.setHasThumbnail(file.thumbExists);
        		fileObj.setCreateTime(createDate);
        		fileObj.setParentId(file.parentPath());
        		fileObj.setFileId(fileObj.getFullPath());
        		
        		// set parent name 
				if(file.parentPath() != null)
				{			
					// The root is its own parent name; splitting "/" would give only empty pieces.
					if(file.parentPath().equals("/"))
					{
						fileObj.setParentName("/");	
					}
					else
					{
						String splitorder = "/";
						// query
						String[] splitFileFullPath = file.parentPath().split(splitorder, -1);				
						if(splitFileFullPath != null && splitFileFullPath.length != 0)
						{								
							fileObj.setParentName(splitFileFullPath[splitFileFullPath.length-2]);
						}
						else
						{
							fileObj.setParentName(null);
						}
					}
				}	
        		
        		// set response to file object path        		
        		msgObj.setFileObjPath(fileObj);
            }           
		}
		catch(DropboxServerException e)
		{
			e.printStackTrace();
			errMsg = parseErrMsg(e.error);
			msgObj.setErrMsg(errMsg);
		}
		catch(DropboxUnlinkedException e)
		{
			e.printStackTrace();
			errMsg = 208;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxIOException e) 
		{
			e.printStackTrace();
			errMsg = 206;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxException e) 
		{
			e.printStackTrace();
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		catch (Exception e2) 
		{
			MyLog.e("DropBoxService", "Exception: " + e2.toString());
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		finally
		{
			// set response value exclude file obj array and errMsg
			msgObj.setResultCode(resultCode);

			// Sent from finally, so every path that reaches the try gets exactly one 106 reply. On
			// failure the path slot still holds the request's object.
			Message msg = Message.obtain(null, 106, msgObj);
			msg.replyTo = replyTo;
			// log end message
			if(resultCode != 1)
			{
				MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO");
	            MyLog.w("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
			}
			else
			{
				MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO", false);
	            MyLog.d("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
			}
			mCloudStorageHandler.sendMessage(msg);
			
			session.shutdownHttpClient();
		}
    }
    
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo)
    {
    	// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Downloads one JPEG thumbnail, decodes it to a Bitmap and replies with code 107, retrying
		// transient failures. The size comes from the argument string. The file comes from the
		// path slot or, failing that, the first file in the array.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 107, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
    	// thumbnail size from argument
    	com.dropbox.client2.DropboxAPI.ThumbSize thumbSize = DropboxAPI.ThumbSize.ICON_64x64; 
    	// ICON_64x64 is kept for a null, one-character or unrecognized argument. A recognized
    	// value must match an enum name exactly, for example "BESTFIT_640x480".
    	String argument = msgObj.getArgument();
    	if(argument != null && argument.length() > 1)
    	{
			if(argument.equals("BESTFIT_1024x768"))
			{
				thumbSize = DropboxAPI.ThumbSize.BESTFIT_1024x768; 
			}
			else if(argument.equals("BESTFIT_320x240"))
			{
				thumbSize = DropboxAPI.ThumbSize.BESTFIT_320x240; 
			}
			else if(argument.equals("BESTFIT_480x320"))
			{
				thumbSize = DropboxAPI.ThumbSize.BESTFIT_480x320; 
			}
			else if(argument.equals("BESTFIT_640x480"))
			{
				thumbSize = DropboxAPI.ThumbSize.BESTFIT_640x480; 
			}
			else if(argument.equals("BESTFIT_960x640"))
			{
				thumbSize = DropboxAPI.ThumbSize.BESTFIT_960x640; 
			}
			else if(argument.equals("ICON_128x128"))
			{
				thumbSize = DropboxAPI.ThumbSize.ICON_128x128; 		
			}
			else if(argument.equals("ICON_256x256"))
			{
				thumbSize = DropboxAPI.ThumbSize.ICON_256x256; 
			}
			else if(argument.equals("ICON_32x32"))
			{
				thumbSize = DropboxAPI.ThumbSize.ICON_32x32; 
			}
			else if(argument.equals("ICON_64x64"))
			{
				thumbSize = DropboxAPI.ThumbSize.ICON_64x64; 	
			}
    	}
		// run response	
		MsgObj.FileObj fileObj = msgObj.getFileObjPath();	
		if(fileObj == null)
		{
			// Reached when the request came with a files array only, as in the single-file case of
			// splitThumbnailTask; the per-file copies there always set the path.
			fileObj = msgObj.getFileObjFiles()[0];
		}
		// query path is null
		if(fileObj == null || fileObj.getFullPath() == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
            // The failing file, possibly null, is echoed in the path slot of the error reply.
            msgObj.setFileObjPath(fileObj);
			sendErrMsg(msgObj, replyTo, 107, 5);
			return;
		}
		else
		{
			// Work continues on the FileObj returned by clone; that is the object the reply
			// carries, with ids taken from its paths.
			fileObj = MsgObj.FileObj.clone(fileObj);
			fileObj.setFileId(fileObj.getFullPath());
			fileObj.setParentId(fileObj.getFileParentPath());
			
			String queryPath = fileObj.getFullPath();
			int errMsg = 0;
			short resultCode = -1;
			// set try time count
			int try_num = 1;
			boolean isNeedTry = false;
			// Retry loop. Codes 206, 999, 208 and 205 count as transient; any other code, such as
			// 201 for a 404, ends the loop after one attempt. With repeated 206, attempts 1 to 4
			// each see try_num below 5 and retry, and attempt 5 sees 5 < 5 as false and stops.
			do
			{				
				// Both result fields are reset at the start of each attempt, so the reply reflects
				// only the last attempt.
				MyLog.d("DropBoxService", "try_num in get thumbnail: " + try_num, false);
				// reset 
				resultCode = -1;
				errMsg = 0;
				
				try
				{
					  	// The thumbnail is buffered fully in memory and decoded from those bytes.
					  	// Bytes that do not decode give a null bitmap, which is reported as 999
					  	// and therefore retried.
					  	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						dropboxApi.getThumbnail(queryPath, outputStream, thumbSize, DropboxAPI.ThumbFormat.JPEG, null);
						ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
						// get bitmap
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);			
						// get thumbnail
						if(bitmap != null)
						{
							MyLog.d("DropBoxService", fileObj.getFileName() + " - setThumbnail : " + bitmap.getWidth() + " x " + bitmap.getHeight(), false);
							fileObj.setThumbnail(bitmap);
							// get thumbnail successfully
							resultCode = 1;
						}
						else
						{
							MyLog.e("DropBoxService", "bitmap is null");
							errMsg = 999;
						}
				}
				catch(DropboxServerException e)
				{
					e.printStackTrace();
					errMsg = parseErrMsg(e.error);
				}
				catch(DropboxUnlinkedException e)
				{
					e.printStackTrace();
					errMsg = 208;
				}
				catch (DropboxIOException e) 
				{
					e.printStackTrace();
					errMsg = 206;
				}
				catch (DropboxException e) 
				{
					e.printStackTrace();
					errMsg = 999;
				}	
				catch (Exception e2) 
				{
					MyLog.e("DropBoxService", "Exception: " + e2.toString());
					errMsg = 999;
				}			
				
				if(try_num < TRY_COUNT && (errMsg == 206 
											|| errMsg == 999
											|| errMsg == 208
											|| errMsg == 205))
				{
					isNeedTry = true;
				}
				else 
				{
					isNeedTry = false;
				}
				
				// add try time count
				try_num++;
				
				// set sleep
				try 
				{
					// The 500 ms pause runs after every attempt, including a successful or final
					// one, so each request takes at least half a second.
					Thread.sleep(500);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}while(isNeedTry);
			
			// release http client to destroy connection				
			session.shutdownHttpClient();
			
			// The reply is a new MsgObj that copies storage, argument, msgId and thumbnail type
			// from the request, instead of reusing the request object.
			MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
			// copy msg response value from request value
			responseMsgObj.setArgument(msgObj.getArgument());
			responseMsgObj.setMsgId(msgObj.getMsgId());
			responseMsgObj.setThumbnailType(msgObj.getThumbnailType());
			
			// set file obj path		
			responseMsgObj.setFileObjPath(fileObj);
			
			// set result code and errMsg
			responseMsgObj.setResultCode(resultCode);					
			responseMsgObj.setErrMsg(errMsg);
					
			// make msg
			Message msg = Message.obtain(null, 107, responseMsgObj);
			msg.replyTo = replyTo;
			
			// log end message
			if(resultCode != 1)
			{
				MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
	            MyLog.w("DropBoxService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------");
			}
			else
			{
				MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", false);
	            MyLog.d("DropBoxService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", false);
	   
			}
			mCloudStorageHandler.sendMessage(msg);
		}	
    }

    private void copyFilesUpdateToRemote(MsgObj msgObj, Messenger replyTo)
    {
 
    	// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Copies (argument "0") or moves (any other argument) each listed file into the target
		// folder. After each file it posts a progress reply with result 2, then sends one final
		// reply with code 110.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 110, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
    	// run 
		int errMsg = 0;
		short resultCode = -1;
        
		MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
		MsgObj.FileObj targetfile = msgObj.getFileObjPath();
		if(targetfile == null || copyFileObj == null || copyFileObj.length == 0)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 110, 5);
			return;	
		}
		
		String targetFolder = targetfile.getFullPath();
		String copyFilePath;
		// The first file's parent path is the prefix cut from every source path, so all listed
		// files must share that parent for the destination to come out right.
		String srcDst = copyFileObj[0].getFileParentPath();
		if(targetFolder == null || srcDst == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 110, 5);
			return;	
		}			
		
		try
		{
			MsgObj responseMsgObj;
			Message msgUpdate;
			// With 3 files, progress replies carry 1/3, 2/3 and 3/3 with result 2, then finally
			// sends result 1. If the second call throws, the first file has already been copied or
			// moved, no further progress is sent, and the final reply carries -1 with the error
			// code.
			for(int i = 0; i < copyFileObj.length; i++)
			{
				responseMsgObj = new MsgObj(msgObj.getStorageObj());
				responseMsgObj.setArgument(msgObj.getArgument());
				// Each progress reply carries the request's full files array and target, not just
				// the current file.
				responseMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
				responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
				responseMsgObj.setMsgId(msgObj.getMsgId());
				// query + set to temp
				copyFilePath = copyFileObj[i].getFullPath();
				// copy folder
				if(msgObj.getArgument().equals("0"))
				{
					// Destination is the target folder, then "/", then the source path after the
					// first file's parent-path length.
					dropboxApi.copy(copyFilePath, targetFolder + "/" + copyFilePath.substring(srcDst.length()));
				}
				// move folder
				else
				{
					dropboxApi.move(copyFilePath, targetFolder +  "/" + copyFilePath.substring(srcDst.length()));
				}
				
				// update progress
				responseMsgObj.setResultCode(2);
				responseMsgObj.setCopyProgress(i+1,copyFileObj.length);
				
				msgUpdate = Message.obtain(null, 110, responseMsgObj);
				msgUpdate.replyTo = replyTo;
				
				// log and send 
				if(responseMsgObj.getErrMsg() != 0)
				{
					MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
			        MyLog.w("DropBoxService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------");
				}
				else
				{
					MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
			        MyLog.d("DropBoxService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", false);
			        MyLog.d("DropBoxService", "---------\tupdate copy progress ---------", false);
			        MyLog.d("DropBoxService", "---------\tcopy size: " + responseMsgObj.getCopySize() + " total size: " + responseMsgObj.getCopyTotalSize() + " ---------", false);
				}
				mCloudStorageHandler.sendMessage(msgUpdate); 
			}
			
			// set result code
			resultCode = 1;
			
		}
		catch(DropboxServerException e)
		{
			e.printStackTrace();
			errMsg = parseErrMsg(e.error);
			msgObj.setErrMsg(errMsg);
		}
		catch(DropboxUnlinkedException e)
		{
			e.printStackTrace();
			errMsg = 208;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxIOException e) 
		{
			e.printStackTrace();
			errMsg = 206;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxException e) 
		{
			e.printStackTrace();
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		catch (Exception e2) 
		{
			MyLog.e("DropBoxService", "Exception: " + e2.toString());
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		finally
		{
			// set response value
			msgObj.setResultCode(resultCode);
			// The final reply reuses the request MsgObj; its errMsg, not resultCode, decides the
			// log level below.
			Message msgFinish = Message.obtain(null, 110, msgObj);
			msgFinish.replyTo = replyTo;
			// log and send end message
			if(msgObj.getErrMsg() != 0)
			{
				MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
		        MyLog.w("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
			}
			else
			{
				MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
		        MyLog.d("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
		        MyLog.d("DropBoxService", "---------\tcopy finishes ---------", false);
			}
			mCloudStorageHandler.sendMessage(msgFinish); 
			
			session.shutdownHttpClient();
		}
    }

    private void createFolder(MsgObj msgObj, Messenger replyTo)
    {
 
    	// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Creates a folder at the first file's full path and replies once with code 111. On
		// success the files array is replaced by a single FileObj for the created entry.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 111, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
    	// run 
		int errMsg = 0;
		short resultCode = -1;

		MsgObj.FileObj responseObj; 		
		
		// Only the first entry is used; any further files in the array are ignored.
		MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
		if(fileObjs == null || fileObjs.length == 0 || fileObjs[0] == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 111, 5);
			return;
		}
		
		String queryPath = fileObjs[0].getFullPath();
		if(queryPath == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 111, 5);
			return;	
		}
		
		try
		{			
			// create folder
			DropboxAPI.Entry file = dropboxApi.createFolder(queryPath);
			
			// make success response			
			if(file != null)
			{
				resultCode = 1;
				boolean isDir = file.isDir;
				// get file last modified date
				long lastModifiedDate = 0;
		
				if(file.modified != null){
					lastModifiedDate = RESTUtility.parseDate(file.modified).getTime();
				}
				// Built from the entry the server returned, so name, parent and modified time
				// reflect what Dropbox created. Unlike the listing code, no create time, ids or
				// MIME type are set.
				responseObj = new MsgObj.FileObj(
													file.fileName(),
													file.parentPath(),
													isDir,
													file.bytes,
													lastModifiedDate,
													(isDir)? "DWR" : "-WR",
													false);
				responseObj.setHasThumbnail(file.thumbExists);
			
				msgObj.setFileObjFiles(new MsgObj.FileObj[]{responseObj});
			}									
		}
		catch(DropboxServerException e)
		{
			e.printStackTrace();
			errMsg = parseErrMsg(e.error);
			msgObj.setErrMsg(errMsg);
		}
		catch(DropboxUnlinkedException e)
		{
			e.printStackTrace();
			errMsg = 208;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxIOException e) 
		{
			e.printStackTrace();
			errMsg = 206;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxException e) 
		{
			e.printStackTrace();
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		catch (Exception e2) 
		{
			MyLog.e("DropBoxService", "Exception: " + e2.toString());
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		finally
		{
			// set response to msg obj
			msgObj.setResultCode(resultCode);
			
			// response 
			Message msgResult = Message.obtain(null, 111, msgObj);
			msgResult.replyTo = replyTo;
			if(resultCode != 1)
			{
				// log end message
				MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
		        MyLog.w("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
			}
			else
			{
				MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER", false);
		        MyLog.d("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
			}
			mCloudStorageHandler.sendMessage(msgResult); 
			
			session.shutdownHttpClient();
		}
    }
    
    private void deleteFiles(MsgObj msgObj, Messenger replyTo)
    {
    	// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Deletes every listed path in order and replies once with code 112. Deletion is not
		// all-or-nothing: the first failing call or invalid entry stops the loop, and earlier
		// deletions stay done.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 112, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
    	// run response 
		int errMsg = 0;
		short resultCode = -1;
		
		MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
		if(fileObjs == null || fileObjs.length == 0)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 112, 5);
			return;	
		}
		
		String path = null;
		try
		{
			for(MsgObj.FileObj fileObj : fileObjs)
			{
				// A null entry or null path stops the request with error 5, even after earlier
				// entries were deleted.
				if(fileObj == null || fileObj.getFullPath() == null)
				{
					MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES");
		            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
					sendErrMsg(msgObj, replyTo, 112, 5);
					return;
				}
				
				path = fileObj.getFullPath();
				MyLog.d("DropBoxService", "delete file : " + path, false);
				
				// delete
				dropboxApi.delete(path);
			}
		
			resultCode = 1;
			
		}
		catch(DropboxServerException e)
		{
			e.printStackTrace();
			errMsg = parseErrMsg(e.error);
			msgObj.setErrMsg(errMsg);
		}
		catch(DropboxUnlinkedException e)
		{
			e.printStackTrace();
			errMsg = 208;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxIOException e) 
		{
			e.printStackTrace();
			errMsg = 206;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxException e) 
		{
			e.printStackTrace();
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		catch (Exception e2) 
		{
			MyLog.e("DropBoxService", "Exception: " + e2.toString());
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		
		// set response of msgObj
		msgObj.setResultCode(resultCode);
	
		// send
		Message msgResult = Message.obtain(null, 112, msgObj);
		msgResult.replyTo = replyTo;	
		if(resultCode != 1)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES");
	        MyLog.w("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
		}
		else
		{
			MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES", false);
	        MyLog.d("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
		}
		mCloudStorageHandler.sendMessage(msgResult);
		
		session.shutdownHttpClient();
    }
    
    private void renameFile(MsgObj msgObj, Messenger replyTo)
    {
    	// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Renames by moving the item in the path slot to the full path of the first file in the
		// array, replying once with code 113. Because the whole new path is given, a rename can
		// also change the item's folder.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 113, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
    	// run 
		int errMsg = 0;
		short resultCode = -1;
 
		MsgObj.FileObj responseObj; 
		MsgObj.FileObj renameFile = msgObj.getFileObjPath();
		MsgObj.FileObj[] newFileObj = msgObj.getFileObjFiles();
		if(renameFile == null || newFileObj == null || newFileObj.length == 0 || newFileObj[0] == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 113, 5);
			return;					
		}
		
		String newPath = newFileObj[0].getFullPath();	// new path		
		String renameFilePath = renameFile.getFullPath();  // rename target path
		if(newPath == null || renameFilePath == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 113, 5);
			return;
		}
		
		MyLog.d("DropBoxService", "rename : " + renameFilePath + " - > " + newPath, false);
		
		// Success requires the returned entry's path to equal newPath exactly. String.equals is
		// case-sensitive, so a path returned in different letter case leaves result -1 with errMsg
		// 0.
		try
		{
			// rename
			DropboxAPI.Entry entry = dropboxApi.move(renameFilePath, newPath);
			
			// check new path
			if(entry.path.equals(newPath))
			{
				resultCode = 1;
				boolean isDir = entry.isDir;
				// get file last modified date and create date
				long lastModifiedDate = 0;
				long createDate = 0;
						
				if(entry.modified != null){
					lastModifiedDate = RESTUtility.parseDate(entry.modified).getTime();
				}
				if(!isDir && entry.clientMtime != null){
					createDate = RESTUtility.parseDate(entry.clientMtime).getTime();
				}
								
				responseObj = new MsgObj.FileObj(
											entry.fileName(),
											entry.parentPath(),
											isDir,
											entry.bytes,
											lastModifiedDate,
											(isDir)? "DWR" : "-WR",
											false);
				responseObj.setHasThumbnail(entry.thumbExists);
				responseObj.setCreateTime(createDate);
										
				// add new file to fileobj
				msgObj.setFileObjFiles(new MsgObj.FileObj[]{responseObj});
			}								
		}
		catch(DropboxServerException e)
		{
			e.printStackTrace();
			errMsg = parseErrMsg(e.error);
			msgObj.setErrMsg(errMsg);
		}
		catch(DropboxUnlinkedException e)
		{
			e.printStackTrace();
			errMsg = 208;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxIOException e) 
		{
			e.printStackTrace();
			errMsg = 206;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxException e) 
		{
			e.printStackTrace();
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		catch (Exception e2) 
		{
			MyLog.e("DropBoxService", "Exception: " + e2.toString());
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		finally
		{			
			// set response values 
			msgObj.setResultCode(resultCode);
					
			// response
			Message msgResult = Message.obtain(null, 113, msgObj);
			msgResult.replyTo = replyTo;
			if(resultCode != 1)
			{
				// log end
				MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE");
		        MyLog.w("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
			}
			else
			{
				MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE", false);
		        MyLog.d("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
			}
			mCloudStorageHandler.sendMessage(msgResult);
			
			session.shutdownHttpClient();
		}
    }
    
    private void searchFile(MsgObj msgObj, Messenger replyTo)
    {
    	// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Searches under the path slot for the pattern in the argument and replies with code 115,
		// paging matches the same way getFolderList does. Unlike that method, it sends the closing
		// message from finally, and only when no page carried results or something failed.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 115, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
    	// run 
		int errMsg = 0;
		short resultCode = -1;

        MsgObj.FileObj[] fileArray = null;
		MsgObj.FileObj fileObjSelected = msgObj.getFileObjPath();
		String queryPath = null;
		String searchPattern = null;
		boolean isHasNextPage;
		boolean isDirectory;
		long lastModifiedDate = 0;
		long createDate = 0;
		MsgObj msgObjForOnePage;
		Message msg;
		
		// no file obj path
		if(fileObjSelected == null )
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 115, 5);
			return;
		}
		
		// query path
		queryPath = fileObjSelected.getFullPath();
		// query pattern
		searchPattern = msgObj.getArgument();
		if(queryPath == null || searchPattern == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 115, 5);
			return;			
		}
		
		
		// page
		int pageNum = 0;
		int offset = 0;
		int pageSize;
		// Integer.MAX_VALUE is passed as the result limit and false excludes deleted items. All
		// matches arrive in one call and are paged locally.
		try
		{
			// search
        	List<DropboxAPI.Entry> fileList = dropboxApi.search(queryPath, searchPattern, Integer.MAX_VALUE, false);
        	
        	// has file list
			if(fileList.size() > 0)
			{
			
				do
				{	
					// reset result code
					resultCode = -1;
					// set response values exclude file obj array
					msgObjForOnePage = new MsgObj(msgObj.getStorageObj());
					msgObjForOnePage.setArgument(msgObj.getArgument());
					msgObjForOnePage.setFileObjPath(msgObj.getFileObjPath());
					msgObjForOnePage.setMsgId(msgObj.getMsgId());
					MyLog.d("DropBoxService", "offset: " + offset, false);
				
					MsgObj.FileObj responseObj = null;
					// calculate page size
					if(fileList.size() - offset > PAGE_SIZE)
					{
						pageSize = PAGE_SIZE;
					}
					else
					{
						pageSize = fileList.size() - offset;
					}
					MyLog.d("DropBoxService", "page size: " + pageSize, false);
					
					
					fileArray = new MsgObj.FileObj[pageSize];
					for(int i = 0; i < pageSize; i++)
					{
						DropboxAPI.Entry file = fileList.get(i + offset);	
						// handle
						isDirectory = file.isDir;
						lastModifiedDate = 0;
						createDate = 0;
						
						if(file.modified != null){
							lastModifiedDate = RESTUtility.parseDate(file.modified).getTime();
						}
						if(!isDirectory && file.clientMtime != null){
							createDate = RESTUtility.parseDate(file.clientMtime).getTime();
						}
						responseObj = new MsgObj.FileObj(
															file.fileName(),
															file.parentPath(),
															isDirectory,
															file.bytes,
															lastModifiedDate,
															(isDirectory)? "DWR" : "-WR",
															false);
						responseObj.setHasThumbnail(file.thumbExists);
						responseObj.setCreateTime(createDate);
						responseObj.setParentId(file.parentPath());
						responseObj.setFileId(responseObj.getFullPath());
						// add to array
						fileArray[i] = responseObj;
					}
				
					// set folder array
					msgObjForOnePage.setFileObjFiles(fileArray);
			
					// set end page and is end page
					offset += PAGE_SIZE;
					msgObjForOnePage.setPageNum(++pageNum);
				
					// set end page is or not
					isHasNextPage = (fileList.size() - offset > 0)? true : false;
					msgObjForOnePage.setEndPage(!isHasNextPage);
				
					// Result is set only after the page is fully built. A page that throws midway
					// is never sent, and finally then sends a failure closing message.
					resultCode = 1;						
					// set result code
					msgObjForOnePage.setResultCode(resultCode);
				
					msg = Message.obtain(null, 115, msgObjForOnePage);
        			msg.replyTo = replyTo;
				
					MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", false);
					MyLog.d("DropBoxService", "---------\terrMsg: " + msgObjForOnePage.getErrMsg() + " ---------", false);
					MyLog.d("DropBoxService", "---------\tpage Number: " + msgObjForOnePage.getPageNum() + " ---------", false);
					MyLog.d("DropBoxService", "---------\tis end page: " + msgObjForOnePage.getEndPage() + " ---------", false);
					
					mCloudStorageHandler.sendMessage(msg);
					
				}while(isHasNextPage);
			
			}
			else
			{
				// An empty search clears the files array, so the closing message reports no
				// results with result 1.
				msgObj.setFileObjFiles(null);
			}
			resultCode = 1;
			
		}
		catch(DropboxServerException e)
		{
			e.printStackTrace();
			errMsg = parseErrMsg(e.error);
			msgObj.setErrMsg(errMsg);
		}
		catch(DropboxUnlinkedException e)
		{
			e.printStackTrace();
			errMsg = 208;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxIOException e) 
		{
			e.printStackTrace();
			errMsg = 206;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxException e) 
		{
			e.printStackTrace();
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		catch (Exception e2) 
		{
			MyLog.e("DropBoxService", "Exception: " + e2.toString());
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		finally
		{
			// doesn't has any files or there is something wrong
			if(fileArray == null ||  resultCode == -1)
			{
				// set response values
				msgObj.setResultCode(resultCode);
				// For zero matches the closing message is page 1. After a failure it takes the
				// next page number after any pages already sent.
				msgObj.setPageNum(++pageNum);
				msgObj.setEndPage(true);
				
				// make and send msg
				msg = Message.obtain(null, 115, msgObj);
        		msg.replyTo = replyTo;
				
				// log end message
				if(resultCode != 1)
				{
					MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES");
					MyLog.w("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
				}
				else
				{
					MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", false);
					MyLog.d("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
					MyLog.d("DropBoxService", "---------\tpage Number: " + msgObj.getPageNum() + " ---------", false);
					MyLog.d("DropBoxService", "---------\tis end page: " + msgObj.getEndPage() + " ---------", false);
				}
				mCloudStorageHandler.sendMessage(msg);
			}	
			session.shutdownHttpClient();
		}
    }
    
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo)
    {
    	// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Finds every media file of one type by searching the whole account once per extension and
		// streams the matches as pages with code 119. Page numbers continue across extensions, and
		// only the last page of the last extension is marked as the end, so the receiver sees one
		// continuous result set.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 119, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
    	// run 
		int errMsg = 0;
		short resultCode = -1;
		
		// The argument must be a decimal type code: 101 music, 102 image or 103 video. Any other
		// number is answered with error 5.
		int searchMediaType =Integer.valueOf(msgObj.getArgument());
		String[] FILE_EXT = null;
		
		switch(searchMediaType)
		{
		case 101:
			FILE_EXT = FILE_EXT_MUSIC;
			break;
		case 102:
			FILE_EXT = FILE_EXT_IMAGE;
			break;
		case 103:
			FILE_EXT = FILE_EXT_VIDEO;
			break;
		default:
			break;
		}
		
		
		if(FILE_EXT == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 119, 5);
			return;
		}

        MsgObj.FileObj[] fileArray = null;
		MsgObj.FileObj responseObj = null;
		boolean isHasNextPage;
		
		// page
		int pageNum = 0;
		int offset;
		int pageSize;
		MsgObj msgObjForOnePage;
		Message msg;

		// HashMap for get PARENT NAME AND LAST MODIFY FASTER
		HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();
		
		// The map above caches parent name and parent modified time per parent path for the whole
		// request. Each distinct folder's metadata is fetched once, even when many files share it.
		boolean isDirectory;
		long lastModifiedDate;
		long createDate;
		DropboxAPI.Entry file;
		
		// One search per extension from the root. Take the image type with 700 ".jpg" matches and
		// none for the rest: pages 1 (500 files) and 2 (200 files) go out with end page false. The
		// middle extensions send nothing, and the empty ".tif" search sends page 3 with no files
		// and end page true.
		for(int j = 0; j < FILE_EXT.length; j++)
		{					
			String queryPath = "/";
			offset = 0;
			resultCode = -1;
			MyLog.d("DropBoxService", "start---j: " + j, false);
			// Counts cache misses for this extension, which equals the number of parent metadata
			// calls; it is only logged.
			int tempnum =0;
			try
			{
				// search
				List<DropboxAPI.Entry> fileList = dropboxApi.search(queryPath, FILE_EXT[j], Integer.MAX_VALUE, false);
			
				// has file list
				if(fileList != null && fileList.size() > 0)
				{
					do
					{	
						// reset result code
						resultCode = -1;
						// set response values exclude file obj array
						msgObjForOnePage = new MsgObj(msgObj.getStorageObj());
						msgObjForOnePage.setArgument(msgObj.getArgument());
						msgObjForOnePage.setMsgId(msgObj.getMsgId());
						MyLog.d("DropBoxService", "offset: " + offset, false);
					
						responseObj = null;					
						// calculate page size
						if(fileList.size() - offset > PAGE_SIZE)
						{
							pageSize = PAGE_SIZE;
						}
						else
						{
							pageSize = fileList.size() - offset;
						}
						MyLog.d("DropBoxService", "page size: " + pageSize, false);
											
						fileArray = new MsgObj.FileObj[pageSize];
					
						for(int i = 0; i < pageSize; i++)
						{
							file = fileList.get(i + offset);	
							// handle
							isDirectory = file.isDir;
							lastModifiedDate = 0;
							createDate = 0;
							
							if(file.modified != null){
								lastModifiedDate = RESTUtility.parseDate(file.modified).getTime();
							}
							if(!isDirectory && file.clientMtime != null){
								createDate = RESTUtility.parseDate(file.clientMtime).getTime();
							}
							
							responseObj = new MsgObj.FileObj(
																file.fileName(),
																file.parentPath(),
																isDirectory,
																file.bytes,
																lastModifiedDate,
																(isDirectory)? "DWR" : "-WR",
																false);
							responseObj.setHasThumbnail(file.thumbExists);
							responseObj.setCreateTime(createDate);
							responseObj.setParentId(file.parentPath());
							responseObj.setFileId(responseObj.getFullPath());
							responseObj.setMimeType(file.mimeType);
							MyLog.d("DropBoxService", "NAME:" + file.fileName() + "; mimeType: " + file.mimeType, false);
							// get parent path => parent name => parent last modified date
							String parentPathString = file.parentPath();
							if(parentPathString != null)
							{	
								Object[] parentInfo = parentInfoHashMap.get(parentPathString);
								if(parentInfo == null)
								{	
									tempnum ++;
									try
									{
										String parentName = null;
										// set parent name 
										if(parentPathString.equals("/"))
										{
											parentName = "/";	
										}
										else
										{
											String splitorder = "/";
											// query
											String[] splitFileFullPath = parentPathString.split(splitorder, -1);				
											if(splitFileFullPath != null && splitFileFullPath.length != 0)
											{								
												// Same last-segment rule as getFileInfo:
												// "/Music/Live/" yields "Live".
												parentName = splitFileFullPath[splitFileFullPath.length-2];
											}
										}
										
										// query the parent folder without its trailing slash
										String parentQueryPath = parentPathString;
										// Strips the trailing slash before the metadata query, so
										// "/Music/Live/" becomes "/Music/Live"; the root stays
										// "/".
										if(!parentQueryPath.equals("/"))
										{
											parentQueryPath = parentQueryPath.substring(0, parentQueryPath.length() - 1);
										}
										// A failed parent lookup fails the whole extension search,
										// not just this file.
										DropboxAPI.Entry parentEntry = dropboxApi.metadata(parentQueryPath, 1, null, false, null);
										
										// set parent last modified
										long parentModifyDate = 0;
										if(parentEntry.modified != null){
											parentModifyDate = RESTUtility.parseDate(parentEntry.modified).getTime();
										}
										
										
										// The long date is boxed to Long here and read back with a
										// (Long) cast below.
										parentInfo = new Object[]{parentName, parentModifyDate};
										
										// put to temp data structure(hashmap)
										parentInfoHashMap.put(parentPathString, parentInfo);
									}
									catch(DropboxServerException e)
									{
										// These catches only rethrow, so parent lookup errors
										// reach the outer handlers unchanged, and nothing is
										// cached for a failed parent.
										throw e;
									}
									catch(DropboxUnlinkedException e)
									{
										throw e;
									}
									catch (DropboxIOException e) 
									{
										throw e;
									}
									catch (DropboxException e) 
									{
										throw e;
									}		
									catch (Exception e2) 
									{
										throw e2;
									}		
								}
							
								if(parentInfo != null)
								{
									responseObj.setParentName((String)parentInfo[0]);
									responseObj.setParentLastModified((Long)parentInfo[1]);
									// Parent create time is set to 0 for every result here.
									responseObj.setParentCreateTime(0);
								}
							}							
							// add to array
							fileArray[i] = responseObj;
						}
					
						// set folder array
						msgObjForOnePage.setFileObjFiles(fileArray);
				
						// update offset and page number
						offset += PAGE_SIZE;
						msgObjForOnePage.setPageNum(++pageNum);
					
						// set end page is or not
						isHasNextPage = (fileList.size() - offset > 0)? true : false;
						// End page is set only when this extension has no more pages and it is the
						// last extension in the list.
						if(!isHasNextPage && j == (FILE_EXT.length -1))
						{
							msgObjForOnePage.setEndPage(true);	
						}
						else
						{
							msgObjForOnePage.setEndPage(false);	
						}
				
						resultCode = 1;						
						// set result code
						msgObjForOnePage.setResultCode(resultCode);
				
						msg = Message.obtain(null, 119, msgObjForOnePage);
                        msg.replyTo = replyTo;
				
						MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", false);
						MyLog.d("DropBoxService", "---------\terrMsg: " + msgObjForOnePage.getErrMsg() + " ---------", false);
						MyLog.d("DropBoxService", "---------\tpage Number: " + msgObjForOnePage.getPageNum() + " ---------",  false);
						MyLog.d("DropBoxService", "---------\tis end page: " + msgObjForOnePage.getEndPage() + " ---------", false);
					
						mCloudStorageHandler.sendMessage(msg);
					
					}while(isHasNextPage);
				}
				else
				{
				    MyLog.d("DropBoxService", "size: 0", false);
                    resultCode = 1;
				    // An empty search sends nothing unless it is the last extension; that one
				    // closes the stream with an empty end page.
				    if (j == (FILE_EXT.length -1))
				    {
    					// set response values exclude file obj array
    					msgObjForOnePage = new MsgObj(msgObj.getStorageObj());
    					msgObjForOnePage.setArgument(msgObj.getArgument());
    					msgObjForOnePage.setMsgId(msgObj.getMsgId());
					
    					// set page number and endpage
    					msgObjForOnePage.setPageNum(++pageNum);							
    					msgObjForOnePage.setEndPage(true);	
    					// set result code
    					msgObjForOnePage.setResultCode(resultCode);
					
    					msg = Message.obtain(null, 119, msgObjForOnePage);
                        msg.replyTo = replyTo;
					
    					MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", false);
    					MyLog.d("DropBoxService", "---------\terrMsg: " + msgObjForOnePage.getErrMsg() + " ---------", false);
    					MyLog.d("DropBoxService", "---------\tpage Number: " + msgObjForOnePage.getPageNum() + " ---------", false);
    					MyLog.d("DropBoxService", "---------\tis end page: " + msgObjForOnePage.getEndPage() + " ---------", false);
					
    					mCloudStorageHandler.sendMessage(msg);				    
				    }
				}
				
				resultCode = 1;			
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				errMsg = parseErrMsg(e.error);
				msgObj.setErrMsg(errMsg);
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				errMsg = 208;
				msgObj.setErrMsg(errMsg);
			}
			catch (DropboxIOException e) 
			{
				e.printStackTrace();
				errMsg = 206;
				msgObj.setErrMsg(errMsg);
			}
			catch (DropboxException e) 
			{
				e.printStackTrace();
				errMsg = 999;
				msgObj.setErrMsg(errMsg);
			}
			catch (Exception e2) 
			{
				MyLog.e("DropBoxService", "Exception: " + e2.toString());
				errMsg = 999;
				msgObj.setErrMsg(errMsg);
			}
			
			// something went wrong: send the end message and stop searching
			if(resultCode == -1)
			{
				// set response values
				msgObj.setEndPage(true);
				// A failure on any extension ends the whole request. The request MsgObj goes out
				// as the end page, numbered after whatever pages earlier extensions sent, and the
				// remaining extensions are not searched.
				msgObj.setPageNum(++pageNum);
				msgObj.setResultCode(resultCode);
			
				// make and send msg
				msg = Message.obtain(null, 119, msgObj);
                msg.replyTo = replyTo;
			
				// log end message
				MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");		            
				MyLog.w("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
				MyLog.d("DropBoxService", "---------\tpage Number: " + msgObj.getPageNum() + " ---------",  false);
				MyLog.d("DropBoxService", "---------\tis end page: " + msgObj.getEndPage() + " ---------", false);
			
				mCloudStorageHandler.sendMessage(msg);
				return;
			}
			MyLog.d("DropBoxService", "tempnum: " + tempnum, false);
			MyLog.d("DropBoxService", "end---j: " + j, false);
			
		} // for each type
		
		// release http client to destroy connection				
		session.shutdownHttpClient();
    }
    
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo)
    {
		// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Reads the account quota and replies once with code 103. Total quota and normal used
		// quota are written onto the request's StorageObj.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 103, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

		// run
		int errMsg = 0;
		short resultCode = -1;
		
		try
		{
			// get account info
			DropboxAPI.Account accountInfo = dropboxApi.accountInfo();     		
			// Formatter makes the sizes readable for the log only; the StorageObj receives the raw
			// values returned.
			MyLog.d("DropBoxService", 
					"Total quota : " + Formatter.formatFileSize(mContext, accountInfo.quota) + 
					" , Used quota : " + Formatter.formatFileSize(mContext, accountInfo.quotaNormal), 
					false);
			
			// success to get storage quota and quota used
			msgObj.getStorageObj().setStorageQuota(accountInfo.quota);
			msgObj.getStorageObj().setStorageQuotaUsed(accountInfo.quotaNormal);
			resultCode = 1;
		}
		catch(DropboxServerException e)
		{
			e.printStackTrace();
			errMsg = parseErrMsg(e.error);
			msgObj.setErrMsg(errMsg);
		}
		catch(DropboxUnlinkedException e)
		{
			e.printStackTrace();
			errMsg = 208;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxIOException e) 
		{
			e.printStackTrace();
			errMsg = 206;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxException e) 
		{
			e.printStackTrace();
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		catch (Exception e2) 
		{
			MyLog.e("DropBoxService", "Exception: " + e2.toString());
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		finally
		{			
			// set status to msgobject
			msgObj.setResultCode(resultCode);
				
			Message msgResult = Message.obtain(null, 103, msgObj);
			msgResult.replyTo = replyTo;
			if(resultCode != 1)
			{
				// log end message
				MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
				MyLog.w("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
			}
			else
			{
				MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_STORAGE_USAGE", false);
				MyLog.d("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
			}
			
			mCloudStorageHandler.sendMessage(msgResult);
			
			session.shutdownHttpClient();
		}
    }

    private void getFileUri( MsgObj msgObj, Messenger replyTo)
    {
       	// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		// Requests a media link for the first file in the array, retrying transient failures as
		// getFileThumbnail does. Replies with code 126, carrying the file with its source URI and
		// expiry time.
		if(account == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI");
            MyLog.w("DropBoxService", "---------\terrMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 126, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
    	// run response 
		MsgObj.FileObj file = msgObj.getFileObjFiles()[0];
		// query path is null
		if(file == null || file.getFullPath() == null)
		{
			MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI");
            MyLog.w("DropBoxService", "---------\terrMsg: 5 ---------");
            msgObj.setFileObjPath(file);
			sendErrMsg(msgObj, replyTo, 126, 5);
			return;
		}
		else
		{
			// make query path
			String queryPath = file.getFullPath();
			
			int errMsg = 0;
			short resultCode = -1;
			// set try time count
			int try_num = 1;
			boolean isNeedTry = false;
			do
			{				
				MyLog.d("DropBoxService", "try_num in get url: " + try_num, false);
				// reset 
				resultCode = -1;
				errMsg = 0;
				
				try
				{
					// Expiry is stamped locally as now plus EXPIRES_TIME: a call at time T ms
					// gives T + 12,600,000.
					DropboxAPI.DropboxLink dropboxLink = dropboxApi.media(queryPath, false); 
					if(dropboxLink != null)
					{
						file.setSourceUri(dropboxLink.url);	
						resultCode = 1;
						// set expire time
						file.setUrlExpiresIn(System.currentTimeMillis() + EXPIRES_TIME);
						MyLog.d("DropBoxService", "EXPIRES TIME: " + file.getUrlExpiresIn(), false);
					}
					else
					{
						// A null link clears URI and expiry and counts as 999, so it is retried.
						file.setSourceUri(null);
						// clear expire time
						file.setUrlExpiresIn(0);
						MyLog.e("DropBoxService", "url is null");
						errMsg = 999;
					}
				}
				catch(DropboxServerException e)
				{
					e.printStackTrace();
					errMsg = parseErrMsg(e.error);
				}
				catch(DropboxUnlinkedException e)
				{
					e.printStackTrace();
					errMsg = 208;
				}
				catch (DropboxIOException e) 
				{
					e.printStackTrace();
					errMsg = 206;
				}
				catch (DropboxException e) 
				{
					e.printStackTrace();
					errMsg = 999;
				}	
				catch (Exception e2) 
				{
					MyLog.e("DropBoxService", "Exception: " + e2.toString());
					errMsg = 999;
				}			
				
				if(try_num < TRY_COUNT && (errMsg == 206 
											|| errMsg == 999
											|| errMsg == 208
											|| errMsg == 205))
				{
					isNeedTry = true;
				}
				else 
				{
					isNeedTry = false;
				}
				
				// add try time count
				try_num++;
				
				// set sleep
				try 
				{
					Thread.sleep(500);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}while(isNeedTry);
			
			// release http client to destroy connection				
			session.shutdownHttpClient();
			
			MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
			responseMsgObj.setMsgId(msgObj.getMsgId());
			
			// set result code and errMsg
			responseMsgObj.setErrMsg(errMsg);
			responseMsgObj.setResultCode(resultCode);		
					
			// After the loop, a failed request leaves the file with no URI and an expiry of 0.
			if (resultCode != 1)
			{
				file.setSourceUri(null);
				file.setUrlExpiresIn(0);
			}
			// The request's FileObj is updated and sent back in the path slot, with its id and
			// parent id taken from its paths as in the other methods.
			file.setFileId(file.getFullPath());
			file.setParentId(file.getFileParentPath());
			// set file obj path				
			responseMsgObj.setFileObjPath(file);
			// make msg    		
			Message msg = Message.obtain(null, 126, responseMsgObj);
			msg.replyTo = replyTo;
			
			// log end message
			if(resultCode != 1)
			{
				MyLog.w("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI");
	            MyLog.w("DropBoxService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------");				    
			}
			else
			{
				MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", false);
	            MyLog.d("DropBoxService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", false);     
			}
			mCloudStorageHandler.sendMessage(msg);
		}
    }
    
    private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyTo)
    {	
		// key secret authentication
    	String[] account = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
    	// Probes the tokens with an account info request and replies once with code 127. A 401
    	// sets the invalid flag and still counts as a completed check with result 1. Other
    	// failures map to error codes and leave the flag false.
    	boolean isTokenInvalidate = false;
		if(account == null)
		{
			MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", false);
            MyLog.d("DropBoxService", "---------\terrMsg: 4 ---------", false);
			sendErrMsg(msgObj, replyTo, 127, 4);
			return;
		}
		
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessTokenPair = new AccessTokenPair(account[0], account[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

		// run
		int errMsg = 0;
		short resultCode = -1;
		
		try
		{
			// check the token with an account info request
			dropboxApi.accountInfo();     	
			
			// Reaching this point means the tokens were accepted; the flag stays false.
			resultCode = 1;
		}
		catch(DropboxServerException e)
		{
			e.printStackTrace();
			// Only a 401 is read as a rejected token; every other server status is a failed check.
			if(e.error == 401)
			{
				isTokenInvalidate = true;
				resultCode = 1;
			}
			else
			{
				errMsg = parseErrMsg(e.error);
				msgObj.setErrMsg(errMsg);
				
			}
		}
		catch(DropboxUnlinkedException e)
		{
			e.printStackTrace();
			errMsg = 208;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxIOException e) 
		{
			e.printStackTrace();
			errMsg = 206;
			msgObj.setErrMsg(errMsg);
		}
		catch (DropboxException e) 
		{
			e.printStackTrace();
			errMsg = 999;
			msgObj.setErrMsg(errMsg);
		}
		finally
		{			
			// set status to msgobject
			msgObj.setResultCode(resultCode);
			// Written to the request's StorageObj. false covers both a valid token and a failed
			// check, so resultCode has to be read together with it.
			msgObj.getStorageObj().setIsTokenInvalidate(isTokenInvalidate);
			Message msgResult = Message.obtain(null, 127, msgObj);
			msgResult.replyTo = replyTo;
			MyLog.d("DropBoxService", "DropBoxService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", false);
			MyLog.d("DropBoxService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
			mCloudStorageHandler.sendMessage(msgResult);
		}
    }
    
	/**
	 * Task wrapper for folder listing: doInBackground takes the request and reply target stored by
	 * the CloudTask constructor and calls getFolderList, which sends every reply.
	 */
	private class GetFolderAsyncTask extends CloudTask
	{
		public GetFolderAsyncTask(MsgObj msgObj, Messenger replyTo)
		{
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			MyLog.d("DropBoxService", "DropBoxService : start GetFolderAsyncTask", false);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFolderList(msgObj, replyTo);
			
			return null;
		}
		
		/**
		 * Only logs the end before handing control back to CloudTask's onPostExecute.
		 */
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end GetFolderAsyncTask", false);
			super.onPostExecute(v);
		}
	}
	
	/**
	 * Wrapper for getFileInfo, with the same shape as the folder task.
	 */
	private class GetFileInfoAsyncTask extends CloudTask
	{
		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyTo)
		{
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			MyLog.d("DropBoxService", "DropBoxService : start GetFileInfoAsyncTask", false);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFileInfo(msgObj, replyTo);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end GetFileInfoAsyncTask", false);
			super.onPostExecute(v);
		}
	}
 
	/**
	 * Wrapper for getFileThumbnail that first asks CloudTask whether this task is a duplicate.
	 */
	private class GetFileThumbnailAsyncTask extends CloudTask
	{
		public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyTo)
		{
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			MyLog.d("DropBoxService", "DropBoxService : start GetFileThumbnailAsyncTask", false);
						
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			
			// if is duplicate task
			if(getIsDuplicateTask())
			{
				// A duplicate is answered at once with code 107 and error 8, without any Dropbox
				// call.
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
			MyLog.d("DropBoxService", "DropBoxService : end GetFileThumbnailAsyncTask", false);
			super.onPostExecute(v);
		}
	}
	
	/**
	 * Wrapper for copyFilesUpdateToRemote; both the progress replies and the final reply come from
	 * that method.
	 */
	private class CopyUpdateAsyncTask extends CloudTask
	{
		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyTo)
		{
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			MyLog.d("DropBoxService", "DropBoxService : start CopyUpdateAsyncTask", false);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			copyFilesUpdateToRemote(msgObj, replyTo);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end CopyUpdateAsyncTask", false);
			super.onPostExecute(v);
		}
	}
	
	/**
	 * Wrapper for createFolder, queued through addCommonTask.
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
			MyLog.d("DropBoxService", "DropBoxService : start CreateFolderAsyncTask", false);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();	
			createFolder(msgObj, replyTo);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end CreateFolderAsyncTask", false);
			super.onPostExecute(v);
		}
	}
	
	/**
	 * Wrapper for deleteFiles; one task handles every path in the request.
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
			MyLog.d("DropBoxService", "DropBoxService : start DeleteFilesAsyncTask", false);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			deleteFiles(msgObj, replyTo);
			
			return null;		
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end DeleteFilesAsyncTask", false);
			super.onPostExecute(v);
		}
	}

	/**
	 * Wrapper for renameFile.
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
			MyLog.d("DropBoxService", "DropBoxService : start RenameFileAsyncTask", false);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			renameFile(msgObj, replyTo);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end RenameFileAsyncTask", false);
			super.onPostExecute(v);
		}
	}
	
	/**
	 * Wrapper for searchFile; the pages it sends come from that method.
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
			MyLog.d("DropBoxService", "DropBoxService : start SearchFileAsyncTask", false);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			searchFile(msgObj, replyTo);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end SearchFileAsyncTask", false);
			super.onPostExecute(v);
		}
	}
	
	/**
	 * Wrapper for searchAllMediaFile; one task runs every extension search for the requested type.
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
			MyLog.d("DropBoxService", "DropBoxService : start SearchAllMediaFileAsyncTask",false);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();	
			searchAllMediaFile(msgObj, replyTo);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end SearchAllMediaFileAsyncTask", false);
			super.onPostExecute(v);
		}
	}

	/**
	 * Wrapper for getStorageUsage.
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
			MyLog.d("DropBoxService", "DropBoxService : start GetStorageUsageAsyncTask", false);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getStorageUsage(msgObj, replyTo);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end GetStorageUsageAsyncTask", false);
			super.onPostExecute(v);
		}
	}	
	
	/**
	 * Wrapper for getFileUri; splitUrlTask creates one of these for each file and queues it with
	 * addUrlTask.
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
			MyLog.d("DropBoxService", "DropBoxService : start GetFileUriAsyncTask", false);
		
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFileUri(msgObj, replyTo);
			
			return null;	
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end GetFileUriAsyncTask", false);
			super.onPostExecute(v);
		}
	}
	
	/**
	 * Wrapper for getIsTokenInvalidate, queued on the common queue like the file operations.
	 */
	private class GetIsTokenInvalidateAsyncTask extends CloudTask
	{
		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger replyTo)
		{
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			MyLog.d("DropBoxService", "DropBoxService : start GetIsTokenInvalidateAsyncTask", false);
		
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();

			getIsTokenInvalidate(msgObj, replyTo);
			
			return null;	
		}
		
		@Override
		protected void onPostExecute(Object v) 
		{
			MyLog.d("DropBoxService", "DropBoxService : end GetIsTokenInvalidateAsyncTask", false);
			super.onPostExecute(v);
		}
	}
}
